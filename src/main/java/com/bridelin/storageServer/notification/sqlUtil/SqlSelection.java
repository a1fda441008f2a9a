/*
 * Base for SELECT queries: a subclass supplies the column order through getOrder, and WHERE
 * fragments built by SqlInfo methods record their column info and values here. The column list
 * comes from the order vector, and setQueryFields binds the recorded values, so the statement text
 * must place the fragments in the order they were built.
 */
package com.bridelin.storageServer.notification.sqlUtil;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

public abstract class SqlSelection
{

	public String getFieldsToSelect()
	{
		SqlTypeVector l_order = getOrder();
		StringBuffer l_sb = new StringBuffer();
		for (int i = 0; i < l_order.size(); i++)
		{
			l_sb.append(i == 0 ? " " : ", ");
			l_sb.append(l_order.elementAt(i).m_info.m_name);
		}
		l_sb.append(" ");
		return String.valueOf(l_sb);
	}

	public void setQueryFields(PreparedStatement p_stmt) throws SQLException
	{
		for (int i = 0; i < m_queryType.size(); i++)
		{
			SqlInfo l_type = (SqlInfo) (m_queryType.elementAt(i));
			Object l_data = m_queryData.elementAt(i);
			// Uses i + 1 because JDBC parameters start at 1, so the first recorded value binds to
			// the first ? placeholder.
			l_type.set(p_stmt, i + 1, l_data);
		}
	}

	public abstract SqlTypeVector getOrder();

	public int getNumberOfFields()
	{
		SqlTypeVector l_order = getOrder();
		return l_order.size();
	}

	/**
	 * Entry i of m_queryType is the SqlInfo that binds entry i of m_queryData; nothing here clears
	 * them.
	 */
	protected Vector	m_queryType	=	new Vector();
	protected Vector	m_queryData	=	new Vector();

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sqlUtil/SqlSelection.java,v 42.0 2003/12/05 01:58:33 devuser Exp $");

}
