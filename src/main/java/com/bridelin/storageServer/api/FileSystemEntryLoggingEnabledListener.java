/*
 * Receives logging-enabled events with a Context; may throw VetoEventException or any Exception.
 */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

public interface FileSystemEntryLoggingEnabledListener extends EventListener
{
        public void fileSystemEntryLoggingEnabled(Context p_context, FileSystemEntryLoggingEnabledEvent e) throws Exception, VetoEventException;
}
