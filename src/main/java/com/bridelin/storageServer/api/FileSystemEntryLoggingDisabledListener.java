/*
 * Receives logging-disabled events together with a Context; may throw VetoEventException or any
 * Exception.
 */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

public interface FileSystemEntryLoggingDisabledListener extends EventListener
{
        public void fileSystemEntryLoggingDisabled(Context p_context, FileSystemEntryLoggingDisabledEvent e) throws Exception, VetoEventException;
}
