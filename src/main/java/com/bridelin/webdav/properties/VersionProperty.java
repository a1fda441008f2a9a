/*
 * Exposes a file's version number as a read-only property and gives it a definition that turns
 * DASL searches on it into SQL. Reading casts the resource to FileResource, while writes reach the
 * base internalSetPropertyValue and throw PropertyWriteException. The nested definition overrides
 * the defined-test, ordering and where hooks. Each hook hands the caller's from, where and
 * order-by buffers and bind vector straight to a DaslSql helper, which appends to them in place,
 * so calls for several properties build one statement.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.api.BadRequestException;

import java.text.ParseException;
import java.util.Vector;

/**
 * Used to define and implement the Bridelin:version property (in the BRIDELIN
 * namespace).
 */
public class VersionProperty extends WebdavPropertyImpl
{

    /**
     * Creates a VersionProperty.
     * @param p_resource resource to create the property on
     */
    public VersionProperty(FileResource p_resource)
    {
        // Binds every instance to the single shared VERSION definition; the resource must be
        // non-null because the base constructor reads its context.
        super(VERSION, p_resource);
    }

    /* (non-Javadoc)
     * @see com.bridelin.fileSystem.properties.Property#getValue()
     */
    public String getValue()
    {
        // The number becomes its decimal text, so version 3 is reported as "3".
        return String.valueOf(((FileResource) m_resource).getVersionNumber());
    }

    /**
     * Property Definition class.
     */
    private static class VersionDefinition extends PropertyDefinitionImpl
    {

        /**
         * Creates a VersionDefinition.
         */
        public VersionDefinition()
        {
            // Unlike VersionNameDefinition, this passes 1 as the second argument and lives in the
            // Bridelin namespace rather than the DAV one.
            super(new PropertyID(Namespace.findBridelinNamespace(), "version"),
                  1, true, false,
                  false);
        }

        /*
         * (non-Javadoc)
         * @see com.bridelin.fileSystem.properties.PropertyDefinitionImpl#isDefinedSql(com.bridelin.fileSystem.properties.sql.DaslSql,
         *      java.lang.StringBuffer, java.lang.StringBuffer,
         *      java.lang.StringBuffer, java.util.Vector)
         */
        public void isDefinedSql(DaslSql p_daslSql, StringBuffer p_from,
                StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds)
            throws ParseException
        {
            // Passes DEFINED_FILES_ONLY, the same flag VersioningProperty's where hook passes for
            // its boolean test.
            p_daslSql.webdavPropertyIsDefinedSql(p_from, p_where, p_orderBy, p_whereBinds, DaslSql.DEFINED_FILES_ONLY);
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
            // Uses the file-only ordering helper keyed by this definition's PropertyID, the same
            // call VersioningProperty makes.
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
                             Vector p_whereBinds, String p_value,
                             int p_operator, boolean p_isCaseSensitive,
                             boolean p_isNot)
            throws BadRequestException, ParseException
        {
            // Hands the raw comparison value, operator, case and negation flags to a
            // version-specific builder; a BadRequestException or ParseException from it propagates
            // unchanged.
            p_daslSql.versionWhereSql(p_from, p_where, p_orderBy, p_whereBinds, p_value, p_operator, p_isCaseSensitive, p_isNot);
        }
    }

    /**
     * Static PropDef object
     */
    public static final PropertyDefinitionImpl VERSION = new VersionDefinition();

    /**
     * Registers this class's header string with ClassVersionCache when the class is initialized.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/VersionProperty.java,v 1.6 2004/09/14 19:33:22 cvsuser Exp $");
}
