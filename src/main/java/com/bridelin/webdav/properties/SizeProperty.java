/*
 * Reports a collection's size as a live property and tells the DASL search layer how to test, sort
 * and filter on it. getValue reads the size from the wrapped resource, which must be a Collection
 * or the cast fails. The nested definition is shared through SIZE. Each SQL hook passes its
 * buffers to DaslSql with a directories-only restriction, so a size condition is built only
 * against directories.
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

public class SizeProperty extends WebdavPropertyImpl
	{
	/**
	 * One shared definition object serves every SizeProperty instance and the search code.
	 */
	public static final PropertyDefinitionImpl SIZE = new SizeDefinition();

	public SizeProperty(com.bridelin.webdav.Collection p_collection)
		{
		//
		//	NOTE:	This property is defined only for collections as it only
		//			makes sense for collections.
		//

		super(SIZE,p_collection);
		}

	public String getValue()
		{
		// The size is rendered with String.valueOf, so the value is a bare decimal with no units
		// or formatting.
		return String.valueOf(((Collection)m_resource).getSize());
		}

	//
	//	Private classes
	//

	private static class SizeDefinition extends PropertyDefinitionImpl
		{
		public SizeDefinition()
			{
			super(new PropertyID(Namespace.findBridelinNamespace(),"size"),1,true,false,false);
			}

		/**
		 * Appends to the caller's FROM, WHERE and ORDER BY buffers and bind list rather than
		 * returning SQL; DEFINED_DIRS_ONLY makes the property count as defined only on
		 * directories.
		 */
		public void isDefinedSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where,
				StringBuffer p_orderBy, Vector p_whereBinds) throws ParseException
			{
			p_daslSql.webdavPropertyIsDefinedSql(p_from,p_where,p_orderBy,p_whereBinds,DaslSql.DEFINED_DIRS_ONLY);
			}


		public void orderBySql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where,
				StringBuffer p_orderBy, boolean p_isCaseless, Vector p_whereBinds) throws ParseException, InternalException
			{
			p_daslSql.webdavPropertyDirectoryOnlyOrderBySql(p_from, p_where, p_orderBy, p_isCaseless, p_whereBinds, getPropertyID());
			}

		/**
		 * p_value and p_operator go to the integer WHERE builder with the directory-only flag, and
		 * the case and negation flags pass straight through.
		 */
		public void whereSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where,
				StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator,
				boolean p_isCaseSensitive, boolean p_isNot) throws InternalException, BadRequestException, ParseException
			{
			p_daslSql.webdavPropertyIntWhereSql(p_from,p_where,p_orderBy,p_whereBinds,p_value,p_operator,getPropertyID(),
					DaslSql.DEFINED_DIRS_ONLY,p_isCaseSensitive,p_isNot);
			}

		}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/SizeProperty.java,v 1.7 2004/09/30 20:58:57 jdoe Exp $");

	}
