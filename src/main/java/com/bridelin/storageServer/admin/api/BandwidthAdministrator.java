package com.bridelin.storageServer.admin.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.sql.BandwidthAdministratorSql;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * Utility for retrieving bandwidth assignments and applicable
 * bandwidth quotas.
 */
public class BandwidthAdministrator
{

    final private static String m_className = "com.bridelin.storageServer.admin.api.BandwidthAdministrator";

    /**
     * @param p_dir
     * @return the assigned quota (-1 implies no quota assigned).
     */
    public static long getAssignedBandwidthQuota(FileSystemDirectory p_dir, Context p_context) throws BridelinException {
        // p_dir must be a DirectoryEntry, and p_context must be a ContextImpl in the called
        // method, or a ClassCastException is thrown.
        return getAssignedBandwidthQuota(p_dir.getName(), p_dir.getVirtualServer().getID(), ((DirectoryEntry)p_dir).getDocstoreName(), p_context);
    }

    /**
     * Method which will change the bandwidth quota limit
     * @param p_dir
     * @param p_bandwidthQuota
     * @throws BridelinException
     */
    public static void changeBandwidthQuotaLimit(FileSystemDirectory p_dir, long p_bandwidthQuota, Context p_context) throws BridelinException {
        // The connection comes from the context for the directory's docstore, and this method does
        // not close it.
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(((DirectoryEntry)p_dir).getDocstoreName());
        try
        {
            BandwidthAdministratorSql l_adminSql = (BandwidthAdministratorSql) l_dbcon.sqlClassLookup(m_className);
            //Need to determine the level of the directory
            //
            int l_directoryLevel = BandwidthAdministrator.getDirectoryLevel(p_dir.getName());
            // The directory's depth is stored with the quota; for example, "/a/b/" is stored with
            // level 2.
            l_adminSql.setBandwidthQuota(l_dbcon, p_dir.getName(), p_dir.getVirtualServer().getID(), p_bandwidthQuota, l_directoryLevel);
        }
        catch (BridelinException e)
        {
            // Only InternalException is wrapped in a StorageServerException with the context.
            // Other BridelinExceptions propagate unchanged.
            if (e instanceof InternalException)
                throw new StorageServerException("BandwidthAdministrator:117", e, p_context);
            else
                throw e;
        }
    }

    /**
     * Method which will determine the applicable quota for the entry.
     * @param p_entry
     * @return -1 if no quota assigned
     */
    public static long getApplicableBandwidthQuota(FileSystemEntry p_entry, Context p_context) throws BridelinException{
        // Despite the FileSystemEntry parameter type, the entry must be a DirectoryEntry, or the
        // cast fails.
        return getApplicableBandwidthQuota(p_entry.getName(), p_entry.getVirtualServer().getID(), ((DirectoryEntry)p_entry).getDocstoreName(), p_context);
    }

    /**
     * Method which will remove a directory bandwidth quota
     * @param p_dir
     * @throws BridelinException
     */
    public static void removeBandwidthQuota(FileSystemDirectory p_dir, Context p_context) throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(((DirectoryEntry)p_dir).getDocstoreName());
        try
        {
            BandwidthAdministratorSql l_adminSql = (BandwidthAdministratorSql) l_dbcon.sqlClassLookup(m_className);
            // Removes rows by directory name and virtual server ID, so quotas on other virtual
            // servers are left alone.
            l_adminSql.removeBandwidthUsage(l_dbcon, p_dir.getName(), p_dir.getVirtualServer().getID());
        }
        catch (BridelinException e)
        {
            if (e instanceof InternalException)
                throw new StorageServerException("BandwidthAdministrator:121", e, p_context);
            else
                throw e;
        }
    }

    /**
     * This method will query to get the quota assigned
     * to the directory which was passed in.
     * @param p_dir
     * @return the assigned quota, or -1 if none is found
     * @throws StorageServerException
     */
    private static long getAssignedBandwidthQuota(String p_dir, int p_virtualServerID, String p_docstoreName, Context p_context) throws StorageServerException {
        try {
            JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(p_docstoreName);
            BandwidthAdministratorSql l_adminSql = (BandwidthAdministratorSql) l_dbcon.sqlClassLookup(m_className);
            JDBCResultSet l_rset = null;
            try
            {
                l_rset = l_adminSql.getAssignedBandwidthQuota(l_dbcon, p_dir, p_virtualServerID);

                if (l_rset.next())
                {
                    // Only the first row is read. Any further rows for the same directory are
                    // ignored.
                    return l_rset.getLong(1);
                }
                else
                {
                    //-1 represents that no quota has been assigned.
                    return -1;
                }
            }
            finally
            {
                // Closing in finally releases the result set on both return paths and when an
                // exception is thrown.
                if (l_rset!=null) { l_rset.close(); l_rset=null; }
            }
        } catch (InternalException l_ie) {
            throw new StorageServerException("BandwidthAdministrator:146", l_ie, p_context);
        }
    }

    /**
     * This method will query the db to get the most specific
     * quota applicable
     * @param p_dir
     * @return -1 if query returns no rows
     * @throws StorageServerException
     */
    private static long getApplicableBandwidthQuota(String p_dir, int p_virtualServerID, String p_docstoreName, Context p_context) throws StorageServerException {
        try {
            JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(p_docstoreName);
            BandwidthAdministratorSql l_adminSql = (BandwidthAdministratorSql) l_dbcon.sqlClassLookup(m_className);
            JDBCResultSet l_rset = null;
            try
            {
                // The query gets the top-level directory, the second-level directory and the full
                // path. Only its first row is used, so the SQL's row order decides which quota
                // applies.
                l_rset = l_adminSql.getApplicableBandwidthQuota(l_dbcon, FileSystemUtil.getTopLevelDirectory(p_dir),
                    FileSystemUtil.getSecondLevelDirectory(p_dir), p_dir, p_virtualServerID);

                if (l_rset.next())
                {
                    return l_rset.getLong(1);
                }
                else
                {
                    //-1 represents that no quota has been assigned.
                    return -1;
                }
            }
            finally
            {
                if (l_rset!=null) { l_rset.close(); l_rset=null; }
            }
        } catch (InternalException l_ie) {
            throw new StorageServerException("BandwidthAdministrator:69", l_ie, p_context);
        }
    }

    /**
     * Method which will compute the level of the directory
     * @param p_fullPath
     * @return int representing the level
     */
    private static int getDirectoryLevel(String p_fullPath){

        //first strip out the trailing slash
        //
        String l_tmpPath = p_fullPath;
        // p_fullPath must not be empty: then lastIndexOf returns -1, which equals length-1, and
        // substring(0, -1) throws.
        if(l_tmpPath.lastIndexOf("/") == (l_tmpPath.length() -1)){
            l_tmpPath = l_tmpPath.substring(0, l_tmpPath.length() -1);
        }
        // Depth is the number of slashes left after stripping. "/a/b/" becomes "/a/b", with
        // slashes at 0 and 2, so the depth is 2. "/" and a name with no slash both give 0.
        int l_depth = 0;
        int l_lastSlash = -1;
        while(l_lastSlash < l_tmpPath.lastIndexOf("/")){
            // Each pass moves to the next slash, and the loop stops once the last slash has been
            // counted.
            l_lastSlash = l_tmpPath.indexOf("/", l_lastSlash+1);
            l_depth++;
        }
        return l_depth;
    }

    private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/api/BandwidthAdministrator.java,v 1.8 2004/07/02 00:27:16 devuser Exp $");



}
