/*
 * A timestamp field in a field order, which reads and binds java.sql.Timestamp values at the
 * 1-based position given when it registered in the SqlTypeVector.
 */
package com.bridelin.storageServer.notification.sqlUtil;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SqlTimestamp extends SqlType
{
    public SqlTimestamp(SqlTypeVector p_order, SqlInfo p_info)
    {
	init(p_order, p_info);
    }

    public Timestamp get(JDBCResultSet p_rset) throws InternalException
    {
	// Reads by the registered position, so the select list must be built from the same order.
	return p_rset.getTimestamp(m_selectpos);
    }

    public void set(PreparedStatement p_stmt, Timestamp p_val) throws SQLException
    {
	// Binds at the registered position, so the statement's placeholders must follow the field
	// order.
	p_stmt.setTimestamp(m_selectpos, p_val);
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sqlUtil/SqlTimestamp.java,v 42.0 2003/12/05 01:58:33 devuser Exp $");
}
