/*
 * Returns the version-history href for a file resource, built from the resource's constructed
 * version-history path and its context. Any failure is logged and the property value becomes empty
 * rather than the error propagating.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.FileResource;

/*
 	Implements the DAV version-history property for file resources.
 */
public class VersionHistoryProperty extends WebdavPropertyImpl
	{
	public static final PropertyDefinitionImpl VERSION_HISTORY = new VersionHistoryDefinition();

	public VersionHistoryProperty(FileResource p_resource)
		{
		super(VERSION_HISTORY,p_resource);
		}

	public String getValue()
		{
		try
			{
			// The cast holds because the constructor accepts only a FileResource; the href is
			// resolved against the resource's context.
			return WebdavUtil.getHrefElement(((FileResource)m_resource).getVHRConstructedPath(),m_resource.getContext());
			}
		catch (BridelinException l_xe)
			{
			XSSLog.logException(XSSLog.PROPERTY_ERROR, "VersionHistoryProperty:51", "Unexpected error getting property value", l_xe);
			}
		// Reached only after a logged failure, so callers always get a string, never null.
		return("");
		}

	//
	//	Private classes
	//

	private static class VersionHistoryDefinition extends PropertyDefinitionImpl
		{
		public VersionHistoryDefinition()
			{
			super(new PropertyID(Namespace.findDavNamespace(),"version-history"),0,true,false,false);
			}
		}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/VersionHistoryProperty.java,v 1.3 2004/05/24 15:27:27 bjones Exp $");

	}
