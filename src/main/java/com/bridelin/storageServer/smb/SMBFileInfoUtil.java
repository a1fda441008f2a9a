/*
 * Converts a store entry into the SMB FileInfo sent to clients. The entry's full name has the
 * share's base directory removed, ignoring case, and becomes a backslash path; directory status,
 * size, id and timestamps are copied over.
 */
package com.bridelin.storageServer.smb;

import com.starla.smb.info.FileInfo;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;

import java.sql.Timestamp;

/**
 * Fills SMB file information from a file system entry. Paths are given relative to the share's
 * base directory, with SMB separators.
 */
class SMBFileInfoUtil
{
    /** SMB attribute bit of a directory. */
    static final int ATTR_DIRECTORY = 0x10;

    static FileInfo newFileInfo(SMBBridelinDeviceContext p_ctx, FileSystemEntry p_entry)
    {
        FileInfo l_info = new FileInfo();
        populate(p_ctx, p_entry, l_info);
        return l_info;
    }

    static void populate(SMBBridelinDeviceContext p_ctx, FileSystemEntry p_entry, FileInfo p_info)
    {
        String l_name = p_entry.getName();
        String l_base = p_ctx.getBaseDirectoryName();
        String l_path = l_name;
        // With base "/Shares/Docs/", the name "/shares/docs/a/b.txt" matches ignoring case and
        // becomes "/a/b.txt", then "\a\b.txt"; a name outside the base keeps its full name.
        if (l_base != null && l_name.toUpperCase().startsWith(FileSystemUtil.stripTrailingSlash(l_base).toUpperCase()))
            l_path = l_name.substring(FileSystemUtil.stripTrailingSlash(l_base).length());
        if (!l_path.startsWith("/"))
            l_path = "/" + l_path;
        p_info.setPath(l_path.replace('/', '\\'));
        p_info.setFileName(FileSystemUtil.getBaseName(l_name));
        boolean l_dir = p_entry instanceof FileSystemDirectory;
        p_info.setFileAttributes(l_dir ? ATTR_DIRECTORY : 0);
        // Directories report size 0; files report their entry size.
        p_info.setSize(l_dir ? 0L : p_entry.getEntrySize());
        // Only DirectoryEntry objects carry an id; for others the FileInfo id is not set.
        if (p_entry instanceof DirectoryEntry)
            p_info.setFileId(((DirectoryEntry) p_entry).getID());
        p_info.setCreationDateTime(millis(p_entry.getCreationTimestamp()));
        p_info.setModifyDateTime(millis(p_entry.getLastUpdateTimestamp()));
    }

    private static long millis(Timestamp p_time)
    {
        // A missing timestamp becomes 0, the epoch.
        return p_time == null ? 0L : p_time.getTime();
    }

    private SMBFileInfoUtil() {}
}
