/*
 * Single boolean dead property whose value sits in m_shortStringValue[0] as DB_TRUE ("Y") or
 * DB_FALSE ("N"). Text input is trimmed and must equal "true" or "false", while Boolean input maps
 * directly. internalCreateProp writes a new value before constructing the object, and
 * setBooleanValue updates an existing one only when the value actually changes.
 */
package com.bridelin.fileSystem.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.PropertyInvalidException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;

import java.util.HashSet;

public class BooleanDeadProperty extends DeadProperty implements BooleanProperty
	{

	public static final String DB_TRUE = "Y";

	public static final String DB_FALSE = "N";

	public String getValue()
		{
		if (getBooleanValue().booleanValue())
			{
			return "true";
			} else
			{
			return "false";
			}
		}

	public Boolean getBooleanValue()
		{
		// Only index 0 is read, and any stored value other than DB_TRUE reads as FALSE.
		if (m_shortStringValue[0].equals(DB_TRUE))
			{
			return Boolean.TRUE;
			} else
			{
			return Boolean.FALSE;
			}
		}

	public void setBooleanValue(Boolean p_value, boolean p_checkPermissions) throws EntryLockedException, StorageServerException,
			PropertyWriteException, EntryWriteException
		{
		try
			{
			//check permissions
			PropertyImpl.checkWritePermissions(p_checkPermissions, this.m_dirEnt, this);

			Boolean l_oldValue = getBooleanValue();
			// Skips the database write when the new value equals the current one, so repeated sets
			// of the same value cause no update. The permission call above still runs first.
			if (!l_oldValue.equals(p_value))
				{
				String l_value = BooleanDeadProperty.DB_FALSE;
				if (p_value.booleanValue()) l_value = BooleanDeadProperty.DB_TRUE;

				internalChangeDBValue(new String[]
						{
							l_value
				}
				, null, null, null, null, null);
				}
			} catch (InvalidRequestException l_ire)
			{
			throw new StorageServerException("BooleanDeadProperty:79", l_ire, m_context);
			} catch (EntryConditionsException l_ece)
			{
			throw new StorageServerException("BooleanDeadProperty:81", l_ece, m_context);
			}
		}

	protected BooleanDeadProperty(DeadPropertyDefinition p_def, String[] p_stringValue, DirectoryEntry p_dirent, int p_versionNumber)
		{
		super(p_def, p_stringValue, null, null, null, null, null, p_dirent, p_versionNumber);
		}

	/**
	 * Surrounding whitespace is tolerated, so " true " parses, but "TRUE" or "1" is rejected.
	 * p_valueLang and p_valueNamespaces are not used.
	 */
	protected void internalChangePropertyValue(String p_value, String p_valueLang, HashSet p_valueNamespaces) throws EntryLockedException,
			StorageServerException, PropertyWriteException, InvalidRequestException, PropertyValueFormatException, EntryWriteException
		{
		Boolean l_value;
		if (p_value.trim().equals("true"))
			{
			l_value = Boolean.TRUE;
			} else if (p_value.trim().equals("false"))
			{
			l_value = Boolean.FALSE;
			} else
			{
			throw new PropertyValueFormatException(p_value + " not a Boolean", this.m_dirEnt.getContext());
			}

		// Passes false as p_checkPermissions, whereas BooleanArrayDeadProperty's equivalent path
		// passes true.
		this.setBooleanValue(l_value, false);
		}

	/**
	 * Accepts trimmed text "true"/"false" or a Boolean. Any other type, including null, fails with
	 * PropertyValueFormatException before anything is written.
	 */
	protected static DeadProperty internalCreateProp(DirectoryEntry p_dirEnt, int p_versionNumber, DeadPropertyDefinition p_propDef,
			Object p_propValue) throws PropertyInvalidException, StorageServerException, InvalidRequestException, DuplicatePropertyException,
			com.bridelin.storageServer.properties.api.PropertyValueFormatException
		{
		String l_value;
		if (p_propValue instanceof String)
			{
			if (((String)p_propValue).trim().equals("true"))
				{
				l_value = BooleanDeadProperty.DB_TRUE;
				} else if (((String)p_propValue).trim().equals("false"))
				{
				l_value = BooleanDeadProperty.DB_FALSE;
				} else
				{
				throw new PropertyValueFormatException("BooleanProperty:138", p_dirEnt.getContext());
				}
			} else if (p_propValue instanceof Boolean)
			{
			if (((Boolean)p_propValue).booleanValue())
				{
				l_value = BooleanDeadProperty.DB_TRUE;
				} else
				{
				l_value = BooleanDeadProperty.DB_FALSE;
				}
			} else
			{
			throw new PropertyValueFormatException("BooleanProperty:64", p_dirEnt.getContext());
			}

		String[] l_setMe = new String[]
			{
				l_value
		};
		// The value is written before construction, so an exception from the write means no
		// property object is returned.
		internalWriteToDB(p_dirEnt, p_versionNumber, p_propDef, l_setMe, null, null, null, null, null);
		return new BooleanDeadProperty(p_propDef, l_setMe, p_dirEnt, p_versionNumber);
		}

	/**
	 * RCS version tag of this file, registered with the class version cache.
	 */
	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/BooleanDeadProperty.java,v 42.3 2004/09/08 21:23:37 devuser2 Exp $");
	}
