/*
 * Receives entry-changed events with a Context; may throw VetoEventException or any Exception.
 */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

public interface FileSystemEntryChangedListener extends EventListener
{
        public void fileSystemEntryChanged(Context p_context, FileSystemEntryChangedEvent e) throws Exception, VetoEventException;
}
