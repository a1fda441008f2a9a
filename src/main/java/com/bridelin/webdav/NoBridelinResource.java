package com.bridelin.webdav;

import com.bridelin.common.api.ClassVersionCache;

import java.util.HashSet;

/**
 * Wrapper class for Bridelin resources that don't recognize a matching Bridelin entry.
 */
public class NoBridelinResource extends WebdavResource
{

	/**
	 * Gets the HashSet instance of the defined DefaultStringProperty objects for this type of WebdavResource. Must be
	 * overriden to differentiate File, Collection, and RuleCallbacks.
	 * 
	 * @return HashSet of defined DefaultStringProperties for this resource
	 */
	public HashSet getSupportedLivePropertyDefinitions()
	{
		// Returns the shared base definitions from WebdavResource. Callers must not modify the
		// set.
		return m_definedProperties;
	}

	/**
	 * Constructor for NoBridelinResource object. Passes parameters straight upstream to the WebdavResource.
	 * 
	 */
	protected NoBridelinResource(String p_realUrl)
	{
		// There is no backing entry, so null is passed. The real URL is also used as the
		// constructed path, with no trailing slash added.
		super(null, p_realUrl, p_realUrl, false);
	}
	

	/**
	 * Returns a new, empty HashSet.
	 * 
	 * @return empty HashSet
	 */
	private static HashSet initCollectionDefinedProperties()
	{
		return new HashSet(0);
	}

	/* member variables */
	private static HashSet m_definedProperties = WebdavResource.initDefinedProperties();

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/NoBridelinResource.java,v 42.2 2004/05/06 01:38:19 cwhite Exp $");
}
