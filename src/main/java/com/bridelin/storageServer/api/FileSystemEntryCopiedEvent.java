/*
 * Entry-copy event with version, size, and the target URL, path and server strings.
 */
package com.bridelin.storageServer.api;

public interface FileSystemEntryCopiedEvent extends FileSystemAsynchronousEntryEvent
{
        public int getVersion();

        public long getSize();

        public String getTargetURL();

        public String getTargetPath();

        public String getTargetServer();
}
