/*
 * Constants for the default-versioning-writeable property: its namespace, its name and its values
 * "true" and "false". The default "true" agrees with the policy listeners, which treat a missing
 * property as writeable.
 */
package com.bridelin.fileSystem.feature;

import com.bridelin.fileSystem.properties.Namespace;

//INTERFACE: DefaultVersioningWriteableProperty
//------------------------------------------------------------------------------------

public interface DefaultVersioningWriteableProperty
   {
   static final Namespace PROPERTY_NAMESPACE = Namespace.findBridelinNamespace();
   static final String PROPERTY_NAME = "default-versioning-writeable";

   static final String VALUE_FALSE = "false";
   static final String VALUE_TRUE = "true";

   static final String DEFAULT_VALUE = VALUE_TRUE;
   } // interface DefaultVersioningWriteableProperty
