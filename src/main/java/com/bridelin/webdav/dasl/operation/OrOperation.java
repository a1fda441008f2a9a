/*
 * Renders an OR of AND groups as one parenthesized term of the WHERE clause, prefixed with AND.
 * Each AndOperation child writes its own SQL, but groups that hold only inline-view operators hand
 * back a component instead. All such components are gathered into one CustomPropertyInlineView,
 * whose WHERE SQL is appended as the last OR branch. normalize has to run first, so that every
 * child is an AndOperation.
 */
package com.bridelin.webdav.dasl.operation;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.CustomPropertyInlineView;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.operator.Operator;

import java.text.ParseException;

/**
 * OR of AND operations. A condition such as
 *(status = 'repaired' AND level <= '5') OR
 *(status = 'squelched') OR
 *(status = 'degraded' AND level > '10')
 * is held as:
 *
 *orOperation
 *  andOperation
 *      property status 'repaired'
 *      property level '5'
 *  andOperation
 *      property status 'squelched'
 *  andOperation
 *      property status 'degraded'
 *      property level '10'
 */
public class OrOperation extends LogicalOperation
{
    public void getSql( DaslSqlConstructor p_cons )
            throws BadRequestException, InternalException, ParseException
    {
        CustomPropertyInlineView l_view=new CustomPropertyInlineView(p_cons);
        p_cons.getWhere().append("AND (");

        boolean l_needOr=false;
        boolean l_wroteSql=false;

        LogicalOperation[] l_ops=getOperations();
        for(int i=0;i<l_ops.length;i++)
        {
            // The cast depends on normalize having turned bare operators into single-operator AND
            // groups.
            AndOperation l_op=(AndOperation)l_ops[i];

            // A group writes into the main WHERE clause only if inline views are off or it has
            // standard operators, so ' OR ' goes before just those groups.
            if( !p_cons.areInlineViewsEnabled() || l_op.getStandardProperties().length>0 )
            {
                if(l_wroteSql)
                    p_cons.getWhere().append(" OR ");
                l_wroteSql=true;
            }
            l_op.getSql(p_cons);

            if(l_op.getCustomPropertyInlineViewSql()!=null)
            {
                l_view.add(l_op.getCustomPropertyInlineViewSql());
            }
            else
                l_needOr=true;
        }

        if(l_view.size()>0)
        {
            p_cons.getInlineViews().add(l_view);
            p_cons.getInlineViewsBinds().addAll(l_view.getInlineViewsBinds());

            // l_needOr is set by any group that wrote its own SQL, so the view branch is joined
            // with OR only when something comes before it.
            if(l_needOr)
                p_cons.getWhere().append(" OR ");

            p_cons.getWhere().append(l_view.getWhereSql());
        }


        p_cons.getWhere().append(") ");
    }

    /**
     * Runs the shared distribution first, then wraps each operator held directly by this OR in its
     * own AND, so that getSql can cast every child; it always reports no replacement.
     */
    public boolean normalize(LogicalOperation p_parent)
    {
        super.normalize(p_parent);

        Operator[] l_ops=getOperators();
        if(l_ops.length>0)
        {
             for(int i=0;i<l_ops.length;i++)
            {
                AndOperation l_and=new AndOperation();
                l_and.addOperator(l_ops[i]);
                addOperation(l_and);
            }
            resetOperators();
            return false;
        }
        return false;
    }

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/operation/OrOperation.java,v 1.4 2004/12/07 21:37:38 user2 Exp $");
}
