/*
 * Holds a single-valued string dead property, kept as a one-element string array together with an
 * optional language and namespace set. internalCreateProp lowercases the text for case-insensitive
 * definitions, writes it through DeadProperty.internalWriteToDB and wraps it in a new instance.
 * internalChangePropertyValue applies the same normalisation and rewrites the database only when
 * the value or the language differs.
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
import com.bridelin.storageServer.properties.api.StringProperty;

import java.util.HashSet;

/**
 * This is the dead property implementation of string properties.
 *
 * Thrown exceptions:
 * <ul>
 *   <li>PropertyValueFormatException</li>
 *   <li>PropertyWriteException</li>
 * </ul>
 */
public class StringDeadProperty extends DeadProperty implements StringProperty
{
	public String getValue()
	{
		// The value lives in element 0 of the one-element array built by internalCreateProp or
		// internalChangePropertyValue.
		return m_stringValue[0];
	}


	/* end public methods */

	protected StringDeadProperty(DeadPropertyDefinition p_def, String[] p_stringValue, String p_valueLang, HashSet p_valueNamespaces, DirectoryEntry p_dirent, int p_versionNumber)
	{
		super(p_def, null, null, null, p_stringValue, p_valueLang, p_valueNamespaces, p_dirent, p_versionNumber);
	}

	protected static DeadProperty internalCreateProp(DirectoryEntry p_dirEnt, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue, HashSet p_valueNamespaces, String p_valueLang) throws PropertyInvalidException, StorageServerException, InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException
	{
		// Only a String passes; any other type, null included, fails the instanceof test and
		// raises PropertyValueFormatException.
		if (p_propValue instanceof String)
		{
			String l_value = (String)p_propValue;
			if (!p_propDef.isCaseSensitive())
				l_value = l_value.toLowerCase();
			// Wrapped in a one-element array because the shared write helper and the constructor
			// take string values as arrays.
			String[] l_setMe = new String[] {l_value};

			DeadProperty.internalWriteToDB(p_dirEnt, p_versionNumber, p_propDef, null, null, null, l_setMe, p_valueNamespaces, p_valueLang);
			return new StringDeadProperty(p_propDef, l_setMe, p_valueLang, p_valueNamespaces, p_dirEnt, p_versionNumber);
		}
		else
			throw new PropertyValueFormatException("StringProperty:59", p_dirEnt.getContext());
	}



	/* BEGIN INTERNAL METHODS */
	protected void internalChangePropertyValue(String p_value, String p_valueLang, HashSet p_valueNamespaces) throws EntryLockedException, StorageServerException, PropertyWriteException, InvalidRequestException, PropertyValueFormatException, EntryWriteException
	{
		String l_oldValue = getValue();

		boolean l_changed = false;

		// The language counts as changed when exactly one side is null or the two differ; a
		// differing namespace set alone never triggers a write.
		if (getValueLang()==null)
		{
			if (p_valueLang != null)
				l_changed = true;
		}
		else
		{
			if (!getValueLang().equals(p_valueLang))
				l_changed = true;
		}
		// Normalised before comparing, so with a case-insensitive definition an old "abc" and a
		// new "ABC" compare equal and, if the language also matches, nothing is written.
		if (!((DeadPropertyDefinition) getPropertyDefinition()).isCaseSensitive())
			p_value = p_value.toLowerCase();
		if (!l_oldValue.equals(p_value))
			l_changed = true;

		if (l_changed)
			internalChangeDBValue(null, null, null, new String[] { p_value }, p_valueLang, p_valueNamespaces);
	}


	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/StringDeadProperty.java,v 42.4 2004/09/08 21:23:37 asmith Exp $");

}
