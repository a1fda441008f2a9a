/*
 * An int field in a field order, which reads and binds at the 1-based position it was given when
 * it registered in the SqlTypeVector.
 */
package com.bridelin.storageServer.notification.sqlUtil;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SqlInt extends SqlType
{
    public SqlInt(SqlTypeVector p_order, SqlInfo p_info)
    {
	init(p_order, p_info);
    }

    public int get(JDBCResultSet p_rset) throws InternalException
    {
	// Reads by that position, so the query's column list must come from the same order vector.
	return p_rset.getInt(m_selectpos);
    }

    public void set(PreparedStatement p_stmt, int p_val) throws SQLException
    {
	// Binds at the same position, so it fits statements whose placeholders follow the order, such
	// as an insert built by SqlInsertion.
	p_stmt.setInt(m_selectpos, p_val);
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sqlUtil/SqlInt.java,v 42.0 2003/12/05 01:58:33 devuser Exp $");
}
