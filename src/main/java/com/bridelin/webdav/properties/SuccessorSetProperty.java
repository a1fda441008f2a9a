/*
 * Lists the DAV successor-set of a version: every later version of the same file, each as an href
 * element. getValue reads the current version number and all version numbers from the wrapped
 * Version, then looks up a Version object for each higher number. The result is plain concatenated
 * XML. Failures are logged and whatever was built up to then is returned.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.Version;

public class SuccessorSetProperty extends WebdavPropertyImpl
	{

	public static final PropertyDefinitionImpl SUCCESSOR_SET = new SuccessorSetDefinition();


	//
	//	Public functions
	//

	public SuccessorSetProperty(Version p_revision)
		{
		super(SUCCESSOR_SET,p_revision);
		}

	public String getValue()
		{
		String l_return = "";

		try
			{
			int l_thisVersion = ((Version)m_resource).getVersionNumber();
			File l_file = (File)m_resource.getEntry();
			
			// Output order follows getVersionNumbers; for example numbers {1,2,3} on version 2
			// yield only the href for version 3, and the newest version yields "".
			int [] l_verIDs = ((Version)m_resource).getVersionNumbers();
			for (int i=0; i< l_verIDs.length;i++)
				{
				// every later version is a successor
				if (l_verIDs[i] > l_thisVersion)
					{
					Version l_version = Version.getWebdavVersion(l_file,l_verIDs[i]);
					l_return += WebdavUtil.getVersionHrefElement(l_version);
					}
				}
			}
		catch (BridelinException l_xe)
			{
			// Because l_return is only appended to, a failure partway returns the hrefs gathered
			// before it rather than an empty string.
			XSSLog.logException(XSSLog.PROPERTY_ERROR, "CheckoutSetProperty:59", "Unexpected error getting property value", l_xe);
			}

		return(l_return);
		}

	//
	//	Private classes
	//

	private static class SuccessorSetDefinition extends PropertyDefinitionImpl
		{
		public SuccessorSetDefinition()
			{
			super(new PropertyID(Namespace.findDavNamespace(),"successor-set"),0,true,false,false);
			}
		}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/SuccessorSetProperty.java,v 1.6 2004/09/01 18:07:57 asmith Exp $");
	}
