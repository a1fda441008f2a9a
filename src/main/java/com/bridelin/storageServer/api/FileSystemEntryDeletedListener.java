/*
 * Receives entry-deleted events with a Context; may throw VetoEventException or any Exception.
 */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

public interface FileSystemEntryDeletedListener extends EventListener
{
        public void fileSystemEntryDeleted(Context p_context, FileSystemEntryDeletedEvent e) throws Exception, VetoEventException;
}
