/*
 * Exposes the resource owner as the DAV "owner" property and lets DASL searches filter and sort on
 * it. Reads call WebdavResource.getOwner directly. Searching goes through the nested definition,
 * which hands both the where clause and the order-by clause to DaslSql's principal-string helpers.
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

public class OwnerProperty extends WebdavPropertyImpl {

	public static final PropertyDefinitionImpl OWNER = new OwnerDefinition();

	public OwnerProperty(WebdavResource p_resource) { super(OWNER, p_resource); }

	public String getValue() { return m_resource.getOwner(); }

	private static class OwnerDefinition extends PropertyDefinitionImpl {

		public OwnerDefinition() { super(new PropertyID(Namespace.findDavNamespace(), "owner"), 0, true, false, false); }

		/**
		 * Builds the condition over all resources, not only directories as the quota definitions
		 * do. It draws one value from PropertyDefinitionImpl.getNextSqlCounter on each call and
		 * passes that value on with the operator, case and negation flags unchanged.
		 */
		public void whereSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot) throws InternalException, BadRequestException, ParseException {
			p_daslSql.webdavPropertyPrincipalStringWhereSql(p_from, p_where, p_orderBy, p_whereBinds, p_value, p_operator, p_isCaseSensitive, DaslSql.DEFINED_ALL_RESOURCES, getPropertyID(), p_isNot, PropertyDefinitionImpl.getNextSqlCounter());
		}

		/**
		 * Sorting is delegated the same way: the buffers, the caseless flag and the bind vector go
		 * straight to DaslSql together with a fresh counter value.
		 */
		public void orderBySql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, boolean p_isCaseless, Vector p_whereBinds) throws ParseException, InternalException, BadRequestException {
			p_daslSql.webdavPropertyPrincipalStringOrderBySql(p_from, p_where, p_orderBy, p_whereBinds, p_isCaseless, getPropertyID(), PropertyDefinitionImpl.getNextSqlCounter());
		}

	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/OwnerProperty.java,v 1.6 2004/09/24 04:45:16 asmith Exp $");
}
