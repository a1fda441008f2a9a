package com.bridelin.storageServer.smb;

import com.starla.debug.Debug;
import com.starla.util.NameValueList;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

/**
 * Implements JLAN Debug interface by redirecting debug output
 * to the WFS log file.
 *
 */

public class JLanDebug implements Debug
{
    // Line buffer
    private StringBuffer m_buffer = new StringBuffer();



    // the log topic for SMB server messages.
    private final static String m_SMB_TOPIC = "SMBServer";

    /**
     * Flushes any buffered debug output
     *
     */
    public void close()
    {
        // An empty println emits any buffered text as one message. With tracing off, nothing is
        // logged and the buffer is discarded.
        debugPrintln( "" );
    }

    /**
     * Outputs a debug message (with cached-line support)
     * @param p_str Line to buffer
     */
    public void debugPrint( String p_str )
    {
        // Null and empty strings are ignored; text accumulates until the next debugPrintln.
        if ( p_str != null && p_str.length() > 0 )
        {
            m_buffer.append( p_str );
        }
    }

    /**
     * Outputs a debug message
     *
     * @param p_str String
     */
    public void debugPrintln( String p_str )
    {
        //If tracing is enabled, log the buffered text followed by the
        //received text as one message and clear the buffer
        if (XSSLog.m_bAdminTrace)
        {
            // With nothing buffered, p_str is logged directly without going through the buffer.
            if (m_buffer.length() <= 0)
            {
                XSSLog.log(XSSLog.ADMIN_TRACE, m_SMB_TOPIC, p_str);
            }
            else
            {
                m_buffer.append( p_str );
                XSSLog.log(XSSLog.ADMIN_TRACE, m_SMB_TOPIC, m_buffer.toString());
                // A new buffer ensures the next line starts empty.
                m_buffer = new StringBuffer();
            }
        }
        else
        {
            m_buffer.setLength( 0 );
        }
    }

    /**
     * Initialize the debug output interface; no configuration is used.
     *
     * @param params com.starla.util.NameValueList
     * @exception Exception
     */
    public void initialize(NameValueList params)
        throws Exception
    {

    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/smb/JLanDebug.java,v 42.0 2003/12/05 01:58:34 devuser2 Exp $");
}
