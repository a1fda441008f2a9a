/*
 * Exposes a resource's last-modified time as the DAV getlastmodified property, formatted as an
 * HTTP date string. Searches sort through the generic stored-property order-by and filter through
 * the date-aware where helper.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.api.BadRequestException;

import java.text.ParseException;
import java.util.Vector;

public class LastModifiedProperty extends WebdavPropertyImpl
{
	public static final PropertyDefinitionImpl LAST_MODIFIED=new LastModifiedDefinition();

	public LastModifiedProperty(WebdavResource p_resource)
	{
		super(LAST_MODIFIED, p_resource);
	}

	public String getValue()
	{
		// Converts the resource's date through WebdavUtil.formatHTTPDate on every call; nothing is
		// cached.
		return WebdavUtil.formatHTTPDate(m_resource.getLastModifiedDate());
	}

	private static class LastModifiedDefinition extends PropertyDefinitionImpl
	{
		public LastModifiedDefinition()
		{
			super(new PropertyID(Namespace.findDavNamespace(), "getlastmodified"), 0, true, false, true);
		}

		public void orderBySql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, boolean p_isCaseless, Vector p_whereBinds) throws ParseException, InternalException
		{
			// Generic order-by keyed by this definition's property ID; the caseless flag is passed
			// through even though the value is a date.
			p_daslSql.webdavPropertyOrderBySql(p_from, p_where, p_orderBy, p_isCaseless, p_whereBinds, getPropertyID());
		}

		public void whereSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot) throws InternalException, BadRequestException, ParseException
		{
			// Date comparison helper; it receives no defined-scope constant, and the case flag is
			// passed after the property ID.
			p_daslSql.webdavPropertyDateWhereSql(p_from, p_where, p_orderBy, p_whereBinds, p_value, p_operator, getPropertyID(), p_isCaseSensitive, p_isNot);
		}
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/LastModifiedProperty.java,v 1.8 2004/09/14 19:33:22 devuser Exp $");
}
