/*
 * Handles entry-move events on top of CopiedMovedEventListener. It reports ENTRY_MOVED and takes
 * the destination from the event's target name, both in the event details and through
 * getDestination.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntryMovedEvent;
import com.bridelin.storageServer.api.FileSystemEvent;

public class FileSystemEntryMovedEventListener extends CopiedMovedEventListener {
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/FileSystemEntryMovedEventListener.java,v 42.0 2003/12/05 01:58:31 devuser Exp $");

	public FileSystemEntryMovedEventListener() {
		// The class is loaded by name only on first construction and cached in the static field
		// for later instances.
		super(
			fileSystemEntryMovedEventImplClass != null
				? fileSystemEntryMovedEventImplClass
				: (fileSystemEntryMovedEventImplClass =
					classForName("com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl")));
	}

	protected void configureEventDetails(Context p_context, FileSystemEvent p_event,EventDetails p_details) {
		FileSystemEntryMovedEvent l_event = (FileSystemEntryMovedEvent)p_event;
		// The details carry the name the entry was moved to, so the notifications built from them
		// can report where it went.
		p_details.setDestination(l_event.getToName());
	}

	protected int getEventType(FileSystemEvent p_event) {
		return EventType.ENTRY_MOVED;
	}

	protected String getDestination(FileSystemEvent p_event) {
		FileSystemEntryMovedEvent l_event = (FileSystemEntryMovedEvent) p_event;
		// Returns the same target name that configureEventDetails stores in the details.
		return l_event.getToName();
	}
	static Class fileSystemEntryMovedEventImplClass;

	static Class classForName(String p_className) {
		try {
			return Class.forName(p_className);
		} catch (ClassNotFoundException l_e) {
			// A missing class becomes NoClassDefFoundError, an unchecked error that can be thrown
			// from inside the super(...) argument.
			throw new NoClassDefFoundError(l_e.getMessage());
		}
	}
}
