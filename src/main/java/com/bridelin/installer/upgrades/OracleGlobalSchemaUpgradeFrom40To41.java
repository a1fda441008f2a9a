/*
 * Gives the Oracle versions of the index, table and escape steps for the global schema upgrade in
 * GlobalSchemaUpgradeFrom40To41. Old indexes are renamed with a version prefix, and failed renames
 * are rolled back and skipped. Each table is then refilled with an INSERT ... SELECT from its
 * prefixed copy, and UTF-8 string columns are converted to the national character set on the way.
 * The two escape steps do nothing here, so column values are copied without escaping.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.util.InstallerUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class OracleGlobalSchemaUpgradeFrom40To41 extends GlobalSchemaUpgradeFrom40To41
  {
  public OracleGlobalSchemaUpgradeFrom40To41(ProgressAnnouncer p_announcer)
    {
    super(p_announcer);
    }

  /**
   * Any SQLException, such as the table already existing, is rolled back and ignored, so a
   * restarted upgrade passes this step.
   */
  protected void step10(Statement p_regStmt, Connection p_dbcon) throws SQLException
    {
    try
      {
      p_regStmt.execute("CREATE TABLE V400_UPGRADE_RESTART (STEP VARCHAR2(100))");
      p_dbcon.commit();
      }
    catch(SQLException l_se)
      {
      p_dbcon.rollback();
      }
    }


  protected void stepRenameIndex(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Index p_index, String p_versionPrefix) throws SQLException
    {
    try
      {
      // A failed rename is rolled back and not rethrown, and a failure of the rollback itself is
      // ignored too.
      p_regStmt.execute("ALTER INDEX " + p_index.getName() + " RENAME TO " + p_versionPrefix + p_index.getName());
      }
    catch(SQLException l_sqe)
      {
      // If the index is already renamed, keep going;
      // if the index wasn't renamed because of something serious, the next step will signal
      // an error
      try
        {
        p_dbcon.rollback();
        }
      catch(SQLException l_sqe2)
        {
        }
      }
    }


  /**
   * The same column array builds both lists, so the target and source positions match. Table T
   * with a UTF-8 string column A and a column B gives INSERT INTO T (A,B) SELECT TRANSLATE(A USING
   * NCHAR_CS),B FROM followed by the name truncateTableName returns.
   */
  protected void stepRepopulateTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, String p_versionPrefix) throws SQLException
    {
    //insert into ${table_name} (${column_list}1) select ${column_list}2 from v400_${table_name}
    StringBuffer l_sql = new StringBuffer("INSERT INTO ");
    l_sql.append(p_table.getName());
    l_sql.append(" (");
    StringBuffer l_table2sql = new StringBuffer(); // unused
    Column[] l_columns = p_table.getColumns(4, 1, 1);
    for(int i=0;i<l_columns.length;i++)
      {
      l_sql.append(l_columns[i].getName());
      if(i+1<l_columns.length)
        {
        l_sql.append(",");
        }
      }

    l_sql.append(") SELECT ");
    boolean l_isUTF8 = false;
    for(int i=0;i<l_columns.length;i++)
      {
      // The flag is reset for each column so that only UTF-8 string columns get wrapped.
      l_isUTF8 = false;
      if((l_columns[i] instanceof StringColumn) && ((StringColumn)l_columns[i]).isUTF8())
        {
        l_isUTF8 = true;
        l_sql.append("TRANSLATE(");
        }
      l_sql.append(l_columns[i].getName());
      if(l_isUTF8)
        {
        l_sql.append(" USING NCHAR_CS)");
        }
      // Commas go only between entries, so the list has no trailing comma.
      if(i+1<l_columns.length)
        {
        l_sql.append(",");
        }
      }
    l_sql.append(" FROM ");
    // The source table name comes from InstallerUtil.truncateTableName applied to the table name
    // and prefix.
    l_sql.append(InstallerUtil.truncateTableName(p_table.getName(), p_versionPrefix));
    // The insert is executed without a commit in this method.
    p_regStmt.execute(l_sql.toString());
    }

  /**
   * Left empty, so Oracle values keep their current form.
   */
  protected void stepEscapeColumnValue (Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Column p_column) throws SQLException
    {
    // no escaping is done on Oracle
    }

  protected void stepEscapeColumnWithPrimaryKey
    (Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Column p_column, Column p_primaryColumn) throws SQLException
    {
    // no escaping is done on Oracle
    }




  /**
   * Registers this class's revision header with ClassVersionCache when the class loads.
   */
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/OracleGlobalSchemaUpgradeFrom40To41.java,v 1.2 2004/06/23 21:31:59 builder2 Exp $");
  }
