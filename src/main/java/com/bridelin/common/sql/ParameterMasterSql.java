/*
 * Reads and writes server-group settings: parameter values per group in
 * XY_SERVER_GROUP_PARAMETERS, group names in XY_SERVER_GROUPS, and running-server registrations in
 * XY_RUNNING_SERVERS, plus a query for the database clock. setParameter and registerServer work as
 * upserts: they try an UPDATE first and run an INSERT only when no row matched. A group can gain a
 * new parameter only when the 'default' group already holds that parameter with OVERRIDEABLE =
 * 'Y', so those default rows must exist first. None of these methods commits, and every
 * SQLException is rethrown as an InternalException with a tag unique to the method.
 */
package com.bridelin.common.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

public class ParameterMasterSql {

  private static final String RCSVersion = ClassVersionCache.addClass(
      "$Header: /usr/cvs/wfs42/com/bridelin/common/sql/ParameterMasterSql.java,v 42.0 2003/12/05 01:58:17 devuser Exp $");

  /**
   * The parameter order is value, group, name, which is not the order of the table's columns, so
   * callers must take care to pass them in this order.
   */
  public void setParameter(JDBCConnection p_dbcon, String p_value,
                           String p_serverGroup, String p_parameterName)
      throws InternalException {

    PreparedStatement l_stmt = null;

    try {
      try {

        // update an existing value for the group
        l_stmt = p_dbcon.prepareStatement("UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE = ? WHERE GROUP_NAME = ? AND PARAMETER_NAME = ? ");
        l_stmt.setString(1, p_value);
        l_stmt.setString(2, p_serverGroup);
        l_stmt.setString(3, p_parameterName);
        // The count is zero when the group has no row for this parameter name.
        int l_count = l_stmt.executeUpdate();

        // no value exists; insert only if the default is overrideable
        if (l_count == 0) {
          // The first statement is closed before the variable is reused, because the finally block
          // only sees the last statement assigned.
          l_stmt.close();

          // The insert is gated by WHERE EXISTS. For example, with group 'web' and parameter
          // 'timeout', a row ('web', 'timeout', 'Y', value) is added only if 'default'/'timeout'
          // has OVERRIDEABLE = 'Y'. If that flag is 'N' or the default row is missing, nothing is
          // inserted and no error is raised.
          l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_SERVER_GROUP_PARAMETERS " +
                                            "(GROUP_NAME, PARAMETER_NAME, OVERRIDEABLE, VALUE) " +

                                            "SELECT ?,?,'Y',? " +
                                            "FROM BRIDELIN_DUAL " +
                                            "WHERE EXISTS (" +
                                            "SELECT OVERRIDEABLE " +
                                            "              FROM XY_SERVER_GROUP_PARAMETERS " +
                                            "              WHERE GROUP_NAME = 'default' " +
                                            "              AND PARAMETER_NAME = ? " +
                                            "              AND OVERRIDEABLE = 'Y') ");
          l_stmt.setString(1, p_serverGroup);
          l_stmt.setString(2, p_parameterName);
          l_stmt.setString(3, p_value);
          // The fourth bind repeats the parameter name, this time for the subquery on the
          // 'default' group.
          l_stmt.setString(4, p_parameterName);
          // The insert count is ignored, so the caller cannot tell whether the value was stored.
          l_stmt.executeUpdate();
        }
      } finally {
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    } catch (SQLException l_se) {
      throw new InternalException("ParameterMasterSql:10", l_se);
    }
  }

  public void removeParameter(JDBCConnection p_dbcon, String p_serverGroup,
                              String p_parameterName) throws InternalException {

    PreparedStatement l_stmt = null;

    // Remove the XY_SERVER_GROUP_PARAMETERS record

    try {
      try {
        // Deleting a pair that does not exist affects no rows and raises no error.
        l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_SERVER_GROUP_PARAMETERS WHERE GROUP_NAME = ? AND PARAMETER_NAME = ? ");
        l_stmt.setString(1, p_serverGroup);
        l_stmt.setString(2, p_parameterName);
        l_stmt.executeUpdate();
      } finally {
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    } catch (SQLException l_se) {
      throw new InternalException("ParameterMasterSql:20", l_se);
    }
  }

  public void addServerGroup(JDBCConnection p_dbcon, String p_serverGroup) throws
                             InternalException {

    PreparedStatement l_stmt = null;

    // add the XY_SERVER_GROUPS record

    try {
      try {
        // The NOT EXISTS guard makes a repeated call with the same group name insert nothing
        // instead of adding a second row.
        l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_SERVER_GROUPS (GROUP_NAME) " +
                                          "SELECT ? FROM BRIDELIN_DUAL " +
                                          "WHERE NOT EXISTS (" +
                                          "SELECT GROUP_NAME " +
                                          "                  FROM XY_SERVER_GROUPS " +
                                          "                  WHERE GROUP_NAME = ?) ");
        // The same name is bound twice, once as the inserted value and once for the existence
        // check.
        l_stmt.setString(1, p_serverGroup);
        l_stmt.setString(2, p_serverGroup);

        l_stmt.executeUpdate();
      } finally {
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    } catch (SQLException l_se) {
      throw new InternalException("ParameterMasterSql:30", l_se);
    }
  }

  public void removeServerGroup(JDBCConnection p_dbcon, String p_serverGroup) throws
                                InternalException {

    PreparedStatement l_stmt = null;

    // remove the group's XY_SERVER_GROUP_PARAMETERS records and its XY_SERVER_GROUPS record

    try {
      try {
        // The group's parameter rows are deleted before the group row itself; if this first delete
        // fails, the group row is left untouched.
        l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_SERVER_GROUP_PARAMETERS " +
                                          "WHERE GROUP_NAME = ? ");
        l_stmt.setString(1, p_serverGroup);

        l_stmt.executeUpdate();
        l_stmt.close();

        l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_SERVER_GROUPS " +
                                          "WHERE GROUP_NAME = ? ");
        l_stmt.setString(1, p_serverGroup);

        l_stmt.executeUpdate();
        l_stmt.close();

        // Cleared after the explicit close so the finally block does not close the same statement
        // again.
        l_stmt = null;

      } finally {
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    } catch (SQLException l_se) {
      throw new InternalException("ParameterMasterSql:40", l_se);
    }
  }

  public Hashtable loadParametersFromDB(JDBCConnection p_dbcon,
                                        String p_groupName) throws InternalException {
    // Maps each parameter name to its value for one group; a group with no rows yields an empty
    // table.
    Hashtable l_results = new Hashtable();
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try {
      try {
        l_stmt = p_dbcon.prepareStatement("SELECT PARAMETER_NAME, VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE GROUP_NAME = ? ");
        l_stmt.setString(1, p_groupName);

        l_rset = l_stmt.executeQuery();

        while (l_rset.next()) {
          String l_paramName = l_rset.getString(1);
          String l_paramValue = l_rset.getString(2);
          // Hashtable rejects null values, so a NULL in the VALUE column is stored as an empty
          // string.
          if (l_paramValue == null) l_paramValue = "";
          // If a name appears twice, the later row overwrites the earlier one.
          l_results.put(l_paramName, l_paramValue);
        }

        // The finally block still closes the result set and the statement before the map reaches
        // the caller.
        return l_results;

      } finally {
        if (l_rset != null) {
          l_rset.close();
        }
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("ParameterMasterSql:50", l_sqe);
    }
  }

  /**
   * registers that the current server is a member of p_serverGroup
   *
   * @returns boolean true if this call created the record, false otherwise
   */
  public boolean registerServer(JDBCConnection p_dbcon, String p_ipAddress,
                                int p_internalAdminPort, String p_serverGroup,
                                Timestamp p_rightNow) throws InternalException {

    PreparedStatement l_stmt = null;
    try {
      try {

        // A server is identified by its host and admin port; re-registering moves it to
        // p_serverGroup and resets DATE_STARTED.
        l_stmt = p_dbcon.prepareStatement("UPDATE XY_RUNNING_SERVERS SET DATE_STARTED = ?, SERVER_GROUP = ? WHERE HOST = ? AND INTERNAL_ADMIN_PORT = ?");
        l_stmt.setTimestamp(1, p_rightNow);
        l_stmt.setString(2, p_serverGroup);
        l_stmt.setString(3, p_ipAddress);
        l_stmt.setInt(4, p_internalAdminPort);

        int l_count = l_stmt.executeUpdate();

        // An insert runs only when the update matched no row.
        if (l_count == 0) {
          l_stmt.close();
          l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_RUNNING_SERVERS (HOST, INTERNAL_ADMIN_PORT, SERVER_GROUP, DATE_STARTED) " +
                                            " VALUES (?, ?, ?, ?)");
          l_stmt.setString(1, p_ipAddress);
          l_stmt.setInt(2, p_internalAdminPort);
          l_stmt.setString(3, p_serverGroup);
          l_stmt.setTimestamp(4, p_rightNow);

          l_stmt.executeUpdate();

        }

        // Returns true only when the insert path ran; if the update matched one or more rows, the
        // result is false.
        return (l_count == 0);

      } finally {
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("ParameterMasterSql:60", l_sqe);
    }

  }

  /**
   * returns a result set containing the current time on the database server
   */
  public JDBCResultSet getCurrentTimeFromDatabaseServer(JDBCConnection
      p_dbcon) throws InternalException {

    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try {

      // The statement has no FROM clause, so it relies on the database accepting a bare SELECT of
      // CURRENT_TIMESTAMP.
      l_stmt = p_dbcon.prepareStatement("SELECT CURRENT_TIMESTAMP");
      l_rset = l_stmt.executeQuery();
      // As with the other loads, both handles go into the returned JDBCResultSet and are not
      // closed here.
      return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
    } catch (SQLException l_se) {

      try {
        if (l_rset != null) {
          l_rset.close();
        }
        if (l_stmt != null) {
          l_stmt.close();
        }
      } catch (SQLException l_sqe2) {
        // does nothing
      }

      throw new InternalException("ParameterMasterSql:256", l_se);
    }

  }

}
