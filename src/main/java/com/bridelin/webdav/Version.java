/*
 * Represents one revision of a file as a FileResource whose ETag, digest, size and comment come
 * from its own Revision. getWebdavVersion looks up a revision by number and refuses a mismatch.
 * getConstructedVersionPath builds the same path form from the entry ID and the revision's
 * file-version ID. On failure, each revision getter pops the exception from the context, logs it
 * and returns a fixed fallback value. The working resource also gets the checked-out and
 * auto-update properties on top of the eight every version has.
 */
package com.bridelin.webdav;

import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.Revision;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.properties.AutoUpdateProperty;
import com.bridelin.webdav.properties.CheckedOutProperty;
import com.bridelin.webdav.properties.CheckinForkProperty;
import com.bridelin.webdav.properties.CheckoutForkProperty;
import com.bridelin.webdav.properties.CheckoutSetProperty;
import com.bridelin.webdav.properties.PredecessorSetProperty;
import com.bridelin.webdav.properties.RevisionCommentProperty;
import com.bridelin.webdav.properties.SuccessorSetProperty;
import com.bridelin.webdav.properties.VersionHistoryProperty;
import com.bridelin.webdav.properties.VersionNameProperty;

import java.util.HashSet;

/**
 * One revision of a file, addressed by the constructed URL
 * "/_xy-3-&lt;entryID&gt;-&lt;versionID&gt;". Version number -10 (File.WORKING_VERSION) is the
 * working resource of a checked-out file.
 */
public class Version extends FileResource
{
	public Version(FileSystemFile p_entry, String p_realUrl, Revision p_revision, int p_versionID) throws StorageServerException
	{
		// The path carries the file-version ID, not the version number. It matches
		// getConstructedVersionPath when p_versionID is the revision's file-version ID, as
		// getWebdavVersion passes it.
		super(p_entry, p_realUrl, CONSTRUCTEDHEADER + TYPE_VERSION + "-" + ((DirectoryEntry) p_entry).getEntryID() + "-" + p_versionID, true);
		m_revision = p_revision;
		m_versionID = p_versionID;
		// The version number is taken from the revision, not from a caller's argument, so it
		// always agrees with m_revision.
		m_versionNumber = p_revision.getVersion();
	}

	/**
	 * Constructed path of the given version number of the file.
	 */
	public static String getConstructedVersionPath(FileSystemFile p_file, int p_versionNumber) throws StorageServerException
	{
		File l_file = (File) p_file;
		// The revision is looked up by version number, but the path is built from that revision's
		// file-version ID.
		return CONSTRUCTEDHEADER + TYPE_VERSION + "-" + l_file.getEntryID() + "-" + l_file.getRevision(p_versionNumber).getFileVersionID();
	}

	/**
	 * The Version of the given version number of the file. A number the file does not hold
	 * (File.getRevision falls back to the latest one) is refused.
	 */
	public static Version getWebdavVersion(File p_file, int p_versionNumber) throws StorageServerException, InvalidRequestException, RevisionNotFoundException
	{
		Revision l_rev = p_file.getRevision(p_versionNumber);
		// File.DEFAULT_VERSION accepts whichever revision comes back. Any other number must equal
		// the found revision's version: asking for 5 when getRevision returns version 7 throws
		// RevisionNotFoundException.
		if (p_versionNumber != File.DEFAULT_VERSION && l_rev.getVersion() != p_versionNumber)
			throw new RevisionNotFoundException("Version:62 Version " + p_versionNumber + " not found on file " + p_file.getName(), p_file.getContext());
		// The file name serves as the real URL, and the file-version ID as the version ID, so the
		// path equals getConstructedVersionPath for this revision.
		return new Version(p_file, p_file.getName(), l_rev, l_rev.getFileVersionID());
	}

	public int getVersionID()
	{
		return m_versionID;
	}

	public int getVersionNumber()
	{
		return m_versionNumber;
	}

	public String getVersionName()
	{
		// The version name is the number in decimal, e.g. 3 gives "3".
		return String.valueOf(m_versionNumber);
	}

	public boolean isWorkingResource()
	{
		return m_versionNumber == File.WORKING_VERSION;
	}

	/**
	 * The comment of this revision.
	 */
	public void setVersionComment(String p_comment) throws StorageServerException
	{
		// Only this revision's comment is changed. VCR and NotVersionedFile change the comment
		// through the File entry instead.
		m_revision.changeComment(p_comment);
	}

	public String getVersionComment()
	{
		try
		{
			return m_revision.getDeltaVComment();
		}
		catch (StorageServerException l_sse)
		{
			((ContextImpl) m_entry.getContext()).popException();
			// The failure is popped from the context and logged, and the getter answers with an
			// empty comment.
			XSSLog.logException(XSSLog.ERROR, "Version:98", "Could not get value for property", l_sse);
			return "";
		}
	}

	/**
	 * The ETag, digest and size of this version come from its own revision, not the file's latest.
	 */
	public String getETag()
	{
		try
		{
			return m_revision.getETag();
		}
		catch (StorageServerException l_sse)
		{
			((ContextImpl) m_entry.getContext()).popException();
			XSSLog.logException(XSSLog.ERROR, "Version:115", "Could not get value for property", l_sse);
			// "-99" is the ETag given when the revision's own ETag cannot be read.
			return "-99";
		}
	}

	public String getDigest()
	{
		try
		{
			return m_revision.getDigest();
		}
		catch (BridelinException l_xe)
		{
			((ContextImpl) m_entry.getContext()).popException();
			// This getter catches the wider BridelinException, and a failed digest is reported as
			// the string "ERROR".
			XSSLog.logException(XSSLog.ERROR, "Version:129", "Could not get value for property", l_xe);
			return "ERROR";
		}
	}

	public long getContentLength()
	{
		try
		{
			return m_revision.getSize();
		}
		catch (StorageServerException l_sse)
		{
			((ContextImpl) m_entry.getContext()).popException();
			// A size that cannot be read is reported as 0.
			XSSLog.logException(XSSLog.ERROR, "Version:143", "Could not get value for property", l_sse);
			return 0;
		}
	}

	public HashSet getSupportedLivePropertyDefinitions()
	{
		return m_definedProperties;
	}

	protected void initWebdavProperties() throws StorageServerException
	{
		// FileResource's properties come first, then the version properties.
		super.initWebdavProperties();
		populateProperty(new VersionNameProperty(this));
		populateProperty(new PredecessorSetProperty(this));
		populateProperty(new SuccessorSetProperty(this));
		populateProperty(new CheckoutSetProperty(this));
		populateProperty(new CheckinForkProperty(this));
		populateProperty(new CheckoutForkProperty(this));
		populateProperty(new VersionHistoryProperty(this));
		populateProperty(new RevisionCommentProperty(this));
		// Only the working resource gets the checked-out and auto-update properties.
		if (isWorkingResource())
		{
			populateProperty(new CheckedOutProperty(this));
			populateProperty(new AutoUpdateProperty(this));
		}
	}

	private static HashSet initVersionDefinedProperties()
	{
		// Lists the eight definitions populated for every version. The two working-resource
		// properties are not among them.
		HashSet l_return = FileResource.initFileResourceDefinedProperties();
		l_return.add(VersionNameProperty.VERSION_NAME);
		l_return.add(PredecessorSetProperty.PREDECESSOR_SET);
		l_return.add(SuccessorSetProperty.SUCCESSOR_SET);
		l_return.add(CheckoutSetProperty.CHECKOUT_SET);
		l_return.add(CheckinForkProperty.CHECKIN_FORK);
		l_return.add(CheckoutForkProperty.CHECKOUT_FORK);
		l_return.add(VersionHistoryProperty.VERSION_HISTORY);
		l_return.add(RevisionCommentProperty.COMMENT);
		return l_return;
	}

	/**
	 * The revision this resource stands for, and the source of its ETag, digest, size and comment.
	 */
	private Revision m_revision;

	/**
	 * File-version ID, as used in the constructed path.
	 */
	private int m_versionID;

	/**
	 * Revision number copied from m_revision and compared with File.WORKING_VERSION.
	 */
	private int m_versionNumber;

	/**
	 * Built once when the class loads and shared by every Version.
	 */
	private static HashSet m_definedProperties = initVersionDefinedProperties();
}
