/*
 * Stores a multi-valued string dead property as a String array. Values arrive either as a String[]
 * or as text that ArrayDeadProperty.parseStringInput parses under the "string" element name. They
 * are lowercased when the definition is case-insensitive and written through the DeadProperty
 * database helpers. internalCreateProp writes a new row and wraps it in an instance, while
 * setStringValues and internalChangePropertyValue both go through internalSetStringValues, which
 * checks write permission before it normalises and stores. getValue renders the held array back as
 * a run of XS:string elements.
 */
package com.bridelin.fileSystem.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.PropertyInvalidException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.util.WebdavUtil;

import java.util.HashSet;

public class StringArrayDeadProperty extends ArrayDeadProperty implements StringArrayProperty
{
	public String getArrayDelimiter()
	{
		return ARRAY_DELIMITER;
	}

	public int getArraySize()
	{
		return m_stringValue.length;
	}

	public String getValue()
	{
		// Each element becomes its own XS:string element carrying the XML Schema namespace
		// declaration, with its text wrapped in CDATA; for {"a","b"} the result is two such
		// elements back to back, and an empty array gives an empty string.
		StringBuffer l_return = new StringBuffer();
		for (int i=0; i<m_stringValue.length; i++)
			{
				l_return.append("<");
				l_return.append(ARRAY_DELIMITER);
				l_return.append(" ");
				l_return.append(WebdavUtil.getNamespaceDeclaration(Namespace.findXmlSchemaNamespace()));
				l_return.append(">");
				l_return.append(Xml.wrapInCDATA(m_stringValue[i]));
				l_return.append("</");
				l_return.append(ARRAY_DELIMITER);
				l_return.append(">");
			}
		return l_return.toString();
	}

	public String[] getStringValues()
	{
		// Returns the field itself, not a copy.
		return m_stringValue;
	}

	public void setStringValues(String[] p_value, boolean p_checkPermissions) throws EntryLockedException, StorageServerException, PropertyWriteException, EntryWriteException
	{
		// Goes through DeadProperty.copyStringArray first because internalSetStringValues may
		// lowercase the array it is given in place.
		internalSetStringValues(DeadProperty.copyStringArray(p_value), p_checkPermissions);
	}

	/* end public methods */

	protected StringArrayDeadProperty(DeadPropertyDefinition p_def, String[] p_stringValue, DirectoryEntry p_dirent, int p_versionNumber)
	{
		// Only the string-values slot of the superclass constructor is filled; language and
		// namespaces are null for this type.
		super(p_def, null, null, null, p_stringValue, null, null, p_dirent, p_versionNumber);
	}

	protected void internalChangePropertyValue(String p_value, String p_valueLang, HashSet p_valueNamespaces) throws EntryLockedException, StorageServerException, PropertyWriteException, InvalidRequestException, PropertyValueFormatException, EntryWriteException
	{
		try
		{
			// Permission is always checked on this path, and a parse failure surfaces as
			// InternalException, which is reported below as a PropertyValueFormatException naming
			// the input.
			String[] l_value = ArrayDeadProperty.parseStringInput(p_value, "string");
			internalSetStringValues(l_value, true);
		}
		catch (InternalException l_ie)
		{
			throw new PropertyValueFormatException(p_value + " not a string array", m_dirEnt.getContext());
		}
	}

	protected static DeadProperty internalCreateProp(DirectoryEntry p_dirEnt, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue) throws PropertyInvalidException, StorageServerException, InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException
	{
		String[] l_value = null;
		// A String[] is used as given, so the lowercasing below changes that same array; a String
		// is parsed as array markup; any other type, null included, is rejected.
		if (p_propValue instanceof String[])
			l_value = (String[]) p_propValue;
		else if (p_propValue instanceof String)
		{
			try
			{
				l_value = ArrayDeadProperty.parseStringInput((String) p_propValue, "string");
			}
			catch (InternalException l_ie)
			{
				throw new PropertyValueFormatException(p_propValue + " not a string array", p_dirEnt.getContext());
			}
		}
		else
			throw new PropertyValueFormatException("StringArrayDeadProperty:131", p_dirEnt.getContext());
		// Lowercasing happens before the write so the database and the returned instance hold the
		// same normalised values.
		if (!p_propDef.isCaseSensitive())
			lowerCaseArray(l_value);

		DeadProperty.internalWriteToDB(p_dirEnt, p_versionNumber, p_propDef, null, null, null, l_value, null, null);
		return new StringArrayDeadProperty(p_propDef, l_value, p_dirEnt, p_versionNumber);
	}



	/* begin private methods */
	protected static String ARRAY_DELIMITER = "XS:string";

	private void internalSetStringValues(String[] p_value, boolean p_checkPermissions) throws EntryLockedException, StorageServerException, PropertyWriteException, EntryWriteException
	{
		try
		{
			// Permission is checked first, so a refused caller leaves both the array and the
			// stored value untouched; the flag goes straight to checkWritePermissions.
			PropertyImpl.checkWritePermissions(p_checkPermissions, m_dirEnt, this);
			if (!((DeadPropertyDefinition) getPropertyDefinition()).isCaseSensitive())
				lowerCaseArray(p_value);
			// The string array travels in the fourth value slot, matching the order of the
			// constructor's super call; the other slots stay null.
			internalChangeDBValue(null, null, null, p_value , null, null);
		}
		catch (InvalidRequestException l_ire)
		{
			// InvalidRequestException and EntryConditionsException are not in this method's throws
			// clause, so both are wrapped in StorageServerException with the entry's context.
			throw new StorageServerException("StringArrayDeadProperty:79", l_ire, m_context);
		}
		catch (EntryConditionsException l_ece)
		{
			throw new StorageServerException("StringArrayDeadProperty:81", l_ece, m_context);
		}
	}


	private static void lowerCaseArray(String[] p_array)
	{
		// Modifies the array in place; a null element would throw NullPointerException.
		for (int i=0; i<p_array.length; i++)
			p_array[i] = p_array[i].toLowerCase();
	}

	/**
	 * Registers this class's version header with ClassVersionCache when the class is loaded.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/StringArrayDeadProperty.java,v 42.9 2004/12/07 21:53:17 jdoe Exp $");

}
