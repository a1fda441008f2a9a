/*
 * Reads PostgreSQL column values in the forms the wider dbConnect layer expects. An integer column
 * becomes a PostgresqlBlob bound to the connection given at construction. A text column of hex
 * digits becomes a byte array. When the text column is SQL NULL, both the string reader and the
 * byte reader return null.
 */
package com.bridelin.common.dbConnect.postgresql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PostgresqlResultSet extends JDBCResultSet
{
	/**
	 * Kept so that each PostgresqlBlob built from a column value can use the same connection.
	 */
	private PostgresqlConnection m_dbcon;
	
	public DBBinaryObjectStorage getDBBinaryObjectStorage(int columnIndex) throws InternalException
	{
		try
		{
			int l_blobID = m_rset.getInt(columnIndex);
			// if there is no blobID then we will get blobID as 0
			return new PostgresqlBlob(m_dbcon, l_blobID);
		}
		catch (SQLException l_ie)
		{
			throw new InternalException("PostgresqlResultSet:10");
		}
	}
	
	public String getUTF8String(int columnIndex) throws InternalException
	{
		String l_str = getString(columnIndex);
		if (l_str != null)
			return getString(columnIndex);
		else
			return null;
	}
	
	// Binary values are stored as hex strings.
	public byte[] getBytes(int columnIndex) throws InternalException
	{
		// A null column returns null without parsing. Otherwise the column is read a second time,
		// and any failure in Hex.hexToBytes is rethrown as InternalException with the cause
		// attached.
		String l_str = getString(columnIndex);
		if (l_str != null)
		{
			try
			{
				return Hex.hexToBytes(getString(columnIndex));
			}
			catch (Exception l_e)
			{
				throw new InternalException("PostgresqlResultSet:62", l_e);
			}
			
		}
		else
		{
			return null;
		}
	}
	
	//CONSTRUCTOR
	protected PostgresqlResultSet(PostgresqlConnection p_dbcon, Statement p_stmt, ResultSet p_rset)
	{
		super(p_stmt, p_rset);

		m_dbcon = p_dbcon;
	}
	
	
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/postgresql/PostgresqlResultSet.java,v 42.1 2004/04/06 11:02:36 devone Exp $");
}
