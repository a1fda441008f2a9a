package com.bridelin.util.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * Stores and reads digest-authentication nonces in XY_NONCES. Each row is keyed by the client IP
 * address together with the nonce value.
 */
public class DigestAuthenticatorSql
{
	/**
	 * Valid time interval from nonce time in miliseconds - set to 2 minutes
	 */
	public static final long TIME_INTERVAL = 120000;
	
	/**
	 * Age out interval for nonces - set to 2 minutes
	 */
	public static final long AGE_OUT_INTERVAL = 120000;
	
	/**
	 * Retrieves the time associated with a nonce from the defined IP Address
	 * 
	 * @param p_req HttpServletRequest
	 * @param p_nonce String nonce to look up
	 * @param p_dbcon JDBCConnection
	 * @return long nonce time in milliseconds, or -1 if the nonce is not found
	 * @throws InternalException
	 */
	public long getNonceTime(HttpServletRequest p_req, String p_nonce, JDBCConnection p_dbcon) throws InternalException
	{
		// The lookup is bound to the caller's remote address. A nonce stored for one IP is not
		// found from another, and -1 is returned.
		String l_ipaddress = p_req.getRemoteAddr();
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("SELECT NONCE_TIME FROM XY_NONCES WHERE IPADDRESS = ? AND NONCE = ?");
				l_stmt.setString(1,l_ipaddress);
				l_stmt.setString(2,p_nonce);
				l_rset = l_stmt.executeQuery();
				
				// Only the first matching row is read. If the same IP and nonce were stored twice,
				// which time comes back depends on the database.
				if (l_rset.next()) { return l_rset.getLong(1); }
				else {return -1; }
			}
			finally
			{
				// Closed in reverse order of opening; this runs on both the found and not-found
				// return paths.
				if (l_rset != null) { l_rset.close(); }
				if (l_stmt != null) { l_stmt.close(); }
			}
		}
		catch (SQLException l_sqe)
		{
			// Any SQL failure is rethrown as InternalException with a fixed location code.
			throw new InternalException("DigestAuthenticatorSql:10",l_sqe);
		}
	}

	/**
	 * Stores a nonce for the defined IP Address, also removes any nonces older than
	 * TIME_INTERVAL + AGE_OUT_INTERVAL.
	 * 
	 * @param p_timestamp	long time of nonce creation in milliseconds
	 * @param p_ipaddress String IP Address to which the nonce is bound
	 * @param p_nonce String nonce to be stored
	 * @param p_dbcon JDBCConnection
	 * @throws InternalException
	 */
	public void setNonce(long p_timestamp, String p_ipaddress, String p_nonce, JDBCConnection p_dbcon) throws InternalException
	{
		PreparedStatement l_stmt = null;
		// Age-out is measured from the server's current GMT time, not from p_timestamp.
		long l_currenttime = ServletUtil.getGMT().getTime();
		
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_NONCES (NONCE_TIME, IPADDRESS, NONCE) VALUES (?, ?, ?); "+
				"DELETE FROM XY_NONCES WHERE (? - NONCE_TIME) > ?");
				l_stmt.setLong(1,p_timestamp);
				l_stmt.setString(2,p_ipaddress);
				l_stmt.setString(3,p_nonce);
				l_stmt.setLong(4,l_currenttime);
				// Rows whose NONCE_TIME is more than 240000 ms (120000 + 120000, four minutes)
				// before now are deleted. The delete runs after the insert, so a p_timestamp
				// already older than that removes the row just added.
				l_stmt.setLong(5,(TIME_INTERVAL+AGE_OUT_INTERVAL));
				l_stmt.execute();
				l_stmt.close();
			}
			finally
			{
				if (l_stmt != null) { l_stmt.close(); }
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("DigestAuthenticatorSql:20",l_sqe);
		}
	}
	
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/api/sql/DigestAuthenticatorSql.java,v 42.0 2003/12/05 01:58:37 jdoe Exp $");
}
