/*
 * Models a custom (dead) property definition stored as a database row, whose integer row id
 * identifies it in queries. The static lookups check DeadPropertyDefinitionCache first, query by
 * name or by id on a miss, and cache whatever row they load. Creation resolves or creates the
 * namespace, rejects a name that already has a definition, inserts a row under a sequence-drawn id
 * and caches the new object. Renaming writes the new name, then empties the local cache and flags
 * CacheMaster to reload. The remaining methods hand this definition's row id to a DaslSql builder
 * so a DASL search can test presence or compare a value, while ordering by a dead property is
 * refused.
 */
package com.bridelin.fileSystem.properties;

import com.bridelin.common.CacheMaster;
import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.fileSystem.properties.sql.DeadPropertyDefinitionSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyDefinitionException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.api.BadRequestException;

import java.util.Vector;

public class DeadPropertyDefinition extends PropertyDefinitionImpl implements PropertyDefinition {

    /**
     * creates PropertyDefinition.
     */
    public static DeadPropertyDefinition createPropertyDefinition(String p_namespace, String p_propertyName, int p_datatype, boolean p_isVersioned,
            boolean p_isReadable, boolean p_isWriteable, boolean p_isCaseSensitive, Context p_context)
    throws StorageServerException, DuplicatePropertyDefinitionException {
        
        try {
            // An unknown namespace does not block creation; it is created here, so the first
            // property in a new namespace also brings its namespace into existence.
            Namespace l_namespace = Namespace.find(p_namespace);
            if (l_namespace == null) {
                l_namespace = Namespace.create(p_namespace);
            }
            PropertyID l_propID = new PropertyID(l_namespace, p_propertyName);
            
            // Any existing definition for the same namespace and name makes the call fail before a
            // sequence value is consumed or a row is written.
            PropertyDefinitionImpl l_propDef = PropertyDefinitionImpl.find(l_propID, p_context);
            if (l_propDef != null) {
                throw new DuplicatePropertyDefinitionException("DeadPropertyDefintion:66", p_context);
            }
            
            // The sequence value becomes both the new row's id and m_ID, which is the key of the
            // by-id cache.
            int l_id = SequenceGenerator.getNextval("xy_property_definitions");
            
            JDBCConnection l_connection = ((ContextImpl)p_context).getBaseDBConnection();
            // The statement object is looked up on the connection by m_className and cast, so that
            // name must resolve to a DeadPropertyDefinitionSql.
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_connection.sqlClassLookup(m_className);
            // The row is written with the indexed flag false and -1 as the last argument, so this
            // method only creates plain, non-indexed definitions.
            l_sql.create(l_connection, l_id, l_namespace.getID(), p_propertyName, p_datatype, p_isVersioned, p_isReadable, p_isWriteable, p_isCaseSensitive, false, -1);
            
            DeadPropertyDefinition l_return = new DeadPropertyDefinition(l_propID, l_id, p_datatype, p_isVersioned, p_isReadable, p_isWriteable, p_isCaseSensitive);
            // Caching right after the insert lets the next lookup by name or by id return this
            // object without a query.
            DeadPropertyDefinitionCache.addDefinition(l_return);
            
            
            return l_return;
        }
        catch (InternalException l_ie) {
            // Only InternalException is wrapped; DuplicatePropertyDefinitionException and
            // StorageServerException pass through to the caller unchanged.
            throw new StorageServerException("DeadPropertyDefinition:51", l_ie, p_context);
        }
    }
    
    /**
     * Finds the dead property definition for the given property id.
     * @param p_propID
     * @param p_context
     * @return the definition, or null if none exists
     * @throws com.bridelin.storageServer.api.StorageServerException
     */
    public static PropertyDefinitionImpl find(PropertyID p_propID, Context p_context) throws StorageServerException {
        try {
            // Converts the checked InternalException into StorageServerException for the
            // PropertyDefinition-facing API; a null result is returned as is.
            return findDeadDefinition(p_propID, p_context);
        }
        catch (InternalException l_ie) {
            throw new StorageServerException("DeadPropertyDefinition:100", l_ie, p_context);
        }
    }

    /**
     * Retrieves internal DeadPropertyDefinition object.
     * @param p_propID
     * @param p_context
     * @return the definition, or null if none exists
     * @throws InternalException
     * @throws com.bridelin.storageServer.api.StorageServerException
     */
    public static DeadPropertyDefinition findDeadDefinition(PropertyID p_propID, Context p_context)
    throws InternalException, StorageServerException {
        
        
        // A cache miss queries the database every time, including for names that have no
        // definition, because nothing is cached for absent names.
        DeadPropertyDefinition l_return = DeadPropertyDefinitionCache.find(p_propID);
        if (l_return == null) {
            // Uses the context's base connection, which this method does not hand back to the
            // pool, unlike the id-based overload that borrows its own.
            JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_dbcon.sqlClassLookup(m_className);
            JDBCResultSet l_rset = null;
            try {
                // Columns are read by position: 1 the id, 4 the datatype, 5 to 8 the versioned,
                // readable, writeable and case flags, 9 the indexed flag, and 10 an integer read
                // only for indexed rows.
                l_rset = l_sql.findFromName(l_dbcon, p_propID.getNamespace().getID(), p_propID.getPropertyName());
                if (l_rset.next()) {
                    int l_id = l_rset.getInt(1);
                    int l_datatype = l_rset.getInt(4);
                    // Each flag is true only when its column holds exactly "Y"; any other text is
                    // false, and a null column throws NullPointerException on equals.
                    boolean l_isVers = l_rset.getString(5).equals("Y");
                    boolean l_isRead = l_rset.getString(6).equals("Y");
                    boolean l_isWrite = l_rset.getString(7).equals("Y");
                    boolean l_isCase = l_rset.getString(8).equals("Y");
                    boolean l_isIndexed = l_rset.getString(9).equals("Y");
                    
                    // An indexed row becomes an IndexedDeadPropertyDefinition, whose constructor
                    // takes no versioned flag; any other row becomes a plain definition.
                    if (l_isIndexed) {
                        l_return = new IndexedDeadPropertyDefinition(p_propID, l_id, l_datatype, l_isRead, l_isWrite, l_isCase, l_rset.getInt(10));
                    }
                    else
                        l_return = new DeadPropertyDefinition(p_propID, l_id, l_datatype, l_isVers, l_isRead, l_isWrite, l_isCase);
                    
                    // addDefinition files the object under both its PropertyID and its id, and in
                    // the indexed set as well when it is indexed.
                    DeadPropertyDefinitionCache.addDefinition(l_return);

                }
            }
            finally {
                // Closing happens in finally, so the result set is released even when a column
                // read throws.
                if (l_rset != null) {
                    l_rset.close();
                }
            }
        }
        
        return l_return;
    }
    
    /**
     * Retrieves internal DeadPropertyDefinition object.
     * @param p_defID
     * @return the definition, or null if none exists
     * @throws InternalException
     */
    public static DeadPropertyDefinition findDeadDefinition(int p_defID) throws InternalException {
        
        
        DeadPropertyDefinition l_return = DeadPropertyDefinitionCache.find(p_defID);
        if (l_return == null) {
            
            // No context is available here, so a base connection is borrowed from the pool and
            // must be returned in the finally block below.
            JDBCConnection l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_dbcon.sqlClassLookup(m_className);
            JDBCResultSet l_rset = null;
            try {
                l_rset = l_sql.findFromID(l_dbcon, p_defID);
                if (l_rset.next()) {
                    // The namespace id and name from columns 2 and 3 rebuild the PropertyID needed
                    // as the key of the name cache.
                    int l_nsID = l_rset.getInt(2);
                    String l_propertyName = l_rset.getString(3);
                    int l_datatype = l_rset.getInt(4);                
                    boolean l_isVers = l_rset.getString(5).equals("Y");
                    boolean l_isRead = l_rset.getString(6).equals("Y");
                    boolean l_isWrite = l_rset.getString(7).equals("Y");
                    boolean l_isCase = l_rset.getString(8).equals("Y");
                    boolean l_isIndexed = l_rset.getString(9).equals("Y");
                    
                    Namespace l_ns = Namespace.find(l_nsID);
                    
                    PropertyID l_propID = new PropertyID(l_ns, l_propertyName);
                    
                    
                    if (l_isIndexed) {
                        l_return = new IndexedDeadPropertyDefinition(l_propID, p_defID, l_datatype, l_isRead, l_isWrite, l_isCase, l_rset.getInt(10));
                        
                    }
                    else
                        l_return = new DeadPropertyDefinition(l_propID, p_defID, l_datatype, l_isVers, l_isRead, l_isWrite, l_isCase);
                    
                    
                    DeadPropertyDefinitionCache.addDefinition(l_return);
                }
            }
            finally {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_dbcon != null) {
                    // Returning the borrowed connection in finally keeps it from leaking when the
                    // query or a column read fails.
                    JDBCConnectionPool.returnConnection(l_dbcon);
                }
            }
        }
        
        return l_return;
    }
    
    /**
     * Reset property name.
     */
    public void setPropertyName(String p_newName, Context p_context) throws DuplicatePropertyDefinitionException , StorageServerException {
        
        // The new id keeps the current namespace; only the local name changes.
        PropertyID l_propID = new PropertyID(getPropertyNamespace(),p_newName);
        
        // Checks for an existing definition under the new name before any database write, so a
        // clash leaves both the row and this object untouched.
        PropertyDefinitionImpl l_propDef = PropertyDefinitionImpl.find(l_propID, p_context);
        if (l_propDef !=null) {
            throw new DuplicatePropertyDefinitionException(p_context);
        }
        
        try {
            JDBCConnection l_connection = ((ContextImpl)p_context).getBaseDBConnection();
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql)l_connection.sqlClassLookup(m_className);
            l_sql.setPropertyName(l_connection, m_ID, p_newName);
            
        }catch (InternalException l_ie) {
            throw new StorageServerException("DeadPropertyDefinition:214", l_ie, p_context);
        }
        
        // The in-memory id is replaced only after the update succeeds, so a failed write leaves
        // this object under its old name.
        m_propertyID = l_propID;
        
        // Both cache maps are still keyed by the old PropertyID, so the local cache is emptied as
        // a whole instead of patched, and CacheMaster is then flagged through the context to
        // reload property definitions.
        DeadPropertyDefinitionCache.reload();
        CacheMaster.setReloadPropertyDefinitionCache(p_context);
        
    }

    public boolean isCustomProperty() {
        return true;
    }
    
    public void isDefinedSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds)
    throws java.text.ParseException {
        // The definition is identified in the generated SQL by its row id m_ID, not by its name.
        p_daslSql.deadPropertyIsDefinedSql(p_from, p_where, p_whereBinds, m_ID, getNextSqlCounter());
    }

    public void isNotDefinedSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds)
    throws java.text.ParseException {
        p_daslSql.deadPropertyIsNotDefinedSql(p_from, p_where, p_whereBinds, m_ID, getNextSqlCounter());
    }
    
    public void orderBySql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, boolean p_isCaseless, Vector p_whereBinds)
    throws java.text.ParseException, BadRequestException {
        // Always throws, so a DASL orderby on any dead property comes back as a bad request.
        throw new BadRequestException("DeadProperty:348 - Ordering not supported on dead properties");
    }

    public void whereSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds,
                         String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot)
    throws BadRequestException, java.text.ParseException {

        // Defaults are a case-sensitive comparison of the raw value with column selector 0; each
        // datatype branch below adjusts these before the single call at the end.
        boolean l_caseSensitive = true;
        String l_value = p_value;
        int l_coulmnUsed = 0;
        
        // Codes 0, 1, 2, 9 and 10 take the value as text. Example: a case-insensitive definition
        // lowercases the value and keeps the comparison case-sensitive, while a case-sensitive
        // definition searched without case leaves the value as is and sets l_caseSensitive to
        // false.
        if (getDatatype() == 1 || getDatatype() == 2 || getDatatype() == 0
                || getDatatype() == 9 || getDatatype() == 10) {

            if (!isCaseSensitive())
                l_value = p_value.toLowerCase();

            //Compare case insensitive only if the PropDef is case sensitive but the criteria says to ignore case
            if (p_isCaseSensitive == false && isCaseSensitive())
                l_caseSensitive = false;

            // Within the text group only codes 9 and 10 switch to selector 3; codes 0, 1 and 2
            // keep 0.
            if (getDatatype() == 9 || getDatatype() == 10)
                l_coulmnUsed = 3;
        }
        else if (getDatatype() == 3 || getDatatype() == 4) {
            try {
                // Only checks that the value parses as a long; the original string is still what
                // gets bound. Example: "42" passes with selector 1, while "4.2" is rejected.
                Long.valueOf(p_value);
                l_coulmnUsed = 1;
            }
            catch (java.lang.NumberFormatException l_nfe) {
                throw new BadRequestException("Value does not match Long Definition");
            }
        }
        else if (getDatatype() == 7 || getDatatype() == 8) {
            // Only the exact words true and false are accepted, with surrounding whitespace
            // ignored but not case, and they are bound as Y or N; "TRUE" is rejected.
            if (p_value.trim().equals("true"))
                l_value = "Y";
            else if (p_value.trim().equals("false"))
                l_value = "N";
            else
                throw new BadRequestException("Value does not match Boolean Definition");

            l_coulmnUsed = 3;
        }
        else {
            // Every other datatype code is treated as a timestamp: a value for which the ISO 8601
            // converter throws IllegalArgumentException becomes a bad request, the parsed result
            // is discarded, and the string itself is bound.
            try {
                WebdavUtil.convertISO8601ToTimeStamp(p_value);
                l_coulmnUsed = 2;
            }
            catch (IllegalArgumentException l_iae) {
                throw new BadRequestException("Value does not match Timestamp Definition");
            }
        }

        // p_orderBy is not passed on; the clause is built from the prepared value, the case
        // choice, the row id and the column selector.
        p_daslSql.deadPropertyWhereSql(p_from, p_where,
                                       p_whereBinds, l_value,
                                       p_operator, l_caseSensitive, m_ID,
                                       getNextSqlCounter(), l_coulmnUsed, p_isNot);
    }
    
    public boolean isVersioned() {
        return m_isVersioned;
    }
    
    public boolean isCaseSensitive() {
       return m_isCaseSensitive;
    }
    
    public int getID() {
        return m_ID;
    }
    
    /**
     * Constructor for Dead Property Definition. Available only to be used by Dead Properties.
     */
    protected DeadPropertyDefinition(PropertyID p_propID, int p_ID, int p_datatype, boolean p_isVersioned, boolean p_isReadable, boolean p_isWriteable, boolean p_isCaseSensitive) {
        super(p_propID, p_datatype, p_isReadable, p_isWriteable, p_isReadable);
        
        // The versioned flag, the case flag and the row id are kept in this class's own fields.
        m_isVersioned = p_isVersioned;
        m_isCaseSensitive = p_isCaseSensitive;
        m_ID = p_ID;
        
    }
    
    /**
     * isVersioned.
     */
    protected boolean m_isVersioned;
    protected boolean m_isCaseSensitive;
    protected boolean m_isReadable;
    protected boolean m_isWriteable;
    
    protected int m_ID; //row_id of this definition  
    
    /**
     * Key for every sqlClassLookup in this class; each result is cast to
     * DeadPropertyDefinitionSql.
     */
    protected static final String m_className = "com.bridelin.fileSystem.properties.DeadPropertyDefinition";
    
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/DeadPropertyDefinition.java,v 42.16 2004/11/01 04:42:17 devuser1 Exp $");
}
