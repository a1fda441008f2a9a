package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.webdav.FileResource;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Vector;

/**
 * The property class for the Bridelin Access Logging property.
 *
 * @see com.bridelin.webdav.FileResource
 * @see com.bridelin.fileSystem.properties.PropertyDefinitionImpl
 */
public class AccessLoggingProperty extends BooleanProperty
{
   /**
    * Access Logging property definition.
    *
    * @see com.bridelin.fileSystem.properties.PropertyDefinitionImpl
    * @see com.bridelin.fileSystem.properties.PropertyID
    */
   public static final PropertyDefinitionImpl ACCESS_LOGGING = new AccessLoggingDefinition();

   /**
    * Default value for this property.
    *
    * @see #internalSetPropertyValue(String, String, HashSet)
    */
   public static final boolean DEFAULT_VALUE = false;

   /**
    * Instantiates a new Access Logging property for the given resource.
    *
    * @param p_resource resource this property is for
    */
   public AccessLoggingProperty(FileResource p_resource)
   {
      // Every instance shares the single ACCESS_LOGGING definition; only the resource differs.
      super(ACCESS_LOGGING, p_resource);
   }

   /**
    * The value of this property.
    *
    * @return The value, returned as a string of boolean
    */
   public String getValue()
   {
      // The value comes from the resource's current access-logging state, not from a stored
      // property value, so it is reported as the "1"/"0" TRUE/FALSE strings.
      return (((FileResource)m_resource).isAccessLoggingEnabled()) ? TRUE : FALSE;
   }

   /**
    * Set the boolean value of this property.
    *
    * @param p_value Value being set for this property
    */
   protected void internalSetPropertyValue(String p_value, String p_valueLanguage,
      HashSet p_valueNamespaces)
      throws EntryLockedException, StorageServerException, PropertyWriteException,
         InvalidRequestException, EntryConditionsException
   {
      // Only the exact string "1" turns logging on; "0", "true" or any other text turns it off. A
      // null value throws NullPointerException.
      try
      {
         ((FileResource)m_resource).setAccessLogging(p_value.equals("1"));
      }
      catch (EntryPermissionDeniedException l_epde)
      {
         // A permission failure is reported to the caller as a PropertyWriteException on this
         // property. Other storage exceptions pass through unchanged.
         throw new PropertyWriteException(this, m_resource.getContext());
      }
   }

   //////
   ////// property definition
   //////

   /**
    * Property definition for the Access Logging boolean property.
    *
    * @see com.bridelin.fileSystem.properties.PropertyDefinitionImpl
    * @see com.bridelin.fileSystem.properties.PropertyID
    */
   private static class AccessLoggingDefinition extends PropertyDefinitionImpl
   {
      /**
       * Instantiate a new property definition for the Access Logging property.
       */
      public AccessLoggingDefinition()
      {
         // The two true flags mark the value as computed by the server and protected, so it cannot
         // be written directly as a stored property.
         super(new PropertyID(Namespace.findBridelinNamespace(),
            "accesslogging"), 1,
            true, true,  //property is calculated by the server and protected from direct modification
            false);  //property does not accept modifiers
      }

      /**
       * Sorting uses the file-only ordering keyed by this property's ID.
       */
      public void orderBySql(DaslSql p_daslSql, StringBuffer p_from,
                             StringBuffer p_where, StringBuffer p_orderBy, boolean p_isCaseless,
                             Vector p_whereBinds)
         throws ParseException, InternalException
      {
         p_daslSql.webdavPropertyFileOnlyOrderBySql(p_from, p_where, p_orderBy,
            p_isCaseless, p_whereBinds, getPropertyID());
      }

      public void whereSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where,
            StringBuffer p_orderBy,  Vector p_whereBinds, String p_value, int p_operator,
            boolean p_isCaseSensitive, boolean p_isNot)
         throws ParseException, InternalException
      {
         // Searches go through the boolean comparison path, so query values are matched as boolean
         // property values.
         p_daslSql.webdavPropertyBooleanWhereSql(p_from, p_where, p_orderBy, p_whereBinds,
            p_value, p_operator, p_isCaseSensitive, DaslSql.DEFINED_FILES_ONLY, getPropertyID(), p_isNot);
      }
   }

   private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/AccessLoggingProperty.java,v 1.9 2004/09/14 19:33:22 devone Exp $");
}
