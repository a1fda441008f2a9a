/*
 * Gives a working resource's DAV auto-update value as an href to its version history, built from
 * the entry's constructed VHR path and the resource's context. Any other resource, and any storage
 * failure, yields an empty value.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.VHR;

public class AutoUpdateProperty extends WebdavPropertyImpl
{
    public static final PropertyDefinitionImpl AUTO_UPDATE = new AutoUpdateDefinition();

    public AutoUpdateProperty(FileResource p_resource)
    {
        super(AUTO_UPDATE, p_resource);
    }

    public String getValue()
    {
        // Only working resources point back to a history; for any other file resource the property
        // has no value and falls through to the empty string.
        if (((FileResource)m_resource).isWorkingResource())
        {
            try
            {
                return WebdavUtil.getHrefElement(VHR.getConstructedPath(m_resource.getEntry()), m_resource.getContext());
            }
            catch (StorageServerException l_sse)
            {
                // The failure is logged, not thrown, so getValue never passes on a
                // StorageServerException and the caller sees an empty value.
                XSSLog.logException(XSSLog.PROPERTY_ERROR, "CheckedOutProperty:64", "Error getting value", l_sse);
            }
        }
        return "";
    }

    private static class AutoUpdateDefinition extends PropertyDefinitionImpl
    {
        public AutoUpdateDefinition()
        {
            super(new PropertyID(Namespace.findDavNamespace(), "auto-update"),
                  0,
                  true,     //auto-calculated property
                  false,    //property can be set with PROPPATCH
                  false);   //property does not accept modifiers
        }
    }
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/AutoUpdateProperty.java,v 1.4 2004/06/05 01:40:09 devone Exp $");
}
