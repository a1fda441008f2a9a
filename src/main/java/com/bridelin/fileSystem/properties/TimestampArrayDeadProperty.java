/*
 * Stores a multi-valued timestamp dead property as a Timestamp array. Values come in as a
 * Timestamp[] or as text that parseStringInput splits under the "dateTime" element name and
 * createTimestampFromString converts, trying JDBC timestamp form before ISO 8601.
 * internalCreateProp writes a new row and wraps it, while setTimestampValues and
 * internalChangePropertyValue both go through internalSetTimestampValues, which checks write
 * permission before storing. getValue renders the array as XS:dateTime elements in ISO 8601 form.
 */
package com.bridelin.fileSystem.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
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
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.HashSet;

public class TimestampArrayDeadProperty extends ArrayDeadProperty implements TimestampArrayProperty
{
	public String getArrayDelimiter()
	{
		return ARRAY_DELIMITER;
	}

	public int getArraySize()
	{
		return m_dateValue.length;
	}

	public String getValue()
	{
		StringBuffer l_return = new StringBuffer();
		// Writes one XS:dateTime element per timestamp, each with the XML Schema namespace
		// declaration and the ISO 8601 text; unlike the string array type, the text is not wrapped
		// in CDATA.
		for (int i=0; i<m_dateValue.length; i++)
			{
				l_return.append("<");
				l_return.append(ARRAY_DELIMITER);
				l_return.append(" ");
				l_return.append(WebdavUtil.getNamespaceDeclaration(Namespace.findXmlSchemaNamespace()));
				l_return.append(">");
				l_return.append(ServletUtil.formatDateToISO8601(m_dateValue[i]));
				l_return.append("</");
				l_return.append(ARRAY_DELIMITER);
				l_return.append(">");
			}
		return l_return.toString();
	}

	public Timestamp[] getTimestampValues()
	{
		// Returns the field itself, not a copy.
		return m_dateValue;
	}

	public void setTimestampValues(Timestamp[] p_value, boolean p_checkPermissions) throws EntryLockedException, StorageServerException, PropertyWriteException, EntryWriteException
	{
		// Passes the input through copyTimestampArray, the same helper internalCreateProp uses for
		// Timestamp[] input, before storing.
		internalSetTimestampValues(DeadProperty.copyTimestampArray(p_value), p_checkPermissions);
	}

	/* end public methods */

	protected TimestampArrayDeadProperty(DeadPropertyDefinition p_def, Timestamp[] p_dateValue, DirectoryEntry p_dirent, int p_versionNumber)
	{
		// Timestamps go in the third value slot of the superclass constructor; strings, language
		// and namespaces are null.
		super(p_def, null, null, p_dateValue, null, null, null, p_dirent, p_versionNumber);
	}

	protected void internalChangePropertyValue(String p_value, String p_valueLang, HashSet p_valueNamespaces) throws EntryLockedException, StorageServerException, PropertyWriteException, InvalidRequestException, PropertyValueFormatException, EntryWriteException
	{
		try
		{
			// Permission checks are on here; if any element fails both formats the whole change
			// fails with PropertyValueFormatException and nothing is written.
			String[] l_value = ArrayDeadProperty.parseStringInput(p_value, "dateTime");
			internalSetTimestampValues(createTimestampFromString(l_value), true);
		}
		catch (InternalException l_ie)
		{
			throw new PropertyValueFormatException(p_value + " not a timestamp array", m_dirEnt.getContext());
		}
	}

	protected static DeadProperty internalCreateProp(DirectoryEntry p_dirEnt, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue) throws PropertyInvalidException, StorageServerException, InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException
	{
		Timestamp[] l_value = null;
		if (p_propValue instanceof Timestamp[])
			l_value = DeadProperty.copyTimestampArray((Timestamp[]) p_propValue);
		else if (p_propValue instanceof String)
		{
			try
			{
				String[] l_valueString = ArrayDeadProperty.parseStringInput((String) p_propValue, "dateTime");
				l_value = createTimestampFromString(l_valueString);
			}
			catch (InternalException l_ie)
			{
				throw new PropertyValueFormatException("DateArrayDeadProperty:130", p_dirEnt.getContext());
			}
		}
		else
			throw new PropertyValueFormatException("DateArrayDeadProperty:115", p_dirEnt.getContext());

		// Unlike the string array type there is no case folding; the array goes in the third slot.
		DeadProperty.internalWriteToDB(p_dirEnt, p_versionNumber, p_propDef, null, null, l_value, null, null, null);
		return new TimestampArrayDeadProperty(p_propDef, l_value, p_dirEnt, p_versionNumber);
	}



	/* begin private methods */
	protected static String ARRAY_DELIMITER = "XS:dateTime";

	private void internalSetTimestampValues(Timestamp[] p_value, boolean p_checkPermissions) throws EntryLockedException, StorageServerException, PropertyWriteException, EntryWriteException
	{
		try
		{
			// Permission is checked before the write, with the flag passed through unchanged.
			PropertyImpl.checkWritePermissions(p_checkPermissions, m_dirEnt, this);
			internalChangeDBValue(null, null, p_value, null , null, null);
		}
		catch (InvalidRequestException l_ire)
		{
			// Neither exception is in the throws clause, so each is wrapped in
			// StorageServerException with the entry's context.
			throw new StorageServerException("TimestampArrayDeadProperty:79", l_ire, m_context);
		}
		catch (EntryConditionsException l_ece)
		{
			throw new StorageServerException("TimestampArrayDeadProperty:81", l_ece, m_context);
		}
	}


	private static Timestamp[] createTimestampFromString(String[] p_value) throws InternalException
	{
		// Converts element by element into a new array of the same length; an empty input gives an
		// empty array.
		Timestamp[] l_return = new Timestamp[p_value.length];
		for (int i=0; i<p_value.length; i++)
		{
			try
			{
				// Timestamp.valueOf accepts only the JDBC form "yyyy-[m]m-[d]d hh:mm:ss[.f...]"
				// and throws IllegalArgumentException otherwise, so text with a "T" separator
				// instead of a space falls through to the ISO 8601 converter.
				l_return[i] = Timestamp.valueOf(p_value[i]);
			}
			catch(IllegalArgumentException l_iae)
			{
				try
				{
					// The fallback trims surrounding whitespace first; only a
					// NumberFormatException from it becomes InternalException, which callers map
					// to PropertyValueFormatException.
					l_return[i] = WebdavUtil.convertISO8601ToTimeStamp(p_value[i].trim());

				}
				catch(NumberFormatException l_nfe)
				{
					throw new InternalException(p_value[i] + " not a Date");
				}
			}
		}
		return l_return;
	}

	/**
	 * Registers this class's version header with ClassVersionCache when the class is loaded.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/TimestampArrayDeadProperty.java,v 42.8 2004/09/08 21:23:37 asmith Exp $");

}
