package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.webdav.WebdavResource;

/**
 * Base class for boolean WebDAV or Bridelin properties.
 */
public abstract class BooleanProperty extends WebdavPropertyImpl
{
   /**
    * WebDAV values use "1"/"0", while database storage uses "Y"/"N". The two pairs must not be
    * swapped.
    */
   public static final String TRUE = "1";
   public static final String FALSE = "0";

   //the db storage of boolean bridelin property is different
   public static final String DB_TRUE = "Y";
   public static final String DB_FALSE = "N";

   /**
    * Return the boolean value for the string value passed in
    *
    * @param p_value  DAV or Bridelin Property values are stored as 1 or 0, this is the string to convert
    * @return         Java boolean matching the 1/0 string passed in
    * @throws InternalException       an unexpected string was passed in
    */
   public static boolean getBooleanValue (String p_value) throws InternalException
   {
      // Only the exact strings "1" and "0" are accepted. "true", " 1" and "" all throw
      // InternalException, and null throws NullPointerException.
      if (p_value.equals(TRUE))
      {
         return true;
      }
      else if (p_value.equals(FALSE))
      {
         return false;
      }
      else
      {
         //it's unexpected to get anything else here, internal error
         throw new InternalException("BooleanProperty:143");
      }
   }

   protected BooleanProperty(PropertyDefinitionImpl p_propDef, WebdavResource p_resource)
   {
      super(p_propDef, p_resource);
   }

   private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/BooleanProperty.java,v 1.1 2004/04/30 23:41:38 devone Exp $");
}
