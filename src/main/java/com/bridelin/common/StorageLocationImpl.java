package com.bridelin.common;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.security.api.Context;

/**
 * Finds storage locations: ID 0 is the database, -1 none, other IDs external locations.
 */
public class StorageLocationImpl
{
    private StorageLocationImpl() {}

    /**
     * Finds a location by the name an administrator gives: "" or "0" or "DATABASE" for the
     * database, else an external location by its ID or one of its paths. Null if none matches.
     */
    public static StorageLocation find(String p_name, Context p_context) throws BridelinException
    {
        String l_name = p_name == null ? "" : p_name.trim();
        if (l_name.length() == 0 || l_name.equals("0") || l_name.equalsIgnoreCase("DATABASE"))
        {
            return DatabaseStorageLocationImpl.getInstance();
        }
        ExternalStorageLocation[] l_all = ExternalStorageLocationImpl.getAllExternalStorageLocations(p_context);
        for (int i = 0; i < l_all.length; i++)
        {
            ExternalStorageLocationImpl l_loc = (ExternalStorageLocationImpl) l_all[i];
            if (l_name.equals(String.valueOf(l_loc.getID())) || l_name.equals(l_loc.getCurrentStorageLocation())
                || l_name.equals(l_loc.getWindowsStorageLocation()) || l_name.equals(l_loc.getUnixStorageLocation()))
            {
                return l_loc;
            }
        }
        return null;
    }

    /**
     * The location of the stored ID: 0 the database, -1 (none) null.
     */
    public static StorageLocation find(int p_id) throws InternalException
    {
        if (p_id == DatabaseStorageLocationImpl.DATABASE_STORAGE_LOCATION_ID)
        {
            return DatabaseStorageLocationImpl.getInstance();
        }
        if (p_id < 0)
        {
            return null;
        }
        return ExternalStorageLocationImpl.findExternalStorageLocation(p_id);
    }

    /**
     * The database location first, then the external ones.
     */
    public static StorageLocation[] getAllStorageLocations(Context p_context) throws BridelinException
    {
        ExternalStorageLocation[] l_external = ExternalStorageLocationImpl.getAllExternalStorageLocations(p_context);
        StorageLocation[] l_all = new StorageLocation[l_external.length + 1];
        l_all[0] = DatabaseStorageLocationImpl.getInstance();
        System.arraycopy(l_external, 0, l_all, 1, l_external.length);
        return l_all;
    }
}
