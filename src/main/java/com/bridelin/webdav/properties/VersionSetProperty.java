package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.VHR;
import com.bridelin.webdav.Version;

/**
 * Used to define and implement the DAV:version-set property.
 */
public class VersionSetProperty extends WebdavPropertyImpl
{

    /**
     * Creates a VersionSetProperty.
     * @param p_vhr resource to create the property on
     */
    public VersionSetProperty(VHR p_vhr)
    {
        // The VHR is the resource whose entry getValue casts to File.
        super(VERSION_SET, p_vhr);
    }

    /* (non-Javadoc)
     * @see com.bridelin.fileSystem.properties.Property#getValue()
     */
    public String getValue()
    {
        try
        {
            // Throws ClassCastException if the resource's entry is not a File.
            int[] l_rgVersions = ((File) getFileSystemEntry())
                .getFileVersions();
            String l_return = "";
            for (int i = 0; i < l_rgVersions.length; i++)
            {
                // Only positive numbers yield an href. For versions {1, 0, 3}, two href elements
                // are built, for 1 and 3. An empty array or all non-positive numbers give "".
                if (l_rgVersions[i] > 0)
                {
                    l_return += WebdavUtil
                        .getHrefElement(Version.getConstructedVersionPath(
                                        (File) getFileSystemEntry(),
                                        l_rgVersions[i]),
                                        m_resource.getContext());
                }
            }

            return l_return;
        }
        catch (BridelinException l_xe)
        {
            // Any BridelinException is logged and shown as an empty set, so callers cannot tell a
            // failure from a file with no versions.
            XSSLog.logException(XSSLog.PROPERTY_ERROR, "VersionSetProperty:60",
                                "Unexpected error getting property value", l_xe);
            return "";
        }
    }

    /**
     * Property Definition class.
     */
    private static class VersionSetDefinition extends PropertyDefinitionImpl
    {

        /**
         * Creates a VersionSetDefinition.
         */
        public VersionSetDefinition()
        {
            super(new PropertyID(Namespace.findDavNamespace(), "version-set"),
                  0, true, false,
                  false);
        }
    }

    /**
     * Static PropDef object
     */
    public static final PropertyDefinitionImpl VERSION_SET = new VersionSetDefinition();

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/VersionSetProperty.java,v 1.4 2004/06/05 01:40:09 cvsuser Exp $");
}
