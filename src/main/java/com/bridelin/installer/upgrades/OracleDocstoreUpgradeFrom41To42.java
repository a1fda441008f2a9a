/*
 * Supplies the Oracle SQL for steps of the document store upgrade defined by
 * DocstoreUpgradeFrom41To42, and each step gets its statements and connection from the
 * UpgradeContext it is passed. The property-name step reads every candidate name once and then
 * runs a guarded rename for each, retrying with numeric suffixes until a free name is written.
 * setUTF8String binds values in the national character set so that NVARCHAR2 data keeps its
 * characters. getSelectDistinctWithLimit expresses a row limit through ROWNUM.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;

public class OracleDocstoreUpgradeFrom41To42 extends DocstoreUpgradeFrom41To42
  {
  public OracleDocstoreUpgradeFrom41To42(ProgressAnnouncer  p_announcer)
    {super(p_announcer);}

  /**
   * Oracle's ALTER TABLE ADD takes the new column in parentheses; NVARCHAR2 stores the value in
   * the national character set.
   */
  public void stepAddShortString (UpgradeContext p_context) throws SQLException
    {
    // CHECKSTYLE:OFF
    p_context.getStatement().execute("ALTER TABLE XYF_FILE_PROPERTIES ADD (SHORT_STRING_VALUE NVARCHAR2(2000))");
    // CHECKSTYLE:ON
    }

  /**
   * In the LIKE pattern the backslash escapes the underscore wildcard, so only names with a
   * literal "_x" and a later literal "_" are selected, for example a_xb_c. All renames are
   * committed together once the loop ends.
   */
  public void stepUnescapeEncodedPropertyNames (UpgradeContext p_context) throws Exception
    {
    // CHECKSTYLE:OFF
    String l_sql = "SELECT PROPERTY_NAME" +
         " FROM XY_PROPERTY_DEFINITIONS" +
         " WHERE PROPERTY_NAME LIKE N'%\\_x%\\_%' ESCAPE N'\\' ";

    // This query runs once, and its rows drive the outer loop while the update statement below is
    // reused.
    PreparedStatement l_s = p_context.getBridelinDbPreparedStatement(l_sql);
    ResultSet l_rs = l_s.executeQuery();

    // The NOT EXISTS guard makes the update touch zero rows when the new name is already taken, so
    // no duplicate name is ever written. A name that unescaping leaves unchanged is not tried,
    // because the row itself holds it.
    String l_update = "UPDATE XY_PROPERTY_DEFINITIONS" +
        " SET PROPERTY_NAME = ?" +
        " WHERE PROPERTY_NAME = ?" +
        " AND NOT EXISTS (" +
        "SELECT -1 FROM XY_PROPERTY_DEFINITIONS" +
        " WHERE PROPERTY_NAME = ?" + ") ";

    PreparedStatement l_s2 = p_context.getBridelinDbPreparedStatement(l_update);
    String l_before = null;
    String l_after = null;
    while (l_rs.next())
      {
      int l_result = 0;
      int l_attemptCount = 0;
      l_before = l_rs.getString(1);
      // When unescaping returns the same string, the inner loop never runs and the row is left
      // alone.
      l_after = Xml.unescapeStringForXmlElementName(l_before);
      // if the unescaped name is already taken, retry with a numeric suffix
      while(l_result == 0 && !l_after.equals(l_before))
        {
        try
          {
          String l_newName = l_after;
          // The first try uses the unescaped name as it is, and each blocked try adds the attempt
          // count. If ab is taken, the next tries are ab1 and then ab2.
          if(l_attemptCount > 0)
            {
            l_newName = l_newName + l_attemptCount;
            }
          // Parameters 1 and 3 get the same candidate, so the NOT EXISTS guard checks exactly the
          // name that would be written.
          setUTF8String(l_s2, 1, l_newName);
          setUTF8String(l_s2, 2, l_before);
          setUTF8String(l_s2, 3, l_newName);
          // A count of zero means the guard blocked the candidate, so the loop retries; any
          // nonzero count ends it.
          l_result = l_s2.executeUpdate();
          l_attemptCount++;
          }
        catch(Exception l_e)
          {
          // The names are logged and the exception is rethrown, so the commit after the loop is
          // not reached.
          System.out.println("OracleGlobalSchemaUpgrade41To43 stepUnescapeEncodedPropertyNames failed trying to unescape " +
              l_before + " into " + l_after + " Exception: " + l_e.getMessage());
          throw l_e;
          }
        }
      }
    // CHECKSTYLE:ON

    p_context.getBridelinDbConnection().commit();
    }

  protected void stepRenameIndex(UpgradeContext p_context, SqlTable p_table, Index p_index, String p_versionPrefix) throws SQLException
    {
    // Prefixes the index name with p_versionPrefix; an SQLException here goes straight to the
    // caller.
    p_context.getStatement().execute("ALTER INDEX " + p_index.getName() + " RENAME TO " + p_versionPrefix + p_index.getName());
    }

  /**
   * setFormOfUse must come before setString so the driver sends the value as NCHAR. The cast
   * requires p_stmt to be an OraclePreparedStatement.
   */
  protected void setUTF8String(PreparedStatement p_stmt, int p_parameterIndex, String p_String) throws SQLException
    {
    ((OraclePreparedStatement)p_stmt).setFormOfUse(p_parameterIndex, OraclePreparedStatement.FORM_NCHAR);
    p_stmt.setString(p_parameterIndex, p_String);
    }
  /**
   * p_where must carry its own WHERE keyword when it is not empty. Column A, table T, a null where
   * and limit 10 give SELECT DISTINCT(A) FROM T WHERE ROWNUM < 10, which returns at most 9 rows.
   */
  protected String getSelectDistinctWithLimit(String p_column, String p_table, String p_where, int p_limit)
    {
    if((p_where == null) || p_where.equals(""))
      p_where = "WHERE";
    else
      p_where = p_where + " AND";
    return "SELECT DISTINCT(" + p_column + ") FROM " + p_table + " " + p_where + " ROWNUM < " + p_limit;
    }
 /**
  * Registers this class's revision header with ClassVersionCache when the class loads.
  */
 private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/OracleDocstoreUpgradeFrom41To42.java,v 1.10 2004/11/22 19:40:27 builder1 Exp $");

}
