package com.bridelin.storageServer.api;

/** An interface to mark an event as an entry deleted event. */

public interface FileSystemEntryDeletedEvent extends FileSystemAsynchronousEntryEvent
{
}
