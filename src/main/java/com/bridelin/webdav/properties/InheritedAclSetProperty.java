/*
 * Supplies the DAV inherited-acl-set property for any WebdavResource, always answering with one
 * static string instead of reading anything from the resource. No DASL SQL hooks are overridden,
 * so queries use the inherited definition behavior.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

public class InheritedAclSetProperty extends WebdavPropertyImpl
{
	/**
	 * Shared definition passed to every instance.
	 */
	public static final PropertyDefinitionImpl INHERITED_ACL_SET=new InheritedAclSetDefinition();

	public InheritedAclSetProperty(WebdavResource p_resource)
	{
		super(INHERITED_ACL_SET, p_resource);
	}

	/**
	 * Returned unchanged for every resource; m_resource is never consulted.
	 */
	private static final String m_staticValue = "";
	
	public String getValue()
	{
		return m_staticValue;
	}

	private static class InheritedAclSetDefinition extends PropertyDefinitionImpl
	{
		public InheritedAclSetDefinition()
		{
			super(new PropertyID(Namespace.findDavNamespace(), "inherited-acl-set"), 0, true, false, false);
		}
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/InheritedAclSetProperty.java,v 1.4 2004/06/05 01:40:09 devuser Exp $");
}
