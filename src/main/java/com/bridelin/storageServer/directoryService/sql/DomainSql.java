/*
 * Reads and writes rows of the XY_LDAP_DOMAINS table through a JDBCConnection supplied by the
 * caller, with one statement per method. Each write method prepares its statement and binds domain
 * name and description with setUTF8String, and DN and type with setString. It then runs the
 * statement and closes it in a finally block. Every SQLException comes back wrapped in
 * InternalException. The read method does not close anything on success: it hands its open
 * statement and result set to the connection's wrapper instead.
 */
package com.bridelin.storageServer.directoryService.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DomainSql
	{
	/**
	 * Rows come back ordered by DN_TYPE_FLAG and then by DOMAIN_NAME. On success the statement and
	 * result set stay open inside the returned wrapper, so closing them falls to whoever uses it.
	 * They are closed here only on an SQLException, and errors from those closes are ignored so
	 * that the original exception is the one wrapped.
	 */
	public JDBCResultSet getDomainsFromDB(JDBCConnection p_dbConn) throws InternalException
		{
		JDBCResultSet 		l_jdbcRset = null;
		PreparedStatement 	l_stmt = null;
		ResultSet 			l_rset = null;

		try
			{
			String l_sql = "SELECT DOMAIN_NAME, DOMAIN_DESC, DN, DN_TYPE_FLAG FROM XY_LDAP_DOMAINS " +
                           "ORDER BY DN_TYPE_FLAG, DOMAIN_NAME ";

			l_stmt = p_dbConn.prepareStatement(l_sql);
			l_rset = l_stmt.executeQuery();

			l_jdbcRset = p_dbConn.getJDBCResultSet(l_stmt, l_rset);
			return l_jdbcRset;
			}

		catch (SQLException l_sqlEx)
			{
			try
				{
				if (l_rset != null)
					{
					l_rset.close();
					l_rset = null;
					}

				if (l_stmt != null)
					{
					l_stmt.close();
					l_stmt = null;
					}
				}
			catch (SQLException l_sqlEx2) { }
			throw new InternalException("DomainSql.getDomainsFromDB():141", l_sqlEx);
			}
		}


	public void insertDomainInDB(JDBCConnection p_dbConn,
		String p_name,
		String p_desc,
		String p_DN,
		String p_type) throws InternalException
		{
		PreparedStatement l_stmt = null;

		try
			{
			try
				{
				// The INSERT takes its values from a SELECT on BRIDELIN_DUAL that runs only when
				// no row with the same DOMAIN_NAME exists. A duplicate name therefore inserts zero
				// rows and raises no error. This is why the name is bound twice, as parameters 1
				// and 5.
				String l_sql = "INSERT INTO XY_LDAP_DOMAINS (DOMAIN_NAME, DOMAIN_DESC, DN,  DN_TYPE_FLAG) " +
                               "SELECT ?,?,?,? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT DOMAIN_NAME FROM XY_LDAP_DOMAINS " +
                               " WHERE DOMAIN_NAME = ? )" ;

				l_stmt = p_dbConn.prepareStatement(l_sql);

				((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_name);
				((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_desc);
				l_stmt.setString(3, p_DN);
				l_stmt.setString(4, p_type);
				((JDBCPreparedStatement) l_stmt).setUTF8String(5, p_name);

				l_stmt.executeUpdate();
				}

			finally
				{
				// Runs whether or not the insert threw. An SQLException from close itself reaches
				// the outer catch and is wrapped like any other.
				if (l_stmt != null)
					{
					l_stmt.close();
					l_stmt = null;
					}
				}
			}

		catch (SQLException l_sqlEx)
			{
			throw new InternalException("DomainSql:124", l_sqlEx);
			}
		}



	/**
	 * Deleting a name that has no row changes nothing and is not reported.
	 */
	public static void deleteDomainFromDB(JDBCConnection p_dbConn, String p_domainName) throws InternalException
		{
		PreparedStatement l_stmt = null;
		try
			{
			try
				{
				String l_sql = "DELETE FROM XY_LDAP_DOMAINS WHERE DOMAIN_NAME = ? ";

				l_stmt = p_dbConn.prepareStatement(l_sql);
				((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_domainName);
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

		catch (SQLException l_sqlEx)
			{
			throw new InternalException("DomainSql.deleteDomainFromDB():246", l_sqlEx);
			}
		}




	public static void updateDomain(JDBCConnection p_dbConn,
		String p_domainName,
		String p_domainDesc,
		String p_domainDN,
		String p_domainType,
		String p_newName) throws InternalException
		{
		PreparedStatement l_stmt = null;
		// A null or empty new name keeps the current one. For domain "corp" and new name "",
		// DOMAIN_NAME is set back to "corp" while the other three columns take the new values.
		if (p_newName == null || p_newName.equals("")) p_newName = p_domainName;

		try
			{
			try
				{
				String l_sql = "UPDATE XY_LDAP_DOMAINS SET " +
					"  DOMAIN_NAME = ?, " +
					" DOMAIN_DESC = ?, " +
					" DN = ?, " +
					" DN_TYPE_FLAG\t = ? " +
					" WHERE DOMAIN_NAME = ? ";

					l_stmt = p_dbConn.prepareStatement(l_sql);

					((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_newName);
					((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_domainDesc);
					l_stmt.setString(3, p_domainDN);
					l_stmt.setString(4, p_domainType);
					((JDBCPreparedStatement) l_stmt).setUTF8String(5, p_domainName);

				// A count of zero means no row had p_domainName. The InternalException thrown then
				// is not an SQLException, so it passes the outer catch unwrapped once the finally
				// block has closed the statement.
				int l_count = l_stmt.executeUpdate();

				if (l_count == 0)
					throw new InternalException("DomainSql:184 " + " Domain '" + p_domainName + "' not found to update");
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

		catch (SQLException l_sqlEx)
			{
			throw new InternalException("DomainSql:193", l_sqlEx);
			}
		}

	/********STATIC VARIABLES**********************************************************************/
	public static String m_className = "com.bridelin.custom.dirservice.sql.DomainSql";

	/********BUILD VERSION*************************************************************************/
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/directoryService/sql/DomainSql.java,v 42.0 2003/12/05 01:58:30 devuser Exp $");
	}
