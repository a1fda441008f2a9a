/*
 * Boolean array dead property stored as one "Y" or "N" per element in m_shortStringValue. Values
 * enter either as Boolean[] or as XML text. The text path runs through
 * ArrayDeadProperty.parseStringInput with type "boolean" and then accepts only the exact strings
 * "true" and "false". internalCreateProp writes a new property to the database before constructing
 * it, while setBooleanValues and internalChangePropertyValue replace the stored array of an
 * existing one. getValue renders the array back as a sequence of ARRAY_DELIMITER elements.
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
import com.bridelin.storageServer.properties.api.BooleanArrayProperty;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.PropertyInvalidException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.util.WebdavUtil;

import java.util.HashSet;

public class BooleanArrayDeadProperty extends ArrayDeadProperty implements BooleanArrayProperty
	{
	
	public String getArrayDelimiter()
		{
		return ARRAY_DELIMITER;
		}

	public int getArraySize()
		{
		return (m_shortStringValue.length);
		}

	/**
	 * Renders each entry as its own element; for example, stored {"Y","N"} gives two elements
	 * holding true and false, joined with no separator. An empty array yields an empty string.
	 */
	public String getValue()
		{
		StringBuffer l_return = new StringBuffer();
		for (int i = 0; i < m_shortStringValue.length; i++)
			{
			l_return.append("<");
			l_return.append(ARRAY_DELIMITER);
			l_return.append(" ");
			l_return.append(WebdavUtil.getNamespaceDeclaration(Namespace.findXmlSchemaNamespace()));
			l_return.append(">");
			l_return.append(getStringValueFromDBString(m_shortStringValue[i]));
			l_return.append("</");
			l_return.append(ARRAY_DELIMITER);
			l_return.append(">");
			}
		return l_return.toString();
		}

	public Boolean[] getBooleanValues()
		{
		Boolean[] l_return = new Boolean[m_shortStringValue.length];
		for (int i = 0; i < m_shortStringValue.length; i++)
			{
			// Any stored value other than "Y" reads as FALSE.
			if (m_shortStringValue[i].equals("Y"))
				l_return[i] = Boolean.TRUE;
			else
				l_return[i] = Boolean.FALSE;
			}
		return (l_return);
		}

	/**
	 * The permission call comes before conversion and the write, so an exception from it leaves
	 * the stored array untouched. The whole array is replaced with no comparison against the old
	 * value, and only the short-string slot receives data.
	 */
	public void setBooleanValues(Boolean[] p_value, boolean p_checkPermissions) throws EntryLockedException, StorageServerException,
			PropertyWriteException, EntryWriteException
		{
		try
			{
			//check permissions
			PropertyImpl.checkWritePermissions(p_checkPermissions, this.m_dirEnt, this);

			String[] l_setMe = createStringFromBoolean(p_value);

			internalChangeDBValue(l_setMe, null, null, null, null, null);
			} catch (InvalidRequestException l_ire)
			{
			throw new StorageServerException("BooleanDeadProperty:79", l_ire, m_context);
			} catch (EntryConditionsException l_ece)
			{
			throw new StorageServerException("BooleanDeadProperty:81", l_ece, m_context);
			}
		}

	protected BooleanArrayDeadProperty(DeadPropertyDefinition p_def, String[] p_stringValue, DirectoryEntry p_dirent, int p_versionNumber)
		{
		super(p_def, p_stringValue, null, null, null, null, null, p_dirent, p_versionNumber);
		}

	protected void internalChangePropertyValue(String p_value, String p_valueLang, HashSet p_valueNamespaces) throws EntryLockedException,
			StorageServerException, PropertyWriteException, com.bridelin.storageServer.api.InvalidRequestException,
			PropertyValueFormatException, EntryWriteException
		{
		try
			{
			// Matching is exact and untrimmed, so an element holding " true " fails in
			// createBooleanFromString. Both that failure and a parse failure surface as
			// PropertyValueFormatException.
			String[] l_value = ArrayDeadProperty.parseStringInput(p_value, "boolean");
			// Passes true as p_checkPermissions, whereas BooleanDeadProperty's equivalent path
			// passes false.
			setBooleanValues(createBooleanFromString(l_value), true);
			} catch (InternalException l_ie)
			{
			//if parseStringInput encounters child nodes, an InternalException is thrown
			throw new PropertyValueFormatException(p_value + " not a Boolean array", this.m_dirEnt.getContext());
			}
		}

	/**
	 * Accepts a Boolean[] or XML text; any other type, including null, fails with
	 * PropertyValueFormatException before anything is written. The row is written before the
	 * object is built, so a failed write returns no object.
	 */
	protected static DeadProperty internalCreateProp(DirectoryEntry p_dirEnt, int p_versionNumber, DeadPropertyDefinition p_propDef,
			Object p_propValue) throws PropertyInvalidException, StorageServerException, InvalidRequestException, DuplicatePropertyException,
			com.bridelin.storageServer.properties.api.PropertyValueFormatException
		{
		// need to create the delimited string to put into the DB, depending on input
		// could be either a Boolean[] or a String
		String[] l_setMe = null;
		if (p_propValue instanceof Boolean[])
			{
			l_setMe = createStringFromBoolean((Boolean[])p_propValue);
			} else if (p_propValue instanceof String)
			{
			try
				{
				// For example, text holding elements with true and then false gives {"Y","N"}
				// directly, without building Boolean objects first.
				l_setMe = createDBArrayFromExternalArray(ArrayDeadProperty.parseStringInput((String)p_propValue, "boolean"));
				} catch (InternalException l_ie)
				{
				//if parseStringInput encounters child nodes, an InternalException is thrown.
				throw new PropertyValueFormatException("LongArrayDeadProperty:142", p_dirEnt.getContext());
				}
			} else
			{
			throw new PropertyValueFormatException("LongArrayDeadProperty:115", p_dirEnt.getContext());
			}
		internalWriteToDB(p_dirEnt, p_versionNumber, p_propDef, l_setMe, null, null, null, null, null);
		return new BooleanArrayDeadProperty(p_propDef, l_setMe, p_dirEnt, p_versionNumber);
		}

	/**
	 * Serves both as the element name written by getValue and as the delimiter reported by
	 * getArrayDelimiter.
	 */
	protected static String ARRAY_DELIMITER = "XS:boolean";

	private static String[] createStringFromBoolean(Boolean[] p_value)
		{
		String[] l_return = new String[p_value.length];
		for (int i = 0; i < p_value.length; i++)
			{
			if (p_value[i].booleanValue())
				l_return[i] = "Y";
			else
				l_return[i] = "N";
			}
		return l_return;
		}

	private static Boolean[] createBooleanFromString(String[] p_value) throws com.bridelin.common.InternalException
		{
		Boolean[] l_return = new Boolean[p_value.length];
		for (int i = 0; i < p_value.length; i++)
			{
			if (p_value[i].equals("true"))
				l_return[i] = Boolean.TRUE;
			else if (p_value[i].equals("false"))
				l_return[i] = Boolean.FALSE;
			else
				throw new InternalException("BooleanArrayDeadProperty:186");
			}
		return l_return;
		}

	private static String[] createDBArrayFromExternalArray(String[] p_value) throws com.bridelin.common.InternalException
		{
		String[] l_return = new String[p_value.length];
		for (int i = 0; i < p_value.length; i++)
			{
			if (p_value[i].equals("true"))
				l_return[i] = "Y";
			else if (p_value[i].equals("false"))
				l_return[i] = "N";
			else
				throw new InternalException("BooleanArrayDeadProperty:186");
			}
		return l_return;
		}

	/**
	 * Reverses the "Y"/"N" encoding. Anything but "Y" renders as false, matching getBooleanValues.
	 */
	private static String getStringValueFromDBString(String p_dbValue)
		{
		if (p_dbValue.equals("Y")) return "true";
		return "false";
		}

	/**
	 * RCS version tag of this file, registered with the class version cache.
	 */
	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/BooleanArrayDeadProperty.java,v 42.9 2004/09/08 21:23:37 devuser2 Exp $");
	}
