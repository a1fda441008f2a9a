/*
 * Exposes the creator display name of a WebdavResource as the DAV creator-displayname property,
 * passing through whatever the resource returns. The definition adds no search hooks, so searches
 * on it use the inherited PropertyDefinitionImpl behaviour.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

/**
 * creator display name property
 */
public class CreatorDisplayNameProperty extends WebdavPropertyImpl
{
	public static final PropertyDefinitionImpl CREATOR_NAME=new CreatorDisplayNameDefinition();

	/**
	 * create a new CreatorDisplayNameProperty
	 * @param p_resource WebdavResource to contain the property'creator-displayname'
	 */
	public CreatorDisplayNameProperty(WebdavResource p_resource)
	{
		super(CREATOR_NAME,p_resource );
	}
	public String getValue()
	{
		return m_resource.getCreatorDisplayName();
	}
	private static class CreatorDisplayNameDefinition extends PropertyDefinitionImpl
	{
		public  CreatorDisplayNameDefinition()
		{
			// Passes 1 as the numeric argument, as createdby does, while the other DAV definitions
			// here pass 0.
			super(new PropertyID(Namespace.findDavNamespace(),"creator-displayname"),1,true, false, false);
		}
	}
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/CreatorDisplayNameProperty.java,v 1.4 2004/06/05 01:40:09 devuser1 Exp $");

}
