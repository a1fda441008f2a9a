/*
 * Exposes a collection's available quota as a Bridelin property, written in decimal from the long
 * the Collection returns. Its definition also narrows DASL is-defined searches to the directory
 * case, since the constructor accepts only a Collection.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.webdav.Collection;

import java.text.ParseException;
import java.util.Vector;

public class AvailableQuotaProperty extends WebdavPropertyImpl
{
    public static final PropertyDefinitionImpl AVAILABLE_QUOTA = new AvailableQuotaDefinition();

    public AvailableQuotaProperty(Collection p_collection)
    {
        super(AVAILABLE_QUOTA, p_collection);
    }

    public String getValue()
    {
        // The cast holds because the constructor only accepts a Collection; for example, a quota
        // of 1048576 gives the text 1048576, and a negative long keeps its minus sign.
        return Long.toString(((Collection)m_resource).getAvailableQuota());
    }

    private static class AvailableQuotaDefinition extends PropertyDefinitionImpl
    {
        public AvailableQuotaDefinition()
        {
            super(new PropertyID(Namespace.findBridelinNamespace(), "availablequota"),
                  1,
                  true,     //auto-calculated property
                  false,    //property can be set with PROPPATCH
                  false);   //property does not accept modifiers
        }

        public void isDefinedSql(DaslSql p_daslSql, StringBuffer p_from,
                          StringBuffer p_where, StringBuffer p_orderBy,
                          Vector p_whereBinds)
           throws ParseException
        {
           // Passes DEFINED_DIRS_ONLY where AccessLoggingProperty's definition passes
           // DEFINED_FILES_ONLY, matching the resource type each property is built for.
           p_daslSql.webdavPropertyIsDefinedSql(p_from, p_where,
              p_orderBy, p_whereBinds,
              DaslSql.DEFINED_DIRS_ONLY);
        }
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/AvailableQuotaProperty.java,v 1.6 2004/07/02 00:27:15 devfour Exp $");
}
