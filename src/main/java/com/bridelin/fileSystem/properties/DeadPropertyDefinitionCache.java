/*
 * Holds process-wide caches of dead property definitions: a map keyed by PropertyID, a map keyed
 * by integer id, and a set of the indexed definitions. The three are created together on first use
 * and dropped together by reload, and each non-private method is synchronized on the class so that
 * they change as a unit. Definitions arrive through addDefinition, and indexed ones also in bulk
 * when getIndexedDef misses.
 */
package com.bridelin.fileSystem.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.IntHashMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class DeadPropertyDefinitionCache {
    
    
    /**
     * Drops all cached definitions so they are reloaded on next access.
     */
    public synchronized static void reload() {
        // Nulling the fields instead of clearing the maps makes the next accessor build fresh,
        // empty structures.
        m_defs = null;
        m_defsInts = null;
        m_indexedProps = null;
    }
    
    
    
    
    protected synchronized static void addDefinition(DeadPropertyDefinition p_def) {
        // A later definition with the same PropertyID or id replaces the earlier one in each map.
        getCacheByName().put(p_def.getPropertyID(), p_def);
        getCacheByID().put(p_def.getID(),p_def);
        if (p_def instanceof IndexedDeadPropertyDefinition) {
            getIndexedCache().add(p_def);
        }
        
    }
    
    protected synchronized static DeadPropertyDefinition find(PropertyID p_propID) {
        return (DeadPropertyDefinition)getCacheByName().get(p_propID);
    }
    
    protected synchronized static DeadPropertyDefinition find(int p_defID) {
        return (DeadPropertyDefinition)getCacheByID().get(p_defID);
    }
    
    /**
     * Scans the indexed set for a matching datatype code and column number. On a miss it adds
     * everything IndexedDeadPropertyDefinition.getIndexedDefinitions returns and scans again; null
     * means no indexed definition matches that pair.
     */
    protected synchronized static IndexedDeadPropertyDefinition getIndexedDef(int p_datatype, int p_column, Context p_context)
        throws StorageServerException {
        Iterator l_i = getIndexedCache().iterator();
        while (l_i.hasNext()) {
            IndexedDeadPropertyDefinition l_next = (IndexedDeadPropertyDefinition)l_i.next();
            if (l_next.getDatatype() == p_datatype && l_next.getColumnNumber() == p_column)
                return l_next;
        }
        // Not cached yet: load all indexed definitions and search again
        getIndexedCache().addAll(IndexedDeadPropertyDefinition.getIndexedDefinitions(p_context));
        // The field can be read directly because getIndexedCache, called on the line above,
        // creates the set when it is null.
        l_i = m_indexedProps.iterator();
        while (l_i.hasNext()) {
            IndexedDeadPropertyDefinition l_found = (IndexedDeadPropertyDefinition)l_i.next();
            if (l_found.getDatatype() == p_datatype && l_found.getColumnNumber() == p_column)
                return l_found;
        }
        return null;
    }
    
    
    
    /**
     * Each of the three accessors creates all three structures whenever m_defs is null, so the
     * name map's absence stands for all of them.
     */
    private static HashMap getCacheByName() {
        if (m_defs==null) {
            m_defs = new HashMap();
            m_defsInts = new IntHashMap();
            m_indexedProps = new HashSet();
        }
        return m_defs;
    }

    private static IntHashMap getCacheByID() {
        if (m_defs==null) {
            m_defs = new HashMap();
            m_defsInts = new IntHashMap();
            m_indexedProps = new HashSet();
        }
        return m_defsInts;
    }
    
    private static HashSet getIndexedCache() {
        if (m_defs==null) {
            m_defs = new HashMap();
            m_defsInts = new IntHashMap();
            m_indexedProps = new HashSet();
        }
        return m_indexedProps;
    }
    
    private static HashMap m_defs = null;
    private static IntHashMap m_defsInts = null;
    private static HashSet m_indexedProps = null;
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/DeadPropertyDefinitionCache.java,v 42.3 2004/09/14 00:21:25 devuser2 Exp $");
}
