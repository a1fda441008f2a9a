/*
 * Gives the Oracle SQL for numbered steps of the global schema upgrade in
 * GlobalSchemaUpgradeFrom330To40. The steps create a restart-tracking table and add columns. They
 * also rename the file-systems unique index with a V330_ prefix and refill XY_FILE_SYSTEMS from
 * V330_XY_FILE_SYSTEMS. That source table must exist, with a DISPLAY_NAME column, before step530
 * runs.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class OracleGlobalSchemaUpgradeFrom330To40 extends GlobalSchemaUpgradeFrom330To40
  {
  public OracleGlobalSchemaUpgradeFrom330To40(ProgressAnnouncer p_announcer)
    {
    super(p_announcer);
    }

  /**
   * Any SQLException, such as the table already existing, is rolled back and swallowed, so
   * repeating this step does not stop the upgrade.
   */
  protected void step10(Statement p_regStmt, Connection p_dbcon) throws SQLException
    {
    try
      {
      p_regStmt.execute("create table v330_upgrade_restart (step varchar2(100))");
      p_dbcon.commit();
      }
    catch(SQLException l_se)
      {
      p_dbcon.rollback();
      }
    }

  protected void step430(Statement p_regStmt) throws SQLException
    {
    // Adds a 100-character display_name column to xy_file_systems.
    p_regStmt.execute("alter table xy_file_systems add "
        +  
        "display_name varchar2(100) ");
    }

  protected void step510(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException
    {
    // Frees the name XY_FILE_SYSTEMS_U1 by giving the index the V330_ prefix; p_dbcon and p_pstmt
    // are not used.
    p_regStmt.execute("ALTER INDEX XY_FILE_SYSTEMS_U1 RENAME TO V330_XY_FILE_SYSTEMS_U1");
    }

  protected void step530(Statement p_regStmt) throws SQLException
    {
    // The external-storage settings map onto the storage columns. With EXTERNAL_STORAGE_ENABLED =
    // 'Y', STORAGE_LOCATION takes EXTERNAL_STORAGE_ID and TEMPORARY_STORAGE_LOCATION takes 0;
    // otherwise they take 0 and -1. DATABASE_DELETE_DAYS fills TEMPORARY_DELETE_DAYS, and
    // TRANSLATE converts DISPLAY_NAME to the national character set.
    p_regStmt.execute("INSERT INTO XY_FILE_SYSTEMS"
        +  
        " (NAME, TYPE, DB_USERNAME, "
        +  "DB_PASSWORD, DATABASE_TYPE, "
        +  "JDBC_CONNECTION_URL, "
        +  " CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, "
        + "MIN_CONNECTIONS, "
        +  " CONNECTION_DEAD_SECONDS, STORAGE_LOCATION, "
        + "TEMPORARY_STORAGE_LOCATION, "
        +  " TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS"
        + ", DISPLAY_NAME) SELECT "
        +  " NAME, "
        + "TYPE, DB_USERNAME, "
        +  "DB_PASSWORD, DATABASE_TYPE, "
        +  "JDBC_CONNECTION_URL, "
        +  " CONNECTION_EXPIRATION_MINUTES, "
        + "MAX_CONNECTIONS, MIN_CONNECTIONS, "
        +  " CONNECTION_DEAD_SECONDS, "
        + " CASE WHEN EXTERNAL_STORAGE_ENABLED = 'Y' THEN EXTERNAL_STORAGE_ID                                           ELSE 0 END, "
        + " CASE WHEN EXTERNAL_STORAGE_ENABLED = 'Y' THEN 0 "
        +   "ELSE -1 END, "
        +  " DATABASE_DELETE_DAYS, "
        + "SYSTEM_DELETE_AUDIT_DAYS, "
        +  "TRANSLATE(DISPLAY_NAME USING NCHAR_CS)"
        + " FROM V330_XY_FILE_SYSTEMS");
    }

  protected void step820(Statement p_regStmt) throws SQLException
    {
    // Adds the one-character primary_flag column.
    p_regStmt.execute("alter table xy_network_address_aliases  add "
        + "primary_flag VARCHAR2(1) ");
    }


  /**
   * Registers this class's revision header with ClassVersionCache when the class loads.
   */
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/OracleGlobalSchemaUpgradeFrom330To40.java,v 1.5 2004/06/23 21:31:59 builder2 Exp $");
  }
