package com.bridelin.storageServer.properties.api;

/**
 * The metadata defining a specific property of datatype Boolean, such as the property's unique
 * name and namespace name, or default value.
 */
public interface BooleanPropertyInfo
	extends PropertyInfo
{

	/**
	 * Same lowercase text as the BooleanProperty constants. PropertyInfos passes these as default
	 * values.
	 */
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	
}
