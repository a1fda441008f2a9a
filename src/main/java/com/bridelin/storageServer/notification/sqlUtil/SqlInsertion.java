/*
 * Builds the column list and the placeholder list for an INSERT from the SqlTypeVector a subclass
 * returns from getOrder. Both lists follow the vector's order, so names and placeholders line up
 * with the positions that the SqlType fields bind at.
 */
package com.bridelin.storageServer.notification.sqlUtil;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

public abstract class SqlInsertion
{
    public String getFieldsToInsert()
    {
	SqlTypeVector l_order = getOrder();
	StringBuffer l_sb = new StringBuffer();
	for (int i = 0; i < l_order.size(); i++)
	{
	    // Fields A, B and C give " A, B, C "; an empty order gives a single space.
	    l_sb.append(i == 0 ? " " : ", ");
	    l_sb.append(l_order.elementAt(i).m_info.m_name);
	}
	l_sb.append(" ");
	return l_sb.toString();
    }

    public int getNumberOfFields()
    {
        SqlTypeVector l_order = getOrder();
        return l_order.size();
    }

    public String getQuestionMarks(JDBCConnection p_connectionType)
    {
	SqlTypeVector l_order = getOrder();
	StringBuffer l_sb = new StringBuffer();
	for (int i = 0; i < l_order.size(); i++)
	{
	    if (i != 0)
		l_sb.append(",");
	    // Each field supplies its own placeholder; two fields give " ? , ? ".
	    l_sb.append(l_order.elementAt(i).getQuestionMark(p_connectionType));
	}
	return l_sb.toString();
    }

    public abstract SqlTypeVector getOrder();

    protected SqlInsertion()
    {
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sqlUtil/SqlInsertion.java,v 42.0 2003/12/05 01:58:33 devuser Exp $");

}
