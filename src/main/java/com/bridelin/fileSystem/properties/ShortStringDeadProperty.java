/*
 * Stores a single-valued string property on a directory entry in element zero of the inherited
 * m_shortStringValue array, with an optional language and namespace set. internalCreateProp
 * accepts only a String, lowercases it for case-insensitive definitions, writes it and then builds
 * the object. internalChangePropertyValue rewrites the stored value only when the language or the
 * normalized value differs.
 */
package com.bridelin.fileSystem.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.PropertyInvalidException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.ShortStringProperty;

import java.util.HashSet;

/** Implementation of ShortStringProperty. 
  *
  */
public class ShortStringDeadProperty extends DeadProperty implements ShortStringProperty
	{
	/** @see com.bridelin.storageServer.properties.api.Property#getValue */
	public String getValue()
		{
		// Relies on the array holding at least one element; internalCreateProp always supplies a
		// one-element array.
		return m_shortStringValue[0];
		}


	/** Creates the property object for an already stored value. */
	protected ShortStringDeadProperty(DeadPropertyDefinition p_def, String[] p_stringValue,
							String p_valueLang, HashSet p_valueNamespaces, 
							DirectoryEntry p_dirent, int p_versionNumber)
		{
		super(p_def, p_stringValue, null, null, null, p_valueLang, p_valueNamespaces, p_dirent, p_versionNumber);
		}

	/** Internal create method--use only if security and propertyid checks have been done */
	protected static DeadProperty internalCreateProp(DirectoryEntry p_dirEnt, int p_versionNumber,
			DeadPropertyDefinition p_propDef, Object p_propValue)
			throws PropertyInvalidException, StorageServerException, InvalidRequestException, 
					DuplicatePropertyException, PropertyValueFormatException
		{
		//check to see if we have the proper type
		if (p_propValue instanceof String)
			{
			String l_value = (String) p_propValue;
			//if the property is case insensitive, change the value to all lowercase
			if (!p_propDef.isCaseSensitive())
				l_value = l_value.toLowerCase();

			String l_setMe[] = {l_value};				

			//insert into db
			internalWriteToDB(p_dirEnt, p_versionNumber, p_propDef, l_setMe, null, null, null, null, null);
			// A newly created value never has a language or namespaces; these can only be set
			// later through internalChangePropertyValue.
			DeadProperty l_prop = new ShortStringDeadProperty(p_propDef, l_setMe, null, null, p_dirEnt, p_versionNumber);
			return l_prop;
			}
		throw new PropertyValueFormatException("StringProperty:59", p_dirEnt.getContext()); 
		}

	/** @see com.bridelin.fileSystem.properties.PropertyImpl#internalChangePropertyValue */
	protected void internalChangePropertyValue(String p_value, String p_valueLang, HashSet p_valueNamespaces) 
		throws EntryLockedException, StorageServerException, 
			PropertyWriteException, InvalidRequestException, PropertyValueFormatException, EntryWriteException
		{
		String l_oldValue = getValue();
		boolean l_changed = false;

		//check to see if the lang has been changed
		if (getValueLang() == null)
			{
			if (p_valueLang != null) l_changed = true;
			}
		else if (!getValueLang().equals(p_valueLang)) l_changed=true;

		// The new value is lowercased before comparison, so on a case-insensitive definition ABC
		// replacing abc with the same language writes nothing.
		if (!((DeadPropertyDefinition)getPropertyDefinition()).isCaseSensitive())
			{		
			p_value=p_value.toLowerCase();
			}
		if (!l_oldValue.equals(p_value))
			l_changed = true;
		// A change in p_valueNamespaces alone triggers no write; when a write happens, value,
		// language and namespaces are stored together.
		if (l_changed) 
			internalChangeDBValue(new String[]{p_value}, null, null, null, p_valueLang, p_valueNamespaces);
		}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/ShortStringDeadProperty.java,v 42.1 2004/09/08 21:23:37 bjones Exp $");
	}
