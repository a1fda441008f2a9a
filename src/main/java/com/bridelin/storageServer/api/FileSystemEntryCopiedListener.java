/*
 * Receives entry-copied events with a Context; may throw VetoEventException or any Exception.
 */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

public interface FileSystemEntryCopiedListener extends EventListener
{
        public void fileSystemEntryCopied(Context p_context, FileSystemEntryCopiedEvent e) throws Exception, VetoEventException;
}
