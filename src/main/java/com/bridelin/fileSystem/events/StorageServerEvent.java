/*
 * Holds a FileSystem event together with the security context it was raised in, so both can be
 * passed on as one value; only the constructor in this class sets the package-visible fields.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * This class pairs a FileSystem event with the context it was raised in.
 */
public class StorageServerEvent
{
    FileSystemEvent m_event;
    Context m_context;

	public StorageServerEvent( FileSystemEvent p_event, Context p_context )
	{
		m_event = p_event;
		m_context = p_context;
	}

    public FileSystemEvent getEvent()
    {
        return( m_event );
    }

    public Context getContext()
    {
        return( m_context );
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/events/StorageServerEvent.java,v 42.0 2003/12/05 01:58:18 jdoe Exp $");
}
