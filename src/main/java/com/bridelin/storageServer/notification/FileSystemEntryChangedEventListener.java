/*
 * Listener for entry-changed file system events: it passes FileSystemEntryChangedEventImpl to
 * ListenerBase, classifies every event as ENTRY_CHANGED, and stores the event's version number in
 * the details through setVersion, which writes it as text into detail slot 1.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.FileSystemEntryChangedEventImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntryChangedEvent;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Receive and process "entry-changed" events.
 *
 */
public class FileSystemEntryChangedEventListener
	extends ListenerBase
{
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/FileSystemEntryChangedEventListener.java,v 42.1 2004/07/21 04:22:54 asmith Exp $");

	public FileSystemEntryChangedEventListener()
	{
		super(FileSystemEntryChangedEventImpl.class);
	}

	protected void configureEventDetails(Context p_context, FileSystemEvent p_event, EventDetails p_details)
	{
		// The cast requires the event to be a FileSystemEntryChangedEvent; any other event type
		// throws ClassCastException here.
		p_details.setVersion(((FileSystemEntryChangedEvent)p_event).getVersion());
	}

	protected int getEventType(FileSystemEvent p_event)
	{
		return EventType.ENTRY_CHANGED;
	}
}
