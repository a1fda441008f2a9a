/*
 * Property event that also carries the property value as a String.
 */
package com.bridelin.storageServer.api;

public interface FileSystemEntryPropertyAddedEvent extends FileSystemEntryPropertyEvent
{
        public String getPropertyValue();
}
