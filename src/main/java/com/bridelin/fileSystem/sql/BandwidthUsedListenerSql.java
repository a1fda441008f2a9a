/*
 * Adds transferred bytes to one bandwidth-usage row in a single UPDATE. The candidate rows match
 * the top-level directory, the second-level directory, the full file path, any stored directory
 * between the second-level directory and the file, or the root '/'. The highest BANDWIDTH_ID among
 * them is updated. BYTES_THIS_PERIOD starts again once p_bandwidthInterval hours have passed since
 * PERIOD_START, BYTES_TOTAL always grows, and the change is committed.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class BandwidthUsedListenerSql
{

  public void fileSystemBandwidth(JDBCConnection p_dbcon, Timestamp p_rightNow, int p_bandwidthInterval, long p_amount, int p_virtualServer, String p_tlDir, String p_slDir, String p_fullFilePath) throws InternalException
  {
    PreparedStatement stmt = null;
    try
    {
      try
      {
        // Updates the most specific matching bandwidth row, falling back to the root directory row.
        String query = 
          "UPDATE XYF_BANDWIDTH_USAGE SET PERIOD_START = CASE " +
          "WHEN ? < (PERIOD_START + INTERVAL '" + p_bandwidthInterval + " HOUR') THEN PERIOD_START " +
          "ELSE CAST( ? AS TIMESTAMPTZ) END, " +
          "BYTES_THIS_PERIOD = CASE " +
          "WHEN ? < (PERIOD_START + INTERVAL '" + p_bandwidthInterval + " HOUR') THEN BYTES_THIS_PERIOD + ? " +
          "ELSE ? END, "+
          "BYTES_TOTAL = BYTES_TOTAL + ? "+
          "WHERE BANDWIDTH_ID = (SELECT MAX(BWID.BANDWIDTH_ID) FROM " +
          " (SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE XBU WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " +
          " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " +
          " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " +
          " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY LIKE ? || '/%' AND ? LIKE DIRECTORY || '/%' AND DIRECTORY_VIRTUAL_SERVER=? " +
          " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY='/') AS BWID)";
          
        stmt = p_dbcon.prepareStatement(query);
        // Example with a 24-hour interval and PERIOD_START at 10:00 yesterday: at 09:00 today
        // BYTES_THIS_PERIOD grows by p_amount, while at 11:00 today PERIOD_START becomes now and
        // BYTES_THIS_PERIOD is replaced by parameter 5.
        stmt.setTimestamp(1,p_rightNow);
        stmt.setTimestamp(2,p_rightNow);
        stmt.setTimestamp(3,p_rightNow);
        stmt.setLong(4,p_amount);
        // A negative amount that starts a new period sets BYTES_THIS_PERIOD to 0; for -500,
        // BYTES_TOTAL still drops by 500.
        if (p_amount < 0)
          stmt.setLong(5,0);
        else
          stmt.setLong(5,p_amount);
        stmt.setLong(6,p_amount);
        ((JDBCPreparedStatement)stmt).setUTF8String(7,p_tlDir);
        // Parameters 7 to 15 follow the placeholder order of the subquery branches; 13 and 14 need
        // DIRECTORY to begin with the second-level directory plus '/' and the file path to begin
        // with DIRECTORY plus '/'.
        stmt.setInt(8,p_virtualServer);
        ((JDBCPreparedStatement)stmt).setUTF8String(9,p_slDir);
        stmt.setInt(10,p_virtualServer);
        ((JDBCPreparedStatement)stmt).setUTF8String(11,p_fullFilePath);
        stmt.setInt(12,p_virtualServer);
        ((JDBCPreparedStatement)stmt).setUTF8String(13,p_slDir);
        ((JDBCPreparedStatement)stmt).setUTF8String(14,p_fullFilePath);
        stmt.setInt(15,p_virtualServer);
        
        // With no candidate row, MAX gives NULL and the update changes zero rows without an error.
        stmt.executeUpdate();
      
        p_dbcon.commit();
      }
      finally
      {
        if(stmt != null)
          stmt.close();
      }
    }
    catch (SQLException e)
    {
      throw new InternalException("BandwidthUsedListenerSql:10", e);
    }
  }

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/BandwidthUsedListenerSql.java,v 42.2 2004/11/17 19:12:54 blind Exp $");
}
