/*
 * Constants for the default-versioning property: its namespace, its name and its two values "on"
 * and "off", with "off" as the default.
 */
package com.bridelin.fileSystem.feature;

import com.bridelin.fileSystem.properties.Namespace;

//INTERFACE: DefaultVersioningProperty
//------------------------------------------------------------------------------------

public interface DefaultVersioningProperty
   {
   /**
    * Looked up once, when the interface is initialized.
    */
   static final Namespace PROPERTY_NAMESPACE = Namespace.findBridelinNamespace();
   static final String PROPERTY_NAME = "default-versioning";

   static final String VALUE_ON = "on";
   static final String VALUE_OFF = "off";

   static final String DEFAULT_VALUE = VALUE_OFF;
   } // interface DefaultVersioningProperty
