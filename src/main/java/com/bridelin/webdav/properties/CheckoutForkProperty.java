/*
 * Exposes the DAV checkout-fork property of a FileResource as a fixed value. getValue returns the
 * same forbidden element whatever the resource's state. The nested definition supplies the
 * property ID that the constructor hands to WebdavPropertyImpl.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.FileResource;

public class CheckoutForkProperty extends WebdavPropertyImpl
{
	/**
	 * A single static definition is shared by all instances.
	 */
	public static final PropertyDefinitionImpl CHECKOUT_FORK=new CheckOutForkDefinition();

	/**
	 * create a new CheckoutForkProperty
	 * @param p_resource FileResource to contain the property 'checkout-fork'
	 */
	public CheckoutForkProperty(FileResource p_resource)
	{
		super (CHECKOUT_FORK,p_resource);
	}
	public String getValue()
	{
		return m_staticValue;
	}
	private static class CheckOutForkDefinition extends PropertyDefinitionImpl
	{
		public  CheckOutForkDefinition()
		{
			super(new PropertyID(Namespace.findDavNamespace(),"checkout-fork"),0,true, false, false);
		}
	}
	/**
	 * Computed once at class load from the DAV namespace prefix, so each getValue call returns
	 * this same string.
	 */
	private static final String m_staticValue="<"+WebdavUtil.getNamespacePrefix(Namespace.findDavNamespace())+"forbidden/>";

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/CheckoutForkProperty.java,v 1.4 2004/06/05 01:40:09 devuser1 Exp $");

}
