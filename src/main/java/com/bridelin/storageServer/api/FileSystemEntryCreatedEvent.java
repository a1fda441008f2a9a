/*
 * Entry-creation event whose only extra data is the size.
 */
package com.bridelin.storageServer.api;

public interface FileSystemEntryCreatedEvent extends FileSystemAsynchronousEntryEvent
{
        public long getSize();
}
