/*
 * Exposes who last updated a resource and lets DASL queries filter and sort on it through
 * principal-aware SQL. Both SQL hooks draw a value from getNextSqlCounter on every call and pass
 * it to DaslSql alongside the property ID, which no other definition in these files does.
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

/**
 * Reports who last updated the resource, under the Bridelin namespace, for any WebdavResource.
 */
public class LastModifiedByProperty extends WebdavPropertyImpl
{
	public static final PropertyDefinitionImpl LAST_MODIFIED_BY=new LastModifiedByDefinition();

	public LastModifiedByProperty(WebdavResource p_resource)
	{
		super(LAST_MODIFIED_BY, p_resource);
	}

	public String getValue()
	{
		// Any WebdavResource supplies this value, so no cast is needed, unlike the file-only
		// properties.
		return m_resource.getLastUpdatedBy();
	}

	private static class LastModifiedByDefinition extends PropertyDefinitionImpl
	{
		public LastModifiedByDefinition()
		{
			super(new PropertyID(Namespace.findBridelinNamespace(), "lastmodifiedby"), 1, true, false, false);
		}

		public void whereSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot) throws InternalException, BadRequestException, ParseException
		{
						// Principal string comparison over all resources, not only files;
						// getNextSqlCounter is called here, once per where clause built.
						p_daslSql.webdavPropertyPrincipalStringWhereSql(p_from, p_where, p_orderBy, p_whereBinds, p_value, p_operator, p_isCaseSensitive, DaslSql.DEFINED_ALL_RESOURCES, getPropertyID(), p_isNot, getNextSqlCounter());
		}

		public void orderBySql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, boolean p_isCaseless, Vector p_whereBinds) throws ParseException, InternalException, BadRequestException
		{
			// Order-by counterpart, also principal-aware; the caseless flag comes after the binds
			// here, an argument order that differs from the generic order-by helper.
			p_daslSql.webdavPropertyPrincipalStringOrderBySql(p_from, p_where, p_orderBy, p_whereBinds, p_isCaseless, getPropertyID(), getNextSqlCounter());
		}
		
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/LastModifiedByProperty.java,v 1.6 2004/09/24 04:45:16 maintainer Exp $");
}
