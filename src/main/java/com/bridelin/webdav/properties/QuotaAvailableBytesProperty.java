/*
 * Reports a collection's remaining quota, exactly as Collection.getAvailableQuota returns it,
 * under the DAV "quota-available-bytes" property. Its definition only changes how searches test
 * whether the property is defined, limiting that test to directories.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.webdav.Collection;

import java.text.ParseException;
import java.util.Vector;

public class QuotaAvailableBytesProperty extends WebdavPropertyImpl {

	public static final PropertyDefinitionImpl QUOTA_AVAILABLE_BYTES = new QuotaAvailableBytesDefinition();

	public QuotaAvailableBytesProperty(Collection p_collection) { super(QUOTA_AVAILABLE_BYTES, p_collection); }

	/**
	 * The value is read fresh on each call and rendered as plain decimal text with no scaling.
	 */
	public String getValue() { return Long.toString(((Collection)m_resource).getAvailableQuota()); }

	private static class QuotaAvailableBytesDefinition extends PropertyDefinitionImpl {

		public QuotaAvailableBytesDefinition() { super(new PropertyID(Namespace.findDavNamespace(), "quota-available-bytes"), 1, true, false, false);}

		/**
		 * Passing DEFINED_DIRS_ONLY keeps the definedness test to directories, which matches the
		 * constructor accepting only a Collection.
		 */
		public void isDefinedSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds) throws ParseException { p_daslSql.webdavPropertyIsDefinedSql(p_from, p_where, p_orderBy, p_whereBinds, DaslSql.DEFINED_DIRS_ONLY); }
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/QuotaAvailableBytesProperty.java,v 1.3 2004/06/05 01:40:09 jdoe Exp $");
}
