/*
 * Gives a file resource's DAV checked-out value as an href to the latest version of its underlying
 * file. That value is produced in two states only: a version-controlled resource checked out in
 * place, or a version that is checked out and is also a working resource. Any other state, and any
 * of the three caught lookup failures, yields an empty value, with each failure logged under its
 * own tag.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.VCR;
import com.bridelin.webdav.Version;

public class CheckedOutProperty extends WebdavPropertyImpl
{
    public static final PropertyDefinitionImpl CHECKED_OUT = new CheckedOutDefinition();

    public CheckedOutProperty(FileResource p_file)
    {
        super(CHECKED_OUT, p_file);
    }

    public String getValue()
    {
        try
        {
            // First case: the checkout happened on the version-controlled resource itself, so the
            // href names the newest version of the same file.
            if (((FileResource)m_resource).isCheckedOutInPlace() && (m_resource instanceof VCR))
            {
                File l_file = (File)m_resource.getEntry();
                // Both branches look up the same thing: the entry is cast to File, and its latest
                // file version is wrapped as a webdav Version before the href is built.
                Version l_version = Version.getWebdavVersion(l_file, l_file.getLatestFileVersion());
                return WebdavUtil.getVersionHrefElement(l_version);
            }
            else if (((FileResource)m_resource).isCheckedOut() && (m_resource instanceof Version) &&
                     (((FileResource)m_resource).isWorkingResource()) )
            {
                File l_file = (File)m_resource.getEntry();
                Version l_version = Version.getWebdavVersion(l_file, l_file.getLatestFileVersion());
                return WebdavUtil.getVersionHrefElement(l_version);
            }
        }
        catch (StorageServerException l_sse)
        {
            // Each failure type is logged under a distinct tag and swallowed, so getValue never
            // throws and reports no value instead.
            XSSLog.logException(XSSLog.PROPERTY_ERROR, "CheckedOutProperty:64", "Error getting value", l_sse);
        }
        catch (InvalidRequestException l_ire)
        {
            XSSLog.logException(XSSLog.PROPERTY_ERROR, "CheckedOutProperty:66", "Error getting value", l_ire);
        }
        catch (RevisionNotFoundException l_rnfe)
        {
            XSSLog.logException(XSSLog.PROPERTY_ERROR, "CheckedOutProperty:70", "Error getting value", l_rnfe);
        }
        return "";
    }

    private static class CheckedOutDefinition extends PropertyDefinitionImpl
    {
        public CheckedOutDefinition()
        {
            super(new PropertyID(Namespace.findDavNamespace(), "checked-out"),
                  0,
                  true,     //auto-calculated property
                  false,    //property can be set with PROPPATCH
                  false);   //property does not accept modifiers
        }
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/CheckedOutProperty.java,v 1.5 2004/07/21 02:37:15 devfour Exp $");
}
