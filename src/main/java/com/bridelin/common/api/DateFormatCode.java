package com.bridelin.common.api;

import java.text.DateFormat;
import java.util.Locale;

/**
 * A user's date and time format: the code is one of the java.text.DateFormat styles
 * (0 FULL, 1 LONG, 2 MEDIUM, 3 SHORT), used for both the date and the time.
 */
public class DateFormatCode
{
    public DateFormatCode(int p_code)
    {
        m_code = p_code;
    }

    public static boolean isDateFormatValid(int p_code)
    {
        return p_code >= DateFormat.FULL && p_code <= DateFormat.SHORT;
    }

    /**
     * The format for the given language ("en" or "en_US") and time zone code.
     */
    public DateFormat getDateFormat(String p_languageCode, String p_timezoneCode) throws BridelinException
    {
        int l_style = isDateFormatValid(m_code) ? m_code : DateFormat.LONG;
        Locale l_locale = Locale.getDefault();
        if (p_languageCode != null && p_languageCode.length() > 0)
        {
            String[] l_parts = p_languageCode.split("_");
            l_locale = l_parts.length > 1 ? new Locale(l_parts[0], l_parts[1]) : new Locale(l_parts[0]);
        }
        DateFormat l_format = DateFormat.getDateTimeInstance(l_style, l_style, l_locale);
        if (p_timezoneCode != null && p_timezoneCode.length() > 0)
        {
            Timezone l_tz = Timezone.findTimezone(p_timezoneCode);
            if (l_tz != null)
                l_format.setTimeZone(l_tz.getJavaTimeZone());
        }
        return l_format;
    }

    private final int m_code;
}
