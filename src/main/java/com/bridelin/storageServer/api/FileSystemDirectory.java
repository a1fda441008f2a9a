/*
 * Directory extension of FileSystemEntry covering quota settings, a trashcan path, content
 * listings, recursive permission changes and the child-inherit-on-create ACL string.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;

public interface FileSystemDirectory extends FileSystemEntry
{
        /**
         * An int of -1; it widens to long when compared with getDirectoryQuota or passed to
         * setQuota.
         */
        public static final int NO_QUOTA = -1;

        public long getDirectoryQuota();

        public void setQuota(long p_quota) throws BridelinException;

        public long getAvailableDirectoryQuota() throws BridelinException;

        public boolean isQuotaLimited() throws BridelinException;

        public void changeQuotaProtectedFlag(boolean p_quotaProtected) throws BridelinException;

        public boolean isDirectoryQuotaProtected() throws BridelinException;

        /**
         * FileSystem.emptyTrashcan treats a null or empty result as meaning no trashcan is set.
         */
        public String getTrashcanPath();

        public void changeTrashcan(String p_trashcanPath) throws BridelinException;

        /**
         * emptyTrashcan calls this with false on the trashcan directory and then deletes each
         * entry returned.
         */
        public FileSystemEntry[] getReadableDirectoryContents(boolean loadRecursively) throws BridelinException;

        public FileSystemEntry[] getDirectoryContents(boolean loadRecursively) throws BridelinException;

        public FileSystemEntry[] getFindableEntries() throws BridelinException;

        public FileSystemEntry[] recursivePermissionsOverwrite() throws BridelinException;

        public void deleteAccessControlEntryRecursive(String principalID) throws BridelinException;

	public void setChildInheritOnCreate(String p_aclString) throws BridelinException;
	public String getChildInheritOnCreate();
      
}
