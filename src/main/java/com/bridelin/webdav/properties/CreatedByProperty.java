/*
 * Exposes the creator recorded on a WebdavResource as the Bridelin createdby property, returned as
 * the resource reports it. Its definition makes DASL where and order-by clauses treat the value as
 * a principal string. The where clause covers all resource kinds. Each SQL hook asks
 * getNextSqlCounter for a fresh value to pass along with the property ID.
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
 * created by property
 */
public class CreatedByProperty extends WebdavPropertyImpl
{
	/**
	 * Shared definition, built once, that carries the property ID and the search hooks below.
	 */
	public static final PropertyDefinitionImpl CREATED_BY=new CreatedByDefinition();

	/**
	 * create a new CreatedByProperty
	 * @param p_resource WebdavResource to contain the property 'createdby'
	 */
	public CreatedByProperty(WebdavResource p_resource)
	{
		super (CREATED_BY,p_resource);
	}
	public String getValue()
	{

		return m_resource.getCreatedBy();
	}
	private static class CreatedByDefinition extends PropertyDefinitionImpl
	{
		public  CreatedByDefinition()
		{
			// Unlike the DAV properties here, this one lives in the Bridelin namespace.
			super(new PropertyID(Namespace.findBridelinNamespace(),"createdby"),1,true, false, false);
		}

		public void whereSql(DaslSql p_daslSql,StringBuffer p_from,StringBuffer p_where,StringBuffer p_orderBy, Vector p_whereBinds,String p_value,int p_operator, boolean p_isCaseSensitive,boolean p_isNot)throws InternalException,BadRequestException,ParseException
		{
			// Unlike the date and length properties, the match spans all resources, and a counter
			// value is fetched on every call.
			p_daslSql.webdavPropertyPrincipalStringWhereSql( p_from,p_where,p_orderBy,p_whereBinds,p_value,p_operator,p_isCaseSensitive,DaslSql.DEFINED_ALL_RESOURCES,getPropertyID(),p_isNot,getNextSqlCounter());
		}

		public void orderBySql(DaslSql p_daslSql,StringBuffer p_from,StringBuffer p_where,StringBuffer p_orderBy,boolean p_isCaseless, Vector p_whereBinds)throws ParseException,InternalException,BadRequestException
		{
			// Ordering takes its own counter value, separate from the one taken by whereSql.
			p_daslSql.webdavPropertyPrincipalStringOrderBySql( p_from,  p_where,  p_orderBy,  p_whereBinds, p_isCaseless, getPropertyID(),getNextSqlCounter());
		}

	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/CreatedByProperty.java,v 1.6 2004/09/24 04:45:16 devuser3 Exp $");

}
