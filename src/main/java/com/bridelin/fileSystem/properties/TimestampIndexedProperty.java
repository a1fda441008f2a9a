/*
 * Holds an indexed dead property whose value is a java.sql.Timestamp or null. Text input is parsed
 * first by Timestamp.valueOf, and then as ISO-8601 if that fails. Timestamp input is cloned before
 * it is stored. internalCreateProp writes the value to the database and then builds the object.
 * setTimestampValue checks write permission and writes only when the value actually changes.
 * getValue always renders the stored value back in ISO-8601.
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

public class TimestampIndexedProperty extends IndexedDeadProperty implements TimestampProperty
{
    public String getValue()
    {
		// The text value is always in ISO-8601 form, whichever format the value was set from; a
		// null value gives an empty string.
		return (getTimestampValue() == null) ? "" : ServletUtil.formatDateToISO8601(getTimestampValue());
    }
    
    public Timestamp getTimestampValue()
    {
        return (Timestamp)m_value;
    }
    
    /**
     * The argument is cloned before anything else, so later changes the caller makes to p_value
     * cannot reach the stored value. InvalidRequestException and EntryConditionsException from the
     * permission check or the database write are wrapped in StorageServerException with m_context.
     */
    public void setTimestampValue(Timestamp p_value, boolean p_checkPermissions)
        throws EntryLockedException, StorageServerException, PropertyWriteException, EntryWriteException
    {
        try {
            Timestamp l_value = null;
            if (p_value != null) {
                l_value = (Timestamp)p_value.clone();
            }

            // Permission is checked before the comparison, so a caller without write permission
            // fails even when the value would not change.
            PropertyImpl.checkWritePermissions(p_checkPermissions, m_dirEnt, this);

            Timestamp l_oldValue = getTimestampValue();
            // Null-aware comparison: null to null writes nothing, and null to a value writes.
            // Equal timestamps, such as 2004-07-04 16:41:33.0 against the same instant, also skip
            // internalChangeDBValue.
            if (l_oldValue == null ? p_value != null : !l_oldValue.equals(p_value)) {
                internalChangeDBValue(l_value);
            }
        } catch (InvalidRequestException l_ire) {
            throw new StorageServerException("TimestampIndexedProperty:79", l_ire, m_context);
        } catch (EntryConditionsException l_ece) {
            throw new StorageServerException("TimestampIndexedProperty:81", l_ece, m_context);
        }
    }

    protected TimestampIndexedProperty(DeadPropertyDefinition p_def, Object p_dateValue, DirectoryEntry p_dirent, int p_versionNumber)
    {
        super(p_def, p_dateValue, p_dirent, p_versionNumber);
    }

    /**
     * p_valueLang and p_valueNamespaces are ignored, because only the parsed Timestamp is kept.
     * Both parse paths call setTimestampValue with permission checking forced on.
     */
    protected void internalChangePropertyValue(String p_value, String p_valueLang, HashSet p_valueNamespaces)
        throws EntryLockedException, StorageServerException, PropertyWriteException, com.bridelin.storageServer.api.InvalidRequestException, PropertyValueFormatException, EntryWriteException
    {
        // falls back to ISO-8601 date parsing
        try {
            // Timestamp.valueOf takes only the JDBC escape form, such as "2004-07-04 16:41:33". A
            // value such as "2004-07-04T16:41:33Z" throws IllegalArgumentException and moves on to
            // the ISO-8601 parser.
            Timestamp l_value = Timestamp.valueOf(p_value);
            setTimestampValue(l_value, true);
        } catch (IllegalArgumentException l_iae) {
            try {
                Timestamp l_value = WebdavUtil.convertISO8601ToTimeStamp(p_value.trim());
                setTimestampValue(l_value, true);
            } catch (NumberFormatException l_nfe) {
                // Only NumberFormatException from the ISO-8601 parser becomes a format error
                // carrying the rejected text. Other exceptions propagate unchanged.
                throw new PropertyValueFormatException(p_value + " not a Date", m_dirEnt.getContext());
            }
        }
    }

    /**
     * Accepts a String, parsed the same way as internalChangePropertyValue, or a Timestamp.
     * Anything else, including null because instanceof is false for null, is rejected.
     */
    protected static DeadProperty internalCreateProp(DirectoryEntry p_dirEnt, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue)
        throws PropertyInvalidException, StorageServerException, InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException
    {
        try {
            Timestamp l_value = null;
            if (p_propValue instanceof String) {
                // falls back to ISO-8601 date parsing
                try {
                    l_value = Timestamp.valueOf((String)p_propValue);
                } catch (IllegalArgumentException l_iae) {
                    try {
                        l_value = WebdavUtil.convertISO8601ToTimeStamp(((String)p_propValue).trim());
                    } catch (NumberFormatException l_nfe) {
                        throw new PropertyValueFormatException(p_propValue + " not a Date", p_dirEnt.getContext());
                    }
                }
            } else if (p_propValue instanceof Timestamp) {
                if (p_propValue != null) {
                    l_value = (Timestamp)((Timestamp)p_propValue).clone();
                }
            } else {
                throw new PropertyValueFormatException("TimestampIndexedProperty:64", p_dirEnt.getContext());
            }
            // The row is written before the object is constructed, so a failed write never yields
            // a property object.
            IndexedDeadProperty.internalWriteToDB(p_dirEnt, p_versionNumber, p_propDef, l_value);
            return new TimestampIndexedProperty(p_propDef, l_value, p_dirEnt, p_versionNumber);
        } catch (IllegalArgumentException l_nfe) {
            throw new PropertyValueFormatException("TimestampIndexedProperty:71", p_dirEnt.getContext());
        }
    }

   // registers the class version with the version cache
   private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/TimestampIndexedProperty.java,v 42.5 2004/07/04 16:41:33 jdoe Exp $");
}
