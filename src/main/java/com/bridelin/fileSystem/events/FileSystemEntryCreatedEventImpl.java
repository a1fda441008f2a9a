/*
 * Records that a file system entry was created. It stores the entry's size, read once when the
 * event is built, alongside the name, server, owner and time that the superclass captures.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryCreatedEvent;

public class FileSystemEntryCreatedEventImpl extends FileSystemAsynchronousEntryEventImpl implements FileSystemEntryCreatedEvent{

    private long m_size;

    public FileSystemEntryCreatedEventImpl(FileSystemEntry p_source){
        super(p_source);
		// This is read now, so getSize keeps the size at creation even if the entry later grows or
		// shrinks.
		m_size = p_source.getEntrySize();
    }

    /**
     * Returns the size of this entry when it was created.
     */
    public long getSize(){
    	return m_size;
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/events/FileSystemEntryCreatedEventImpl.java,v 42.0 2003/12/05 01:58:18 jdoe Exp $");
}
