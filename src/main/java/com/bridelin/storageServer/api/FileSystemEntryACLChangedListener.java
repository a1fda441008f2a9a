/*
 * Receives ACL-change events along with a Context; may throw VetoEventException or any Exception.
 */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

public interface FileSystemEntryACLChangedListener extends EventListener
{
        public void fileSystemEntryACLChanged(Context p_context, FileSystemEntryACLChangedEvent e) throws Exception, VetoEventException;
}
