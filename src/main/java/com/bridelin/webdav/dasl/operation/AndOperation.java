/*
 * Renders one AND group of a DASL search condition into the WHERE clause held by a
 * DaslSqlConstructor. Operators that may go into a custom-property inline view are written through
 * a separate CustomPropertyInlineViewComponent, and the rest are written straight into the main
 * WHERE text, joined by AND. When the group has no standard operators, the component is kept so
 * that an enclosing OrOperation can read it and merge it into one shared view.
 */
package com.bridelin.webdav.dasl.operation;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.CustomPropertyInlineView;
import com.bridelin.webdav.dasl.CustomPropertyInlineViewComponent;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.operator.Operator;
import com.bridelin.webdav.dasl.operator.PropertyOperator;

import java.text.ParseException;

public class AndOperation extends LogicalOperation
{
    /**
     * Returns null unless getSql has run on a group with only inline-view operators; OrOperation
     * reads null as meaning that this group wrote into the main WHERE clause.
     */
    public CustomPropertyInlineViewComponent getCustomPropertyInlineViewSql()
    {
        return m_cpiv;
    }

    public void getSql(DaslSqlConstructor p_cons)
    throws BadRequestException, InternalException, ParseException
    {
        Operator[] l_standardProperties=getStandardProperties();
        PropertyOperator[] l_viewProperties=getInlineViewProperties();

        // With inline views off, the view-capable operators are appended after the standard ones,
        // so the rest of the method sees no view properties.
        if(!p_cons.areInlineViewsEnabled() && l_viewProperties.length>0)
        {
            Operator[] l_newStandardProperties=new Operator[l_standardProperties.length+l_viewProperties.length];
            System.arraycopy(l_standardProperties, 0, l_newStandardProperties, 0, l_standardProperties.length);
            System.arraycopy(l_viewProperties, 0, l_newStandardProperties, l_standardProperties.length, l_viewProperties.length);

            l_standardProperties=l_newStandardProperties;
            l_viewProperties=new PropertyOperator[0];
        }

        // Parens are needed when more than one term reaches the main WHERE clause: two standard
        // operators, or one plus the view's WHERE SQL.
        boolean l_needWhereParens=(l_standardProperties.length>1 || (l_standardProperties.length>0 && l_viewProperties.length>0));
        if(l_needWhereParens)
            p_cons.getWhere().append("(");

        if(l_viewProperties.length>0)
        {
            CustomPropertyInlineViewComponent l_cpiv=new CustomPropertyInlineViewComponent(p_cons);
            boolean l_MultiValuePropSeen=false;

            for(int i=0;i<l_viewProperties.length;i++)
            {
                if(i>0)
                    l_cpiv.getDaslSqlConstructor().getWhere().append(" AND ");

                l_viewProperties[i].getSql(l_cpiv.getDaslSqlConstructor());

                if(!l_MultiValuePropSeen && l_viewProperties[i].isMultiValueProperty())
                    l_MultiValuePropSeen=true;
            }
            l_cpiv.setContainsMultiValueProperties(l_MultiValuePropSeen);
            l_cpiv.sqlAdditionsCompleted();

            // Example: standard [a] and view [b, c] write b AND c into the component, then '('
            // plus the view's WHERE SQL, ' AND ', a's SQL and ')' into the main clause.
            if(l_standardProperties.length>0)
            {
                CustomPropertyInlineView l_view=new CustomPropertyInlineView(p_cons, l_cpiv);
                p_cons.getInlineViews().add(l_view);
                p_cons.getInlineViewsBinds().addAll(l_view.getInlineViewsBinds());
                p_cons.getWhere().append(l_view.getWhereSql());
            }//if there are no other properties, the enclosing operation builds the inline view from this component
            else
                m_cpiv=l_cpiv;
        }

        for(int i=0;i<l_standardProperties.length;i++)
        {
            // The first standard operator needs a leading AND only when the view's WHERE SQL was
            // appended above.
            if(i>0 || (l_viewProperties.length>0 && m_cpiv==null))
                p_cons.getWhere().append(" AND ");

            l_standardProperties[i].getSql(p_cons);
        }

        if(l_needWhereParens)
            p_cons.getWhere().append(")");
    }

    private CustomPropertyInlineViewComponent m_cpiv=null;

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/operation/AndOperation.java,v 1.8 2004/12/07 21:37:38 user2 Exp $");
}
