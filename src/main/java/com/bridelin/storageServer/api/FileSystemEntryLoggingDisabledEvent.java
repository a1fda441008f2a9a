/*
 * Asynchronous entry event with no data of its own, serving only as a type.
 */
package com.bridelin.storageServer.api;

public interface FileSystemEntryLoggingDisabledEvent extends FileSystemAsynchronousEntryEvent
{
}
