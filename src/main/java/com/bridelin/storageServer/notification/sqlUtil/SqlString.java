/*
 * A plain string field in a field order, which reads and binds at the 1-based position given when
 * it was added to the SqlTypeVector.
 */
package com.bridelin.storageServer.notification.sqlUtil;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SqlString extends SqlType
{
    public SqlString(SqlTypeVector p_order, SqlInfo p_info)
    {
	init(p_order, p_info);
    }

    public String get(JDBCResultSet p_rset) throws InternalException
    {
	// The column read is the one at this field's place in the select list.
	return p_rset.getString(m_selectpos);
    }

    public void set(PreparedStatement p_stmt, String p_val) throws SQLException
    {
	// Binds through the standard setString, unlike SqlUTF8String, which calls the connection
	// library's setUTF8String.
	p_stmt.setString(m_selectpos, p_val);
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sqlUtil/SqlString.java,v 42.0 2003/12/05 01:58:33 devuser Exp $");
}
