/*
 * Marker interface extending FileSystemEntryEvent that adds no methods of its own.
 */
package com.bridelin.storageServer.api;

import com.bridelin.fileSystem.events.FileSystemEntryEvent;

public interface FileSystemAsynchronousEntryEvent extends FileSystemEntryEvent
{
}
