package com.ixreto.keyboard;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Helper class to handle conversion between date time objects and string representation.
 */
public class DateTimeHelper {

    private final static DateTimeFormatter formatter = ISODateTimeFormat.dateTime();

    /*
     * Public
     */

    /**
     * Formats a date into a string format.
     *
     * @param date date in milliseconds.
     * @return date string.
     */
    public static String formatDate(final long date) {
        // Zero and negative values give an empty string, matching parseDate returning 0 for empty
        // input.
        if (0L < date)
            return formatter.print(date);

        return "";
    }

    /**
     * Decodes a date string into milliseconds.
     *
     * @param date date as string
     * @return milliseconds
     */
    public static long parseDate(final String date) {
        // Null or empty input gives 0. A malformed string makes the Joda parser throw
        // IllegalArgumentException.
        if (date != null && date.length() > 0)
            return formatter.parseDateTime(date).getMillis();

        return 0L;
    }

}
