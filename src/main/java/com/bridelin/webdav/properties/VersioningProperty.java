package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.webdav.FileResource;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Vector;

/**
 * Used to define and implement the Bridelin:versioning property (in the BRIDELIN
 * namespace).
 */
public class VersioningProperty extends BooleanProperty
{

    /**
     * Creates a VersioningProperty.
     * @param p_file file to create the property on
     */
    public VersioningProperty(FileResource p_file)
    {
        // VERSIONING is static, so it is set before any instance exists.
        super(VERSIONING, p_file);
    }

    /**
     * Returns the boolean value.
     */
    public String getValue()
    {
        // Reports "1" or "0"; internalSetPropertyValue only treats exactly "1" as true.
        return (((FileResource) m_resource).isVersioningEnabled()) ? "1"
                                                                  : "0";
    }

    /**
     * Internal set method, called by <p>setPropertyValue</p> after the
     * security check and before the change event is fired.
     * @param p_value the new value to set
     */
    protected void internalSetPropertyValue(String p_value,
            String p_valueLanguage, HashSet p_valueNamespaces)
        throws EntryLockedException, StorageServerException,
            PropertyWriteException, InvalidRequestException,
            EntryConditionsException
    {
        // Any value other than exactly "1", including "true" or "", turns versioning off. A null
        // value throws NullPointerException from equals. This runs after setPropertyValue has
        // checked permissions and read the old value.
        try
        {
            ((FileResource) m_resource).setFileVersioning(
                                                          (p_value
                                                              .equals("1")) ? true
                                                                           : false);
        }
        catch (BridelinException p_xe)
        {
            // Every BridelinException surfaces as a write failure of this property with the
            // resource's context; the caught exception is not passed along.
            throw new PropertyWriteException(this, m_resource.getContext());
        }
    }

    /**
     * Property Definition class.
     */
    private static class VersioningDefinition extends PropertyDefinitionImpl
    {

        /**
         * Creates a VersioningDefinition.
         */
        public VersioningDefinition()
        {
            // This is the only definition among these properties whose class overrides
            // internalSetPropertyValue, so it is the only one here that accepts writes.
            super(new PropertyID(Namespace.findBridelinNamespace(), "versioning"),
                  1, true, true,
                  false);
        }

        /*
         * (non-Javadoc)
         * @see com.bridelin.fileSystem.properties.PropertyDefinitionImpl#orderBySql(com.bridelin.fileSystem.properties.sql.DaslSql,
         *      java.lang.StringBuffer, java.lang.StringBuffer,
         *      java.lang.StringBuffer, boolean, java.util.Vector)
         */
        public void orderBySql(DaslSql p_daslSql, StringBuffer p_from,
                StringBuffer p_where, StringBuffer p_orderBy,
                boolean p_isCaseless, Vector p_whereBinds)
            throws ParseException, InternalException
        {
            // Same file-only ordering helper as the version property, keyed by this PropertyID.
            p_daslSql.webdavPropertyFileOnlyOrderBySql(p_from, p_where, p_orderBy, p_isCaseless, p_whereBinds, getPropertyID());
        }

        /*
         * (non-Javadoc)
         * @see com.bridelin.fileSystem.properties.PropertyDefinitionImpl#whereSql(com.bridelin.fileSystem.properties.sql.DaslSql,
         *      java.lang.StringBuffer, java.lang.StringBuffer,
         *      java.lang.StringBuffer, java.util.Vector, java.lang.String,
         *      int, boolean, boolean)
         */
        public void whereSql(DaslSql p_daslSql, StringBuffer p_from,
                StringBuffer p_where, StringBuffer p_orderBy,
                Vector p_whereBinds, String p_value, int p_operator,
                boolean p_isCaseSensitive, boolean p_isNot)
            throws ParseException, InternalException
        {
            // The boolean where builder gets the raw value, the fixed argument 1 and this
            // PropertyID, so comparisons follow the "1"/"0" form returned by getValue.
            p_daslSql.webdavPropertyBooleanWhereSql(p_from, p_where, p_orderBy, p_whereBinds, p_value, p_operator, p_isCaseSensitive, DaslSql.DEFINED_FILES_ONLY, getPropertyID(), p_isNot);
        }
    }

    /**
     * Static PropDef object
     */
    public static final PropertyDefinitionImpl VERSIONING = new VersioningDefinition();

    /**
     * Default value for this property
     */
    public static final boolean DEFAULT_VALUE = false;

    /**
     * Registered with ClassVersionCache at class load; the field is kept only for that side
     * effect.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/VersioningProperty.java,v 1.9 2004/09/14 19:33:22 cvsuser Exp $");
}
