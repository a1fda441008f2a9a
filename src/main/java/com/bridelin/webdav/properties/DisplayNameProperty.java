/*
 * Reports a resource's display name under the DAV displayname property and tells the DASL search
 * builder how to sort and filter on it. Any WebdavResource is accepted, so the where clause is
 * built over all resources rather than files only. Both SQL hooks pass the definition's own
 * property ID so that DaslSql targets this property.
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

public class DisplayNameProperty extends WebdavPropertyImpl
{
	public static final PropertyDefinitionImpl DISPLAY_NAME=new DisplayNameDefinition();

	public DisplayNameProperty(WebdavResource p_resource)
	{
		super(DISPLAY_NAME, p_resource);
	}

	public String getValue()
	{
		return m_resource.getDisplayName();
	}

	private static class DisplayNameDefinition extends PropertyDefinitionImpl
	{
		public DisplayNameDefinition()
		{
			super(new PropertyID(Namespace.findDavNamespace(), "displayname"), 1, true, false, true);
		}

		/**
		 * Delegates sorting to the generic webdav property order-by and forwards the caseless flag
		 * unchanged.
		 */
		public void orderBySql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, boolean p_isCaseless, Vector p_whereBinds) throws ParseException, InternalException, BadRequestException
		{
			p_daslSql.webdavPropertyOrderBySql(p_from, p_where, p_orderBy, p_isCaseless, p_whereBinds, getPropertyID());
		}
		
		/**
		 * Uses the UTF string comparison variant with DEFINED_ALL_RESOURCES, so matches are not
		 * limited to files; the value, operator, case flag and negation pass straight through.
		 */
		public void whereSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot) throws InternalException, BadRequestException, ParseException
		{
			p_daslSql.webdavPropertyUtfStringWhereSql(p_from, p_where, p_orderBy, p_whereBinds, p_value, p_operator, p_isCaseSensitive, DaslSql.DEFINED_ALL_RESOURCES, getPropertyID(), p_isNot);
		}

	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/DisplayNameProperty.java,v 1.6 2004/09/14 19:33:22 devuser Exp $");
}
