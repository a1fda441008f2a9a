/*
 * Gives a file resource's DAV checked-in value: an href to its version, unless the file is checked
 * out in place, in which case the value is empty. A StorageServerException from the check or the
 * lookup is logged and also yields an empty value.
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

public class CheckedInProperty extends WebdavPropertyImpl
{
    public static final PropertyDefinitionImpl CHECKED_IN = new CheckedInDefinition();

    public CheckedInProperty(FileResource p_file)
    {
        super(CHECKED_IN, p_file);
    }

    public String getValue()
    {
        try
        {
            // While a file is checked out in place, it has no checked-in version to point at, so
            // the value is left empty; CheckedOutProperty reports that state instead.
            if (!((FileResource)m_resource).isCheckedOutInPlace())
            {
                return WebdavUtil.getVersionHrefElement((m_resource));
            }
        }
        catch (StorageServerException l_sse)
        {
            // Logged rather than thrown, so callers never get an exception from getValue, only an
            // empty value.
            XSSLog.logException(XSSLog.PROPERTY_ERROR, "CheckedOutProperty:64", "Error getting value", l_sse);
        }
        return "";
    }

    private static class CheckedInDefinition extends PropertyDefinitionImpl
    {
        public CheckedInDefinition()
        {
            super(new PropertyID(Namespace.findDavNamespace(), "checked-in"),
                  0,
                  true,     //auto-calculated property
                  false,    //property can be set with PROPPATCH
                  false);   //property does not accept modifiers
        }
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/CheckedInProperty.java,v 1.4 2004/06/05 01:40:09 devone Exp $");
}
