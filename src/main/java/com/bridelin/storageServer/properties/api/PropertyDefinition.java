package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * A property definition represents the metadata about a given property. This interface
 * defines the methods to get the properties of a property definition. (Actually, it
 * defines the methods to get the properties of the properties of a property definition.)
 * <p>
 * Some of the properties of a property definition indicate whether they are
 * versionable (whether it is part of the revision history of a file), readable
 * and writeable via the property APIs, XML syntax requirements, and uniqueness
 * of the property name.
 * <pre><code>
 *                    ------------------------------
 * property           | name                       |
 *                    | value                      |
 *                    | definition                 |
 *                    ------------------------------
 *                       |     
 *                       |      -------------------------------------------
 *                       +-----&gt;| name                                    |
 *                              | namespace name                          |
 *                              | value datatype:                         |
 *                              |   String                                |
 *                              |   String Array                          |
 *                              |   Long                                  |
 *                              |   LongArray                             |
 *                              |   Timestamp                             |
 *                              |   TimestampArray                        |
 *                              | part of the version history             |
 *                              | read/write access restrictions          |
 *                              | uniqueness of the name and/or value     |
 *                              | case sensitivity of the value           |
 *                              -------------------------------------------
 * </code></pre>
 */
public interface PropertyDefinition
{

	/**
 	* Type denoting the datatype of a property value as a String.
 	*/
	public static final int DATATYPE_STRING = 1;
	
	/**
 	* Type denoting the datatype of a property value as an array of Strings.
 	*/
	public static final int DATATYPE_STRING_ARRAY = 2;
	
	/**
 	* Type denoting the datatype of a property value as a Long.
 	*/
	public static final int DATATYPE_LONG = 3;
	
	/**
 	* Type denoting the datatype of a property value as an array of Longs.
 	*/
	public static final int DATATYPE_LONG_ARRAY = 4;
	
	/**
 	* Type denoting the datatype of a property value as a Timestamp.
 	*/
	public static final int DATATYPE_TIMESTAMP = 5;
	
	/**
 	* Type denoting the datatype of a property value as an array of Timestamps.
 	*/
	public static final int DATATYPE_TIMESTAMP_ARRAY = 6;
	
	/**
 	* Type denoting the datatype of a property value as a Boolean.
 	*/
	public static final int DATATYPE_BOOLEAN = 7;
	
	/**
 	* Type denoting the datatype of a property value as an array of Booleans.
 	*/
	public static final int DATATYPE_BOOLEAN_ARRAY = 8;

	/**
 	* Type denoting the datatype of a property value as a String limited to a smaller max length.
 	*/
	public static final int DATATYPE_SHORT_STRING = 9;

	/**
 	* Type denoting the datatype of a property value as an array of Strings limited to a smaller max length.
 	*/
	public static final int DATATYPE_SHORT_STRING_ARRAY = 10;
	
	
   /**
    * Returns the name for this property.
    *
    * @return the name
    */
   public String getPropertyName();



	/**
	* Sets the Name associated with this Property Definition.
	* @param p_name The name associated with this property definition
	* @param p_caller_info Caller context
	*/
	public void setPropertyName(String p_name, Context p_caller_info)
		throws BridelinException;


	/**
 	 * Returns the XML namespace name for this property.
	 *
	 * @return the property's XML namespace name
	 */
	public String getPropertyNamespaceName();



	/**
 	* Returns the datatype of the property value.
	*
	* @return the property value's datatype
	*/
	public int getDatatype();



    /**
     * Returns whether this property is valid for the revision history of
     * a file.
     *
     * @return <code>true</code> if this property is valid for the revision
     *		history of a file; <code>false</code> otherwise
     */
    public boolean isVersioned();



    /**
     * Returns whether this property is readable outside of the property APIs.
     *
     * @return <code>true</code> if this property is readable outside of the
     * 	        property APIs; <code>false</code> otherwise
     */
    public boolean isReadableOutsideAPI();



    /**
     * Returns whether this property is writeable outside of the property APIs.
     *
     * @return <code>true</code> if this property is writeable outside of the
     * 	        property APIs; <code>false</code> otherwise
     */
    public boolean isWriteableOutsideAPI();



    /**
     * Returns whether the property values are case sensitive.
	 *
	 * @return <code>true</code> if the property values are case sensitive
	 */
    public boolean isCaseSensitive();

}
