/*
 * Records which playback positions have been covered, as a sorted list of disjoint inclusive
 * ranges. mark turns small forward steps from the previous position into ranges, and addRange
 * merges each new range with its neighbors. The find, has and remove methods search the list
 * within a tolerance window around a position. toString writes the text form "1-5,9,12-20" and
 * parse reads it back; merge folds in another history through the same marking path.
 */
package com.garrotec.podcaster.model;

import com.garrotec.podcaster.lib.Log;

import java.util.Vector;

public class ProgressHistory
{
    private Vector<LongRange> ranges = new Vector<LongRange>();
    /**
     * Anchor for the next mark; -1 means there is none, so the first mark only sets it.
     */
    private long lastPosition = -1;

    public ProgressHistory() {
    }

    public ProgressHistory(String string) {
        parse(string);
    }

    private void markPosition(long n, long maxLength) {
        if (lastPosition >= 0 && n > lastPosition) {
            // Example with maxLength 5 and anchor 10: mark 13 adds 10-13 because the step of 3 is
            // under 5. A following mark of 20 is a step of 7, so it only moves the anchor.
            // Backward or equal positions also just move it.
            if (maxLength == -1 || n - lastPosition < maxLength) {
                addRange(lastPosition, n);
            } else {
                Log.w("ProgressHistory", "Warning: Attempting to mark larger range than permitted!");
                lastPosition = n;
                return;
            }
        }
        lastPosition = n;
    }

    public int getRangeCount() {
        return ranges.size();
    }

    public long findMatch(long n, long tolerance, long minLength) {
        long start = n - tolerance;
        long end = n + tolerance;
        for (int index=0; index < ranges.size(); index++) {
            LongRange range = ranges.get(index);
            // Example: with ranges 1-5 and 10-15, n 14 and tolerance 2 give the window 12-16, and
            // 15 is returned.
            if (range.getLength() >= minLength && range.getEnd() >= start && range.getEnd() <= end) {
                return range.getEnd();
            }
            // The ranges are sorted and disjoint, so once one ends past the window, no later range
            // can end within it.
            if (end < range.getEnd()) {
                break;
            }
        }
        return -1;
    }

    /**
     * The start-returning twin of findMatch: the start of the first range at least minLength long
     * whose start lies within n +/- tolerance, or -1.
     */
    public long findRangeStart(long n, long tolerance, long minLength) {
        long start = n - tolerance;
        long end = n + tolerance;
        for (int index=0; index < ranges.size(); index++) {
            LongRange range = ranges.get(index);
            if (range.getLength() >= minLength && range.getStart() >= start && range.getStart() <= end) {
                return range.getStart();
            }
            if (end < range.getStart()) {
                break;
            }
        }
        return -1;
    }

    public LongRange getRange(int index) {
        return ranges.elementAt(index);
    }

    public void setLastPosition(long position) {
        lastPosition = position;
    }

    public void addRange(long a, long b) {
        boolean added = false;
        // Walks the sorted list. The first overlapping range absorbs a and b, then swallows any
        // following ranges it now overlaps. Otherwise the new range goes before the first range
        // that starts after a, or at the end. Example: 1-5 and 10-15 plus (4, 11) become 1-15.
        // Adjacent ranges such as 1-5 and 6-8 stay separate.
        for (int index=0; index < ranges.size(); index++) {
            LongRange range = ranges.elementAt(index);
            if (range.overlaps(a, b)) {
                range.extend(a);
                range.extend(b);
                added = true;

                while (index+1 < ranges.size()) {
                    LongRange next = ranges.get(index+1);
                    if (next.overlaps(range)) {
                        range.extend(next);
                        ranges.remove(index+1);
                    }
                    else {
                        break;
                    }
                }
                break;
            }
            else if (range.getStart() > a) {
                range = new LongRange(a, b);
                ranges.insertElementAt(range, index);
                added = true;
                break;
            }
        }

        if (!added) {
            LongRange range = new LongRange(a, b);
            ranges.addElement(range);
        }
    }

    public void merge(ProgressHistory history) {
        for (int index=0; index < history.getRangeCount(); index++) {
            LongRange range = history.getRange(index);
            // Each range is replayed by anchoring at its start and marking its end with no size
            // limit, and the caller's anchor is then restored. A one-point range adds nothing,
            // because its end is not past its start.
            long lastPosition = this.lastPosition;
            setLastPosition(range.getStart());
            markPosition(range.getEnd(), -1);
            setLastPosition(lastPosition);
        }
    }

    public void parse(String string) {
        try {
            clear();
            if (string != null && string.length() != 0) {
                // Parts are appended in text order without sorting or merging, so the list is
                // sorted and disjoint only if the text was. lastPosition is left as it was.
                String[] parts = string.split(",");
                for(int index=0; index < parts.length; index++) {
                    LongRange range = new LongRange(parts[index]);
                    ranges.addElement(range);
                }
            }
        }
        catch (Exception e) {
            Log.e("ProgressHistory", "Failed to parse ProgressHistory from string: " + e.getMessage());
        }
    }

    public long getTotalLength() {
        long total = 0;
        for (int index=0; index < ranges.size(); index++) {
            LongRange range = ranges.get(index);
            total += range.getLength();
        }
        return total;
    }

    public void mark(long n) {
        // Steps of 5 or more only move the anchor.
        markPosition(n, 5);
    }

    public boolean hasMatch(long n, long tolerance) {
        if (findMatch(n, tolerance, 0) != -1) {
            return true;
        }
        return false;
    }

    public void clear() {
        ranges.clear();
    }

    /**
     * Begins a new listening session: no ranges, and no anchor until the next position.
     */
    public void start() {
        clear();
        lastPosition = -1;
    }

    public void addPoint(long n) {
        addRange(n, n);
    }

    public boolean removeRange(long n, long tolerance) {
        // Removes only the first range touching the window n +/- tolerance, and reports whether
        // one was found.
        long start = n - tolerance;
        long end = n + tolerance;
        boolean removed = false;
        for (int index=0; index < ranges.size(); index++) {
            LongRange range = ranges.get(index);
            if (range.overlaps(start, end)) {
                ranges.remove(index);
                removed = true;
                break;
            }
            if (end < range.getEnd()) {
                break;
            }
        }
        return removed;
    }


    @Override
    public boolean equals(Object other) {
        // Equality compares only the text form, ignoring lastPosition, and so does hashCode.
        if (this == other)
            return true;
        else if (other == null || getClass() != other.getClass())
            return false;
        else
            return toString().equalsIgnoreCase((((ProgressHistory) other).toString()));
    }

    @Override
    public int hashCode() {
        // Vector's hash combines the ranges' hashes in list order.
        int result=ranges.hashCode();
        return result;
    }

    @Override
    public String toString() {
        if (ranges.size() == 0) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            for(int index=0; index < ranges.size(); index++) {
                LongRange range = ranges.elementAt(index);
                if (index > 0) {
                    builder.append(',');
                }
                builder.append(range.toString());
            }
            return builder.toString();
        }
    }
}
