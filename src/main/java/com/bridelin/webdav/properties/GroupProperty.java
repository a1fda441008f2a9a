/*
 * Provides the DAV group property for any resource as a fixed string that never varies with the
 * resource. Its definition overrides no SQL hooks, so searching or sorting on it falls back to the
 * inherited definition behavior.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

public class GroupProperty extends WebdavPropertyImpl
{
	public static final PropertyDefinitionImpl GROUP=new GroupDefinition();

	public GroupProperty(WebdavResource p_resource)
	{
		super(GROUP, p_resource);
	}

	/**
	 * Shared by all instances; getValue ignores m_resource entirely.
	 */
	private static final String m_staticValue="";

	public String getValue()
	{
		return m_staticValue;
	}

	private static class GroupDefinition extends PropertyDefinitionImpl
	{
		public GroupDefinition()
		{
			super(new PropertyID(Namespace.findDavNamespace(), "group"), 0, true, false, false);
		}
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/GroupProperty.java,v 1.1 2004/09/17 21:37:43 builder Exp $");
}
