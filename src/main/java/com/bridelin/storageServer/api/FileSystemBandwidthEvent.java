/*
 * Asynchronous event reporting a transfer for a path. It gives requested and actual byte counts,
 * isRead and isRequest flags, and the top-level directory together with its server.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;

public interface FileSystemBandwidthEvent extends FileSystemAsynchronousEvent
{
        public String getTopLevelDirectory();

        public VirtualServer getTopLevelDirectoryVirtualServer();

        public String getFullFilePath();

        public String getFullPath();

        public VirtualServer getVirtualServer();

        public long getRequestBytes();

        public long getActualBytes();

        public boolean isRead();

        public boolean isRequest();
}
