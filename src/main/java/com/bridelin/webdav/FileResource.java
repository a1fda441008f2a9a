package com.bridelin.webdav;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.Revision;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.properties.AccessLoggingProperty;
import com.bridelin.webdav.properties.ContentLengthProperty;
import com.bridelin.webdav.properties.DigestProperty;
import com.bridelin.webdav.properties.ETagProperty;
import com.bridelin.webdav.properties.GetContentLanguageProperty;
import com.bridelin.webdav.properties.GetContentTypeProperty;
import com.bridelin.webdav.properties.LatestVersionProperty;
import com.bridelin.webdav.properties.VersionProperty;
import com.bridelin.webdav.properties.VersioningProperty;

import java.util.HashSet;

/**
 * All File-derived Bridelin Filesystem entries should extend this class.
 * 
 * 
 */
public abstract class FileResource extends WebdavResource
{
	protected FileResource(FileSystemFile p_entry, String p_realUrl, String p_constructedUrl, boolean p_constructed)
	{
		super(p_entry, p_realUrl, p_constructedUrl, p_constructed);
	}


	/**
	 * On failure the error is logged and "" is returned, so an error looks the same as an empty
	 * content type.
	 */
	public String getContentType()
	{
		try
		{
			return ((File) m_entry).getFileContentType();
		}
		catch (StorageServerException l_sse)
		{
			XSSLog.logException(XSSLog.ERROR,"FileResource:43", "Could not get value for property",l_sse);
			return "";
		}
	}

	/**
	 * On failure the error is logged and "" is returned, so an error looks the same as an empty
	 * language.
	 */
	public String getContentLanguage()
	{
		try
		{
			return ((File) m_entry).getFileContentLanguage();
		}
		catch (StorageServerException l_sse)
		{
			XSSLog.logException(XSSLog.ERROR,"FileResource:56", "Could not get value for property",l_sse);
			return "";
		}
	}

	/**
	 * Subclasses decide where the version comment is kept.
	 */
	public abstract void setVersionComment(String p_comment) throws StorageServerException;
	public abstract String getVersionComment();

	/**
	 * Get the ETag of this File's latest Revision.
	 * 
	 * @return The etag of this file (latest revision).
	 */
	public String getETag()
	{
		// Any exception is logged and the fixed ETag "-99" is returned instead of an error.
		try
		{
			return ((File) m_entry).getLatestRevision().getETag();
		}
		catch (Exception l_sse)
		{
			((ContextImpl) m_entry.getContext()).popException();
			XSSLog.logException(XSSLog.ERROR,"ETagProperty:10", l_sse);
			return "-99";
		}
	}

	/**
	 * Returns the latest revision of this file
	 */
	public Revision getLatestRevision()
	{
		try
		{
			// Returns null on failure, so callers must check before use. Only BridelinException is
			// caught here, while getETag and getDigest catch every exception.
			return ((File) m_entry).getLatestRevision();
		}
		catch (BridelinException l_sse)
		{
			((ContextImpl) m_entry.getContext()).popException();
			XSSLog.logException(XSSLog.ERROR,"DigestProperty:70", l_sse);
			return null;
		}
	}

	/**
	 * Get the latest version of this File.
	 * 
	 * @return This File's latest version.
	 */
	public int getLatestVersion()
	{
		// Reads the same value as getVersionNumber.
		return ((File) m_entry).getLatestFileVersion();
	}

	public boolean isAccessLoggingEnabled()
	{
		return ((File) getEntry()).isLogging();
	}

	public boolean isVersioningEnabled()
	{
		return ((File) getEntry()).isRevisionable();
	}

	/**
	 * Get this File's digest, taken from this file's latest revision.
	 * 
	 * @return This File's digest.
	 */
	public String getDigest()
	{
		try
		{
			// Any failure, including a runtime exception while reading the revision, is logged and
			// reported as the string "ERROR".
			Revision l_rev = ((File) m_entry).getLatestRevision();
			return l_rev.getDigest();
		}
		catch (Exception l_sse)
		{
			((ContextImpl) m_entry.getContext()).popException();
			XSSLog.logException(XSSLog.ERROR,"DigestProperty:70", l_sse);
			return "ERROR";
		}
	}

	/**
	 * Get the size of this File in bytes.
	 * 
	 * @return This files size in bytes.
	 */
	public long getContentLength()
	{
		// No cast is needed; the size comes from the entry whatever its type.
		return m_entry.getEntrySize();
	}

	/**
	 * Get the version number of this File.
	 * 
	 * @return This version of this File.
	 */
	public int getVersionNumber()
	{
		return ((File) m_entry).getLatestFileVersion();
	}

	/**
	 * @return true if this resource identifies a working resource. False otherwise.
	 */
	public boolean isWorkingResource()
	{
		// False for every FileResource unless a subclass overrides it.
		return false;
	}

	/**
	 * @return true if this FileResource is checked out in place. False otherwise.
	 */
	public boolean isCheckedOutInPlace()
	{
		return ((File) m_entry).isCheckedOutInPlace();
	}

	/**
	 * @return true if this FileResource is checked out. False otherwise. If checked out in place, isCheckedOutInPlace
	 *         should also return true.
	 */
	public boolean isCheckedOut()
	{
		return ((File) m_entry).isCheckedOut();
	}

	/**
	 * Returns the Version History Resource constructed path for this FileResource
	 * 
	 * @return The VHR constructed path
	 */
	public String getVHRConstructedPath()
	{
		return VHR.getConstructedPath(m_entry);
	}

	/**
	 * Sets access logging on this file.
	 */
	public void setAccessLogging(boolean p_setMe)
		throws EntryPermissionDeniedException, StorageServerException, InvalidRequestException
	{
		((File) m_entry).setFileLogging(p_setMe);
	}

	/**
	 * Sets versioning on this file.
	 */
	public void setFileVersioning(boolean p_setMe)
		throws EntryPermissionDeniedException, StorageServerException, InvalidRequestException
	{
		((File) m_entry).setFileRevisionable(p_setMe);
	}

	/**
	 * returns the array of version ids for this file
	 */
	public int[] getVersionNumbers()
	{
		try
		{
			// On failure the shared empty array is returned, never null. Callers can iterate the
			// result without a check.
			int[] l_versionArray = Revision.getVersionIDs((File) m_entry);
			return l_versionArray;
		}
		catch (BridelinException l_xe)
		{
			XSSLog.logException(XSSLog.PROPERTY_ERROR,"CheckoutSetProperty:59", "Unexpected error getting property value",l_xe);
			return INT_ARRAY;
		}
	}

	/**
	 * Do all initialization of the webdav properties supported by this resource
	 */
	protected void initWebdavProperties()
		throws StorageServerException
	{
		// Base properties are added first, then the file-specific ones, and ACL properties last.
		super.initWebdavProperties();
		populateProperty(new GetContentTypeProperty(this));
		populateProperty(new GetContentLanguageProperty(this));
		populateProperty(new ETagProperty(this));
		populateProperty(new LatestVersionProperty(this));
		populateProperty(new AccessLoggingProperty(this));
		populateProperty(new VersioningProperty(this));		
		populateProperty(new DigestProperty(this));
		populateProperty(new ContentLengthProperty(this));
		populateProperty(new VersionProperty(this));	
		initAclProperties();
	}


	/**
	 * Returns a new HashSet of the live properties defined for file resources.
	 * 
	 * @return HashSet of the super's and FileResource's live defined properties
	 */
	protected static HashSet initFileResourceDefinedProperties()
	{
		// Each call builds a new set on top of the base definitions. The nine names added match
		// the properties populated in initWebdavProperties.
		HashSet l_return = WebdavResource.initDefinedProperties();
		l_return.add(GetContentTypeProperty.GET_CONTENT_TYPE);
		l_return.add(GetContentLanguageProperty.GET_CONTENT_LANGUAGE);
		l_return.add(ETagProperty.ETAG);
		l_return.add(LatestVersionProperty.LATEST_VERSION);
		l_return.add(AccessLoggingProperty.ACCESS_LOGGING);
		l_return.add(VersioningProperty.VERSIONING);
		l_return.add(DigestProperty.DIGEST);
		l_return.add(ContentLengthProperty.CONTENT_LENGTH);
		l_return.add(VersionProperty.VERSION);
		return l_return;
	}

	/**
	 * Has zero length, so it cannot be changed and one instance is shared by all callers.
	 */
	private static final int[] INT_ARRAY = new int[0];

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/FileResource.java,v 42.2 2004/10/07 20:53:36 bjones Exp $");
}
