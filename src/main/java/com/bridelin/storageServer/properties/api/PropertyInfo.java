package com.bridelin.storageServer.properties.api;

/**
 * The metadata defining a specific property, such as the property's unique
 * name and namespace name.
 */
public interface PropertyInfo
{



    /**
     * Returns the property's name.
     *
     * @return the property's name
     */
    public String getPropertyName();



    /**
     * Returns the XML namespace name for this property.
     *
     * @return the namespace name
     */
    public String getPropertyNamespaceName();



    /**
     * Returns the default value for this property.
     *
     * @return the default value
     */
    public String getDefaultValue();

}
