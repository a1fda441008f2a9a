/*
 * Registers a fixed set of DAV-namespace live properties that are recognised but not supported. A
 * static initializer fills a map, keyed by PropertyID, with one instance per name, and the map is
 * not changed after class loading. find looks definitions up in this map. isDefinedSql makes any
 * search condition on these properties match nothing.
 */
package com.bridelin.fileSystem.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.sql.DaslSql;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Vector;

public class UnsupportedPropertyDefinition extends PropertyDefinitionImpl
{

    /**
     * Returns null for any PropertyID not in the table. The lookup depends on PropertyID's equals
     * and hashCode matching the keys built in initUnsupportedLiveProperties.
     */
    public static PropertyDefinitionImpl find(PropertyID p_propID)
    {
        return(PropertyDefinitionImpl)m_unsupportedProperties.get(p_propID);
    }

    /**
     * Only p_where is touched. The from, order-by and bind arguments stay as the caller passed
     * them, so the condition must not need extra tables or bind values.
     */
    public void isDefinedSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds) throws ParseException
    {
        p_daslSql.isNeverDefinedSql(p_where);
    }

    /**
     * Private, so the only instances are the ones loadProperty places in the static map.
     */
    private UnsupportedPropertyDefinition(PropertyID p_propID)
    {
        super(p_propID, 0, false, false, false);
    }

    private static HashMap initUnsupportedLiveProperties()
    {
        // The capacity of 30 holds the 19 entries below without rehashing, because 30 buckets at
        // the default 0.75 load factor allow 22 entries.
        HashMap l_return = new HashMap(30);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "activity-checkout-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "activity-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "activity-version-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "auto-merge-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "baseline-collection"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "baseline-controlled-collection"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "baseline-controlled-collection-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "current-workspace-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "current-activity-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "eclipsed-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "label-name-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "merge-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "subactivity-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "subbaseline-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "version-controlled-binding-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "version-controlled-configuration"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "unreserved"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "workspace"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "workspace-checkout-set"), l_return);
        return l_return;
    }

    /**
     * A PropertyID added twice would replace the earlier definition, since HashMap.put overwrites
     * the key.
     */
    private static void loadProperty(PropertyID p_propID, HashMap p_hash)
    {
        p_hash.put(p_propID, new UnsupportedPropertyDefinition(p_propID));
    }

    /**
     * Assigned once in the static block below, before find can be called.
     */
    private static HashMap m_unsupportedProperties;
    static{
        m_unsupportedProperties = initUnsupportedLiveProperties();
    }
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/UnsupportedPropertyDefinition.java,v 42.5 2004/05/06 19:58:27 asmith Exp $");
}
