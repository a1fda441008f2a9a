/*
 * Listener for entry-created events: it registers FileSystemEntryCreatedEventImpl with
 * ListenerBase, classifies each event as ENTRY_ADDED and records the created entry's size in the
 * event details.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntryCreatedEvent;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Receive and process "entry-created" events.
 *
 */
public class FileSystemEntryCreatedEventListener
	extends ListenerBase
{
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/FileSystemEntryCreatedEventListener.java,v 42.0 2003/12/05 01:58:31 jdoe Exp $");

	/**
	 * Protected, so instances can only be created within this package or by subclasses.
	 */
	protected FileSystemEntryCreatedEventListener()
	{
		super(FileSystemEntryCreatedEventImpl.class);
	}

	protected void configureEventDetails(Context p_context, FileSystemEvent p_event, EventDetails p_details)
	{
		FileSystemEntryCreatedEvent l_event = (FileSystemEntryCreatedEvent) p_event;
		// setSize(long) stores the size as decimal text in detail slot 1, the same slot other
		// listeners use for the version; getSize parses it back with Long.parseLong.
		p_details.setSize(l_event.getSize());
	}

	protected int getEventType(FileSystemEvent p_event)
	{
		return EventType.ENTRY_ADDED;
	}
}
