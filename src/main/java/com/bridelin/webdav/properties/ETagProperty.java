/*
 * Exposes a file's entity tag as the DAV getetag property, read from the wrapped FileResource on
 * each getValue call. Its definition routes all three DASL hooks: the is-defined test goes through
 * the shared file-only helper, while sorting and filtering use dedicated eTag methods on DaslSql
 * instead of the generic ones keyed by property ID.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.api.BadRequestException;

import java.text.ParseException;
import java.util.Vector;

public class ETagProperty extends WebdavPropertyImpl
{
	public static final PropertyDefinitionImpl ETAG=new ETagDefinition();

	public ETagProperty(FileResource p_file)
	{
		super(ETAG, p_file);
	}

	public String getValue()
	{
		// The cast holds because the only constructor accepts a FileResource.
		return ((FileResource)m_resource).getETag();
	}

	/**
	 * Overrides the sql query methods with etag-specific ones.
	 */
	private static class ETagDefinition extends PropertyDefinitionImpl
	{
		public ETagDefinition()
		{
			super(new PropertyID(Namespace.findDavNamespace(), "getetag"), 1, true, false, true);
		}

		public void isDefinedSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds) throws ParseException
		{
			p_daslSql.webdavPropertyIsDefinedSql(p_from, p_where, p_orderBy, p_whereBinds, DaslSql.DEFINED_FILES_ONLY);
		}

		/**
		 * Ignores the caseless flag; the eTag sorter receives neither it nor a property ID.
		 */
		public void orderBySql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, boolean p_isCaseless, Vector p_whereBinds) throws ParseException
		{
			p_daslSql.eTagOrderBySql(p_from, p_where, p_orderBy, p_whereBinds);
		}
		
		/**
		 * Passes no property ID or defined-scope constant; eTagWhereSql takes the value, operator,
		 * case flag and negation directly.
		 */
		public void whereSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot) throws BadRequestException, ParseException
		{
			p_daslSql.eTagWhereSql(p_from, p_where, p_orderBy, p_whereBinds, p_value, p_operator, p_isCaseSensitive, p_isNot);
		}
		
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/ETagProperty.java,v 1.6 2004/09/14 19:33:22 devuser Exp $");
}
