package net.java.dalvinix.communicator.plugin.wispa.util;

import java.util.Date;

/**
 * Dates as the WISPA API writes them.
 */
public class DateConverter
{
    /**
     * @return the date in ISO 8601, in UTC, e.g. "2026-12-17T06:41:04.120Z"
     */
    public static String convertToISO(Date date)
    {
        return date.toInstant().toString();
    }
}
