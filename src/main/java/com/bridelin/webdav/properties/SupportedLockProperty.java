/*
 * Exposes DAV:supportedlock as a fixed value: getValue ignores the resource and always lists one
 * exclusive and one shared write lock entry, using the D: prefix. All instances share the single
 * SUPPORTED_LOCK definition, which names the property in the DAV namespace.
 */
package com.bridelin.webdav.properties;

import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

/**
 * DAV:supportedlock: the exclusive and shared write locks that LOCK accepts.
 */
public class SupportedLockProperty extends WebdavPropertyImpl
{
    public static final PropertyDefinitionImpl SUPPORTED_LOCK = new SupportedLockDefinition();

    public SupportedLockProperty(WebdavResource p_resource)
    {
        super(SUPPORTED_LOCK, p_resource);
    }

    public String getValue()
    {
        return "<D:lockentry><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry>"
             + "<D:lockentry><D:lockscope><D:shared/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry>";
    }

    private static class SupportedLockDefinition extends PropertyDefinitionImpl
    {
        public SupportedLockDefinition()
        {
            // The ID pairs the DAV namespace found by Namespace with the local name
            // "supportedlock".
            super(new PropertyID(Namespace.findDavNamespace(), "supportedlock"), 0, true, false, true);
        }
    }
}
