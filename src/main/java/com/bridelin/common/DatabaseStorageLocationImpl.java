/*
 * Provides one shared instance that is created during class initialization, and exposes a constant
 * DATABASE_STORAGE_LOCATION_ID of 0.
 */
package com.bridelin.common;

import com.bridelin.common.api.DatabaseStorageLocation;

public class DatabaseStorageLocationImpl extends DatabaseStorageLocation
{
	public static final int DATABASE_STORAGE_LOCATION_ID = 0;
	
	public static DatabaseStorageLocationImpl getInstance()
	{
		// The field is null only when getInstance runs before this class's static initializer has
		// finished, which is the circular case the message names.
		if (m_singleton == null)
			throw new NullPointerException("probable circular dependency");
		
		return m_singleton;
	}
	
	private static DatabaseStorageLocationImpl m_singleton = new DatabaseStorageLocationImpl();
	
	private DatabaseStorageLocationImpl()
	{
		//use getInstance
	}
	
	private static final String RCSVersion=com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/DatabaseStorageLocationImpl.java,v 42.0 2003/12/05 01:58:13 asmith Exp $");
}
