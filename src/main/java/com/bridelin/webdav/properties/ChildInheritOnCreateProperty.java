/*
 * Maps the Bridelin child-inherit-on-create property onto a Collection. Reads return the
 * collection's stored value. Writes first rebuild the XML fragment together with its value
 * namespaces through PropertyInheritor, then store the result on the collection. A bad value or a
 * denied permission becomes a PropertyWriteException, and the other declared exceptions pass
 * straight through. The nested definition limits DASL defined tests to directories that hold a
 * non-null value.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.PropertyInheritor;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Vector;

public class ChildInheritOnCreateProperty extends WebdavPropertyImpl
{
	public static final PropertyDefinitionImpl CHILD_INHERIT_ON_CREATE=new ChildInheritOnCreateDefinition();
	public static final String DEFAULT_CHILDINHERITONCREATE="";

	public ChildInheritOnCreateProperty(Collection p_dir)
	{
		super (CHILD_INHERIT_ON_CREATE, p_dir);
	}

	public String getValue()
	{
		return ((Collection)m_resource).getChildInheritOnCreate();
	}

	/**
	 * p_value holds the element content and p_valueNamespaces the namespaces it refers to. Both go
	 * into the fragment that the collection stores.
	 */
	protected void internalSetPropertyValue(String p_value,String p_xmlLang, HashSet p_valueNamespaces)throws EntryLockedException, StorageServerException, PropertyWriteException, InvalidRequestException,EntryConditionsException
	{
		//rebuild the XML fragment together with its value namespaces
		String l_value=PropertyInheritor.recreateInheritanceProperty(p_valueNamespaces,p_value);
		try
		{
			((Collection)m_resource).setChildInheritOnCreate(l_value);
		}
		catch(UnprocessableEntityException l_uee)
		{
			// An unprocessable value becomes a write error that quotes the caller's original
			// value, not the rebuilt fragment.
			throw new PropertyWriteException("XMLproperty:110 - The following value is not legal for child-inherit-on-create:"+p_value, this, m_context);
		}
		catch(EntryPermissionDeniedException l_epde)
		{
			// A permission failure becomes a PropertyWriteException with no message, built from
			// the resource's own context rather than m_context.
			throw  new PropertyWriteException(this,m_resource.getContext());
		}
	}

	private static class ChildInheritOnCreateDefinition extends PropertyDefinitionImpl
	{
		public ChildInheritOnCreateDefinition()
		{
			// Unlike the DAV definitions in this package, this one is in the Bridelin namespace
			// and passes true as its second boolean flag.
			super(new PropertyID(Namespace.findBridelinNamespace(),"child-inherit-on-create"),0,true, true, false);

		}
		 /**
		  * Delegates the defined test to DaslSql, restricted to directories and to non-null values
		  * of this property ID. A missing-column InternalException is converted into the
		  * ParseException this method declares.
		  */
		 public  void isDefinedSql(DaslSql p_daslSql,StringBuffer p_from,StringBuffer p_where,StringBuffer p_orderBy, Vector p_whereBinds)throws ParseException
		{
			try
			{
				p_daslSql.webdavPropertyIsNonNullDefinedSql( p_from,p_where,p_orderBy, p_whereBinds, DaslSql.DEFINED_DIRS_ONLY,getPropertyID());
			}
			catch (InternalException p_ie)
			{
				//the property's column could not be found
				throw new ParseException ("XMLproperty:186 - can't find the property's column!",0);
			}
		}
	}
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/ChildInheritOnCreateProperty.java,v 1.8 2004/07/02 00:27:15 devuser2 Exp $");

}
