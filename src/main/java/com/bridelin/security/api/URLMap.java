package com.bridelin.security.api;

/** 
* URLMap interface provides an API for encapsulating a URL
* and its associated properties.
*/
public interface URLMap
	{
	
	/**
     * Function returns the URL of this map.
	 */
	public abstract String getURL();


	/**
	 * Returns the properties associated with this map's URL
	 */
	public abstract Property[] getProperties();
	 

	/**
	 * Returns the requested property 
	 * @param p_namespaceURI namespace URI of the desired property
	 * @param p_propertyName name of the desired property
	 * @return the property
	 */
	public abstract Property getProperty(String p_namespaceURI, String p_propertyName);
	

	}
