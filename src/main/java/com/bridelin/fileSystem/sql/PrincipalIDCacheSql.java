/*
 * Maps between external principal ID strings and internal integer IDs through
 * XYF_PRINCIPAL_LOOKUPS. Two queries look up either side from the other, and an insert records a
 * new pair. The lookups return their open statement and result set wrapped as a JDBCResultSet for
 * the caller to read, while the insert closes its own statement. Each method turns an SQLException
 * into an InternalException.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PrincipalIDCacheSql
{	
	public JDBCResultSet getInternalPrincipalID(JDBCConnection p_dbcon, String p_principalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try 
		{
			// The string ID is bound with setUTF8String, which needs the statement cast to
			// JDBCPreparedStatement. The cast throws ClassCastException if the connection returns
			// another type.
			l_stmt = p_dbcon.prepareStatement("SELECT INTERNAL_PRINCIPAL_ID "
							+"FROM XYF_PRINCIPAL_LOOKUPS WHERE PRINCIPAL_ID = ? ");
			((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
			l_rset = l_stmt.executeQuery();

			return(p_dbcon.getJDBCResultSet(l_stmt, l_rset));
		} // end try
		catch(SQLException l_sqe) 
		{
			try {
				if (l_rset!=null)
					l_rset.close();
				if (l_stmt!=null)
					l_stmt.close();
			} catch(SQLException l_sqe2) 
			{
			} // end catch
			throw new InternalException("PrincipalIDCacheSql:10", l_sqe);
		} // end catch    
	} // end getInternalPrincipalID()
	
	public JDBCResultSet getPrincipalID(JDBCConnection p_dbcon, int p_internalPrincipalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try 
		{
			l_stmt = p_dbcon.prepareStatement("SELECT PRINCIPAL_ID "
							+"FROM XYF_PRINCIPAL_LOOKUPS WHERE INTERNAL_PRINCIPAL_ID = ? ");
			l_stmt.setInt(1, p_internalPrincipalID);
			l_rset = l_stmt.executeQuery();

			// The statement and result set remain open on success so the wrapper can read them.
			return(p_dbcon.getJDBCResultSet(l_stmt, l_rset));
		} // end try
		catch(SQLException l_sqe) 
		{
			try {
				if (l_rset!=null)
					l_rset.close();
				if (l_stmt!=null)
					l_stmt.close();
			} catch(SQLException l_sqe2) 
			{
			} // end catch
			throw new InternalException("PrincipalIDCacheSql:10", l_sqe);
		} // end catch    
	} // end getPrincipalID()

	public void createInternalPrincipalID(JDBCConnection p_dbcon, String p_principalID, int p_internalPrincipalID)  throws InternalException
	{
		PreparedStatement l_stmt = null;
		
		try
		{
			try{				
				// No existence check is made first, so a second insert of the same pair reaches
				// the database as is. Any SQLException it raises becomes an InternalException.
				l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_PRINCIPAL_LOOKUPS "
						+"(PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID) VALUES (?,?)");
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
				l_stmt.setInt(2, p_internalPrincipalID);
				l_stmt.executeUpdate();
			}
			finally{
				// The finally block closes the statement whether or not the insert succeeded,
				// before the catch wraps any SQLException.
				if(l_stmt != null){
				l_stmt.close();
				l_stmt = null;}
			}		
		}
		catch (SQLException l_sqe)
		{throw new InternalException("PrincipalIDCacheSql:115", l_sqe);}
	}//end createInternalPrincipalID()
	
	/**
	 * Registers the header string with ClassVersionCache when the class loads.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/PrincipalIDCacheSql.java,v 42.0 2003/12/05 01:58:20 jdoe Exp $");
}
