/*
 * Holds the SQL Server details for installing the document store on top of the generic
 * DocstoreInstaller. The constructor reads four filegroup names from the MSSQL info object and
 * then rebuilds the statement tables. Twelve of those tables are replaced with empty ones, and
 * only a blob-write procedure and a permissions function are registered, each with its drop
 * statement. postDocstoreInstallStep grants EXECUTE on those two routines through the files
 * connection, so they must exist by then. Unless the global schema info is an
 * MSSQLDatabaseInfoImpl, it also inserts or updates the driver class name row through the global
 * schema connection. SQL failures are wrapped in InstallModelException, tagged with a fixed string
 * and keeping the SQLException as cause.
 */
package com.bridelin.installer.installers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.MSSQLDatabaseInfoImpl;
import com.bridelin.installer.MSSQLDocstoreInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.Cleanup;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class MSSQLDocstoreInstaller extends DocstoreInstaller
{

    /**
     * Table, index, BLOB and BLOB-index filegroup names, each copied once from the info object's
     * value in the constructor.
     */
    private String m_filesTableTablespace;
    private String m_filesIndexTablespace;
    private String m_filesBlobTablespace;

    private String m_filesBlobIndexTablespace;

    public MSSQLDocstoreInstaller(MSSQLDocstoreInfoImpl p_dbInfo,
                                ProgressAnnouncer p_parent) throws NoValueException
    {
        super(p_dbInfo, p_parent);

        m_filesTableTablespace = p_dbInfo.getTableFilegroup().getValue();
        m_filesIndexTablespace = p_dbInfo.getIndexFilegroup().getValue();
        m_filesBlobTablespace = p_dbInfo.getBLOBFilegroup().getValue();
        m_filesBlobIndexTablespace = p_dbInfo.getBLOBIndexFilegroup().getValue();

        // Runs after the four fields are set, and uses this class's override, so the MSSQL routine
        // tables replace what the base fill put there.
        createFilesHashtables(); 
    }

    public void fixCaselessPaths(Connection p_conn, boolean p_verbose) throws InstallModelException
    {
        try
        {
            Cleanup.fixCaselessPaths(p_conn, p_verbose);
        }
        catch(SQLException l_sqe)
        {
            // The tag string only labels where the failure was wrapped; the original SQLException
            // travels as the cause.
            throw new InstallModelException("MSSQLDocstoreInfoImpl:78", l_sqe);
        }
    }


    public String getDatabaseType()
    {
        return "mssql";
    }

    protected void createFilesHashtables()
    {
        // The base fill runs first so that tables not replaced below, such as m_dropFilesOld, keep
        // their base content; each assignment after it throws away the base entries for that kind
        // of object.
        super.createFilesHashtables();

        m_createFilesReferenceConstraints = new Hashtable<String, String>();
        m_createFilesPrimaryConstraints = new Hashtable<String, String>();
        m_dropFilesPrimaryConstraints = new Hashtable<String, String>();
        m_dropFilesReferenceConstraints = new Hashtable<String, String>();
        m_createFilesTables = new Hashtable<String, String>();
        m_createFilesIndexes = new Hashtable<String, String>();
        m_createFilesUniqueIndexes = new Hashtable<String, String>();
        m_dropFilesUniqueIndexes = new Hashtable<String,String>();
        m_dropFilesPackageHeaders = new Hashtable<String, String>();
        m_dropFilesPackageBodies = new Hashtable<String, String>();
        m_createFilesPackageHeaders = new Hashtable<String, String>();
        m_createFilesPackageBodies = new Hashtable<String, String>();

        // The drop and create statements share the key XYF_BLOB_WRITE, which is how a routine's
        // drop and create entries are paired across the two tables.
        m_dropFilesPackageBodies.put("XYF_BLOB_WRITE", "DROP PROCEDURE XYF_BLOB_WRITE");
        // @P1 is the blob id, followed by seven (LAST_BYTE, DATA) slots of up to 8000 bytes each;
        // a slot is inserted only when its LAST_BYTE is not -1. For example, a caller writing
        // three chunks fills @P2/@P3, @P4/@P5 and @P6/@P7 and passes -1 in @P8, @P10, @P12 and
        // @P14, so three rows go in with one call.
        m_createFilesPackageBodies.put(
                "XYF_BLOB_WRITE", 
                "CREATE PROCEDURE XYF_BLOB_WRITE (@P1 INT, @P2 INT, @P3 VARBINARY(8000)," +
                "                                  @P4 INT, @P5 VARBINARY(8000), @P6 INT," +
                "                                  @P7 VARBINARY(8000), @P8 INT, @P9 VARBINARY(8000)," +
                "                                  @P10 INT, @P11 VARBINARY(8000), @P12 INT," +
                "                                  @P13 VARBINARY(8000), @P14 INT," +
                " @P15 VARBINARY(8000)) AS BEGIN   IF (@P2 != -1)" +
                "     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA)" +
                " VALUES (@P1, @P2, @P3) " +
                "  IF (@P4 != -1)" +
                "     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA)" +
                " VALUES (@P1, @P4, @P5) " +
                "  IF (@P6 != -1)" +
                "     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA)" +
                " VALUES (@P1, @P6, @P7) " +
                "  IF (@P8 != -1)" +
                "     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA)" +
                " VALUES (@P1, @P8, @P9) " +
                "  IF (@P10 != -1)" +
                "     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA)" +
                " VALUES (@P1, @P10, @P11) " +
                "  IF (@P12 != -1)" +
                "     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA)" +
                " VALUES (@P1, @P12, @P13) " +
                "  IF (@P14 != -1)" +
                "     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA)" +
                " VALUES (@P1, @P14, @P15) END "
        );
        m_dropFilesPackageBodies.put("XYF_PERMISSIONS", "DROP FUNCTION XYF_PERMISSIONS");
        // The result starts with eight flag characters, each the MAX of that flag over the file's
        // ACL rows whose principal is an ALT_PRINCIPAL_ID of @P_PRINCIPAL_ID in
        // XYF_CACHED_PRINCIPALS, or 'N' when none match. Next comes MAX(DIGEST), or '00'. Then,
        // for each ACL row of the file, the cursor appends '#', the principal id and its eight
        // flags, skipping rows whose fetch status is -2. A final '>' closes the string. A file
        // with no ACL rows yields NNNNNNNN00>.
        m_createFilesPackageBodies.put("XYF_PERMISSIONS",
            "CREATE FUNCTION XYF_PERMISSIONS (@P_FILE_ID INT, @P_PRINCIPAL_ID INT) RETURNS" +
            " VARCHAR(8000)  AS  BEGIN       DECLARE  " +
            "\t@L_OUT VARCHAR(8000), " +
            "\t@L_PRINCIPAL VARCHAR(10), " +
            "\t@L_READ VARCHAR(1), " +
            "\t@L_WRITE VARCHAR(1), " +
            "\t@L_DELETE VARCHAR(1), " +
            "\t@L_PERMISSION VARCHAR(1), " +
            "\t@L_CH_READ VARCHAR(1), " +
            "\t@L_CH_WRITE VARCHAR(1), " +
            "\t@L_CH_DELETE VARCHAR(1), " +
            "\t@L_CH_PERMISSION VARCHAR(1) " +
            "\tDECLARE L_CURSOR CURSOR " +
            "\tREAD_ONLY " +
            "\tFOR  " +
            "\tSELECT PRINCIPAL_ID, READ_FLAG, WRITE_FLAG,  " +
            "\tDELETE_FLAG, PERMISSION_FLAG, CHILD_INHERIT_READ_FLAG,  " +
            "\tCHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG,  " +
            "\tCHILD_INHERIT_PERMISSION_FLAG FROM XYF_ENTRY_ACLS " +
            "\tWHERE FILE_ID = @P_FILE_ID\t " +
            "\tOPEN L_CURSOR " +
            "\tSELECT @L_OUT = COALESCE(MAX(READ_FLAG), 'N') +  " +
            "\t            COALESCE(MAX(WRITE_FLAG), 'N') +  " +
            "\t            COALESCE(MAX(DELETE_FLAG), 'N') +  " +
            "\t            COALESCE(MAX(PERMISSION_FLAG), 'N') +  " +
            "\t            COALESCE(MAX(CHILD_INHERIT_READ_FLAG), 'N') +  " +
            "\t            COALESCE(MAX(CHILD_INHERIT_WRITE_FLAG), 'N') +  " +
            "\t            COALESCE(MAX(CHILD_INHERIT_DELETE_FLAG), 'N') +  " +
            "\t            COALESCE(MAX(CHILD_INHERIT_PERMISSION_FLAG), 'N') +  " +
            "\t            COALESCE(MAX(DIGEST), '00')  " +
            "\tFROM XYF_ENTRY_ACLS XEA, XYF_CACHED_PRINCIPALS XCP  " +
            "\tWHERE XEA.PRINCIPAL_ID = XCP.ALT_PRINCIPAL_ID  " +
            "\tAND XEA.FILE_ID = @P_FILE_ID  " +
            "\tAND XCP.PRINCIPAL_ID = @P_PRINCIPAL_ID  " +
            "\tFETCH NEXT FROM L_CURSOR INTO @L_PRINCIPAL, @L_READ, @L_WRITE, @L_DELETE, @L_PERMISSION, @L_CH_READ, @L_CH_WRITE, @L_CH_DELETE, @L_CH_PERMISSION " +
            "\tWHILE (@@FETCH_STATUS <> -1)\t " +
            "\tBEGIN " +
            "\t\tIF (@@FETCH_STATUS <> -2) " +
            "\t\tBEGIN " +
            "\t\t\tSET @L_OUT = @L_OUT + '#'  " +
            "\t\t\tSET @L_OUT = @L_OUT + @L_PRINCIPAL " +
            "\t\t\tSET @L_OUT = @L_OUT + @L_READ " +
            "\t\t\tSET @L_OUT = @L_OUT + @L_WRITE " +
            "\t\t\tSET @L_OUT = @L_OUT + @L_DELETE " +
            "\t\t\tSET @L_OUT = @L_OUT + @L_PERMISSION " +
            "\t\t\tSET @L_OUT = @L_OUT + @L_CH_READ " +
            "\t\t\tSET @L_OUT = @L_OUT + @L_CH_WRITE " +
            "\t\t\tSET @L_OUT = @L_OUT + @L_CH_DELETE " +
            "\t\t\tSET @L_OUT = @L_OUT + @L_CH_PERMISSION " +
            "\t\tEND " +
            "\t\tFETCH NEXT FROM L_CURSOR INTO @L_PRINCIPAL, @L_READ, @L_WRITE, @L_DELETE, @L_PERMISSION, @L_CH_READ, @L_CH_WRITE, @L_CH_DELETE, @L_CH_PERMISSION " +
            "\tEND " +
            "\tCLOSE L_CURSOR         SET @L_OUT = @L_OUT + '>' " +
            "\tDEALLOCATE L_CURSOR " +
            "\tRETURN @L_OUT    END ");
        // Takes these two keys out of the base set of old objects to drop, so their drop
        // statements are not run on this database.
        m_dropFilesOld.remove("V302_PRINCIPAL_SEQ");
        m_dropFilesOld.remove("V330_PRINCIPAL_SEQ");
    }


    public void postDocstoreInstallStep(Connection p_filesDBCon, Connection p_bridelinDBCon) throws BridelinException
    {
        try
        {
            // The grantee is the configured docstore user, and the grants go through the files
            // connection, where the two routines were created.
            executeGrantPermissions(p_filesDBCon, m_dbInfo.getUsername().getValue());
        }
        catch(SQLException l_sqe)
        {
            // Grant failures stop the step before the driver name is written.
            throw new InstallModelException("MSSQLDocstoreInstaller:203", l_sqe);
        }

        // Unless the global schema is MSSQL as well, store the driver name
        // in the xy_server_group_parameters table here.
        if (!(m_dbInfo.getGlobalSchemaInfo() instanceof MSSQLDatabaseInfoImpl))
        {
            try
            {
                // The cast requires m_dbInfo to be a DatabaseInfoImpl. The row is written through
                // p_bridelinDBCon, not the files connection.
                setMssqlDriverName(p_bridelinDBCon, ((DatabaseInfoImpl)m_dbInfo).getDriverClassName());
            }
            catch(SQLException l_sqe)
            {
                throw new InstallModelException("MssqlInstall:197", l_sqe);
            }
        }

    }


    /**
     * Works as check-then-write: the UPDATE changes every row with this parameter name, whatever
     * its group, while the INSERT adds one overrideable row to group 'default'. Either branch
     * closes its statement in finally and then commits, so the commit is skipped if execute fails.
     */
    private void setMssqlDriverName(Connection p_dbcon, String p_driverClass) throws SQLException, InstallModelException
    {
        if (doesMssqlDriverNameParameterExist(p_dbcon))
        {
            String l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE = ? WHERE PARAMETER_NAME='Bridelin.StorageServer.MssqlDriverName'";
            PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql);
            try
            {
                l_stmt.setString(1, p_driverClass);
                l_stmt.execute();
            }
            finally
            {
                l_stmt.close();
            }
            p_dbcon.commit();
        }
        else
        {
            String l_sql = new StringBuffer()
                .append("INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, OVERRIDEABLE, VALUE) ")
                .append("VALUES ('default', 'Bridelin.StorageServer.MssqlDriverName', 'Y', ?)")
                .toString();
            PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql);
            try
            {
                l_stmt.setString(1, p_driverClass);
                l_stmt.execute();
            }
            finally
            {
                l_stmt.close();
            }
            p_dbcon.commit();
        }
    }

    /**
     * True when the SELECT returns at least one row. On success both objects are closed in the
     * normal path; on failure they are closed quietly and the original error is wrapped.
     */
    private boolean doesMssqlDriverNameParameterExist(Connection p_dbcon) throws SQLException, InstallModelException
    {
        ResultSet l_rset = null;
        PreparedStatement l_stmt = null;

        try
        {
            String l_selectSql = "SELECT PARAMETER_NAME FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME='Bridelin.StorageServer.MssqlDriverName'";
            l_stmt = p_dbcon.prepareStatement(l_selectSql);
            l_rset = l_stmt.executeQuery();

            boolean l_exists = l_rset.next();
            l_rset.close();
            l_stmt.close();
            return l_exists;
        }
        catch(SQLException l_sqe)
        {
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
            catch(SQLException l_sqe2)
            {
            }

            throw new InstallModelException("MssqlInstall:427", l_sqe);
        }
    }
    

    public void executeGrantPermissions(Connection p_filesDBCon, String p_username) throws SQLException
    {
        // The progress message is announced before any grant runs, so it appears even if a grant
        // fails.
        m_announcer.announceShowMessage("GRANT_STORED_FUNCTIONS_PERMIS", null);

        // GRANT EXECUTE ...
        Statement l_permstmt = p_filesDBCon.createStatement();
        try
        {
            // Both grants share one Statement and run in order; if the first throws, the second is
            // not attempted and the statement is still closed.
            l_permstmt.execute(new StringBuffer()
                                .append("GRANT EXECUTE ON XYF_BLOB_WRITE TO ")
                                .append(p_username)
                                .toString());
            l_permstmt.execute(new StringBuffer()
                                .append("GRANT EXECUTE ON XYF_PERMISSIONS TO ")
                                .append(p_username)
                                .toString());
        }
        finally
        {
            l_permstmt.close();
        }
        l_permstmt = null;
    }

    /**
     * Registers this class's version header with ClassVersionCache when the class is initialized.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/installers/MSSQLDocstoreInstaller.java,v 1.9 2004/06/29 19:27:01 jdoe Exp $");
}
