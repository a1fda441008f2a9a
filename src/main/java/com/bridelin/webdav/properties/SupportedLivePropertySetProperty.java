/*
 * Builds the DAV supported-live-property-set value for a resource. It asks the resource for its
 * supported live property definitions and wraps each property's empty element in
 * supported-live-property and prop tags. The text is computed on the first getValue call and
 * cached in m_value for the life of the object. Namespace prefixes come from WebdavUtil and are
 * fixed when the class loads.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavResource;

import java.util.HashSet;
import java.util.Iterator;

public class SupportedLivePropertySetProperty extends WebdavPropertyImpl
	{
	public static final PropertyDefinitionImpl SUPPORTED_LIVE_PROPERTY_SET = new SupportedLivePropertySetDefinition();

	public SupportedLivePropertySetProperty(WebdavResource p_resource)
		{
		super(SUPPORTED_LIVE_PROPERTY_SET,p_resource);
		// The value can name Bridelin properties, so that namespace is recorded for it.
		m_valueNamespaces.add(Namespace.findBridelinNamespace());
		}

	public String getValue()
		{
		// Once m_value is set, later changes to the resource's definitions are not seen; an empty
		// set caches "", which is non-null, so it is not rebuilt either.
		if (m_value == null)
			{
			initializeValue();
			}

		return m_value;
		}


	//
	//	Private classes
	//

	private static class SupportedLivePropertySetDefinition extends PropertyDefinitionImpl
		{
		public SupportedLivePropertySetDefinition()
			{
			super(new PropertyID(Namespace.findDavNamespace(),"supported-live-property-set"),0,true,false,false);
			}
		}

	private void initializeValue()
		{
		StringBuffer l_strbuff = new StringBuffer("");

		HashSet l_livePropertyDefs = m_resource.getSupportedLivePropertyDefinitions();

		// build the XML by walking the set
		Iterator l_i = l_livePropertyDefs.iterator();
		// HashSet iteration order is unspecified, so the order of elements in the output can
		// differ between runs.
		while (l_i.hasNext())
			{
			PropertyDefinitionImpl l_propDef = (PropertyDefinitionImpl)l_i.next();

			l_strbuff.append(m_prefix);
			l_strbuff.append(WebdavUtil.getPropElementEmpty(l_propDef.getPropertyID()));			
			l_strbuff.append(m_postfix);
			}


		m_value=l_strbuff.toString();
		}

	/**
	 * Must stay above m_prefix and m_postfix: static fields initialize in text order and this one
	 * is not a compile-time constant, so moving it below would build the tags with "null".
	 */
	private static final String m_strDav = WebdavUtil.getNamespacePrefix(Namespace.findDavNamespace());
	private static final String m_prefix = "<"+m_strDav+"supported-live-property>"+"<"+m_strDav+"prop>";	
	private static final String m_postfix = "</"+m_strDav+"prop>"+"</"+m_strDav+"supported-live-property>\n";
	private String m_value = null;


	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/SupportedLivePropertySetProperty.java,v 1.4 2004/06/05 01:40:09 bjones Exp $");

	}
