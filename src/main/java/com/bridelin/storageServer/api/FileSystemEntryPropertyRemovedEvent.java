/*
 * Property event with only namespace and name, and no value getter.
 */
package com.bridelin.storageServer.api;

public interface FileSystemEntryPropertyRemovedEvent extends FileSystemEntryPropertyEvent
{
}
