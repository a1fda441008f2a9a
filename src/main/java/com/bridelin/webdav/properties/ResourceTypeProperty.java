/*
 * Publishes the DAV "resourcetype" value that each WebdavResource supplies through
 * getWebdavResourceType. Any WebdavResource can carry it. The definition adds only sort support
 * for DASL searches.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.api.BadRequestException;

import java.text.ParseException;
import java.util.Vector;

public class ResourceTypeProperty extends WebdavPropertyImpl {

	public static final PropertyDefinitionImpl RESOURCE_TYPE = new ResourceTypeDefinition();

	public ResourceTypeProperty(WebdavResource p_resource) { super(RESOURCE_TYPE, p_resource); }

	public String getValue() { return m_resource.getWebdavResourceType(); }

	private static class ResourceTypeDefinition extends PropertyDefinitionImpl {

		/**
		 * Among the definitions in these files, this is the only one whose last constructor
		 * argument is true.
		 */
		public ResourceTypeDefinition() { super(new PropertyID(Namespace.findDavNamespace(), "resourcetype"), 0, true, false, true); }

		/**
		 * Sorts with the general webdavPropertyOrderBySql rather than the directory-only variant
		 * that the quota properties use, because this property is not limited to collections.
		 */
		public void orderBySql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, boolean p_isCaseless, Vector p_whereBinds) throws ParseException, InternalException, BadRequestException { p_daslSql.webdavPropertyOrderBySql(p_from, p_where, p_orderBy, p_isCaseless, p_whereBinds, getPropertyID()); }
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/ResourceTypeProperty.java,v 1.7 2004/09/14 19:33:22 jdoe Exp $");
}
