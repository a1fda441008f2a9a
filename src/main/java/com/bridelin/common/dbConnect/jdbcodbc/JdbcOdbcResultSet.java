/*
 * Adapts a JDBC-ODBC result set to the JDBCResultSet interface. Byte columns are read straight
 * from the underlying result set. Reads as blob storage or as UTF-8 strings are refused with
 * InternalException. The constructor is protected, and JdbcOdbcConnection.getJDBCResultSet creates
 * instances.
 */
package com.bridelin.common.dbConnect.jdbcodbc;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class JdbcOdbcResultSet extends JDBCResultSet
{
	/*-------------------------------------------------------------------------------------*/

	private JdbcOdbcConnection  m_dbcon;

	/*-------------------------------------------------------------------------------------*/

	public DBBinaryObjectStorage getDBBinaryObjectStorage(int columnIndex) throws InternalException
	{
		// Throws on every call, so blob columns cannot be read through this connection type.
		throw new InternalException("JdbcOdbcResultSet : " + 10 + " - getBlob not supported");
	}

	/*-------------------------------------------------------------------------------------*/

	public String getUTF8String(int columnIndex) throws InternalException
	{
		throw new InternalException("JdbcOdbcResultSet : " + 20 + " - getUTF8String not supported");
	}

	/*-------------------------------------------------------------------------------------*/

	public byte[] getBytes(int columnIndex) throws InternalException
	{
		try
		{
			// m_rset comes from the superclass; column indexes start at 1, and a SQL NULL comes
			// back as null.
			byte[] l_bytes = m_rset.getBytes(columnIndex);

			return(l_bytes);
		}
		catch(SQLException l_sqe)
		{
			// Wraps the SQLException so callers only handle InternalException, and keeps it as the
			// cause.
			throw new InternalException("JdbcOdbcResultSet : " + 30 + " SQLException in getBytes", l_sqe);
		}
	}

	/*-------------------------------------------------------------------------------------*/

	protected JdbcOdbcResultSet(JdbcOdbcConnection p_dbcon, Statement p_stmt, ResultSet p_rset)
	{
		// The superclass keeps the statement and the result set.
		super(p_stmt, p_rset);

		// Back-reference to the connection that created this result set.
		m_dbcon = p_dbcon;
	}

	/*-------------------------------------------------------------------------------------*/

	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/jdbcodbc/JdbcOdbcResultSet.java,v 42.0 2003/12/05 01:58:16 rroe Exp $");
}
