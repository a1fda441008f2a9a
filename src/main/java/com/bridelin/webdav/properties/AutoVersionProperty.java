/*
 * Reports the same DAV auto-version value, checkout-unlocked-checkin, for every resource; the
 * string is built once at class load and getValue returns it unchanged.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavResource;

public class AutoVersionProperty extends WebdavPropertyImpl
{
    public static final PropertyDefinitionImpl AUTO_VERSION = new AutoVersionDefinition();

    public AutoVersionProperty(WebdavResource p_resource)
    {
        super(AUTO_VERSION, p_resource);
    }

    public String getValue()
    {
        // No per-resource state is read, so every instance returns the identical string.
        return m_staticValue;
    }

    private static class AutoVersionDefinition extends PropertyDefinitionImpl
    {
        public AutoVersionDefinition()
        {
            super(new PropertyID(Namespace.findDavNamespace(), "auto-version"),
                  0,
                  true,     //auto-calculated property
                  false,    //property can be set with PROPPATCH
                  false);   //property does not accept modifiers
        }
    }

    /**
     * Written by hand as an empty, self-closing element rather than through Xml.DavElement, with
     * the prefix WebdavUtil gives for the DAV namespace, so the element is
     * checkout-unlocked-checkin in that namespace.
     */
    private static final String m_staticValue =
        "<" + WebdavUtil.getNamespacePrefix(Namespace.findDavNamespace()) + "checkout-unlocked-checkin/>";

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/AutoVersionProperty.java,v 1.4 2004/06/05 01:40:09 devone Exp $");
}
