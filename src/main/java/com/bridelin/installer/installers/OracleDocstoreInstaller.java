/*
 * Supplies the Oracle-specific SQL for a document store install by filling the string maps
 * inherited from DocstoreInstaller, keyed by object name. The constructor calls
 * createFilesHashtables, which first lets the base class fill its maps, then swaps several maps
 * for empty ones and adds Oracle entries: a trigger that checks version references, a global
 * temporary table, a PL/SQL permissions package, a drop of an older package, and fixed principal
 * and bandwidth rows. getDatabaseSpecificTables contributes no SqlTable objects.
 */
package com.bridelin.installer.installers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.OracleDocstoreInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.DocstoreInstaller;

import java.util.Hashtable;

public class OracleDocstoreInstaller extends DocstoreInstaller {
    
    public OracleDocstoreInstaller(OracleDocstoreInfoImpl p_dbInfo, ProgressAnnouncer p_parent) {
        super(p_dbInfo, p_parent);
        // The override below calls the base version first, so the maps end up holding the base
        // entries plus the Oracle additions.
        createFilesHashtables();
    }
    
    /**
     * An empty array rather than null, so a caller looping over the result does nothing for
     * Oracle.
     */
    public SqlTable[] getDatabaseSpecificTables() {
        return new SqlTable[0]; 
    }
    
    protected void createFilesHashtables(){
        super.createFilesHashtables();
        
        //
        // add oracle-specific tables/indexes etc
        //
        
        m_createFilesTables = new Hashtable<String, String>();
        // These maps are replaced after the base fill, so any base entries in them are discarded
        // and only the Oracle entries added below remain. Maps not reassigned here, such as the
        // reference-constraint, drop and insert-row maps, keep the base entries and receive
        // additions.
        m_createFilesIndexes = new Hashtable<String, String>();
        m_dropFilesPackageHeaders = new Hashtable<String, String>();
        m_dropFilesPackageBodies = new Hashtable<String, String>();
        m_createFilesPackageHeaders = new Hashtable<String, String>();
        m_createFilesPackageBodies = new Hashtable<String, String>();

        // On insert, or on update of VERSION_ID, the trigger requires the new VERSION_ID to match
        // exactly one XYF_FILE_VERSIONS row; the value -1 skips the check. For example, VERSION_ID
        // 7 with no version row raises error -20000 and the statement fails. The DROP TRIGGER
        // below uses the same key.
        m_createFilesReferenceConstraints.put("XYF_FILE_PROPERTIES_FK3", 
                "CREATE OR REPLACE TRIGGER XYF_FILE_PROPERTIES_FK3 " +
                "BEFORE INSERT OR UPDATE OF VERSION_ID ON XYF_FILE_PROPERTIES " +
                "FOR EACH ROW " +
                "DECLARE " +
                "  V_NUMVERSIONS NUMBER; " +
                "BEGIN " +
                "  IF :NEW.VERSION_ID != -1 THEN " + 
                "    SELECT COUNT(*) " +
                "    INTO V_NUMVERSIONS " +
                "    FROM XYF_FILE_VERSIONS " +
                "    WHERE FILE_VERSION_ID = :NEW.VERSION_ID; " +
                "    IF V_NUMVERSIONS !=1 THEN " +
                "      RAISE_APPLICATION_ERROR(-20000, 'Unrecognized VersionID in Property Insert'); " +
                "    END IF; " +
                "  END IF; " +
                "END XYF_FILE_PROPERTIES_FK3; " );
        m_dropFilesReferenceConstraints.put("XYF_FILE_PROPERTIES_FK3", 
                "DROP TRIGGER XYF_FILE_PROPERTIES_FK3 "                   );
    
        // The temp table is registered for both drop and create under one key. ON COMMIT DELETE
        // ROWS keeps its rows private to the inserting session and empties them at each commit.
        m_dropFilesTables.put("XYF_FULL_TEXT_SEARCH_TEMP", "DROP TABLE XYF_FULL_TEXT_SEARCH_TEMP");

        m_createFilesTables.put("XYF_FULL_TEXT_SEARCH_TEMP", 
          "CREATE GLOBAL TEMPORARY TABLE XYF_FULL_TEXT_SEARCH_TEMP (" +
          "QUERY_ID               NUMBER          NOT NULL, " +
          "VIRTUAL_SERVER         NUMBER          NOT NULL, " +
          "FULL_PATH              NVARCHAR2(2000) NOT NULL " +
          ") ON COMMIT DELETE ROWS");

        //PL/SQL function returning the combined permission flags of a principal on a file,
        //followed by every ACL entry of that file.
        m_createFilesPackageHeaders.put("XYF_PERMISSIONS", 
         "CREATE OR REPLACE PACKAGE XYF_PERMISSIONS AS " +
         "   FUNCTION GET (P_FILE_ID IN NUMBER, " +
         "                 P_PRINCIPAL_ID IN NUMBER) RETURN VARCHAR2; " +
         "   PRAGMA RESTRICT_REFERENCES (GET, WNDS, WNPS, RNPS); " +
         "END;");
        // The result starts with the MAX of each flag over the file's ACL rows whose principal is
        // one of the cached alternate principals of P_PRINCIPAL_ID. A missing flag becomes 'N' and
        // a missing digest '00'. Then, for every ACL row of the file, it appends '#', the
        // principal id and the eight flags, and it ends with '>'. For example, a file with no ACL
        // rows yields 'NNNNNNNN00>'.
        m_createFilesPackageBodies.put("XYF_PERMISSIONS",
         "CREATE OR REPLACE PACKAGE BODY XYF_PERMISSIONS AS " +
         "FUNCTION GET (P_FILE_ID IN NUMBER, P_PRINCIPAL_ID IN NUMBER) RETURN VARCHAR2 " +
         "IS " +
         "   L_OUT VARCHAR2(10000); " +
         "   CURSOR L_CURSOR IS SELECT PRINCIPAL_ID, READ_FLAG, WRITE_FLAG, " +
         "   DELETE_FLAG, PERMISSION_FLAG, CHILD_INHERIT_READ_FLAG, " +
         "   CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, " +
         "   CHILD_INHERIT_PERMISSION_FLAG FROM XYF_ENTRY_ACLS " +
         "  WHERE FILE_ID = P_FILE_ID; " +
         " BEGIN " +
         "   SELECT NVL(MAX(READ_FLAG),'N') || " +
         "   NVL(MAX(WRITE_FLAG),'N') || " +
         "   NVL(MAX(DELETE_FLAG), 'N') || " +
         "   NVL(MAX(PERMISSION_FLAG), 'N') || " +
         "   NVL(MAX(CHILD_INHERIT_READ_FLAG),'N') || " +
         "   NVL(MAX(CHILD_INHERIT_WRITE_FLAG),'N') || " +
         "   NVL(MAX(CHILD_INHERIT_DELETE_FLAG), 'N') || " +
         "   NVL(MAX(CHILD_INHERIT_PERMISSION_FLAG), 'N') || " +
         "   NVL(MAX(DIGEST), '00') INTO L_OUT " +
         "   FROM XYF_ENTRY_ACLS XEA, XYF_CACHED_PRINCIPALS XCP " +
         "   WHERE XEA.PRINCIPAL_ID = XCP.ALT_PRINCIPAL_ID " +
         "   AND XEA.FILE_ID = P_FILE_ID " + 
         "   AND XCP.PRINCIPAL_ID = P_PRINCIPAL_ID; " +
         "   FOR L_OUTROW IN L_CURSOR LOOP " +
         "     L_OUT := L_OUT || '#'; " +
         "     L_OUT := L_OUT || L_OUTROW.PRINCIPAL_ID; " +
         "     L_OUT := L_OUT || L_OUTROW.READ_FLAG; " +
         "     L_OUT := L_OUT || L_OUTROW.WRITE_FLAG; " +
         "     L_OUT := L_OUT || L_OUTROW.DELETE_FLAG; " +
         "     L_OUT := L_OUT || L_OUTROW.PERMISSION_FLAG; " +
         "     L_OUT := L_OUT || L_OUTROW.CHILD_INHERIT_READ_FLAG; " +
         "     L_OUT := L_OUT || L_OUTROW.CHILD_INHERIT_WRITE_FLAG; " +
         "     L_OUT := L_OUT || L_OUTROW.CHILD_INHERIT_DELETE_FLAG; " +
         "     L_OUT := L_OUT || L_OUTROW.CHILD_INHERIT_PERMISSION_FLAG; " +
         "   END LOOP; " +
         "     L_OUT := L_OUT || '>'; " +
         "   RETURN L_OUT; "  +
         "  END; " +
         "END; ");
         

        //Drop the older BRIDELIN_UTIL package from the schema.
         m_dropFilesOld.put("BRIDELIN_UTIL", "DROP PACKAGE BRIDELIN_UTIL");
         
        // These rows give the public pseudo-principals fixed internal ids 1 to 5. Each uses its
        // own key, because put with an existing key would replace the earlier statement.
        m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_1",
          "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) " +
          "VALUES (1, N'ALL_PRINCIPALS@PUBLIC') ");
        m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_2",
          "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) " +
          "VALUES (2, N'NOBODY@PUBLIC') ");
        m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_3",
          "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) " +
          "VALUES (3, N'AUTHENTICATED@PUBLIC') ");
        m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_4",
          "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) " +
          "VALUES (4, N'OWNER@PUBLIC') ");
        m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_5",
          "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) " +
          "VALUES (5, N'NO_USER@PUBLIC') ");
        
        // Seeds one bandwidth row for the root directory '/' on virtual server 0. Both period
        // starts are set from the database's SYSDATE at insert time, the byte counts are zero and
        // the quota is -1.
        m_insertFilesRows.put("XYF_BANDWIDTH_USAGE_1", 
        	"INSERT INTO XYF_BANDWIDTH_USAGE (DIRECTORY, DIRECTORY_VIRTUAL_SERVER,   PERIOD_START, " +
        	" BYTES_THIS_PERIOD,   TOTAL_START, BYTES_TOTAL,   BANDWIDTH_QUOTA, BANDWIDTH_ID) VALUES " +
        	" (N'/', 0, SYSDATE, 0, SYSDATE, 0, -1, 0)");
        
    }
    
    
     public String getDatabaseType() {
        return "oracle";
    }
    
    /**
     * The initializer registers this header string with ClassVersionCache when the class loads;
     * nothing in the class reads the field.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/installers/OracleDocstoreInstaller.java,v 1.6 2004/05/16 20:07:38 devuser Exp $");
}
