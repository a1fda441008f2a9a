/*
 * A UTF-8 string field in a field order, read and bound through the connection library's UTF-8
 * methods at the 1-based position given when it registered in the SqlTypeVector.
 */
package com.bridelin.storageServer.notification.sqlUtil;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SqlUTF8String extends SqlType
{
    public SqlUTF8String(SqlTypeVector p_order, SqlInfo p_info)
    {
	init(p_order, p_info);
    }

    public String get(JDBCResultSet p_rset) throws InternalException
    {
	// Reads through JDBCResultSet.getUTF8String at the registered select position.
	return p_rset.getUTF8String(m_selectpos);
    }

    /**
     * The statement must be a JDBCPreparedStatement, since the value is bound through its
     * setUTF8String; any other PreparedStatement throws ClassCastException.
     */
    public void set(PreparedStatement p_stmt, String p_val) throws SQLException
    {
	((JDBCPreparedStatement)p_stmt).setUTF8String(m_selectpos, p_val);
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sqlUtil/SqlUTF8String.java,v 42.0 2003/12/05 01:58:33 devuser Exp $");
}
