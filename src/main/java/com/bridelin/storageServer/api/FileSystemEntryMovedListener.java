/*
 * Receives entry-moved events with a Context; may throw VetoEventException or any Exception.
 */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

public interface FileSystemEntryMovedListener extends EventListener
{
        public void fileSystemEntryMoved(Context p_context, FileSystemEntryMovedEvent e) throws Exception, VetoEventException;
}
