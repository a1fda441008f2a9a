/*
 * Records a move of an entry. It keeps the destination full path beside the source name, which the
 * superclass reads from the entry.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryMovedEvent;

public class FileSystemEntryMovedEventImpl extends FileSystemAsynchronousEntryEventImpl implements FileSystemEntryMovedEvent{

    /**
     * The full path that this FileSystemEntry was moved to.
     */
    private String m_toName;

    public FileSystemEntryMovedEventImpl(FileSystemEntry p_source, String p_toFullPath){
        super(p_source);
        // The path is stored exactly as given, with no check.
        m_toName = p_toFullPath;
    }

    /**
     * The inherited equals and hashCode ignore this path, so moves of one entry to different
     * targets compare equal.
     */
    public String getToName(){
    	return m_toName;
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/events/FileSystemEntryMovedEventImpl.java,v 42.1 2004/07/21 03:25:04 rroe Exp $");
}
