/*
 * Exposes a FileResource's content length as the DAV getcontentlength property, rendered as a
 * decimal string. The nested definition shapes DASL searches on the property. The defined test,
 * ordering and value comparisons are each delegated to a DaslSql builder that is limited to files,
 * and comparisons use the integer form of the where clause.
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

/**
 * content length property
 */
public class ContentLengthProperty extends WebdavPropertyImpl
{
	public static final PropertyDefinitionImpl CONTENT_LENGTH=new ContentLengthDefinition();

	/**
	 * create a new ContentLengthProperty
	 * @param p_resource FileResource to contain the property 'getcontentlength'
	 */
	public ContentLengthProperty(FileResource p_resource)
	{
		super (CONTENT_LENGTH,p_resource);
	}
	public String getValue()
	{
		// String.valueOf gives the plain decimal form; for example, a length of 2048 becomes
		// "2048".
		return String.valueOf(((FileResource)m_resource).getContentLength());
	}

	private static class ContentLengthDefinition extends PropertyDefinitionImpl
	{
		public ContentLengthDefinition()
		{
			super(new PropertyID(Namespace.findDavNamespace(),"getcontentlength"),0,true, false, true);
		}

		public void isDefinedSql(DaslSql p_daslSql,StringBuffer p_from,StringBuffer p_where,StringBuffer p_orderBy, Vector p_whereBinds)throws ParseException
		{
			// DEFINED_FILES_ONLY keeps the defined test to files, matching how getValue reads a
			// FileResource.
			p_daslSql.webdavPropertyIsDefinedSql( p_from,p_where,p_orderBy, p_whereBinds, DaslSql.DEFINED_FILES_ONLY);
		}

		public void orderBySql(DaslSql p_daslSql, StringBuffer p_from,StringBuffer p_where,StringBuffer p_orderBy,boolean p_isCaseless, Vector p_whereBinds)throws ParseException,InternalException
		{
			// Ordering uses the file-only builder and passes this definition's property ID.
			p_daslSql.webdavPropertyFileOnlyOrderBySql(p_from,p_where,p_orderBy,p_isCaseless,p_whereBinds,this.getPropertyID());
		}


		public void whereSql(DaslSql p_daslSql,StringBuffer p_from,StringBuffer p_where,StringBuffer p_orderBy, Vector p_whereBinds,String p_value,int p_operator, boolean p_isCaseSensitive,boolean p_isNot)throws InternalException,BadRequestException,ParseException
		{
			// The int-typed where builder receives the raw value string and operator. It also
			// receives DEFINED_FILES_ONLY, so the condition is limited to files as in
			// isDefinedSql.
			p_daslSql.webdavPropertyIntWhereSql( p_from,p_where,p_orderBy,p_whereBinds,p_value,p_operator, getPropertyID(), DaslSql.DEFINED_FILES_ONLY, p_isCaseSensitive, p_isNot);
		}
	}
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/ContentLengthProperty.java,v 1.8 2004/09/14 19:33:22 devuser1 Exp $");

}
