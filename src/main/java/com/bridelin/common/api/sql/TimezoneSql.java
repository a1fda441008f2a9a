/*
 * Reads and writes timezone definitions in XY_TIMEZONES, each made of a raw offset, a Java
 * built-in flag, a Java version string and daylight-saving start and end fields. The three query
 * methods hand their open statement and result set to the connection's getJDBCResultSet, and close
 * them here only after an SQLException. The delete and create methods close their statement in a
 * finally block. Boolean flags are stored as the strings Y and N, and each SQLException is
 * rethrown as an InternalException carrying a tag string.
 */
package com.bridelin.common.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * This class is responsible for reading and writing data in XY_TIMEZONES.
 *
 */
public class TimezoneSql
{
  public TimezoneSql()
  {
  }

  public JDBCResultSet find( JDBCConnection p_dbcon, String	p_timezoneCode )
    throws InternalException
  {
     PreparedStatement l_stmt = null;
     ResultSet l_rset = null;
     try
     {
       // Columns come back without TIMEZONE_ID, so every position is one lower than in
       // loadTimezones. A null USES_DST reads as N and null start or end fields read as 0, but
       // END_TIME, like RAW_OFFSET, gets no such substitution. An unknown id gives an empty
       // result.
       l_stmt = p_dbcon.prepareStatement( ""
        +"SELECT RAW_OFFSET, JAVA_BUILT_IN, "
        +"CASE WHEN USES_DST IS NULL THEN 'N' ELSE USES_DST END, "
        +"CASE WHEN START_MONTH IS NULL THEN 0 ELSE START_MONTH END, "
        +"CASE WHEN START_DAY IS NULL THEN 0 ELSE START_DAY END, "
        +"CASE WHEN START_DAY_WEEK IS NULL THEN 0 ELSE START_DAY_WEEK END, "
        +"CASE WHEN START_TIME IS NULL THEN 0 ELSE START_TIME END, "
        +"CASE WHEN END_MONTH IS NULL THEN 0 ELSE END_MONTH END, "
        +"CASE WHEN END_DAY IS NULL THEN 0 ELSE END_DAY END, "
        +"CASE WHEN END_DAY_WEEK IS NULL THEN 0 ELSE END_DAY_WEEK END, "
        +"END_TIME, JAVA_VERSION "
        +"FROM XY_TIMEZONES "
        +"WHERE TIMEZONE_ID = ?" );
        
        l_stmt.setString( 1, p_timezoneCode );
        l_rset = l_stmt.executeQuery();
        
        return p_dbcon.getJDBCResultSet( l_stmt, l_rset );
     }
     catch( SQLException l_sqe )
     {
       // Close failures are ignored so that the first SQLException is the one reported.
       try {
         if( l_rset != null ) l_rset.close();
         if( l_stmt != null ) l_stmt.close();
       } catch( SQLException l_sqe2 ) {}

       throw new InternalException( "TimezoneSql:10", l_sqe );
     }
  }

  public JDBCResultSet loadTimezones( JDBCConnection p_dbcon )
    throws InternalException
  {
     PreparedStatement l_stmt = null;
     ResultSet l_rset = null;
     try
     {
       // Applies the same null substitutions as find, over every row with no filter, with
       // TIMEZONE_ID as the first column.
       l_stmt = p_dbcon.prepareStatement( ""
        +"SELECT TIMEZONE_ID, RAW_OFFSET, JAVA_BUILT_IN, "
        +"CASE WHEN USES_DST IS NULL THEN 'N' ELSE USES_DST END, "
        +"CASE WHEN START_MONTH IS NULL THEN 0 ELSE START_MONTH END, "
        +"CASE WHEN START_DAY IS NULL THEN 0 ELSE START_DAY END, "
        +"CASE WHEN START_DAY_WEEK IS NULL THEN 0 ELSE START_DAY_WEEK END, "
        +"CASE WHEN START_TIME IS NULL THEN 0 ELSE START_TIME END, "
        +"CASE WHEN END_MONTH IS NULL THEN 0 ELSE END_MONTH END, "
        +"CASE WHEN END_DAY IS NULL THEN 0 ELSE END_DAY END, "
        +"CASE WHEN END_DAY_WEEK IS NULL THEN 0 ELSE END_DAY_WEEK END, "
        +"END_TIME, JAVA_VERSION "
        +"FROM XY_TIMEZONES" );
        
        l_rset = l_stmt.executeQuery();
        
        return p_dbcon.getJDBCResultSet( l_stmt, l_rset );
     }
     catch( SQLException l_sqe )
     {
       try {
         if( l_rset != null ) l_rset.close();
         if( l_stmt != null ) l_stmt.close();
       } catch( SQLException l_sqe2 ) {}

       throw new InternalException( "TimezoneSql:20", l_sqe );
     }
  }

  public void delete( JDBCConnection p_dbcon, String p_timezoneCode )
    throws InternalException
  {
      PreparedStatement l_stmt = null;
      try
      {
          try {
              l_stmt = p_dbcon.prepareStatement(
              "DELETE FROM XY_TIMEZONES WHERE TIMEZONE_ID = ?");
              
              l_stmt.setString(1, p_timezoneCode);
              // An id that matches no row is not an error, because the update count is ignored.
              l_stmt.execute();
          }
          finally {
              if(l_stmt != null) {
                  l_stmt.close();
                  l_stmt = null;
              }
          }
      }
      catch (SQLException l_sqe) {
          throw new InternalException("TimezoneSql:30", l_sqe);
      }
  }//end delete method

  /**
   * Insert-if-absent through BRIDELIN_DUAL and NOT EXISTS, so an existing TIMEZONE_ID leaves its row
   * unchanged. Creation and last-update columns get the same date and user.
   */
  public void create( JDBCConnection p_dbcon, String p_timezoneCode,
                      Timestamp p_creationDate, String p_createdBy,
                      boolean p_javaBuiltIn, String p_javaVersion, int p_rawOffset,
                      boolean p_dst,
                      int p_startMonth, int p_startDay,
                      int p_startDayWeek, int p_startTime,
                      int p_endMonth, int p_endDay,
                      int p_endDayWeek, int p_endTime
                    )
    throws InternalException
  {
    PreparedStatement l_stmt = null;
    try
    {
      try {
          // The SELECT from BRIDELIN_DUAL yields one row of bound values. The NOT EXISTS condition
          // drops that row when TIMEZONE_ID is already present, so a second create with the same
          // id inserts nothing and raises no error.
          l_stmt = p_dbcon.prepareStatement(""
              +"INSERT INTO XY_TIMEZONES "
              +"(TIMEZONE_ID, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, LAST_UPDATED_BY, JAVA_BUILT_IN, JAVA_VERSION, RAW_OFFSET, USES_DST, "
              +"START_MONTH, START_DAY, START_DAY_WEEK, START_TIME, END_MONTH, END_DAY, END_DAY_WEEK, END_TIME) "
              +"SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
              +"FROM BRIDELIN_DUAL "
              +"WHERE NOT EXISTS "
              +"(SELECT -1 FROM XY_TIMEZONES "
              +"WHERE TIMEZONE_ID = ?)" );

              l_stmt.setString(1, p_timezoneCode);
              l_stmt.setTimestamp(2, p_creationDate);
              l_stmt.setString(3, p_createdBy);
              l_stmt.setTimestamp(4, p_creationDate);
              l_stmt.setString(5, p_createdBy);
              // Both booleans become Y or N, the same values the queries read back in
              // JAVA_BUILT_IN and USES_DST. When USES_DST is missing, find and the no-argument
              // loadTimezones read it as N.
              if( p_javaBuiltIn ) l_stmt.setString( 6, "Y" );
              else l_stmt.setString( 6, "N" );
              l_stmt.setString(7, p_javaVersion);
              l_stmt.setInt(8, p_rawOffset);
              if( p_dst ) l_stmt.setString( 9, "Y" );
              else l_stmt.setString( 9, "N" );
              // The daylight-saving fields are written as given even when p_dst is false, so they
              // are stored regardless of that flag.
              l_stmt.setInt( 10, p_startMonth );
              l_stmt.setInt( 11, p_startDay );
              l_stmt.setInt( 12, p_startDayWeek );
              l_stmt.setInt( 13, p_startTime );
              l_stmt.setInt( 14, p_endMonth );
              l_stmt.setInt( 15, p_endDay );
              l_stmt.setInt( 16, p_endDayWeek );
              l_stmt.setInt( 17, p_endTime );
              // Parameter 18 repeats the id for the NOT EXISTS check, and it must equal parameter
              // 1 for the guard to test the row being inserted.
              l_stmt.setString( 18, p_timezoneCode );
              l_stmt.execute();
      }
      finally {
          if(l_stmt != null) {
              l_stmt.close();
              l_stmt = null;
          }
      }
    }
    catch( SQLException l_sqe )
    {
      throw new InternalException( "TimezoneSql:40", l_sqe );
    }
  }

  public JDBCResultSet loadTimezones( JDBCConnection p_dbcon, String p_javaVersion )
    throws InternalException
  {
     PreparedStatement l_stmt = null;
     ResultSet l_rset = null;
     try
     {
        // The filter always admits rows with JAVA_VERSION '1.1'. It also admits rows whose version
        // starts with 1.2 when p_javaVersion does. For example, 1.2.2 loads both sets, while 1.3
        // loads only the 1.1 rows. A null p_javaVersion throws NullPointerException, which is not
        // wrapped.
        String l_where = "";
        if( p_javaVersion.startsWith("1.2") ) {
            l_where = "OR JAVA_VERSION LIKE '1.2%'";
        }

        // Unlike the other two queries, this one applies no CASE defaults, so null daylight-saving
        // fields reach the caller as SQL nulls.
        l_stmt = p_dbcon.prepareStatement( ""
        +"SELECT TIMEZONE_ID, RAW_OFFSET, JAVA_BUILT_IN, "
        +"USES_DST, "
        +"START_MONTH, "
        +"START_DAY, "
        +"START_DAY_WEEK, "
        +"START_TIME, "
        +"END_MONTH, "
        +"END_DAY, "
        +"END_DAY_WEEK, "
        +"END_TIME, JAVA_VERSION "
        +"FROM XY_TIMEZONES "
        +"WHERE JAVA_VERSION = '1.1' " + l_where);

        l_rset = l_stmt.executeQuery();

        return p_dbcon.getJDBCResultSet( l_stmt, l_rset );
     }
     catch( SQLException l_sqe )
     {
       try {
         if( l_rset != null ) l_rset.close();
         if( l_stmt != null ) l_stmt.close();
       } catch( SQLException l_sqe2 ) {}

       throw new InternalException( "TimezoneSql:20", l_sqe );
     }
  }//end loadTimezones method

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/sql/TimezoneSql.java,v 42.0 2003/12/05 01:58:14 devuser3 Exp $");
}//end TimezoneSql class
