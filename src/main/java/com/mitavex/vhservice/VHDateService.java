/*
 * Converts between dates and the text forms the app shows or exchanges with the web service. The
 * current date and time come from a Calendar in the hotel time zone held by the VHService
 * singleton. getDateFromJsonString reads that zone too, so the hotel definition must be set before
 * these calls. Server timestamps are read as UTC through a chain of pattern and locale fallbacks.
 * The display helpers log a formatting failure and return an empty string.
 */
package com.mitavex.vhservice;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class VHDateService {

    /**
     * Each call builds a new Calendar at the current instant, so a caller may change the returned
     * object without affecting later calls.
     */
    public static Calendar getCalendar() {

        // Hotel time
        return Calendar.getInstance(VHService.getInstance().hotelDefinition.timeZone);

    }

    public static String getCurrentDateString() {

        // The instant comes from the hotel calendar and is formatted as year-month-day with
        // hyphens.
        Date today = getCalendar().getTime();
        VHDateFormat format = new VHDateFormat("yyyy-MM-dd");
        return format.format(today);
    }

    public static String getCurrentTimeString() {

        Date today = getCalendar().getTime();
        VHDateFormat format = new VHDateFormat("HH:mm:ss");
        return format.format(today);

    }

    /**
     * monthOfYear is zero-based as in Calendar, hence the +1. Fields are not padded, so year Y
     * with month 0 and day 5 gives "Y-1-5".
     */
    public static String getFormattedDateString(int year, int monthOfYear, int dayOfMonth) {

        StringBuilder sb = new StringBuilder();
        sb.append(year).append("-").append(monthOfYear + 1).append("-").append(dayOfMonth);
        return sb.toString();

    }

    /**
     * Fields are not padded and a literal seconds-and-Z suffix is appended, so hour 9 and minute 5
     * give "9:5:00Z".
     */
    public static String getFormattedTimeString(int hour, int minute) {

        StringBuilder sb = new StringBuilder();
        sb.append(hour).append(":").append(minute).append(":00Z");
        return sb.toString();

    }

    /**
     * Joins the date and time with a T and a trailing Z, parses the result, then formats it again
     * with the same pattern, so the output follows that pattern's layout. The time is expected
     * without its own Z, since one is appended here. If parsing fails, the error is logged and an
     * empty string is returned.
     */
    public static String getFormattedDateTimeString(String date, String time) {

        String string = "";

        try {

            VHDateFormat format = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            Date d = format.parse(date + "T" + time + "Z");
            string = format.format(d);

        } catch (Exception e) {

            VHService.logE(e);

        }

        return string;
    }

    /**
     * Display form with the abbreviated month, a two-digit year after an apostrophe and a 12-hour
     * clock with AM/PM. Any failure is logged and yields an empty string.
     */
    public static String getFormattedDateTimeString(Date date) {

        String string = "";

        try {

            VHDateFormat format = new VHDateFormat("MMM d, ''yy h:mm a");
            string = format.format(date);

        } catch (Exception e) {

            VHService.logE(e);
        }

        return string;
    }

    /**
     * Same display pattern as the date-time form above, without the time part.
     */
    public static String getFormattedDateString(Date dateTime) {

        String string = "";

        try {

            VHDateFormat format = new VHDateFormat("MMM d, ''yy");
            string = format.format(dateTime);

        } catch (Exception e) {

            VHService.logE(e);
        }

        return string;
    }

    public static String getFormattedTimeString(Date dateTime) {

        String string = "";

        try {

            VHDateFormat format = new VHDateFormat("h:mm a");
            string = format.format(dateTime);

        } catch (Exception e) {

            VHService.logE(e);
        }

        return string;

    }


    /**
     * Gets a VHDateFormat instance for the server response date pattern.
     *
     * @return returns a VHDateFormat instance that can parse server response dates
     */
    public static VHDateFormat getDateFormat() {

        // Server dates are UTC; the 'Z' in the pattern is only a literal.
        VHDateFormat format = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Date.getDay gives 0 for Sunday through 6 for Saturday, which indexes the array directly.
     * Names are lowercase English whatever the locale, and the day is computed in the JVM default
     * zone.
     */
    public static String getDayStringFromDate(Date date) {

        final String[] days = new String[]
                {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

        int index = date.getDay();
        return days[index];

    }

    /**
     * Function to parse a String containing a UTC date from the web service into hotel time.
     *
     * @param jsonString date string received from the web service
     * @return date from json String or null if it cannot be parsed. */
    public static Date getDateFromJsonString(String jsonString) {

        // Tries four parses in turn, each first stripping control characters such as a trailing
        // newline: with milliseconds, without, then both again using VHLanguageService's default
        // locale. The first success returns. Failures in the first three attempts are swallowed
        // silently, and only the last logs and yields null. A null jsonString throws inside every
        // attempt and so also ends as null.
        Date dateParsed;

        try {

            VHDateFormat format = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateParsed = format.parse(jsonString.replaceAll("\\p{Cntrl}", ""));
            // Formats the UTC-parsed instant as text in the hotel zone, then parses that text back
            // with the same zone.
            format.setTimeZone(VHService.getInstance().hotelDefinition.timeZone);
            dateParsed = format.parse(format.format(dateParsed));

            if (dateParsed != null) {

                return dateParsed;
            }

        } catch (Exception e) {
        }

        try {

            VHDateFormat format = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateParsed = format.parse(jsonString.replaceAll("\\p{Cntrl}", ""));
            format.setTimeZone(VHService.getInstance().hotelDefinition.timeZone);
            dateParsed = format.parse(format.format(dateParsed));

            if (dateParsed != null) {

                return dateParsed;
            }

        } catch (Exception e) {
        }

        try {

            VHDateFormat format = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", VHLanguageService.getDefaultLocale());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateParsed = format.parse(jsonString.replaceAll("\\p{Cntrl}", ""));
            format.setTimeZone(VHService.getInstance().hotelDefinition.timeZone);
            dateParsed = format.parse(format.format(dateParsed));

            if (dateParsed != null) {

                return dateParsed;
            }

        } catch (Exception e) {
        }

        try {

            VHDateFormat format = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", VHLanguageService.getDefaultLocale());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateParsed = format.parse(jsonString.replaceAll("\\p{Cntrl}", ""));
            format.setTimeZone(VHService.getInstance().hotelDefinition.timeZone);
            dateParsed = format.parse(format.format(dateParsed));

        } catch (Exception e) {

            dateParsed = null;

            VHService.logE(e);
        }

        return dateParsed;
    }
}
