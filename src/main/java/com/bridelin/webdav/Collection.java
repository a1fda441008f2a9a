package com.bridelin.webdav;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.properties.PropertyInheritor;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;
import com.bridelin.webdav.properties.AvailableQuotaProperty;
import com.bridelin.webdav.properties.ChildInheritOnCreateProperty;
import com.bridelin.webdav.properties.MacQuotaProperty;
import com.bridelin.webdav.properties.MacQuotaUsedProperty;
import com.bridelin.webdav.properties.QuotaAvailableBytesProperty;
import com.bridelin.webdav.properties.QuotaProperty;
import com.bridelin.webdav.properties.QuotaUsedBytesProperty;
import com.bridelin.webdav.properties.SizeProperty;

import java.util.HashSet;

/**
 * Wrapper class for Bridelin Collection entries that has methods not defined in WebdavEntry, such as quota
 * and size.
 * 
 * 
 */
public class Collection extends WebdavResource
{


	/**
	 * Returns a webdav-formatted resource path to a collection based on the FileSystemEntry name.
	 * <p>
	 * Since collection URLs must end with a "/", this method will verify by adding one if needed.
	 * 
	 * @param p_entry
	 *            FileSystemEntry the webdav resource is based on
	 * @return String constructed url
	 */
	public static String getConstructedPath(FileSystemDirectory p_entry)
	{
		// A trailing slash is appended only when absent. For example "docs/a" becomes "docs/a/",
		// while "docs/a/" is left unchanged.
		String l_path = p_entry.getName();

		// verify the trailing "/" to comply with DAV
		if (!(l_path.endsWith("/")))
			l_path += ("/");

		return l_path;
	}

	/**
	 * Gets webdav resource types as a string
	 * 
	 * @return String containing the appropriate dav resource types
	 */
	public String getWebdavResourceType()
	{
		// A raw DAV resourcetype element. The D: prefix relies on the surrounding XML mapping D to
		// the DAV: namespace.
		return "<D:collection/>";
	}

	/**
	 * Get the defined quota for this Collection. See setQuota.
	 * 
	 * @return This Collection's quota.
	 */
	public long getQuota()
	{
		// Casts m_entry to Directory; any other entry type throws ClassCastException here and in
		// the other accessors.
		return ((Directory) m_entry).getDirectoryQuota();
	}

	/**
	 * Get this Collection's size
	 * 
	 * @return This Collection's size.
	 */
	public long getSize()
	{
		return ((Directory) m_entry).getEntrySize();
	}

	/**
	 * Returns the available quota for this directory. If it cannot be determined, the error is logged and 0 is
	 * returned.
	 * 
	 * @return long value of the available quota
	 */
	public long getAvailableQuota()
	{
		try
		{
			// Any exception, including runtime ones, is logged and reported as 0. Callers
			// therefore cannot tell "no quota left" from a failed lookup.
			return ((Directory) m_entry).getAvailableDirectoryQuota();
		}
		catch (Exception l_sse)
		{
			((ContextImpl) m_entry.getContext()).popException();
			// The context's pending exception is popped before logging, because the failure is
			// handled here.
			XSSLog.logException(XSSLog.ERROR, "Collection:10", l_sse);
			return 0;
		}
	}

	/**
	 * @return String `ChildInheritOnCreate` property value
	 */
	public String getChildInheritOnCreate()
	{
		return ((Directory) m_entry).getChildInheritOnCreate();
	}

	/**
	 * Exposes <code>Directory.setChildInheritOnCreate(String)</code>
	 * 
	 * @param p_value
	 *            String to set for the property
	 * @throws UnprocessableEntityException
	 * 
	 * @throws StorageServerException
	 * @throws EntryPermissionDeniedException
	 * @throws InvalidRequestException 
	 */
	public void setChildInheritOnCreate(String p_value) throws UnprocessableEntityException, StorageServerException,
			EntryPermissionDeniedException, InvalidRequestException
	{
		// Verify the value before setting it
		try {
				// Validation runs before the set, so a rejected value never reaches the directory.
				// An InternalException from either call is rethrown as StorageServerException.
				PropertyInheritor.validate(p_value, getContext());
				((Directory) m_entry).setChildInheritOnCreate(p_value);
		} catch (InternalException l_ie)
		{
			throw new StorageServerException("XMLproperty:106", l_ie, getContext());
		}
	}

	/**
	 * Set the quota on this Directory.
	 * 
	 * @param p_quota
	 *            The new quota setting.
	 * @throws EntryConditionsException
	 * @throws StorageServerException
	 * @throws EntryLockedException
	 * @throws InvalidRequestException 
	 * @throws EntryPermissionDeniedException 
	 */
	public void setQuota(long p_quota) throws EntryConditionsException, StorageServerException, EntryLockedException, InvalidRequestException, EntryPermissionDeniedException
	{
		((Directory) m_entry).setQuota(p_quota);
	}

	/**
	 * Gets the HashSet instance of the defined DefaultStringProperty objects for this type of WebdavResource. Must be
	 * overriden to differentiate File, Collection, and RuleCallbacks.
	 * 
	 * @return HashSet of defined DefaultStringProperties for this resource
	 */
	public HashSet getSupportedLivePropertyDefinitions()
	{
		// The same static set is returned to every caller and every instance. It must not be
		// modified.
		return m_definedProperties;
	}

	/**
	 * Constructor for Collection object. Passes parameters straight upstream to the WebdavResource.
	 * 
	 */
	protected Collection(FileSystemDirectory p_entry, String p_realUrl)
	{
		// The DAV path is built from the entry name with a trailing slash. p_realUrl is passed on
		// unchanged.
		super(p_entry, p_realUrl, getConstructedPath(p_entry), false);
	}
	
	/**
	 * Do all initialization of the webdav properties supported by this resource. Subclasses can override
	 * to populate more supported properties but should call this implementation first.
	 */
	protected void initWebdavProperties()
		throws StorageServerException
	{
		// Base properties are added first, then the collection-specific ones, and ACL properties
		// last.
		super.initWebdavProperties();
		populateProperty(new QuotaProperty(this));
		populateProperty(new QuotaAvailableBytesProperty(this));
		populateProperty(new QuotaUsedBytesProperty(this));
		populateProperty(new MacQuotaProperty(this));
		populateProperty(new MacQuotaUsedProperty(this));
		populateProperty(new AvailableQuotaProperty(this));
		populateProperty(new SizeProperty(this));
		populateProperty(new ChildInheritOnCreateProperty(this));
		initAclProperties();
	}


	/**
	 * Returns an instantiated HashSet of the live and defined DefaultStringProperty objects. This instance should never be
	 * directly manipulated, just gathered through a getter method.
	 * 
	 * @return HashSet of the super's and Collection's live defined DefaultStringProperties
	 */
	private static HashSet initCollectionDefinedProperties()
	{
		// Returns the WebdavResource definitions as they are; nothing Collection-specific is added
		// to this set.
		return WebdavResource.initDefinedProperties();
	}

	/* member variables */
	private static HashSet m_definedProperties = initCollectionDefinedProperties();

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/Collection.java,v 42.3 2004/10/07 20:53:36 bjones Exp $");
}
