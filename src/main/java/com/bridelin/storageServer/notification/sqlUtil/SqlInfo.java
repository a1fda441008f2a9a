/*
 * Describes one named column and builds WHERE-clause fragments for it. Each comparison method
 * returns the column name followed by an operator; when a value is given, this column info and the
 * value are appended to the SqlSelection's two parallel lists. SqlSelection.setQueryFields later
 * binds those values to the ? placeholders in the order the fragments were built. Subclasses
 * supply set to bind a value of their own JDBC type.
 */
package com.bridelin.storageServer.notification.sqlUtil;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class SqlInfo
{

	public String getName()
	{
	    return m_name;
	}

	public abstract void set(PreparedStatement p_stmt, int p_pos, Object p_val) throws SQLException;

	public String equals(Object p_val, SqlSelection p_sel)
	{
		return operation(p_val, p_sel, " = ? ");
	}
	
	/**
	 * The int is boxed to Integer, which only the Integer cast in SqlIntInfo.set accepts when the
	 * value is bound later.
	 */
	public String equals(int p_val, SqlSelection p_sel)
	{
		return equals(Integer.valueOf(p_val), p_sel);
	}
	
	/**
	 * Passing null records nothing, matching a fragment that has no placeholder to bind.
	 */
	public String isNull(SqlSelection p_sel)
	{
		return operation(null, p_sel, " IS NULL ");
	}

	public String lt(Object p_val, SqlSelection p_sel)
	{
		return operation(p_val, p_sel, " < ? ");
	}
	
	public String lte(Object p_val, SqlSelection p_sel)
	{
		return operation(p_val, p_sel, " <= ? ");
	}
	
	public String gt(Object p_val, SqlSelection p_sel)
	{
		return operation(p_val, p_sel, " > ? ");
	}
	
	public String gte(Object p_val, SqlSelection p_sel)
	{
		return operation(p_val, p_sel, " >= ? ");
	}

	protected void init(String p_name)
	{
		m_name = p_name;
	}

	// p_val == null means don't add the value to the SqlSelection
	private String operation(Object p_val, SqlSelection p_sel, String p_op)
	{
		if (p_val != null)
		{
		    p_sel.m_queryType.add(this);
		    p_sel.m_queryData.add(p_val);
		}
		// For NOTIFICATION_ID with " = ? " this returns " NOTIFICATION_ID  = ? ", with spaces on
		// both sides so fragments can be joined directly.
		return String.valueOf(new StringBuffer().append(" ").append(getName()).append(" ").append(p_op));
	}

	// members
	public String 	m_name;
	
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sqlUtil/SqlInfo.java,v 42.0 2003/12/05 01:58:33 devuser Exp $");
	
}
