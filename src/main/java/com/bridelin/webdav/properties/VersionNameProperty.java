/*
 * Exposes a version's name as a read-only property: reading asks the Version resource for its
 * name, and any write falls through to the base internalSetPropertyValue, which throws
 * PropertyWriteException. One shared definition names the property version-name in the DAV
 * namespace and adds no SQL hooks.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.webdav.Version;

/**
 * Used to define and implement the DAV:version-name property.
 */
public class VersionNameProperty extends WebdavPropertyImpl
{

    /**
     * Creates a VersionNameProperty.
     */
    public VersionNameProperty(Version p_revision)
    {
        // The base constructor reads the context from p_revision, so a null revision fails here.
        super(VERSION_NAME, p_revision);
    }

    /* (non-Javadoc)
     * @see com.bridelin.fileSystem.properties.Property#getValue()
     */
    public String getValue()
    {
        // The cast holds because the constructor accepts only a Version.
        return ((Version) m_resource).getVersionName();
    }

    /**
     * Property Definition class.
     */
    private static class VersionNameDefinition extends PropertyDefinitionImpl
    {

        /**
         * Creates a VersionNameDefinition.
         */
        public VersionNameDefinition()
        {
            super(new PropertyID(Namespace.findDavNamespace(), "version-name"),
                  0, true, false,
                  false);
        }
    }

    /**
     * Static PropDef object
     */
    public static final PropertyDefinitionImpl VERSION_NAME = new VersionNameDefinition();

    /**
     * Registers this class's header string with ClassVersionCache when the class is initialized.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/VersionNameProperty.java,v 1.4 2004/06/05 01:40:09 cvsuser Exp $");
}
