/*
 * Static maintenance routines that run SQL against the XYF_ tables through a caller-supplied JDBC
 * connection. Most methods remove or repair rows that refer to file IDs missing from XYF_FILES, or
 * rebuild derived values such as directory sizes, trash paths, default ACL rows and URL paths.
 * Only fixCaselessPaths commits; every other method leaves the transaction to the caller. The path
 * repair walks the XYF_URLS tree recursively and shares one static counter across calls to decide
 * when to commit part-way.
 */
package com.bridelin.installer.databases;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.util.InstallerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Cleanup
{
    private static final String RCSVersion =
        ClassVersionCache.addClass("$Header: " +
              "/usr/cvs/wfs42/com/bridelin/installer/databases/Cleanup.java," +
              "v 42.2 2004/11/29 22:15:04 mjones Exp $");

    /**
     * fixCaselessPath commits whenever the shared counter is a multiple of this value, for example
     * on the 4095th and 8190th fixed rows.
     */
    private static final int COMMIT_FIXED_ROWS_FREQUENCY = 4095;

    /**
     * Clears TRASHCAN_PATH on files whose URL FULL_PATH equals the trash path or lies beneath it.
     * For example, a trash path of "/a/t" matches "/a/t" and "/a/t/x" but not "/a/tx", because the
     * LIKE pattern demands a '/' after the prefix.
     */
    public static void trashcanCleanup(Connection p_dbcon)
    throws SQLException
    {
        PreparedStatement l_stmt = null;

        String l_sql =
            "UPDATE XYF_FILES SET TRASHCAN_PATH = NULL " +
            "WHERE FILE_ID IN (" +
                "SELECT FILE_ID FROM XYF_FILES " +
                " WHERE TRASHCAN_PATH IS NOT NULL " +
                " AND FILE_ID IN (SELECT FILE_ID FROM XYF_URLS " +
                " WHERE (FULL_PATH = TRASHCAN_PATH OR " +
                "      FULL_PATH LIKE TRASHCAN_PATH || '/%')))" +
            "";

        l_stmt = p_dbcon.prepareStatement(l_sql);
        l_stmt.execute();
        l_stmt.close();
    }

    /**
     * Deletes every ACL row whose FILE_ID has no matching row in XYF_FILES.
     */
    public static void aclCleanup(Connection p_dbcon)
    throws SQLException
    {
        PreparedStatement l_stmt = null;

        String l_sql =
            "DELETE FROM XYF_ENTRY_ACLS " +
            "WHERE FILE_ID IN " +
            "(SELECT DISTINCT FILE_ID FROM XYF_ENTRY_ACLS XEA " +
             " WHERE NOT EXISTS " +
               "  (SELECT -1 FROM XYF_FILES XF " +
                "   WHERE XF.FILE_ID = XEA.FILE_ID))";

        l_stmt = p_dbcon.prepareStatement(l_sql);
        l_stmt.execute();
        l_stmt.close();
    }

    /**
     * Removes namespace, property and indexed-property rows for files that no longer exist.
     */
    public static void propertiesCleanup(Connection p_dbcon)
    throws SQLException
    {
        PreparedStatement l_stmt = null;

        // This must run before the XYF_FILE_PROPERTIES delete, because its file IDs come from
        // orphaned property rows. Once those rows are gone, this subquery would match nothing.
        String l_sql =
            "DELETE FROM XYF_PROPERTY_NAMESPACES " +
            "WHERE FILE_ID IN " +
            "(SELECT FILE_ID FROM XYF_FILE_PROPERTIES XFP " +
             " WHERE NOT EXISTS " +
               "  (SELECT -1 FROM XYF_FILES XF " +
                "   WHERE XF.FILE_ID = XFP.FILE_ID))";

        l_stmt = p_dbcon.prepareStatement(l_sql);
        l_stmt.execute();
        l_stmt.close();



        l_sql =
            "DELETE FROM XYF_FILE_PROPERTIES " +
            "WHERE FILE_ID IN " +
            "(SELECT FILE_ID FROM XYF_FILE_PROPERTIES XFP " +
             " WHERE NOT EXISTS " +
               "  (SELECT -1 FROM XYF_FILES XF " +
                "   WHERE XF.FILE_ID = XFP.FILE_ID))";

        l_stmt = p_dbcon.prepareStatement(l_sql);
        l_stmt.execute();
        l_stmt.close();

        // Unlike the namespace delete, this finds orphans in its own table.
        l_sql =
            "DELETE FROM XYF_FILE_INDEXED_PROPS " +
            "WHERE FILE_ID IN " +
            "(SELECT FILE_ID FROM XYF_FILE_INDEXED_PROPS XFP " +
             " WHERE NOT EXISTS " +
               "  (SELECT -1 FROM XYF_FILES XF " +
                "   WHERE XF.FILE_ID = XFP.FILE_ID))";

        l_stmt = p_dbcon.prepareStatement(l_sql);
        l_stmt.execute();
        l_stmt.close();

    }

    /**
     * Lock IDs are found through orphaned XYF_FILE_LOCKS rows, so XYF_LOCKS is cleared first.
     * Deleting the link rows first would leave those locks behind.
     */
    public static void locksCleanup(Connection p_dbcon)
    throws SQLException
    {
        PreparedStatement l_stmt = null;

        String l_sql =
            "DELETE FROM XYF_LOCKS " +
            "WHERE LOCK_ID IN " +
            "(SELECT LOCK_ID FROM XYF_FILE_LOCKS XFL " +
             " WHERE NOT EXISTS " +
               "  (SELECT -1 FROM XYF_FILES XF " +
                "   WHERE XF.FILE_ID = XFL.FILE_ID))";

        l_stmt = p_dbcon.prepareStatement(l_sql);
        l_stmt.execute();
        l_stmt.close();

        l_sql =
            "DELETE FROM XYF_FILE_LOCKS " +
            "WHERE FILE_ID IN " +
            "(SELECT FILE_ID FROM XYF_FILE_LOCKS XFL " +
             " WHERE NOT EXISTS " +
               "  (SELECT -1 FROM XYF_FILES XF " +
                "   WHERE XF.FILE_ID = XFL.FILE_ID))";

        l_stmt = p_dbcon.prepareStatement(l_sql);
        l_stmt.execute();
        l_stmt.close();
    }

    /**
     * Empties the whole table rather than only orphaned rows.
     */
    public static void cachedPrincipalsCleanup(Connection p_dbcon)
    throws SQLException
    {
        PreparedStatement l_stmt = null;

        String l_sql =
            "DELETE FROM XYF_CACHED_PRINCIPALS";

        l_stmt = p_dbcon.prepareStatement(l_sql);
        l_stmt.execute();
        l_stmt.close();
    }

    /**
     * For each URL with a nonzero PARENT_ID that points to no file, derives the parent path by
     * cutting the URL at its last '/'. It then looks for a file with that path on the same virtual
     * server. If one is found, PARENT_ID is re-pointed to it; otherwise the file's rows are
     * removed from five tables. For example, "/docs/a/b.txt" looks up "/docs/a".
     */
    public static void orphanedFilesCleanup(Connection p_dbcon)
    throws SQLException
    {
        PreparedStatement l_stmt = null;
        PreparedStatement l_stmt2 = null;
        PreparedStatement l_stmt3 = null;
        PreparedStatement l_stmt4 = null;
        ResultSet l_rset = null;
        ResultSet l_rset2 = null;
        try
        {
            // find files who claim to have parents, but
            // whose parents don't exist.
            String l_sql =
                "SELECT XF1.FILE_ID, XU.FULL_PATH, XU.VIRTUAL_SERVER " +
                "FROM XYF_FILES XF1, XYF_URLS XU " +
                "WHERE XU.PARENT_ID IS NOT NULL " +
                "AND XU.PARENT_ID != 0 " +
                "AND XU.FILE_ID = XF1.FILE_ID " +
                "AND NOT EXISTS " +
                "(SELECT -1 FROM XYF_FILES XF2 " +
                " WHERE XU.PARENT_ID = XF2.FILE_ID)";

            // All four statements are prepared once and reused for every row of the outer query.
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_sql =
                "SELECT FILE_ID FROM XYF_FILES " +
                "WHERE FILE_ID IN (SELECT FILE_ID FROM XYF_URLS " +
                "WHERE FULL_PATH = ? AND VIRTUAL_SERVER = ?) ";
            l_stmt2 = p_dbcon.prepareStatement(l_sql);

            l_sql =
                "UPDATE XYF_URLS SET PARENT_ID = ? " +
                "WHERE FILE_ID = ?";
            l_stmt3 = p_dbcon.prepareStatement(l_sql);

            // One statement text holds five deletes, and each takes the same file ID bound at
            // positions 1 to 5.
            l_sql =
                "DELETE FROM XYF_FILES WHERE FILE_ID = ?; " +
                "DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = ?; " +
                "DELETE FROM XYF_FILE_PROPERTIES WHERE FILE_ID = ?; " +
                "DELETE FROM XYF_FILE_INDEXED_PROPS WHERE FILE_ID = ?; " +
                "DELETE FROM XYF_PROPERTY_NAMESPACES WHERE FILE_ID = ?; ";
            l_stmt4 = p_dbcon.prepareStatement(l_sql);

            l_rset = l_stmt.executeQuery();
            while (l_rset.next())
            {
                // Column 2 is FULL_PATH. The parent portion passes through
                // InstallerUtil.httpSafe2String before it is compared against stored paths.
                String l_str = l_rset.getString(2);
                // parent_id did not exist find parent id based on url
                l_stmt2.setString(1, InstallerUtil.httpSafe2String(
                    l_str.substring(0, l_str.lastIndexOf("/"))));
                l_stmt2.setInt(2, l_rset.getInt(3));
                l_rset2 = l_stmt2.executeQuery();
                // Only the first matching file is used as the new parent.
                if (l_rset2.next())
                {
                    // file found, update parent id
                    l_stmt3.setInt(1, l_rset2.getInt(1));
                    l_stmt3.setInt(2, l_rset.getInt(1));
                    l_stmt3.executeUpdate();
                }
                else
                {
                    // delete orphaned node
                    l_stmt4.setInt(1, l_rset.getInt(1));
                    l_stmt4.setInt(2, l_rset.getInt(1));
                    l_stmt4.setInt(3, l_rset.getInt(1));
                    l_stmt4.setInt(4, l_rset.getInt(1));
                    l_stmt4.setInt(5, l_rset.getInt(1));
                    l_stmt4.executeUpdate();
                }
            }
        } finally {
            if (l_rset != null)
            {
                l_rset.close();
            }
            if (l_stmt != null)
            {
                l_stmt.close();
            }
            if (l_rset2 != null)
            {
                l_rset2.close();
            }
            if (l_stmt2 != null)
            {
                l_stmt2.close();
            }
            if (l_stmt3 != null)
            {
                l_stmt3.close();
            }
            if (l_stmt4 != null)
            {
                l_stmt4.close();
            }
        }
    }

    /**
     * Recomputes FILE_SIZE for files and directories, then empties both size-offset tables. The
     * steps must run in this order, because directory totals are built from the per-file values
     * set first.
     */
    public static void resetDirectorySizes(Connection p_dbcon)
    throws SQLException
    {
        PreparedStatement l_fakeFileStmt = null;
        PreparedStatement l_dirStmt = null;
        PreparedStatement l_realFileStmt = null;
        PreparedStatement l_clearOffsetStmt = null;
        PreparedStatement l_clearOffsetCommittedStmt = null;
        int l_recordsUpdated = 0;
        // Each 'F' row gets the sum of blob sizes across all its versions, so directory totals
        // include every version.
        l_fakeFileStmt = p_dbcon.prepareStatement("UPDATE XYF_FILES SET FILE_SIZE = " +
                " (SELECT SUM(XB.BLOB_SIZE) FROM XYF_FILES XF," +
                " XYF_FILE_VERSIONS XFV, XYF_BLOBS XB WHERE XFV.BLOB_ID = XB.BLOB_ID AND" +
                " XF.FILE_ID = XFV.FILE_ID AND" +
                " XYF_FILES.FILE_ID = XF.FILE_ID) WHERE FILE_TYPE_CODE = 'F';");
        // first give each file the summed size of all its versions,
        // which are counted into the directory sizes below.
        l_fakeFileStmt.executeUpdate();
        l_fakeFileStmt.close();

        // A directory's size becomes the sum of its children's sizes, with 0 for a directory that
        // has no children. The FILE_SIZE != guard updates only rows whose value would change, so
        // the count drops to zero once every level is consistent.
        l_dirStmt = p_dbcon.prepareStatement("UPDATE XYF_FILES SET FILE_SIZE = ( " +
                "SELECT COALESCE(SUM(FILE_SIZE),0) FROM XYF_FILES XF, XYF_URLS XU WHERE XU.FILE_ID = XF.FILE_ID AND " +
                "XU.PARENT_ID = XYF_FILES.FILE_ID) WHERE FILE_TYPE_CODE = 'D' AND " +
                "FILE_SIZE != ( " +
                "SELECT COALESCE(SUM(FILE_SIZE),0)FROM XYF_FILES XF2, XYF_URLS XU2 WHERE XU2.FILE_ID = XF2.FILE_ID AND " +
                "XU2.PARENT_ID = XYF_FILES.FILE_ID);");

        // need to do this multiple times as the directories
        // may be nested multiple paths deep.
        do
        {
            // Each pass pushes sizes at least one level further up. For /a/b/c.txt of size 10, b
            // reaches 10, then a reaches 10, then a pass updates 0 rows and the loop ends.
            l_recordsUpdated =  l_dirStmt.executeUpdate();
            InstallerUtil.println("RECORDS_UPDATED",
                Integer.toString(l_recordsUpdated));
        }
        while (l_recordsUpdated != 0);

        l_dirStmt.close();

        // Runs after the directory totals are done. Files are reset to the blob size of
        // LATEST_VERSION only, while directories keep their all-version totals.
        l_realFileStmt = p_dbcon.prepareStatement("UPDATE XYF_FILES SET FILE_SIZE = " +
                "(SELECT XB.BLOB_SIZE FROM XYF_FILES XF," +
                " XYF_FILE_VERSIONS XFV, XYF_BLOBS XB WHERE XFV.BLOB_ID = XB.BLOB_ID AND" +
                " XF.FILE_ID = XFV.FILE_ID AND" +
                " XYF_FILES.FILE_ID = XF.FILE_ID AND XF.LATEST_VERSION = XFV.VERSION" +
                ") WHERE FILE_TYPE_CODE = 'F';");

        l_realFileStmt.executeUpdate();
        l_realFileStmt.close();

        // Both offset tables are emptied completely.
        l_clearOffsetStmt = p_dbcon.prepareStatement("DELETE FROM XYF_SIZE_OFFSET ");
        l_clearOffsetStmt.executeUpdate();
        l_clearOffsetStmt.close();

        l_clearOffsetCommittedStmt = p_dbcon.prepareStatement("DELETE FROM XYF_SIZE_OFFSET_COMMITTED ");
        l_clearOffsetCommittedStmt.executeUpdate();
        l_clearOffsetCommittedStmt.close();
    }

    /**
     * Gives every file without any ACL row one row for principal 1, with all eight flags set to
     * 'N'.
     */
    public static void insertMissingAcls(Connection p_dbcon)
    throws SQLException
    {
        String l_sql =
            "INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, READ_FLAG,"
            + "                            "
            + " WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG,"
            + "                            "
            + " CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG,"
            + "                            "
            + " CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG)"
            + "                     "
            + " SELECT FILE_ID, 1, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N'"
            + "                       "
            + " FROM XYF_FILES"
            + "                      "
            + " WHERE FILE_ID NOT IN (SELECT FILE_ID FROM XYF_ENTRY_ACLS) ";
        PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql);
        l_stmt.execute();
        l_stmt.close();
    }

    /**
     * Sets the Bridelin.Ldap.Enabled server group parameter to 'true'.
     */
    public static void enableLdap(Connection p_dbcon)
    throws SQLException
    {
        String l_sql =
        "UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE = 'true' " +
        "WHERE PARAMETER_NAME = 'Bridelin.Ldap.Enabled' ";
        PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql);
        l_stmt.execute();
        l_stmt.close();
    }

    /**
     * Static and never reset, so the count carries across calls within the same JVM and sets when
     * periodic commits fall.
     */
    private static int m_fixedRows = 0;

    /**
     * Starts the walk at parent ID 0 with an empty path prefix. The final commit saves any rows
     * fixed since the last periodic commit.
     */
    public static void fixCaselessPaths(Connection p_dbcon,
        boolean p_verbose)
    throws SQLException
    {
        int l_rootID = 0;

        fixCaselessPaths(p_dbcon, p_verbose, "", l_rootID);
        p_dbcon.commit();
    }

    /**
     * Visits every child of l_parentID and rebuilds its expected path from the parent's corrected
     * path plus the child's base name. When the stored parent portion differs from p_parentPath,
     * the row is rewritten to the rebuilt path unless another file already owns that path. For
     * example, with parent "/Docs", a stored "/docs/a.txt" becomes "/Docs/a.txt".
     */
    private static void fixCaselessPaths(Connection p_dbcon,
        boolean p_verbose,
        String p_parentPath,
        int l_parentID)
    throws SQLException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try
        {
            if (p_verbose)
            {
                if (p_parentPath.equals(""))
                {
                    System.out.println(
                        "Processing subdirectories of '/'");
                }
                else
                {
                    System.out.println(
                        "Processing subdirectories of '" + p_parentPath +
                        "' (" + l_parentID + ")");
                }
            }
            // Each recursion level keeps its own statement and result set open while its
            // subdirectories are processed.
            l_stmt =  p_dbcon.prepareStatement(
                "SELECT XYF_URLS.FULL_PATH, XYF_URLS.FILE_ID, " +
                "       XYF_FILES.FILE_TYPE_CODE FROM XYF_URLS, XYF_FILES " +
                "WHERE XYF_URLS.PARENT_ID = ? " +
                "AND XYF_URLS.FILE_ID = XYF_FILES.FILE_ID ");
            l_stmt.setInt(1, l_parentID);
            l_rset = l_stmt.executeQuery();
            while (l_rset.next())
            {
                String l_fullPath = l_rset.getString(1);
                int l_fileID = l_rset.getInt(2);
                String l_fileTypeCode = l_rset.getString(3);
                String l_fixedPath = p_parentPath + "/" +
                    getBaseName(l_fullPath);
                String l_childsParentPath = getParentFullName(l_fullPath);

                // A top-level entry such as "/a" has parent "/", which is mapped to "" to match
                // the root's empty prefix.
                if (l_childsParentPath.equals("/"))
                {
                    l_childsParentPath = "";
                }
                // Equal parent portions need no update. Verbose mode still reports if the rebuilt
                // path differs from the stored one.
                if (l_childsParentPath.equals(p_parentPath))
                {
                    if ((p_verbose) &&
                        (!l_fixedPath.equals(l_fullPath)))
                    {
                        System.out.println("  Path logic failure: '" + l_fixedPath +
                            "' != '" + l_fullPath + "'");
                    }
                    // Path alright
                }
                else
                {
                    // Used only in the verbose messages below.
                    String l_comparison = "parent = '" + p_parentPath +
                        "', child = '" + l_childsParentPath +
                        "' + '" + getBaseName(l_fullPath) + "'";
                    if (p_verbose)
                    {
                        System.out.println("  Checking '" + l_fullPath + "' (" + l_fileID + ")");
                        if (l_childsParentPath.equalsIgnoreCase(p_parentPath))
                        {
                            System.out.println("  Path differs by case ...");
                        }
                        else if (l_childsParentPath.length() != p_parentPath.length())
                        {
                            System.out.println("  Path differs by length, " +
                                l_comparison + " ...");
                        }
                        else
                        {
                            System.out.println("  Path differs by more than case, " +
                                l_comparison + " ...");
                        }
                    }
                    // The update is skipped when a different file already holds the rebuilt path,
                    // so two files never end up sharing one FULL_PATH.
                    if (!urlExists(p_dbcon, p_verbose, l_fixedPath, l_fileID))
                    {
                        fixCaselessPath(p_dbcon, p_verbose, l_fixedPath, l_fullPath, l_fileID);
                    }
                }
                // Directories recurse with the rebuilt path even when the update was skipped, so
                // their children are checked against the corrected prefix.
                boolean l_isDirectory = l_fileTypeCode.equals("D");
                if (l_isDirectory)
                {
                    fixCaselessPaths(p_dbcon, p_verbose, l_fixedPath, l_fileID);
                }
            }
        } finally {
            if (l_rset != null)
            {
                l_rset.close();
            }
            if (l_stmt != null)
            {
                l_stmt.close();
            }
        }
    }

    /**
     * Rewrites FULL_PATH for one file ID. The counter is incremented in finally, so a failed
     * update still counts toward the commit interval.
     */
    private static void fixCaselessPath(Connection p_dbcon,
        boolean p_verbose,
        String p_fixedPath,
        String p_path,
        int p_fileID)
    throws SQLException
    {
        PreparedStatement l_stmt = null;
        try
        {
            if (p_verbose)
            {
                System.out.println("  Changing " + p_path + " to " +
                    p_fixedPath);
            }
            l_stmt =  p_dbcon.prepareStatement("UPDATE XYF_URLS " +
                " SET FULL_PATH = ? WHERE FILE_ID = ? ");
            l_stmt.setString(1, p_fixedPath);
            l_stmt.setInt(2, p_fileID);
            l_stmt.executeUpdate();
        } finally {
            if (l_stmt != null)
            {
                l_stmt.close();
            }
            // Commit after every COMMIT_FIXED_ROWS_FREQUENCY fixed rows
            m_fixedRows++;
            if ((m_fixedRows % COMMIT_FIXED_ROWS_FREQUENCY) == 0)
            {
                p_dbcon.commit();
            }
        }
    }

    /**
     * Returns true when any file other than p_fileID already has exactly p_path, and reports the
     * first such ID in verbose mode.
     */
    private static boolean urlExists(Connection p_dbcon,
        boolean p_verbose,
        String p_path,
        int p_fileID)
    throws SQLException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try
        {
            l_stmt =  p_dbcon.prepareStatement(
                "SELECT FILE_ID FROM XYF_URLS WHERE FULL_PATH = ? AND " +
                "  FILE_ID   != ? ");
            l_stmt.setString(1, p_path);
            l_stmt.setInt(2, p_fileID);
            l_rset = l_stmt.executeQuery();
            if (l_rset.next())
            {
                int l_fileID = l_rset.getInt(1);
                if (p_verbose)
                {
                    System.out.println("    Path '" + p_path + "'" +
                        " (" + l_fileID + ") already exists, skipping");
                }
                return true;
            }
            return false;
        } finally {
            if (l_rset != null)
            {
                l_rset.close();
            }
            if (l_stmt != null)
            {
                l_stmt.close();
            }
        }
    }

    /**
     * Returns the text after the last '/'. For example, "/a/b.txt" gives "b.txt". A name with no
     * '/' gives the whole string, because lastIndexOf returns -1.
     */
    private static String getBaseName(String p_entryName)
    {
        return p_entryName.substring(p_entryName.lastIndexOf("/") + 1);
    }

    /**
    * This routine gets the parent full name for a given entry full name.
    * <P>
    * @param p_entryName the entry name to return parent name
    * @return the parent full name for a given entry full name
    */
    public static String getParentFullName(String p_entryName)
    {
        if (p_entryName.equals("") || p_entryName.equals("/"))
        {
            return ""; //root directory in a given server space
        }
        else if (!p_entryName.startsWith("/"))
        {
            throw new IllegalArgumentException("Path of entry name must start with " +
                "'/', entry name is " + p_entryName);
        }
        // Cuts at the last '/', so "/a/b" gives "/a".
        String l_return = p_entryName.substring(0, p_entryName.lastIndexOf("/"));
        // A top-level entry such as "/a" leaves "", which is reported as "/".
        if (l_return.equals(""))
	{
	    return "/";
	}
	return l_return;

    }
}
