package com.bridelin.storageServer.admin.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Contains SQL necessary for server admin to do its work.
 */
public class AdminSql
{

	public AdminSql()
	{
	}
	
	/**
	* Gets the name of the group with the given name, if it exists.
	*
	* @param <code>p_dbcon</code> Db connection to work with
	* @param <code>p_name</code> the name of the group to match up to
	* @return jdbcresultset to process results with (group_name)
	* @exception InternalException 
	*/
    public JDBCResultSet getServerGroup(JDBCConnection p_dbcon, String p_name) throws InternalException
    {
        PreparedStatement 	l_stmt		= null;
        ResultSet	   	   	l_rset		= null;
        
        try
        {
            // The match is exact. A group that does not exist gives an empty result, not an error.
            l_stmt = p_dbcon.prepareStatement(
          		"SELECT GROUP_NAME FROM XY_SERVER_GROUPS WHERE GROUP_NAME = ? "
           	);
            l_stmt.setString(1, p_name);
            
            l_rset = l_stmt.executeQuery();

            // On success the statement and result set are handed over open. The caller must close
            // the returned JDBCResultSet.
            return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
        }
        catch (SQLException l_sqe)
        {
			// Only on failure is anything closed here. Close errors are dropped so the original
			// SQLException is the one reported.
			try
			{
	        	if (l_rset != null)
	        		l_rset.close();
	        	if (l_stmt != null)
	            	l_stmt.close();
			}
			catch (SQLException l_sqe2) {}
            throw new InternalException("AdminSql:5", l_sqe);
        }
    }
    
	/**
	* Gets the names of all groups.
	*
	* @param <code>p_dbcon</code> Db connection to work with
	* @return jdbcresultset to process results with (group_name)
	* @exception InternalException 
	*/
    public JDBCResultSet getServerGroups(JDBCConnection p_dbcon) throws InternalException
    {
        PreparedStatement 	l_stmt		= null;
        ResultSet	   	   	l_rset		= null;
        
        try
        {
            // Group names come back in ascending order.
            l_stmt = p_dbcon.prepareStatement(
          		"SELECT GROUP_NAME FROM XY_SERVER_GROUPS ORDER BY GROUP_NAME"
           	);
            l_rset = l_stmt.executeQuery();

            // The caller owns and must close the returned result, as in getServerGroup.
            return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
        }
        catch (SQLException l_sqe)
        {
			try
			{
	        	if (l_rset != null)
	        		l_rset.close();
	        	if (l_stmt != null)
	            	l_stmt.close();
			}
			catch (SQLException l_sqe2) {}
            throw new InternalException("AdminSql:10", l_sqe);
        }
    }
    
	/**
	* Gets the parameters associated with a particular group.
	*
	* @param <code>p_dbcon</code> Db connection to work with
	* @param <code>p_groupName</code> the name of the group
	* @return jdbcresultset to process results with (parameter_name, value, overrideable)
	* @exception InternalException 
	*/
    public JDBCResultSet getServerParameters(JDBCConnection p_dbcon, String p_groupName) throws InternalException
    {
        PreparedStatement 	l_stmt		= null;
        ResultSet	   	   	l_rset		= null;
        
        try
        {
            // Rows are ordered by parameter name. An unknown group gives an empty result rather
            // than an exception.
            l_stmt = p_dbcon.prepareStatement(
          		"SELECT PARAMETER_NAME, VALUE, OVERRIDEABLE FROM XY_SERVER_GROUP_PARAMETERS " +
          			"WHERE GROUP_NAME = ? ORDER BY PARAMETER_NAME "
           	);
            l_stmt.setString(1, p_groupName);
            l_rset = l_stmt.executeQuery();

            // The caller owns and must close the returned result.
            return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
        }
        catch (SQLException l_sqe)
        {
			try
			{
	        	if (l_rset != null)
	        		l_rset.close();
	        	if (l_stmt != null)
	            	l_stmt.close();
			}
			catch (SQLException l_sqe2) {}
            throw new InternalException("AdminSql:20", l_sqe);
        }
    }

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/sql/AdminSql.java,v 42.0 2003/12/05 01:58:28 devuser1 Exp $");
}
