package com.bridelin.common.api;

import com.bridelin.common.StorageLocationImpl;
import com.bridelin.security.api.Context;

/**
 * <code>StorageLocation</code> maps a file to an external storage directory other than the
 * the server file directory. 
 */

public abstract class StorageLocation {
    /**
     * Find a StorageLocation by name.
     * @param p_storageLocationName The name of the location.
     * @param p_context User context/permissions
     */    
    public static StorageLocation find( String p_storageLocationName,
                                      Context p_context)
    throws BridelinException {

        // Delegates to StorageLocationImpl, which does the lookup.
        return StorageLocationImpl.find(p_storageLocationName, p_context);
    }

    /**
     * Gets all StorageLocations in the system.
     * @param p_context User context/permissions
     * @return All StorageLocations in system.
     */
	public static StorageLocation[] getAllStorageLocations( Context p_context ) 
	throws BridelinException {
		// Delegated the same way as find.
		return StorageLocationImpl.getAllStorageLocations( p_context );
    }

	/**
	 * Protected so only subclasses such as ExternalStorageLocation can be built; callers obtain
	 * instances through find and getAllStorageLocations.
	 */
	protected StorageLocation() { }

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/StorageLocation.java,v 42.0 2003/12/05 01:58:14 builder3 Exp $"); 
}
