/*
 * Listener for entry-copied events, built on CopiedMovedEventListener. It records ENTRY_COPIED
 * events whose details hold the copied version and a destination formed from the virtual server
 * name and target path, and it reports the bare target path through getDestination.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.FileSystemEntryCopiedEventImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntryCopiedEvent;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Receive and process "entry-copied" events.
 *
 */
public class FileSystemEntryCopiedEventListener
	extends CopiedMovedEventListener
{
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/FileSystemEntryCopiedEventListener.java,v 42.2 2004/01/22 01:24:27 jdoe Exp $");

	public FileSystemEntryCopiedEventListener()
	{
		super(FileSystemEntryCopiedEventImpl.class);
	}

	protected void configureEventDetails(Context p_context, FileSystemEvent p_event, EventDetails p_details)
	{
	    FileSystemEntryCopiedEvent l_event = (FileSystemEntryCopiedEvent) p_event;
		// setVersion(String) and setDestination write slots 1 and 0 of EventDetails; for a server
		// named srv and target /a/b, the destination is stored as srv:/a/b.
		p_details.setVersion(Integer.toString(l_event.getVersion()));
		StringBuffer l_dest = new StringBuffer(l_event.getVirtualServer().getName());
			l_dest.append(":");
			l_dest.append(l_event.getTargetPath());
		p_details.setDestination(l_dest.toString());
	}

	protected int getEventType(FileSystemEvent p_event)
	{
		return EventType.ENTRY_COPIED;
	}

	protected String getDestination(FileSystemEvent p_event)
	{
		FileSystemEntryCopiedEvent l_event = (FileSystemEntryCopiedEvent) p_event;
		// Unlike the destination stored in the details, this value omits the virtual server name.
		return l_event.getTargetPath();
	}
}
