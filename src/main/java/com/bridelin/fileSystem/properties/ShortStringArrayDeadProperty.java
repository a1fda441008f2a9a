/*
 * Stores a multi-valued string property on a directory entry, keeping the values in the inherited
 * m_shortStringValue array and serializing them as one XS:string element per item. Values arrive
 * as a String array or as XML text split by ArrayDeadProperty.parseStringInput, and are lowercased
 * in place when the definition is case-insensitive. internalCreateProp writes a new row and then
 * builds the object, while setStringValues and internalChangePropertyValue go through
 * internalSetStringValues, which checks permissions before changing the stored value.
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
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.util.WebdavUtil;

import java.util.HashSet;

/** Implementation of ShortStringArrayProperty for WebFile System. 
  *
  */
public class ShortStringArrayDeadProperty extends ArrayDeadProperty implements ShortStringArrayProperty
	{
	/** Returns the format used for the XML array delimiter tag. */
	public String getArrayDelimiter()
		{
		return ARRAY_DELIMITER;
		}
	
	/** Returns the number of items in the array. */
	public int getArraySize()
		{
		return m_shortStringValue.length;
		}
	
	/** @see com.bridelin.storageServer.properties.api.Property#getValue */
	public String getValue()
		{
		StringBuffer l_return = new StringBuffer();

		// Each item becomes its own element carrying the XML Schema namespace declaration, with no
		// separator, so two items a and b give two XS:string elements in array order and an empty
		// array gives an empty string.
		for (int i=0; i< m_shortStringValue.length; i++)
			{
			l_return.append("<");
			l_return.append(ARRAY_DELIMITER);
			l_return.append(" ");
			l_return.append(WebdavUtil.getNamespaceDeclaration(Namespace.findXmlSchemaNamespace()));
			l_return.append(">");
			l_return.append(Xml.wrapInCDATA(m_shortStringValue[i]));
			l_return.append("</");
			l_return.append(ARRAY_DELIMITER);
			l_return.append(">");
			}

		return l_return.toString();
		}
	
	/** Returns the stored values for this array. */
	public String[] getStringValues()
		{
		// Returns the internal array itself, so a caller's changes alter this object's values
		// directly.
		return m_shortStringValue;
		}

	/** @see com.bridelin.storageServer.properties.api.ShortStringArrayProperty#setStringValues */
	public void setStringValues(String[] p_value, boolean p_checkPermissions)
			throws EntryLockedException, StorageServerException, 
							PropertyWriteException, EntryWriteException
		{
		internalSetStringValues(DeadProperty.copyStringArray(p_value), p_checkPermissions);
		}
	
	/** Creates the property object for already stored values. */
	protected ShortStringArrayDeadProperty(DeadPropertyDefinition p_def, String[] p_stringValue,
							DirectoryEntry p_dirent, int p_versionNumber)
		{
		// Language and namespaces are always null for this type.
		super(p_def, p_stringValue, null, null, null, null, null, p_dirent, p_versionNumber);
		}

	/** @see com.bridelin.fileSystem.properties.PropertyImpl#internalChangePropertyValue */
	protected void internalChangePropertyValue(String p_value, String p_valueLang, HashSet p_valueNamespaces)
			throws EntryLockedException, StorageServerException, PropertyWriteException, 
				InvalidRequestException, PropertyValueFormatException, EntryWriteException
		{
		//parse string input doesn't care about the declared namespace, and so we need no know about it
		try
			{
			// The language and namespace arguments are ignored, and permissions are always checked
			// on this path.
			String[] l_value = ArrayDeadProperty.parseStringInput(p_value, "string");
			internalSetStringValues(l_value, true);
			}
		catch (InternalException l_ie)
			{
			throw new PropertyValueFormatException(p_value + " not a string array", m_dirEnt.getContext());
			}
		}

	/** Internal create method--use only if security and propertyid checks have been done */
	protected static DeadProperty internalCreateProp(DirectoryEntry p_dirEnt, int p_versionNumber,
			DeadPropertyDefinition p_propDef, Object p_propValue)
			throws PropertyInvalidException, StorageServerException, InvalidRequestException, 
					DuplicatePropertyException, PropertyValueFormatException
		{
		String[] l_value = null;
	
		//check to see if we have the proper type
		if (p_propValue instanceof String[])
			{			
			l_value = (String[])p_propValue;		
			}
		else if (p_propValue instanceof String)
			{			
			//parse string input doesn't care about the declared namespace
			try
				{			
				l_value = ArrayDeadProperty.parseStringInput((String)p_propValue, "string");
				}
			catch (InternalException l_ie)
				{
				throw new PropertyValueFormatException(p_propValue + " not a string array", p_dirEnt.getContext());
				}
			}
		else
			throw new PropertyValueFormatException("StringArrayDeadProperty:131", p_dirEnt.getContext());

		//if the property is case insensitive, change the values to all lowercase
		if (!p_propDef.isCaseSensitive())
			ShortStringArrayDeadProperty.lowerCaseArray(l_value);

		//insert into db
		internalWriteToDB(p_dirEnt, p_versionNumber, p_propDef, l_value, null, null, null, null, null);

		//create the object
		DeadProperty l_prop =  new ShortStringArrayDeadProperty(p_propDef, l_value, p_dirEnt, p_versionNumber);
		// The object is returned only after internalWriteToDB has succeeded.
		return l_prop;
		}

	protected static String ARRAY_DELIMITER ="XS:string";

	private void internalSetStringValues(String[] p_value, boolean p_checkPermissions)
			throws EntryLockedException, StorageServerException, 
						PropertyWriteException, EntryWriteException
		{
		try
			{
			// Permissions are checked before lowercasing or writing, so a refused write leaves the
			// array and stored value untouched; request and entry-condition failures surface as
			// StorageServerException.
			PropertyImpl.checkWritePermissions(p_checkPermissions, m_dirEnt, this);
			if (!((DeadPropertyDefinition)getPropertyDefinition()).isCaseSensitive())
				lowerCaseArray(p_value);
			internalChangeDBValue(p_value, null, null, null, null, null);	
			}
		catch (InvalidRequestException l_ire)
			{
			throw new StorageServerException("StringArrayDeadProperty:79", l_ire, m_context);
			}
		catch (EntryConditionsException l_ece)
			{
			throw new StorageServerException("StringArrayDeadProperty:81", l_ece, m_context);
			}
		}

	private static void lowerCaseArray(String[] p_array)
		{
		// Lowercases in place using the default locale; a null item would make toLowerCase throw.
		for (int i=0;i<p_array.length; i++)
			p_array[i] = p_array[i].toLowerCase();
		}


	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/ShortStringArrayDeadProperty.java,v 42.2 2004/12/07 21:53:17 asmith Exp $");
	}
