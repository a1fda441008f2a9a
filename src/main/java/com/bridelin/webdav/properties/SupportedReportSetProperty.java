/*
 * Advertises the DAV supported-report-set for any resource as a single supported-report naming
 * version-tree. The value is a fixed string built once when the class loads. getValue therefore
 * ignores the wrapped resource and returns the same text for every instance.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavResource;

public class SupportedReportSetProperty extends WebdavPropertyImpl
	{
	public static final PropertyDefinitionImpl SUPPORTED_REPORT_SET = new SupportedReportSetDefinition();

	public SupportedReportSetProperty(WebdavResource p_resource) throws StorageServerException
		{
		super(SUPPORTED_REPORT_SET,p_resource);
		}

	public String getValue()
		{
		// No per-resource work is done here, so every resource reports the same report list.
		return m_staticValue;
		}

	//
	//	Private classes
	//

	private static class SupportedReportSetDefinition extends PropertyDefinitionImpl
		{
		public SupportedReportSetDefinition()
			{
			super(new PropertyID(Namespace.findDavNamespace(),"supported-report-set"),0,true,false,false);
			}
		}



	// only the version-tree report is advertised
	private static final String m_strDav = WebdavUtil.getNamespacePrefix(Namespace.findDavNamespace());
	/**
	 * Depends on m_strDav above being initialized first, since static fields run in text order;
	 * with prefix P the text is
	 * <Psupported-report><Preport><Pversion-tree/></Preport></Psupported-report>.
	 */
	private static final String m_staticValue = "<"+m_strDav+"supported-report>"+"<"+m_strDav+"report>"+"<"+m_strDav+"version-tree"+"/>"+"</"+m_strDav+"report>"+"</"+m_strDav+"supported-report>";


	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/SupportedReportSetProperty.java,v 1.4 2004/06/05 01:40:09 bjones Exp $");

	}
