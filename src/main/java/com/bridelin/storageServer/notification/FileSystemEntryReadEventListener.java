/*
 * Handles entry-read events: it reports ENTRY_ACCESSED, records the version that was read in the
 * event details, and leaves subscription lookup and notification to ListenerBase.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntryReadEvent;
import com.bridelin.storageServer.api.FileSystemEvent;

public class FileSystemEntryReadEventListener extends ListenerBase {
	public FileSystemEntryReadEventListener() {
		// Resolves the event class by name on first construction and caches it in the static
		// field.
		super(fileSystemEntryReadEventImplClass != null ? fileSystemEntryReadEventImplClass : (fileSystemEntryReadEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryReadEventImpl")));
	}
	
	protected void configureEventDetails(Context p_context, FileSystemEvent p_event,EventDetails p_details) {
		FileSystemEntryReadEvent l_event = (FileSystemEntryReadEvent)p_event;
		// The version is stored before ListenerBase traces the details and passes them on to
		// notification creation.
		p_details.setVersion(l_event.getVersion());
	}
	
	protected int getEventType(FileSystemEvent p_event) {
		return EventType.ENTRY_ACCESSED;
	}

	static Class classForName(String p_className) {
		try {
			return Class.forName(p_className);
		} catch (ClassNotFoundException l_e) {
			// A missing class is rethrown as NoClassDefFoundError, so the constructor needs no
			// checked-exception handling.
			throw new NoClassDefFoundError(l_e.getMessage());
		}
	}

	static Class fileSystemEntryReadEventImplClass;
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/FileSystemEntryReadEventListener.java,v 42.0 2003/12/05 01:58:31 devuser Exp $");
}
