/*
 * Runs all SQL against the IDG_SESSIONS table: it looks up live sessions by key value, alone or
 * joined with IDG_USERS, finds a principal's session key and refreshes its group digest, inserts
 * and deletes rows, and supplies idle-timeout SQL fragments. A session is live when
 * EXPIRATION_DATE is later than the current GMT timestamp. When
 * Parameters.getSessionIdleTimeoutSeconds() is positive, TIMEOUT_DATE, a millisecond long, must
 * also be later than System.currentTimeMillis(), bound as parameter 3. On SQLException each method
 * closes what it opened and throws InternalException. getUpdateIdleTimeoutStatement builds a
 * statement that batchUpdateIdleTimeout fills once per session; the caller runs and closes the
 * batch.
 */
package com.bridelin.security.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SessionManagerBaseSql
{
	/**
	 * On success the statement and result set are not closed here; both go to the connection's
	 * JDBCResultSet wrapper, which the caller reads for SESSION_ID, GROUP_DIGEST and PRINCIPAL_ID.
	 */
	public JDBCResultSet find(JDBCConnection p_dbcon,String p_sessionID) throws InternalException{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		// Read once so the appended clause and the binding of parameter 3 agree; reading it twice
		// could leave a placeholder unbound or bind a parameter that does not exist.
		long 	l_idleTimeout = Parameters.getSessionIdleTimeoutSeconds();       //Session idle timeout
		try{
			l_stmt = p_dbcon.prepareStatement(
					(new StringBuffer())
					.append("SELECT IDS.SESSION_ID, IDS.GROUP_DIGEST, IDS.PRINCIPAL_ID ")
					.append("FROM IDG_SESSIONS IDS ")
					.append("WHERE IDS.KEY_VALUE = ? ")
					.append("AND ")
					/* if EXPIRATION_DATE is null, we substitute a very large value 
					 * to ensure it will still be valid. */
					.append("CASE WHEN IDS.EXPIRATION_DATE IS NULL THEN TO_DATE('2999-01-01','YYYY-MM-DD') ELSE IDS.EXPIRATION_DATE END > ? ")
					.append(l_idleTimeout > 0 ? getSessionIdleTimeoutClause() : "")  //Session idle timeout
					.toString());
			l_stmt.setString(1, p_sessionID);
			l_stmt.setTimestamp(2, ServletUtil.getGMT());
			// Parameter 3 exists only when the idle clause was appended, so a timeout of zero or
			// less checks the expiration date alone.
			if (l_idleTimeout > 0) {											//Session idle timeout
				l_stmt.setLong(3, System.currentTimeMillis());
			}	

			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_stmt,l_rset);
		} catch(SQLException l_sqe) {
			// Close failures are swallowed so that the original SQLException is the one wrapped
			// and thrown.
			try {
				if (l_rset != null) {
					l_rset.close();
				}
				if (l_stmt != null) {
					l_stmt.close();
				}
			} catch (SQLException l_sqe2) {
			}
			throw new InternalException("SessionManagerBaseSql:85", l_sqe);
		}
	}
	
	//FindOurUser
	public JDBCResultSet findOurUser(JDBCConnection p_dbcon, String p_sessionID) throws InternalException{
		// Same session filter as find, but the inner join on PRINCIPAL_ID returns nothing for a
		// session whose principal has no IDG_USERS row; GROUP_DIGEST is selected as both column 9
		// and column 14.
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		long 	l_idleTimeout = Parameters.getSessionIdleTimeoutSeconds();       //Session idle timeout
		try{
			l_stmt = p_dbcon.prepareStatement(
					(new StringBuffer())
					.append("SELECT IDS.SESSION_ID, ")
					.append("IU.DISPLAY_NAME, ")
					.append("IU.HOME_DIRECTORY, ")
					.append("IU.HOME_DIRECTORY_VIRTUAL_SERVER, ")
					.append("IU.DATE_TIME_FORMAT_MASK, ")
					.append("IU.TIMEZONE_ID, ")
					.append("IU.LANGUAGE_CODE, ")
					.append("IU.EMAIL, ")
					.append("IDS.GROUP_DIGEST, ")
					.append("IU.CREATION_DATE, ")
					.append("IU.LAST_UPDATE_DATE, ")
					.append("IU.USERNAME, ")
					.append("IU.USER_SERVER, ")
					.append("IDS.GROUP_DIGEST, ")
					.append("IU.PRINCIPAL_ID, ")
					.append("IU.USER_AUTHENTICATOR ")
					.append("FROM IDG_SESSIONS IDS, IDG_USERS IU ")
					.append("WHERE IDS.PRINCIPAL_ID = IU.PRINCIPAL_ID ")
					.append("AND IDS.KEY_VALUE = ? ")
					.append("AND ")
					/* if EXPIRATION_DATE is null, we substitute a very large value 
					 * to ensure it will still be valid. */
					.append("CASE WHEN IDS.EXPIRATION_DATE IS NULL THEN TO_DATE('2999-01-01 00:00:00','YYYY-MM-DD HH24:MI:SS') ELSE IDS.EXPIRATION_DATE END > ? ")
					.append(l_idleTimeout > 0 ? getSessionIdleTimeoutClause() : "")  //Session idle timeout
					.toString());
			l_stmt.setString(1, p_sessionID);
			l_stmt.setTimestamp(2, ServletUtil.getGMT());
			if (l_idleTimeout > 0) {											//Session idle timeout
				l_stmt.setLong(3, System.currentTimeMillis());
			}

			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_stmt,l_rset);
		} catch(SQLException l_sqe) {
			try {
				if (l_rset != null) {
					l_rset.close();
				}
				if (l_stmt != null) {
					l_stmt.close();
				}
			} catch (SQLException l_sqe2) {
			}
			throw new InternalException("SessionManagerBaseSql:136",l_sqe);
		}
	}
	
	public String getSessionKey(JDBCConnection p_dbcon, String p_principalID,String p_fixGroupDigest) throws InternalException{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		Timestamp l_rightNow = ServletUtil.getGMT();
		long 	l_idleTimeout = Parameters.getSessionIdleTimeoutSeconds();       //Session idle timeout
		try {
			// Unlike find, a NULL EXPIRATION_DATE is not replaced here, so such rows fail
			// "EXPIRATION_DATE > ?" and are never returned.
			l_stmt = p_dbcon.prepareStatement(
					"SELECT KEY_VALUE, GROUP_DIGEST FROM IDG_SESSIONS " + 
					"WHERE PRINCIPAL_ID = ? AND EXPIRATION_DATE > ?"+
					(l_idleTimeout > 0 ? (" "+ getSessionIdleTimeoutClause()) : ""));  //Session idle timeout
			
			((JDBCPreparedStatement)l_stmt).setUTF8String(1,p_principalID);
			l_stmt.setTimestamp(2, l_rightNow);
			if(l_idleTimeout > 0) {																//Session idle timeout
				l_stmt.setLong(3, System.currentTimeMillis());
			}
			
			l_rset = l_stmt.executeQuery();
			JDBCResultSet l_jdbcResultSet = p_dbcon.getJDBCResultSet(l_stmt,l_rset);

			String l_sessionID = null;
			String l_oldGroupDigest = null;
			// Only the first row is read; if the principal has several live sessions, which one is
			// returned depends on the database's row order.
			if (l_jdbcResultSet.next()) {
				l_sessionID = l_jdbcResultSet.getString(1);	
				l_oldGroupDigest = l_jdbcResultSet.getString(2);
			}

			// close stuff now that we rolled outside of the if statement
			l_jdbcResultSet.close();
			l_jdbcResultSet = null;
			// Closed and nulled here so the catch block cannot close them a second time, and so
			// l_stmt can be reused for the update below.
			l_rset.close();
			l_rset = null;
			l_stmt.close();
			l_stmt = null;	

			// if the session is going to go on and live on, and our new digest is different
			// write it
			if( l_sessionID != null && p_fixGroupDigest != null && !p_fixGroupDigest.equals(l_oldGroupDigest) ) {
				// Reached only when a live session was found and the new digest differs from the
				// stored one. For example, stored "A" and new "B" updates; a new null skips; a
				// stored null with a new "B" updates. Every row of the principal is rewritten, not
				// just the one read.
				l_stmt = p_dbcon.prepareStatement("UPDATE IDG_SESSIONS SET GROUP_DIGEST = ? WHERE PRINCIPAL_ID = ? ");
				

				l_stmt.setString(1, p_fixGroupDigest);
				((JDBCPreparedStatement)l_stmt).setUTF8String(2,p_principalID);
			
				l_stmt.execute();
				l_stmt.close();
				l_stmt = null;
			}
		
			return l_sessionID;
			
		} catch (SQLException l_sqe) {
			try{
				if (l_rset != null) {
					l_rset.close();
				}
				if (l_stmt != null) {
					l_stmt.close();
				}
			}catch(SQLException l_sqe2) {}
			
			throw new InternalException("SessionManagerBaseSql:203",l_sqe);
		}
	}

	/**
	 * TIMEOUT_DATE is not written, so it stays NULL and the idle clause treats the row as never
	 * idle until batchUpdateIdleTimeout sets it.
	 */
	public void insertSessionRow(JDBCConnection p_dbcon, int p_sessionInt,String p_principalID, String p_encryptedSessionID, String p_groupDigest) throws InternalException {
		try {
		  PreparedStatement l_stmt = null;
		  try {
		  	Timestamp l_rightNow = ServletUtil.getGMT();
		  	l_stmt = p_dbcon.prepareStatement(
		       "INSERT INTO IDG_SESSIONS (SESSION_ID, PRINCIPAL_ID, LOGIN_DATE, KEY_VALUE, EXPIRATION_DATE, GROUP_DIGEST) VALUES (?, ?, ?, ?, ?, ?) ");
			l_stmt.setInt(1, p_sessionInt);
			((JDBCPreparedStatement)l_stmt).setUTF8String(2,p_principalID);
			l_stmt.setTimestamp(3, l_rightNow);
			l_stmt.setString(4, p_encryptedSessionID);
			long i_sessionTimeout = Parameters.getSessionTimeoutSeconds();
			// The multiplication is done in long because i_sessionTimeout is long. For example, a
			// 1800-second timeout gives an expiry of now plus 1,800,000 ms.
			l_stmt.setTimestamp(5, new Timestamp(l_rightNow.getTime() + (i_sessionTimeout*1000)));
			l_stmt.setString(6, p_groupDigest);
			l_stmt.executeUpdate();
			// Nulled after an explicit close so the finally block does not close the statement
			// again.
			l_stmt.close();
			l_stmt = null;
		  }finally{
		  	if (l_stmt != null) {
		  		l_stmt.close();
		  	}
		  }
		} catch (SQLException l_se) {
			throw new InternalException("SessionManagerBaseSql:197",l_se);
		}	 	   	
	}

	
	public void deleteSessionRow(JDBCConnection p_dbcon, String p_sessionID) throws InternalException {
		try{
			PreparedStatement l_stmt = null;
			try {
		  		l_stmt = p_dbcon.prepareStatement(
		        	"DELETE FROM IDG_SESSIONS WHERE KEY_VALUE = ? ");
		  		l_stmt.setString(1, p_sessionID);
		  		int l_rowCount = l_stmt.executeUpdate();
		
		  		// No matching row is not treated as an error; it is only traced.
		  		if(l_rowCount==0 && XSSLog.m_bBridelinSessionTrace) {
		  			// the session key is not written to the log
		  			XSSLog.log(XSSLog.BRIDELIN_SESSION_TRACE, "SessionManagerBaseSql:212","Zero rows were deleted from IDG_SESSIONS for the given session");
		  		}
			}finally{
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		}catch(SQLException l_se) {
			throw new InternalException("SessionManagerBaseSql:217",l_se);
		}
	}
	
	public void deleteAllSessionRows(JDBCConnection p_dbcon) throws InternalException {
		try{
			PreparedStatement l_stmt = null;
			try {
		  		// No WHERE clause, so every session row of every principal is removed.
		  		l_stmt = p_dbcon.prepareStatement("DELETE FROM IDG_SESSIONS ");
		  		int l_rowCount = l_stmt.executeUpdate();
		
		  		if(XSSLog.m_bBridelinSessionTrace) {
		  			XSSLog.log(XSSLog.BRIDELIN_SESSION_TRACE, "SessionManagerBaseSql:263",(l_rowCount + " rows were deleted from IDG_SESSIONS"));
		  		}
			}finally{
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		}catch(SQLException l_se) {
			throw new InternalException("SessionManagerBaseSql:274",l_se);
		}
	}
	
	//Session idle timeout
	public PreparedStatement getUpdateIdleTimeoutStatement(JDBCConnection p_dbcon) throws InternalException {
		// The returned statement is not closed here; the caller must run its batch and close it.
		PreparedStatement l_stmt = null;
		try{
			l_stmt = p_dbcon.prepareStatement("UPDATE IDG_SESSIONS SET TIMEOUT_DATE = ? WHERE KEY_VALUE = ?");
		}catch(SQLException l_se){
			throw new InternalException("SessionManagerBaseSql:253",l_se);
		}
		return l_stmt;
	}	
	public void batchUpdateIdleTimeout(PreparedStatement p_stmt, long p_expires, String p_sessionID) throws InternalException {
		try {
			// p_expires is an epoch-millisecond value, the same unit that the idle clause compares
			// against System.currentTimeMillis().
			p_stmt.setLong(1, p_expires);
			p_stmt.setString(2, p_sessionID);
			// Only queues the row; nothing reaches the database until the caller executes the
			// batch.
			p_stmt.addBatch();
		} catch (SQLException l_se) {
			throw new InternalException("SessionManagerBaseSql:275",l_se);
		}	
	}
	//session idle timeout
	public String getSessionIdleTimeoutClause() {
			// A NULL TIMEOUT_DATE becomes the largest BIGINT, so it passes "> ?" for any current
			// time. The text starts with AND, so it must follow an existing condition, and its ?
			// is parameter 3 in every query here.
			return "AND CASE WHEN TIMEOUT_DATE IS NULL THEN BIGINT \'9223372036854775807\' ELSE TIMEOUT_DATE END > ?";
	}
	
	//session idle timeout
	public String getRemoveExpiredSessionStatement() {
		// Parameter 1 is the current time in milliseconds and parameter 2 is a timestamp. A row
		// with NULL TIMEOUT_DATE is removed only by the expiration test, and a NULL
		// EXPIRATION_DATE never matches that test.
		return "DELETE FROM IDG_SESSIONS " +
				"WHERE CASE WHEN TIMEOUT_DATE IS NULL "+
				" THEN BIGINT '9223372036854775807' ELSE TIMEOUT_DATE END < ? " +
				"OR "+
				" EXPIRATION_DATE < ? ";//Session idle timeout    
	}
	/******************************************************************************
	 *                       CVS VERSION INFORMATION
	 ******************************************************************************/
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/sql/SessionManagerBaseSql.java,v 42.7 2004/11/12 23:43:02 devuser1 Exp $");

}
