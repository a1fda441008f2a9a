/*
 * Base for fields tied to one column and one slot in a shared SqlTypeVector. Registering through
 * init fixes the field's 1-based position, which the subclasses' get and set use.
 */
package com.bridelin.storageServer.notification.sqlUtil;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

public abstract class SqlType
{

	public String getName()
	{
	    return m_info.m_name;
	}
	public int getPosition()
	{
	    return m_selectpos;
	}
	
	public String getQuestionMark(JDBCConnection p_connectionType)
	{
	    // Gives the same placeholder for every connection type.
	    return " ? ";
	}

	protected void init(SqlTypeVector p_order, SqlInfo p_info)
	{
		m_order = p_order;
		p_order.add(this);
		// The field just added makes the size equal to its index: the third field built for a
		// vector gets position 3, so the order of construction fixes both the column list and the
		// bind positions.
		m_selectpos = p_order.size();   // SELECT positions are starting with 1
		m_info = p_info;
	}

	// members
	protected SqlInfo			m_info;
	protected SqlTypeVector	m_order;
	protected int				m_selectpos;

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sqlUtil/SqlType.java,v 42.0 2003/12/05 01:58:33 devuser Exp $");

}
