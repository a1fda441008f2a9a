/*
 * Entry-move event that adds only the destination name, from getToName.
 */
package com.bridelin.storageServer.api;

public interface FileSystemEntryMovedEvent extends FileSystemAsynchronousEntryEvent
{
        public String getToName();
}
