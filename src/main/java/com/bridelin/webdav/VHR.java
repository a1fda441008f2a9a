/*
 * Represents the version history of a file, reached only through a constructed path built from the
 * entry ID and always passed to the base class as constructed. It adds the version set, root
 * version and latest version properties to the base WebdavResource ones, and its definition set
 * lists the same three. The latest version number is read from the underlying File entry.
 */
package com.bridelin.webdav;

import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.webdav.properties.LatestVersionProperty;
import com.bridelin.webdav.properties.RootVersionProperty;
import com.bridelin.webdav.properties.VersionSetProperty;

import java.util.HashSet;

/**
 * Version history resource of a file, addressed by the constructed URL "/_xy-2-&lt;entryID&gt;".
 */
public class VHR extends WebdavResource
{
	public VHR(FileSystemEntry p_entry, String p_realUrl)
	{
		super(p_entry, p_realUrl, getConstructedPath(p_entry), true);
	}

	public static String getConstructedPath(FileSystemEntry p_entry)
	{
		// The entry must be a DirectoryEntry, or the cast throws ClassCastException.
		return CONSTRUCTEDHEADER + TYPE_VHR + "-" + ((DirectoryEntry) p_entry).getEntryID();
	}

	public int getLatestVersion()
	{
		// m_entry must be a File. The constructor accepts any FileSystemEntry, so for other
		// entries the cast fails only here.
		return ((File) m_entry).getLatestFileVersion();
	}

	public HashSet getSupportedLivePropertyDefinitions()
	{
		return m_definedProperties;
	}

	protected void initWebdavProperties() throws StorageServerException
	{
		super.initWebdavProperties();
		populateProperty(new VersionSetProperty(this));
		populateProperty(new RootVersionProperty(this));
		populateProperty(new LatestVersionProperty(this));
	}

	private static HashSet initVHRDefinedProperties()
	{
		// VHR extends WebdavResource directly, so it starts from the base definitions and not from
		// FileResource's.
		HashSet l_return = WebdavResource.initDefinedProperties();
		l_return.add(VersionSetProperty.VERSION_SET);
		l_return.add(RootVersionProperty.ROOT_VERSION);
		l_return.add(LatestVersionProperty.LATEST_VERSION);
		return l_return;
	}

	private static HashSet m_definedProperties = initVHRDefinedProperties();
}
