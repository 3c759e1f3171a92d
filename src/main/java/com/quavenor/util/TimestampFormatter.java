package com.quavenor.util;

/**
 * Helper to format time.
 * 
 */
public final class TimestampFormatter {
    /** Prevent instantiation. */
    private TimestampFormatter() {
    }

    /**
     * Returns a prettified timestamp string in Day:Hour:Minute:Seconds representation.
     * 
     * @param millis The timestamp in milliseconds
     * @return String represetantion in Day:Hour:Minute:Seconds representation
     */
    public static String formatDHMS(long millis) {
        // Whole seconds are split into fields, and days are not wrapped. Example: 871350000 ms is
        // 10 days, 2 h, 2 min and 30 s, formatted as 10:02:02:30.
        int seconds = (int) (millis / 1e3) % 60;
        int minutes = (int) (millis / 1e3) / 60 % 60;
        int hours = (int) (millis / 1e3) / 60 / 60 % 24;
        int days = (int) (millis / 1e3) / 60 / 60 / 24;

        return String.format("%02d:%02d:%02d:%02d", days, hours, minutes, seconds);
    }

    /**
     * Prints sample outputs; for example, 30000 ms prints as 00:00:00:30.
     */
    public static void main(String[] args) {
        System.out.println(formatDHMS(30 * 1000));
        System.out.println(formatDHMS(300 * 1000));
        System.out.println(formatDHMS(120 * 60 * 1000));
        System.out.println(formatDHMS((10 * 24 * 3600 + 2 * 3600 + 120 + 30) * 1000));
    }
}
