package com.bridelin.common.api;

/**
 * The storage location that keeps binary objects in the database itself.
 */
public abstract class DatabaseStorageLocation extends StorageLocation
{
    protected DatabaseStorageLocation() {}
}
