/*
 * Reserves numbers from a named counter row in XY_SEQUENCES by adding the increment to NEXT_VALUE,
 * reading the new value back and committing, all on the caller's connection. The UPDATE runs
 * before the SELECT, so the value read already includes this call's increment.
 */
package com.bridelin.common.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SequenceGeneratorSql {

  private static final String RCSVersion = ClassVersionCache.addClass(
      "$Header: /usr/cvs/wfs42/com/bridelin/common/sql/SequenceGeneratorSql.java,v 42.0 2003/12/05 01:58:17 devuser Exp $");

  /**
   * returns the next value from the specified sequence
   */
  public int getSequenceValues(JDBCConnection p_dbcon, String p_seqName,
                               int p_increment) throws InternalException {

    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try {
      try {

        l_stmt = p_dbcon.prepareStatement(
            "UPDATE XY_SEQUENCES " +
            "SET NEXT_VALUE = NEXT_VALUE + ? " +
            "WHERE SEQUENCE_NAME = ? ");

        // For example, if NEXT_VALUE is 100 and the increment is 10, the row becomes 110 and 110
        // is returned.
        l_stmt.setInt(1, p_increment);
        l_stmt.setString(2, p_seqName);


        l_stmt.executeUpdate();
        l_stmt.close();
        // Cleared so the finally block does not close this statement a second time if the next
        // prepare fails.
        l_stmt = null;

        l_stmt = p_dbcon.prepareStatement(
            "SELECT NEXT_VALUE " +
            "FROM XY_SEQUENCES " +
            "WHERE SEQUENCE_NAME = ? ");

        l_stmt.setString(1, p_seqName);

        l_rset = l_stmt.executeQuery();

        // If no row matches the name, the update changed nothing and the code falls through to the
        // exception below without committing.
        if (l_rset.next()) {
          int l_nextValue = l_rset.getInt(1);
          // The commit applies to all pending work on p_dbcon, not only to this counter update.
          p_dbcon.commit();
          return (l_nextValue);
        }

        throw new InternalException(
            "SequenceGeneratorSql:10 Sequence '" +
            p_seqName +
            "' not found. " );

      } finally {
        if (l_rset != null) {
          l_rset.close();
        }
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    } catch (SQLException l_sqe) {
      // This also catches SQLExceptions raised by the closes in the finally block.
      throw new InternalException("SequenceGeneratorSql:20", l_sqe);
    }

  } // returns the next value from the specified sequence
}
