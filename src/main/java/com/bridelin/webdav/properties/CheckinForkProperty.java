/*
 * Exposes the DAV checkin-fork property of a FileResource as a fixed value. getValue returns the
 * same forbidden element for every resource, so the resource's state never changes it. The nested
 * definition supplies the property ID that the constructor passes to WebdavPropertyImpl.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.FileResource;

public class CheckinForkProperty extends WebdavPropertyImpl
{
	/**
	 * One shared definition instance serves every CheckinForkProperty.
	 */
	public static final PropertyDefinitionImpl CHECKIN_FORK=new CheckInForkDefinition();

	/**
	 * create a new CheckinForkProperty
	 * @param p_resource FileResource to contain the property 'checkin-fork'
	 */
	public CheckinForkProperty(FileResource p_resource)
	{
		super (CHECKIN_FORK,p_resource);
	}
	public String getValue()
	{
		return m_staticValue;
	}
	private static class CheckInForkDefinition extends PropertyDefinitionImpl
	{
		public CheckInForkDefinition()
		{
			super(new PropertyID(Namespace.findDavNamespace(),"checkin-fork"),0,true, false, false);

		}
	}
	/**
	 * Built once when the class loads by joining '<', the prefix returned for the DAV namespace
	 * and 'forbidden/>' into one self-closing element.
	 */
	private static final String m_staticValue="<"+WebdavUtil.getNamespacePrefix(Namespace.findDavNamespace())+"forbidden/>";

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/CheckinForkProperty.java,v 1.4 2004/06/05 01:40:09 devuser1 Exp $");

}
