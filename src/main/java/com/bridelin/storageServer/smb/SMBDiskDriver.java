/*
 * Implements the SMB server's disk interface on top of the storage file system, acting for the
 * session's authenticated user. Each share path is turned into a store path under the device
 * context's base directory. Lookup, rename, delete and store each open a fresh security context,
 * commit only on success and roll it back in a finally block. Writes to an open file go into a
 * WriteBuffer kept in m_pending, which starts from the file's current content on the first write.
 * Reads of that file are served from the buffer, and closeFile stores the buffer as the file's new
 * content.
 */
package com.bridelin.storageServer.smb;

import com.starla.smb.info.FileInfo;
import com.starla.smb.server.DeviceContext;
import com.starla.smb.server.DiskInterface;
import com.starla.smb.server.NetworkFile;
import com.starla.smb.server.SMBSrvSession;
import com.starla.smb.server.SearchContext;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.util.XSSLog;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The disk driver of the SMB shares: maps share paths onto the store's entries for the user the
 * session authenticated. Reads go through SMBNetworkFile; data written to an open file is held
 * until the file is closed and then stored as the file's new content.
 */
public class SMBDiskDriver implements DiskInterface
{
    /**
     * Returns the one instance, built when the class loads; because the constructor is private,
     * m_pending is shared by every session that uses this driver.
     */
    public static SMBDiskDriver getInstance()
    {
        return m_singleton;
    }

    public NetworkFile openFile(SMBSrvSession p_sess, DeviceContext p_ctx, String p_path)
        throws IOException
    {
        // The device context must be an SMBBridelinDeviceContext, or the cast throws
        // ClassCastException.
        SMBBridelinDeviceContext l_ctx = (SMBBridelinDeviceContext) p_ctx;
        try
        {
            return new SMBNetworkFile(l_ctx, l_ctx.getVirtualServer(), storePath(l_ctx, p_path), p_path, getUser(p_sess));
        }
        catch (BridelinException l_xe)
        {
            // Store errors reach the SMB layer as an IOException whose message is the full stack
            // trace text.
            throw new IOException(l_xe.getStackTraceAsString());
        }
    }

    /** Creates (or empties) the file and opens it; its content is what is written before close. */
    public NetworkFile createFile(SMBSrvSession p_sess, DeviceContext p_ctx, String p_path)
        throws IOException
    {
        // Storing empty content first makes the file exist, or truncates an existing one, before
        // openFile looks it up.
        store(p_sess, (SMBBridelinDeviceContext) p_ctx, p_path, new byte[0], 0);
        NetworkFile l_file = openFile(p_sess, p_ctx, p_path);
        // The empty buffer sends later reads and writes to memory and makes closeFile store the
        // file even if nothing is written.
        m_pending.put(l_file, new WriteBuffer(new byte[0], 0));
        return l_file;
    }

    public int readFile(SMBSrvSession p_sess, DeviceContext p_ctx, NetworkFile p_file, byte[] p_buf,
        int p_bufPos, int p_len, long p_filePos)
        throws IOException
    {
        // A file with pending writes is read from its buffer, so the client sees what it wrote
        // before the file is stored.
        WriteBuffer l_wb = (WriteBuffer) m_pending.get(p_file);
        if (l_wb == null)
            return p_file.readFile(p_buf, p_len, p_bufPos, p_filePos);
        // With m_length 10, a read of 8 at position 4 copies min(8, 6) = 6 bytes. At position 12
        // the count is max(0, -2) = 0, and the source offset is clamped to 10, so the zero-byte
        // copy stays in range.
        int l_count = (int) Math.max(0L, Math.min(p_len, l_wb.m_length - p_filePos));
        System.arraycopy(l_wb.m_data, (int) Math.min(p_filePos, l_wb.m_length), p_buf, p_bufPos, l_count);
        return l_count;
    }

    public int writeFile(SMBSrvSession p_sess, DeviceContext p_ctx, NetworkFile p_file, byte[] p_buf,
        int p_bufPos, int p_len, long p_filePos)
        throws IOException
    {
        WriteBuffer l_wb = (WriteBuffer) m_pending.get(p_file);
        if (l_wb == null)
        {
            // The first write to an existing file starts from its current content.
            byte[] l_old = new byte[(int) p_file.getFileSize()];
            int l_read = 0, l_n;
            // Reads until the array is full or a read returns nothing, each time asking for the
            // remaining bytes at the file position equal to the array offset; l_read can end below
            // the reported size.
            while (l_read < l_old.length && (l_n = p_file.readFile(l_old, l_old.length - l_read, l_read, l_read)) > 0)
                l_read += l_n;
            l_wb = new WriteBuffer(l_old, l_read);
            m_pending.put(p_file, l_wb);
        }
        int l_end = (int) p_filePos + p_len;
        if (l_end > l_wb.m_data.length)
            l_wb.m_data = Arrays.copyOf(l_wb.m_data, Math.max(l_end, 2 * l_wb.m_data.length));
        // Bytes between the old m_length and p_filePos stay zero, because the array beyond
        // m_length is never written before this copy.
        System.arraycopy(p_buf, p_bufPos, l_wb.m_data, (int) p_filePos, p_len);
        // The length only grows, so overwriting inside the file keeps its size.
        l_wb.m_length = Math.max(l_wb.m_length, l_end);
        return p_len;
    }

    public void closeFile(SMBSrvSession p_sess, DeviceContext p_ctx, NetworkFile p_file)
        throws IOException
    {
        // The buffer is taken out of m_pending before the file is closed, so no entry for the
        // closed file stays in the table.
        WriteBuffer l_wb = (WriteBuffer) m_pending.remove(p_file);
        p_file.closeFile();
        // Files that were only read have no buffer, and nothing is stored for them.
        if (l_wb != null)
            store(p_sess, (SMBBridelinDeviceContext) p_ctx, p_file.getFullName(), l_wb.m_data, l_wb.m_length);
    }

    public SearchContext startSearch(SMBSrvSession p_sess, DeviceContext p_ctx, String p_searchPath, int p_attributes)
        throws IOException
    {
        SMBBridelinDeviceContext l_ctx = (SMBBridelinDeviceContext) p_ctx;
        SMBSearchContext l_search = new SMBSearchContext(getUser(p_sess), l_ctx);
        try
        {
            // The search pattern goes through storePath like any share path.
            l_search.initSearch(l_ctx.getVirtualServer(), storePath(l_ctx, p_searchPath), p_attributes);
        }
        catch (BridelinException l_xe)
        {
            throw new IOException(l_xe.getStackTraceAsString());
        }
        return l_search;
    }

    public FileInfo getFileInformation(SMBSrvSession p_sess, DeviceContext p_ctx, String p_path)
        throws IOException
    {
        SMBBridelinDeviceContext l_ctx = (SMBBridelinDeviceContext) p_ctx;
        Context l_context = createContext(p_sess);
        try
        {
            // This context is used only for the lookup and is never committed; an unmapped path
            // gives FileNotFoundException from mapEntry.
            return SMBFileInfoUtil.newFileInfo(l_ctx, mapEntry(l_ctx, p_path, l_context));
        }
        finally
        {
            rollback(l_context);
        }
    }

    public void renameFile(SMBSrvSession p_sess, DeviceContext p_ctx, String p_oldPath, String p_newPath)
        throws IOException
    {
        SMBBridelinDeviceContext l_ctx = (SMBBridelinDeviceContext) p_ctx;
        String l_newPath = storePath(l_ctx, p_newPath);
        Context l_context = createContext(p_sess);
        try
        {
            // The parent and base name of the new store path are the move target.
            mapEntry(l_ctx, p_oldPath, l_context).move(FileSystemUtil.getParentFullName(l_newPath),
                FileSystemUtil.getBaseName(l_newPath), true);
            // The commit happens only after the move succeeds; if move throws, the finally
            // rollback undoes it.
            l_context.commitContext();
        }
        catch (BridelinException l_xe)
        {
            throw new IOException(l_xe.getStackTraceAsString());
        }
        finally
        {
            rollback(l_context);
        }
    }

    public void deleteFile(SMBSrvSession p_sess, DeviceContext p_ctx, String p_path)
        throws IOException
    {
        Context l_context = createContext(p_sess);
        try
        {
            mapEntry((SMBBridelinDeviceContext) p_ctx, p_path, l_context).delete();
            // Reached only when delete succeeds; a failure skips the commit and is rolled back.
            l_context.commitContext();
        }
        catch (BridelinException l_xe)
        {
            throw new IOException(l_xe.getStackTraceAsString());
        }
        finally
        {
            rollback(l_context);
        }
    }

    /**
     * Stores the bytes as the content of the file at the share path, creating it or replacing its
     * content.
     */
    private void store(SMBSrvSession p_sess, SMBBridelinDeviceContext p_ctx, String p_path, byte[] p_data, int p_length)
        throws IOException
    {
        String l_path = storePath(p_ctx, p_path);
        String l_name = FileSystemUtil.getBaseName(l_path);
        // The MIME type is guessed from the base name; when no type is found,
        // application/octet-stream is used.
        String l_mime = java.net.URLConnection.guessContentTypeFromName(l_name);
        UserBase l_user = getUser(p_sess);
        Context l_context = createContext(p_sess);
        try
        {
            // The stream covers only the first p_length bytes, because a write buffer's array is
            // often longer than its content.
            CreateFileData l_data = new CreateFileData(p_ctx.getVirtualServer(), FileSystemUtil.getParentFullName(l_path),
                l_name, l_mime == null ? "application/octet-stream" : l_mime, l_user.getPrincipalID(),
                new ByteArrayInputStream(p_data, 0, p_length));
            // Set so that createFile may replace a file that already exists, as it does for both
            // createFile and closeFile.
            l_data.setOverwriteFlag(true);
            FileSystem.createFile(l_data, l_context);
            l_context.commitContext();
            if (XSSLog.m_bAdminTrace)
                XSSLog.log(XSSLog.ADMIN_TRACE, "SMBDiskDriver:200", "Stored " + p_length + " bytes in [" + l_path + "]");
        }
        catch (BridelinException l_xe)
        {
            throw new IOException(l_xe.getStackTraceAsString());
        }
        finally
        {
            rollback(l_context);
        }
    }

    private FileSystemEntry mapEntry(SMBBridelinDeviceContext p_ctx, String p_path, Context p_context)
        throws FileNotFoundException
    {
        PathMapper l_pm = new PathMapper();
        // The store path is resolved within the device's virtual server; an unmapped path is
        // reported by its share path.
        l_pm.map(p_ctx.getVirtualServer(), storePath(p_ctx, p_path), p_context);
        if (!l_pm.isMapped())
            throw new FileNotFoundException(p_path);
        return l_pm.getMappedEntry();
    }

    /** The store path of a share path: the share's base directory followed by the path. */
    private static String storePath(SMBBridelinDeviceContext p_ctx, String p_path)
    {
        String l_base = FileSystemUtil.stripTrailingSlash(p_ctx.getBaseDirectoryName());
        // Backslashes become slashes. With base "/base/": "\a\b.txt" gives "/base/a/b.txt", "x"
        // gives "/base/x", and null, "" or "\" give "/base".
        String l_rel = p_path == null ? "" : p_path.replace('\\', '/');
        if (l_rel.length() == 0 || l_rel.equals("/"))
            return l_base;
        return l_base + (l_rel.startsWith("/") ? "" : "/") + l_rel;
    }

    private static UserBase getUser(SMBSrvSession p_sess)
        throws IOException
    {
        // Missing client information and a missing user both end in IOException, so every
        // operation fails for a session that is not authenticated.
        SMBBridelinClientInfo l_info = (SMBBridelinClientInfo) p_sess.getClientInformation();
        UserBase l_user = l_info == null ? null : l_info.getUser();
        if (l_user == null)
            throw new IOException("No authenticated user for the session");
        return l_user;
    }

    private static Context createContext(SMBSrvSession p_sess)
        throws IOException
    {
        try
        {
            // Each call makes a new context for the user with empty properties; the caller owns it
            // and must roll it back.
            return ContextFactory.create(getUser(p_sess), new Properties());
        }
        catch (BridelinException l_xe)
        {
            throw new IOException(l_xe.getStackTraceAsString());
        }
    }

    private static void rollback(Context p_context)
    {
        try
        {
            // After a commit this only returns the context's connections.
            p_context.rollbackContext();
        }
        catch (BridelinException l_xe)
        {
            // Rollback failures are logged and swallowed so they don't replace the operation's
            // result or its exception.
            XSSLog.logException(XSSLog.ADMIN_ERROR, "SMBDiskDriver:260", "Unable to roll back context", l_xe);
        }
    }

    /** Data written to an open file, not yet stored. */
    private static class WriteBuffer
    {
        WriteBuffer(byte[] p_data, int p_length)
        {
            m_data = p_data;
            m_length = p_length;
        }

        /**
         * The array may be longer than the content; only the first m_length bytes belong to the
         * file.
         */
        byte[] m_data;
        int m_length;
    }

    private SMBDiskDriver() {}

    /**
     * Keys are the NetworkFile objects themselves; entries are added by createFile or by the first
     * writeFile and removed by closeFile.
     */
    private final Hashtable m_pending = new Hashtable();

    private static final SMBDiskDriver m_singleton = new SMBDiskDriver();
}
