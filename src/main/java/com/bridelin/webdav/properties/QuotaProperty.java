/*
 * Holds the Bridelin-namespace "quota" of a collection. Reads return Collection.getQuota unscaled,
 * and writes parse the text into a long and call Collection.setQuota. The nested definition limits
 * DASL searching to directories, covering the definedness test, sorting and integer comparison
 * through DaslSql. Parse failures and permission denials become the request and write exceptions
 * that the property layer declares.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.api.BadRequestException;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Vector;

/**
* This QuotaProperty only exists for Resources that are type Collection
*/
public class QuotaProperty extends WebdavPropertyImpl {

	public static final PropertyDefinitionImpl QUOTA = new QuotaDefinition();
	/**
	 * Equals the one value that MacQuotaProperty passes through unchanged instead of dividing by
	 * 512.
	 */
	public static final long DEFAULT_QUOTA = -1;

	public QuotaProperty(Collection p_collection) { super(QUOTA, p_collection); }

	/**
	 * MacQuotaProperty reads the same getQuota value but divides it by 512; this property returns
	 * it as-is, so 1,000,000 stays 1000000.
	 */
	public String getValue() { return Long.toString(((Collection)m_resource).getQuota()); }

	protected void internalSetPropertyValue(String p_value, String p_xmlLang, HashSet p_valueNamespaces) throws EntryLockedException, StorageServerException, PropertyWriteException, InvalidRequestException, EntryConditionsException {
		// Surrounding whitespace is trimmed before parsing, so " 2048 " sets 2048. An empty
		// string, "2k" or a number outside the long range throws NumberFormatException.
		try {
			((Collection)m_resource).setQuota(Long.parseLong(p_value.trim()));
		} catch (NumberFormatException l_nfe) {
			// The parse error becomes an InvalidRequestException that carries the original cause
			// and the resource's context.
			throw new InvalidRequestException("QuotaProperty:73 Must be long", l_nfe, m_resource.getContext());
		} catch (EntryPermissionDeniedException l_epde) {
			// A denied permission is reported as a failed write of this property rather than as a
			// permission error.
			throw new PropertyWriteException(this, m_resource.getContext());
		}
	}

	private static class QuotaDefinition extends PropertyDefinitionImpl {

		/**
		 * This id is in the Bridelin namespace, so it is a different property from the DAV "quota"
		 * reported by MacQuotaProperty. It is one of the two definitions here that have a setter,
		 * and the fourth argument is true only in those two.
		 */
		public QuotaDefinition() { super(new PropertyID(Namespace.findBridelinNamespace(), "quota"), 1, true, true, false); }

		public void isDefinedSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds) throws ParseException { p_daslSql.webdavPropertyIsDefinedSql(p_from, p_where, p_orderBy, p_whereBinds, DaslSql.DEFINED_DIRS_ONLY); }
		
		/**
		 * Sorting uses the directory-only order helper with this definition's id, in line with the
		 * directory-only definedness test above.
		 */
		public void orderBySql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, boolean p_isCaseless, Vector p_whereBinds) throws ParseException, InternalException { p_daslSql.webdavPropertyDirectoryOnlyOrderBySql(p_from, p_where, p_orderBy, p_isCaseless, p_whereBinds, getPropertyID()); }

		/**
		 * Filtering goes through webdavPropertyIntWhereSql with DEFINED_DIRS_ONLY. Unlike
		 * OwnerDefinition, it passes no counter value.
		 */
		public void whereSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot) throws InternalException, BadRequestException, ParseException { p_daslSql.webdavPropertyIntWhereSql(p_from, p_where, p_orderBy, p_whereBinds, p_value, p_operator, getPropertyID(), DaslSql.DEFINED_DIRS_ONLY, p_isCaseSensitive, p_isNot); }
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/QuotaProperty.java,v 1.10 2004/09/30 20:58:57 asmith Exp $");
}
