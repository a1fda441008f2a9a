/*
 * Records one error from a remote server: a description, the remote URL, an optional status and
 * optional headers, all fixed at construction and read back through getters.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.URL;
import com.bridelin.security.api.Context;

import java.util.Hashtable;

/**
 * Describes an error returned by a remote server.
 */
public class RemoteServerException extends ContextException
{
    public RemoteServerException(String p_description, URL p_url, int p_status, Hashtable p_headers, Context p_context)
    {
        // Only the context goes to the superclass; the description is kept here and read through
        // getDescription.
        super(p_context);

        m_description = p_description;
        m_url = p_url;
        m_status = p_status;
        m_headers = p_headers;
    }

    public RemoteServerException(String p_description, URL p_url, int p_status, Context p_context)
    {
        this(p_description,p_url,p_status,RSE_NO_HEADERS,p_context);
    }

    /**
     * The shorter constructors chain down, filling in RSE_NO_STATUS (0) for the status and
     * RSE_NO_HEADERS (null) for the headers, so getHeaders may return null.
     */
    public RemoteServerException(String p_description, URL p_url, Context p_context)
    {
        this(p_description,p_url,RSE_NO_STATUS,p_context);
    }

    public String getDescription()
    {
        return m_description;
    }
    public URL getRemoteURL()
    {
        return m_url;
    }
    public int getStatus()
    {
        return m_status;
    }
    public Hashtable getHeaders()
    {
        // Returns the Hashtable passed in, not a copy.
        return m_headers;
    }

    public static int RSE_NO_STATUS = 0;
    public static Hashtable RSE_NO_HEADERS = null;

    private String m_description;
    private URL m_url;
    private int m_status;
    private Hashtable m_headers;
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/RemoteServerException.java,v 42.1 2004/07/21 03:01:07 keith Exp $");
}
