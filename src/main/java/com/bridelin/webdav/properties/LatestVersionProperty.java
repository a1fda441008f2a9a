/*
 * Reports the latest version number of a FileResource or a VHR as a string, and gives DASL queries
 * an integer-typed filter and the generic sort for it. The two constructors fix which of the two
 * resource kinds m_resource can hold, and getValue depends on that to pick its cast.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.VHR;
import com.bridelin.webdav.api.BadRequestException;

import java.text.ParseException;
import java.util.Vector;

public class LatestVersionProperty extends WebdavPropertyImpl
{
	public static final PropertyDefinitionImpl LATEST_VERSION=new LatestVersionDefinition();

	public LatestVersionProperty(FileResource p_file)
	{
		super(LATEST_VERSION, p_file);
	}

	public LatestVersionProperty(VHR p_resource)
	{
		super(LATEST_VERSION, p_resource);
	}

	public String getValue()
	{
		// Any resource that is not a FileResource is treated as a VHR, which the two constructors
		// guarantee; String.valueOf renders the returned version as text.
		if (m_resource instanceof FileResource)
		{
			return String.valueOf(((FileResource)m_resource).getLatestVersion());
		}
		else
		{
			return String.valueOf(((VHR)m_resource).getLatestVersion());
		}
	}

	private static class LatestVersionDefinition extends PropertyDefinitionImpl
	{
		public LatestVersionDefinition()
		{
			super(new PropertyID(Namespace.findBridelinNamespace(), "latestversion"), 1, true, false, false);
		}

		public void orderBySql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, boolean p_isCaseless, Vector p_whereBinds) throws ParseException, InternalException
		{
			p_daslSql.webdavPropertyOrderBySql(p_from, p_where, p_orderBy, p_isCaseless, p_whereBinds, getPropertyID());
		}

		public void whereSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot) throws InternalException, BadRequestException, ParseException
		{
			// Integer comparison scoped by DEFINED_FILES_ONLY, so although a VHR can carry this
			// property, only file rows are searched.
			p_daslSql.webdavPropertyIntWhereSql(p_from, p_where, p_orderBy, p_whereBinds, p_value, p_operator, getPropertyID(), DaslSql.DEFINED_FILES_ONLY, p_isCaseSensitive, p_isNot);
		}
		
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/LatestVersionProperty.java,v 1.6 2004/09/14 19:33:22 devuser Exp $");
}
