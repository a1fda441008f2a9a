package com.bridelin.storageServer.properties.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.DeadPropertyDefinition;
import com.bridelin.fileSystem.properties.IndexedDeadPropertyDefinition;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * Manager class for creating and finding property definitions.
 */	
public class PropertyDefinitionManager
{
	/**
	* Find this Property Definition if one already exists
	*
	* @param p_namespace namespace, the URI String for a given property
	*
	* @param p_propertyName, user specified name for property definition
	*
	* @return PropertyDefinition found, null if none exists
	*/
	public static PropertyDefinition findPropertyDefinition(String p_namespace, String p_propertyName, Context p_caller_info)
		throws BridelinException
	{
		// Only InternalException is translated here. BridelinException thrown by the lookups passes
		// straight to the caller.
		try
		{
			//Get existing namespace (do not create new if doesn't exist)
			Namespace l_namespace=Namespace.find(p_namespace);
			// An unknown namespace means no definition can exist, so this returns null without a
			// definition lookup and without creating the namespace.
			if (l_namespace==null)
			{
				//namespace doesn't exist so property definition also doesn't exist
				return null;
			}
			// A definition is keyed by the namespace and name pair, so the same name under another
			// namespace is a different definition.
			PropertyID l_propID= new PropertyID(l_namespace, p_propertyName);
			return DeadPropertyDefinition.findDeadDefinition(l_propID,p_caller_info);
		}
		catch(InternalException l_ie)
		{
			// The caller gets only this fixed text and the context. The InternalException is not
			// passed into the new exception.
			throw new StorageServerException("PropertyDefinitionManager:45", p_caller_info);
		}
	}

	/**
	* Create Property Definition
	*
	* @param p_namespace namespace, the URI String for a given property
	*
	* @param p_propertyName, user specified name for property definition
	*
	* @param p_datatype, code from PropertyDefinition List, assigned to value type for property definition ie. DATATYPE_STRING
	*
	* @param p_isVersioned, true or false
	*
	* @param p_isReadable, true or false
	*
	* @param p_isWriteable, true or false
	*
	* @return PropertyDefinition created
	*/
	public static PropertyDefinition createPropertyDefinition(String p_namespace,
												String p_propertyName,
												int p_datatype,
												boolean p_isVersioned,
												boolean p_isReadable,
												boolean p_isWriteable,
												boolean p_isCaseSensitive,
												Context p_caller_info)
			throws BridelinException
	{
		// Delegates with every argument unchanged and catches nothing, so any BridelinException
		// reaches the caller.
		return DeadPropertyDefinition.createPropertyDefinition(p_namespace, p_propertyName, p_datatype, p_isVersioned,
																p_isReadable, p_isWriteable, p_isCaseSensitive, p_caller_info);
	}
	
	
	
	
	/**
	* Create an indexed Property Definition stored in the given column
	*
	* @return PropertyDefinition created
	*/
	public static PropertyDefinition createIndexedPropertyDefinition(String p_namespace, String p_propertyName,
																int p_datatype,
																boolean p_isReadable, boolean p_isWriteable,
																boolean p_isCaseSensitive, int p_column,
																Context p_caller_info)
			throws BridelinException
	{
		// The indexed variant takes no versioned flag but adds the column that stores the value.
		return IndexedDeadPropertyDefinition.createIndexedPropertyDefinition(p_namespace, p_propertyName, p_datatype, p_isReadable, p_isWriteable, p_isCaseSensitive, p_column, p_caller_info);
	}
	
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/properties/api/PropertyDefinitionManager.java,v 42.3 2004/06/18 01:20:16 jdoe Exp $");
}
