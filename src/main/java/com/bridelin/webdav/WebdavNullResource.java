package com.bridelin.webdav;

import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.NullResource;
import com.bridelin.storageServer.api.FileSystemNullResource;

import java.util.HashSet;

/**
 * A lock-null resource (a locked name with no content yet), addressed by its real URL or by the
 * constructed URL "/_xy-6-&lt;entryID&gt;".
 */
public class WebdavNullResource extends WebdavResource
{
	public WebdavNullResource(FileSystemNullResource p_entry, String p_realUrl, boolean p_constructed)
	{
		super(p_entry, p_realUrl, CONSTRUCTEDHEADER + TYPE_NULL_RESOURCE + "-" + ((DirectoryEntry) p_entry).getEntryID(), p_constructed);
	}

	public static WebdavNullResource getWebdavNullResource(NullResource p_entry)
	{
		return new WebdavNullResource(p_entry, p_entry.getName(), false);
	}

	public HashSet getSupportedLivePropertyDefinitions()
	{
		return m_definedProperties;
	}

	private static HashSet m_definedProperties = WebdavResource.initDefinedProperties();
}
