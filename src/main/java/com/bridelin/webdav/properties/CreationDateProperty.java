/*
 * Exposes a WebdavResource's creation date as the DAV creationdate property, formatted as an ISO
 * 8601 string by ServletUtil. Its definition sends DASL ordering to the general webdav order-by
 * builder and value comparisons to the date-specific where builder. Both are keyed by this
 * property's ID, while the defined test is inherited unchanged.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.api.BadRequestException;

import java.text.ParseException;
import java.util.Vector;

/**
 * creation date property
 */
public class CreationDateProperty extends WebdavPropertyImpl
{
	public static final PropertyDefinitionImpl CREATION_DATE=new CreationDateDefinition();

	/**
	 * create a new CreationDateProperty
	 * @param p_resource WebdavResource to contain the property 'creationdate'
	 */
	public CreationDateProperty(WebdavResource p_resource)
	{
		super (CREATION_DATE,p_resource);
	}
	public String getValue()
	{

		// The date is formatted on every call, so the value follows the resource's current
		// creation date rather than a cached string.
		return ServletUtil.formatDateToISO8601(m_resource.getCreationDate());
	}
	private static class CreationDateDefinition extends PropertyDefinitionImpl
	{
		public CreationDateDefinition()
		{
			super(new PropertyID(Namespace.findDavNamespace(),"creationdate"),0,true, false, true);
		}

		public void orderBySql(DaslSql p_daslSql,StringBuffer p_from,StringBuffer p_where,StringBuffer p_orderBy,boolean p_isCaseless, Vector p_whereBinds)throws ParseException,InternalException
		{
			// Unlike getcontentlength, ordering uses the general builder, which is not limited to
			// files.
			p_daslSql.webdavPropertyOrderBySql( p_from,  p_where,  p_orderBy,p_isCaseless,  p_whereBinds,getPropertyID());
		}


		public void whereSql(DaslSql p_daslSql,StringBuffer p_from,StringBuffer p_where,StringBuffer p_orderBy, Vector p_whereBinds,String p_value,int p_operator, boolean p_isCaseSensitive,boolean p_isNot)throws InternalException,BadRequestException,ParseException
		{
			// The raw value string, operator, case flag and negation flag go unchanged to the date
			// builder, which is declared to throw BadRequestException or ParseException.
			p_daslSql.webdavPropertyDateWhereSql( p_from,p_where,p_orderBy,p_whereBinds,p_value,p_operator, getPropertyID(),p_isCaseSensitive,p_isNot);
		}

	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/CreationDateProperty.java,v 1.8 2004/09/14 19:33:22 devuser1 Exp $");

}
