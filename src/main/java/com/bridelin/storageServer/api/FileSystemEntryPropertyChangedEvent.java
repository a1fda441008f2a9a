/*
 * Property event that also exposes the property value as a String.
 */
package com.bridelin.storageServer.api;

public interface FileSystemEntryPropertyChangedEvent extends FileSystemEntryPropertyEvent
{
        public String getPropertyValue();
}
