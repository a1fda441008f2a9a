package com.bridelin.storageServer.admin.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.util.api.ServletUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * 
 * SQL for bandwidth quota administration
 *
 */
public class BandwidthAdministratorSql
{
	/**
	 * Gets the ResultSet of the bandwidth quota assigned to a given directory so the BandwidthAdministrator can track bandwidth quotas for directories.
	 *
	 * @param p_dbcon <code>JDBCConnection</code> to perform the transaction.
	 * @param p_dir Directory path of bandwidth quota.
	 * @param p_virtualServerID int virtualServerID of the directory
	 * @return The results of running the query
	 * @throws <code>InternalException</code> If an error occurs.
	 */
	public JDBCResultSet getAssignedBandwidthQuota(JDBCConnection p_dbcon, String p_dir, int p_virtualServerID)
			throws InternalException
	{
		// The caller must close the returned JDBCResultSet. It is closed here only when the query
		// fails.
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			l_stmt = p_dbcon.prepareStatement(
				"SELECT BANDWIDTH_QUOTA FROM XYF_BANDWIDTH_USAGE "
				+ "WHERE DIRECTORY = ? AND DIRECTORY_VIRTUAL_SERVER = ?");
			((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_dir);
			l_stmt.setInt(2, p_virtualServerID);
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		}
		catch(SQLException l_sqe)
		{
			try
			{
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			}
			catch(SQLException l_sqe2) {}
			throw new InternalException("BandwidthAdministratorSql:64", l_sqe);
		}
	}

	
	/**
	 * Finds the most specific bandwidth quota applicable to the requested top-level folder, sub-level folder and directory
	 * The sub-level folder is the first subfolder of the top-level folder included in the requested directory path
	 * @param p_dbcon  <code>JDBCConnection</code> to perform the transaction.
	 * @param p_tlDir String - path up to root level of the file system (no trailing /) e.g. /home
	 * @param p_slDir - first folder that comes after p_tlDir in the requested path if it is longer than p_tlDir
	 * @param p_dir Directory to apply quota to
	 * @param p_virtualServerID  int virtualServerID of the directory
	 * @return The results of running the query.
	 * @throws <code>InternalException</code> If an error occurs.
 	 */
	public JDBCResultSet getApplicableBandwidthQuota(JDBCConnection p_dbcon, String p_tlDir, String p_slDir, String p_dir, int p_virtualServerID)
			throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			// Collects candidate rows for the top-level folder, the sub-level folder, the exact
			// directory, folders lying strictly between sub-level folder and directory, and the
			// root '/'. It returns the quota of the one with the largest BANDWIDTH_ID. Because
			// generateBandwidthID puts the directory level in the integer part, a deeper folder
			// always wins: level 3 gives 3.xxx, which beats any level 2 value of 2.xxx. With no
			// candidate at all, MAX is NULL and no row is returned. The root branch matches '/' on
			// every virtual server.
			l_stmt = p_dbcon.prepareStatement(
				"SELECT BANDWIDTH_QUOTA " + 
				" FROM XYF_BANDWIDTH_USAGE " + 
				" WHERE BANDWIDTH_ID = (SELECT MAX(BANDWIDTH_ID) FROM " + 
				" (SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " + // top level folder (/test)
				" UNION ALL" + 
				" SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " + // first sub-level folder (/test/mygco)
				" UNION ALL" + 
				" SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " +  // most specific folder (/test/mygco/std)
				" UNION ALL" + 
				" SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY LIKE ? || '/%' AND ? LIKE DIRECTORY || '/%' AND DIRECTORY_VIRTUAL_SERVER=? " + // folders between the sub-level folder and the requested directory
				" UNION ALL" + 
				" SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY='/') AS BWID)" // root level quota (shared by all objects)
				);
			((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_tlDir);
			l_stmt.setInt(2, p_virtualServerID);
			((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_slDir);
			l_stmt.setInt(4, p_virtualServerID);
			((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_dir);
			l_stmt.setInt(6, p_virtualServerID);
			((JDBCPreparedStatement)l_stmt).setUTF8String(7, p_slDir);
			((JDBCPreparedStatement)l_stmt).setUTF8String(8, p_dir);
			// Placeholders are bound strictly in query order. The last one is the virtual server
			// of the in-between branch; the root branch has none.
			l_stmt.setInt(9, p_virtualServerID);
			
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		}
		catch(SQLException l_sqe)
		{
			try
			{
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			}
			catch(SQLException l_sqe2) {}
			throw new InternalException("BandwidthAdministratorSql:106", l_sqe);
		}
	}
	
	
	/**
	 * Sets/Modifies a bandwidth quota for the given directory
	 *
	 * @param p_dbcon  <code>JDBCConnection</code> to perform the transaction.
	 * @param p_directory Directory of the quota
	 * @param p_virtualServer The virtual server ID of the quota
	 * @param p_bandwidthQuota the bandwidth quota
	 * @param p_directoryLevel The quota directory level
	 * @throws <code>InternalException</code> if an error occurs
	 */
	public void setBandwidthQuota(JDBCConnection p_dbcon, String p_directory, int p_virtualServer,
			long p_bandwidthQuota, int p_directoryLevel) throws InternalException
	{
		// Only the quota of an existing row is updated. Its BANDWIDTH_ID and usage counters are
		// kept, so p_directoryLevel matters only when a new row is inserted.
		PreparedStatement l_stmt = null;
		boolean l_done = false;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BANDWIDTH_USAGE "
							+ " SET BANDWIDTH_QUOTA = ? "
							+ " WHERE DIRECTORY = ? AND DIRECTORY_VIRTUAL_SERVER = ?");
				l_stmt.setLong(1, p_bandwidthQuota);
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_directory);
				l_stmt.setInt(3, p_virtualServer);
				int l_rowCount = l_stmt.executeUpdate();
				// Any matched row counts as done. Only when none matched is a new row inserted.
				if (l_rowCount >= 1)
					l_done = true;
			}
			finally
			{
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("BandwidthAdministratorSql:134", l_se);
		}
		if (!l_done)
		{
			try
			{
				try
				{
					// Both period and total start at the same moment, and both byte counters start
					// at 0.
					Timestamp l_rightNow = ServletUtil.getGMT();
					BigDecimal l_bandwidthID = generateBandwidthID(p_directoryLevel);
					l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_BANDWIDTH_USAGE "
							+ "(DIRECTORY, DIRECTORY_VIRTUAL_SERVER, PERIOD_START, BYTES_THIS_PERIOD, TOTAL_START, BYTES_TOTAL, BANDWIDTH_QUOTA, BANDWIDTH_ID) "
							+ "VALUES (?,?,?,0,?,0,?,?)");
					((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_directory);
					l_stmt.setInt(2, p_virtualServer);
					l_stmt.setTimestamp(3, l_rightNow);
					l_stmt.setTimestamp(4, l_rightNow);
					l_stmt.setLong(5, p_bandwidthQuota);
					l_stmt.setBigDecimal(6, l_bandwidthID);
					l_stmt.executeUpdate();
				}
				finally
				{
					if (l_stmt != null)
						l_stmt.close();
				}
			}
			catch(SQLException l_se)
			{
				throw new InternalException("BandwidthAdministratorSql:160", l_se);
			}
		}
	}

	
	/**
	 * Removes the bandwidth usage record for the given directory
	 *
	 * @param p_dbcon  <code>JDBCConnection</code> to perform the transaction.
	 * @param p_directory Directory of the quota
	 * @param p_virtualServer The virtual server ID of the quota
	 * @throws <code>InternalException</code> if an error occurs
	 */
	public void removeBandwidthUsage(JDBCConnection p_dbcon, String p_directory, int p_virtualServer)
			throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				ServletUtil.getGMT();
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY = ?"
						+ " AND DIRECTORY_VIRTUAL_SERVER = ?");
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_directory);
				l_stmt.setInt(2, p_virtualServer);
				l_stmt.executeUpdate();
			}
			finally
			{
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("BandwidthAdministratorSql:117", l_se);
		}
	}

	
	/**
	 * Generate a unique BigDecimal bandwidth ID
	 * @param p_level directory path depth for the quota
	 * @return BigDecimal bandwidth ID
	 * @throws <code>InternalException</code> if an error occurs
	 */
	private static BigDecimal generateBandwidthID(int p_level) throws InternalException
	{
		// The level forms the integer part, so IDs order by depth first. For example, level 3 with
		// next value 42 gives 3.421. The trailing 1 means the fraction never ends in 0, so 4 and
		// 40 give 2.41 and 2.401 rather than 2.4 and 2.40, which compare equal as numbers.
		int l_nextID = SequenceGenerator.getNextval("xyf_bandwidth_usage");
		BigDecimal l_id = new BigDecimal(p_level + "." + l_nextID + "1"); // level, a dot, the next sequence value and a trailing 1
		return l_id;
	}
		
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/sql/BandwidthAdministratorSql.java,v 1.5 2004/04/16 18:11:57 devuser2 Exp $");
}
