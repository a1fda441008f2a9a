/*
 * Maps a request URL or a file-system entry onto a WebDAV resource object, and serves that
 * resource's live properties alongside the entry's stored ones. Static factories pick the concrete
 * subclass. init strips an absolute http URL down to its path, then sends paths with the
 * CONSTRUCTEDHEADER prefix to handleConstructedURL, which decodes a type number and IDs, and sends
 * all others to handleRegularURL, which looks the path up in the file system. Each instance wraps
 * one FileSystemEntry plus its real and constructed URLs. Live properties are built lazily into
 * m_properties on the first getProperties call, and each one holds this resource so it can read
 * its value back through the getters here.
 */
package com.bridelin.webdav;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.NullResource;
import com.bridelin.fileSystem.Revision;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.PropertyImpl;
import com.bridelin.fileSystem.properties.UnsupportedPropertyException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemNullResource;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.Ticket;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyInvalidException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.properties.AclProperty;
import com.bridelin.webdav.properties.AclRestrictionsProperty;
import com.bridelin.webdav.properties.AutoVersionProperty;
import com.bridelin.webdav.properties.CreatedByProperty;
import com.bridelin.webdav.properties.CreationDateProperty;
import com.bridelin.webdav.properties.CreatorDisplayNameProperty;
import com.bridelin.webdav.properties.CurrentUserPrivilegeSetProperty;
import com.bridelin.webdav.properties.DisplayNameProperty;
import com.bridelin.webdav.properties.GroupProperty;
import com.bridelin.webdav.properties.InheritedAclSetProperty;
import com.bridelin.webdav.properties.LastModifiedByProperty;
import com.bridelin.webdav.properties.LastModifiedProperty;
import com.bridelin.webdav.properties.LockDiscoveryProperty;
import com.bridelin.webdav.properties.OwnerProperty;
import com.bridelin.webdav.properties.PrincipalCollectionSetProperty;
import com.bridelin.webdav.properties.ResourceTypeProperty;
import com.bridelin.webdav.properties.SupportedLivePropertySetProperty;
import com.bridelin.webdav.properties.SupportedLockProperty;
import com.bridelin.webdav.properties.SupportedMethodSetProperty;
import com.bridelin.webdav.properties.SupportedPrivilegeSetProperty;
import com.bridelin.webdav.properties.SupportedReportSetProperty;
import com.bridelin.webdav.properties.TicketDiscoveryProperty;
import com.bridelin.webdav.properties.WebdavPropertyImpl;
import com.bridelin.webdav.properties.WebuiResourceUrlProperty;
import com.bridelin.webui.WebuiURL;

import java.net.MalformedURLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

public abstract class WebdavResource
{
	/**
	 * All the work happens in init, so its exceptions, such as a bad request or a missing
	 * revision, pass straight to the caller.
	 */
	public static WebdavResource getWebdavResource(VirtualServer p_vs, String p_url, boolean p_isGETMethod, Context p_context) throws RevisionNotFoundException, BridelinException
	{
		return WebdavResource.init(p_vs, p_url, p_isGETMethod, p_context);
	}
	public static WebdavResource getWebdavResource(DirectoryEntry p_entry)
	{
		//the kind of resource is determined from the type of the entry
		if(p_entry == null)
			return null;

		WebdavResource l_return;
		// A Directory becomes a Collection, a revisionable File a VCR, any other File a
		// NotVersionedFile, and every remaining entry is cast to FileSystemNullResource. The entry
		// name serves as the real URL, the constructed flag is false, and no trailing slash is
		// added, unlike in handleRegularURL.
		if (p_entry instanceof Directory) {
			l_return = new Collection((FileSystemDirectory)p_entry, p_entry.getName());
		} else if (p_entry instanceof File) {
			if (p_entry.isRevisionable()) {
				l_return = new VCR((FileSystemFile)p_entry, p_entry.getName(), false);
			} else {
				l_return = new NotVersionedFile((FileSystemFile)p_entry, p_entry.getName(), false);
			}
		} else {
			l_return = new WebdavNullResource((FileSystemNullResource)p_entry, p_entry.getName(), false);
		}
		return l_return;
	}

	/**
	 * The table is cloned before its values are read, so the cached m_properties is left as it is.
	 * The clone is shallow, so the returned Property objects are the cached ones, and their order
	 * follows Hashtable iteration rather than insertion.
	 */
	public Property[] getAllWebdavProperties() throws StorageServerException
	{
		Hashtable l_allProps = (Hashtable)getProperties().clone();
		Property[] l_return = new Property[l_allProps.size()];
		l_allProps.values().toArray(l_return);
		return l_return;
	}

	/**
	 * Live WebDAV properties come first in the result, then the entry's own properties requested
	 * with true. Nothing removes an ID that appears in both, so a caller may see one ID twice.
	 * Example: 16 live and 3 stored properties give 19 slots, with the stored ones starting at
	 * index 16.
	 */
	public Property[] getAllProperties() throws BridelinException
	{
		Property[] l_wdProps = getAllWebdavProperties();
		Property[] l_direntProps = m_entry.getProperties(true);

		Property[] l_return = new Property[l_wdProps.length + l_direntProps.length];
		System.arraycopy(l_wdProps, 0, l_return, 0, l_wdProps.length);
		System.arraycopy(l_direntProps, 0, l_return, l_wdProps.length, l_direntProps.length);

		return l_return;
	}

	/**
	 * Looks only in the lazily built live-property table, and returns null for an ID that is not a
	 * live property of this resource rather than throwing.
	 */
	public PropertyImpl findWebdavProperty(PropertyID p_propID) throws StorageServerException, UnsupportedPropertyException
	{
		return (PropertyImpl) getProperties().get(p_propID);
	}

	/**
	 * The Bridelin and DAV namespaces are always added, even when no property on the entry uses
	 * them.
	 */
	public HashSet getNamespaces() throws StorageServerException
	{
		HashSet l_return = ((DirectoryEntry)m_entry).getPropertyNamespaces();
		l_return.add(Namespace.findBridelinNamespace());
		l_return.add(Namespace.findDavNamespace());
		return l_return;
	}

	/**
	 * A live property shadows a stored property with the same ID, because the entry is asked only
	 * when the live lookup gives null.
	 */
	public PropertyImpl findProperty(PropertyID p_propID) throws StorageServerException, UnsupportedPropertyException, InvalidRequestException
	{
		PropertyImpl l_return = findWebdavProperty(p_propID);
		if(l_return == null){
			l_return = (PropertyImpl) ((DirectoryEntry)m_entry).findProperty(p_propID, true);
		}
		return l_return;
	}

	/**
	 * Creates a custom property associated with this resource.
	 */

	public PropertyImpl createCustomProperty(PropertyID p_propID, int p_datatype, String p_value, String p_xmlLang, HashSet p_extraNamespaces) throws EntryLockedException, EntryWriteException, EntryConditionsException, StorageServerException, UnsupportedPropertyException, PropertyInvalidException, InvalidRequestException, DuplicatePropertyException, PropertyWriteException, EntryPermissionDeniedException, PropertyValueFormatException
	{
		// Delegates to the entry with true as the last argument, the same flag getAllProperties
		// and findProperty use. The live-property table is not touched, so the new property is
		// found later through the entry lookup in findProperty.
		return (PropertyImpl) ((DirectoryEntry)m_entry).addProperty(p_propID, p_datatype, p_value, p_xmlLang, p_extraNamespaces, true);
	}

	public FileSystemEntry getEntry()
	{
		return m_entry;
	}

	public Context getContext()
	{
		return m_entry.getContext();
	}

	/**
	 * Holds the flag each factory passes. handleRegularURL and getWebdavResource(DirectoryEntry)
	 * always pass false, while handleConstructedURL passes true for the VCR, not-versioned and
	 * null-resource types.
	 */
	public boolean isConstructed()
	{
		return m_constructed;
	}

	public String getRealUrl()
	{
		return m_realUrl;
	}

	public String getConstructedUrl()
	{
		return m_constructedUrl;
	}

	public Timestamp getCreationDate()
	{
		return m_entry.getCreationTimestamp();
	}

	public Timestamp getLastModifiedDate()
	{
		return m_entry.getLastUpdateTimestamp();
	}

	/**
	 * The base value is the empty string; as a public non-final method it can be overridden by
	 * subclasses to report their own resource type.
	 */
	public String getWebdavResourceType()
	{
		return "";
	}

	/**
	 * Each concrete subclass must report which live property definitions it supports.
	 */
	public abstract HashSet getSupportedLivePropertyDefinitions();

	/**
	 * Returns an Hashtable of Lock objects. Each lock in this Hashtable is referenced by its token (String).
	 */
	public Hashtable getLocks()
	{
		try
		{
			// Checking hasExistingLocks first avoids fetching the lock table when there are none.
			// Both the no-lock case and a storage failure return the one shared empty table, so
			// callers should treat the result as read-only.
			if(((DirectoryEntry)m_entry).hasExistingLocks()) {
				return ((DirectoryEntry)m_entry).internalGetLocks();
			}
			return EMPTY_HASHTABLE;
		}
		catch (StorageServerException l_sse)
		{
			XSSLog.logException(XSSLog.ERROR, "WebdavResource:138", l_sse);
			return EMPTY_HASHTABLE;
		}
	}

	/**
	 * Returns an array of ticket objects. If no ticket is applied
	 * or the tickets can't be read an empty array is returned.
	 */
	public Ticket[] getTickets()
	{
		try
		{
			// On a BridelinException the error is logged and the shared zero-length array is
			// returned, so this failure path never yields null.
			return m_entry.getTickets();
		}
		catch (BridelinException l_sse)
		{
			XSSLog.logException(XSSLog.ERROR, "WebdavResource:154", l_sse);
			return EMPTY_TICKET_ARRAY;
		}
	}

	/**
	 * Returns the filename of the resource without the path.
	 */
	public String getDisplayName()
	{
		return FileSystemUtil.getBaseName(m_entry.getName());
	}

	/**
	 * Returns the user who created the resource.
	 */
	public String getCreatedBy()
	{
		return ((DirectoryEntry)m_entry).getCreatedBy();
	}

	/**
	 * Returns the user who has updated the resource for the last
	 * time.
	 */
	public String getLastUpdatedBy()
	{
		return ((DirectoryEntry)m_entry).getLastUpdatedBy();
	}

	/**
	 * Returns the owner of the resource as an href element.
	 */
	public String getOwner()
	{
		String l_value = "";
		String l_ownerPrincipalId = ((DirectoryEntry)m_entry).getOwnerPrincipalID();
		try
		{
			ContextImpl l_context = ((DirectoryEntry)m_entry).getContextImpl();

			// A missing owner is turned into a StorageServerException that is caught at the end of
			// this method, so it is only logged and the caller gets the empty string. The same
			// empty string comes back when the principal is unknown or has no URL.
			if(l_ownerPrincipalId == null || l_ownerPrincipalId.equals(""))
			{
				throw new StorageServerException("WebdavResource:192 - Resource has no owner value "+getEntry().getName(), l_context);
			}

			Principal l_owner = l_context.findPrincipal(l_ownerPrincipalId);

			if(l_owner != null)
			{
				// The principal URL is built with the servlet context when one is present and with
				// null otherwise.
				BridelinServletContext l_xsc = (l_context instanceof BridelinServletContext) ? (BridelinServletContext)l_context : null;
				String l_url = l_owner.getPrincipalURL(l_xsc);
				if(l_url != null)
				{
					l_value = WebdavUtil.getHrefElementForUrl(l_url);
				}
			}
		}
		catch (BridelinException l_sse)
		{
			XSSLog.logException(XSSLog.ERROR, "WebdavResource:196", "Could not get value for property", l_sse);
		}
		return l_value;
	}

	/**
	 * Returns the link to this resource in the web UI as an href element.
	 */
	public String getWebuiResourceUrl(){
		String l_value = "";
		Context l_context = m_entry.getContext();
		try {
			String l_url = null;
			// Only a servlet context carries the HTTP request needed to build the web UI link.
			// Without one the value stays empty, and this is logged only when property tracing is
			// on.
			if (l_context instanceof BridelinServletContext) {
				BridelinServletContext l_xsc = (BridelinServletContext) l_context;
				l_url = WebuiURL.getNameIDURL(l_xsc.getHttpServletRequest(), getEntry());
			} else {
				if(XSSLog.m_bPropertyTrace)
					XSSLog.log(XSSLog.PROPERTY_TRACE, "WebdavResourceUrlProperty:98", "Can't return value for this property without a BridelinServletContext");
			}

			if (l_url != null) {
				l_value = WebdavUtil.getHrefElementForUrl(l_url);
			}
			return l_value;
		} catch (Exception l_e) {
			((ContextImpl)getEntry().getContext()).popException();
			// Any exception pops the context's pending exception, is logged, and yields null. That
			// differs from the empty string returned when no link could be built, so callers see
			// both results.
			XSSLog.logException(XSSLog.ERROR, "WebuiResourceUrlProperty:124", "Could not get value for property WebuiResourceUrl", l_e);
			return null;
		}
	}

	/**
	 * This method returns all ACEs set on this resource.
	 */
	public AccessControlEntry[] getAllPrincipalAccessControlEntryies() throws BridelinException
	{
		return ((DirectoryEntry)m_entry).findAllPrincipalAccessControlEntry();
	}

	/**
	 * Returns the name of the creator user
	 */
	public String getCreatorDisplayName()
	{
		try
		{
			String l_principalID = ((DirectoryEntry)m_entry).getCreatedBy();
			// When the creator ID matches no principal, the raw ID is returned as the display
			// name. A lookup failure is logged at trace level and gives the empty string.
			Principal l_creator = ((DirectoryEntry)m_entry).getContextImpl().findPrincipal(l_principalID);
			if(l_creator != null)
				return l_creator.getDisplayName();
			else
				return l_principalID;
		}
		catch (BridelinException e)
		{
			XSSLog.logException(XSSLog.PROPERTY_TRACE, "CreatorDisplayNameProperty:75", "Unexpected error getting proprety value", e);
			return "";
		}
	}

	/**
	 * Deletes the ACE with the principal ID p_principalID
	 */
	public void deleteAccessControlEntry(String p_principalID) throws EntryPermissionDeniedException, StorageServerException, InvalidRequestException, BridelinException
	{
		m_entry.deleteAccessControlEntry(p_principalID);
	}

	/**
	 * Returns the name of this resource.
	 */
	public String getName()
	{
		return m_entry.getName();
	}

	/**
	 * Subclass constructors pass the entry, its real URL, a constructed URL and the constructed
	 * flag. Properties are not built here but on first use.
	 */
	protected WebdavResource(FileSystemEntry p_entry, String p_realUrl, String p_constructedUrl, boolean p_constructed)
	{
		m_entry = p_entry;
		m_realUrl = p_realUrl;
		m_constructedUrl = p_constructedUrl;
		m_constructed = p_constructed;
	}

	protected Hashtable getProperties() throws StorageServerException
	{
		// The table is built on the first call, and every later call returns the same table, so
		// property objects persist for the life of this resource.
		if(m_properties == null)
			initWebdavProperties();
		return m_properties;
	}

	/**
	 * Adds the ACL live properties into m_properties, so it needs the table created by
	 * initWebdavProperties first; on a null table, populateProperty throws NullPointerException.
	 */
	protected void initAclProperties() throws StorageServerException
	{
		populateProperty(new SupportedPrivilegeSetProperty(this));
		populateProperty(new CurrentUserPrivilegeSetProperty(this));
		populateProperty(new PrincipalCollectionSetProperty(this));
		populateProperty(new AclProperty(this));
		populateProperty(new AclRestrictionsProperty(this));
		populateProperty(new InheritedAclSetProperty(this));
		populateProperty(new GroupProperty(this));
	}

	protected void initWebdavProperties() throws StorageServerException
	{
		// A fresh table replaces any previous one, so calling this again discards properties added
		// earlier, including ACL ones from initAclProperties.
		m_properties = new Hashtable();

		populateProperty(new CreationDateProperty(this));
		populateProperty(new SupportedLockProperty(this));
		populateProperty(new ResourceTypeProperty(this));
		populateProperty(new LastModifiedProperty(this));
		populateProperty(new LockDiscoveryProperty(this));
		populateProperty(new TicketDiscoveryProperty(this));
		populateProperty(new DisplayNameProperty(this));
		populateProperty(new CreatedByProperty(this));
		populateProperty(new LastModifiedByProperty(this));
		populateProperty(new OwnerProperty(this));
		populateProperty(new WebuiResourceUrlProperty(this));
		populateProperty(new SupportedMethodSetProperty(this));
		populateProperty(new AutoVersionProperty(this));
		populateProperty(new SupportedLivePropertySetProperty(this));
		populateProperty(new SupportedReportSetProperty(this));
		populateProperty(new CreatorDisplayNameProperty(this));
	}

	protected void populateProperty(WebdavPropertyImpl p_prop)
	{
		// Entries are keyed by PropertyID, so a second property with the same ID replaces the
		// first, because Hashtable.put overwrites.
		m_properties.put(((PropertyDefinitionImpl)p_prop.getPropertyDefinition()).getPropertyID(), p_prop);
	}

	protected static HashSet initDefinedProperties()
	{
		// Builds a new set of 19 property IDs on every call, so a caller may change its copy
		// without affecting others.
		HashSet l_return = new HashSet();

		l_return.add(CreationDateProperty.CREATION_DATE);
		l_return.add(SupportedLockProperty.SUPPORTED_LOCK);
		l_return.add(ResourceTypeProperty.RESOURCE_TYPE);
		l_return.add(LastModifiedProperty.LAST_MODIFIED);
		l_return.add(LockDiscoveryProperty.LOCK_DISCOVERY);
		l_return.add(DisplayNameProperty.DISPLAY_NAME);
		l_return.add(OwnerProperty.OWNER);
		l_return.add(SupportedMethodSetProperty.SUPPORTED_METHOD_SET);
		l_return.add(SupportedPrivilegeSetProperty.SUPPORTED_PRIVILEGE_SET);
		l_return.add(CurrentUserPrivilegeSetProperty.CURRENT_USER_PRIVILEGE_SET);
		l_return.add(PrincipalCollectionSetProperty.PRINCIPAL_COLLECTION_SET);
		l_return.add(AclProperty.ACL);
		l_return.add(AclRestrictionsProperty.ACL_RESTRICTIONS);
		l_return.add(InheritedAclSetProperty.INHERITED_ACL_SET);
		l_return.add(GroupProperty.GROUP);
		l_return.add(AutoVersionProperty.AUTO_VERSION);
		l_return.add(SupportedLivePropertySetProperty.SUPPORTED_LIVE_PROPERTY_SET);
		l_return.add(SupportedReportSetProperty.SUPPORTED_REPORT_SET);
		l_return.add(CreatorDisplayNameProperty.CREATOR_NAME);

		return l_return;
	}

	private static WebdavResource init(VirtualServer p_vs, String p_url, boolean p_isGETMethod, Context p_context) throws RevisionNotFoundException, BridelinException
	{
		// l_path defaults to the URL as given, so a path that does not begin with http skips URL
		// parsing.
		String l_path = p_url;
		try{
			// An absolute http or https URL is reduced to its file part before lookup, and a
			// malformed one becomes a bad request. The constructed-URL test below is made on the
			// reduced path.
			if(p_url.startsWith("http")){
				URL l_url = new URL(p_url);
				l_path = l_url.getFile();
			}
		}catch(MalformedURLException l_mue){
			throw new BadRequestException("ConstructedURLTranslator", l_mue);
		}

		// Example: a reduced path starting with CONSTRUCTEDHEADER goes to handleConstructedURL,
		// while anything else, such as /docs/report.txt, goes to handleRegularURL.
		if (l_path.startsWith(CONSTRUCTEDHEADER)) {
			return handleConstructedURL(l_path, p_context);
		} else {
			return handleRegularURL(l_path, p_isGETMethod, p_context, p_vs);
		}
	}

	//get webdav resource by a constructed url of the form prefix-type-id[-versionID]
	private static WebdavResource handleConstructedURL(String p_path, Context p_context) throws StorageServerException, InvalidRequestException, RevisionNotFoundException, BadRequestException
	{
		String l_constructedUrl = p_path;
		// Splitting on the dash also splits the prefix itself, so its leading part is token one,
		// and StringTokenizer drops empty tokens, so doubled dashes do not count. Example:
		// /_xy-3-17_docs-5 gives four tokens: /_xy, type 3, token 17_docs and version ID 5.
		StringTokenizer l_strTok = new StringTokenizer(p_path, "-");

		//Should contain three or four elements (first one ignored)
		if (l_strTok.countTokens() != 3 && l_strTok.countTokens() != 4) {
			throw new BadRequestException("WebdavRequest:181 - path has wrong number tokens ("+p_path+")");
		} else {
			l_strTok.nextToken(); //skip first (specialprefix)
			try
			{
				// A non-numeric type, file ID or version ID raises NumberFormatException, which is
				// caught below and turned into a BadRequestException.
				int l_type = Integer.parseInt(l_strTok.nextToken());
				String l_token = l_strTok.nextToken();
				FileSystemEntry l_entry;

				// VCR and not-versioned types carry a bare entry ID, and every other type carries
				// fileID_docstore split at the first underscore. Example: 17_docs gives file ID 17
				// and docstore docs, while a token with no underscore is a bad request.
				if (l_type == WebdavResource.TYPE_VCR || l_type == WebdavResource.TYPE_NOTVERSIONED) {
					l_entry = (FileSystemFile)FileSystem.getEntryFromID(l_token, p_context);
				} else {
					//token is fileID_docstore
					if (l_token.indexOf("_") < 0) {
						throw new BadRequestException("WebdavRequest:182 - bad tokens in url "+p_path);
					}
					String l_fileID = l_token.substring(0, l_token.indexOf("_"));
					String l_docstore = l_token.substring(l_token.indexOf("_")+1);
					l_entry = DirectoryEntry.find(l_docstore, Integer.parseInt(l_fileID), (ContextImpl)p_context);
				}

				// A lookup that finds nothing is reported as a missing revision, not as a bad
				// request.
				if (l_entry == null) {
					throw new RevisionNotFoundException("ConstructedURLTranslator:186", p_context);
				}

				String l_realUrl = l_entry.getName();
				//get the real url corresponding to the entry
				WebdavResource l_return = null;

				// A version needs the fourth token. The version ID is mapped to a version number,
				// and the file is pointed at that version with setFileVersionTarget before its
				// revision is read. The resulting Version keeps both the revision and the ID.
				if (l_type == WebdavResource.TYPE_VERSION) {
					if (!l_strTok.hasMoreTokens()) {
						throw new BadRequestException("WebdavRequest:182 - bad tokens in url "+p_path);
					}
					int l_verID = Integer.parseInt(l_strTok.nextToken());
					int l_versionNum = ((File)l_entry).getVersionFromVersionID(l_verID);
					((File)l_entry).setFileVersionTarget(l_versionNum);
					Revision l_rev = ((File)l_entry).getRevision(l_versionNum);
					l_return = new Version((FileSystemFile)l_entry, l_realUrl, l_rev, l_verID);
				} else if (l_type == WebdavResource.TYPE_VCR) {
					l_return = new VCR((FileSystemFile)l_entry, l_realUrl, true);
				} else if (l_type == WebdavResource.TYPE_VHR) {
					l_return = new VHR(l_entry, l_realUrl);
				} else if (l_type == WebdavResource.TYPE_NOTVERSIONED) {
					l_return = new NotVersionedFile((FileSystemFile)l_entry, l_realUrl, true);
				} else if (l_type == WebdavResource.TYPE_NULL_RESOURCE) {
					l_return = new WebdavNullResource((FileSystemNullResource)l_entry, l_realUrl, true);
					}

				// Any type number not handled above, such as TYPE_COLLECTION, leaves l_return null
				// and ends as a bad request.
				if (l_return == null) {
					throw new BadRequestException("WebdavRequest:221 - Can't find resource "+p_path);
				} else {
					return l_return;
				}
			}catch(NumberFormatException l_nfe){
				throw new BadRequestException("WebdavRequest:182 - bad tokens in url "+p_path);
			}
		}
	}

	//get webdav resource by its real url
	private static WebdavResource handleRegularURL(String p_path, boolean p_isGETMethod, Context p_context, VirtualServer p_vs) throws BridelinException
	{
		String l_realUrl = p_path;
		FileSystemEntry l_entry;

		// GET looks the path up through findWithRevision with -1 as the revision argument, while
		// every other method uses findEntry with false.
		if (p_isGETMethod) {
			l_entry = DirectoryEntry.findWithRevision(p_vs, p_path, -1, (ContextImpl)p_context);
		} else {
			l_entry = FileSystem.findEntry(p_vs, p_path, false, p_context);
		}

		// Every branch below either sets l_return or throws, so this method never returns null.
		WebdavResource l_return = null;
		if (l_entry != null) {
			// A file becomes a VCR when it is revisionable and a NotVersionedFile otherwise, the
			// same rule getWebdavResource(DirectoryEntry) applies.
			if (l_entry instanceof FileSystemFile) {
				if(((FileSystemFile)l_entry).isRevisionable()){
					l_return = new VCR((FileSystemFile)l_entry, l_realUrl, false);
				}else{
					l_return = new NotVersionedFile((FileSystemFile)l_entry, l_realUrl, false);
				}
			} else if (l_entry instanceof FileSystemDirectory) {
				//collection urls always end with '/'
				if (!l_realUrl.endsWith("/")) {
					// Example: /docs becomes /docs/, while /docs/ is kept as it is.
					l_realUrl += "/";
				}

				l_return = new Collection((FileSystemDirectory)l_entry, l_realUrl);
			} else if(l_entry instanceof NullResource) {
				l_return = new WebdavNullResource((FileSystemNullResource)l_entry, l_realUrl, false);
			} else {
				// An entry that is none of file, directory or null resource is treated as a
				// storage error, not as a missing resource.
				throw new StorageServerException("WebdavRequest:263",p_context);
			}
		} else {
			//entry doesn't exist, so it must either be broken or new
			l_return = new NoBridelinResource(l_realUrl);
		}
		return l_return;
	}

	/**
	 * The wrapped entry every getter reads from; many of them cast it to DirectoryEntry to reach
	 * the lock, owner, ACL and property calls.
	 */
	protected FileSystemEntry m_entry;

	protected String m_realUrl; //Real url of the resource

	/**
	 * The URL in constructed form, given by the subclass constructor and paired with
	 * m_constructed.
	 */
	protected String m_constructedUrl;

	protected boolean m_constructed;

	/**
	 * Null until getProperties first runs initWebdavProperties; it maps PropertyID to
	 * WebdavPropertyImpl.
	 */
	protected Hashtable m_properties;

	/**
	 * These type numbers appear as the second dash-separated token of a constructed URL and select
	 * the resource class in handleConstructedURL.
	 */
	public static final int TYPE_VCR = 1;

	public static final int TYPE_VHR = 2;

	public static final int TYPE_VERSION = 3;

	public static final int TYPE_NOTVERSIONED = 4;

	public static final int TYPE_COLLECTION = 5;

	public static final int TYPE_NULL_RESOURCE = 6;

	/**
	 * init treats paths starting with this prefix as constructed URLs, and because the prefix ends
	 * in a dash, its leading part becomes the first, skipped token in handleConstructedURL.
	 */
	protected static final String CONSTRUCTEDHEADER = "/_xy-";

	/**
	 * These shared empty results are returned on the no-data and failure paths of getLocks and
	 * getTickets.
	 */
	private static final Hashtable EMPTY_HASHTABLE = new Hashtable(0);

	private static final Ticket[] EMPTY_TICKET_ARRAY = new Ticket[0];

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/WebdavResource.java,v 42.12 2004/10/07 20:53:36 devuser Exp $");
}
