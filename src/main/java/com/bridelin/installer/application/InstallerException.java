/*
 * Carries an installer failure as a location prefix, a problem code, an error string and a message
 * resolved once at construction. Each public constructor passes the problem code, plus an optional
 * single argument or argument array, to InstallerUtil.getTranslatedString and keeps the result.
 * Callers then read getProblemDisplayString for user-facing text and getError for the raw error
 * string.
 */
package com.bridelin.installer.application;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.util.InstallerUtil;

public class InstallerException
    extends BridelinException
{
    /**
     * Optional prefix for the display string; null or empty means the message is shown alone.
     */
    private String m_location;
    private String m_problem;
    private String m_error;
    /**
     * Resolved once in each public constructor, so later calls do no lookup.
     */
    private String m_translatedMessage;
    private InstallerException()
    {
    }

    private static final String RCSVersion =
        ClassVersionCache.addClass("$Header: " +
            "/usr/cvs/wfs42/com/bridelin/installer/application/InstallerException.java," +
            "v 42.1 2004/02/06 23:57:20 jsmith Exp $");

    public InstallerException(String p_location,
                              String p_problemCode,
                              String p_exception)
    {
        m_location = p_location;
        m_problem = p_problemCode;
        m_error = p_exception;
        m_translatedMessage =
            InstallerUtil.getTranslatedString(p_problemCode);
    }

    /**
     * Same as the three-argument form, but the single argument is passed along with the problem
     * code for the message lookup.
     */
    public InstallerException(String p_location,
                              String p_problemCode,
                              String p_arg,
                              String p_exception)
    {
        m_location = p_location;
        m_problem = p_problemCode;
        m_error = p_exception;
        m_translatedMessage =
            InstallerUtil.getTranslatedString(p_problemCode,
                                              p_arg);
    }

    public InstallerException(String p_location,
                              String p_problemCode,
                              Object[] p_args,
                              String p_exception)
    {
        m_location = p_location;
        m_problem = p_problemCode;
        m_error = p_exception;
        m_translatedMessage =
            InstallerUtil.getTranslatedString(p_problemCode,
                                              p_args);
    }

    /**
     * Prefixes the resolved message with the location and a space. For example, location "Setup"
     * and message "Disk full" give "Setup Disk full".
     */
    public String getProblemDisplayString()
    {
        if (m_location == null || m_location.equals(""))
        {
            return m_translatedMessage;
        }
        return m_location + " " + m_translatedMessage;
    }

    /**
     * Returns the p_exception value given at construction, not the resolved message.
     */
    public String getError()
    {
        return m_error;
    }
}
