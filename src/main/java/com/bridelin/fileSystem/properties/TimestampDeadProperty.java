/*
 * Holds a single-valued timestamp dead property as a one-element Timestamp array whose element may
 * be null. Input arrives as a Timestamp or as text parsed first as a JDBC timestamp and then as
 * ISO 8601. internalCreateProp writes it through DeadProperty.internalWriteToDB, while
 * internalChangePropertyValue parses and hands off to setTimestampValue, which checks write
 * permission and rewrites only when the value differs. getValue renders the timestamp in ISO 8601,
 * or as an empty string when it is null.
 */
package com.bridelin.fileSystem.properties;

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
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.HashSet;

/**
 * This is the dead property implementation of timestamp properties.
 */
public class TimestampDeadProperty extends DeadProperty implements TimestampProperty
{
	public String getValue()
	{
		// A null timestamp yields "" instead of a formatted date.
		return (getTimestampValue() == null) ? "" : ServletUtil.formatDateToISO8601(getTimestampValue());
	}

	public Timestamp getTimestampValue()
	{
		return m_dateValue[0];
	}

	public void setTimestampValue(Timestamp p_value, boolean p_checkPermissions) throws EntryLockedException, StorageServerException, PropertyWriteException, EntryWriteException
	{
		try
		{
			Timestamp l_value = null;
			// The input is cloned so that later changes to the caller's Timestamp object don't
			// reach the stored value; null stays null.
			if (p_value != null)
				l_value = (Timestamp) p_value.clone();

			PropertyImpl.checkWritePermissions(p_checkPermissions, m_dirEnt, this);
			Timestamp l_oldValue = getTimestampValue();

			// A write happens when the stored value is null, even if the new one is null too, or
			// when it differs from the input; an equal value skips the database.
			if (l_oldValue == null || !l_oldValue.equals(p_value))
				internalChangeDBValue(null, null, new Timestamp[] { l_value }, null, null, null);
		}
		catch (InvalidRequestException l_ire)
		{
			throw new StorageServerException("TimestampDeadProperty:79", l_ire, m_context);
		}
		catch (EntryConditionsException l_ece)
		{
			throw new StorageServerException("TimestampDeadProperty:81", l_ece, m_context);
		}
	}

	/* end public methods */

	protected TimestampDeadProperty(DeadPropertyDefinition p_def, Timestamp[] p_dateValue, DirectoryEntry p_dirent, int p_versionNumber)
	{
		super(p_def, null, null, p_dateValue, null, null, null, p_dirent, p_versionNumber);
	}

	protected void internalChangePropertyValue(String p_value, String p_valueLang, HashSet p_valueNamespaces) throws EntryLockedException, StorageServerException, PropertyWriteException, InvalidRequestException, PropertyValueFormatException, EntryWriteException
	{
		try
		{
			// Tries the JDBC form first; an IllegalArgumentException sends the trimmed text to the
			// ISO 8601 converter, and a NumberFormatException there becomes
			// PropertyValueFormatException; the permission check is on.
			Timestamp l_value = Timestamp.valueOf(p_value);
			setTimestampValue(l_value, true);
		}
		catch(IllegalArgumentException l_iae)
		{
			try
			{
				Timestamp l_value = WebdavUtil.convertISO8601ToTimeStamp(p_value.trim());
				setTimestampValue(l_value, true);
			}
			catch(NumberFormatException l_nfe)
			{
				throw new PropertyValueFormatException(p_value + " not a Date", m_dirEnt.getContext());
			}
		}
	}

	protected static DeadProperty internalCreateProp(DirectoryEntry p_dirEnt, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue) throws PropertyInvalidException, StorageServerException, InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException
	{
		// The outer handler turns any IllegalArgumentException that escapes the inner parse
		// handlers into a format error.
		try
		{
			Timestamp l_value = null;
			if (p_propValue instanceof String)
			{
				try
				{
					l_value = Timestamp.valueOf( (String) p_propValue);
				}
				catch(IllegalArgumentException l_iae)
				{
					try
					{
						l_value = WebdavUtil.convertISO8601ToTimeStamp(((String) p_propValue).trim());
					}
					catch(NumberFormatException l_nfe)
					{
						throw new PropertyValueFormatException( ((String) p_propValue) + " not a Date", p_dirEnt.getContext());
					}
				}
			}
			else if (p_propValue instanceof Timestamp)
			{
				// Cloned so the stored value is independent of the caller's object.
				if (p_propValue != null)
					l_value = (Timestamp) ((Timestamp) p_propValue).clone();
			}
			else
			{
				throw new PropertyValueFormatException("LongDeadProperty:64", p_dirEnt.getContext());
			}
			// Wrapped as a one-element array in the third slot, matching the constructor's super
			// call.
			Timestamp[] l_setMe = new Timestamp[] {l_value};
			DeadProperty.internalWriteToDB(p_dirEnt, p_versionNumber, p_propDef, null, null, l_setMe, null, null, null);
			return new TimestampDeadProperty(p_propDef, l_setMe, p_dirEnt, p_versionNumber);
		}
		catch(IllegalArgumentException l_nfe)
		{
			throw new PropertyValueFormatException("LongDeadProperty:71", p_dirEnt.getContext());
		}

	}


	/**
	 * Registers this class's version header with ClassVersionCache when the class is loaded.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/TimestampDeadProperty.java,v 42.7 2004/09/08 21:23:37 asmith Exp $");
}
