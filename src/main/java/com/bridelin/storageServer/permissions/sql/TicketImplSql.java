/*
 * Stores, consumes and looks up rows of the XYF_TICKETS table through a JDBCConnection supplied by
 * the caller. addTicket inserts a row, useTicket adds one to its visit count, and deleteTicket and
 * deleteExpiredTickets remove rows. The two find methods return an open JDBCResultSet. Paths are
 * bound with setUTF8String, which needs the connection's statements to be JDBCPreparedStatement.
 * Every SQLException is rethrown as InternalException.
 */
package com.bridelin.storageServer.permissions.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TicketImplSql
{
	public void addTicket(JDBCConnection p_dbcon, String p_ticketID, int p_virtualServer, String p_file, int p_ownerPrincipalID, boolean p_readable, boolean p_writeable, Timestamp p_expires, int p_visitsValid, int p_visitsUsed) throws InternalException	
	{
		PreparedStatement l_stmt = null;

		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_TICKETS (TICKET_ID, TARGET_SERVER, TARGET_PATH, OWNER_PRINCIPAL_ID,  READ_FLAG, WRITE_FLAG, EXPIRATION, VISITS_VALID, VISITS_USED) VALUES  (?, ?, ?, ?, ?, ?, ?, ?, ?)");
				l_stmt.setString(1, p_ticketID);
				l_stmt.setInt(2, p_virtualServer);
				((JDBCPreparedStatement) l_stmt).setUTF8String(3, p_file);
				l_stmt.setInt(4, p_ownerPrincipalID);

				// Read and write flags are stored as "Y"/"N".
				if (p_readable) l_stmt.setString(5, "Y");
				else l_stmt.setString(5, "N");

				if (p_writeable) l_stmt.setString(6, "Y");
				else l_stmt.setString(6, "N");

				l_stmt.setTimestamp(7, p_expires);
				// p_visitsValid may be Ticket.NO_VISIT_LIMIT (-1); the delete query below treats
				// that as unlimited.
				l_stmt.setInt(8, p_visitsValid);
				l_stmt.setInt(9, p_visitsUsed);

				l_stmt.execute();
			}
			finally
			{
				if (l_stmt != null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("TicketImplSql:10", l_sqe);
		}
	}


	public void deleteExpiredTickets(JDBCConnection p_dbcon) throws InternalException
	{
		// Taken from the JVM clock, not the database clock, so both clocks must agree for expiry
		// to be accurate.
		Timestamp l_now = new Timestamp(System.currentTimeMillis());

		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// Example: VALID 3 with USED 3 is deleted, VALID -1 with USED 50 is kept by the
				// first clause, and any EXPIRATION before now is deleted. A NULL EXPIRATION
				// compares as unknown, so such a row goes only by visit count.
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_TICKETS WHERE (VISITS_USED >= VISITS_VALID AND VISITS_VALID > -1) OR       (EXPIRATION < ?)");
				l_stmt.setTimestamp(1, l_now);
				l_stmt.execute();
			}
			finally
			{
				if (l_stmt != null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("TicketImplSql:103", l_sqe);
		}
	}


	public void deleteTicket(JDBCConnection p_dbcon, String p_ticketID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_TICKETS WHERE TICKET_ID = ?");
				l_stmt.setString(1, p_ticketID);
				l_stmt.execute();
			}
			finally
			{
				if (l_stmt != null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("TicketImplSql:124", l_sqe);
		}
	}


	public void useTicket(JDBCConnection p_dbcon, String p_ticketID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_TICKETS SET VISITS_USED = VISITS_USED + 1 WHERE TICKET_ID = ?");
				l_stmt.setString(1, p_ticketID);

				// The row count is ignored, so an unknown ticket ID leaves the table unchanged and
				// raises no error. The limit is not checked here; a row only gets removed when
				// deleteExpiredTickets runs.
				l_stmt.executeUpdate();
			}
			finally
			{
				if (l_stmt != null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("TicketImplSql:149", l_sqe);
		}
	}


	/**
	 * Matches on ticket ID, server and path together, so a valid ID used against another path
	 * returns no rows.
	 */
	public JDBCResultSet find(JDBCConnection p_dbcon, String p_ticketID, int p_vServer, String p_path) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			l_stmt = p_dbcon.prepareStatement("SELECT TICKET_ID, TARGET_SERVER, TARGET_PATH, OWNER_PRINCIPAL_ID,   READ_FLAG, WRITE_FLAG, EXPIRATION, VISITS_VALID, VISITS_USED FROM XYF_TICKETS WHERE TICKET_ID = ? AND TARGET_SERVER = ? AND TARGET_PATH = ?");
			l_stmt.setString(1, p_ticketID);
			l_stmt.setInt(2, p_vServer);
			((JDBCPreparedStatement) l_stmt).setUTF8String(3, p_path);

			l_rset = l_stmt.executeQuery();
			// On success the statement and result set stay open and are handed to the
			// JDBCResultSet wrapper; they are closed here only on failure.
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		}
		catch (SQLException l_sqe)
		{
			try
			{
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			}
			catch (SQLException l_sqe2) {}

			throw new InternalException("TicketImplSql:178", l_sqe);
		}
	}


	/**
	 * A negative p_ownerPrincipalID drops the owner filter. With -1 the query binds only server
	 * and path and returns tickets of every owner; with 7 it also binds OWNER_PRINCIPAL_ID = 7.
	 */
	public JDBCResultSet find(JDBCConnection p_dbcon, int p_serverID, String p_path, int p_ownerPrincipalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			String l_query = "SELECT TICKET_ID, TARGET_SERVER, TARGET_PATH, OWNER_PRINCIPAL_ID,   READ_FLAG, WRITE_FLAG, EXPIRATION, VISITS_VALID, VISITS_USED FROM XYF_TICKETS WHERE TARGET_SERVER = ? AND TARGET_PATH = ?";

			if (p_ownerPrincipalID >= 0)
			{
				l_query+=" AND OWNER_PRINCIPAL_ID = ?";
			}

			l_stmt = p_dbcon.prepareStatement(l_query);
			l_stmt.setInt(1, p_serverID);
			((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_path);

			// Must test the same condition as the query builder above, or the number of bound
			// values would not match the placeholders.
			if (p_ownerPrincipalID >= 0)
			{
				l_stmt.setInt(3, p_ownerPrincipalID);
			}

			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		}
		catch (SQLException l_sqe)
		{
			try
			{
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			}
			catch (SQLException l_sqe2) {}

			throw new InternalException("TicketImplSql:210", l_sqe);
		}
	}


	/**
	 * Same one-time version registration as in AccessControlEntryImplSql.
	 */
	private static final String RCSVersion =ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/permissions/sql/TicketImplSql.java,v 42.0 2003/12/05 01:58:33 devuser Exp $"); 	
}
