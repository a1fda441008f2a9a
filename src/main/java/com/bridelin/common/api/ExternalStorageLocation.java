package com.bridelin.common.api;

import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.security.api.Context;

/**
 * <code>ExternalStorageLocation</code> maps a <code>FileEntry</code> to a
 * <code>network</code> file directory other than the WFS file directory.
 * @see StorageLocation
 */

public abstract class ExternalStorageLocation extends StorageLocation {
    /**
     * Create a <code>ExternalStorageLocation</code> object in the system
     * @param p_windowsStorageLocation The Windows path to the location.
     * @param p_unixStorageLocation The Unix path to the location.
     * @param p_context User context/permissions
     * @return new ExternalStorageLocation object
     * @throws BridelinException if the storage location could not be created
     */ 
    public static ExternalStorageLocation create( String p_windowsStorageLocation, 
    										    String p_unixStorageLocation, 
    										    Context p_context )
    throws BridelinException {
        // Creation is delegated to ExternalStorageLocationImpl; callers only ever see this
        // abstract type.
        return ExternalStorageLocationImpl.create( p_windowsStorageLocation, p_unixStorageLocation, p_context );
    }

    /**
     * Gets all ExternalStorageLocations in the system.
     * @param p_context User context/permissions
     * @return All ExternalStorageLocations in system.
     */
    public static ExternalStorageLocation[] getAllExternalStorageLocations( Context p_context ) 
    throws BridelinException {
        // Delegated the same way as create, so every element comes from the implementation class.
        return ExternalStorageLocationImpl.getAllExternalStorageLocations( p_context );
    }

    /**
     * Gets the Windows location.
     */
    public abstract String getWindowsStorageLocation();

    /**
     * Set the Windows location.
     * @param p_windowsStorageLocation The Windows location.
     * @param p_context User context/permissions
     */
    public abstract void setWindowsStorageLocation( String p_windowsStorageLocation, 
                                                   Context p_context )
    throws BridelinException;

    /**
     * Gets the Unix location.
     */
    public abstract String getUnixStorageLocation();
    
    /**
     * Set the Unix location.
     * @param p_unixStorageLocation The Unix location.
     * @param p_context User context/permissions
     */
    public abstract void setUnixStorageLocation( String p_unixStorageLocation, 
                                                   Context p_context )
    throws BridelinException;

    /**
     * Gets the current storage location, i.e. the location that applies
     * to the platform of the server.
     */
    public abstract String getCurrentStorageLocation();

    /**
     * Protected so instances come only from subclasses, reached through create or
     * getAllExternalStorageLocations.
     */
    protected ExternalStorageLocation() { }

	/**
	 * Initialised when the class loads, which registers this file's header string with
	 * ClassVersionCache.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/ExternalStorageLocation.java,v 42.1 2004/07/02 00:27:14 builder1 Exp $");
}
