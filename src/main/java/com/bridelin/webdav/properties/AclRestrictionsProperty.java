/*
 * Reports a fixed DAV acl-restrictions value that is the same for every resource: grant-only,
 * no-invert, and the owner property, authenticated and all as required principals. The value is
 * built once when the class loads, and getValue just hands it back.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

public class AclRestrictionsProperty extends WebdavPropertyImpl
{
    public static final PropertyDefinitionImpl ACL_RESTRICTIONS = new AclRestrictionsDefinition();

    public AclRestrictionsProperty(WebdavResource p_resource)
    {
        super(ACL_RESTRICTIONS, p_resource);
    }

    public String getValue()
    {
        return m_staticValue;
    }

    private static class AclRestrictionsDefinition extends PropertyDefinitionImpl
    {
        public AclRestrictionsDefinition()
        {
            super(new PropertyID(Namespace.findDavNamespace(), "acl-restrictions"),
                  0,
                  true,     //auto-calculated property
                  false,    //property can be set with PROPPATCH
                  false);   //property does not accept modifiers
        }
    }

    /**
     * Matches what AclProperty writes: it emits only grant elements, and it keeps the all and
     * authenticated ACEs even when they grant nothing, while the owner gets its own protected ace.
     */
    private static final String m_staticValue =
        "\n  " + Xml.DavElement("grant-only") +
        "\n  " + Xml.DavElement("no-invert") +
        "\n  " + Xml.DavElement("required-principal",
                Xml.DavElement("property", Xml.DavElement("owner")) + "\n   " +
                Xml.DavElement("authenticated") + "\n   " +
                Xml.DavElement("all"));

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/AclRestrictionsProperty.java,v 1.1 2004/09/17 21:37:43 devthree Exp $");
}
