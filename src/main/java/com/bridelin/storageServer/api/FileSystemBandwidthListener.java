/*
 * Receives bandwidth events along with a Context; may throw VetoEventException or any Exception.
 */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

public interface FileSystemBandwidthListener extends EventListener
{
        public void fileSystemBandwidth(Context p_context, FileSystemBandwidthEvent e) throws Exception, VetoEventException;
}
