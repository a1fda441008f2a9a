package com.bridelin.storageServer.properties.api;

/**
 * Contains the metadata defining a specific property used by the PropertyAPI.
 */
public class PropertyInfos
{

   /**
    * The Default Access Logging info.
    */
   public static final BooleanPropertyInfo DEFAULT_ACCESS_LOGGING = new ApiBooleanPropertyInfo("http://www.bridelin.com/namespaces/StorageServer",
      "default-access-logging",
      BooleanPropertyInfo.FALSE,
      true,
      true,
      true);

   /**
    * The Default Access Logging Writeable info.
    */
   public static final BooleanPropertyInfo DEFAULT_ACCESS_LOGGING_WRITEABLE = new ApiBooleanPropertyInfo("http://www.bridelin.com/namespaces/StorageServer",
      "default-access-logging-writeable",
      BooleanPropertyInfo.TRUE,
      true,
      true,
      true);

   /**
    * The Default Versioning info.
    */
   public static final BooleanPropertyInfo DEFAULT_VERSIONING = new ApiBooleanPropertyInfo("http://www.bridelin.com/namespaces/StorageServer",
      "default-versioning",
      BooleanPropertyInfo.FALSE,
      true,
      true,
      true);

   /**
    * The Default Versioning Writeable info.
    */
   public static final BooleanPropertyInfo DEFAULT_VERSIONING_WRITEABLE = new ApiBooleanPropertyInfo("http://www.bridelin.com/namespaces/StorageServer",
      "default-versioning-writeable",
      BooleanPropertyInfo.TRUE,
      true,
      true,
      true);



   /**
    * Returns whether a property is an API property.
    *
    * @param p_property the property to check
    * @return <code>true</code> if the property is an API property;
    *         <code>false</code> otherwise
    */
   public static boolean isAPIProperty(Property p_property)
   {
      // Throws NullPointerException if p_property is null or if its namespace name is null.
      String l_propNamespace = p_property.getNamespaceName();
      String l_propName = p_property.getName();
      // && binds tighter than ||, so each namespace is tested together with its own name. All four
      // infos share one namespace, so a property in that namespace named "default-quota" gives
      // false. The result is true only for these four name pairs.
      return (l_propNamespace.equals(DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName())
             && l_propName.equals(DEFAULT_ACCESS_LOGGING.getPropertyName())
		   || l_propNamespace.equals(DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName())
             && l_propName.equals(DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName())
             || l_propNamespace.equals(DEFAULT_VERSIONING.getPropertyNamespaceName())
             && l_propName.equals(DEFAULT_VERSIONING.getPropertyName())
             || l_propNamespace.equals(DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName())
             && l_propName.equals(DEFAULT_VERSIONING_WRITEABLE.getPropertyName()));
   }



   /**
    * Constructor.
    */
   private PropertyInfos()
   {
      // Private so the class cannot be instantiated. It only holds the shared info constants and
      // the static check.
      super();
   }






   /**
    * Contains the metadata defining a specific property, such as the property's unique
    * name and namespace name.
    */
   private static class ApiPropertyInfo
      implements PropertyInfo
   {



      /**
       * These fields are set once in the constructor and have no setters. Each info is therefore
       * fixed after construction, which matters because the instances are shared as static
       * constants.
       */
      private String m_propertyName;
      private String m_propertyNamespaceName;
      private int m_datatype;
      private String m_defaultValue;
      private boolean m_isVersioned;
      private boolean m_isReadableProperty;
      private boolean m_isWriteableProperty;
      private boolean m_isCaseSensitive;



      /**
       * Constructor.
       *
       * @param p_propertyNamespaceName is the XML namespace name for the property
       * @param p_propertyName is the property's name
       * @param p_datatype is the property's datatype
       * @param p_defaultValue is the property's default value
       * @param p_isVersioned is whether the property is part of the
       * 	        node's revision history
       * @param p_isReadableProperty is whether the property is readable using the property APIs
       * @param p_isWriteableProperty is whether the property is writeable using the property APIs
       */
      public ApiPropertyInfo(String p_propertyNamespaceName,
                                String p_propertyName,
                                int p_datatype,
                                String p_defaultValue,
                                boolean p_isVersioned,
                                boolean p_isReadableProperty,
                                boolean p_isWriteableProperty,
                                boolean p_isCaseSensitive)
      {
         m_propertyName = p_propertyName;
         m_propertyNamespaceName = p_propertyNamespaceName;
         m_datatype = p_datatype;
         m_defaultValue = p_defaultValue;
         m_isVersioned = p_isVersioned;
         m_isReadableProperty = p_isReadableProperty;
         m_isWriteableProperty = p_isWriteableProperty;
         m_isCaseSensitive = p_isCaseSensitive;
      }



      /**
       * Returns the property's name.
       *
       * @return the property's name
       */
      public String getPropertyName()
      {
         return m_propertyName;
      }



      /**
       * Returns the XML namespace name for this property.
       *
       * @return the namespace name
       */
      public String getPropertyNamespaceName()
      {
         return m_propertyNamespaceName;
      }



      /**
       * Returns the default value for this property.
       *
       * @return the default value
       */
      public String getDefaultValue()
      {
         return m_defaultValue;
      }

   }

   
   
   
   /**
    * Contains the metadata defining a specific property of Boolean datatype, such as
    * the property's unique name and namespace name.
    */
   private static class ApiBooleanPropertyInfo
      extends ApiPropertyInfo
      implements BooleanPropertyInfo
   {



      /**
       * Constructor.
       *
       * @param p_propertyNamespaceName is the XML namespace name for the property
       * @param p_propertyName is the property's name
       * @param p_defaultValue is the property's default value
       * @param p_isVersioned is whether the property is part of the
       * 	        node's revision history
       * @param p_isReadableProperty is whether the property is readable using the property APIs
       * @param p_isWriteableProperty is whether the property is writeable using the property APIs
       */
      public ApiBooleanPropertyInfo(String p_propertyNamespaceName,
                                String p_propertyName,
                                String p_defaultValue,
                                boolean p_isVersioned,
                                boolean p_isReadableProperty,
                                boolean p_isWriteableProperty)
      {
         // Datatype is always DATATYPE_BOOLEAN and case sensitivity always false; subclass callers
         // cannot choose either. All four constants above pass true for versioned, readable and
         // writeable.
         super(p_propertyNamespaceName,
                  p_propertyName,
                  PropertyDefinition.DATATYPE_BOOLEAN,
                  p_defaultValue,
                  p_isVersioned,
                  p_isReadableProperty,
                  p_isWriteableProperty,
                  false);
      }

   }

}
