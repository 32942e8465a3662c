/*
 * Parses text such as "3,10" or "5" into an integer range and prints it back in the same form. The
 * empty string and "*" map to shared preset instances, which toString recognises by identity.
 */
package com.welnotix.twid.state;

public final class IntRange {
    private int min;
    private int max;

    private IntRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntRange parse(String range) {
        if (range == null) {
            // Null gives null, while a non-numeric part makes Integer.valueOf throw
            // NumberFormatException.
            return null;
        }
        switch (range) {
            case "":
                return Presets.EMPTY;
            case "*":
                return Presets.ANY;
            default:
                String[] ranges = range.split(",");
                // A single value makes a one-point range, so "5" gives min 5 and max 5; "3,10"
                // gives 3 and 10, and parts after the second are not read.
                return ranges.length == 1 ? new IntRange(Integer.valueOf(ranges[0]), Integer.valueOf(ranges[0]))
                        : new IntRange(Integer.valueOf(ranges[0]), Integer.valueOf(ranges[1]));
        }
    }

    public final String toString() {
        // Identity matters here: parse("-1,-1") builds a new object with EMPTY's bounds, yet
        // prints "-1,-1" rather than "".
        if (this == Presets.EMPTY) {
            return "";
        } else if (this == Presets.ANY) {
            return "*";
        }
        return min + "," + max;
    }

    private static final class Presets {
        static final IntRange EMPTY = new IntRange(-1, -1);
        /**
         * ANY spans 0 to Integer.MAX_VALUE.
         */
        static final IntRange ANY = new IntRange(0, Integer.MAX_VALUE);

        private Presets() {
        }
    }
}
