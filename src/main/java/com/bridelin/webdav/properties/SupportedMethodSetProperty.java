/*
 * Produces the DAV supported-method-set value by asking WebdavUtil for the methods allowed on the
 * wrapped resource. It emits one empty supported-method element per method name. The value is
 * rebuilt on every getValue call. On failure the error is logged and the text appended so far is
 * returned.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.WebdavResource;

import java.util.Enumeration;

public class SupportedMethodSetProperty extends WebdavPropertyImpl
	{
	public static final PropertyDefinitionImpl SUPPORTED_METHOD_SET = new SupportedMethodSetDefinition();

	public SupportedMethodSetProperty(WebdavResource p_resource)
		{
		super(SUPPORTED_METHOD_SET,p_resource);
		}

	public String getValue()
		{
		StringBuffer l_strbuff = new StringBuffer("");

		try
			{
		
			// build the XML by walking the set
			Enumeration l_props = WebdavUtil.allowableMethods(m_resource).elements(); 
	
			while (l_props.hasMoreElements())
				{
				// Each element is cast to String and placed in the name attribute as is; with
				// prefix P, "GET" becomes <Psupported-method name="GET"/>.
				l_strbuff.append(getMethodXml((String)l_props.nextElement()));
				}

			}
		catch (BridelinException l_xe)
			{
			XSSLog.logException(XSSLog.PROPERTY_ERROR, "SupportedMethodSetProperty:61", "Error getting value", l_xe);
			}


		return l_strbuff.toString();
		}



	//
	//	Private classes
	//

	private static class SupportedMethodSetDefinition extends PropertyDefinitionImpl
		{
		public SupportedMethodSetDefinition()
			{
			super(new PropertyID(Namespace.findDavNamespace(),"supported-method-set"),0,true,false,false);
			}
		}

	private String getMethodXml(String p_method)
		{
		return ("<"+m_strDav+"supported-method name=\""+p_method+"\"/>");
		}


	/**
	 * Resolved once at class load; getMethodXml concatenates it directly before the element name,
	 * so it must carry its own separator.
	 */
	private static final String m_strDav = WebdavUtil.getNamespacePrefix(Namespace.findDavNamespace());

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/SupportedMethodSetProperty.java,v 1.4 2004/06/05 01:40:09 bjones Exp $");

	}
