/*
 * Base for dead properties whose values sit in fixed typed slots of a row keyed by directory entry
 * id and version number: five string, five long and five timestamp slots. Loading reads that row
 * and turns each non-null slot into a typed property, using the indexed definition that claims the
 * slot's datatype code and slot number. Writes lock the entry's database row, then insert a new
 * row when the entry has no indexed properties yet, or update a single slot otherwise. Delete
 * nulls one slot, or removes the whole row when this was the last indexed property on the entry.
 */
package com.bridelin.fileSystem.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.properties.sql.DeadPropertySql;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyInvalidException;

import java.sql.Timestamp;
import java.util.HashSet;

public abstract class IndexedDeadProperty extends DeadProperty {

    
    /**
     * Reads the five string, five long and five timestamp columns following l_numberStart
     * and caches a property for each non-null value.
     */
    public static void initPropertiesFromResultSet(JDBCResultSet p_rset,
                                                   DirectoryEntry p_dirEnt,
                                                   PropertyCache p_propCache,int l_numberStart)
    throws InternalException, StorageServerException {
        // Every property built from this row carries the cache's version number.
        int l_versionNumber = p_propCache.getVersionNumber();
        for (int i=1 ; i<=5; i++) {
            // Offsets from l_numberStart: strings at +1 to +5, longs at +6 to +10, timestamps at
            // +11 to +15. Example: with l_numberStart 0 the third long slot is column 8 and maps
            // to the definition with datatype 3 and column 3.
            String l_string = p_rset.getUTF8String(i + l_numberStart);
            // wasNull is checked after each read, so a null slot yields no property, while an
            // empty string still does.
            if (!p_rset.wasNull()) {
                IndexedDeadPropertyDefinition l_propDef = 
                    DeadPropertyDefinitionCache.getIndexedDef(9, 
                                                              i,
                                                              p_dirEnt.getContext());
                p_propCache.addPropertyToCache(new StringIndexedProperty(l_propDef,l_string,p_dirEnt,l_versionNumber)); 
            }
        }
        for (int i=1; i<=5; i++) {
            long l_long = p_rset.getLong(i+5 + l_numberStart);
            if (!p_rset.wasNull()) {
                IndexedDeadPropertyDefinition l_propDef = 
                    DeadPropertyDefinitionCache.getIndexedDef(3, 
                                                              i,
                                                              p_dirEnt.getContext());
                p_propCache.addPropertyToCache(new LongIndexedProperty(l_propDef,new Long(l_long),p_dirEnt,l_versionNumber));
            }
        }
        for (int i=1; i<=5; i++) {
            // Here the null test is made on the returned object rather than through wasNull.
            Timestamp l_ts = p_rset.getTimestamp(i+10 + l_numberStart);
            if (l_ts != null) {
                IndexedDeadPropertyDefinition l_propDef = 
                    DeadPropertyDefinitionCache.getIndexedDef(5, 
                                                              i,
                                                              p_dirEnt.getContext());
                p_propCache.addPropertyToCache(new TimestampIndexedProperty(l_propDef,l_ts,p_dirEnt,l_versionNumber));                
            }
        }
    }       
    
    protected static void loadDeadProperties(DirectoryEntry p_dirEnt, PropertyCache p_propCache)
    throws StorageServerException {
        JDBCConnection l_dbcon = p_dirEnt.getConnection();
        int l_versionNumber = p_propCache.getVersionNumber();
        try {
            DeadPropertySql l_deadSql = (DeadPropertySql)l_dbcon.sqlClassLookup(DeadProperty.m_className);
            boolean l_hasDeadProperty = false;
            JDBCResultSet l_rset = null;
            try {
                // Only the first row of the result is read; with no row the cache gets no indexed
                // properties.
                l_rset = l_deadSql.loadIndexedProperties(l_dbcon,p_dirEnt.getID(),l_versionNumber);
                if (l_rset.next()) {
                    // Offset 0 because in this query the slot columns start at column 1.
                    initPropertiesFromResultSet(l_rset,p_dirEnt,p_propCache,0);
                }
            }
            finally {
                if (l_rset != null) {l_rset.close();}
            }
        }
        catch (InternalException l_ie) {
            throw new StorageServerException("IndexedDeadProperty:30", l_ie, p_dirEnt.getContext());
        }
    }
    
    protected static void internalWriteToDB(DirectoryEntry p_dirEnt, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_value) 
    throws StorageServerException, InvalidRequestException, PropertyInvalidException {
        try {
            DeadProperty.validatePropertyValues(p_propDef.getPropertyID(), null, p_dirEnt.getContext());
            
            // The entry's row is locked before the existing indexed properties are counted to
            // choose between insert and update.
            p_dirEnt.lockDBRow(DirectoryEntry.DB_ROW_LOCK_DEPTH_0);
            
            JDBCConnection l_dbcon = p_dirEnt.getConnection();
            DeadPropertySql l_deadSql = (DeadPropertySql)l_dbcon.sqlClassLookup(DeadProperty.m_className);
            
            // Indexed values are stored per version, so the definition must be versioned and a
            // real version number is required; -1 is rejected.
            if (!p_propDef.isVersioned())
                throw new StorageServerException("IndexedDeadProperty:136",p_dirEnt.getContext());
            if (p_versionNumber == -1)
                throw new StorageServerException("IndexedDeadProperty:132", p_dirEnt.getContext());
            // An empty set is taken to mean the entry has no row for this version yet, so one is
            // created holding this value in its slot; otherwise only this slot of the existing row
            // is updated.
            HashSet l_indexedProps = p_dirEnt.getCurrentIndexedPropertiesOnEntry();
            if (l_indexedProps.size() == 0)
                l_deadSql.createIndexed(l_dbcon,p_dirEnt.getID(),p_versionNumber,p_value,p_propDef.getDatatype(),
                ((IndexedDeadPropertyDefinition)p_propDef).getColumnNumber());
            else {
                l_deadSql.updateIndexedProperty(l_dbcon,p_value,p_propDef.getDatatype(),
                ((IndexedDeadPropertyDefinition)p_propDef).getColumnNumber(), p_dirEnt.getID(),
                p_versionNumber);
            }
        }
        catch (InternalException p_ie) {
            throw new StorageServerException("IndexedDeadProperty:70", p_ie, p_dirEnt.getContext());
        }
    }

     protected void internalChangeDBValue(Object p_value) throws StorageServerException {
        // The old value is captured before any change so the event can carry both the old and the
        // new value.
        String l_oldValue = getValue();
        try {
            m_dirEnt.lockDBRow(DirectoryEntry.DB_ROW_LOCK_DEPTH_0);            
            JDBCConnection l_dbcon = m_dirEnt.getConnection();
            DeadPropertySql l_deadSql = (DeadPropertySql)l_dbcon.sqlClassLookup(DeadProperty.m_className);
            
            m_value = p_value;
            
            l_deadSql.updateIndexedProperty(l_dbcon,p_value,
                                            getPropertyDefinition().getDatatype(),
                                            ((IndexedDeadPropertyDefinition)getPropertyDefinition()).getColumnNumber(),
                                            m_dirEnt.getID(),
                                            m_versionNumber);
            
        }
        catch (InternalException l_ie) {
            throw new StorageServerException("IndexedDeadProperty:20", l_ie, m_dirEnt.getContext());
        }
        // The event fires only after the database update has returned, with getValue reflecting
        // the new m_value.
        throwPropChangeEvent(getValue(), l_oldValue);
    }
    
    public void delete() throws StorageServerException {
        Context l_context = m_dirEnt.getContext();
        // The row is locked before the indexed properties on the entry are counted.
        m_dirEnt.lockDBRow(DirectoryEntry.DB_ROW_LOCK_DEPTH_0);
        // Clear only this column unless this is the last indexed property on the entry
        HashSet l_indexedProps = m_dirEnt.getCurrentIndexedPropertiesOnEntry();
        boolean l_update = true;
        // Example: with two or more indexed properties only this slot is set to null; with exactly
        // one that is this property, or with none, the whole row is deleted; a single property
        // that is not this one also leads only to nulling this slot.
        if (l_indexedProps.size() <= 1) {
            if (l_indexedProps.size() == 1) {
                if (l_indexedProps.contains(this))
                    l_update = false;
            }
            else
                l_update = false;
        }
        
        try {
            JDBCConnection l_dbcon = m_dirEnt.getConnection();
            DeadPropertySql l_deadSql = (DeadPropertySql)l_dbcon.sqlClassLookup(DeadProperty.m_className);
            if (l_update) {
                l_deadSql.updateIndexedProperty(l_dbcon,null,getPropertyDefinition().getDatatype(),
                                                ((IndexedDeadPropertyDefinition)getPropertyDefinition()).getColumnNumber(),
                                                m_dirEnt.getID(),m_versionNumber);
            }
            else 
                l_deadSql.deleteIndexed(l_dbcon,m_dirEnt.getID(),m_versionNumber);
        }
        catch (InternalException l_ie) {
            throw new StorageServerException("IndexedDeadProperty:45", l_ie, l_context);
        }
    }
    
    /**
     * The constructor is only used by subclasses.
     */
    protected IndexedDeadProperty(DeadPropertyDefinition p_def, Object p_value, DirectoryEntry p_dirent, int p_versionNumber) {
        // All of DeadProperty's generic value arguments are passed as null; the value lives in
        // m_value instead.
        super(p_def,null,null,null,null,null,null, p_dirent,p_versionNumber);
        
        m_value = p_value;
    }
    
    /**
     * Typed value kept in memory: a String, a Long or a Timestamp, matching the subclass that
     * initPropertiesFromResultSet builds.
     */
    protected Object m_value;
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/IndexedDeadProperty.java,v 42.7 2004/09/15 01:32:46 devuser2 Exp $");
}
