/*
 * Top of a DASL condition tree. Before rendering, it normalizes its single child into an OR of AND
 * groups, decides whether inline views may be used, and then lets that OR write the WHERE SQL into
 * the DaslSqlConstructor. Inline views are enabled when the OR has one AND group or when no group
 * has standard operators.
 */
package com.bridelin.webdav.dasl.operation;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.operator.Operator;

import java.text.ParseException;

public class RootOperation extends LogicalOperation
{
    public void getSql(DaslSqlConstructor p_cons)
            throws BadRequestException, InternalException, ParseException
    {
        normalizeTree();

        // An empty condition adds nothing to the constructor.
        if(getOperations().length+getOperators().length==0)
            return;

        if(getOperations()[0].getOperations().length==1 || areAllCustomProperties())
        {
            p_cons.setInlineViewsEnabled();

            if(XSSLog.m_bWebDavTrace==true)
                XSSLog.log(XSSLog.WEBDAV_TRACE, "RootOperation:48", "Inline Views enabled");
        }
        getOperations()[0].getSql(p_cons);
    }

    /**
     * Children are normalized until none of them replaces itself. The tree must then hold at most
     * one node, which is wrapped so that getSql finds an OrOperation at index 0: a bare operator
     * becomes OR(AND(op)) and a lone AND becomes OR(AND).
     */
    private void normalizeTree()
    {
        LogicalOperation[] l_ops=getOperations();
        for(int i=0;i<l_ops.length;i++)
        {
            if(l_ops[i].normalize(this))
            {
                l_ops=getOperations();
                i=-1;
            }
        }

        LogicalOperation[] l_operations=getOperations();
        Operator[] l_operators=getOperators();

        if(l_operations.length+l_operators.length>1)
            throw new IllegalStateException("inavlid tree");

        if(l_operators.length==1)
        {
            OrOperation l_or=new OrOperation();
            AndOperation l_and=new AndOperation();
            l_or.addOperation(l_and);

            l_and.addOperator(l_operators[0]);

            // Root is neither an AND nor an OR, so addOperation keeps the new OR as a separate
            // child.
            addOperation(l_or);
        }
        if(l_operations.length==1 && l_operations[0] instanceof AndOperation)
        {
            OrOperation l_or=new OrOperation();
            l_or.addOperation(l_operations[0]);

            addOperation(l_or);

            removeOperation(l_operations[0]);
        }
    }

    private boolean areAllCustomProperties()
    {
        LogicalOperation[] l_ands=getOperations()[0].getOperations();
        for(int i=0;i<l_ands.length;i++)
            if(l_ands[i].getStandardProperties().length>0)
                return false;
        return true;
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/operation/RootOperation.java,v 1.4 2004/12/07 21:37:38 user2 Exp $");
}
