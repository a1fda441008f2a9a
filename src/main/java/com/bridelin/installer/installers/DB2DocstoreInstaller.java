/*
 * Adapts the docstore installer to DB2. It records the table and index tablespace names from the
 * DB2 info object, then rebuilds the SQL maps inherited from DocstoreInstaller. Those maps are
 * keyed by object name and hold the SQL text for each object. createFilesHashtables keeps any
 * superclass map it does not replace and resets six table, index and package maps to empty. It
 * then fills them with a DB2 permissions function and two ALTER TABLE statements.
 */
package com.bridelin.installer.installers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.DB2DocstoreInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.DocstoreInstaller;

import java.util.Hashtable;

public class DB2DocstoreInstaller extends DocstoreInstaller
{
    private String m_filesTableTablespace;
    private String m_filesIndexTablespace;

    public DB2DocstoreInstaller (DB2DocstoreInfoImpl p_dbInfo, ProgressAnnouncer p_announcer)
    throws NoValueException
    {
        super (p_dbInfo, p_announcer);
        // The tablespace names are copied out of the info object's values as plain strings when
        // the installer is constructed.
        m_filesTableTablespace = p_dbInfo.getTableTablespace().getValue();
        m_filesIndexTablespace = p_dbInfo.getIndexTablespace().getValue();
        createFilesHashtables();
    }

    public String getDatabaseType()
    {
        return "db2";
    }

    /**
     * The superclass fills its maps first. The six maps reassigned below then start empty and
     * discard whatever the superclass put in them, while any other map it filled is left as it
     * was.
     */
    protected void createFilesHashtables()
    {
        super.createFilesHashtables();

        m_createFilesTables = new Hashtable<String,String>();
        m_createFilesIndexes = new Hashtable<String,String>();
        m_dropFilesPackageHeaders = new Hashtable<String,String>();
        m_dropFilesPackageBodies = new Hashtable<String,String>();
        m_createFilesPackageHeaders = new Hashtable<String,String>();
        m_createFilesPackageBodies = new Hashtable<String,String>();

        // One key, XYF_PERMISSIONS, ties the drop statement and the create statement to the same
        // function name.
        String procName = "XYF_PERMISSIONS";
        m_dropFilesPackageBodies.put (procName, "DROP FUNCTION XYF_PERMISSIONS");
        // The function returns a summary followed by a list. The summary is eight flag characters,
        // each the highest value across the file's ACL rows for the cached alternates of
        // P_PRINCIPAL_ID and defaulting to N, followed by the digest, which defaults to 00. The
        // list then holds one '#' entry per ACL row of the file, whatever its principal, ending
        // with a closing '>'. For example, principal 7 with flags YNNNYNNN adds "#7YNNNYNNN".
        m_createFilesPackageBodies.put(procName, "CREATE FUNCTION XYF_PERMISSIONS(P_FILE_ID INT, P_PRINCIPAL_ID INT)" +
                  "      RETURNS VARCHAR(10000)" +
                  "      BEGIN ATOMIC" +
                  "        DECLARE L_OUT VARCHAR(10000);" +
                  "        SET L_OUT = (SELECT COALESCE(MAX(READ_FLAG),'N') ||" +
                  "          COALESCE(MAX(WRITE_FLAG),'N') ||" +
                  "          COALESCE(MAX(DELETE_FLAG), 'N') ||" +
                  "          COALESCE(MAX(PERMISSION_FLAG), 'N') ||" +
                  "          COALESCE(MAX(CHILD_INHERIT_READ_FLAG),'N') ||" +
                  "          COALESCE(MAX(CHILD_INHERIT_WRITE_FLAG),'N') ||" +
                  "          COALESCE(MAX(CHILD_INHERIT_DELETE_FLAG), 'N') ||" +
                  "          COALESCE(MAX(CHILD_INHERIT_PERMISSION_FLAG), 'N') ||" +
                  "          COALESCE(MAX(DIGEST), '00')" +
                  "          FROM XYF_ENTRY_ACLS XEA, XYF_CACHED_PRINCIPALS XCP" +
                  "          WHERE XEA.PRINCIPAL_ID = XCP.ALT_PRINCIPAL_ID" +
                  "          AND XEA.FILE_ID = XYF_PERMISSIONS.P_FILE_ID" +
                  "          AND XCP.PRINCIPAL_ID = XYF_PERMISSIONS.P_PRINCIPAL_ID);" +
                  "        FOR L_CURSOR AS" +
                  "      SELECT PRINCIPAL_ID," +
                  "      READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, " +
                  "      CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG," +
                  "      CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG" +
                  "      FROM XYF_ENTRY_ACLS WHERE FILE_ID = XYF_PERMISSIONS.P_FILE_ID" +
                  "      DO" +
                  "        SET L_OUT = L_OUT || '#' || RTRIM(CAST(PRINCIPAL_ID AS CHARACTER(10))) || READ_FLAG || WRITE_FLAG || DELETE_FLAG || PERMISSION_FLAG || CHILD_INHERIT_READ_FLAG || CHILD_INHERIT_WRITE_FLAG || CHILD_INHERIT_DELETE_FLAG || CHILD_INHERIT_PERMISSION_FLAG;" +
                  "    END FOR;" +
                  "        SET L_OUT  = L_OUT || '>';" +
                  "      RETURN L_OUT;" +
                  "      END ");

        // These statements are kept in the index map under _A1 keys, although they mark the tables
        // VOLATILE rather than creating indexes.
        String sqlString = new String ("ALTER TABLE XYF_SIZE_OFFSET VOLATILE");
        m_createFilesIndexes.put("XYF_SIZE_OFFSET_A1",sqlString);

        sqlString = new String ("ALTER TABLE XYF_SIZE_OFFSET_COMMITTED VOLATILE");
        m_createFilesIndexes.put("XYF_SIZE_OFFSET_COMMITTED_A1",sqlString);

    }// createFilesHashtables

    /**
     * Registers this class's revision header with ClassVersionCache when the class is initialised,
     * and keeps the returned value in this field.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/installers/DB2DocstoreInstaller.java,v 1.3 2004/05/16 20:07:38 builder Exp $");
}
