/*
 * A timestamp column descriptor that reads or binds java.sql.Timestamp values at a position the
 * caller passes.
 */
package com.bridelin.storageServer.notification.sqlUtil;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SqlTimestampInfo extends SqlInfo
{
    public SqlTimestampInfo(String p_name)
    {
	init(p_name);
    }

    public Timestamp get(JDBCResultSet p_rset, int p_pos) throws InternalException
    {
	return p_rset.getTimestamp(p_pos);
    }

    public void set(PreparedStatement p_stmt, int p_pos, Timestamp p_val) throws SQLException
    {
	// The typed overload, for callers that already hold a Timestamp and an explicit position.
	p_stmt.setTimestamp(p_pos, p_val);
    }

    public void set(PreparedStatement p_stmt, int p_pos, Object p_val) throws SQLException
    {
	// Used for recorded WHERE values such as lt or gte on a date column; any value that is not a
	// Timestamp throws ClassCastException.
	p_stmt.setTimestamp(p_pos, (Timestamp)p_val);
    }
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sqlUtil/SqlTimestampInfo.java,v 42.0 2003/12/05 01:58:33 devuser Exp $");
}
