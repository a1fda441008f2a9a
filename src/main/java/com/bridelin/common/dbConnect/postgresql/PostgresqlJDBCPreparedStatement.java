package com.bridelin.common.dbConnect.postgresql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;

// PostgreSQL-specific prepared statement wrapper.

public class PostgresqlJDBCPreparedStatement extends JDBCPreparedStatement
{
	/**
	 * The same JDBC statement, SQL text, connection and named-statement flag are all handed to the
	 * base class.
	 */
	public PostgresqlJDBCPreparedStatement(PreparedStatement p_stmt, String p_sql, JDBCConnection p_dbcon, boolean p_namedStatement)
	{
		super(p_stmt, p_sql, p_dbcon, p_namedStatement);
	}

	// Sets the value of the specified parameter to a utf-8 string.
	// For PostgreSQL this is a plain setString.
	public void setUTF8String(int parameterIndex, String x) throws SQLException
	{
		// No conversion happens here, so the driver's own string handling decides how the UTF-8
		// text is sent.
		m_stmt.setString(parameterIndex, x);
	}

	
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/postgresql/PostgresqlJDBCPreparedStatement.java,v 42.1 2004/04/06 11:02:36 devone Exp $");
}
