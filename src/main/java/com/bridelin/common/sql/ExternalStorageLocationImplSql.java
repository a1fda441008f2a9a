/*
 * Wraps the XY_STORAGE_LOCATIONS table in three JDBC calls: insert one row, read every row, and
 * rewrite the two path columns of the row with a given id. Each method works on a JDBCConnection
 * the caller supplies and none of them commits, so the caller decides when the work is committed.
 * Any SQLException is wrapped in an InternalException with a tag unique to each method, which
 * shows which statement failed. The two writes close their statement before returning, while the
 * load passes its open statement and result set to the caller inside a JDBCResultSet.
 */
package com.bridelin.common.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ExternalStorageLocationImplSql {

  /**
   * Initialised once when the class is loaded, so the header string is registered with
   * ClassVersionCache at that moment.
   */
  private static final String RCSVersion = ClassVersionCache.addClass(
      "$Header: /usr/cvs/wfs42/com/bridelin/common/sql/ExternalStorageLocationImplSql.java,v 42.0 2003/12/05 01:58:17 devuser Exp $");

  /**
   * creates the external storage location with the specified id
   */

  public void create(JDBCConnection p_dbcon, int p_externalStorageID,
                     String p_windowsStorageLocation, String p_unixStorageLocation)
                     throws InternalException {

    // Declared outside the try so the finally and catch blocks can reach it; it stays null if
    // prepareStatement throws, which is why every close is guarded.
    PreparedStatement l_stmt = null;

    try {
      try {

        // The column order here fixes the bind indexes below: 1 is the id, 2 the Windows path, 3
        // the Unix path; the id comes from the caller and is not generated here.
        l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_STORAGE_LOCATIONS (STORAGE_LOCATION_ID, WINDOWS_STORAGE_LOCATION, UNIX_STORAGE_LOCATION) VALUES (?, ?, ?)");

        l_stmt.setInt(1, p_externalStorageID);
        l_stmt.setString(2, p_windowsStorageLocation);
        l_stmt.setString(3, p_unixStorageLocation);

        // The row count from the insert is not checked; only an SQLException signals failure.
        l_stmt.execute();
      } finally {
        // Runs whether execute succeeded or threw, so the statement is closed on both paths.
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    } catch (SQLException l_sqe) {
      // Any error from this close is swallowed, so the exception the caller sees is always the one
      // raised by the insert.
      try {
        if (l_stmt != null) {
          l_stmt.close();
        }
      } catch (SQLException l_sqe2) {
        // does nothing
      }
      throw new InternalException("ExternalStorageLocationImplSql:10", l_sqe);
    }
  } //creates the external storage location with the specified id

  /**
   * loads the list of all external storage locations
   */
  public JDBCResultSet loadStorageLocations(JDBCConnection p_dbcon)
      throws InternalException {

    // Both handles are kept so that whichever was opened before a failure can be closed in the
    // catch.
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try {

      // There is no WHERE or ORDER BY, so all rows come back in whatever order the database
      // chooses.
      l_stmt = p_dbcon.prepareStatement("SELECT STORAGE_LOCATION_ID, WINDOWS_STORAGE_LOCATION, UNIX_STORAGE_LOCATION FROM XY_STORAGE_LOCATIONS ");
      l_rset = l_stmt.executeQuery();
      // On success neither handle is closed here; both go into the returned JDBCResultSet, which
      // the caller then holds.
      return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
    } catch (SQLException l_sqe) {
      // The result set is closed before its statement.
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
      throw new InternalException("ExternalStorageLocationImplSql:20", l_sqe);
    }

  } //loads the list of all external storage locations

  /**
   * modify the external storage location with the specified id
   */
  public void modify(JDBCConnection p_dbcon, int p_externalStorageID,
                     String p_windowsStorageLocation, String p_unixStorageLocation)
                     throws InternalException {

    PreparedStatement l_stmt = null;

    try {
      try {

        // The bind order is the Windows path, then the Unix path, then the id, following the
        // placeholders rather than the method's parameter order.
        l_stmt = p_dbcon.prepareStatement("UPDATE XY_STORAGE_LOCATIONS SET WINDOWS_STORAGE_LOCATION = ?, UNIX_STORAGE_LOCATION = ? WHERE STORAGE_LOCATION_ID = ?");
        l_stmt.setString(1, p_windowsStorageLocation);
        l_stmt.setString(2, p_unixStorageLocation);
        l_stmt.setInt(3, p_externalStorageID);

        // If no row has this id, the update affects zero rows and returns without any error.
        l_stmt.execute();
      } finally {
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    } catch (SQLException l_sqe) {
      try {
        if (l_stmt != null) {
          l_stmt.close();
        }
      } catch (SQLException l_sqe2) {
        // does nothing
      }
      throw new InternalException("ExternalStorageLocationImplSql:30", l_sqe);
    }
  } //modify the external storage location with the specified id

}
