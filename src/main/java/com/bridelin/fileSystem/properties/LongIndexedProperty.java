/*
 * Holds a Long property stored in an indexed column. The value is kept as m_value in
 * IndexedDeadProperty rather than in a number array. Creation parses or accepts the value, writes
 * it through IndexedDeadProperty.internalWriteToDB, and builds the object. String updates route
 * through setLongValue, which checks permission, skips unchanged values and calls
 * internalChangeDBValue with the single Long.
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
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.PropertyInvalidException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;

import java.util.HashSet;

public class LongIndexedProperty extends IndexedDeadProperty implements LongProperty
{
   public String getValue()
   {
      return getLongValue().toString();
   }


   public Long getLongValue()
   {
      // m_value is stored as Object, and this cast assumes it was set to a Long by the constructor
      // or internalCreateProp.
      return (Long) m_value;
   }


   public void setLongValue(Long p_value, boolean p_checkPermissions) throws EntryLockedException, StorageServerException, PropertyWriteException, EntryWriteException
   {
      try {
         PropertyImpl.checkWritePermissions(p_checkPermissions, m_dirEnt, this);

         Long l_oldValue = getLongValue();
         // Compares by value on the old Long. For example, an old value of 10 and a new value of
         // 10 return without a database write; permission has already been checked by this point.
         if (l_oldValue.equals(p_value))
            return;   // don't keep hitting the database if new value is the same as old value

         // Passes the Long directly, not wrapped in an array, because the indexed base class
         // stores a single value.
         internalChangeDBValue(p_value);

      } catch( InvalidRequestException l_ire ) {
         throw new StorageServerException("LongIndexedProperty:79", l_ire, m_context);
      } catch( EntryConditionsException l_ece ) {
         throw new StorageServerException("LongIndexedProperty:81", l_ece, m_context);
      }
   }


   protected LongIndexedProperty(DeadPropertyDefinition p_def, Object p_value, DirectoryEntry p_dirent, int p_versionNumber)
   {
      super(p_def, p_value, p_dirent, p_versionNumber);
   }



   protected void internalChangePropertyValue(String p_value, String p_valueLang, HashSet p_valueNamespaces) throws EntryLockedException, StorageServerException, PropertyWriteException, InvalidRequestException, PropertyValueFormatException, EntryWriteException
   {
      try {
         // Non-numeric input, such as "abc", becomes PropertyValueFormatException instead of
         // reaching the database.
         Long l_value = Long.valueOf(p_value);
         setLongValue(l_value, true);
         return;

      } catch( NumberFormatException l_nfe ) {
         throw new PropertyValueFormatException(p_value + " not a long", m_dirEnt.getContext());
      }
   }


   protected static DeadProperty internalCreateProp(DirectoryEntry p_dirEnt, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue) throws PropertyInvalidException, StorageServerException, InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException
   {
      try {
         Long l_value = null;
         // A String is parsed and a Long is used as is. Any other type, including null, is
         // rejected with the :64 message; a failed parse reaches the catch and gets :71.
         if (p_propValue instanceof String) {
            l_value = Long.valueOf((String)p_propValue);
         } else if (p_propValue instanceof Long) {
            l_value = (Long) p_propValue;
         } else {
            throw new PropertyValueFormatException("LongIndexedProperty:64", p_dirEnt.getContext());
         }

         // The indexed write runs before construction, so the returned object only exists once the
         // value is stored.
         IndexedDeadProperty.internalWriteToDB(p_dirEnt, p_versionNumber, p_propDef, l_value);
      return new LongIndexedProperty(p_propDef, l_value, p_dirEnt, p_versionNumber);

      } catch( NumberFormatException l_nfe ) {
         throw new PropertyValueFormatException("LongIndexedProperty:71", p_dirEnt.getContext());
      }
   }


   private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/LongIndexedProperty.java,v 42.2 2004/05/29 15:45:08 devuser Exp $");
}
