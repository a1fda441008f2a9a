package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;

/**
* Principal represents a Bridelin user or group
**/
public interface Principal
{
	/**
	 * Method getPrincipalID returns globally unique principal ID.
	 * @return String
	 * @throws BridelinException
	 */
	String getPrincipalID() throws BridelinException;

	/**
	 * Method getPrincipalURL returns a globally valid URL for this principal
	 * @return String
	 * @throws BridelinException
	 */
	String getPrincipalURL(BridelinServletContext p_context) throws BridelinException;
	
	/**
	 * Method getDisplayName returns the display name of the principal, suitable for an end-user
	 * @return String
	 * @throws BridelinException
	 **/
	String getDisplayName() throws BridelinException;

	/**
	 * Method getTranslatedDisplayName returns the display name of the principal, suitable for an end-user
	 * @param p_languageCode translates into using the messagebundle for a particular language
	 * @return String
	 * @throws BridelinException
	 **/
	String getTranslatedDisplayName(String p_languageCode) throws BridelinException;
	
	/**
	 * Method getID returns the unique id, as set by the administrator.  This does not include locations, and is not globally unique.
	 * @return String
	 * @throws BridelinException
	 **/
	String getID() throws BridelinException;
	
	/**
	 * Get the WebDAV properties for this principal
	 * @param p_context must be a BridelinServletContext
	 */
	Property[] getProperties(BridelinServletContext p_context) throws BridelinException;
}
