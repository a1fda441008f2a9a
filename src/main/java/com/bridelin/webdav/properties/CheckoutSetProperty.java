/*
 * Reports the DAV checkout-set of a resource as an href element. getValue returns a non-empty href
 * only for a Version that is the latest version of its file and is checked out. The href is either
 * the resource's real URL or the constructed working-version path. Every other case, and any
 * BridelinException, yields an empty string.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.Version;

/**
 * The DAV: checkout-set property lists the checked out resource of the latest version:
 * the real file when it is checked out in place, otherwise the constructed version path.
 */
public class CheckoutSetProperty extends WebdavPropertyImpl
{
	public static final PropertyDefinitionImpl CHECKOUT_SET=new CheckOutSetDefinition();

	/**
	 * create a new CheckoutSetProperty
	 * @param p_resource FileResource to contain the property 'checkout-set'
	 */
	public CheckoutSetProperty(FileResource p_resource)
	{
		super(CHECKOUT_SET, p_resource);
	}
	public String getValue()
	{
		try
		{
			// Both the instanceof test and the latest-version comparison must hold. An older
			// version, or a resource that is not a Version, falls through to the empty result.
			if((m_resource instanceof Version)&&((FileResource)m_resource).getLatestVersion()==((FileResource)m_resource).getVersionNumber())
			{
				// The in-place check comes first, so a resource that is checked out in place never
				// takes the constructed-path branch.
				if(((FileResource)m_resource).isCheckedOutInPlace())
				{
					return WebdavUtil.getHrefElement(m_resource.getRealUrl(),m_resource.getContext());
				}
				else if(((FileResource)m_resource).isCheckedOut())
				{
					// Builds the working-version path from the underlying entry, which is cast to
					// FileSystemFile.
					return  WebdavUtil.getHrefElement(Version.getConstructedVersionPath((FileSystemFile)m_resource.getEntry(),File.WORKING_VERSION),m_resource.getContext());
				}
			}
		}
		catch(BridelinException l_xe)
		{
			// The failure is logged and swallowed, so callers get the empty value rather than an
			// exception.
			XSSLog.logException(XSSLog.PROPERTY_ERROR, "CheckoutSetProperty:59", "Unexpected error getting property value",l_xe);
		}
		return "";
	}
	private static class CheckOutSetDefinition extends PropertyDefinitionImpl
	{
		public  CheckOutSetDefinition()
		{
			super(new PropertyID(Namespace.findDavNamespace(),"checkout-set"),0,true, false, false);
		}
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/CheckoutSetProperty.java,v 1.5 2004/07/21 02:37:15 devuser2 Exp $");

}
