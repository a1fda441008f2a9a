/*
 * Adapts the global schema install to Oracle. insertFileSystem registers a document store in
 * XY_FILE_SYSTEMS over a connection the caller supplies. createBridelinHashtables swaps in empty
 * package and constraint maps after the base fill. Two further methods build Oracle-flavoured
 * INSERT text for languages and timezones. SQL failures are printed and rethrown as
 * InstallerException.
 */
package com.bridelin.installer.installers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.OracleGlobalSchemaInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.application.InstallerException;
import com.bridelin.installer.engine.GlobalSchemaInstaller;
import com.bridelin.installer.util.InstallerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;

import oracle.jdbc.OraclePreparedStatement;

public class OracleGlobalSchemaInstaller extends GlobalSchemaInstaller {

    public OracleGlobalSchemaInstaller(OracleGlobalSchemaInfoImpl p_dbInfo, ProgressAnnouncer p_announcer) {
        super(p_dbInfo, p_announcer);
    }
    
    /**
     * Runs a delete, an insert and an update in that order on p_dbcon and issues no commit, so
     * when the changes become durable depends on the connection's mode. A null or empty password
     * is replaced by a built-in default.
     */
    public void insertFileSystem(String p_filesInternalName, String p_filesDisplayName, String p_filesUsername,
    String p_filesPassword, String p_filesConnectionURL, String p_filesDBType, Connection p_dbcon)
     throws InstallerException {
        String l_password = p_filesPassword;
        if(l_password == null || l_password.equals("")) {
            l_password = "bridelin";
        }
        PreparedStatement l_stmt = null;
        try {
            try {
                
                // Deleting by NAME first means registering the same internal name again replaces
                // the row instead of adding a second one.
                l_stmt = p_dbcon.prepareStatement
                    ("DELETE FROM XY_FILE_SYSTEMS WHERE NAME = ?");
                l_stmt.setString(1, p_filesInternalName);
                l_stmt.execute();
                l_stmt.close();
                // Nulling the reference after each close stops the finally block from closing that
                // statement again.
                l_stmt = null;
                
                // Apart from the bound parameters, every column gets a constant: TYPE
                // 'DOCUMENT_STORE', 60 expiration minutes, 50 maximum and 2 minimum connections,
                // 36000 dead seconds, and fixed storage and delete settings.
                l_stmt = p_dbcon.prepareStatement
                    ("INSERT INTO XY_FILE_SYSTEMS (NAME, TYPE, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, JDBC_CONNECTION_URL, DISPLAY_NAME, "
                    + "                             CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS, "
                    + "                             CONNECTION_DEAD_SECONDS, STORAGE_LOCATION, "
                    + "                             TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS) VALUES (?, 'DOCUMENT_STORE', ?, ?, ?, ?, ?, 60, 50, 2, 36000, 0, -1, 0, 0)");
                l_stmt.setString(1, p_filesInternalName);
                l_stmt.setString(2, p_filesUsername);
                l_stmt.setString(3, l_password);
                l_stmt.setString(4, p_filesDBType);
                l_stmt.setString(5, p_filesConnectionURL);
                ((OraclePreparedStatement)l_stmt).setFormOfUse(6, OraclePreparedStatement.FORM_NCHAR);    
                // The preceding setFormOfUse marks parameter 6 as FORM_NCHAR, so the display name
                // is bound as national character data. The cast requires an Oracle driver
                // statement; any other statement type throws ClassCastException.
                l_stmt.setString(6, p_filesDisplayName);
                l_stmt.execute();
                l_stmt.close();
                l_stmt = null;
                
                // Only a value still holding the placeholder 'ChangeThisValue' is overwritten, so
                // a document store already chosen for new users is left as it is.
                l_stmt = p_dbcon.prepareStatement
                    ("UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE = ? WHERE PARAMETER_NAME = 'Bridelin.Security.NewUserDocumentStore' AND GROUP_NAME = 'default' AND VALUE = 'ChangeThisValue' ");
                l_stmt.setString(1, p_filesInternalName);
                l_stmt.execute();
                
                l_stmt.close();
                
            } finally {
                if(l_stmt != null) {
                    l_stmt.close();
                }
            }
        } catch(SQLException l_sqe) { 
            // The SQLException survives only as its text, passed with a fixed location tag and
            // message key.
            InstallerUtil.println(l_sqe.toString());
            throw new InstallerException("OracleInstall:145", "CANNOT_INSERT_DOC_SCHEMA_ROW", l_sqe.toString());
        } 
        
    }

    protected void createBridelinHashtables(){
        super.createBridelinHashtables();
        
        //
        // add oracle-specific tables/indexes etc
        //
        
        m_createBridelinConstraints = new Hashtable<String, String>();
        // Replacing these maps discards whatever the base fill put in them, leaving only entries
        // added afterwards.
        m_dropBridelinPackageHeaders = new Hashtable<String, String>();
        m_dropBridelinPackageBodies = new Hashtable<String, String>();
        m_createBridelinPackageHeaders = new Hashtable<String, String>();
        m_createBridelinPackageBodies = new Hashtable<String, String>();
        
        //
        // drop the older BRIDELIN_UTIL package from the schema
        //
        m_dropBridelinOld.put("BRIDELIN_UTIL", "DROP PACKAGE BRIDELIN_UTIL");
        
    }
    
    /**
     * The locale is inserted into the quoted literal without escaping, so it must not contain a
     * single quote. Both dates are fixed at 2000-01-01 and both user columns are N'UNKNOWN'.
     */
    protected String getLangInsertSql(String l_locale) {
        return new StringBuffer("INSERT INTO XY_LANGUAGES (LANGUAGE_CODE, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, " +
          "LAST_UPDATED_BY) VALUES ('")
          .append(l_locale)
          .append("',TO_DATE('2000-01-01', 'YYYY-MM-DD'), N'UNKNOWN',TO_DATE('2000-01-01', 'YYYY-MM-DD'), N'UNKNOWN')")
          .toString();
    }


    /**
     * Built-in zones store only the id and Java version, with JAVA_BUILT_IN 'Y'. Other zones also
     * store RAW_OFFSET as an unquoted numeric literal and USES_DST as 'Y' or 'N', with
     * JAVA_BUILT_IN 'N'. For example, ("Custom/X", false, "3600000", true, "v1") yields values
     * ending 3600000, 'N', 'v1', 'Y'.
     */
    protected void addTimezone(String p_timezone, boolean p_javaBuiltIn, String p_rawOffset, boolean p_usesDST, String p_javaVersion) {
        String l_insertString = null;
        if(p_javaBuiltIn) {
            l_insertString = new StringBuffer 
              ("INSERT INTO XY_TIMEZONES  " +
          "(TIMEZONE_ID, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE,  LAST_UPDATED_BY, JAVA_BUILT_IN, JAVA_VERSION) " +
           "VALUES ('").append(p_timezone).append("', TO_DATE('2000-01-01', 'YYYY-MM-DD'), ")
           .append("N'system', TO_DATE('2000-01-01', 'YYYY-MM-DD'), N'system', 'Y', '").append(p_javaVersion)
           .append("')").toString();
        } else {
            l_insertString = new StringBuffer("INSERT INTO ").append("XY_TIMEZONES ")
              .append("(TIMEZONE_ID, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE,  LAST_UPDATED_BY, ")
              .append("RAW_OFFSET, JAVA_BUILT_IN, JAVA_VERSION,  USES_DST) VALUES ('")
              .append(p_timezone).append("', TO_DATE('2000-01-01', 'YYYY-MM-DD'), ").append("N'system', TO_DATE('2000-01-01', 'YYYY-MM-DD'), N'system', ")
              .append(p_rawOffset).append(", 'N', '").append(p_javaVersion).append("', '").append(p_usesDST ? "Y" : "N")
              .append("')").toString();
        }
    
        // The statement is queued under "XY_TIMEZONES/" plus the zone id rather than executed
        // here, so adding the same zone twice keeps only the later statement.
        m_insertBridelinRows.put(new StringBuffer("XY_TIMEZONES/").append(p_timezone).toString(), l_insertString);
    }
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/installers/OracleGlobalSchemaInstaller.java,v 1.3 2004/08/03 00:21:52 devuser Exp $");
}
