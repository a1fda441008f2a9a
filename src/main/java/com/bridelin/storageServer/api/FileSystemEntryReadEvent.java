/*
 * Entry-read event carrying the entry's version number and its size.
 */
package com.bridelin.storageServer.api;

public interface FileSystemEntryReadEvent extends FileSystemAsynchronousEntryEvent
{
        public int getVersion();

        public long getSize();
}
