/*
 * Receives entry-created events with a Context; may throw VetoEventException or any Exception.
 */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

public interface FileSystemEntryCreatedListener extends EventListener
{
        public void fileSystemEntryCreated(Context p_context, FileSystemEntryCreatedEvent e) throws Exception, VetoEventException;
}
