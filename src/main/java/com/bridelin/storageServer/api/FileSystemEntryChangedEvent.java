/*
 * Entry-change event carrying the entry's version number and its size.
 */
package com.bridelin.storageServer.api;

public interface FileSystemEntryChangedEvent extends FileSystemAsynchronousEntryEvent
{
        public int getVersion();

        public long getSize();
}
