/*
 * Represents a file without version control that uses FileResource's own properties. Its version
 * comment is read and written directly on the underlying File entry. Its constructed path is built
 * from the entry's name ID, and p_constructed is passed on to FileResource unchanged.
 */
package com.bridelin.webdav;

import com.bridelin.fileSystem.File;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;

import java.util.HashSet;

/**
 * A file without versioning, addressed by its real URL or by the constructed URL
 * "/_xy-4-&lt;nameID&gt;". It has the FileResource properties only.
 */
public class NotVersionedFile extends FileResource
{
	public NotVersionedFile(FileSystemFile p_entry, String p_realUrl, boolean p_constructed)
	{
		// The constructed path uses the name ID, as VCR does, while VHR and Version use the entry
		// ID.
		super(p_entry, p_realUrl, CONSTRUCTEDHEADER + TYPE_NOTVERSIONED + "-" + p_entry.getNameID(), p_constructed);
	}

	public void setVersionComment(String p_comment) throws StorageServerException
	{
		((File) m_entry).changeFileVersionComment(p_comment);
	}

	public String getVersionComment()
	{
		try
		{
			return ((File) m_entry).getFileVersionComment();
		}
		catch (StorageServerException l_sse)
		{
			// A failed read is logged and returns an empty comment, so callers of this getter
			// never see the StorageServerException.
			XSSLog.logException(XSSLog.ERROR, "NotVersionedFile:35", "Could not get value for property", l_sse);
			return "";
		}
	}

	public HashSet getSupportedLivePropertyDefinitions()
	{
		return m_definedProperties;
	}

	/**
	 * One set is built when the class loads and shared by all instances, and the getter returns
	 * this same object.
	 */
	private static HashSet m_definedProperties = FileResource.initFileResourceDefinedProperties();
}
