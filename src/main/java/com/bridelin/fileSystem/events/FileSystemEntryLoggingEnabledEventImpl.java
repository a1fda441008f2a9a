/*
 * Marks that logging was turned on for an entry. It adds no state, so everything it reports,
 * equals included, comes from the superclass.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryLoggingEnabledEvent;

public class FileSystemEntryLoggingEnabledEventImpl extends FileSystemAsynchronousEntryEventImpl implements FileSystemEntryLoggingEnabledEvent{

    public FileSystemEntryLoggingEnabledEventImpl(FileSystemEntry p_source){
        // If the owner or user lookup fails in the superclass, that value stays null and the event
        // is still built.
        super(p_source);
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/events/FileSystemEntryLoggingEnabledEventImpl.java,v 42.0 2003/12/05 01:58:18 jdoe Exp $");
}
