package com.bridelin.common.dbConnect;

import com.bridelin.common.InternalException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Result set of the connection classes that use their driver's own types (Oracle, MSSQL, DB2):
 * strings and bytes are read as the driver gives them; binary objects in the database are not
 * supported by these connection classes.
 */
public class GenericResultSet extends JDBCResultSet
{
	public GenericResultSet(Statement p_stmt, ResultSet p_rset)
	{
		super(p_stmt, p_rset);
	}

	public DBBinaryObjectStorage getDBBinaryObjectStorage(int p_colIndex) throws InternalException
	{
		throw new InternalException("GenericResultSet:10 - database binary storage not supported for this database type");
	}

	public String getUTF8String(int p_colIndex) throws InternalException
	{
		return getString(p_colIndex);
	}

	public byte[] getBytes(int p_colIndex) throws InternalException
	{
		try
		{
			return m_rset.getBytes(p_colIndex);
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("GenericResultSet:30 SQLException in getBytes", l_sqe);
		}
	}
}
