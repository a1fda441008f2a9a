/*
 * Represents a version-controlled file. It adds seven properties to FileResource's: checked-in,
 * checked-out, predecessor set, checkin fork, checkout fork, version history and comment. Its
 * static definition set adds the same seven definitions. The version comment goes straight to the
 * underlying File entry, as in NotVersionedFile, and the constructed path is built from the
 * entry's name ID.
 */
package com.bridelin.webdav;

import com.bridelin.fileSystem.File;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.properties.CheckedInProperty;
import com.bridelin.webdav.properties.CheckedOutProperty;
import com.bridelin.webdav.properties.CheckinForkProperty;
import com.bridelin.webdav.properties.CheckoutForkProperty;
import com.bridelin.webdav.properties.PredecessorSetProperty;
import com.bridelin.webdav.properties.RevisionCommentProperty;
import com.bridelin.webdav.properties.VersionHistoryProperty;

import java.util.HashSet;

/**
 * Version-controlled resource: a revisionable file, addressed by its real URL or by the
 * constructed URL "/_xy-1-&lt;nameID&gt;".
 */
public class VCR extends FileResource
{
	public VCR(FileSystemFile p_entry, String p_realUrl, boolean p_constructed)
	{
		// The path is built from the name ID; the entry ID is not used here.
		super(p_entry, p_realUrl, CONSTRUCTEDHEADER + TYPE_VCR + "-" + p_entry.getNameID(), p_constructed);
	}

	/**
	 * The comment of the version the file points at.
	 */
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
			// A failed read is logged and returns an empty comment instead of passing the
			// StorageServerException on.
			XSSLog.logException(XSSLog.ERROR, "VCR:45", "Could not get value for property", l_sse);
			return "";
		}
	}

	public HashSet getSupportedLivePropertyDefinitions()
	{
		return m_definedProperties;
	}

	protected void initWebdavProperties() throws StorageServerException
	{
		// FileResource's properties are populated first, then the seven version-control ones.
		super.initWebdavProperties();
		populateProperty(new CheckedInProperty(this));
		populateProperty(new CheckedOutProperty(this));
		populateProperty(new PredecessorSetProperty(this));
		populateProperty(new CheckinForkProperty(this));
		populateProperty(new CheckoutForkProperty(this));
		populateProperty(new VersionHistoryProperty(this));
		populateProperty(new RevisionCommentProperty(this));
	}

	private static HashSet initVCRDefinedProperties()
	{
		// Keep this list in step with initWebdavProperties: the seven definitions added here match
		// the seven properties populated there, one to one.
		HashSet l_return = FileResource.initFileResourceDefinedProperties();
		l_return.add(CheckedInProperty.CHECKED_IN);
		l_return.add(CheckedOutProperty.CHECKED_OUT);
		l_return.add(PredecessorSetProperty.PREDECESSOR_SET);
		l_return.add(CheckinForkProperty.CHECKIN_FORK);
		l_return.add(CheckoutForkProperty.CHECKOUT_FORK);
		l_return.add(VersionHistoryProperty.VERSION_HISTORY);
		l_return.add(RevisionCommentProperty.COMMENT);
		return l_return;
	}

	/**
	 * Built once when the class loads; every VCR returns this same set from
	 * getSupportedLivePropertyDefinitions.
	 */
	private static HashSet m_definedProperties = initVCRDefinedProperties();
}
