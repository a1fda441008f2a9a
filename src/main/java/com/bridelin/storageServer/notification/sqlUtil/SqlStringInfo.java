/*
 * A string column descriptor that reads or binds plain strings at a position the caller passes.
 */
package com.bridelin.storageServer.notification.sqlUtil;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SqlStringInfo extends SqlInfo
{
    public SqlStringInfo(String p_name)
    {
	init(p_name);
    }

    public String get(JDBCResultSet p_rset, int p_pos) throws InternalException
    {
	return p_rset.getString(p_pos);
    }

    public void set(PreparedStatement p_stmt, int p_pos, String p_val) throws SQLException
    {
	// Binds through the standard setString at the given 1-based position.
	p_stmt.setString(p_pos, p_val);
    }

    public void set(PreparedStatement p_stmt, int p_pos, Object p_val) throws SQLException
    {
	// Binds recorded WHERE values; any value that is not a String throws ClassCastException here.
	p_stmt.setString(p_pos, (String)p_val);
    }
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sqlUtil/SqlStringInfo.java,v 42.0 2003/12/05 01:58:33 devuser Exp $");
}
