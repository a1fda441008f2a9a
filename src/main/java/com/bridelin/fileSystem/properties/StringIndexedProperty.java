/*
 * Holds a single-valued string property as one indexed value in m_value rather than in the
 * dead-property arrays. internalCreateProp accepts only a String, lowercases it for
 * case-insensitive definitions and writes it through IndexedDeadProperty.internalWriteToDB before
 * wrapping it. internalChangePropertyValue repeats the normalisation and calls
 * internalChangeDBValue only when the value or the language differs.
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

/**
 * This is the indexed property implementation of String properties.
 */

public class StringIndexedProperty extends IndexedDeadProperty implements ShortStringProperty
{
	public String getValue()
	{
		// m_value is set by the constructor from the already normalised string.
		return (String) m_value;
	}

	/* end public methods */

	protected StringIndexedProperty(DeadPropertyDefinition p_def, Object p_dateValue, DirectoryEntry p_dirent, int p_versionNumber)
	{
		super(p_def, p_dateValue, p_dirent, p_versionNumber);
	}

	protected static DeadProperty internalCreateProp(DirectoryEntry p_dirEnt, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue) throws PropertyInvalidException, StorageServerException, InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException
	{
		// Any type other than String, null included, is rejected with
		// PropertyValueFormatException.
		if (p_propValue instanceof String)
		{
			String l_value = (String) p_propValue;
			if (!p_propDef.isCaseSensitive())
				l_value = l_value.toLowerCase();
			// The write comes before construction, so no instance is returned if the write throws.
			IndexedDeadProperty.internalWriteToDB(p_dirEnt, p_versionNumber, p_propDef, l_value);
			return new StringIndexedProperty(p_propDef, l_value, p_dirEnt, p_versionNumber);
		}
		else
			throw new PropertyValueFormatException("StringIndexedProperty:59", p_dirEnt.getContext());
	}



	/* BEGIN INTERNAL METHODS */
	protected void internalChangePropertyValue(String p_value, String p_valueLang, HashSet p_valueNamespaces) throws EntryLockedException, StorageServerException, PropertyWriteException, InvalidRequestException, PropertyValueFormatException, EntryWriteException
	{
		String l_oldValue = getValue();

		boolean l_changed = false;

		// Same change test as the string dead property: a language mismatch, including a one-sided
		// null, or a differing normalised value; namespaces are ignored, and internalChangeDBValue
		// receives only the value.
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
		if (!((DeadPropertyDefinition) getPropertyDefinition()).isCaseSensitive())
			p_value = p_value.toLowerCase();
		if (!p_value.equals(l_oldValue))
			l_changed = true;

		if (l_changed)
			internalChangeDBValue(p_value);
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/StringIndexedProperty.java,v 42.4 2004/09/15 01:32:46 asmith Exp $");
}
