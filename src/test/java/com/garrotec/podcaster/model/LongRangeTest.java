package com.garrotec.podcaster.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.garrotec.podcaster.Singletons;

/** The listened and bookmark ranges rest on LongRange's text form and its inclusive ends. */
@RunWith(RobolectricTestRunner.class)
public class LongRangeTest {

    @After
    public void tearDown() throws Exception {
        Singletons.clear();
    }

    @Test
    public void parsesTheSavedTextForm() {
        assertEquals(new LongRange(3, 7), new LongRange("3-7"));
        assertEquals(new LongRange(5, 5), new LongRange("5"));
        assertEquals(new LongRange(9, 9), new LongRange("9-3"));
        assertEquals(new LongRange(0, 0), new LongRange("x-y"));
        assertEquals(new LongRange(0, 0), new LongRange("5-x"));
        assertEquals(new LongRange(2, 8), new LongRange(8, 2));
    }

    @Test
    public void endsAreInclusive() {
        LongRange range = new LongRange(3, 7);
        assertEquals(5, range.getLength());
        assertTrue(range.overlaps(7, 9));
        assertTrue(range.overlaps(1, 10));
        assertFalse(range.overlaps(8, 9));
        range.extend(new LongRange(10, 12));
        assertEquals(new LongRange(3, 12), range);
    }
}
