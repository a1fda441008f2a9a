/*
 * Serves a file's content language as the DAV getcontentlanguage property and supplies its DASL
 * sort and filter SQL. Only FileResource values are accepted, and both SQL hooks use the file-only
 * variants, so searches on this property consider files alone.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.api.BadRequestException;

import java.text.ParseException;
import java.util.Vector;

public class GetContentLanguageProperty extends WebdavPropertyImpl
{
	public static final PropertyDefinitionImpl GET_CONTENT_LANGUAGE=new GetContentLanguageDefinition();

	public GetContentLanguageProperty(FileResource p_resource)
	{
		super(GET_CONTENT_LANGUAGE, p_resource);
	}

	public String getValue()
	{
		// Read from the resource on each call; the cast relies on the FileResource-only
		// constructor.
		return ((FileResource)m_resource).getContentLanguage();
	}

	private static class GetContentLanguageDefinition extends PropertyDefinitionImpl
	{
		public GetContentLanguageDefinition()
		{
			super(new PropertyID(Namespace.findDavNamespace(), "getcontentlanguage"), 1, true, false, true);
		}

		public void orderBySql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, boolean p_isCaseless, Vector p_whereBinds) throws ParseException, InternalException, BadRequestException
		{
			// Chooses the file-only order-by helper rather than the general one used for
			// properties that any resource can carry.
			p_daslSql.webdavPropertyFileOnlyOrderBySql(p_from, p_where, p_orderBy, p_isCaseless, p_whereBinds, getPropertyID());
		}

		public void whereSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot) throws InternalException, BadRequestException, ParseException
		{
			// Plain string comparison, unlike the UTF variant used for display names, scoped by
			// DEFINED_FILES_ONLY; the value, operator, case flag and negation go through
			// unchanged.
			p_daslSql.webdavPropertyStringWhereSql(p_from, p_where, p_orderBy, p_whereBinds, p_value, p_operator, p_isCaseSensitive, DaslSql.DEFINED_FILES_ONLY, getPropertyID(), p_isNot);
		}
		
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/GetContentLanguageProperty.java,v 1.6 2004/09/14 19:33:22 devuser Exp $");
}
