package com.ixreto.core.common.util.date;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixreto.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * A collection of useful utility methods for handling dates and time.
 */
public abstract class DateUtils {

    private static final String TAG = "a";

    /**
     * Returns the date in string in ISO UTC end of day date-time with HH mm ss set to the last second of the day
     * obtained from the given date settings.
     *
     * @param year  the year
     * @param month the month
     * @param day   the day
     * @return the iso utc string end of day formatted with date-time set to last second of day, or null if the date can't be parsed
     */
    public static String toIsoEndOfDay(final int year, final int month, final int day) {
        // Parsed in the device's current time zone with lenient parsing off. Out-of-range parts
        // such as month 13 make the parse fail, and the method returns null. Month is 1-based:
        // (2024, 3, 5) becomes "2024-3-5", which the pattern accepts.
        final DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        format.setTimeZone(Calendar.getInstance().getTimeZone());

        final String dateString = String.format("%d-%d-%d", year, month, day);
        String ret = null;
        try {
            final Date date = format.parse(dateString);
            // 86399 seconds after local midnight is 23:59:59 local time. The result is printed in
            // UTC, so on a UTC+2 device it reads 21:59:59Z on the same date.
            final long oneDayMinOneSec = (60 * 60 * 24) - 1;
            date.setTime(date.getTime() + oneDayMinOneSec * 1000);
            ret = formatIsoUtc(date);
        } catch (final ParseException e) {
            Log.e(TAG, "parse exception");
        }

        return ret;
    }

    /***
     * Formats the date into string representation with the chosen formatter pattern yyyy-MM-dd'T'HH:mm:ss'Z' and set time zone to UTC
     */
    public static String formatIsoUtc(final Date date) {
        // The literal 'Z' is correct only because the zone is forced to UTC below.
        final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        return format.format(date);
    }

    /**
     * Returns null for null, empty or unparseable input. This parser keeps the default lenient
     * setting.
     */
    public static Date parseIsoUtc(final String datetime) {
        if (TextUtils.isEmpty(datetime)) {
            return null;
        } else {

            final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date targetDate = null;
            try {
                targetDate = format.parse(datetime);
            } catch (final ParseException ex) {
                Log.e(TAG, "parse exception");
            }

            return targetDate;
        }
    }

    public static String formatIsoWithOffset(final Date date) {
        // An unquoted Z prints a numeric offset. With the zone fixed to UTC it is always +0000,
        // e.g. 2024-03-05T10:00:00+0000.
        final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        return format.format(date);
    }

    /**
     * Method to get formatted ISO date time with optional offset
     *
     * @param context     the application context
     * @param isoDateTime the iso date time input
     * @param mode        the mode (date representations)
     * @param containTime whether the output should contain the time
     * @return formatted date string based on input time and selected mode
     */
    public static String formatRelativeString(final Context context, final String isoDateTime, final DateDisplayMode mode, final boolean containTime) {

        String dateString = "";

        // Null or empty input returns an empty string.
        if (isoDateTime != null && isoDateTime.length() > 0) {
            // use the device's default time zone, including daylight saving
            final DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
            // Input must have seconds and an offset but no milliseconds, e.g.
            // 2024-03-05T10:00:00Z. Any other shape makes the parser throw
            // IllegalArgumentException.
            final DateTime requestedTime = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(isoDateTime)
                    .withZone(dateTimeZone);

            dateString = buildRelativeDate(context, requestedTime, dateTimeZone, mode, containTime);
        }

        return dateString;
    }

    /**
     * Method to get formatted relative date string
     *
     * @param context     the application context
     * @param date the date time input
     * @param mode        the mode (date representations)
     * @param containTime whether the output should contain the time
     * @return formatted date string based on input time and selected mode
     */
    public static String formatRelative(final Context context, final DateTime date, final DateDisplayMode mode, final boolean containTime) {

        final DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());

        return buildRelativeDate(context, date, dateTimeZone, mode, containTime);
    }

    /**
     * Returns an empty string for a null time. Today, yesterday and tomorrow are decided by
     * calendar day in the given zone, not by a 24-hour distance from now.
     */
    private static String buildRelativeDate(final Context context, final DateTime requestedTime, final DateTimeZone
            dateTimeZone, final DateDisplayMode mode, final boolean containTime) {

        // based on the date and display mode, try to build up string content for date
        final StringBuffer dateText = new StringBuffer();
        if (requestedTime != null) {
            // get the different date compare
            final DateTime currentDate = new DateTime(dateTimeZone);
            final DateTime yesterdayDate = currentDate.minusDays(1);
            final DateTime tomorrowDate = currentDate.plusDays(1);

            final boolean isToday = (currentDate.getDayOfMonth() == requestedTime.getDayOfMonth())
                    && (currentDate.getMonthOfYear() == requestedTime.getMonthOfYear())
                    && (currentDate.getYear() == requestedTime.getYear());
            // The !isToday and !isYesterday guards make the three flags mutually exclusive.
            final boolean isYesterday = !isToday
                    && (yesterdayDate.getDayOfMonth() == requestedTime.getDayOfMonth())
                    && (yesterdayDate.getMonthOfYear() == requestedTime.getMonthOfYear())
                    && (yesterdayDate.getYear() == requestedTime.getYear());
            final boolean isTomorrow = !isToday
                    && !isYesterday
                    && (tomorrowDate.getDayOfMonth() == requestedTime.getDayOfMonth())
                    && (tomorrowDate.getMonthOfYear() == requestedTime.getMonthOfYear())
                    && (tomorrowDate.getYear() == requestedTime.getYear());

            // if the input date is not today, yesterday or tomorrow, just display as regular date
            if (!isToday && !isYesterday && !isTomorrow) {
                dateText.append(formatDate(context, requestedTime.toDate()));
            } else {
                // depends on the different date display mode, construct the output
                switch (mode) {
                    case ETodayAsHourOthersRelativeDatesByName:

                        if (isToday) {
                            // When containTime is set, the time is appended after the switch
                            // instead. Skipping it here keeps it from being printed twice.
                            if (!containTime) {
                                dateText.append(formatTime(context, requestedTime.toDate()));
                            }
                        } else if (isTomorrow) {
                            dateText.append(context.getResources().getString(R.string.uem_search_period_tomorrow));
                        } else {
                            dateText.append(context.getResources().getString(R.string.uem_search_period_yesterday));
                        }
                        break;
                    case ETodayAsHourOthersRelativeDatesAsRegular:

                        if (isToday) {
                            if (!containTime) {
                                dateText.append(formatTime(context, requestedTime.toDate()));
                            }
                        } else {
                            dateText.append(formatDate(context, requestedTime.toDate()));
                        }
                        break;
                    case EAsRegularDate:

                        dateText.append(formatDate(context, requestedTime.toDate()));
                        break;
                    case EDatesByName:

                        if (isToday) {
                            if (!containTime) {
                                dateText.append(context.getResources().getString(R.string.uem_search_period_today));
                            }
                        } else if (isTomorrow) {
                            dateText.append(context.getResources().getString(R.string.uem_search_period_tomorrow));
                        } else {
                            dateText.append(context.getResources().getString(R.string.uem_search_period_yesterday));
                        }
                    // EDatesByName falls through into default, which only breaks.
                    default:
                        break;
                }
            }

            // With containTime, today produces the today label, " at " and the time. Other days
            // get " at " and the time appended to what the switch wrote, e.g. the yesterday label
            // followed by " at 10:30".
            if (containTime) {
                if (isToday) {
                    // append "Today" label if needed
                    dateText.append(context.getResources().getString(R.string.uem_search_period_today));
                    dateText.append(' ');
                    dateText.append(context.getResources().getString(R.string.uem_date_at));
                    dateText.append(' ');
                } else {
                    dateText.append(' ');
                    dateText.append(context.getResources().getString(R.string.uem_date_at));
                    dateText.append(' ');
                }

                dateText.append(formatTime(context, requestedTime.toDate()));
            }
        }

        return dateText.toString();
    }

    public static Date parseIsoWithOffset(final String datetime) {
        if (TextUtils.isEmpty(datetime)) {
            return null;
        } else {
            // Expects a numeric offset such as +0200. The offset is applied, so the Date is the
            // absolute instant. Returns null for empty or unparseable input.
            final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

            Date targetDate = null;
            try {
                targetDate = format.parse(datetime);
            } catch (ParseException ex) {
                Log.e(TAG, "parse exception");
            }

            return targetDate;
        }
    }

    /**
     * Get time representation by given date based on user locale setting
     *
     * @param context The app context
     * @param date    The date object
     * @return String in time format
     */
    public static String formatTime(final Context context, final Date date) {
        if (date != null) {
            final SimpleDateFormat simpleDateFormat;
            // Follows the user's 12/24-hour setting, giving e.g. 14:05 or 02:05 PM, in the default
            // time zone.
            final boolean is24Hour = android.text.format.DateFormat.is24HourFormat(context);
            if (is24Hour == true) {
                simpleDateFormat = new SimpleDateFormat("HH:mm");
            } else {
                simpleDateFormat = new SimpleDateFormat("hh:mm a");
            }
            return simpleDateFormat.format(date);
        } else {
            return "";
        }
    }

    /**
     * Get date representation by given date based on user locale setting
     *
     * @param context The app context
     * @param date    The date object
     * @return String in date format
     */
    public static String formatDate(final Context context, final Date date) {
        // Uses the date format from the user's system settings.
        final java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        return dateFormat.format(date);
    }

    /**
     * The available modes to display formatted date text
     */
    public enum DateDisplayMode {
        EAsRegularDate,
        EDatesByName,
        ETodayAsHourOthersRelativeDatesByName,
        ETodayAsHourOthersRelativeDatesAsRegular
    }
}
