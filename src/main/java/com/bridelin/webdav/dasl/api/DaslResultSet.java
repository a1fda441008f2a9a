package com.bridelin.webdav.dasl.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;

import java.util.Vector;

/**
 * The result of a DASL search: the matching entries, walked with nextEntry, with their scores and
 * the properties the query selected.
 */
public interface DaslResultSet
{
	public void dropUnreadableEntries() throws StorageServerException;

	public int getNumEntries();

	public boolean nextEntry() throws BridelinException;

	public FileSystemEntry getCurrentEntry() throws BridelinException;

	public FileSystemEntry getFirstFileSystemEntry() throws BridelinException;

	public int getCurrentScore();

	public boolean wasQueryStopped();

	public Vector getSelectProperties();

	public String getSelectMode();

	public int getQueryResultSize();
}
