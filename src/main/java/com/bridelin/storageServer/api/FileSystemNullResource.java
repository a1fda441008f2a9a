package com.bridelin.storageServer.api;

/**
 * This empty interface should be used to indicate that a resource doesn't exist
 * (<i>File System NULL Resource</i>).
 */
public interface FileSystemNullResource extends FileSystemEntry
{
	// Intentionally empty
}
