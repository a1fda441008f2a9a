/*
 * An int column descriptor that reads or binds at a position the caller passes, unlike SqlInt,
 * which uses its registered position.
 */
package com.bridelin.storageServer.notification.sqlUtil;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SqlIntInfo extends SqlInfo
{
    public SqlIntInfo(String p_name)
    {
	init(p_name);
    }

    public int get(JDBCResultSet p_rset, int p_pos) throws InternalException
    {
	return p_rset.getInt(p_pos);
    }

    public void set(PreparedStatement p_stmt, int p_pos, int p_val) throws SQLException
    {
	p_stmt.setInt(p_pos, p_val);
    }

    public void set(PreparedStatement p_stmt, int p_pos, Object p_val) throws SQLException
    {
	// Used by SqlSelection.setQueryFields for recorded WHERE values; the value must be an Integer,
	// as equals(int) supplies, or the cast throws ClassCastException.
	p_stmt.setInt(p_pos, ((Integer)p_val).intValue());
    }
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sqlUtil/SqlIntInfo.java,v 42.0 2003/12/05 01:58:33 devuser Exp $");
}
