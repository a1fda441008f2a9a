package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

import java.io.File;
import java.io.FilenameFilter;

/**
	This class simply implements the necessary FilenameFilter interface
	to allow proper handling of log files: it accepts only log files
	from the specified basefile, and rejects other files in that
	directory (e.g., bridelin.log.2.gz).
*/

public class LogFilenameFilter implements FilenameFilter 
	{
	/**
	 * @param p_logname the log file name to accept.
	 */
    public LogFilenameFilter(String p_logname) 
    	{
		m_logname = p_logname;
    	}

    public boolean accept(File p_dir, String p_name) 
    	{
		if (p_name.equals(m_logname))
			return true;

		// accept the log name followed by a numeric suffix;
		// we should reject anything with a nonnumeric suffix
		if ( p_name.startsWith (m_logname + "." ) )
			{
			// Example: for "bridelin.log", "bridelin.log.3" passes but "bridelin.log.2.gz" fails,
			// because "2.gz" is not all digits.
			String l_suffix = p_name.substring( m_logname.length() + 1 );
			if (isDigits(l_suffix))
				return true;
			}
		return false;
		}

	protected boolean isDigits(String p_str)
		{
		// Null and empty both count as digits, so a bare trailing dot such as "bridelin.log." is
		// accepted.
		if (p_str == null) return true;
		for(int i = 0; i < p_str.length(); i++)
			{
			if ( ! Character.isDigit( p_str.charAt( i ) ) )
				{
				return false;
				}
			}
		return true;
		}
	
    private String m_logname;
    private static final String  RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/LogFilenameFilter.java,v 42.0 2003/12/05 01:58:36 devuser Exp $");
	}
