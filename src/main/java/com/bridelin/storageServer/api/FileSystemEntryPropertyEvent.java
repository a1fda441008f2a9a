/*
 * Base for property events, identifying the property by its namespace and name.
 */
package com.bridelin.storageServer.api;

public interface FileSystemEntryPropertyEvent extends FileSystemAsynchronousEntryEvent
{
        public String getPropertyNamespace();

        public String getPropertyName();
}
