package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemBandwidthEvent;
import com.bridelin.storageServer.api.FileSystemUtil;

import java.sql.Timestamp;

/**
 * This class implements {@link FileSystemBandwidthEvent} event.
 */
public class FileSystemBandwidthEventImpl implements FileSystemBandwidthEvent
{

    private Timestamp m_eventDate;

    private String m_fullFilePath;

    private VirtualServer m_virtualServer;

    private long m_requestBytes;

    private long m_actualBytes;

    private boolean m_isRead;

    private boolean m_isRequest;

    /**
     * Creates the event, stamped with the current time.
     * @param p_virtualServer the virtual server on which this request originated
     * @param p_fullFilePath the full path of the file being accessed
     * @param p_isRequest whether this is an event about a request or about bytes sent/received
     * @param p_isRead true if this is a file read
     * @param p_requestBytes the bytes requested for this request
     * @param p_actualBytes the actual number of bytes sent/received for this request
     */
    public FileSystemBandwidthEventImpl(VirtualServer p_virtualServer, String p_fullFilePath, boolean p_isRequest,
            boolean p_isRead, long p_requestBytes, long p_actualBytes)
    {
        // Stamped from the local clock in milliseconds. equals compares this, so otherwise
        // identical events created at different times are not equal.
        m_eventDate = new Timestamp(System.currentTimeMillis());
        m_fullFilePath = p_fullFilePath;
        m_virtualServer = p_virtualServer;
        m_requestBytes = p_requestBytes;
        m_actualBytes = p_actualBytes;
        m_isRead = p_isRead;
        m_isRequest = p_isRequest;
    }

    /**
     * Returns the time at which this event occurred.
     * @return a Timestamp for when this event occurred.
     */
    public Timestamp getEventDate()
    {
        return m_eventDate;
    }

    /**
     * Derived from the full path on every call rather than stored.
     */
    public String getTopLevelDirectory()
    {
        return FileSystemUtil.getTopLevelDirectory(m_fullFilePath);
    }

    /**
     * Returns the same virtual server as getVirtualServer.
     */
    public VirtualServer getTopLevelDirectoryVirtualServer()
    {
        return m_virtualServer;
    }

    /**
     * Alias for getFullPath.
     */
    public String getFullFilePath()
    {
        return getFullPath();
    }

    public String getFullPath()
    {
        return m_fullFilePath;
    }

    public VirtualServer getVirtualServer()
    {
        return m_virtualServer;
    }

    public long getRequestBytes()
    {
        return m_requestBytes;
    }

    public long getActualBytes()
    {
        return m_actualBytes;
    }

    public boolean isRead()
    {
        return m_isRead;
    }

    public boolean isRequest()
    {
        return m_isRequest;
    }

    public String toString()
    {
        // Request events print requested bytes and other events print actual bytes; for example
        // "<date> read  request 4096 \tvs1:/top/a.txt". The path and virtual server must be
        // non-null.
        return getEventDate().toString() + (isRead() ? " read  " : " write ") + (isRequest() ? ("request " + getRequestBytes() + " \t") : ("used    " + getActualBytes() + " \t"))
                + getTopLevelDirectoryVirtualServer().getName() + ":" + getFullPath();
    }

    public boolean equals(Object p_obj)
    {
        if (this == p_obj)
        {
            return true;
        }
        
        if (p_obj == null)
        {
            return false;
        }
        
        if (p_obj.getClass() != getClass())
        {
            return false;
        }
        
        FileSystemBandwidthEventImpl p_be = (FileSystemBandwidthEventImpl)p_obj;
        
        // Compares only the byte count that matches the other event's kind. Because isRequest is
        // compared below, events of different kinds never match anyway.
        boolean l_sizeMatches = p_be.isRequest() ? (p_be.getRequestBytes() == getRequestBytes()) : (p_be.getActualBytes() == getActualBytes());
        
        return 
            l_sizeMatches &&
            (p_be.isRead() == isRead()) &&
            (p_be.isRequest() == isRequest()) &&
            p_be.getEventDate().equals(getEventDate()) &&
            p_be.getFullPath().equals(getFullPath()) &&
            p_be.getTopLevelDirectory().equals(getTopLevelDirectory()) &&
            p_be.getVirtualServer().equals(getVirtualServer());
    }

    public int hashCode()
    {
        return getEventDate().hashCode() + getFullPath().hashCode() + getVirtualServer().hashCode();
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/events/FileSystemBandwidthEventImpl.java,v 42.4 2004/07/25 22:16:45 rroe Exp $");
}
