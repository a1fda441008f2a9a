/*
 * Holds a dead property whose value is an array of Long, stored through the shared DeadProperty
 * number slot. Values arrive as Long[] or as a string that parseStringInput splits under the
 * "long" type. Either form is turned into a Long[], written to the database, and then held in
 * m_numberValue. getValue turns the array back into XML with one element per entry. Changes go
 * through internalSetLongValues, which checks write permission and then rewrites the database
 * value.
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
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.PropertyInvalidException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.util.WebdavUtil;

import java.util.HashSet;

public class LongArrayDeadProperty extends ArrayDeadProperty implements LongArrayProperty
{
   public String getArrayDelimiter()
   {
      return ARRAY_DELIMITER;
   }

   public int getArraySize()
   {
      // Reports the length of the held array, so an empty array gives 0.
      return m_numberValue.length;
   }


   // builds the value as one XML element per array entry
   public String getValue()
   {
      StringBuffer l_return = new StringBuffer();

      // Entries are concatenated with no separator, and each element repeats the XML Schema
      // namespace declaration. For example, {3, 7} gives two XS:long elements holding 3 and 7; an
      // empty array gives "".
      for(int i = 0; i < m_numberValue.length; i++) {
         l_return.append("<");
         l_return.append(ARRAY_DELIMITER);
         l_return.append(" ");
         l_return.append(WebdavUtil.getNamespaceDeclaration(Namespace.findXmlSchemaNamespace()));
         l_return.append(">");
         l_return.append(m_numberValue[i]);
         l_return.append("</");
         l_return.append(ARRAY_DELIMITER);
         l_return.append(">");
      }

      return l_return.toString();
   }


   public Long[] getLongValues()
   {
      // Returns the held array itself, so changing its elements changes this object's in-memory
      // value without any database write.
      return m_numberValue;
   }

   public void setLongValues(Long[] p_value, boolean p_checkPermissions) throws EntryLockedException, StorageServerException, PropertyWriteException, EntryWriteException
   {
      // Passes the array through copyLongArray before storing, and keeps the caller's
      // permission-check flag.
      internalSetLongValues(DeadProperty.copyLongArray(p_value), p_checkPermissions);
   }


   protected LongArrayDeadProperty(DeadPropertyDefinition p_def, Long[] p_numberValue, DirectoryEntry p_dirent, int p_versionNumber)
   {
      // Passes the array in the number-value position and nulls in every other value position,
      // matching the internalWriteToDB call in internalCreateProp.
      super(p_def, null, p_numberValue, null, null, null, null, p_dirent, p_versionNumber);
   }



   protected void internalChangePropertyValue(String p_value, String p_valueLang, HashSet p_valueNamespaces) throws EntryLockedException, StorageServerException, PropertyWriteException, InvalidRequestException, PropertyValueFormatException, EntryWriteException
   {
      try {
         // Either a parse failure here or a non-numeric entry in createLongFromString becomes the
         // same PropertyValueFormatException. This path always requests the permission check.
         String[] l_value = ArrayDeadProperty.parseStringInput(p_value, "long");
         internalSetLongValues(createLongFromString(l_value), true);
         return;
      } catch( InternalException l_ie ) {
         throw new PropertyValueFormatException(p_value + " not a Long array", m_dirEnt.getContext());
      }
   }


   protected static DeadProperty internalCreateProp(DirectoryEntry p_dirEnt, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue) throws PropertyInvalidException, StorageServerException, InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException
   {
      Long[] l_setMe = null;

      // A Long[] is copied and a String is parsed; any other type, including null, is rejected
      // before anything is written.
      if( p_propValue instanceof Long[] ) {
         l_setMe = DeadProperty.copyLongArray((Long[]) p_propValue);
      } else if( p_propValue instanceof String) {

         try {
            String[] l_value = ArrayDeadProperty.parseStringInput((String) p_propValue, "long");
            l_setMe = createLongFromString(l_value);
         } catch( InternalException l_ie ) {
            throw new PropertyValueFormatException("LongArrayDeadProperty:131", p_dirEnt.getContext());
         }

      } else {
         throw new PropertyValueFormatException("LongArrayDeadProperty:133", p_dirEnt.getContext());
      }

      // The database write happens before the object is built, so a failed write throws and no
      // property object is returned.
      DeadProperty.internalWriteToDB(p_dirEnt, p_versionNumber, p_propDef, null, l_setMe, null, null, null, null);
      return new LongArrayDeadProperty(p_propDef, l_setMe, p_dirEnt, p_versionNumber);
   }


   /**
    * Used both as the XML element name in getValue and as the value returned by getArrayDelimiter.
    */
   protected static String ARRAY_DELIMITER = "XS:long";


   private void internalSetLongValues(Long[] p_value, boolean p_checkPermissions) throws EntryLockedException, StorageServerException, PropertyWriteException, EntryWriteException
   {
      try {
         // Write permission is checked first, so a caller without permission never reaches the
         // database. Unlike the single-Long property, there is no same-value shortcut, and every
         // call rewrites the value.
         PropertyImpl.checkWritePermissions(p_checkPermissions, m_dirEnt, this);

         internalChangeDBValue( null, p_value, null, null, null, null);

      } catch( InvalidRequestException l_ire ) {
         // Request and condition failures from the permission check or the update are rethrown as
         // StorageServerException with the original as cause.
         throw new StorageServerException("LongArrayDeadProperty:79", l_ire, m_context);
      } catch( EntryConditionsException l_ece ) {
         throw new StorageServerException("LongArrayDeadProperty:81", l_ece, m_context);
      }
   }


   private static Long[] createLongFromString(String[] p_value) throws InternalException
   {
      Long[] l_return = new Long[p_value.length];
      // Stops at the first entry that does not parse. For example, {"1", "x"} fails on index 1,
      // and no partial array is returned.
      for( int i=0; i < p_value.length; i++ ) {
         try {
           l_return[i] = Long.valueOf(p_value[i]);
         } catch( NumberFormatException l_nfe ) {
            throw new InternalException("LongArrayDeadProperty:186");
         }
      }

      return l_return;
   }


   private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/LongArrayDeadProperty.java,v 42.8 2004/09/08 21:23:37 devuser Exp $");
}
