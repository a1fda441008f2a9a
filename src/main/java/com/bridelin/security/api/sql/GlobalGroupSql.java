/*
 * Reads and writes global groups and their memberships in the tables IDG_GLOBAL_GROUPS and
 * IDG_GROUP_MEMBERS, both keyed by principal ID, over a connection the caller supplies. Write
 * methods execute one statement, commit, and then pass through jdbcCleanup in a finally block,
 * which closes the statement and rolls back any uncommitted work, so a write that throws before
 * its commit keeps none of its changes. Read methods instead return a JDBCResultSet built from the
 * still-open statement and result set, and clean up only when an SQLException occurs. String
 * values are bound through JDBCPreparedStatement.setUTF8String, so the connection's
 * prepareStatement must yield that type.
 */
package com.bridelin.security.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.security.api.WFSSecurityException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Holds no instance state, so one instance can serve calls on any number of connections.
 */
public class GlobalGroupSql
	{

	public void create (JDBCConnection p_dbcon,
							 String p_principalID,
							 String p_name,
							 int p_serverID,
							 String p_description,
							 String p_creator,
							 Timestamp p_creationDate
							 )
		throws DuplicatePrincipalException, WFSSecurityException
		{
		PreparedStatement l_stmt = null;

		//insert only if no group of this name exists on the server
		try
			{
			// INSERT ... SELECT from BRIDELIN_DUAL adds a row only when no group with this name
			// exists on the same virtual server, so the duplicate check and the insert are one
			// statement.
			String l_sql = "INSERT INTO IDG_GLOBAL_GROUPS " +
						   "(PRINCIPAL_ID, GROUP_NAME, VIRTUAL_SERVER, DESCRIPTION, CREATION_DATE, CREATED_BY) " +
						   "SELECT ?, ?, ?, ?, ?, ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT 1 FROM IDG_GLOBAL_GROUPS " +
						   "                   WHERE GROUP_NAME = ? AND VIRTUAL_SERVER = ?)";

			l_stmt = p_dbcon.prepareStatement(l_sql);
			((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
			((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_name);
			l_stmt.setInt(3, p_serverID);
			((JDBCPreparedStatement)l_stmt).setUTF8String(4, p_description);
			l_stmt.setTimestamp(5, p_creationDate);
			((JDBCPreparedStatement)l_stmt).setUTF8String(6, p_creator);
			((JDBCPreparedStatement)l_stmt).setUTF8String(7, p_name);
			// Parameters 7 and 8 repeat the name and server for the subquery; uniqueness is
			// checked by name and server only, not by principal ID.
			l_stmt.setInt(8, p_serverID);
			
			
			// Example: if a group named Sales already exists on server 3, the NOT EXISTS condition
			// is false, the SELECT yields no row, executeUpdate returns 0, and the call ends in
			// DuplicatePrincipalException.
			int l_count = l_stmt.executeUpdate();

			if (l_count != 1)
				{
				// The exception leaves before the commit; the finally block still closes the
				// statement and rolls back.
				throw new DuplicatePrincipalException(p_principalID, "GlobalGroupSql:60");
				}

			p_dbcon.commit();
			}
 		catch(SQLException l_sqe)
			{
			// SQL failures are reported as WFSSecurityException with the SQLException as cause.
			throw new WFSSecurityException("GlobalGroupSql:79", l_sqe);
			}
		finally
			{
			jdbcCleanup(p_dbcon, l_stmt, null);        
			}
		}

	/**
	 * Finds the global group with the given principal ID.
	 *
	 * @param: p_dbcon
	 * @param: p_principalID
	 */
	public JDBCResultSet find(JDBCConnection p_dbcon, String p_principalID)	throws InternalException {
		//select from global groups
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
			{
			l_stmt = p_dbcon.prepareStatement("SELECT PRINCIPAL_ID, GROUP_NAME, VIRTUAL_SERVER, DESCRIPTION FROM IDG_GLOBAL_GROUPS WHERE PRINCIPAL_ID = ? ");
			((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
			l_rset = l_stmt.executeQuery();

			// On success the statement and result set are not closed here; both are handed to
			// getJDBCResultSet and reach the caller through its return value.
			return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
			}  
		catch(SQLException l_sqe)  
			{
			// Cleanup runs only on failure, since a successful return leaves the cursor open for
			// the caller; the rollback here also discards any uncommitted work on p_dbcon.
			jdbcCleanup(p_dbcon, l_stmt, l_rset);        
            throw new InternalException("GlobalGroupSql:123", l_sqe);
			}
		}

	/**
	 * Searches the global groups of a virtual server by name and description.
	 *
	 * @param: p_dbcon
	 * @param: p_nameCriteria
	 * @param: p_descCriteria
	 * @param: p_serverID
	 * @param: p_maxResults
	 */
	public JDBCResultSet search(JDBCConnection p_dbcon, String p_nameCriteria, String p_descCriteria, int p_serverID, int p_maxResults)	throws InternalException {
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
			{
			
			// looks through global groups matching both name and description
			String l_sql = "SELECT PRINCIPAL_ID, GROUP_NAME, DESCRIPTION FROM IDG_GLOBAL_GROUPS " +
					 "WHERE LOWER(GROUP_NAME) LIKE ? " +
					 "AND LOWER(DESCRIPTION) LIKE ? " +
					 "AND VIRTUAL_SERVER = ? " +
					 "ORDER BY GROUP_NAME ";

			//p_maxResults of -1 means that there are no limits of number of results
			if (p_maxResults != -1)
				{
				// Example: p_maxResults 50 appends " LIMIT 50 " after the ORDER BY, so at most the
				// first 50 groups by name come back.
				l_sql = l_sql + " LIMIT " + p_maxResults + " ";
				}

				// Both criteria are lowercased to match LOWER() on the columns, making the match
				// case-insensitive; they are LIKE patterns, so any % wildcard comes from the
				// caller, and a null criterion throws NullPointerException. A group whose
				// DESCRIPTION is NULL never matches, because LOWER(NULL) LIKE ? is not true.
				l_stmt = p_dbcon.prepareStatement(l_sql);
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_nameCriteria.toLowerCase());
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_descCriteria.toLowerCase());
				l_stmt.setInt(3, p_serverID);
			
			l_rset = l_stmt.executeQuery();
			return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
			}
		catch(SQLException l_sqe)  
			{
			jdbcCleanup(p_dbcon, l_stmt, l_rset);        
            throw new InternalException("GlobalGroupSql:123", l_sqe);
			}
		}


	/**
	 * gets a list of <virtual server name>  corresponding to virtual servers with global
	 * groups that should be searchable
	 * @param p_dbcon
	 * @throws InternalException 
	 */
	public JDBCResultSet getSearchableGlobalGroupLocations(JDBCConnection p_dbcon)	throws InternalException {

		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
			{
			// The join with DISTINCT lists each server name once however many groups it has;
			// servers with no global groups do not appear.
			String l_sql = "SELECT DISTINCT NAME FROM XY_VIRTUAL_SERVERS XVS, IDG_GLOBAL_GROUPS IDG " +
			"WHERE XVS.ID = IDG.VIRTUAL_SERVER " ;
			
			l_stmt = p_dbcon.prepareStatement(l_sql);
			l_rset = l_stmt.executeQuery();
			return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
			}
		catch(SQLException l_sqe)  
			{
			jdbcCleanup(p_dbcon, l_stmt, l_rset);        
            throw new InternalException("GlobalGroupSql:138", l_sqe);
			}
	
	}

	public JDBCResultSet getMembers(JDBCConnection p_dbcon, String p_groupPrincipalID) throws InternalException {
		
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
			{
			// Returns only member IDs, ordered; a group with no members or an unknown group ID
			// yields an empty result rather than an error.
			String l_sql = "SELECT MEMBER_PRINCIPAL_ID " +
						   "FROM IDG_GROUP_MEMBERS " +
							"WHERE GROUP_PRINCIPAL_ID = ? " +
							"ORDER BY MEMBER_PRINCIPAL_ID ";

				l_stmt = p_dbcon.prepareStatement(l_sql);
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_groupPrincipalID);
			
			l_rset = l_stmt.executeQuery();
			return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
			}
		catch(SQLException l_sqe)  
			{
			jdbcCleanup(p_dbcon, l_stmt, l_rset);        
            throw new InternalException("GlobalGroupSql:210", l_sqe);
			}		
		}

	public void setDescription(JDBCConnection p_dbcon, String p_principalID, String p_newDescription)
			throws InternalException {
		PreparedStatement l_stmt = null;
		try
			{
			l_stmt = p_dbcon.prepareStatement(
				"UPDATE IDG_GLOBAL_GROUPS SET DESCRIPTION = ? WHERE PRINCIPAL_ID = ? ");
			((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_newDescription);
			((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);

			// The update count is not checked, so an unknown principal ID changes nothing and
			// raises no error.
			l_stmt.executeUpdate();
			p_dbcon.commit();
			}
 		catch(SQLException l_sqe)
			{
			throw new InternalException("GlobalGroupSql:245", l_sqe);
			}
		finally
			{
			jdbcCleanup(p_dbcon, l_stmt, null);
			}		
		}	

	/**
	 * Deletes the group's memberships and then the group itself.
	 */
	public void delete(JDBCConnection p_dbcon, String p_principalID) throws InternalException {
		PreparedStatement l_stmt = null;
		try
			{
			// Memberships go first and the group row second, so no IDG_GROUP_MEMBERS row is left
			// pointing at a removed group; both parameters are the same principal ID and one
			// commit covers both deletes.
			l_stmt = p_dbcon.prepareStatement(
											  " DELETE FROM IDG_GROUP_MEMBERS " +
											  " WHERE GROUP_PRINCIPAL_ID = ?; " +
											  " DELETE FROM IDG_GLOBAL_GROUPS " +
											  " WHERE PRINCIPAL_ID = ?;");
			((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
			((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);
			
			l_stmt.executeUpdate();
			p_dbcon.commit();
			}
 		catch(SQLException l_sqe)
			{
			throw new InternalException("GlobalGroupSql:277", l_sqe);
			}
		finally
			{
			jdbcCleanup(p_dbcon, l_stmt, null);        
			}	
		
		}

	public void addMember(JDBCConnection p_dbcon,
							 String p_groupPrincipalID,
							 String p_memberPrincipalID,
							 String p_creator,
							 Timestamp p_creationDate
							 )
		throws DuplicatePrincipalException, WFSSecurityException
		{
		PreparedStatement l_stmt = null;

//		insert only if the member is not already in the group
		try
			{
			// Same INSERT ... SELECT pattern as create: the row is added only when this
			// group/member pair is absent, so a repeat call inserts nothing.
			String l_sql = "INSERT INTO IDG_GROUP_MEMBERS " +
						   "(GROUP_PRINCIPAL_ID, MEMBER_PRINCIPAL_ID, CREATED_BY, CREATION_DATE) " +
						   "SELECT ?, ?, ?, ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT 1 FROM IDG_GROUP_MEMBERS " +
						   "                   WHERE GROUP_PRINCIPAL_ID = ? " +
						   "                   AND MEMBER_PRINCIPAL_ID = ?)";

			l_stmt = p_dbcon.prepareStatement(l_sql);
			((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_groupPrincipalID);
			((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_memberPrincipalID);
			((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_creator);
			l_stmt.setTimestamp(4, p_creationDate);
			((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_groupPrincipalID);
			((JDBCPreparedStatement)l_stmt).setUTF8String(6, p_memberPrincipalID);
			
			int l_count = l_stmt.executeUpdate();

			// A count of 0 means the pair already existed; the exception skips the commit and the
			// finally cleanup rolls back.
			if (l_count != 1)
				{
				throw new DuplicatePrincipalException(p_memberPrincipalID, "GlobalGroupSql:240 Attempting to add duplicate member to group "+p_groupPrincipalID);
				}

			p_dbcon.commit();
			}
 		catch(SQLException l_sqe)
			{
			throw new WFSSecurityException("GlobalGroupSql:324", l_sqe);
			}
		finally
			{
			jdbcCleanup(p_dbcon, l_stmt, null);
			}		

		}


	public void removeMember(JDBCConnection p_dbcon, String p_groupPrincipalID, String p_memberPrincipalID)
			throws InternalException {
		PreparedStatement l_stmt = null;
		try
			{
		
			String l_sql = "DELETE FROM IDG_GROUP_MEMBERS " +
			"WHERE GROUP_PRINCIPAL_ID = ? AND MEMBER_PRINCIPAL_ID = ? ";
			
			l_stmt = p_dbcon.prepareStatement(l_sql);
			((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_groupPrincipalID);
			((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_memberPrincipalID);
			// No count check: removing a member that is not in the group changes nothing and
			// raises no error.
			l_stmt.executeUpdate();
			p_dbcon.commit();
			}
 		catch(SQLException l_sqe)
			{
			throw new InternalException("GlobalGroupSql:356", l_sqe);
			}
		finally
			{
			jdbcCleanup(p_dbcon, l_stmt, null);
			}		

		}
	
	/**
	 * Helper for closing SQL objects and rolling back the connection.
	 * SQL errors during cleanup are ignored.
	 */
	protected void jdbcCleanup(Connection p_dbcon, PreparedStatement p_stmt, ResultSet p_rset)
		{
		// Closes the result set before its statement, then rolls back; in the write methods this
		// also runs after a successful commit, where the rollback has nothing left to undo.
		try
		{
			if (p_rset != null) p_rset.close();
			if (p_stmt != null) p_stmt.close();
			p_dbcon.rollback();
		}
		catch(SQLException l_sqe){}
	}	
	

	//---------------------------------------------------------------
	// Fields
	//---------------------------------------------------------------

	/** RCS Version String */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/sql/GlobalGroupSql.java,v 42.2 2004/04/06 11:02:37 devuser3 Exp $");

   
	}
