/*
 * A UTF-8 string column descriptor that reads or binds through the connection library's UTF-8
 * methods at a position the caller passes.
 */
package com.bridelin.storageServer.notification.sqlUtil;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SqlUTF8StringInfo extends SqlInfo
{
    public SqlUTF8StringInfo(String p_name)
    {
	init(p_name);
    }

    public String get(JDBCResultSet p_rset, int p_pos) throws InternalException
    {
	// Reads through getUTF8String at the given position, not the plain getString that
	// SqlStringInfo uses.
	return p_rset.getUTF8String(p_pos);
    }

    /**
     * The statement must be a JDBCPreparedStatement, or the cast throws ClassCastException.
     */
    public void set(PreparedStatement p_stmt, int p_pos, String p_val) throws SQLException
    {
	((JDBCPreparedStatement)p_stmt).setUTF8String(p_pos, p_val);
    }

    /**
     * Used for recorded WHERE values; both the statement cast and the String cast must succeed, or
     * ClassCastException is thrown.
     */
    public void set(PreparedStatement p_stmt, int p_pos, Object p_val) throws SQLException
    {
	((JDBCPreparedStatement)p_stmt).setUTF8String(p_pos,(String)p_val);
    }
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sqlUtil/SqlUTF8StringInfo.java,v 42.0 2003/12/05 01:58:33 devuser Exp $");
}
