/*
 * Holds a dead property with a single Long value, kept at index 0 of the number array shared with
 * DeadProperty. internalCreateProp accepts a String or Long, writes it as a one-element array, and
 * builds the object. String updates from internalChangePropertyValue go through setLongValue. That
 * method checks write permission and skips the database when the value is unchanged.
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

public class LongDeadProperty extends DeadProperty implements LongProperty
{
   public String getValue()
   {
      // A null held value would make toString fail here.
      return getLongValue().toString();
   }


   public Long getLongValue()
   {
      // Only index 0 is read; the constructor and internalCreateProp always supply a one-element
      // array.
      return m_numberValue[0];
   }


   public void setLongValue(Long p_value, boolean p_checkPermissions) throws EntryLockedException, StorageServerException, PropertyWriteException, EntryWriteException
   {
      try {
         PropertyImpl.checkWritePermissions(p_checkPermissions, m_dirEnt, this);

         Long l_oldValue = getLongValue();
         // Treats two nulls or two equal Longs as unchanged. For example, an old value of 5 and a
         // new value of 5 return without a database write. The permission check above has already
         // run even for this no-op.
         if( l_oldValue == p_value || (l_oldValue != null && l_oldValue.equals(p_value)) ) // don't keep hitting the database if new value is the same as old value
            return;

         // Wraps the new value in a one-element array to match the layout the constructor reads
         // back at index 0.
         internalChangeDBValue( null, new Long[]{p_value}, null, null, null, null);

      } catch( InvalidRequestException l_ire ) {
         throw new StorageServerException("LongDeadProperty:79", l_ire, m_context);
      } catch( EntryConditionsException l_ece ) {
         throw new StorageServerException("LongDeadProperty:81", l_ece, m_context);
      }
   }


   protected LongDeadProperty(DeadPropertyDefinition p_def, Long[] p_numberValue, DirectoryEntry p_dirent, int p_versionNumber)
   {
      super(p_def, null, p_numberValue, null, null, null, null, p_dirent, p_versionNumber);
   }



   protected void internalChangePropertyValue(String p_value, String p_valueLang, HashSet p_valueNamespaces) throws EntryLockedException, StorageServerException, PropertyWriteException, InvalidRequestException, PropertyValueFormatException, EntryWriteException
   {
      try {
         // Long.valueOf accepts an optional sign and digits only. For example, "-42" works, while
         // " 42" or "4.2" becomes PropertyValueFormatException.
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
         // A String is parsed and a Long is used as is. Any other type, including null, gets the
         // :64 message, and an unparseable string gets the :71 message from the catch below.
         if (p_propValue instanceof String) {
            l_value = Long.valueOf((String)p_propValue);
         } else if (p_propValue instanceof Long) {
            l_value = (Long) p_propValue;
         } else {
            throw new PropertyValueFormatException("LongDeadProperty:64", p_dirEnt.getContext());
         }

         Long[] l_setMe = {l_value};

         // Written to the database before the object is built, so a write failure leaves no
         // object.
         DeadProperty.internalWriteToDB(p_dirEnt, p_versionNumber, p_propDef, null, l_setMe, null, null, null, null);
         return new LongDeadProperty(p_propDef, l_setMe, p_dirEnt, p_versionNumber);
      } catch( NumberFormatException l_nfe ) {
         throw new PropertyValueFormatException("LongDeadProperty:71", p_dirEnt.getContext());
      }
   }


   private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/LongDeadProperty.java,v 42.3 2004/09/08 21:23:37 devuser Exp $");
}
