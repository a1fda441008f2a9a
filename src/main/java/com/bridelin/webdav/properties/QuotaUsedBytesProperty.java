/*
 * Reports the collection's size from Collection.getSize as the DAV "quota-used-bytes" property, in
 * bytes with no rounding. Its definition gives DASL searches the same directory-only handling as
 * QuotaProperty. That handling covers a definedness test, an order-by and an integer where clause,
 * each delegated to DaslSql.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.api.BadRequestException;

import java.text.ParseException;
import java.util.Vector;

public class QuotaUsedBytesProperty extends WebdavPropertyImpl {

	public static final PropertyDefinitionImpl QUOTA_USED_BYTES = new QuotaUsedBytesDefinition();

	public QuotaUsedBytesProperty(Collection p_collection) {
		super(QUOTA_USED_BYTES, p_collection);
	}

	public String getValue() {			
		// Same source as MacQuotaUsedProperty but unscaled: a size of 1000 reads as 1000 here and
		// as 2 there.
		final long l_quotaUsedInBytes = ((Collection)m_resource).getSize();
		return Long.toString(l_quotaUsedInBytes);
	}

	private static class QuotaUsedBytesDefinition extends PropertyDefinitionImpl {

		public QuotaUsedBytesDefinition() { super(new PropertyID(Namespace.findDavNamespace(), "quota-used-bytes"), 1, true, false, false); }

		/**
		 * DEFINED_DIRS_ONLY keeps the definedness test to directories, which matches the
		 * constructor accepting only a Collection.
		 */
		public void isDefinedSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds) throws ParseException { p_daslSql.webdavPropertyIsDefinedSql(p_from, p_where, p_orderBy, p_whereBinds, DaslSql.DEFINED_DIRS_ONLY); }

		/**
		 * Ordering uses the directory-only helper with this definition's id, the same way
		 * QuotaDefinition does.
		 */
		public void orderBySql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, boolean p_isCaseless, Vector p_whereBinds) throws ParseException, InternalException { p_daslSql.webdavPropertyDirectoryOnlyOrderBySql(p_from, p_where, p_orderBy, p_isCaseless, p_whereBinds, getPropertyID()); }

		/**
		 * Filtering uses webdavPropertyIntWhereSql and passes the operator, case and negation
		 * flags through unchanged.
		 */
		public void whereSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot) throws InternalException, BadRequestException, ParseException { p_daslSql.webdavPropertyIntWhereSql(p_from, p_where, p_orderBy, p_whereBinds, p_value, p_operator, getPropertyID(), DaslSql.DEFINED_DIRS_ONLY, p_isCaseSensitive, p_isNot); }
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/QuotaUsedBytesProperty.java,v 1.5 2004/09/14 19:33:22 jdoe Exp $");
}
