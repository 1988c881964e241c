/*
 * An inclusive range of long values, start through end, used by ProgressHistory. It is built from
 * two ends or from text like "12-40" or "7", grown with extend, and printed back in the same text
 * form.
 */
package com.garrotec.podcaster.model;

public class LongRange
{
    private long start;
    private long end;

    LongRange(long a, long b)
    {
        // Ends may come in either order and are swapped so that start <= end: (9, 4) gives 4-9.
        if (a <= b) {
            start = a;
            end = b;
        }
        else {
            start = b;
            end = a;
        }
    }

    LongRange(String string)
    {
        if (string != null && string.length() != 0) {
            try {
                // Splitting on '-' ignores extra parts ("1-2-3" gives 1-2), and a reversed pair
                // collapses to its start ("7-3" gives 7). Unparseable text such as "5-x" or "-5"
                // ends as 0-0, and null or empty text also leaves 0-0.
                String[] parts = string.split("-");
                if (parts.length >= 2) {
                    start = Long.parseLong(parts[0]);
                    end = Long.parseLong(parts[1]);
                }
                else if (parts.length == 1) {
                    end = start = Long.parseLong(parts[0]);
                }
                if (end < start) {
                    end = start;
                }
            } catch (Exception ignored) {
                start = 0;
            }
        }
    }

    public long getStart() {
        return start;
    }

    public boolean contains(long n) {
        if (n >= start && n <= end) return true;
        else return false;
    }

    public boolean overlaps(long a, long b) {
        // Touching ranges do not overlap: 6-9 against 1-5 gives false, since neither end lies
        // inside 1-5 and the pair does not cover it.
        if (contains(a) || contains(b) ||
            (a < getStart() && b > getEnd())) {
            return true;
        }
        return false;
    }

    public boolean overlaps(LongRange other) {
        return overlaps(other.getStart(), other.getEnd());
    }

    public long getEnd() {
        return end;
    }

    public void extend(long n) {
        if (n < start)
            start = n;
        if (n > end)
            end = n;
    }

    public void extend(LongRange range) {
        extend(range.getStart());
        extend(range.getEnd());
    }

    public long getLength() {
        // Both ends are counted, so 4-9 has length 6 and a single point has length 1.
        return 1 + (end - start);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        LongRange longRange = (LongRange) other;

        if (start != longRange.start) return false;
        if (end != longRange.end) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result= (int) (start ^ (start >>> 32));
        result = 31 * result + (int) (end ^ (end >>> 32));
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(start);
        if (start != end) {
            builder.append('-');
            builder.append(end);
        }
        return builder.toString();
    }
}
