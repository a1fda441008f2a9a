package com.bridelin.storageServer.admin.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * This class represents a parameter to the Bridelin WebFile
 * system.  It can either be server-wide (set globally) or
 * document-store specific.
 */
abstract public class Parameter
{
    /**
     * Returns true if the parameter is a global, instance-wide
     * parameter, or else returns false if it is document-store 
     * specific.
     * @return true if the parameter is a global, instance-wide
     * parameter, or else returns false if it is document-store 
     * specific.
     */
    abstract public boolean isGlobal();

    /**
     * Returns the name of the parameter
     * @return the name of the parameter
     */
    abstract public String getName();

   /**
    * Returns the parameter value.
    * @return the parameter value
    */
   abstract public String getValue();
   
   /**
    * Returns true if the value this object holds is currently
    * inherited from the global value, or else returns false
    * if this value is the value that is used for the parameter
    * value for the document store under which this parameter appears.
    * 
    * @return true if the value this object holds is currently
    * inherited from the global value.
    */
   abstract public boolean isInherited();
   
   /**
    * Sets whether or not this parameter value will inherit from the
    * global parameter value.
    * @param inherit true if this parameter's value will inherit from the global value.
    * @param p_context the Context to use
    * @throws BridelinException 
    */
   abstract public void setInherited(boolean inherit, Context p_context)
       throws BridelinException;
   
   /**
    * Sets the parameter value.
    * 
    * @param newValue the new value.
    * @param p_context the Context to use
    * @throws NumberFormatException
    * @throws BridelinException 
    */
   abstract public void setParameterValue(String newValue, Context p_context)
      throws NumberFormatException, BridelinException;
   
   /**
    * Returns the parameter's default value.
    * @return the parameter's default value.
    */
   abstract public String getDefaultValue();
   
   /**
    * Returns true if p_obj is equal to this object.
    * @param p_obj the other object
    * @return true if p_obj is equal to this object.
    */
   abstract public boolean equals(Object p_obj);
   
   /**
    * Returns the hash code for this object.
    * @return the hash code for this object.
    */
   abstract public int hashCode();
   
   /**
    * Returns true if the value associated with this parameter
    * should be hidden when it is shown on the screen.
    * 
    * @return true if the value associated with this parameter
    * should be hidden when it is shown on the screen.
    */
   abstract public boolean isValueHidden();
   
   /**
    * This is protected so only subclasses can create instances. A subclass must supply every
    * abstract method, and its equals and hashCode must agree with each other.
    */
   protected Parameter()
   {
       //empty constructor
   }
   
   /**
    * Registers this class's version string with ClassVersionCache when the class loads. The field
    * itself is never read.
    */
   private static final String RCSVersion =
      ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/api/Parameter.java,v 42.3 2004/07/21 23:10:34 devtwo Exp $");


}
