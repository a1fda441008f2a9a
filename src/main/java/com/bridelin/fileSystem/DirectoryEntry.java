package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.events.FileSystemEntryCopiedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryDeletedEventImpl;
import com.bridelin.fileSystem.properties.PropertyCache;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.fileSystem.subscriptions.ResourceChangedSubscriptionImpl;
import com.bridelin.fileSystem.subscriptions.ResourceCommentChangedSubscriptionImpl;
import com.bridelin.fileSystem.subscriptions.ResourceReadSubscriptionImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.Comment;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.permissions.TicketImpl;
import com.bridelin.storageServer.permissions.api.Ticket;
import com.bridelin.storageServer.properties.api.PropertyInvalidException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import com.bridelin.fileSystem.properties.DeadPropertyDefinition;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.UnsupportedPropertyDefinition;
import com.bridelin.fileSystem.properties.UnsupportedPropertyException;
import com.bridelin.fileSystem.properties.XmlDeadProperty;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.permissions.AccessControlEntryImpl;
import com.bridelin.storageServer.permissions.DirectoryAccessControlEntryImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.BooleanArrayProperty;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.DuplicatePropertyDefinitionException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.ShortStringProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import java.util.HashSet;
import com.bridelin.common.api.URL;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyRemovedEventImpl;
import com.bridelin.fileSystem.properties.DeadProperty;
import com.bridelin.fileSystem.properties.PropertyImpl;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryOwnerException;
import com.bridelin.storageServer.api.RecursiveLockException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.util.WebdavUtil;
import java.text.ParseException;
import com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.util.IntHashtable;
import com.bridelin.storageServer.notification.SubscriptionManager;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyAddedEventImpl;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.PlugInException;
import com.bridelin.fileSystem.properties.IndexedDeadProperty;
import com.bridelin.security.PrivateGroupUser;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager2;
import java.sql.SQLException;
import com.bridelin.fileSystem.subscriptions.SubscriptionImpl;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;

/**
 * Base for file-system entries: holds the database-mapped fields plus lazily loaded locks,
 * subscriptions and non-versioned properties; permission checks go through m_context.
 */
public abstract class DirectoryEntry implements com.bridelin.storageServer.api.FileSystemEntry {

    /**
     * Stays -1 until a path ID is assigned.
     */
    protected int m_pathID = -1;
    /**
     * Static, so shared by every entry in the JVM; Hashtable synchronizes each call.
     */
    private static Hashtable m_dirEntSqlCache = new Hashtable(30);

    //boolean for keeping track of whether we have added the special name already
    private boolean m_bGenerateSpecialName = false;
    //boolean that remembers if this object has changed
    private boolean m_changed = false;

    // cache entries
    private Boolean[] m_secCache = new Boolean[3];

    private static String m_className = "com.bridelin.fileSystem.DirectoryEntry";

    private DirectoryEntrySql m_direntSql;

	/**
	 * Built once when the class loads and shared by all instances.
	 */
	private static final boolean[] m_okChars = okCharArray();

    private static final String DEFAULT_GROUP_DIGEST_STRING="00";

    public static final int SET_OWNER_FROM_PARENT  = 0;

    public static final int SET_OWNER_FROM_OPERATOR = 1;

    /**
     * Use this value to request results without a size limit.
     */
    public static final int QUERY_SIZE_NO_LIMIT = -1;

    /**
     * Indexes into m_secCache; each slot is a Boolean so null can mean not yet computed.
     */
    public static final int SECCACHE_CONDITIONS = 0;
    public static final int SECCACHE_OWNER = 1;


    /**
     * The three allowed values of m_dbRowLocked.
     */
    public static final int DB_ROW_LOCK_NO             = 0;
    public static final int DB_ROW_LOCK_DEPTH_0        = 1;
    public static final int DB_ROW_LOCK_DEPTH_INFINITY = 2;

    //variables mapped to fields in database
    protected String m_direntName;
    protected String m_preMoveName;  // this has the name of the folder if this is in the middle of a Move
    protected String m_fileName;

    //the virtual server to which this entry belongs
    protected VirtualServer m_virtualServer;

    //internal id of the owner principal
    protected int m_ownerPrincipalID;

    //for optimization, we hold a pointer to our context
    protected com.bridelin.security.ContextImpl m_context;

    protected String m_contentType;
    protected String m_contentLanguage;

    protected int m_ID;

    //the id of the directory this entry lives in
    protected int m_parentID;

    protected String m_type;

    protected boolean m_userReadable;
    protected boolean m_userWriteable;
    protected boolean m_userDeleteable;
    protected boolean m_userPermissionable;
    protected boolean m_userChildInheritReadable;
    protected boolean m_userChildInheritWriteable;
    protected boolean m_userChildInheritDeleteable;
    protected boolean m_userChildInheritPermissionable;

    protected boolean m_ownerDeleteable;
    protected boolean m_ownerWriteable;
	protected boolean m_ownerChildInheritDeleteable;
    protected boolean m_ownerChildInheritWriteable;
    
    //dbrowlocked should be one of three values:
    // DB_ROW_LOCK_NO
    // DB_ROW_LOCK_DEPTH_0
    // DB_ROW_LOCK_DEPTH_INFINITY
    protected int m_dbRowLocked;

    // Hashtable to hold access control entries mapped by principalID
    public Hashtable m_accessControlEntry;

    //hashtable for holding the locks on a filesystementry
    //this is loaded on demand when a lock method is called on it
    protected Hashtable m_locks;

    protected boolean m_hasLocks;

    protected boolean m_hasDeadProperties;

    protected boolean m_locksLoadedFromDB = false;

    /**
     * 0 means no lock; read only after loadLocks, as hasExistingLocks and getTypeOfLock do.
     */
    protected int m_lockType;

    protected boolean m_logging;

    protected long m_fileSize;
    protected int m_latestVersion;

    protected long m_quota;
    protected boolean m_quotaProtected;

	protected Ticket m_ticketUsedForRead;
	protected Ticket m_ticketUsedForWrite;
	
    protected String m_trashcanPath;

    protected Timestamp m_creationDate;
    protected int m_createdBy;
    protected Timestamp m_lastUpdateDate;
    protected int m_lastUpdatedBy;
    protected int m_highestVersion;

    //flag to tell us whether this folder holds subscriptions
    //   used as an optimization to avoid loading them every time
    protected boolean m_hasSubscriptions = false;

    // the set of subscriptions that this entry carries
    protected DirectoryEntrySubscriptions m_subscriptions = new DirectoryEntrySubscriptions();
    
    protected String m_docStore;

    protected String m_childInheritOnCreate;

    protected PropertyCache m_nonVersionedProperties = new PropertyCache(this, -1);

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/DirectoryEntry.java,v 42.65 2005/03/10 16:32:51 devuser Exp $");

    public String getName() {
        return m_direntName;
    }

    public VirtualServer getVirtualServer() {
        return m_virtualServer;
    }

    public String getEntryOwnerPrincipalID() throws StorageServerException {
        try {
            // The owner is stored as an internal int and mapped to a principal ID string per
            // docstore through PrincipalIDCache.
            return PrincipalIDCache.getPrincipalID(getDocstoreName(), m_ownerPrincipalID, m_context);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DirectoryEntry:101", l_ie, m_context);
        }
    }

    public com.bridelin.security.api.Context getContext() {
        return m_context;
    }

    public boolean isUserReadable() {
        return m_userReadable;
    }

    public boolean isUserWriteable() {
        return m_userWriteable;
    }

    public boolean isUserDeleteable() {
        return m_userDeleteable;
    }

    public boolean isUserPermissionable() {
        return m_userPermissionable;
    }

    public boolean isOwnerDeleteable() {
        return m_ownerDeleteable;
    }

    public boolean isOwnerWriteable() {
        return m_ownerWriteable;
    }

	public boolean isOwnerChildInheritDeleteable() {
		return m_ownerChildInheritDeleteable;
	}

	public boolean isOwnerChildInheritWriteable() {
		return m_ownerChildInheritWriteable;
	}

    public long getEntrySize() {
        return m_fileSize;
    }

    /**
    // get the entry ID
    // entry ID is composed of the fs entry ID and the docstore name
    */
    public String getEntryID() {
        // Entry ID joins the numeric ID and docstore name, e.g. ID 42 in docstore "ds1" gives
        // "42_ds1".
        return (new StringBuffer()).append(getID()).append("_").append(getDocstoreName()).toString();
    }
    
    /**
    // get pathID for this entry
    // name ID is composed of the path ID and the docstore name
    */
    public String getNameID() {
        // Same form as the entry ID but with the path ID; before a path ID is set this yields
        // "-1_ds1" for docstore "ds1".
        return (new StringBuffer()).append(m_pathID).append("_").append(getDocstoreName()).toString();
    }

    public abstract long getTotalSize() throws StorageServerException, InvalidRequestException;

    public boolean hasExistingLocks() throws com.bridelin.storageServer.api.StorageServerException {
        //make sure locks have been loaded
        loadLocks();

        // A lock type of 0 means no lock is held; any other value counts as locked.
        return (getTypeOfLock() != 0);
    }

    public int getTypeOfLock() throws com.bridelin.storageServer.api.StorageServerException {
        // make sure locks are loaded
        loadLocks();

        return m_lockType;
    }

    public LockEntry getLock(String p_lockID) throws com.bridelin.storageServer.api.EntryPermissionDeniedException, com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.api.InvalidRequestException {

        // Reading a single lock requires read access on the entry.
        if (!m_context.isEntryReadable(this)) throw new com.bridelin.storageServer.api.EntryReadException(getVirtualServer(), getName(), m_context);

        return findFileSystemEntryLock(p_lockID);
    }

    /**
     * Create new ticket.
     */
    public com.bridelin.storageServer.permissions.api.Ticket createTicket(boolean p_read, boolean p_write, int p_timeoutInMillis, int p_maxVisits) throws com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.api.InvalidRequestException, com.bridelin.storageServer.api.EntryReadException, com.bridelin.storageServer.api.EntryWriteException {
        return com.bridelin.storageServer.permissions.TicketImpl.create(this, p_read, p_write, p_timeoutInMillis, p_maxVisits, getContext());
    }

    public Ticket[] getTickets() throws com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.api.InvalidRequestException {
        // The array order follows the Hashtable's key enumeration, so callers must not rely on any
        // ticket ordering.
        Hashtable l_tickets = internalGetTickets();
        Ticket[] l_rv = new Ticket[l_tickets.size()];
        Enumeration l_enum = l_tickets.keys();
        int i=0;
        while (l_enum.hasMoreElements()) {
            l_rv[i++] = (Ticket)l_tickets.get(l_enum.nextElement());
        }
        return l_rv;
    }

	/**
	 *  gets tickets; the full set only for permissionable users or the entry owner
	 */
	public Hashtable internalGetTickets() throws com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.api.InvalidRequestException {
		// Permissionable users and the entry owner get the full ticket set (true); everyone else
		// gets the restricted set (false).
		if (isUserPermissionable() || m_context.isEntryOwner(this)) return TicketImpl.find(this, getContext(), true);
		else return TicketImpl.find(this, getContext(), false);
		
	}
	
    public Comment createComment(String p_author, String p_comment) throws com.bridelin.storageServer.api.EntryPermissionDeniedException, com.bridelin.storageServer.api.StorageServerException {
        return CommentImpl.create(this, p_author, p_comment, getContext());
    }

    public Comment[] getComments() throws com.bridelin.storageServer.api.EntryPermissionDeniedException, com.bridelin.storageServer.api.StorageServerException {
        try {
            return CommentImpl.find(this);
        } catch (InternalException p_ie) {
            throw new StorageServerException("DirectoryEntry:210", p_ie, getContext());
        }
    }

    public void deleteAllComments() throws com.bridelin.storageServer.api.EntryPermissionDeniedException, com.bridelin.storageServer.api.StorageServerException {
        try {
            CommentImpl.deleteAllComments(this);
        } catch (InternalException p_ie) {
            throw new StorageServerException("DirectoryEntry:218", p_ie, getContext());
        }
    }

    /**
     Creates a subscription of the given type. An exception is thrown if the subscriber
     is not a user or the subscription type is unknown.
    */
    public Subscription createSubscription(String p_subscriberPrincipalID, int p_subscriptionType, int p_notificationType, Timestamp p_expirationDate) throws BridelinException {

		// A principal that exists but is not a UserBase makes this cast throw ClassCastException,
		// not the IllegalArgumentException below, which covers only a null lookup.
		UserBase l_subscriber = ((UserBase)getContextImpl().findPrincipal(p_subscriberPrincipalID));
		if (l_subscriber==null)		// check for a user (can't subscribe to unmapped users)
			throw new IllegalArgumentException("DirectoryEntry:239");	//$NON-NLS-1$

        Subscription l_subscription = null;
        // Subscription type codes are 1 for resource changed, 2 for comment changed and 3 for
        // read; any other value is rejected before anything is created.
        switch (p_subscriptionType) {
            case Subscription.RESOURCE_CHANGED_SUBSCRIPTION_TYPE:
                l_subscription = ResourceChangedSubscriptionImpl.create(p_subscriberPrincipalID, this, p_notificationType, p_expirationDate);
                break;

            case Subscription.RESOURCE_COMMENT_CHANGED_SUBSCRIPTION_TYPE:
                l_subscription= ResourceCommentChangedSubscriptionImpl.create(p_subscriberPrincipalID, this, p_notificationType, p_expirationDate);
                break;

            case Subscription.RESOURCE_READ_SUBSCRIPTION_TYPE:
                l_subscription = ResourceReadSubscriptionImpl.create(p_subscriberPrincipalID, this, p_notificationType, p_expirationDate);
                break;

            default:
                throw new IllegalArgumentException("DirectoryEntry:240");	//$NON-NLS-1$
        }

        // The new subscription is also added to this entry's in-memory set so later reads on the
        // same object see it.
        if (l_subscription != null) m_subscriptions.addSubscription(l_subscription);

        return l_subscription;
    }

    /**
     Removes any subscriptions that match the passed in subscriber ID among those
     visible to the caller.
    */
    public void deleteSubscriptions(String p_subscriberPrincipalID) throws BridelinException {
        Subscription[] l_subscription = null;

        // get the list of the subscriber's subscriptions visible to the caller
        l_subscription = getSubscriptions(p_subscriberPrincipalID);

        // only delete if there's some subscription
        if (l_subscription!=null) {
            // The list is already filtered to what the caller may see, so a caller without
            // permission rights deletes only its own subscriptions and silently skips everyone
            // else's.
            for (int i=0; i<l_subscription.length; i++) commonDeleteSubscription(l_subscription[i]);
        }
    }

    /**
     Removes the specific subscription that was passed in.
    */
    public void deleteSubscription(Subscription p_subscription) throws BridelinException {

        Subscription[] l_subscriptions = null;
        boolean l_found = false;

        // verify that the subscription matches our subscription entry
        if (!this.equals(p_subscription.getResource())) throw new IllegalArgumentException("DirectoryEntry:297");	//$NON-NLS-1$

        // retrieve the list of current subscriptions
        l_subscriptions = getSubscriptions();

        // find our matching subscription
        for (int i=0; i<l_subscriptions.length; i++) {
            if (l_subscriptions[i].equals(p_subscription)) {
                    commonDeleteSubscription(l_subscriptions[i]);
                    l_found = true;
                    break;
            }
        }

        // getSubscriptions drops expired ones, so an expired subscription never matches above; it
        // is still deleted here, and a non-expired miss is only logged, not refused.
        if (!l_found) {
            // we could not locate the subscription in our current set, could be an expired subscription
            Timestamp l_now = ServletUtil.getGMT();

            // Expiry is judged against the current GMT time from ServletUtil.
            boolean l_isExpired = p_subscription.getExpirationDate().before(l_now);

            if(!l_isExpired) {
				XSSLog.log(XSSLog.FILE_SYS_ENTRY_ERROR, "DirectoryEntry:313", "Not an expired subscription");
			}

            // delete the subscription
            commonDeleteSubscription(p_subscription);
        }
    }

    /**
    // returns an array of Subscription objects that have the specified subscriberPrincipalID
    */
    public Subscription[] getSubscriptions(String p_subscriberPrincipalID) throws BridelinException {

        Subscription[] l_subscriptions = getSubscriptions();
        Vector l_result = new Vector();

        if (l_subscriptions!=null) {
            // Go through the entire subscriptions, picking matches and adding to the results vector
            for (int i=0; i<l_subscriptions.length; i++) {
                // The subscriber ID must not be null, or equals throws NullPointerException as
                // soon as there is at least one subscription.
                if (p_subscriberPrincipalID.equals(l_subscriptions[i].getSubscriberPrincipalID())) l_result.add(l_subscriptions[i]);
            }
        }

        // Returns an empty array, never null, when nothing matches.
        return (Subscription[]) l_result.toArray(new Subscription[0]);
    }

    /**
     Returns an array of non-expired subscriptions for this directory entry. If the caller is not
     the permission holder of the resource, the results will be only subscriptions owned
     by the user.
    */
    public Subscription[] getSubscriptions() throws BridelinException {

		Context l_context = getContext();

		// Callers with permission rights see every subscription on the entry; everyone else sees
		// only the ones they subscribed themselves.
		boolean isOwnerOrAdmin = l_context.isEntryPermissionable(this);

		String l_userPrincipalID = l_context.getContextUser().getPrincipalID();

		Vector l_result = null;

		// only attempt a load if we have subscriptions on this object
		if (hasSubscriptions()) {
		
			// Get master subscription set
			Subscription[] l_subscriptions = m_subscriptions.getSubscriptions();

			// if the caller is not the permissionable, we will only return a subset of the master list
			if (!isOwnerOrAdmin) {
                
				// Comparison is by principal ID string, so a subscription owned by a different
				// principal never reaches a non-permissionable caller.
				l_result = new Vector();

				// Go through the entire subscriptions, picking matches and adding to the results vector
				for (int i=0; i<l_subscriptions.length; i++) {
					
					String l_subscriberID = l_subscriptions[i].getSubscriberPrincipalID();

					if (l_userPrincipalID.equals(l_subscriberID)) l_result.add(l_subscriptions[i]);
				}
			}
			//else promote the resource subscriptions to the resource abstraction
			else l_result=new Vector(Arrays.asList(l_subscriptions));

		}
	 
		// no result set has been calculated yet thus no subscriptions were found
		if (l_result==null) l_result = new Vector(0);
 
        //  Filter non-expired subscriptions for final result
        return onlyNonExpiredSubscriptions(l_result);
    }

    /**
     @param p_ID - the ID of the lock to look for
     @returns the specific lock with that ID
    */
    public LockEntry findFileSystemEntryLock(String p_ID) throws com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.api.InvalidRequestException {

        // Returns null both when no lock table exists and when no lock has this ID; callers must
        // handle null rather than expect an exception.
        Hashtable l_locks = internalGetLocks();

        if (l_locks != null) {
            LockEntry l_return = ((LockEntry)(l_locks.get(p_ID)));

            if (l_return == null) return null;

            return l_return;
        } else return null;
    }

    /**
     * Get an array of locks for this FileSystemEntry
     * @return LockEntry[] - The array of locks
     */
    public LockEntry[] getLocks() throws com.bridelin.storageServer.api.EntryPermissionDeniedException, com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.api.InvalidRequestException {
        // Reading locks requires read access; findFileSystemEntryLocks itself does no permission
        // check.
        if (!m_context.isEntryReadable(this)) throw new com.bridelin.storageServer.api.EntryReadException(getVirtualServer(), getName(), m_context);

        return findFileSystemEntryLocks();
    }

    /**
     @returns all of the locks for this directory entry
    */
    public LockEntry[] findFileSystemEntryLocks() throws com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.api.InvalidRequestException {

        // Always returns an array, zero-length when there are no locks, never null.
        Hashtable l_locks = internalGetLocks();

        int l_size = 0;

        if (l_locks != null) l_size = l_locks.size();

        LockEntry[] l_return = new LockEntry[l_size];

        if (l_size > 0) {
            Enumeration l_enum = l_locks.elements();
            int i = 0;

            while (l_enum.hasMoreElements()) {
                l_return[i] = (LockEntry)(l_enum.nextElement());
                i++;
            }

            return l_return;
        } else

            //locks has no elements, so return a zero-sized array
            return l_return;
    }

    /**
     * Creates a lock with the maximum lock timeout on this DirectoryEntry, without passing in an owner.
     * @param p_lockType the type of lock to create
     * @param p_depth the depth of the lock to create
     */
    public LockEntry lock(int p_lockType, int p_depth) throws com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.api.EntryLockedException, com.bridelin.storageServer.api.EntryWriteException, com.bridelin.storageServer.api.RecursiveLockException, com.bridelin.storageServer.api.EntryConditionsException, com.bridelin.storageServer.api.InvalidRequestException {
        // Passes an empty owner string and the configured maximum lock time, so this overload
        // never takes a caller-chosen timeout.
        return createLock(p_lockType, "", p_depth, Parameters.getMaxLockSeconds());
    }

    /**
     * Creates a lock with the given owner.
     * @param p_type the type of lock to create
     * @param p_depth the depth of the lock to create
     * @param p_timeout the length of the lock timeout, in seconds
     * @param p_webdavOwner the owner of the lock
     */
    public LockEntry lock(int p_type, int p_depth, int p_timeout, String p_webdavOwner) throws com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.api.EntryLockedException, com.bridelin.storageServer.api.EntryWriteException, com.bridelin.storageServer.api.RecursiveLockException, com.bridelin.storageServer.api.EntryConditionsException, com.bridelin.storageServer.api.InvalidRequestException {
        // The public argument order (type, depth, timeout, owner) differs from createLock's (type,
        // owner, depth, timeout), so keep the reordering here when either signature changes.
        return createLock(p_type, p_webdavOwner, p_depth, p_timeout);
    }

    public void deleteLock(LockEntry p_lock) throws com.bridelin.storageServer.api.InvalidRequestException, com.bridelin.storageServer.api.EntryConditionsException, com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.api.EntryOwnerException, com.bridelin.storageServer.api.EntryLockedException, com.bridelin.storageServer.api.EntryWriteException, VersionException {
        // Conditions are checked first, so an invalid-conditions caller gets
        // EntryConditionsException even if it also lacks ownership.
        if (!m_context.areConditionsValid(this)) throw new com.bridelin.storageServer.api.EntryConditionsException(m_virtualServer, m_direntName, m_context);

       	// The cast means any LockEntry not backed by com.bridelin.fileSystem.Lock fails with
       	// ClassCastException before the permission check runs.
       	final boolean l_isUserLockOwner = ((com.bridelin.fileSystem.Lock)p_lock).isCurrentUserLockOwner(m_context);

		// DELETE can be done by the lock owner with write access
		// or by a user with permission rights on the entry
		if (!m_context.isEntryPermissionable(this) && (!m_context.isEntryWriteable(this) || !l_isUserLockOwner))
			throw new com.bridelin.storageServer.api.EntryOwnerException(m_virtualServer, m_direntName, m_context);

        // passed security requirement. Now delete.
        ((com.bridelin.fileSystem.Lock)p_lock).delete();

        // check if we should delete the user token lock
        checkForLastLock();
    }

    public void renewLock(LockEntry p_lock, int p_timeout) throws com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.api.EntryConditionsException, com.bridelin.storageServer.api.InvalidRequestException, com.bridelin.storageServer.api.EntryOwnerException {
        if (!m_context.areConditionsValid(this)) throw new com.bridelin.storageServer.api.EntryConditionsException(getVirtualServer(), getName(), m_context);

        // Only the lock owner may renew; unlike deleteLock, holding permission rights on the entry
        // is not enough.
        if (!((com.bridelin.fileSystem.Lock)p_lock).isCurrentUserLockOwner(m_context)) throw new com.bridelin.storageServer.api.EntryOwnerException(m_virtualServer, m_direntName, m_context);

        ((com.bridelin.fileSystem.Lock)p_lock).refreshLock(p_timeout);
    }

    public String getCreatedByPrincipalID() throws com.bridelin.storageServer.api.StorageServerException {
        try {
            return PrincipalIDCache.getPrincipalID(getDocstoreName(), m_createdBy, m_context);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DirectoryEntry:40", l_ie, m_context);
        }
    }

    public String getCreatedBy() {
        try {
            return getCreatedByPrincipalID();
        } catch (BridelinException l_ie) {
            // Unchecked wrapper: a failed principal lookup surfaces as a RuntimeException carrying
            // only this code.
            throw new RuntimeException("DirectoryEntry:50");
        }
    }

    public int getCreatedByInternalID() {
        return m_createdBy;
    }

    public java.sql.Timestamp getCreationTimestamp() {
        return m_creationDate;
    }

    public java.sql.Timestamp getLastUpdateTimestamp() {
        return m_lastUpdateDate;
    }

    /**
     * When false, getSubscriptions returns an empty result without reading m_subscriptions at all.
     */
    public boolean hasSubscriptions() {
        return m_hasSubscriptions;
    }

    public String getLastUpdatedByPrincipalID() throws BridelinException {
        try {
            return PrincipalIDCache.getPrincipalID(getDocstoreName(), m_lastUpdatedBy, m_context);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DirectoryEntry:60", l_ie, m_context);
        }
    }

    public String getLastUpdatedBy() {
        try {
            return getLastUpdatedByPrincipalID();
        } catch (BridelinException l_ie) {
            // Same unchecked wrapping as getCreatedBy, with its own code.
            throw new RuntimeException("DirectoryEntry:70");
        }
    }

    public int getLastUpdatedByInternalInt() {
        return m_lastUpdatedBy;
    }

    public void delete() throws com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.api.EntryDeleteException, com.bridelin.storageServer.api.RecursiveDeleteException, com.bridelin.storageServer.api.InvalidRequestException, com.bridelin.storageServer.api.QuotaExceededException, com.bridelin.storageServer.api.EntryConditionsException, com.bridelin.storageServer.api.EntryLockedException, VersionException, com.bridelin.storageServer.api.InvalidTrashCanException, com.bridelin.storageServer.api.InvalidEntryNameException, com.bridelin.storageServer.api.EntryOwnerException {
        try {
            // The returned array is unused; a failure here is logged and never stops the deletion.
            getSubscriptions();
        } catch (BridelinException l_xe) {
            // couldn't load subscriptions ... let's log it and continue with our deletion
			XSSLog.log(XSSLog.FILE_SYS_ENTRY_ERROR, "DirectoryEntry:540", "Failed to load subscriptions");
        }

        //create the filesystem event
        FileSystemEvent l_event = new FileSystemEntryDeletedEventImpl(this, m_virtualServer, m_direntName);

        //add the event to dispatch at commit time
        m_context.addEvent(l_event, true);

        // The deleted event is queued before the node is removed and is dispatched at commit; this
        // overload is the same as delete(false).
        deleteNode(false, true);
    }

    public void delete(boolean p_force) throws BridelinException {
        try {
            // As in delete(), the result is unused and a failure is only logged.
            getSubscriptions();
        } catch (BridelinException l_xe) {
            // couldn't load subscriptions ... let's log it and continue with our deletion
			XSSLog.log(XSSLog.FILE_SYS_ENTRY_ERROR, "DirectoryEntry:559", "Failed to load subscriptions");
        }

        //create the filesystem event
        FileSystemEvent l_event = new FileSystemEntryDeletedEventImpl(this, m_virtualServer, m_direntName);

        //add the event to dispatch at commit time
        m_context.addEvent(l_event, true);

        deleteNode(p_force, true);
    }

    public com.bridelin.storageServer.api.FileSystemEntry copyEntry(int p_fromVersion, String p_toVirtualServerName, String p_toDirPath, String p_toName, String p_toPrincipalID, boolean p_overwrite) throws com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.api.DuplicateEntryException, com.bridelin.storageServer.api.EntryLockedException, com.bridelin.storageServer.api.EntryPermissionDeniedException, com.bridelin.storageServer.api.MoveCopyToSubdirectoryException, com.bridelin.storageServer.api.EntryConditionsException, com.bridelin.storageServer.api.RecursiveDeleteException, com.bridelin.storageServer.api.QuotaExceededException, com.bridelin.storageServer.api.NoSuchParentDirectoryException, VersionException, com.bridelin.storageServer.api.InvalidEntryNameException, com.bridelin.storageServer.api.InvalidRequestException, PropertyInvalidException, com.bridelin.storageServer.api.InvalidTrashCanException {
        // An unknown virtual server name yields null from find and is reported as a
        // StorageServerException instead of being passed on.
        VirtualServer l_toVirtualServer = VirtualServerImpl.find(p_toVirtualServerName);

        if (l_toVirtualServer == null) throw new StorageServerException("DirectoryEntry:80", m_context);

        return copyToLocal(p_fromVersion, l_toVirtualServer, p_toDirPath, p_toName, p_toPrincipalID, p_overwrite);
    }

    public void copyToRemote(int p_fromVersion, com.bridelin.common.api.URL p_toURL, String p_toPrincipalID, boolean p_overwrite, int p_copyDepth) throws BridelinException {
        // Copying to another server is never supported; this always throws.
        throw new StorageServerException("Cross-Server copy not supported", m_context);
    }


    //request was made to copy from a FileSystemEntry to where "to" is on this localhost
    public FileSystemEntry copyToLocal(int p_fromVersion, VirtualServer p_toVirtualServer, String p_toParent, String p_toName, String p_toOwnerPrincipalID, boolean p_overwrite) throws VersionException, com.bridelin.storageServer.api.InvalidRequestException, com.bridelin.storageServer.api.InvalidEntryNameException, com.bridelin.storageServer.api.EntryConditionsException, com.bridelin.storageServer.api.NoSuchParentDirectoryException, com.bridelin.storageServer.api.QuotaExceededException, com.bridelin.storageServer.api.RecursiveDeleteException, com.bridelin.storageServer.api.MoveCopyToSubdirectoryException, com.bridelin.storageServer.api.EntryPermissionDeniedException, com.bridelin.storageServer.api.EntryLockedException, com.bridelin.storageServer.api.DuplicateEntryException, com.bridelin.storageServer.api.StorageServerException, PropertyInvalidException, com.bridelin.storageServer.api.InvalidTrashCanException {

        // 2 selects a copy (rather than a move) in copyNode
        FileSystemEntry l_created = copyNode(p_fromVersion, p_toVirtualServer, p_toParent, p_toName, p_toOwnerPrincipalID, 2, p_overwrite, false);

        ((DirectoryEntry)l_created).copyComments(this);

        // The copied event records the target as parent, slash and name, e.g. parent "/docs" and
        // name "a.txt" give "/docs/a.txt".
        FileSystemEvent l_newEvent = new FileSystemEntryCopiedEventImpl(this, p_fromVersion, (new StringBuffer()).append(p_toParent).append("/").append(p_toName).toString(), p_toVirtualServer.getName());

        // Queued after the copy and comment copy complete, so a failure in either leaves no copied
        // event from this call.
        m_context.addEvent(l_newEvent, true);

        return l_created;
    }
    
    /**
        Moves the directory entry to the parent <code>p_toParent</code> under the name <code>p_toName</code>.
        After the move, the children cache of the original parent directory is cleared.

        @param p_toParent the path of the parent directory to be moved to 
        @param p_toName the name of the file to change to
        @param p_overwrite a flag that indicates that if an existing file is at the location that this entry is being 
        moved, it will be overwritten.
        @exception DuplicateEntryException if a file with that name already exists in the parent directory and
        <code>p_overwrite</code> is <code>false</code>
        @exception MoveCopyToSubdirectoryException if a directory entry is being moved to a subdirectory of itself
     */
    public void move(String p_toParent, String p_toName, boolean p_overwrite) throws StorageServerException,DuplicateEntryException,EntryLockedException,
        EntryPermissionDeniedException,MoveCopyToSubdirectoryException,EntryConditionsException,RecursiveDeleteException,QuotaExceededException,
        RecursiveMoveException,NoSuchParentDirectoryException,InvalidEntryNameException,InvalidRequestException,VersionException,PropertyInvalidException,InvalidTrashCanException
    {
		// remember the old path so the old parent's directory cache can be flushed after the move
		String l_oldPath = this.getName();


		// This must run after the old path is captured, because the move changes what getName()
		// returns.
		moveNode(p_toParent,p_toName,p_overwrite,false,true);



		//****update old parent**********************************************************************************************************************
		String l_oldParentPath = FileSystemUtil.getParentFullName(l_oldPath);	
		// The old parent is looked up only after the move succeeds, by the path saved before
		// moveNode. Its cached child list is cleared so it no longer lists this entry. If moveNode
		// throws, this step never runs and the old parent's cache is left as it was.
		DirectoryEntry l_oldParentDirEntry = DirectoryEntry.find( m_virtualServer,l_oldParentPath,false,m_context );
		((Directory)l_oldParentDirEntry).clearDirectoryEntryChildrenCache();



        // By this point getName() returns the new path, so the log pairs the saved old path with
        // the new one.
        if ( XSSLog.m_bFileSysEntryTrace )XSSLog.log( XSSLog.FILE_SYS_ENTRY_TRACE,  "DirectoryEntry:438", "Moved node " + l_oldPath +" to " + this.getName() );
    }

    /**
        Returns the AccessControlEntry object for the given principal ID.  If no entry exists yet
        for the principal, an empty one is created and cached.
        @param p_principalID the principalID the <code>ACE</code> is for.
        @return the <code>AccessControlEntry</code> object for the given principal.
        @exception EntryPermissionDeniedException if the user does not have permission to
        read the directory entry's <code>AccessControlEntry</code>.
        @exception StorageServerException if there was a database i/o exception or file IO exception encountered
        @exception InvalidRequestException if an invalid parameter value was specified
    **/
    public AccessControlEntry getAccessControlEntry(String p_principalID) throws EntryPermissionDeniedException,StorageServerException,InvalidRequestException
    {
        // The permission check comes before the lookup, so a caller without permission never
        // causes an empty entry to be created and cached.
        if(!m_context.isEntryPermissionable(this))
        {
            throw new EntryPermissionException(getVirtualServer(),getName(),m_context);
        }
        else return findPrincipalAccessControlEntry(p_principalID);
    }

    /**
        This method will delete the <code>AccessControlEntry</code> object for the given
        principal ID.  For some built-in principals the entry is not deleted but reset
        to deny all permissions.
        @param p_principalID the id of the principal to be deleted.
        @exception EntryPermissionDeniedException if the user does not have permission to
        read the directory entry's <code>AccessControlEntry</code>.
        @exception InvalidRequestException if an invalid parameter value was specified
        @exception StorageServerException if there was a database i/o exception or file IO exception encountered
    **/
    public void deleteAccessControlEntry(String p_principalID) throws EntryPermissionDeniedException,StorageServerException,InvalidRequestException
	{
	    // Going through getAccessControlEntry applies the permission check before anything is
	    // reset or deleted. If no entry exists yet, this creates and caches an empty one, which is
	    // then deleted or reset.
	    AccessControlEntry l_ace = getAccessControlEntry(p_principalID);
	    try
	    {
		    switch ( PrincipalIDCache.getInternalPrincipalID( getDocstoreName(),p_principalID,m_context ) )
			{
			case PrincipalIDCache.ALL_PRINCIPALS_PRINCIPAL_ID:
			case PrincipalIDCache.AUTHENTICATED_PRINCIPAL_ID:
			// Internal principal IDs 1, 3 and 4 are never removed. Their entry is kept and every
			// permission is set to FALSE, so the principal stays listed with all access denied.
			case PrincipalIDCache.OWNER_PRINCIPAL_ID: l_ace.setAccessControlEntry(Boolean.FALSE,Boolean.FALSE,Boolean.FALSE,Boolean.FALSE);
												  break;
			// Every other principal's entry is deleted outright. The cast assumes
			// findPrincipalAccessControlEntry only ever hands back AccessControlEntryImpl
			// instances.
			default:((AccessControlEntryImpl)l_ace).delete();
					break;
			}
		}
		catch(InternalException p_ie)
		{
		    throw new StorageServerException("DirectoryEntry:510",p_ie,m_context);
		}
		catch(BridelinException p_xe)
		{
            // Declared exception types are rethrown unchanged so callers can still tell them
            // apart. Any other BridelinException is wrapped in a StorageServerException.
            if(p_xe instanceof StorageServerException)
                throw (StorageServerException) p_xe;
            else
            if(p_xe instanceof EntryPermissionDeniedException)
                throw (EntryPermissionDeniedException) p_xe;
            else
            if(p_xe instanceof InvalidRequestException)
                throw (InvalidRequestException) p_xe;
            else
                throw new StorageServerException("DirectoryEntry:519",p_xe,m_context);
		}
	}

    /**
	 *  Returns the cached entry for the principal, creating an empty one if none exists.
	 *  No permission check is done.
	 */
    public AccessControlEntry findPrincipalAccessControlEntry(String p_principalID) throws StorageServerException,InvalidRequestException
	{
        // The entries are loaded once, on first use, and reused from then on.
        if (m_accessControlEntry== null) populateAccessControlEntry();
		try
		{
			int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID( getDocstoreName(),p_principalID,m_context );
			Integer l_int = new Integer(l_internalPrincipalID);
			AccessControlEntry l_return = (AccessControlEntry)m_accessControlEntry.get( l_int );
			if (l_return == null)
			{
				// A type of "D" gets the directory form with eight flags. Any other type gets the
				// plain form with four flags. This must stay in step with the array type chosen in
				// findAllPrincipalAccessControlEntry.
				if (m_type.equals("D")) //if this is a directory
					l_return = new DirectoryAccessControlEntryImpl(this,l_internalPrincipalID,false,false,false,false,false,false,false,false);
				else
					l_return = new AccessControlEntryImpl(this,l_internalPrincipalID,false,false,false,false);

				// The new all-false entry is cached under the same Integer key. Later calls return
				// this same object, and findAllPrincipalAccessControlEntry includes it even though
				// it was never stored.
				m_accessControlEntry.put( l_int, l_return );
			}
			return l_return;
		}
		catch (InternalException l_ie )
		{
			throw new StorageServerException( "DirectoryEntry:90", l_ie,m_context );
		}

	}


    /**
      Returns the Access Control Entries for all users and groups defined on this item.
      @exception EntryPermissionException if the entry's permissions may not be read
      @see #getAccessControlEntry
      @see AccessControlEntry
    **/
	public AccessControlEntry[] getPrincipalAccessControlEntries() throws BridelinException
	{
		// Same check as getAccessControlEntry. Without permission this throws rather than
		// returning an empty array.
		if ( !m_context.isEntryPermissionable( this ) )
            throw new EntryPermissionException(getVirtualServer(),this.getName(),m_context);
		else return findAllPrincipalAccessControlEntry();
	}


    /**
	 *  Returns all cached access control entries of this item without a permission check.
	 */
	public AccessControlEntry[] findAllPrincipalAccessControlEntry() throws StorageServerException,InvalidRequestException
	{
        if (m_accessControlEntry==null) populateAccessControlEntry();

        // The size is read before enumerating, and nothing in this method adds to the table in
        // between, so every slot is filled. An empty table gives a zero-length array.
        int l_returnSize = m_accessControlEntry.size();
		AccessControlEntry[] l_return;
		// The array's runtime element type follows m_type. For a "D" entry, storing an element
		// that is not a DirectoryAccessControlEntryImpl would fail, and the cast below fails
		// first.
		if (m_type.equals("D"))
			l_return = new DirectoryAccessControlEntryImpl[l_returnSize];
		else
			l_return = new AccessControlEntryImpl[l_returnSize];

		Enumeration l_enum = m_accessControlEntry.elements();

		int i = 0;
		while (l_enum.hasMoreElements())
		{
			if (m_type.equals("D"))
				l_return[i] = (DirectoryAccessControlEntryImpl)l_enum.nextElement();
			else
				l_return[i] = (AccessControlEntryImpl)l_enum.nextElement();

			i++;
		}
		return l_return;
    }

    /**
        Returns all defined properties associated with this entry.
    **/
    public Property[] getProperties() throws StorageServerException
    {
        // Permission filtering is on here: only properties readable outside the API are returned.
        return internalGetProperties(false);
    }


    /**
        @param p_returnNonReadOutsideAPI Return all properties, including thoses not readable from outside the API.
    **/
    public Property[] internalGetProperties(boolean p_returnNonReadOutsideAPI) throws StorageServerException            
    {
        // Both property caches are read only after this call.
        optimizationToLoadTwoPropertyCaches();

        Property[] l_nonVersionedProps = m_nonVersionedProperties.getProperties(p_returnNonReadOutsideAPI);        
        Property[] l_versionedProps = getVersionedProperties().getProperties(p_returnNonReadOutsideAPI);
        
        // When one side is empty, the other array is returned as it is, with no copy.
        if ( l_nonVersionedProps.length==0){
            return l_versionedProps;
        }
        
        if (l_versionedProps.length==0){
            return l_nonVersionedProps;
        }
        
        // Non-versioned properties come first, then versioned ones. For example, 2 non-versioned
        // and 3 versioned give a length of 5, with the versioned properties at indexes 2 to 4.
        Property[] l_return = new Property[ l_nonVersionedProps.length + l_versionedProps.length ];
        System.arraycopy( l_nonVersionedProps, 0,l_return,0,l_nonVersionedProps.length);
        System.arraycopy( l_versionedProps, 0,l_return,l_nonVersionedProps.length,l_versionedProps.length);
        
        return l_return;
    }

    public java.util.HashSet getPropertyNamespaces() throws StorageServerException
    {
        HashSet l_return = m_nonVersionedProperties.getNamespacesUsed();
        // The result is the union of the namespaces used by both caches. Duplicates collapse
        // because it is a set.
        l_return.addAll( getVersionedProperties().getNamespacesUsed() );     
        return l_return;
    }

    public Property findExistingProperty(String p_namespaceName,String p_name) throws StorageServerException, UnsupportedPropertyException
    {
        try
        {
            Namespace l_namespace = Namespace.find(p_namespaceName);
            // An unknown namespace means no property can exist, so null is returned without
            // creating the namespace.
            if ( l_namespace == null ) return null;

            // Permission filtering is always on for this lookup.
            return findProperty(new PropertyID(l_namespace,p_name),true);
        }
        catch(InternalException l_ie)
        {
            throw new StorageServerException("DirectoryEnty:774",l_ie,m_context);
        }
    }

    /**
        @exception StorageServerException if a problem with the API occured.
    **/
    public Property findProperty(PropertyID p_propID, boolean p_checkPermissions) throws StorageServerException, UnsupportedPropertyException
    {
        // Unsupported IDs are rejected before any property cache is loaded.
        PropertyDefinitionImpl l_unnsupported = UnsupportedPropertyDefinition.find(p_propID);

        if ( l_unnsupported != null ) 
        {
            throw new UnsupportedPropertyException(p_propID,m_context);
        }
        optimizationToLoadTwoPropertyCaches();
        
        // The versioned cache is searched first. If both caches hold the same PropertyID, the
        // versioned property wins and the non-versioned one is never returned here.
        Property l_return = getVersionedProperties().find(p_propID);
        //look in non-versioned properties if not found in versioned collection.
        if (l_return == null)
        {
            l_return = m_nonVersionedProperties.find(p_propID);
        }
        
        if (l_return!=null )
        {
            if ( p_checkPermissions  )
            {
                // With permission checks on, a property not readable outside the API is reported
                // as null, exactly as if it did not exist.
                if ( l_return.getPropertyDefinition().isReadableOutsideAPI() )
                    return l_return;
                else return null;
            }
            else return l_return;
        }
        else return null;
    }

    public Property getProperty(PropertyDefinition p_propDef, boolean p_checkPermissions) throws StorageServerException
    {
        // An unreadable entry and a null definition both give null, just like a missing property.
        if ( p_checkPermissions && !m_context.isEntryReadable(this) )
        {
            return null;
        }

        if ( p_propDef == null ) 
        {
            return null;
        }
        try
        {
            // Callers of this method see an unsupported property as a StorageServerException, not
            // as UnsupportedPropertyException.
            return findProperty( ((PropertyDefinitionImpl)p_propDef).getPropertyID(),p_checkPermissions );
        }
        catch(UnsupportedPropertyException l_upe)
        {
            throw new StorageServerException("DirectoryEntry:905",l_upe,m_context);
        }
    }



    /**
        Returns all Properties that belong to this entry.
        @return An array of all properties defined on this node.
        
    */
    public Property[] getProperties(boolean p_checkPermissions) throws StorageServerException
    {
        if ( p_checkPermissions && !m_context.isEntryReadable(this) )
        {
            // An unreadable entry gives an empty array, which looks the same as an entry with no
            // properties.
            return new Property[0]; //return an empty array if permissions are violated.
        }
        
        // The flag is inverted. With checks on, only properties readable outside the API are
        // returned. With checks off, all properties are returned.
        return internalGetProperties(!p_checkPermissions);        
    }
    
    /**
        Sets a new Property for this entry.
        @param p_namespace The namespace of the property to be created.
        @param p_name The name of the property unique within its namespace. 
        @param p_value The new String value of the property. 
    */
    public void addNewProperty(String p_namespace, String p_name, String p_value)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        try
        {
            // Names are trimmed, so " ns " and "ns" refer to the same namespace. A null namespace
            // or name throws NullPointerException here.
            Namespace l_ns = Namespace.find( p_namespace.trim() );

            if ( l_ns == null )
            {
                // A missing namespace is created before the property is added. It stays created
                // even if adding the property then fails.
                l_ns = Namespace.create( p_namespace.trim() );
            }
        
            PropertyID l_propID = new PropertyID( l_ns, p_name.trim() );
        
            // The value is added as datatype 1, with no language, no extra namespaces, and
            // permission checks on.
            addProperty( l_propID,1,p_value,null,null,true );            
        }
        catch(InternalException l_ie)
        {
            throw new StorageServerException("DirectoryEntry:794", m_context );
        }
    }

    /**
        Sets a new Property for this entry.
        @param p_value The new String value of the property. 
    */
    public Property addProperty(PropertyID p_propID,int p_datatype,String p_value,String p_xmlLang,HashSet p_extraNamespaces,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        if ( p_propID == null ) 
        {
            throw new InvalidRequestException("DirectoryEntry:89 - no property id",m_context);
        }
        
        // These checks run in order: null ID, then unsupported, then live-name clash. All of them
        // run before any definition is looked up or created.
        if ( UnsupportedPropertyDefinition.find(p_propID) != null )
        {
            throw new UnsupportedPropertyException(p_propID,m_context);
        }
        
        // An ID that already names a live property cannot be added as a dead property, so it is
        // reported as a duplicate.
        if ( PropertyDefinitionImpl.getLivePropertyDefinition(p_propID) != null )
        {
            throw new DuplicatePropertyException(m_context);            
        }
        
        // a string value that needs extra namespaces is stored with datatype 0
        int l_datatype = p_datatype;
        if ( l_datatype == 1 && p_extraNamespaces != null && p_extraNamespaces.size() != 0 )
        {
            l_datatype = 0;
        }
        
        try
        {
            DeadPropertyDefinition l_deadPropDef = DeadPropertyDefinition.findDeadDefinition(p_propID,m_context);
            // An existing dead definition is reused as it is. In that case l_datatype is ignored,
            // and the stored definition's datatype applies.
            if ( l_deadPropDef == null )
            {
                l_deadPropDef = DeadPropertyDefinition.createPropertyDefinition(
                    p_propID.getNamespaceName(),p_propID.getPropertyName(),l_datatype,true,true,true,true,m_context);
            }
            
            return addProperty(l_deadPropDef,p_value,p_xmlLang,p_extraNamespaces,p_checkPermissions);
        }
        catch(InternalException l_ie)
        {
            throw new StorageServerException("PropertyStore:114",l_ie,m_context);
        }
        catch(DuplicatePropertyDefinitionException l_dde)
        {
            // A clash while creating the definition is reported to the caller as a duplicate
            // property.
            throw new DuplicatePropertyException("PropertyStore:118",m_context);
        }
        
    }        
        
    public Property addProperty(PropertyDefinition p_propDef, String p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        // Only dead definitions can be added. Any other definition is reported as a duplicate, not
        // as a bad argument.
        if ( ! (p_propDef instanceof DeadPropertyDefinition) ) 
            throw new DuplicatePropertyException("DirectoryEntry:1010",m_context);
    
        return addProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions);
    }
        
    public Property addProperty(DeadPropertyDefinition p_propDef, String p_value,String p_valueLang,HashSet p_extraNamespaces,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        // All add paths end here with the final argument true.
        return internalAddProperty(p_propDef,p_value,p_valueLang,p_extraNamespaces,p_checkPermissions,true);
    }  
        
    /**
     * The typed adders cast without checking. A definition that is not a DeadPropertyDefinition
     * throws ClassCastException here, unlike addProperty(PropertyDefinition, ...), which throws
     * DuplicatePropertyException. The result cast assumes the definition's datatype matches the
     * property type requested.
     */
    public StringProperty addStringProperty(PropertyDefinition p_propDef, String p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (StringProperty)internalAddProperty((DeadPropertyDefinition)p_propDef, p_value,null,null,p_checkPermissions,true);
    }


    public StringArrayProperty addStringArrayProperty(PropertyDefinition p_propDef, String[] p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (StringArrayProperty)internalAddProperty((DeadPropertyDefinition)p_propDef, p_value,null,null,p_checkPermissions,true);
    }


    public ShortStringProperty addShortStringProperty(PropertyDefinition p_propDef, String p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (ShortStringProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions,true);
    }

    public ShortStringArrayProperty addShortStringArrayProperty(PropertyDefinition p_propDef, String[] p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (ShortStringArrayProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions,true);
    }
        
    public LongProperty addLongProperty(PropertyDefinition p_propDef, Long p_value,boolean p_checkPermissions) 
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (LongProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions,true);
    }

    public LongArrayProperty addLongArrayProperty(PropertyDefinition p_propDef, Long[] p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (LongArrayProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions,true);
    }
        
    public BooleanProperty addBooleanProperty(PropertyDefinition p_propDef, Boolean p_value,boolean p_checkPermissions) 
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (BooleanProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions,true);
    }
        
    public BooleanArrayProperty addBooleanArrayProperty(PropertyDefinition p_propDef, Boolean[] p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (BooleanArrayProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions,true);
    }

    public TimestampProperty addTimestampProperty(PropertyDefinition p_propDef, Timestamp p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (TimestampProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions,true);
    }
        
    public TimestampArrayProperty addTimestampArrayProperty(PropertyDefinition p_propDef, Timestamp[] p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (TimestampArrayProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions,true);
    }
        
    public XmlDeadProperty addXmlProperty(PropertyDefinition p_propDef, String p_value,
        String p_xmlLang, HashSet p_extraNamespaces,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        // This is the only typed adder that passes a language and extra namespaces through.
        return (XmlDeadProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,p_xmlLang,p_extraNamespaces,p_checkPermissions,true);
    }
    
    /**
        * Deletes the property, checking write permission on the entry first.
        *
        * @param p_prop Property to delete. 
        * @exception EntryConditionsException Thrown when a condition on entry is not met, prevented operation.
        * @exception EntryWriteException  Thrown if entry is not writeable by user.  
        * @exception PropertyWriteException Property is not writable. 
        * @exception StorageServerException If error occurred during method processing.
        * @exception EntryLockedException If entry is locked or has a locked parent.
        * @exception InvalidRequestException if invalid parameters are passed
        */
    public void deleteProperty(Property p_prop) throws EntryConditionsException, EntryWriteException, PropertyWriteException, StorageServerException, EntryLockedException, InvalidRequestException {
        deleteProperty(p_prop, true);
    }

    public void deleteProperty(Property p_prop, boolean p_checkPermissions) throws EntryConditionsException, EntryWriteException, PropertyWriteException, StorageServerException, EntryLockedException, InvalidRequestException {
        if(p_prop==null)
            throw new StorageServerException("DirectoryEntry:854", m_context);

        if(p_prop instanceof DeadProperty)
        {
            // With p_checkPermissions false, both the write check and the writeable-outside-API
            // check are skipped. The non-dead-property rejection below still applies.
            if(p_checkPermissions) {
                checkAllForWrite();
                // Checked after entry-level write access, so a user without write access gets
                // EntryWriteException even for a property that is not writeable outside the API.
                if(!p_prop.getPropertyDefinition().isWriteableOutsideAPI())
                    throw new PropertyWriteException(p_prop, m_context);
            }
            ((DeadProperty)p_prop).delete();

            // drop the property from the matching cache
            DeadPropertyDefinition l_propDef = (DeadPropertyDefinition)((PropertyImpl)p_prop).getPropertyDefinition();
            PropertyID l_propID = l_propDef.getPropertyID();
            // Versioned and non-versioned dead properties live in separate caches. The entry is
            // removed from the one matching its definition so a later read does not return the
            // deleted property.
            if(l_propDef.isVersioned()) {
                PropertyCache l_pc = getVersionedProperties();
                l_pc.removePropertyFromCache(l_propID);
            } else {
                m_nonVersionedProperties.removePropertyFromCache(l_propID);
            }
            // The event is added only after the delete and the cache update have both succeeded. A
            // failure above fires no event.
            m_context.addEvent(new FileSystemEntryPropertyRemovedEventImpl(this, l_propID), true); // Fire module event
        }
        else
            throw new PropertyWriteException(p_prop, m_context);
    } // delete Property

     /**
     * Get the collection of properties indexed on this object.
     */
    public HashSet getCurrentIndexedPropertiesOnEntry() throws StorageServerException {
        // Reads the versioned property cache only; indexed non-versioned properties are not
        // included.
        PropertyCache l_cache = getVersionedProperties();
        return l_cache.getIndexedProperties();
    } //getCurrentIndexedPropertiesOnEntry
    
    /**
    * Sets the entry ownerPrincipalID to the String value specified as the new value of the FileSystemEntry attribute.
    * Requires ownership of the FileSystemEntry in order to complete the operation.
    * @param p_ownerPrincipalID String the String-based ownerPrincipalID of the owner of this FileSystemEntry
    * @exception StorageServerException Thrown if there is an SQL or StorageServer error in updating the FileSystemEntry attribute.
    * @exception EntryPermissionDeniedException Thrown if the user may not change the owner of the FileSystemEntry.
    * @exception InvalidRequestException if invalid parameters are passed
    */
    public void setOwner(String p_ownerPrincipalID)     throws StorageServerException, EntryPermissionDeniedException, InvalidRequestException
    {
        // Ownership, lock and condition checks run before the principal lookup, so an unauthorised
        // caller never reaches the ID cache.
        checkAllForOwnerOperation();

        int l_internalNewPrincipalID;
        try {
            l_internalNewPrincipalID = PrincipalIDCache.getInternalPrincipalID(getDocstoreName(), p_ownerPrincipalID, m_context);
        } catch(InternalException l_ie) {
            throw new StorageServerException("DirectoryEntry:100", l_ie, m_context);
        }
            // Setting the same owner again is a no-op and does not lock or mark the entry.
            if(m_ownerPrincipalID != l_internalNewPrincipalID) {
                // The entry is locked and marked before the field is assigned. If
                // lockAndMarkForChange throws, the in-memory value stays as it was and matches the
                // database.
                lockAndMarkForChange(true);
                m_ownerPrincipalID = l_internalNewPrincipalID;
            }
    } //setOwner

    /**
        * Changes the creation date/time timestamp
        * @param p_creationDate Timestamp The new creation date timestamp for the FileSystemEntry
        * @exception StorageServerException Thrown if there is an SQL or StorageServer error in updating the creation date.
        * @exception InvalidRequestException if invalid parameters are passed
        */
    public void changeCreationTimestamp(Timestamp p_creationDate) throws StorageServerException, InvalidRequestException{
        // Timestamp.equals also compares nanoseconds, so two values with the same milliseconds but
        // different nanos count as a change.
        if(!m_creationDate.equals(p_creationDate)){
            lockAndMarkForChange(true);
            m_creationDate = p_creationDate;
        }
    } //changeCreationTimestamp

    /**
        * Changes the last update timestamp
        * @param p_lastUpdateDate Timestamp The new lastUpdate timestamp for the FileSystemEntry
        * @exception StorageServerException Thrown if there is an SQL or StorageServer error in updating the last update date.
        * @exception InvalidRequestException if invalid parameters are passed
        */
    public void changeLastUpdateTimestamp(Timestamp p_lastUpdateDate) throws StorageServerException, InvalidRequestException{
        if(!m_lastUpdateDate.equals(p_lastUpdateDate)){
            lockAndMarkForChange(true);
            m_lastUpdateDate = p_lastUpdateDate;
        }
    } //changeLastUpdateTimestamp

    /**
        * Modifies the FileSystemEntry attribute that records the entry LastUpdatedBy value .
        * @param p_lastUpdatedByID String value of lastUpdatedBy principalID of the user who updated this <code>FileSystemEntry</code>
        * @exception StorageServerException Thrown if there is an SQL or StorageServer error in updating the FileSystemEntry attribute.
        * @exception EntryPermissionDeniedException Thrown if the user does not have write permission on the FileSystemEntry.
        * @exception InvalidRequestException if invalid parameters are passed
        */
    public void changeEntryLastUpdatedBy(String p_lastUpdatedByID) throws StorageServerException, EntryPermissionDeniedException, InvalidRequestException{
        try{
            int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID(getDocstoreName(), p_lastUpdatedByID, m_context);
            // Unchanged values are skipped. This method, changeEntryCreatedBy and the timestamp
            // changers do no permission check of their own.
            if(m_lastUpdatedBy != l_internalPrincipalID){
                lockAndMarkForChange(true);
                m_lastUpdatedBy = l_internalPrincipalID;
            }
        } catch(InternalException l_ie) {
            throw new StorageServerException("DirectoryEntry:130", l_ie, m_context);
        }
    }

    /**
        * Changes the FileSystemEntry attribute that records the entry createdBy value .
        * @param p_createdBy String value of the createdBy principalID of the user who created this FileSystemEntry
        * @exception StorageServerException Thrown if there is an SQL or StorageServer error in updating the FileSystemEntry attribute.
        * @exception EntryPermissionDeniedException Thrown if the user does not have write permission on the FileSystemEntry.
        * @exception InvalidRequestException if invalid parameters are passed
        */
    public void changeEntryCreatedBy(String p_createdBy) throws StorageServerException, EntryPermissionDeniedException, InvalidRequestException{
        try{
        int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID(getDocstoreName(), p_createdBy, m_context);
        // Stores the internal integer ID, not the string principal ID passed in.
        if(l_internalPrincipalID != m_createdBy){
            lockAndMarkForChange(true);
            m_createdBy = l_internalPrincipalID;
        }
        } catch(InternalException l_ie) {
            throw new StorageServerException("DirectoryEntry:140", l_ie, m_context);
        }
    }

    public int getOwnerPrincipalIDInternalInt() {
        return m_ownerPrincipalID;
    } //getOwnerPrincipalIDInternalInt

    public ContextImpl getContextImpl() {
        return m_context;
    } //getContextImpl

    /**
    * Retrieves the <code>FileSystemEntry</code> in this <code>VirtualServer</code> of the Revision if the
    * file is revisionable, ignoring the version parameter otherwise.  Returns null if no matching file can be found.
    * @param p_virtualServer A virtual server that contains the desired file
    * @param p_direntName Fully qualified path to the file in question
    * @param p_version Version of the desired file, only has effect if file is revisionable, ignored otherwise
    * @param p_context a valid <code>Context</code> instance
    * @return the DirectoryEntry associated with the filePath, represents a File or a Directory
    * @exception StorageServerException Thrown if a StorageServer error prevents the successful completion of the method.
    * @exception RevisionNotFoundException Thrown if the requested version is not present.
    * @exception InvalidRequestException if invalid parameters are passed
    */
    public static DirectoryEntry findWithRevision(VirtualServer p_virtualServer, String p_direntName, int p_version,  ContextImpl p_context) throws StorageServerException, RevisionNotFoundException, InvalidRequestException {
        if(p_direntName.equals("") || p_direntName.equals("/"))
            return RootDirectory.getRootDirectory(p_virtualServer, p_context);

        // Out-parameter for findInCache. A null result with this flag set means the cache holds a
        // known miss.
        boolean[] l_foundInCache = new boolean[1];
        DirectoryEntry l_dirent = findInCache(p_virtualServer, p_direntName, p_context, l_foundInCache);
        if(l_dirent != null) {
            // if we got a file by its name, make sure the version matches the desired version
            if(l_dirent instanceof File && p_version != ((File)l_dirent).getFileVersion()) {
                if (XSSLog.m_bFileSysEntryTrace)
                    XSSLog.log (XSSLog.FILE_SYS_ENTRY_TRACE,"DirectoryEntry:901" ,new StringBuffer().append ("File ") .append (l_dirent.getName ()) .append (" found in cache but with version ") .append (((File)l_dirent).getFileVersion ()) .append (" rather than requested ") .append (p_version).toString());
            } else {
                return l_dirent;
            }
        } else if(l_foundInCache[0]) {
            // the cache knows the entry does not exist
            return null;
        }

        // not in the cache, so try to find it in the database
        return getDirectoryEntryWithRevisionFromFullPath(p_virtualServer, p_direntName, p_version, p_context);
    }

    /**
    * Retrieves the <code>FileSystemEntry</code> from a URL.
    * @param p_virtualServer A virtual server that contains the desired file
    * @param p_URL A <code>URL</code> object describing the desired path
    * @param p_context a valid <code>Context</code> instance
    * @return the DirectoryEntry associated with the filePath, represents a File or a Directory
    * @exception StorageServerException Thrown if an error prevents the successful completion of the method.
    * @exception InvalidRequestException if invalid parameters are passed
    */
    public static DirectoryEntry find(VirtualServer p_virtualServer, URL p_URL, ContextImpl p_context) throws StorageServerException, InvalidRequestException {
        String l_headerUri;
        try {
            l_headerUri = WebdavUtil.stripWebdavOutPrefixFromURI(p_URL.getFile());
        } catch(ParseException l_iae) {
            throw new StorageServerException ("DirectoryEntry:160", l_iae, p_context);
        }
        // The trailing slash is removed here, so a URL lookup never triggers the directory-only
        // check in find. It also never asks for a row lock.
        l_headerUri = FileSystemUtil.stripTrailingSlash(l_headerUri);

        return find(p_virtualServer, l_headerUri, false, p_context);
    }

    /**
        * Retrieves an entry from the storage server by its internal ID.
        *
        * @param p_docstore the name of the docstore to search for the file
        * @param p_fileID The internal ID of the File/Directory being retrieved from the database
        * @param p_context a valid Context instance
        */
    public static DirectoryEntry find(String p_docstore, int p_fileID, ContextImpl p_context) throws StorageServerException {
        // Empty extra from/where clauses, no extra binds, and readableOnly false, so the lookup is
        // by ID alone.
        return findFromIDWithExtras(p_docstore, p_fileID, "" /*from*/, "" /*where*/, null /*binds */, false /*readableOnly*/, p_context);
    }//find

    /**
    * Retrieves a <code>FileSystemEntry</code> from its internal PathID 
    * @param p_pathID The internal ID of the path entry being retrieved from the database
    * @param p_docstore the name of the docstore to search for the file
    * @param p_context a valid <code>Context</code> instance
    * @exception StorageServerException Thrown if an error prevents the successful completion of the method.
    */
    public static DirectoryEntry findFromPathID(int p_pathID, String p_docstore, ContextImpl p_context) throws StorageServerException {
        Vector l_return = new Vector();

        try {
            JDBCConnection l_dbcon = p_context.getDBConnection(p_docstore);

            DirectoryEntrySql l_direntSql = (DirectoryEntrySql)l_dbcon.sqlClassLookup(m_className);
            String l_where = l_direntSql.getPathLookupWhere();
            String l_sql = l_direntSql.createDirEntQuerySql(0, null, "", l_where, "", false, -1, l_dbcon);
            
            UserBase l_accessingUser = p_context.getContextUser ();
            // The bind vector starts with the binds for the accessing user, and the path ID binds
            // are appended after them. Keep this order in step with the query built above.
            Vector l_binds = createDirEntQuerySqlBindVector(l_dbcon, l_accessingUser, p_context);
            l_direntSql.getPathLookupBinds(l_binds,p_pathID);
            bindDirectoryEntryQueryAndRun(l_dbcon, l_direntSql, l_sql, -1,
                                    l_binds, l_accessingUser, p_context, false, QUERY_SIZE_NO_LIMIT, DB_ROW_LOCK_NO, l_return);

            // Only the first matching row is used. No match, including one hidden by the accessing
            // user's rights, gives null rather than an exception.
            if(l_return.size() > 0) {
                DirectoryEntry l_dirent = (DirectoryEntry)l_return.firstElement();
                return l_dirent;
            }
            else return null;

        } catch(InternalException l_ie) {
            throw new StorageServerException("DirectoryEntry:2203", p_context);
        } 
    }

    /**
    * Retrieves the <code>FileSystemEntry</code> in this <code>VirtualServer</code> whose full path name matches the supplied string.
    * Since the current context is used for the query, it is possible that no file is returned even though the full path matches.
    * @param p_virtualServer A virtual server that contains the desired file
    * @param p_entryName Fully qualified path to the file in question
    * @param p_lockForUpdate True if the entry's DB row is to be locked
    * @param p_context a valid <code>Context</code> instance
    * @return the DirectoryEntry associated with the entryName, represents a File or a Directory
    * @exception StorageServerException Thrown if an error prevents the successful completion of the method.
    */
    public static DirectoryEntry find(VirtualServer p_virtualServer, String p_entryName, boolean p_lockForUpdate, ContextImpl p_context) throws StorageServerException {
        // The root is served directly and never goes through the cache or the database query.
        if(p_entryName.equals("") || p_entryName.equals("/"))
            return RootDirectory.getRootDirectory(p_virtualServer, p_context);

        String l_direntName = p_entryName;
        boolean l_expectDirectory = false;
        
        // A trailing slash means the caller asked for a directory, e.g. "a/b/" is looked up as
        // "a/b" with l_expectDirectory set.
        if(l_direntName.endsWith("/")) {
            l_direntName = l_direntName.substring(0, l_direntName.length()-1);
            l_expectDirectory = true;
        }

        // One-element array used as an out-parameter. findInCache sets it to say whether the cache
        // had an answer, including the answer "does not exist".
        boolean[] l_inCache = new boolean[1];
        DirectoryEntry l_returnEntry = findInCache(p_virtualServer, l_direntName, p_context, l_inCache);
        if(l_returnEntry != null) {
            // A cached entry is returned as is when its row is already locked at depth 1 or 2, or
            // when the caller does not need a lock. An unlocked cached entry wanted for update
            // falls through to the database lookup, which takes the lock.
            if(l_returnEntry.m_dbRowLocked == DB_ROW_LOCK_DEPTH_0
                    || l_returnEntry.m_dbRowLocked == DB_ROW_LOCK_DEPTH_INFINITY
                        || !p_lockForUpdate) {
                return l_returnEntry;
            }            
        } else if(l_inCache[0]) {
            // the cache knows the entry does not exist
            return null;
        }

        // not in the cache, so try to find it in the database
        l_returnEntry = findInDatabase(p_virtualServer, l_direntName, p_lockForUpdate, p_context);
        // The directory expectation is applied to the database result: a path given as "a/b/" that
        // resolves to a file yields null.
        if(l_returnEntry != null && l_expectDirectory && !(l_returnEntry instanceof Directory)) {
            return null;
        } else {
            return l_returnEntry;
        }
    }

    /**
    * Returns the entry's ownerPrincipalID.
    * @return String The String-based ownerPrincipalID of the owner of this FileSystemEntry
    */
    public String getOwnerPrincipalID()
    {
        // getEntryOwnerPrincipalID declares a checked exception. Here it is turned into an
        // unchecked RuntimeException, so callers of this method see no checked exception.
        try {
            return getEntryOwnerPrincipalID();
        } catch(BridelinException l_ie) {
            // not expecting an bridelin exception
            throw new RuntimeException("DirectoryEntry:840");
        }
    } //getOwnerPrincipalID

    public String getDocstoreName()
    {
        return m_docStore;
    } //getDocstoreName

    /**
    * Returns the internal ID of this DirectoryEntry.
    * Not regularly needed, most operations can only use path
    */
    public int getID()
    {
        return m_ID;
    }
    
    // -- setter methods related to owner settings --

    /**
    * Sets the value of the ownerDeleteable field
    * @param p_ownerDeleteable    New boolean value for field. True indicates entry owner may delete entry
    * @exception StorageServerException Thrown if an error prevents the successful completion of the method.
    * @exception InvalidRequestException if the request is invalid
    */
    public void changeOwnerDeleteable(boolean p_ownerDeleteable) throws StorageServerException, InvalidRequestException
    {
        // Same pattern as the other change methods: mark only on a real change, and mark before
        // assigning.
        if(m_ownerDeleteable != p_ownerDeleteable) {
            lockAndMarkForChange(true);
            m_ownerDeleteable = p_ownerDeleteable;
        }
    } //changeOwnerDeleteable

    /**
    * Sets the value of the ownerWriteable field
    * @param p_ownerWriteable New boolean value for field, True indicates entry owner may write entry
    * @exception StorageServerException Thrown if an error prevents the successful completion of the method.
    *	@exception InvalidRequestException if the request is invalid
    */
    public void changeOwnerWriteable(boolean p_ownerWriteable) throws StorageServerException, InvalidRequestException
    {
        if(m_ownerWriteable != p_ownerWriteable) {
            lockAndMarkForChange(true);
            m_ownerWriteable = p_ownerWriteable;
        }
    } //changeOwnerWriteable

    /**
    * Sets the value of the ownerChildInheritDeleteable field
    * @param p_ownerChildInheritDeleteable New boolean value for field
    * @exception StorageServerException Thrown if an error prevents the successful completion of the method.
    * @exception InvalidRequestException if the request is invalid
    */
    public void changeOwnerChildInheritDeleteable(boolean p_ownerChildInheritDeleteable) throws StorageServerException, InvalidRequestException
    {
        if(m_ownerChildInheritDeleteable != p_ownerChildInheritDeleteable) {
            lockAndMarkForChange(true);
            m_ownerChildInheritDeleteable = p_ownerChildInheritDeleteable;
        }
    } //changeOwnerChildInheritDeleteable

    /**
    * Sets the value of the ownerChildInheritWriteable field
    * @param p_ownerChildInheritWriteable New boolean value for field
    * @exception StorageServerException Thrown if an error prevents the successful completion of the method.
    * @exception InvalidRequestException if the request is invalid
    */
    public void changeOwnerChildInheritWriteable(boolean p_ownerChildInheritWriteable) throws StorageServerException, InvalidRequestException
    {
        if(m_ownerChildInheritWriteable != p_ownerChildInheritWriteable) {
            lockAndMarkForChange(true);
            m_ownerChildInheritWriteable = p_ownerChildInheritWriteable;
        }
    }//changeOwnerChildInheritWriteable
   
    /**
    * Returns whether this entry has any dead properties
    * @return boolean value.
    * @exception StorageServerException Thrown if an error prevents the successful completion of the method.
    */
    public boolean hasDeadProperties() throws StorageServerException
    {
        return m_hasDeadProperties;
    }
    
    /**
    * Changes the m_hasDeadProperties boolean
    * @param p_value True if entry has dead properties, false otherwise
    * @exception StorageServerException Thrown if an error prevents the successful completion of the method.
    */
    public void changeHasDeadProperties(boolean p_value) throws StorageServerException {
        // The flag is persisted through postChanges like the other fields. Setting it does not add
        // or remove any property.
        if(m_hasDeadProperties != p_value) {
            lockAndMarkForChange(true);
            m_hasDeadProperties = p_value;
        }
    } //changeHasDeadProperties

    /**
    * Gets the Hashtable of locks local to this object, or null if there are
    * no existing locks.
    */
    public Hashtable internalGetLocks() throws StorageServerException
    {

        // Returns null, not an empty table, when the entry has no locks, so callers must test for
        // null.
        if(hasExistingLocks())
            return m_locks;
        else
            return null;
    } //internalGetLocks

    /**
    * lockType -
    *  LockEntry.WRITE_LOCK for conventional exclusive locks,
    *  LockEntry.SHARE_LOCK for share locks, or
    *  LockEntry.SHARE_LOCK_COLLECTION_INHERIT for share lock which also forces this lock on all future child entries.
    * owner - An owner string for extracting lock Properties externally like "<DAV:href>www.example.com.</DAV:href>"
    */
    public LockEntry createLock(int p_lockType, String p_owner, int p_depth, int p_timeout) throws StorageServerException, EntryLockedException, EntryWriteException, RecursiveLockException, EntryConditionsException, InvalidRequestException {
        try{
            int l_prinID = PrincipalIDCache.getInternalPrincipalID(getDocstoreName(), m_context.getContextUser().getPrincipalID(), m_context);
            Lock l_lock = com.bridelin.fileSystem.Lock.create(this, l_prinID, p_lockType, p_owner, p_depth, p_timeout);
            // Stored under the lock's ID, which doesLockTokenMatchAnyLock later looks up as the
            // lock token.
            internalGetLocks().put(l_lock.getID(), l_lock);
            if (XSSLog.m_bFileSysEntryTrace) {
                // Any depth other than 0 is logged as "infinity".
                XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE,"DirectoryEntry:993",new StringBuffer().append("Created depth ").append(p_depth == 0? "zero": "infinity").append(" lock on file ").append(getName()).toString());
            } // fi
            return l_lock;
        } catch(BridelinException l_xe) {
            // Declared subtypes are rethrown unchanged; any other BridelinException is wrapped with
            // code DirectoryEntry:190.
            if(l_xe instanceof StorageServerException)
                throw (StorageServerException)l_xe;
            else if(l_xe instanceof EntryLockedException)
                throw (EntryLockedException)l_xe;
            else if(l_xe instanceof EntryWriteException)
                throw (EntryWriteException)l_xe;
            else if(l_xe instanceof RecursiveLockException)
                throw (RecursiveLockException)l_xe;
            else if(l_xe instanceof EntryConditionsException)
                throw (EntryConditionsException)l_xe;
            else
                throw new StorageServerException("DirectoryEntry:190", l_xe, m_context);
        }
    }

    /**
    * Returns true if this entry is revisionable, and false otherwise
    */
    public boolean isRevisionable()
    {
        // Default for entries without revisions. Subclasses that keep revisions return true, and
        // the value is written by postChanges.
        return false;
    }

    // writes the changed fields of this entry to the database
    public void postChanges() throws StorageServerException
    {
        // The database is written only when a change was marked. lockAndMarkForChange(false) still
        // runs afterwards in both cases.
        if(m_changed) {

            JDBCConnection l_dbcon = getConnection();

            try{
                DirectoryEntrySql l_direntSql = getDirectoryEntrySql(l_dbcon);


                // Writes every field in one call, not only the changed ones. A field changed
                // without lockAndMarkForChange is still saved if another change set m_changed.
                l_direntSql.postChanges(l_dbcon, m_direntName, m_parentID, m_contentType, m_contentLanguage, m_quota, m_type,
                                            m_fileSize, isRevisionable(), m_ownerDeleteable, m_ownerWriteable, m_ownerChildInheritDeleteable, 
                                            m_ownerChildInheritWriteable, m_childInheritOnCreate, m_lastUpdateDate, m_lastUpdatedBy,
                                            m_logging, m_hasLocks, m_hasDeadProperties, m_latestVersion, m_preMoveName,
                                            m_quotaProtected, m_trashcanPath, m_ownerPrincipalID, m_fileName, m_ID,
                                            m_creationDate, m_createdBy, m_highestVersion, m_hasSubscriptions, calculateCheckoutFlags(),m_pathID);
            }
            catch(InternalException l_ie){
                throw new StorageServerException("DirectoryEntry:200", l_ie, m_context);
            }
        }//fi
        // Not reached when the SQL write throws, so a failed write leaves the change marking in
        // place.
        lockAndMarkForChange(false);
    } //postChanges

    /**
    * Deletes this node from the storage server.
    * If p_recursive is true, delete the contents of a collection recursively.
    * If p_recursive is false, throws exception if collection is non-empty.
    * If this file has dead properties, they are removed.
    */
    public abstract void deleteNode(boolean p_recursive, boolean p_checkPermissions) throws StorageServerException, EntryDeleteException, RecursiveDeleteException, QuotaExceededException, EntryLockedException, EntryConditionsException, InvalidRequestException, VersionException, InvalidTrashCanException, InvalidEntryNameException, EntryOwnerException;

        /**
        * Attempts to duplicate this FileSystemEntry in the server.
        * If p_overwrite is true, overwrite existing file(s) in the path of the new file.
        * If p_overwrite is false, throw DuplicateEntryException if this file exists in the target path.
        * If p_recursive is true, copy the contents of a collection recursively.
        * If p_recursive is false, throws exception if collection is non-empty.
        */
    public abstract DirectoryEntry copyNode(int p_parentID, VirtualServer p_virtualServer, String p_newName, String p_dbName, String p_docStore, int p_version, boolean p_recursive, boolean p_overwrite)
        throws StorageServerException, DuplicateEntryException, EntryLockedException, EntryPermissionDeniedException, MoveCopyToSubdirectoryException,
        RecursiveDeleteException, QuotaExceededException, NoSuchParentDirectoryException, EntryConditionsException, InvalidEntryNameException, 
        InvalidRequestException, VersionException, InvalidTrashCanException;

    /**
    * Attempts to move this FileSystemEntry to a new location.
    * If p_overwrite is true, overwrite existing file(s) in the path of the new file.
    * If p_overwrite is false, throw DuplicateEntryException if this file exists in the target path.
    */
    public abstract void moveNode(String p_newName, String p_newVolumePath, boolean p_overwrite, boolean p_checkPermissions, boolean p_keepLocks)
        throws StorageServerException, DuplicateEntryException, EntryLockedException, EntryPermissionDeniedException, MoveCopyToSubdirectoryException,
        RecursiveDeleteException, QuotaExceededException, RecursiveMoveException, NoSuchParentDirectoryException, EntryConditionsException, 
        InvalidRequestException, VersionException, InvalidTrashCanException, InvalidEntryNameException;

    /**
     * Returns the live three-element array, not a copy. Writes by the caller change this entry's
     * cached values.
     */
    public Boolean[] readSecCache() {
        return m_secCache;
    }

    public JDBCConnection getConnection()  throws StorageServerException
    {
        // Connection for this entry's own docstore, taken from the entry's context.
        return m_context.getDBConnection(getDocstoreName());
    }

    public void lockDBRow(int p_depth) throws StorageServerException
    {
        // Takes the row lock only when none is held yet and p_depth is positive. A row already
        // locked at depth 1 is never raised to 2 here, and p_depth 0 does nothing.
        if(m_dbRowLocked < p_depth && m_dbRowLocked == DB_ROW_LOCK_NO) {
            try{
                JDBCConnection l_dbcon = getConnection();
                DirectoryEntrySql l_sql = getDirectoryEntrySql(l_dbcon);
                l_sql.lockDBRow(l_dbcon, getID());
            }
            catch(InternalException l_ie){
                throw new StorageServerException("DirectoryEntry:1267", l_ie, m_context);
            }
            // Recorded only after the SQL lock succeeded. If it throws, m_dbRowLocked stays 0 and
            // a later call tries again.
            m_dbRowLocked = p_depth;
        }
    }

    /** returns true if this lock token exists on this entry, false otherwise */
    public boolean doesLockTokenMatchAnyLock(String p_lockToken) throws StorageServerException
    {
        // A lock token matches only locks held directly on this entry. Locks on parent entries are
        // not checked here.
        if(hasExistingLocks()) {
            if(internalGetLocks().containsKey(p_lockToken))
                return true;
            else
                return false;
        } else
            return false;
    } //doesLockTokenMatchAnyLock

    /** Two entries are equal when they share the virtual server and the internal ID.
        * The contexts are not compared.
        */
    public boolean equals(Object p_o)
    {
        // Entries from different contexts compare equal when virtual server and ID match. Any
        // other type, including null, is unequal.
        if(p_o instanceof DirectoryEntry) {
            DirectoryEntry l_other = (DirectoryEntry)p_o;
            if(l_other.getVirtualServer().equals(getVirtualServer()) && l_other.getID() == getID())
                return true;
            else
                return false;
        } else
            return false;
    } //equals

    //----------------------------------
    // permission helper methods
    //----------------------------------
    // assumes that caller wants write permissions, therefore checks global lock
    public void checkAllForOwnerOperation() 
        throws EntryLockedException, EntryConditionsException, InvalidRequestException, StorageServerException, EntryOwnerException {
        // The checks run in order: owner, then lock, then conditions. The first one that fails
        // decides which exception the caller sees.
        if(!m_context.isEntryOwner(this))
            throw new EntryOwnerException(getVirtualServer(), getName(), m_context);

        if(!m_context.isEntryUnlocked(this))
            throw new EntryLockedException(getVirtualServer(), getName(), m_context);

        if(!m_context.areConditionsValid(this))
            throw new EntryConditionsException(getVirtualServer(), getName(), m_context);
    } // checkAllForOwnerOperation


    // assumes that caller wants write permissions, therefore checks global lock
    public void checkAllForWrite() 
        throws EntryWriteException, EntryLockedException, EntryConditionsException, InvalidRequestException, StorageServerException {
        // Same order as the owner check, with write access in place of ownership.
        if(!m_context.isEntryWriteable(this))
            throw new EntryWriteException(getVirtualServer(), getName(), m_context);

        if(!m_context.isEntryUnlocked(this))
            throw new EntryLockedException(getVirtualServer(), getName(), m_context);

        if(!m_context.areConditionsValid(this))
            throw new EntryConditionsException(getVirtualServer(), getName(), m_context);
    } // checkAllForWrite

    // assumes that caller wants write permissions or better, therefore checks global lock
    public void checkAllForPermissionChangeOperation()
        throws EntryWriteException, EntryLockedException, EntryConditionsException, InvalidRequestException, StorageServerException, EntryPermissionException {
            
        // Write, lock and condition checks come first, so a caller lacking write access gets
        // EntryWriteException before the permission check runs.
        checkAllForWrite();

        if(!m_context.isEntryPermissionable(this))
            throw new EntryPermissionException(getVirtualServer(), getName(), m_context);
    } // checkAllForPermissionChangeOperation

	/**
	 * Checks the DirectoryEntry for properties required for delete. If any of these
	 * properties are not present, the appropriate exception is thrown.
	 */
	public void checkAllForDelete() throws EntryDeleteException, EntryLockedException, 
			EntryConditionsException, InvalidRequestException, StorageServerException
	{
		// The checks run in this order, so permission failure is reported before a lock, and a
		// lock before failed conditions.
		if (!m_context.isEntryDeleteable(this))
			throw new EntryDeleteException(getVirtualServer(), getName(), m_context);
		if (!m_context.isEntryUnlocked(this))
			throw new EntryLockedException(getVirtualServer(), getName(), m_context);
		if (!m_context.areConditionsValid(this))
			throw new EntryConditionsException(getVirtualServer(), getName(), m_context);
	}

	/**
	 * Returns whether this directory entry is a working resource; a plain
	 * directory entry never is.
	 */
	public boolean isWorkingResource()
	{
		// Always false here.
		return false;
	}

	/**
	 * Notification that a lock has been created on this entry. If the entry had no
	 * existing locks, it is marked for change (once) and its cached lock flags are cleared.
	 */
	public void notifyLockCreated() throws StorageServerException, InvalidRequestException
	{
		// Only an entry without existing locks is affected. m_hasLocks keeps the mark-for-change
		// to one call, while the cached lock flags are cleared each time.
		if (!hasExistingLocks())
		{
			if (!m_hasLocks)
			{
				lockAndMarkForChange(true);
				m_hasLocks=true;
			}
			clearCachedLockFlags();
		}
	}
	
	/**
	 * DESCRIPTION: take a database lock for this entry in preparation of change,
	 * and take note that this entry has changed
	 */
	public void lockAndMarkForChange(boolean p_changed) throws StorageServerException
	{
		// Only the first switch to changed takes the row lock and registers the entry with the
		// context. A call with false resets the flag, so a later true locks and registers again.
		if (!m_changed && p_changed)
		{
			lockDBRow(DB_ROW_LOCK_DEPTH_0);
			m_context.addChangedDirectoryEntry(this);
		}
		m_changed=p_changed;
	}


	/**
	 * Do a lookup of the file or folder in the database.
	 *
	 * @param p_virtualServer VirtualServer object corresponding to the virtual server this file or folder is in
	 * @param p_fullPath full path of the file or folder
	 * @param p_depth lookup depth
	 * @param p_dbLock 0 for no database row lock, otherwise the rows are locked
	 * @param p_context Context object that provides the user and security manager
	 * @return Vector of DirectoryEntrys
	 */
	public static Vector getDirectoryEntriesFromDepthAndFullPath(VirtualServer p_virtualServer, String p_fullPath, int p_depth, int p_dbLock, ContextImpl p_context)
			throws StorageServerException
	{
		Vector l_return = new Vector(10);
		//check for null connections
		JDBCConnection l_dbcon = getDocumentStoreConnection(p_virtualServer, p_fullPath, p_context);
		// With no connection for the path, the result is an empty Vector rather than null.
		if (l_dbcon != null)
		{
			String l_docStore = getDocumentStoreConnection(p_virtualServer, p_fullPath, p_context).getPoolID();
			getDirectoryEntriesFromDepthAndFullPath(l_docStore, p_virtualServer, p_fullPath, p_depth, "", "", "", null, null, null, QUERY_SIZE_NO_LIMIT, p_dbLock, false, p_context, l_return);
		}
		return l_return;
	}

	/**
	 * Do a lookup of the file or folder in the database.
	 *
	 * @param p_docStore document store to query
	 * @param p_virtualServer VirtualServer object corresponding to the virtual server in which this file or folder will reside
	 * @param p_fullPath full path of the file or folder
	 * @param p_depth lookup depth
	 * @param p_from extra tables for the from clause
	 * @param p_where For additional data row filter criteria
	 * @param p_orderBy The optional sort criteria
	 * @param p_inlineViews The optional inline views, otherwise null
	 * @param p_inlineViewsBinds optional binds for the inline views
	 * @param p_binds an optional vector of additional binds for the query
	 * @param p_limit The optional rownum limit to add (the highest row number). Set it to -1 to omit the rownum where clause
	 * @param p_dbLock 0 for no database row lock, otherwise the rows are locked
	 * @param p_readableOnly <code>true</code> to include only items that the context's user can read, <code>false</code> no constraint
	 * @param p_context Context object that provides the user and security manager
	 * @param p_return the Vector the results are added to
	 * @return true if the query could have returned more rows, false otherwise or if there is no connection
	 * @throws StorageServerException
	 */
	public static boolean getDirectoryEntriesFromDepthAndFullPath(String p_docStore, VirtualServer p_virtualServer, String p_fullPath, int p_depth, String p_from, String p_where,
			String p_orderBy, Vector p_inlineViews, Vector p_inlineViewsBinds, Vector p_binds, int p_limit, int p_dbLock, boolean p_readableOnly, ContextImpl p_context, Vector p_return)
			throws StorageServerException
	{
		boolean l_lockDBRow = true;
		// Any non-zero p_dbLock locks the rows.
		if (p_dbLock == 0)
			l_lockDBRow = false;
		boolean l_readableOnly = p_readableOnly; //cleared below when the readable-only filter is done in SQL

		try
		{
			JDBCConnection l_dbcon = p_context.getDBConnection(p_docStore);
			// Without a connection, nothing is added to p_return and false is returned.
			if (l_dbcon == null) return false;

			DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon.sqlClassLookup(m_className);

			//create the sql string
			String l_sql;
			int l_sqlID;
			if (XSSLog.m_bSqlReqTrace) XSSLog.log(XSSLog.SQL_REQ_TRACE, "DirectoryEntrySql:1430", "Performing depth and full path lookup for path " + p_fullPath + ", depth = " + p_depth);

			//a plain lookup uses SQL cached per connection pool and lock mode
			if (p_depth == 0 && (p_inlineViews == null || p_inlineViews.equals("")) && (p_from == null || p_from.equals("")) && (p_where == null || p_where.equals("")) && p_binds == null && p_limit == QUERY_SIZE_NO_LIMIT && p_readableOnly == false)
			{
				String l_lookMeUp = "";
				if (l_lockDBRow)
				{
					l_sqlID = 1;
					// The cache key is the pool ID with the SQL ID appended as text; a pool "ds"
					// gives "ds1" here and "ds2" for the unlocked form.
					l_lookMeUp = l_dbcon.getPoolID() + 1;
				}
				else
				{
					l_sqlID = 2;
					l_lookMeUp = l_dbcon.getPoolID() + 2;
				}
				l_sql = (String) m_dirEntSqlCache.get(l_lookMeUp);
				if (l_sql == null)
				{
					// The cached text is reused for every path, so it relies on the depth-0 where
					// clause not embedding p_fullPath. The path reaches the query only through the
					// binds added below.
					String l_where = l_direntSql.getDepthAndFullPathWhere(0, p_fullPath);
					l_sql = l_direntSql.createDirEntQuerySql(0, null, "", l_where, "", l_lockDBRow, -1, l_dbcon);
					m_dirEntSqlCache.put(l_lookMeUp, l_sql);
				}
			}
			else
			{
				String l_where = l_direntSql.getDepthAndFullPathWhere(p_depth, p_fullPath);
				if (p_readableOnly && p_context.getContextFileSystemSecurityManager() instanceof FileSystemStandardSecurityManager) //the readable-only filter of the standard security manager is done in SQL
				{
					l_where = l_where + l_direntSql.getReadableOnlyWhere();
				}
				//default where at the end
				if (p_where != null) l_where += p_where;

				int l_sqlLimit = p_limit;
				// One extra row is fetched so a full page can be told from a truncated one; a
				// limit of 50 fetches 51.
				if (l_sqlLimit != -1) l_sqlLimit++; //fetch one extra row to tell whether more rows exist

				int l_type = 0;
				// Depths 1 and 2 use query type 1; the depth-infinity children lookup arrives here
				// with depth 2.
				if (p_depth == 2 || p_depth == 1)
					l_type = 1;
				l_sql = l_direntSql.createDirEntQuerySql(l_type, p_inlineViews, p_from, l_where, p_orderBy, l_lockDBRow, l_sqlLimit, l_dbcon);
				l_sqlID = -1;
			}

			UserBase l_accessingUser = p_context.getContextUser();
			// Every bind vector starts with user binds, so a context without a user cannot be
			// queried.
			if (l_accessingUser == null) throw new StorageServerException("DirectoryEntry:1521  Context has null user", p_context);
			// Bind order must follow placeholder order in the SQL: user binds, inline view binds,
			// path binds, readable-only binds, then the caller's binds, matching the caller's
			// where appended last.
			Vector l_binds = createDirEntQuerySqlBindVector(l_dbcon, l_accessingUser, p_context);
			if (p_inlineViewsBinds != null) l_binds.addAll(p_inlineViewsBinds);
			l_direntSql.getDepthAndFullPathBinds(p_depth, l_binds, ((VirtualServerImpl) p_virtualServer).getID(), p_fullPath);

			//only open the principal cache if we're going to use it
			if (p_readableOnly && p_context.getContextFileSystemSecurityManager() instanceof FileSystemStandardSecurityManager) //the readable-only filter of the standard security manager is done in SQL
			{
				int l_user;
				
				try
				{					
					l_user = PrincipalIDCache.getInternalPrincipalID(l_dbcon.getPoolID(), l_accessingUser.getPrincipalID(), p_context);
				}
				catch (BridelinException l_xe)
				{
					throw new StorageServerException("DirectoryEntry:2187", l_xe, p_context);
				}
				l_direntSql.getReadableOnlyBinds(l_binds, l_user);
				// The standard manager's read filter is now in the SQL, so it is not applied again
				// to the results; other managers still get p_readableOnly passed through.
				l_readableOnly = false; //the filter is already part of the SQL
			}
			if (p_binds != null)
			{
				Enumeration l_e = p_binds.elements();
				while (l_e.hasMoreElements()) l_binds.addElement(l_e.nextElement());
			}
			boolean l_queryCouldHaveReturnedMoreRows = bindDirectoryEntryQueryAndRun(l_dbcon, l_direntSql, l_sql, l_sqlID, l_binds, l_accessingUser, p_context, l_readableOnly, p_limit, p_dbLock, p_return);
			if (XSSLog.m_bFileSysEntryTrace) XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "DirectoryEntry:1409",
				"Database lookup for entry " + p_fullPath + " on " + p_virtualServer.getName() + " returned " + p_return.size() +
				" results" + (p_return.size() == 1 ? "(revision=" + (((DirectoryEntry) p_return.get(0)).getEntryID()) + ")" : ""));

			return l_queryCouldHaveReturnedMoreRows;
		}
		catch (InternalException l_ie)
		{
			// Internal failures reach callers only as StorageServerException.
			throw new StorageServerException("DirectoryEntry:2203", p_context);
		}
	}


	/**
	 * Returns a pair: element 0 is the SQL ID as an Integer, and element 1 is the SQL text. ID -1
	 * marks SQL built for this call only; ID 4 is cached per docstore.
	 */
	private static Object[] getCachedSql(String p_docStore, DirectoryEntrySql p_direntSql, String p_from, String p_where, Vector p_binds, Context p_context, JDBCConnection p_dbcon)
	{
		String l_sql = null;
		int l_sqlID;
		if ((p_from != null && !p_from.equals("")) || (p_where != null && !p_where.equals("")) || p_binds != null)
		{
			String l_where = p_direntSql.getVersioningPathWhere();
			//default where at the end
			if (p_where != null) l_where += p_where;
			l_sql = p_direntSql.createDirEntQuerySql(0, null, p_from, l_where, "", false, -1, p_dbcon);
			l_sqlID = -1;
		}
		else
		{
			l_sqlID = 4;
			String l_lookMeUp = p_docStore + 4;
			l_sql = (String) m_dirEntSqlCache.get(l_lookMeUp);
			if (l_sql == null)
			{
				String l_where = p_direntSql.getVersioningPathWhere();
				l_sql = p_direntSql.createDirEntQuerySql(0, null, "", l_where, "", false, -1, p_dbcon);
				m_dirEntSqlCache.put(l_lookMeUp, l_sql);
			}
		}
		Object[] l_return = new Object[2];
		l_return[0] = new Integer(l_sqlID);
		l_return[1] = l_sql;
		return l_return;

	}


	/**
	 * Looks up a file or folder by ID, with optional extra tables, where criteria and binds.
	 *
	 * @param p_docStore docstore clue
	 * @param p_fileID ID of file or folder to be returned
	 * @param p_from an optional extra table to include
	 * @param p_where optional additional where criteria
	 * @param p_binds an optional vector of additional binds for the query
	 * @param p_readableOnly <code>true</code> to include only items that the context's user can read, <code>false</code> no constraint
	 * @param p_context Context object that provides the user and security manager
	 * @throws StorageServerException
	 */
	public static DirectoryEntry findFromIDWithExtras(String p_docStore, int p_fileID, String p_from, String p_where, Vector p_binds, boolean p_readableOnly, ContextImpl p_context)
			throws StorageServerException
	{
		Vector l_return = new Vector();
		try
		{
			JDBCConnection l_dbcon = p_context.getDBConnection(p_docStore);
			//create the sql string and cache it
			DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon.sqlClassLookup(m_className);
			Object[] l_cachedSql = getCachedSql(p_docStore, l_direntSql, p_from, p_where, p_binds, p_context, l_dbcon);
			int l_sqlID = ((Integer) l_cachedSql[0]).intValue();
			String l_sql = (String) l_cachedSql[1];

			UserBase l_accessingUser = p_context.getContextUser();

			Vector l_binds = createDirEntQuerySqlBindVector(l_dbcon, l_accessingUser, p_context);
			l_direntSql.getVersioningPathBinds(l_binds, p_fileID);
			if (p_binds != null)
			{
				Enumeration l_e = p_binds.elements();
				while (l_e.hasMoreElements()) l_binds.addElement(l_e.nextElement());
			}
			// Lookup by ID never locks rows and has no row limit.
			bindDirectoryEntryQueryAndRun(l_dbcon, l_direntSql, l_sql, l_sqlID, l_binds, l_accessingUser, p_context, p_readableOnly, QUERY_SIZE_NO_LIMIT, DB_ROW_LOCK_NO, l_return);

			// Only the first matching row is returned; null means no row, or none that passed the
			// readable filter.
			if (l_return.size() > 0)
			{
				DirectoryEntry l_dirent = (DirectoryEntry) l_return.firstElement();
				return l_dirent;
			}
			return null;
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("DirectoryEntry:2203", p_context);
		}
	}

	/**
	 * Returns this file or folder's children.
	 *
	 * @param p_parent parent whose children are to be resolved
	 * @param p_dbLock 0 for no database row lock, otherwise the rows are locked
	 * @param p_depthInfinity Set to true to get everything under this dirent
	 * @param p_context Context object that provides the user and security manager
	 * @throws StorageServerException
	 */
	public static Vector getDirectoryEntriesFromParent(DirectoryEntry p_parent, int p_dbLock, boolean p_depthInfinity, ContextImpl p_context)
			throws StorageServerException
	{
		Vector l_return = new Vector();
		boolean l_lockDBRow = true;
		if (p_dbLock == 0)
			l_lockDBRow = false;
		try
		{
			String l_docStore = p_parent.getDocstoreName();
			JDBCConnection l_dbcon = p_parent.getConnection();
			String l_sql;
			int l_sqlID;

			DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon.sqlClassLookup(m_className);

			//the depth infinity query uses a completely different SQL so make a special case
			if (p_depthInfinity)
			{
				Vector l_binds = new Vector(1);
				String l_where = l_direntSql.getChildrenDepthInfinityWhere();
				l_direntSql.getChildrenDepthInfinityBinds(l_binds, p_parent.m_ID);
				// Depth infinity goes through the path lookup with depth 2, the parent's name as
				// the path, and the parent ID bound for the extra where clause.
				getDirectoryEntriesFromDepthAndFullPath(l_docStore, p_parent.getVirtualServer(), p_parent.getName(), 2, "", l_where, "", null, null, l_binds, QUERY_SIZE_NO_LIMIT, p_dbLock, false, p_context, l_return);
				return l_return;
			}

			//create the sql string and cache it
			if (l_lockDBRow)
			{
				l_sqlID = 5;
				String l_lookMeUp = l_docStore + 5;
				l_sql = (String) m_dirEntSqlCache.get(l_lookMeUp);
				if (l_sql == null)
				{
					String l_where = l_direntSql.getChildrenWhere();
					String l_orderBy = l_direntSql.getChildrenOrderBy();
					l_sql = l_direntSql.createDirEntQuerySql(0, null, "", l_where, l_orderBy, true, -1, l_dbcon);
					m_dirEntSqlCache.put(l_lookMeUp, l_sql);
				}
			}
			else
			{
				l_sqlID = 6;
				String l_lookMeUp = l_docStore + 6;
				l_sql = (String) m_dirEntSqlCache.get(l_lookMeUp);
				if (l_sql == null)
				{
					String l_where = l_direntSql.getChildrenWhere();
					String l_orderBy = l_direntSql.getChildrenOrderBy();
					l_sql = l_direntSql.createDirEntQuerySql(0, null, "", l_where, l_orderBy, false, -1, l_dbcon);
					m_dirEntSqlCache.put(l_lookMeUp, l_sql);
				}
			}

			UserBase l_accessingUser = p_context.getContextUser();

			Vector l_binds = createDirEntQuerySqlBindVector(l_dbcon, l_accessingUser, p_context);
			// The parent ID follows the user binds, matching the cached children where clause.
			l_binds.addElement(new Integer(p_parent.m_ID));
			bindDirectoryEntryQueryAndRun(l_dbcon, l_direntSql, l_sql, l_sqlID, l_binds, l_accessingUser, p_context, false, QUERY_SIZE_NO_LIMIT, p_dbLock, l_return);

			return l_return;
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("DirectoryEntry:2203", p_context);
		}
	}

   /**
    * Find the file revision with the specified version which has the specified full name
    * within the specified virtual server.
    * @param p_virtualServer the virtual server object for the file.
    * @param p_fullPath the full path of the entry whose revision we want to find
    * @param p_version the version of the entry whose revision we want to find
    * @param p_context the associated ContextImpl
    * @return the entry with that version, if found, else null
    * @throws StorageServerException exceptions encountered during system operation
    */
   public static DirectoryEntry getDirectoryEntryWithRevisionFromFullPath(VirtualServer p_virtualServer, String p_fullPath, int p_version, ContextImpl p_context) throws StorageServerException, RevisionNotFoundException, InvalidRequestException {
      JDBCResultSet l_rset = null;
      try {
         UserBase l_accessingUser = p_context.getContextUser();
         // Lookup the file in the document store
         JDBCConnection l_dbcon = getDocumentStoreConnection(p_virtualServer, p_fullPath, p_context);
         // With no document store connection the result is null, indistinguishable from a missing
         // entry.
         if (l_dbcon == null) {
            return null;
         }
         DirectoryEntrySql l_direntSql = (DirectoryEntrySql )l_dbcon.sqlClassLookup(m_className);
         // get the top level directory and second level directory for the filename.
         String l_tlDir = FileSystemUtil.getTopLevelDirectory(p_fullPath);
         String l_slDir = FileSystemUtil.getSecondLevelDirectory(p_fullPath);
         int l_user;
            
         try {
            // The principal ID is mapped to its internal ID for this connection's pool, and a
            // failed mapping is wrapped as a StorageServerException.
            l_user = PrincipalIDCache.getInternalPrincipalID(l_dbcon.getPoolID(), l_accessingUser.getPrincipalID(), p_context);
         }
         catch (BridelinException l_xe) {
            throw new StorageServerException("DirectoryEntry:1965", l_xe, p_context);
         }
         try {
            l_rset = l_direntSql.getDirectoryEntryWithRevisionFromFullPath(l_dbcon, ((VirtualServerImpl)p_virtualServer).getID(), p_fullPath, l_tlDir, l_slDir, p_version, l_user);
            if (l_rset.next()) {
               // check to see if the group listing is still valid for the accessing user
               String l_accessControlEntry = l_rset.getString(24);
               String l_groupDigest = getGroupDigest(l_accessingUser, p_context);
               int l_index = l_accessControlEntry.indexOf('#');
               String l_aceGroupDigest = null;
               if (l_index != -1) {
                  // The first eight characters of the access control entry are the Y/N permission
                  // flags read below, so the group digest starts at index 8 and runs to the first
                  // '#', or to the end when there is no '#'. An entry shorter than eight
                  // characters makes substring throw.
                  l_aceGroupDigest = l_accessControlEntry.substring(8, l_index);
               }
               else {
                  l_aceGroupDigest = l_accessControlEntry.substring(8);
               }
               // A digest that differs from the user's current one means the cached group data is
               // stale. The row is fetched again after the principals are refreshed, and the new
               // row's entry is then checked with checkGroupDigest instead of this comparison.
               if (!l_groupDigest.equals(l_aceGroupDigest)) {
                  // the group information is out of date in the cache, update the group
                  // information and get the file again
                  updateCachedPrincipals(l_dbcon.getPoolID(), l_accessingUser);
                  // The first result set is closed here because l_rset is about to be replaced,
                  // and the finally block only closes the one it holds at the end.
                  l_rset.close();
                  l_rset = l_direntSql.getDirectoryEntryWithRevisionFromFullPath(l_dbcon, ((VirtualServerImpl)p_virtualServer).getID(), p_fullPath, l_tlDir, l_slDir, p_version, l_user);
                  if (l_rset.next()) {
                     // now check that the user really has access to the entry
                     l_accessControlEntry = l_rset.getString(24);
                     checkGroupDigest(l_accessControlEntry, l_accessingUser, p_context);
                  }
                  else {
                     if (XSSLog.m_bFileSysEntryTrace) {
                        XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "DirectoryEntry:1704 (getDirectoryEntryWithRevisionFromFullPath", "Second result set contained nothing for " + p_fullPath + " on virtual server " + p_virtualServer.getName());
                     }
                     // The row can disappear between the two queries. That case returns null, the
                     // same as "not found".
                     return null;
                  }
               }
               // Bandwidth info is filled from the row before the entry is built, so column 40
               // must hold a timestamp.
               p_context.populateBandwidthInfo(p_virtualServer, l_tlDir, l_rset.getTimestamp(40).getTime(), l_rset.getLong(41), l_rset.getLong(42));
               // add the returned file to the cache and return it
               String l_trashcanPath = l_rset.getUTF8String(21);
               if (l_trashcanPath == null) {
                  // A null trash can path is stored as "", so the entry never carries null here.
                  l_trashcanPath = "";
               }
               // The virtual server comes from the row, not from p_virtualServer. An unknown ID is
               // an error rather than a null result.
               VirtualServer l_virtualServer = VirtualServerImpl.find(l_rset.getInt(23));
               if (l_virtualServer == null) {
                  throw new StorageServerException("DirectoryEntry:400", p_context);
               }
               // Character columns hold "Y" for true. The eight access-control flags come from
               // characters 0 to 7 of the access control entry.
               DirectoryEntry l_dirent = populateDirectoryEntry(l_virtualServer, l_rset.getUTF8String(2), l_rset.getInt(6), p_context, l_rset.getString(1), l_rset.getInt(3), l_rset.getInt(4), l_rset.getString(5), l_rset.getString(46), l_rset.getString(7).equals("Y"), l_rset.getString(8).equals("Y"), l_rset.getString(9).equals("Y"), l_rset.getString(48).equals("Y"), l_rset.getString(49).equals("Y"), l_rset.getUTF8String(51), l_rset.getTimestamp(10), l_rset.getInt(11), l_rset.getTimestamp(12), l_rset.getInt(13), (l_accessControlEntry.charAt(0) == 'Y'), (l_accessControlEntry.charAt(1) == 'Y'), (l_accessControlEntry.charAt(2) == 'Y'), (l_accessControlEntry.charAt(3) == 'Y'), (l_accessControlEntry.charAt(4) == 'Y'), (l_accessControlEntry.charAt(5) == 'Y'), (l_accessControlEntry.charAt(6) == 'Y'), (l_accessControlEntry.charAt(7) == 'Y'), l_rset.getLong(14), l_rset.getLong(15), l_rset.getString(20).equals("Y"), l_rset.getString(16).equals("Y"), l_rset.getString(17).equals("Y"), l_rset.getString(18).equals("Y"), l_rset.getInt(19), l_trashcanPath, l_rset.getUTF8String(22), l_rset.getInt(44), l_rset.getString(52).equals("Y"), 0, l_dbcon.getPoolID(), l_rset.getInt(45), l_rset.getInt(53));
               if (l_dirent == null) {
                  if (XSSLog.m_bFileSysEntryTrace) {
                     XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "DirectoryEntry:1769 (getDirectoryEntryWithRevisionFromFullPath", "populateDirectoryEntry returned null for " + p_fullPath + " on virtual server " + p_virtualServer.getName());
                  }
                  return null;
               }
               if (l_dirent instanceof File) {
                  int l_version = l_rset.getInt(28);
                  // Verify that the version we're about to use is the version requested; they may be out of sync.
                  if ((p_version != -1) && (l_version != p_version)) {
                     XSSLog.log(XSSLog.FILE_SYS_ENTRY_ERROR, "DirectoryEntry:1913", "Version pulled from database (" + l_version + ") should be identical to version requested (" + p_version + ") for resource " + l_dirent.getName());
                  }
                  StorageFilter l_storageFilter = JDBCConnectionPool.getJDBCConnectionPool(l_dbcon.getPoolID()).getPoolParameters().getStorageFilter();
                  Revision l_rev = new Revision((File)l_dirent, l_version);
                  l_rev.populate(l_rset.getInt(25), l_rset.getTimestamp(26), l_rset.getInt(27), l_version, l_rset.getInt(29), l_rset.getLong(30), l_rset.getDBBinaryObjectStorage(31), l_rset.getInt(32), l_rset.getTimestamp(33), l_rset.getInt(34), l_rset.getString(35), l_rset.getInt(36), l_rset.getString(37), l_rset.getString(43), l_rset.getUTF8String(50), l_rset.getInt(38), l_rset.getString(39), l_rset.getTimestamp(47), l_storageFilter);
                  ((File)l_dirent).m_revisions = new IntHashtable(); 
                  // When the loaded revision is not the latest, the file is pointed at it as the
                  // version target.
                  if (((File)l_dirent).getLatestFileVersion() != l_version) {
                     ((File)l_dirent).setFileVersionTarget(l_version);
                  }
                  ((File)l_dirent).m_revisions.put(l_version, l_rev);
               }
               // handle permissions for files from the ticket
               l_dirent.handlePermissionsFromTicket();

               // and return the entry
               if (XSSLog.m_bFileSysEntryTrace) {
                  XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "DirectoryEntry:1804 (getDirectoryEntryWithRevisionFromFullPath", "Found valid instance for directory entry " + p_fullPath + " on virtual server " + p_virtualServer.getName());
               }
               return l_dirent;
            }
            if (XSSLog.m_bFileSysEntryTrace) {
               XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "DirectoryEntry:1812 (getDirectoryEntryWithRevisionFromFullPath", "First result set empty for  " + p_fullPath + " on virtual server " + p_virtualServer.getName());
            }
            return null;
         }
         finally {
            // Closes whichever result set is current, including the second query's.
            if (l_rset != null) {
               l_rset.close();
            }
         }
      }
      catch (InternalException l_ie) {
         XSSLog.logException(XSSLog.FILE_SYS_ENTRY_ERROR, "DirectoryEntry:1785", l_ie);
         throw new StorageServerException("DirectoryEntry:1786", l_ie, p_context);
      }
      catch (VersionException l_ve) {
         throw new StorageServerException("DirectoryEntry:1788", l_ve, p_context);
      }
      catch (com.bridelin.storageServer.api.EntryConditionsException l_ve) {
         throw new StorageServerException("DirectoryEntry:1790", l_ve, p_context);
      }
   } 

   /**
    * Change the file size of an entry.
    * Note that this doesn't change the file quota of its parents; that's handled by allocateQuota
    * @param p_size the new file size
    */
   public void changeFileSize(long p_size) throws StorageServerException, InvalidRequestException {
      // Parent sizes are not adjusted here; allocateQuota does that.
      if (m_fileSize != p_size) { //only update the database if changing the file size will have a noticeable affect
         // The entry is marked before any field changes, so if marking throws, the cached size is
         // untouched.
         lockAndMarkForChange(true);
         m_fileSize = p_size;
         m_lastUpdateDate = ServletUtil.getGMT();
         try {
            // If this lookup fails, the new size and update date have already been set on this
            // object.
            m_lastUpdatedBy = PrincipalIDCache.getInternalPrincipalID(getDocstoreName(), m_context.getContextUser().getPrincipalID(), m_context);
         }
         catch (BridelinException l_xe) {
            throw new StorageServerException("DirectoryEntry:1787", l_xe, m_context);
         }
      }
   }

   /**
    * Change the hassubscriptions flag in a directory entry.
    * @param p_hasSubscriptionsShouldBe the new flag value
    */
   public void changeHasSubscriptionsFlag(boolean p_hasSubscriptionsShouldBe) throws com.bridelin.common.api.BridelinException {
      // An unchanged flag does not mark the entry as changed.
      if (m_hasSubscriptions != p_hasSubscriptionsShouldBe) { //only mark the entry as changed if the flag actually changes
         lockAndMarkForChange(true);
         m_hasSubscriptions = p_hasSubscriptionsShouldBe;
      }
   }

   /**
    * The default is no checkout flags. The value is written with the row by commonInsertLogic.
    */
   protected int calculateCheckoutFlags() throws StorageServerException {
      return 0;
   }

   protected abstract void deleteNodeRecurse(boolean p_deleteParentBranch, String p_fullName) throws StorageServerException, EntryDeleteException, com.bridelin.storageServer.api.RecursiveDeleteException, QuotaExceededException, com.bridelin.storageServer.api.EntryLockedException, com.bridelin.storageServer.api.EntryConditionsException, InvalidRequestException, VersionException, InvalidTrashCanException, InvalidEntryNameException, EntryOwnerException;

   /**
    * Every ticket must be a TicketImpl; an empty ticket array deletes nothing.
    */
   protected void deleteTickets() throws StorageServerException, InvalidRequestException {
      Ticket[] l_tickets = getTickets();
      for(int ii=0; ii<l_tickets.length;ii++)
      {
         TicketImpl ticketImpl = (TicketImpl)l_tickets[ii];
         ticketImpl.delete();
      }
   }

   /**
    * Verify if the given name is valid for a directory entry
    */
   protected static boolean isValidDirectoryEntryName(String p_name) {
      char[] l_nameChars = p_name.toCharArray();
      int l_length = l_nameChars.length;
      for (int ii = 0; ii < l_length; ii++) {
         // Characters at 256 or above are accepted without checking; only lower ones go through
         // the table.
         if (l_nameChars[ii] < 256) {
            if (!m_okChars[l_nameChars[ii]]) {
               return false;
            }
         }
      }
      // now check to insure that it's not just ..
      if (l_length < 3) {
         if (l_length > 0) {
            if (l_nameChars[0] == '.') {
               if (l_length == 1) {
                  return false;
               }
               if (l_nameChars[1] == '.') {
                  return false;
               }
            }
         }
         else {
            return false;
         }
      }
      return true;
   }

   /**
    * Adjust the file quota of a directory entry by an amount.
    * The database is updated up the tree, and the sizes of the cached parents are adjusted.
    * @param p_bytesChanged the number of bytes added to the entry (a negative number indicates removing bytes); also used to update the parents' sizes
    * @param p_sharedParent the name of the shared parent
    * @throws QuotaExceededException an entry has exceeded its quota
    * @throws StorageServerException exceptions encountered during system operation
    */
   public void allocateQuota(long p_bytesChanged, String p_sharedParent) throws StorageServerException, InvalidRequestException, QuotaExceededException {
      // Zero bytes changed skips both the database update and the cache walk.
      if (p_bytesChanged == 0) { //nothing to allocate
         return;
      }
      JDBCConnection l_dbcon = getConnection();
      try {
         DirectoryEntrySql l_direntSql = (DirectoryEntrySql )l_dbcon.sqlClassLookup(m_className);
         l_direntSql.allocateQuota(l_dbcon, p_bytesChanged, this, p_sharedParent, m_context);
         // now update the cached versions of the parent sizes
         String[] l_parents = FileSystemUtil.parseName(m_direntName);
         StringBuffer l_currentDir = new StringBuffer("");
         DirectoryEntry l_dirEnt;
         // findInCache needs an out-parameter; its value is not used here.
         boolean[] l_bool = new boolean[1];
         // The loop visits every prefix except the full name. With parts p0, p1, p2 it adjusts
         // "/p0" and "/p0/p1", but never "/" and never this entry itself.
         for (int ii = 0; l_parents.length > ii +1; ii++) {
            l_currentDir.append("/" + l_parents[ii]);
            // Only ancestors already in the cache are adjusted, and a negative p_bytesChanged
            // shrinks them. Ancestors that are not cached are left to the database update above.
            l_dirEnt = findInCache(m_virtualServer, l_currentDir.toString(), m_context, l_bool);
            if (l_dirEnt != null) {
               l_dirEnt.m_fileSize += p_bytesChanged;
            }
         } 
      }
      catch (InternalException l_ie) {
         throw new StorageServerException("DirectoryEntry:210", l_ie, m_context);
      }
   }

   /**
    * Clear all the lock related flags for this entry.
    */
   protected void clearCachedLockFlags() {
      // clear all the flag settings
      m_locks = null;
      // This resets the lock state to how it is before any locks are read; m_hasLocks is left as
      // it was.
      m_locksLoadedFromDB = false;
      m_lockType = LockEntry.NO_LOCK;
   } 

   /**
    * Common constructor logic shared across all the directory entry classes.
    * @param p_virtualServer the virtual server object for the file
    * @param p_direntName the full name of this directory entry
    * @param p_ownerPrincipalID the internal ID of the principal which owns this entry
    * @param p_context the associated ContextImpl
    */
   protected void commonConstructorLogic(VirtualServer p_virtualServer, String p_direntName, int p_ownerPrincipalID, Context p_context) {
      // An empty name is taken to mean the root, "/".
      if (p_direntName.equals("")) {
         m_direntName = "/";
      }
      else {
         m_direntName = p_direntName;
      }
      m_fileName = FileSystemUtil.getBaseName(m_direntName);
      m_virtualServer = p_virtualServer;
      m_ownerPrincipalID = p_ownerPrincipalID;
      m_context = (ContextImpl )p_context;
   }

   /**
    * Common logic for deleting a node from the database, using this entry's connection.
    * @throws StorageServerException exceptions encountered during system operation
    */
   protected void commonDeleteLogic() throws StorageServerException, InvalidRequestException, VersionException, com.bridelin.storageServer.api.EntryLockedException, com.bridelin.storageServer.api.EntryConditionsException {
      JDBCConnection l_dbcon = getConnection();
      commonDeleteLogic(l_dbcon);
   }

   /**
    * Common logic for deleting a node from the database.
    * The parent must not be locked for the context; the entry is removed from any
    * locks it belongs to, deleted, and dropped from the context caches.
    * @param p_dbcon the connection to use
    * @throws StorageServerException exceptions encountered during system operation
    */
   protected void commonDeleteLogic(JDBCConnection p_dbcon) throws StorageServerException, InvalidRequestException, VersionException, com.bridelin.storageServer.api.EntryLockedException, com.bridelin.storageServer.api.EntryConditionsException {
      // the parent must exist and must not be locked for this context
      String l_parent = FileSystemUtil.getParentFullName(m_direntName);
      // The root has no parent entry to look up, so no lock check is done for direct children of
      // "/".
      if (!l_parent.equals("/")) {
         FileSystemEntry l_fromParent = find(m_virtualServer, l_parent, false, m_context);
         if (l_fromParent == null) {
            throw new StorageServerException("DirectoryEntry:1883   Parent not found for " + m_direntName, m_context);
         }
         if (!m_context.isEntryUnlocked(l_fromParent)) {
            throw new com.bridelin.storageServer.api.EntryLockedException(m_virtualServer, m_direntName, m_context);
         }
      } 
      
      // m_locks is enumerated only when hasExistingLocks reports locks.
      if (hasExistingLocks()) { //remove this entry from every lock it belongs to
         Enumeration l_locks = m_locks.elements();
         while (l_locks.hasMoreElements()) {
            com.bridelin.fileSystem.Lock.removeNodeFromLock((Lock )l_locks.nextElement(), this);
         }
      }
      
      DirectoryEntrySql l_direntSql = getDirectoryEntrySql(p_dbcon);

      try {
         l_direntSql.commonDeleteLogic(p_dbcon, this.m_ID);
      }         
      catch (InternalException l_ie) {
         throw new StorageServerException("DirectoryEntry:220", l_ie, m_context);
      }

      // and remove this entry from the context cache and the list of changed files
      m_context.removeDirectoryEntryFromCache(this);
      m_context.removeChangedDirectoryEntry(this);
   } 

   /**
    * Move this entry into the given trash can.
    */
   protected void moveToTrashCan(String p_trashCanPath) throws RecursiveDeleteException, EntryLockedException, QuotaExceededException, StorageServerException, EntryConditionsException, MoveCopyToSubdirectoryException, InvalidRequestException, VersionException, com.bridelin.storageServer.api.InvalidTrashCanException {
      // Depth 1 is passed to the two-argument form.
      moveToTrashCan(p_trashCanPath, 1);
   }

   /**
    * Replace a previously NULL entry with a real entry.  The only difference between this
    * and other inserts is that here a SQL Update and not an Insert is called.
    */
   protected void replaceNullResource() throws StorageServerException, InvalidRequestException {
      try {
         JDBCConnection l_dbcon = getConnection();
         DirectoryEntrySql l_direntSql = getDirectoryEntrySql(l_dbcon);
         
         // This updates the existing row identified by m_ID instead of inserting a new one. The
         // entry is cached only after the update succeeds.
         l_direntSql.replaceNullResource(l_dbcon, m_type, m_contentType, m_contentLanguage, m_fileSize, isRevisionable(), m_ownerDeleteable, m_ownerWriteable, m_ownerChildInheritDeleteable, m_ownerChildInheritWriteable, m_lastUpdateDate, m_lastUpdatedBy, m_logging, m_hasDeadProperties, m_latestVersion, m_quota, m_quotaProtected, m_trashcanPath, m_fileName, m_ID);

         m_context.putDirectoryEntryIntoCache(m_virtualServer, m_direntName, this);
      }
      catch (InternalException l_ie) {
         throw new StorageServerException("DirectoryEntry:230", l_ie, m_context);
      }
   } 

   /**
    * Common logic to insert a node into the database. This will throw an appropriate exception
    * if a directory entry already exists with the same name.
    */
   protected void commonInsertLogic(DirectoryEntry p_inheritAceFromEntry, boolean p_move) throws StorageServerException, InvalidRequestException, DuplicateEntryException {
      try {
         JDBCConnection l_dbcon = getConnection();
         DirectoryEntrySql l_direntSql = getDirectoryEntrySql(l_dbcon);
         try {
         // p_move and m_preMoveName are passed so a move can be stored under the new name while
         // the old one is still known.
         l_direntSql.commonInsertLogic(l_dbcon, this.m_ID, this.m_parentID, m_type, m_direntName, ((VirtualServerImpl)m_virtualServer).getID(), m_ownerPrincipalID, m_contentType, m_contentLanguage, m_fileSize, isRevisionable(), m_ownerChildInheritDeleteable, m_ownerChildInheritWriteable, calculateCheckoutFlags(), m_childInheritOnCreate, m_creationDate, m_createdBy, m_lastUpdateDate, m_lastUpdatedBy, m_logging, m_hasLocks, m_hasDeadProperties, m_latestVersion, m_quota, m_quotaProtected, p_move, m_preMoveName, m_trashcanPath, m_fileName, p_inheritAceFromEntry, m_highestVersion, m_hasSubscriptions, m_pathID);
         }
         catch (InternalException l_ie) {
            // this might have happened because of a creation collision with
            // another program: see if the entry already exists
            if (find(m_virtualServer, m_direntName, false, m_context) != null) {
               throw new DuplicateEntryException("Due to a simultaneous write to the same file, this write did not succeed.", m_context);
            }
            // otherwise throw the original internal error
            throw l_ie;
         }
         // The entry is cached only after the insert succeeds, so a failed insert never leaves a
         // phantom cache entry.
         m_context.putDirectoryEntryIntoCache(m_virtualServer, m_direntName, this);
      }
      catch (InternalException l_ie) {
         throw new StorageServerException("DirectoryEntry:1900 Internal error creating file", l_ie, m_context);
      }
   } 

    /**
     * Checks a move of this entry to p_toParent/p_toName, deletes an overwritten target, detaches
     * locks, records the pre-move name and queues the moved event; the rename itself is not done
     * here.
     */
    protected void commonMoveLogic(String p_toParent, String p_toName, boolean p_overwrite, boolean p_trash, boolean p_docstoreChange)
    	throws StorageServerException, com.bridelin.storageServer.api.DuplicateEntryException, com.bridelin.storageServer.api.EntryLockedException, 
    	com.bridelin.storageServer.api.EntryReadException, com.bridelin.storageServer.api.EntryWriteException, 
    	com.bridelin.storageServer.api.EntryDeleteException, com.bridelin.storageServer.api.InvalidEntryNameException, 
    	com.bridelin.storageServer.api.MoveCopyToSubdirectoryException, VersionException, com.bridelin.storageServer.api.RecursiveDeleteException, 
    	com.bridelin.storageServer.api.QuotaExceededException, com.bridelin.storageServer.api.RecursiveMoveException, com.bridelin.storageServer.api.NoSuchParentDirectoryException, 
    	com.bridelin.storageServer.api.EntryConditionsException, InvalidRequestException, InvalidTrashCanException, EntryOwnerException
    	{
    	// The "/" suffix keeps a sibling such as "/a/bc" from counting as inside "/a"; moving into
    	// itself or any descendant is rejected.
    	if (p_toParent.startsWith(m_direntName + "/") || p_toParent.equals(m_direntName))
    		throw new MoveCopyToSubdirectoryException(m_context);
    	
		//can't move an entry onto itself
		if(m_direntName.equals(p_toParent + "/" + p_toName) && p_docstoreChange==false)
			throw new com.bridelin.storageServer.api.MoveCopyToSubdirectoryException(m_context);
		if(!isValidDirectoryEntryName(p_toName))
			throw new com.bridelin.storageServer.api.InvalidEntryNameException(p_toName, m_context);
		// Moves to the trash skip the read check on the source.
		if(p_trash==false)
			if(!m_context.isEntryReadable(this))
			throw new com.bridelin.storageServer.api.EntryReadException(getVirtualServer(), getName(), m_context);
		if(!m_context.areConditionsValid(this))
			throw new com.bridelin.storageServer.api.EntryConditionsException(getVirtualServer(), getName(), m_context);
		// A move takes the entry away from its source, so the source must pass the delete checks
		// as well.
		checkAllForDelete();
		
		DirectoryEntry l_parent=find(m_virtualServer, p_toParent, true, m_context);
		if(l_parent==null || !(l_parent instanceof Directory))
			throw new NoSuchParentDirectoryException(m_context);
		// Moves to the trash also skip the write check on the destination parent, but not its lock
		// check.
		if(p_trash==false)
			l_parent.checkAllForWrite();
		if(!m_context.isEntryUnlocked(l_parent))
			throw new com.bridelin.storageServer.api.EntryLockedException(l_parent.getVirtualServer(), l_parent.getName(), m_context);
    	
    	String l_fromParentName=FileSystemUtil.getParentFullName(m_direntName);
		DirectoryEntry l_fromParent=find(m_virtualServer, l_fromParentName, true, m_context);
    	// If the source parent cannot be found, its lock check is skipped.
    	if(l_fromParent!=null && !m_context.isEntryUnlocked(l_fromParent))
    		throw new EntryLockedException(m_virtualServer, m_direntName, m_context);

		//find entry to overwrite if exists
		DirectoryEntry l_to=find(m_virtualServer, p_toParent + "/" + p_toName, true, m_context);
		if(l_to!=null)
			{//the entry exists so either overwrite or throw exception
			checkOverwriteType(l_to);
			if(p_overwrite)
				{
				// When overwriting, the existing target is deleted before the move goes on, so a
				// later failure here does not bring it back.
				l_to.deleteNode(false, true);
				}
			else
				{
				// A name clash is allowed without overwrite only when docstores are changing and
				// the existing entry has the same docstore name as this one.
				if(p_docstoreChange)
					{
					if(!l_to.getDocstoreName().equals(this.getDocstoreName()))
						throw new DuplicateEntryException(m_context);
					}
				else
					throw new DuplicateEntryException(m_context);
				}
			}

        Hashtable l_locks = internalGetLocks();
        if(l_locks!=null)
            {
            // Detaches this entry from each lock it holds before the move; the local table itself
            // is left as it is.
            for(Enumeration l_enum=l_locks.elements(); l_enum.hasMoreElements();)
                Lock.removeNodeFromLock((Lock) l_enum.nextElement(), this);
            }

        // The old name must be kept before the move event is queued.
        m_preMoveName=m_direntName;

		m_context.addEvent(new com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl(this, p_toParent + "/" + p_toName), true);
		}

    /**
     * Removes one lock from the loaded lock table, then checks whether it was the last one.
     */
    protected void internalRemoveLock(String p_lockID) throws StorageServerException, InvalidRequestException, EntryConditionsException, EntryWriteException, VersionException
        {
        Hashtable l_locks = internalGetLocks();
        if(l_locks!=null)
            {
            l_locks.remove(p_lockID);
            // Runs only when a lock table exists; an unknown lock ID is a no-op removal but still
            // leads to the last-lock check.
            checkForLastLock();
            }
        }


    /**
     * Gives this entry the locks of p_from, adding this entry to each Lock and to the local table.
     */
    protected void copyLocks(DirectoryEntry p_from, boolean p_copyAll) throws StorageServerException, EntryConditionsException, EntryWriteException, com.bridelin.storageServer.api.EntryLockedException, InvalidRequestException, VersionException
        {
        if(p_from.hasExistingLocks()==false)
            return;

        Hashtable l_locks=p_from.internalGetLocks();
        Enumeration l_enum=l_locks.elements();
        boolean l_addedLock=false;
        while(l_enum.hasMoreElements())
            {
            Lock l_lock=(Lock) l_enum.nextElement();
            // Only locks of depth 2 are copied unless p_copyAll is set; m_lockType ends as the
            // type of the last lock copied.
            if(l_lock.getDepth()==LockEntry.INFINITY_DEPTH || p_copyAll)
                {
                Lock.addNodeToLock(l_lock, this);
                l_addedLock=true;
                m_lockType=l_lock.getType();
                if(m_locks==null)
                    m_locks=new Hashtable();
                m_locks.put(l_lock.getID(), l_lock);
                }
            }

        // Marking for change happens only the first time this entry gains locks; setting
        // m_locksLoadedFromDB makes the table built above count as loaded.
        if(l_addedLock && !m_hasLocks)
            {
            lockAndMarkForChange(true);
            m_locksLoadedFromDB=true;
            m_hasLocks=true;
            }
	}

    /**
     * Moves subscriptions only when p_from has any; an internal error is wrapped as
     * StorageServerException.
     */
    protected void moveSubscriptions(DirectoryEntry p_from) throws StorageServerException
    	{
    	if(p_from.hasSubscriptions()==false)
    		return;
    	try
    		{
    		SubscriptionManager.moveSubscriptions(p_from, this);
    		}
    	catch(com.bridelin.common.InternalException l_ie)
    		{throw new StorageServerException("DirectoryEntry:369", l_ie, p_from.getContext());}
		// The source loses its flag; this entry gains it under its own monitor and flushes its
		// cached subscriptions.
		p_from.m_hasSubscriptions=false;
		synchronized(this)
			{
			m_hasSubscriptions=true;
			m_subscriptions.flushSubscriptions();
			}
    	}
	
    protected void copyComments(DirectoryEntry p_from) throws StorageServerException
    	{		
    	if(!p_from.getDocstoreName().equals(getDocstoreName())) //crossdocstore copy
    		CommentImpl.crossDocstoreCopyComments(p_from, this);
    	else
    		CommentImpl.localDocstoreCopyComments(p_from, this);
    	}
	
    /**
     * Copies the owner flags and access control entry of p_fromDirent to this entry, in the
     * database and in the cached flags.
     */
    protected void resetAccessControlEntry(DirectoryEntry p_fromDirent)
    	throws StorageServerException, InvalidRequestException
    	{
        JDBCConnection l_dbcon=getConnection();
		DirectoryEntrySql l_direntSql=getDirectoryEntrySql(l_dbcon);

		try
            {
            // The database row is reset first; if that fails, the cached flags below stay
            // unchanged.
            l_direntSql.resetAccessControlEntry(l_dbcon, p_fromDirent.m_ownerDeleteable, p_fromDirent.m_ownerWriteable, 
                                                            p_fromDirent.m_ownerChildInheritDeleteable, p_fromDirent.m_ownerChildInheritWriteable, 
                                                            m_ID, p_fromDirent.m_ID);
            }
        catch(com.bridelin.common.InternalException l_ie)
            {throw new StorageServerException("DirectoryEntry:370", l_ie, m_context);}
        m_userReadable=p_fromDirent.m_userReadable; m_userDeleteable=p_fromDirent.m_userDeleteable; m_userWriteable=p_fromDirent.m_userWriteable; m_userPermissionable=p_fromDirent.m_userPermissionable;
        m_ownerDeleteable=p_fromDirent.m_ownerDeleteable; m_ownerWriteable=p_fromDirent.m_ownerWriteable; 
        m_ownerChildInheritDeleteable=p_fromDirent.m_ownerChildInheritDeleteable; m_ownerChildInheritWriteable=p_fromDirent.m_ownerChildInheritWriteable; 

        if(XSSLog.m_bFileSysEntryTrace)
            {
    	    XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "DirectoryEntry:2292", "Reset access control entry executed for " + getName());
            }
    	}
	
    /**
     * Copies properties from one version of p_fromDirent; only versioned ones unless
     * p_copyNonVersionedProperties is set.
     */
    protected void copyProperties(DirectoryEntry p_fromDirent, int p_fromVersion, boolean p_copyNonVersionedProperties)
    	throws StorageServerException, com.bridelin.storageServer.api.EntryLockedException, com.bridelin.storageServer.api.EntryWriteException, 
    		com.bridelin.storageServer.api.EntryConditionsException, InvalidRequestException, com.bridelin.storageServer.properties.api.PropertyInvalidException, 
    		com.bridelin.storageServer.api.EntryPermissionDeniedException, com.bridelin.storageServer.properties.api.PropertyValueFormatException
    	{
    	try
    		{
    		// The version target must be set before reading properties so they come from
    		// p_fromVersion.
    		if(p_fromDirent instanceof File)
    			((File)p_fromDirent).setFileVersionTarget(p_fromVersion);
    		Property[] l_props;
    		if (p_copyNonVersionedProperties==true)
    			l_props = p_fromDirent.getProperties(false); //get non-versioned and versioned properties
    		else
    			l_props = p_fromDirent.getVersionedProperties().getProperties(false); //get only versioned properties
    		
			for(int i=0; i<l_props.length; i++)
				{
				DeadProperty l_prop=(DeadProperty) l_props[i];
				// Every copied property is cast to DeadProperty; an existing one is updated in
				// place rather than added again, which would raise a duplicate.
				Property l_findProp=getProperty(l_prop.getPropertyDefinition(),false);
				if(l_findProp==null)
					internalAddProperty((DeadPropertyDefinition)l_prop.getPropertyDefinition(),l_prop.getValue(),l_prop.getValueLang(),l_prop.getPropertyValueNamespaces(),false,false);
				else
					l_findProp.setPropertyValue(l_prop.getValue(),false);
				}
    		}
    	catch (PropertyWriteException l_pwe)
			{throw new EntryWriteException(getVirtualServer(), getName(), m_context);}
		catch (com.bridelin.storageServer.properties.api.DuplicatePropertyException l_dpe)
	    	{throw new StorageServerException("DirectoryEntry: 2661", l_dpe, m_context);}
	    catch (com.bridelin.storageServer.api.RevisionNotFoundException l_rnfe)
	    	{throw new StorageServerException("DirectoryEntry: 2475", l_rnfe, m_context);}
    	catch (BridelinException l_xe)
    		{throw new StorageServerException("DirectoryEntry:2908", l_xe, m_context);}
    	}
	
	/**
	 * Builds an entry from row values, returning null for an unlocked NullResource.
	 */
	protected static DirectoryEntry populateDirectoryEntry(VirtualServer p_virtualServer, String p_direntName, int p_ownerPrincipalID, Context p_context,
        String p_fileType, int p_direntID, int p_parentID, String p_contentType, 
        String p_contentLanguage, boolean p_revisionable, boolean p_ownerDeleteable, boolean p_ownerWriteable, boolean p_ownerChildInheritDeleteable, 
        boolean p_ownerChildInheritWriteable, String p_childInheritOnCreate, Timestamp p_creationDate, int p_createdBy, Timestamp p_lastUpdateDate, int p_lastUpdatedBy, 
        boolean p_readable, boolean p_writeable, boolean p_deleteable, boolean p_permissionable, boolean p_inheritReadable, boolean p_inheritWriteable, boolean p_inheritDeleteable, boolean p_inheritPermissionable, 
        long p_fileSize, long p_quota, boolean p_quotaProtected, boolean p_logging, boolean p_hasLocks, boolean p_hasDeadProps, int p_latestVersion, String p_trashcanPath, String p_preMoveName, int p_highestVersion, boolean p_hasSubscriptions, int p_lockDBRow, String p_docStore, int p_flags, int p_pathID)
        throws StorageServerException, com.bridelin.storageServer.api.EntryConditionsException, VersionException
        {
        DirectoryEntry l_dirent=internalPopulateDirectoryEntry(p_virtualServer, p_direntName, p_ownerPrincipalID, p_context, p_fileType, p_direntID, p_parentID,
                                                                p_contentType, p_contentLanguage, p_revisionable, p_ownerDeleteable, p_ownerWriteable, p_ownerChildInheritDeleteable, p_ownerChildInheritWriteable,
                                                                p_childInheritOnCreate, p_creationDate, p_createdBy, p_lastUpdateDate, p_lastUpdatedBy, p_readable, p_writeable, p_deleteable, p_permissionable, 
                                                                p_inheritReadable, p_inheritWriteable, p_inheritDeleteable, p_inheritPermissionable, p_fileSize, p_quota, p_quotaProtected, p_logging,
                                                                p_hasLocks, p_hasDeadProps, p_latestVersion, p_trashcanPath, p_preMoveName, p_highestVersion, p_hasSubscriptions, p_lockDBRow, p_docStore,  p_flags, p_pathID);
        // A NullResource with no locks is removed and dropped from the context cache, and null is
        // returned, so callers must handle a null result.
        if(l_dirent instanceof NullResource && l_dirent.hasExistingLocks()==false)
            {
            try
                {
                ((NullResource) l_dirent).removeNullResourceInGet(p_context);
                }
            catch(InvalidRequestException l_ire)
                {throw new StorageServerException("DirectoryEntry:2530", l_ire, p_context);}
            catch(EntryLockedException l_ece)
                {throw new EntryConditionsException(p_virtualServer, p_direntName, p_context);}

            ((ContextImpl) p_context).removeDirectoryEntryFromCache(l_dirent);
            return null;
            }
        else
            return l_dirent;
        }

    /**
     * Recomputes the cached permission flags for the context user from m_accessControlEntry.
     */
    public void resetCachedPermissions()
        throws StorageServerException
        {
        //loop thru each ACE and see if the context principal is listed in any of them
        //if so, fill in boolean flags reporting allowed access
        boolean l_userReadable=false, l_userWriteable=false, l_userDeleteable=false, l_userPermissionable=false, 
            l_userChildInheritReadable=false, l_userChildInheritWriteable=false, l_userChildInheritDeleteable=false, l_userChildInheritPermissionable=false;
        String l_userPrincipalID=getContext().getContextUser().getPrincipalID();
        try
            {
            Enumeration l_keys=m_accessControlEntry.keys();
            AccessControlEntry l_acl=null;
            Integer l_internalID=null;
            String l_principalID=null;
            UserBase l_user = getContext().getContextUser();
            String[] l_groups=l_user.getGroupMembership();
	    while(l_keys.hasMoreElements())
		{
                l_internalID=(Integer) l_keys.nextElement();
		l_principalID=PrincipalIDCache.getPrincipalID(m_docStore, l_internalID, m_context);
		boolean l_found=false;
		//first user and default, no need to check group membership
                int l_intID = l_internalID.intValue();
                // Internal IDs 2 and 3 match every user and 4 matches only when the context user
                // owns the entry; any other entry must name the user directly, or a group below.
                if(l_intID == 2 || l_intID == 3 || ( (l_intID == 4) && (l_userPrincipalID.equals(getOwnerPrincipalID())) ) || l_principalID.equals(l_userPrincipalID))
		    {
                    l_acl=findPrincipalAccessControlEntry(l_principalID);
		    // Flags are ORed across all matching entries, so a grant is never taken back: a
		    // read-only user entry plus a write-only group entry gives both read and write.
		    l_userReadable=l_acl.isReadable() || l_userReadable;
		    l_userWriteable=l_acl.isWriteable() || l_userWriteable;
		    l_userDeleteable=l_acl.isDeleteable() || l_userDeleteable;
		    l_userPermissionable=l_acl.isPermissionable() || l_userPermissionable;
		    if(l_acl instanceof DirectoryAccessControlEntryImpl)
			{
		        l_userChildInheritReadable=((DirectoryAccessControlEntryImpl) l_acl).isChildInheritReadable() || l_userChildInheritReadable;
		        l_userChildInheritWriteable=((DirectoryAccessControlEntryImpl) l_acl).isChildInheritWriteable() || l_userChildInheritWriteable;
		        l_userChildInheritDeleteable=((DirectoryAccessControlEntryImpl) l_acl).isChildInheritDeleteable() || l_userChildInheritDeleteable;
		        l_userChildInheritPermissionable=((DirectoryAccessControlEntryImpl) l_acl).isChildInheritPermissionable() || l_userChildInheritPermissionable;
			}
		    l_found=true;
		    }
		//now if not found, look for a matching group membership
		for(int l_count=0;!l_found && l_count<l_groups.length;l_count++)
		    {
		    if(l_groups[l_count].equals(l_principalID))
			{
			l_found=true;
			l_acl=findPrincipalAccessControlEntry(l_principalID);
			l_userReadable=l_acl.isReadable() || l_userReadable;
			l_userWriteable=l_acl.isWriteable() || l_userWriteable;
			l_userDeleteable=l_acl.isDeleteable() || l_userDeleteable;
			l_userPermissionable=l_acl.isPermissionable() || l_userPermissionable;
			if(l_acl instanceof DirectoryAccessControlEntryImpl)
			    {
		            l_userChildInheritReadable=((DirectoryAccessControlEntryImpl) l_acl).isChildInheritReadable() || l_userChildInheritReadable;
		            l_userChildInheritWriteable=((DirectoryAccessControlEntryImpl) l_acl).isChildInheritWriteable() || l_userChildInheritWriteable;
		            l_userChildInheritDeleteable=((DirectoryAccessControlEntryImpl) l_acl).isChildInheritDeleteable() || l_userChildInheritDeleteable;
		            l_userChildInheritPermissionable=((DirectoryAccessControlEntryImpl) l_acl).isChildInheritPermissionable() || l_userChildInheritPermissionable;
			    }
			}
		    }
		}
	    // The fields are set only after every entry is processed, so an exception leaves the
	    // previous cached permissions in place.
	    m_userReadable=l_userReadable;
	    m_userWriteable=l_userWriteable;
	    m_userDeleteable=l_userDeleteable;
	    m_userPermissionable=l_userPermissionable;
	    m_userChildInheritReadable=l_userChildInheritReadable;
	    m_userChildInheritWriteable=l_userChildInheritWriteable;
	    m_userChildInheritDeleteable=l_userChildInheritDeleteable;
	    m_userChildInheritPermissionable=l_userChildInheritPermissionable;
	    }
	    catch(BridelinException l_xe)
	    {
		// A StorageServerException is rethrown as it is; any other BridelinException is wrapped.
		if (l_xe instanceof StorageServerException)
		    throw (StorageServerException) l_xe;
		else
		    throw new StorageServerException("DirectoryEntry:2644 Error reseting cached permissions", l_xe, m_context);
	    }
	}    


	protected static DirectoryEntry internalPopulateDirectoryEntry(VirtualServer p_virtualServer,
	                            String p_direntName,
	                            int p_ownerPrincipalID,
	                            Context p_context,
	                            String p_fileType,
	                            int p_directoryEntryID,
	                            int p_parentID,
	                            String p_contentType,
	                            String p_contentLanguage,
	                            boolean p_revisionable, //files only
	                            boolean p_ownerDeleteable,
	                            boolean p_ownerWriteable,
	                            boolean p_ownerChildInheritDeleteable,
	                            boolean p_ownerChildInheritWriteable,
	                            String p_childInheritOnCreate,
	                            java.sql.Timestamp p_creationDate,
	                            int p_createdBy,
	                            java.sql.Timestamp p_lastUpdateDate,
	                            int p_lastUpdatedBy,
	                            boolean p_userReadable,
	                            boolean p_userWriteable,
	                            boolean p_userDeleteable,
	                            boolean p_userPermissionable,
	                            boolean p_userInheritReadable,
	                            boolean p_userInheritWriteable,
	                            boolean p_userInheritDeleteable,
	                            boolean p_userInheritPermissionable,
	                            long p_fileSize,
	                            long p_quota,
	                            boolean p_quotaProtected,
	                            boolean p_logging,
	                            boolean p_hasLocks,
	                            boolean p_hasDeadProps,
	                            int p_latestVersion,
	                            String p_trashcanPath,
	                            String p_preMoveName,
	                            int p_highestVersion,
	                            boolean p_hasSubscriptions,
	                            int p_lockDBRow,
	                            String p_docStore,
	                            int p_flags,
	                            int p_pathID //we have a pathID already, so pass it along
	                            )
	throws StorageServerException
	{

		// One-element array acting as an out-parameter for findInCache; its value is not read in
		// this method.
		boolean l_foundInCache[] = new boolean[1];
		DirectoryEntry l_dirent = findInCache(p_virtualServer, p_direntName, p_context, l_foundInCache);
		//reuse a cached entry whose row state is 1 or 2 and whose id matches
		if(l_dirent != null && (l_dirent.m_dbRowLocked == DB_ROW_LOCK_DEPTH_0 || l_dirent.m_dbRowLocked == DB_ROW_LOCK_DEPTH_INFINITY) && l_dirent.getID() == p_directoryEntryID)
		{	  
		  // A cached instance is returned as is, and every row value passed in is ignored. Any
		  // other hit, such as a different id or another row state, falls through and is replaced
		  // in the cache by a new object.
		  return l_dirent;
		}
		
		
		// "D" builds a Directory and "F" a File; any other type code builds a NullResource. A null
		// type code throws NullPointerException here.
		String l_fileType = p_fileType;
		if(l_fileType.equals("D"))
		{
			l_dirent = new Directory(p_virtualServer, p_direntName, p_ownerPrincipalID, p_context);
		}
		else if(l_fileType.equals("F"))
		{
			l_dirent = new File(p_virtualServer, p_direntName, p_ownerPrincipalID, p_context, p_revisionable, p_flags);
		}
		else
		{
			l_dirent = new NullResource(p_virtualServer, p_direntName, p_ownerPrincipalID, p_context);
		}
		
		( (ContextImpl) p_context).putDirectoryEntryIntoCache(p_virtualServer, p_direntName, l_dirent);
				
		// The new object goes into the context cache before its fields are set. Since the cache
		// holds this same instance, the assignments below are visible through it.
		l_dirent.m_ID = p_directoryEntryID;
		l_dirent.m_parentID = p_parentID;
		l_dirent.m_contentType = p_contentType;
		l_dirent.m_contentLanguage = p_contentLanguage;
		l_dirent.m_ownerDeleteable = p_ownerDeleteable;
		l_dirent.m_ownerWriteable = p_ownerWriteable;
		l_dirent.m_ownerChildInheritDeleteable = p_ownerChildInheritDeleteable;
		l_dirent.m_ownerChildInheritWriteable = p_ownerChildInheritWriteable;
		// A null inherit-on-create string is stored as the empty string, so later reads need no
		// null check.
		l_dirent.m_childInheritOnCreate = (p_childInheritOnCreate == null)?"":p_childInheritOnCreate;
		l_dirent.m_creationDate = p_creationDate;
		l_dirent.m_createdBy = p_createdBy;
		l_dirent.m_lastUpdateDate = p_lastUpdateDate;
		l_dirent.m_lastUpdatedBy = p_lastUpdatedBy;
		l_dirent.m_userReadable = p_userReadable;
		l_dirent.m_userWriteable = p_userWriteable;
		l_dirent.m_userDeleteable = p_userDeleteable;
		l_dirent.m_userPermissionable = p_userPermissionable;
		l_dirent.m_userChildInheritReadable = p_userInheritReadable;
		l_dirent.m_userChildInheritWriteable = p_userInheritWriteable;
		l_dirent.m_userChildInheritDeleteable = p_userInheritDeleteable;
		l_dirent.m_userChildInheritPermissionable = p_userInheritPermissionable;
		l_dirent.m_fileSize = p_fileSize;
		l_dirent.m_quota = p_quota;
		l_dirent.m_quotaProtected = p_quotaProtected;
		l_dirent.m_logging = p_logging;
		l_dirent.m_hasLocks = p_hasLocks;
		l_dirent.m_hasDeadProperties = p_hasDeadProps;
		l_dirent.m_latestVersion = p_latestVersion;
		l_dirent.m_ownerPrincipalID = p_ownerPrincipalID;
		l_dirent.m_virtualServer = p_virtualServer;
		l_dirent.m_docStore = p_docStore;
		l_dirent.m_pathID = p_pathID;
	
		// A null trash can path is stored as the empty string, as the field's documentation
		// promises.
		if(p_trashcanPath==null)
			p_trashcanPath = "";
		l_dirent.m_trashcanPath = p_trashcanPath;
		l_dirent.m_preMoveName = p_preMoveName;
		l_dirent.m_highestVersion = p_highestVersion;
		l_dirent.m_hasSubscriptions = p_hasSubscriptions;
		// This row-lock state is what decides, on a later populate call, whether this cached
		// instance is reused.
		l_dirent.m_dbRowLocked = p_lockDBRow;
		
		return l_dirent;
	
	}


	/**
	 * Lazily resolves the SQL helper on the first call and keeps it for this instance. The
	 * connection passed on later calls is not used for the lookup.
	 */
	protected DirectoryEntrySql getDirectoryEntrySql(JDBCConnection p_dbcon) throws StorageServerException 
	{
		if(m_direntSql == null)
		{
			try
			{
				m_direntSql = (DirectoryEntrySql)p_dbcon.sqlClassLookup(m_className);
			}
			catch(InternalException l_ie)
			{
				throw new StorageServerException("DirectoryEntry:470", l_ie, m_context);
			}
	
		}
		return m_direntSql;
	}

	
	
	/**
	 * Requires m_locks to be non-null. No locks gives type 0, a single lock gives that lock's own
	 * type, and two or more give type 2.
	 */
	protected void calculateLockType()
	{
		switch(m_locks.size())
		{
			case 0:
			{
				m_lockType = LockEntry.NO_LOCK;
				break;
			}
			case 1:
			{
				Enumeration l_enum = m_locks.elements();
				Lock l_lock = (Lock)l_enum.nextElement();
				m_lockType = l_lock.getType();
				break;
			}
			default:
			{
				//more than one lock
				m_lockType = LockEntry.SHARED_LOCK;
				break;
			}
		}
	}

	
	/**
	 * A File may not replace a Directory, and a Directory may not replace a File. Pairs involving
	 * a NullResource, or two entries of the same kind, pass.
	 */
	protected void checkOverwriteType(DirectoryEntry p_to) throws DuplicateEntryException
	{
		if(((this instanceof File) && (p_to instanceof Directory)) || ((p_to instanceof File) && (this instanceof Directory)))
			throw new DuplicateEntryException("You can not overwrite a file with a directory or a directory with a file.", this.m_context);
	
	}

	
	/**
	 * Locks are read from the database at most once per instance, and only when the row says locks
	 * exist.
	 */
	protected void loadLocks() throws StorageServerException
	{		
		if(m_hasLocks && !m_locksLoadedFromDB)
		{		
			m_locksLoadedFromDB = true;			
			m_locks = Lock.getLocksOnFile(this);
	
			// The row claimed locks but none were found. lockAndMarkForChange runs before
			// m_hasLocks is cleared, so the row is marked for writing before the field changes.
			if(m_locks.size() == 0)
			{
				//no locks remain, clear the lock flag
				lockAndMarkForChange(true);
				m_hasLocks = false;
				clearCachedLockFlags();
			}
			else
			{
				calculateLockType();
			}
		}
	}

	
	protected int getSpecialLockCount()
	{		
		return 0;
	}

	
	/**
	 * The row is marked for change only when the value actually differs, so repeating the same
	 * updater writes nothing.
	 */
	protected void changeLastUpdatedBy(int p_lastUpdatedBy) throws StorageServerException
	{
		if(m_lastUpdatedBy != p_lastUpdatedBy)
		{
			lockAndMarkForChange(true);
			m_lastUpdatedBy = p_lastUpdatedBy;
		}
	}

	
	/**Add all of the properties named in the p_inheritedProperties
	to this resource, adjusting property values for which there
	are already properties currently existing on this resource*/
	protected void inheritDeadProperties( HashMap p_inheritedProperties )
	throws StorageServerException, InvalidRequestException, EntryConditionsException,
	EntryPermissionDeniedException, EntryLockedException, PropertyValueFormatException
	{
		//for each inherited property, copy it or find the preexisting
		//property and correct its value
		Iterator l_propIDs = p_inheritedProperties.keySet().iterator();
		// Each entry maps a PropertyID to its String value. Keys with no dead property definition
		// are skipped without error.
		while(l_propIDs.hasNext())
		{
			PropertyID l_currentProperty = (PropertyID)l_propIDs.next();
			String l_propValue = (String)p_inheritedProperties.get(l_currentProperty);
	
			Property l_existingProperty = null;
			try
			{
					//get the property's definition, so we can look up the
					//property of the given type
				DeadPropertyDefinition l_propDef = DeadPropertyDefinition.findDeadDefinition(l_currentProperty, m_context);
				if(l_propDef != null)
				{
					// An existing property has its value overwritten. A missing one is added with
					// permission checks turned off.
					l_existingProperty = findProperty(l_currentProperty, false);
					if(l_existingProperty != null)
					{
						( (PropertyImpl)l_existingProperty).setPropertyValue(l_propValue, false);
					}
					else
					{
						addProperty(l_propDef, l_propValue, null, null, false);						
						m_hasDeadProperties = true;
					}
				}
			}
			catch(UnsupportedPropertyException l_upe)
			{
				throw new StorageServerException("DirectoryEntry:318  Found unsupported property " + 
													l_currentProperty + " of class " + (l_existingProperty == null ? null : l_existingProperty.getClass()) + 
													" while trying to copy dead properties ", l_upe, m_context);
			}
			catch(PropertyWriteException l_pwe)
			{
				throw new StorageServerException("DirectoryEntry:318  Found unwriteable property " + 
													l_currentProperty + " of class " + (l_existingProperty == null ? null : l_existingProperty.getClass()) + 
													" while trying to copy dead properties ", l_pwe, m_context);
			}
			catch(PropertyInvalidException l_pie)
			{
				throw new StorageServerException("DirectoryEntry:327  Found invalid property " + 
													l_currentProperty + 
													" while trying to copy dead properties ", l_pie, m_context);
			}
			catch(DuplicatePropertyException l_upe)
			{
				throw new StorageServerException("DirectoryEntry:331  Found duplicate property  " + 
													l_currentProperty + 
													" while trying to copy dead properties ", l_upe, m_context);
			}
			catch(InternalException l_ie)
			{
				throw new StorageServerException("DirectoryEntry:3097", l_ie, m_context);
			}
		
		}

	}

	
	/**
	 * The path segments are compared pairwise from the root, case-sensitively, up to the first
	 * mismatch. For example, if parseName yields {"a","b","c"} and {"a","b","d"}, the result is
	 * "/a/b". If even the first segments differ, the result is the empty string.
	 */
	protected String getNearestCommonParentPath(DirectoryEntry p_other)
	{
		String l_thisDirs[] = ServletUtil.parseName(m_direntName);
		String l_otherDirs[] = ServletUtil.parseName(p_other.m_direntName);
	
		StringBuffer l_commonPath = new StringBuffer();
	
		//run down the paths looking for common parts, once we find a
		//difference, we end with whatever we have strung together so far
		for(int l_count = 0; l_count < l_thisDirs.length && l_count < l_otherDirs.length; l_count++)
		{
			if(l_thisDirs[l_count].equals(l_otherDirs[l_count]))
			{
				l_commonPath.append("/");
				l_commonPath.append(l_thisDirs[l_count]);
			}
			else
				break;//we're done
		}
	
		return l_commonPath.toString();
	}

	
	protected abstract PropertyCache getVersionedProperties() throws StorageServerException;


	/**
	 * A cached entry that belongs to a different context is rejected rather than returned, so
	 * entries are never shared across contexts.
	 */
	private static DirectoryEntry findInCache(VirtualServer p_virtualServer, String p_fullName, Context p_context, boolean p_foundInCache[]) 
	throws StorageServerException
	{
		DirectoryEntry l_found = ((ContextImpl) p_context).getDirectoryEntryFromCache(p_virtualServer, p_fullName, p_foundInCache);
		
		if((l_found != null) && (!l_found.getContext().equals(p_context)) )
			throw new StorageServerException("DirectoryEntry:2605 - context does not match", p_context);

  	return l_found;	
	}

	
	/**
	 * The table is indexed by character code 0 to 255. Every code is allowed except the nine path
	 * and wildcard characters marked false below. Characters above 255 fall outside this table.
	 */
	private static boolean[] okCharArray()
	{
		boolean l_okChars[] = new boolean[256];
		for(int i = 0; i < 256; i++)
			l_okChars[i] = true;
		l_okChars['/'] = false;
		l_okChars['\\'] = false;
		l_okChars[':'] = false;
		l_okChars['?'] = false;
		l_okChars['*'] = false;
		l_okChars['\"'] = false;
		l_okChars['<'] = false;
		l_okChars['>'] = false;
		l_okChars['|'] = false;
		
		return l_okChars;
	}

	
	/**
	 * The order of steps is: null check, optional permission and writeability check, duplicate
	 * check, create, cache, flag the entry, then the event. A duplicate therefore throws before
	 * anything is created or cached.
	 */
	private Property internalAddProperty( DeadPropertyDefinition p_propDef, Object p_value, String p_valueLang, HashSet p_extraNamespaces, boolean p_checkPermissions, boolean p_isAdd) 
	throws EntryLockedException, EntryWriteException, EntryConditionsException, StorageServerException, UnsupportedPropertyException, PropertyInvalidException, InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException
	{
		if(p_propDef == null) throw new InvalidRequestException("DirectoryEntry:89 - no property id", m_context);
		if(p_checkPermissions)
		{
			checkAllForWrite();
			if(!p_propDef.isWriteableOutsideAPI())	throw new UnsupportedPropertyException(p_propDef.getPropertyID(), m_context);
		}
		if(findProperty(p_propDef.getPropertyID(), false) != null)
		{
			throw new DuplicatePropertyException("Property " + p_propDef + " already exists on resource " + getName(), m_context);
		}

		PropertyCache l_propCache = m_nonVersionedProperties;
		// A versioned property goes into the versioned cache and is created with that cache's
		// version number. A non-versioned one uses the non-versioned cache.
		if(p_propDef.isVersioned())
		{
			l_propCache = getVersionedProperties();
		}
		DeadProperty l_return = DeadProperty.internalCreate(this, l_propCache.getVersionNumber(), p_propDef, p_value, p_extraNamespaces, p_valueLang);
		
		l_propCache.addPropertyToCache(l_return);
	
		// The has-dead-properties flag is changed only when it is currently false, which avoids
		// marking the row again on every add.
		if(!hasDeadProperties())
			changeHasDeadProperties(true);
	
		// The property-added event is queued only for a real add, not for internal creation paths.
		if(p_isAdd)
		{
			m_context.addEvent(new FileSystemEntryPropertyAddedEventImpl(this, p_propDef.getPropertyID(), l_return.getValue()), true);
		}
		return (Property)l_return;
	
	}

	
	/**
	 * p_tryNum 1 uses the plain base name. From 2 upward, a GMT timestamp yyyyMMddHHmmss is
	 * appended directly to the name with no separator. From 3 upward, "-" plus (p_tryNum-1) is
	 * added too, so try 3 ends in "-2" and try 4 in "-3".
	 */
	private void moveToTrashCan(String p_trashCanPath, int p_tryNum)
	throws RecursiveDeleteException, EntryLockedException, 
	QuotaExceededException, StorageServerException, EntryConditionsException, 
	MoveCopyToSubdirectoryException, InvalidRequestException, VersionException, InvalidTrashCanException
	{
		try
		{
			StringBuffer l_trashNameStrBuf = new StringBuffer(p_trashCanPath).append('/').append(FileSystemUtil.getBaseName(m_direntName));
			if(p_tryNum > 1) //make a unique name if the entry with this name already existed in this trash can
			{
				//build the time-stamp to be used as a suffix to the name
				Calendar l_gmtCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
				l_trashNameStrBuf.append(l_gmtCal.get(Calendar.YEAR));
				// Calendar.MONTH is zero-based, hence the +1. Each field is zero-padded to two
				// digits so the suffix has a fixed width.
				String l_month = Integer.toString(l_gmtCal.get(Calendar.MONTH)+1);
				if(l_month.length()==1) l_trashNameStrBuf.append('0');
				l_trashNameStrBuf.append(l_month);
				String l_day = Integer.toString(l_gmtCal.get(Calendar.DAY_OF_MONTH));
				if(l_day.length()==1) l_trashNameStrBuf.append('0');
				l_trashNameStrBuf.append(l_day);
				String l_hour = Integer.toString(l_gmtCal.get(Calendar.HOUR_OF_DAY));
				if(l_hour.length()==1) l_trashNameStrBuf.append('0');
				l_trashNameStrBuf.append(l_hour);
				String l_min = Integer.toString(l_gmtCal.get(Calendar.MINUTE));
				if(l_min.length()==1) l_trashNameStrBuf.append('0');
				l_trashNameStrBuf.append(l_min);
				String l_sec = Integer.toString(l_gmtCal.get(Calendar.SECOND));
				if(l_sec.length()==1) l_trashNameStrBuf.append('0');
				l_trashNameStrBuf.append(l_sec);
				// This keeps names distinct when several retries fall within the same second and
				// so share a timestamp.
				if(p_tryNum > 2) l_trashNameStrBuf.append('-').append(p_tryNum-1);
			}
			String l_trashCanName = l_trashNameStrBuf.toString();
			//move unique name to trash can path
			moveNode(FileSystemUtil.getParentFullName(l_trashCanName), FileSystemUtil.getBaseName(l_trashCanName), false, true, true);
		}
		catch(InvalidEntryNameException l_se)
		{
			// Each handler pops the exception recorded on the context before throwing or retrying,
			// so the context does not keep the handled failure.
			m_context.popException();
			throw new StorageServerException("DirectoryEntry:480 - The trash can path is invalid.", l_se, m_context);
		}
		catch(EntryPermissionDeniedException l_pe)
		{
			m_context.popException();
			throw new StorageServerException("DirectoryEntry:500", l_pe, m_context);
		}
		catch(DuplicateEntryException l_de)
		{
			// A name clash retries with the next try number. The code sets no upper bound, so
			// retries continue until a unique name is found or another exception escapes.
			m_context.popException();
			//try again with a different timestamp (for a new name)
			p_tryNum++;
			moveToTrashCan(p_trashCanPath,p_tryNum);
		}
		catch(RecursiveMoveException l_rme)
		{
			m_context.popException();
			// A recursive move failure is reported to callers as a recursive delete failure, with
			// the move exception added inside it. Any error raised while adding it is rethrown as
			// a StorageServerException.
			RecursiveDeleteException l_rde = new RecursiveDeleteException(m_context); 
			try
			{
				l_rde.addNewException(l_rme);
			}
			catch(BridelinException l_xe)
			{
				if (l_xe instanceof StorageServerException)
				{
					throw (StorageServerException)l_xe;
				}
				else
				{
					throw new StorageServerException("DirectoryEntry:2725", l_xe, m_context);
				}
			}
			throw l_rde;
		}
		catch(NoSuchParentDirectoryException l_nspd)
		{
			// The trash can folder does not exist yet. It is created, and the move is then started
			// again through the single-argument moveToTrashCan.
			m_context.popException();
	    createTrashCan(p_trashCanPath);
			moveToTrashCan(p_trashCanPath);
		}
	}

    private void createTrashCan(String p_trashCanPath) throws StorageServerException, InvalidRequestException, InvalidTrashCanException
    {
        boolean l_found = false;
        DirectoryEntry l_trashCanDir = find(m_virtualServer, p_trashCanPath, true, m_context);
        if (l_trashCanDir != null)
        {
            l_found = true;
            // A plain file sitting at the trash can path is deleted under the admin security
            // manager, so that a directory can be created in its place.
            if (l_trashCanDir instanceof File)
            {
                try
                {
                    FileSystemSecurityManager2 l_secmgr = getContext().getContextFileSystemSecurityManager();
                    // temporarily put us to admin secmgr
                    l_trashCanDir.m_context.setFileSystemSecurityManager(FileSystemAdminSecurityManager.getInstance());
                    try
                    {
                        l_trashCanDir.getName();
                        l_trashCanDir.deleteNode(false, true);
                    }
                    finally
                    {
                        l_trashCanDir.m_context.setFileSystemSecurityManager(l_secmgr);
                    }
                    // After the file is deleted the path counts as not found, so the trash can is
                    // created below.
                    l_found = false;
                }
                catch (Exception l_e)
                {
                    throw new StorageServerException("DirectoryEntry:2643", l_e, m_context);
                }
            }
        }
        if (!l_found) // no directory found
        {
            // create the trash can explicitly under the admin security manager
            FileSystemSecurityManager2 l_secmgr = m_context.getContextFileSystemSecurityManager();
            m_context.setFileSystemSecurityManager(FileSystemAdminSecurityManager.getInstance());
            try
            {
            DirectoryEntry l_parent = find(m_virtualServer, FileSystemUtil.getParentFullName(p_trashCanPath), true, m_context);
            if (l_parent == null)
                // should never happen
                throw new StorageServerException("DirectoryEntry:2658", m_context);
            try
            {
                // the parent user for the trash can is retrieved from the parent of the trashcan
                String l_parentOwnerPrincipalID = PrincipalIDCache.getPrincipalID(getDocstoreName(), l_parent.m_ownerPrincipalID, m_context);
                String l_trashParent = FileSystemUtil.getParentFullName(p_trashCanPath);
                // A trash can directly under the root is created as a top-level directory owned by
                // "NO_USER@PUBLIC". Deeper trash cans take the owner of their parent directory.
                if (l_trashParent.equals("/"))
                {
                    l_trashCanDir = (Directory)
                            TopLevelDirectory.create(m_virtualServer, p_trashCanPath, m_docStore, -1L, -1L, false,
                                    "NO_USER@PUBLIC", null, null, m_context).getFileSystemDirectory(false, m_context);
                }
                else
                {
                    l_trashCanDir = Directory.create(m_virtualServer, FileSystemUtil.getParentFullName(p_trashCanPath),
                            FileSystemUtil.getBaseName(p_trashCanPath), m_context, null, false, true,
                            null, null, true, false, false,
                            l_parentOwnerPrincipalID, null, 0L);
                }
            }
            catch (BridelinException l_xe)
            {
                // An invalid trash can name is reported as an InvalidTrashCanException, so callers
                // can tell it apart from storage failures.
                if (l_xe instanceof InvalidEntryNameException)
                    throw new InvalidTrashCanException("DirectoryEntry:2984 - The trash can path is invalid", l_xe, m_context);
                else if (l_xe instanceof StorageServerException)
                    throw (StorageServerException) l_xe;
                else
                    throw new StorageServerException("DirectoryEntry:2669", l_xe, m_context);
            }
            ((Directory) l_trashCanDir).changeTrashcan("");    // ADMIN SECMGR is always ok with this
            }
            finally
            {
                m_context.setFileSystemSecurityManager(l_secmgr);
            }
        }
    }

    /**
     * populate our ACE
     */
    private void populateAccessControlEntry() throws StorageServerException, InvalidRequestException
    {
        // The ACE table is built only once per entry; later calls just log.
        if (m_accessControlEntry == null)
        {

            m_accessControlEntry = new Hashtable();

            // add the ACE for the owner of this entry, who can always do anything.
            int l_ownerPrincipalID = 4;

            getOwnerPrincipalIDInternalInt();

            // Directory ACEs also carry the four child-inherit flags.
            if (m_type.equals("D"))
                m_accessControlEntry.put(new Integer(l_ownerPrincipalID),
                        new DirectoryAccessControlEntryImpl(this, l_ownerPrincipalID, true, isOwnerWriteable()
                        , isOwnerDeleteable(), true, true, isOwnerChildInheritWriteable(), isOwnerChildInheritDeleteable(), true));
            else
                m_accessControlEntry.put(new Integer(l_ownerPrincipalID),
                        new AccessControlEntryImpl(this, l_ownerPrincipalID, true, isOwnerWriteable(), isOwnerDeleteable(), true));

            JDBCConnection l_dbcon = getConnection();
            DirectoryEntrySql l_direntSql = getDirectoryEntrySql(l_dbcon);

            JDBCResultSet l_rset = null;
            boolean l_authenticatedAcePresent = false;
            AccessControlEntry l_aclEntry = null;
            try
            {
                try
                {
                    l_rset = l_direntSql.populateAccessControlEntry(l_dbcon, m_ID);

                    while (l_rset.next())
                    {

                        // Columns 2 to 5 are the read, write, delete and permission flags. For
                        // directories, columns 6 to 9 are the matching child-inherit flags.
                        int l_principalID = l_rset.getInt(1);

                        boolean l_readable = l_rset.getString(2).equals("Y");
                        boolean l_writeable = l_rset.getString(3).equals("Y");
                        boolean l_deleteable = l_rset.getString(4).equals("Y");
                        boolean l_permissionable = l_rset.getString(5).equals("Y");

                        if (m_type.equals("D"))
                        {
                            boolean l_childInheritReadable = l_rset.getString(6).equals("Y");
                            boolean l_childInheritWriteable = l_rset.getString(7).equals("Y");
                            boolean l_childInheritDeleteable = l_rset.getString(8).equals("Y");
                            boolean l_childInheritPermissionable = l_rset.getString(9).equals("Y");

                            l_aclEntry = new DirectoryAccessControlEntryImpl(this, l_principalID, l_readable,
                                    l_writeable, l_deleteable, l_permissionable, l_childInheritReadable, l_childInheritWriteable, l_childInheritDeleteable, l_childInheritPermissionable);
                        }
                        else
                        {
                            l_aclEntry = new AccessControlEntryImpl(this, l_principalID, l_readable,
                                    l_writeable, l_deleteable, l_permissionable);
                        }

                        // A stored row for principal 4 replaces the owner entry built above,
                        // because both use the same key.
                        if (aceUserIsValid(l_principalID))
                            m_accessControlEntry.put(new Integer(l_principalID), l_aclEntry);
                        else
                            // any ACEs without valid users should be removed
                            ((AccessControlEntryImpl) l_aclEntry).delete();
                    }

                }
                finally
                {
                    if (l_rset != null)
                    {
                        l_rset.close();
                    }
                }
            }
            catch (InternalException l_ie)
            {
                throw new StorageServerException("DirectoryEntry:2925", l_ie, m_context);
            }
        }

        if (XSSLog.m_bFileSysEntryTrace)
        {
            XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "DirectoryEntry:2929", new StringBuffer().append("Populated internal access control entry for ").append(m_direntName).append(" on ").append(m_virtualServer.getName()).toString());
        }
    }

    /**
     * should be false if it wasn't found, or there was an internal exception
     */
    private boolean aceUserIsValid(int p_principalID) throws StorageServerException
    {
        // Principals 1, 3 and 4 are always valid and are never looked up.
        if (p_principalID == 1)
        {
            return true;
        }
        else if (p_principalID == 4)
            return true;
        else if (p_principalID == 3)
            return true;

        try
        {
            String l_principalID = PrincipalIDCache.getPrincipalID(getDocstoreName(), p_principalID, m_context);
            if (getContextImpl().findPrincipal(l_principalID) != null)
                return true;
        }
        catch (InternalException l_ie)
        {
            // if they're not valid, the caller deletes them
            m_context.popException();
        }
        catch (BridelinException l_xe)
        {
            // Any other failure aborts the populate, and no ACE is deleted for this principal.
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("DirectoryEntry:2792", l_xe, m_context);
        }
        return false;
    }

    /**
     * refreshes the cached internal principal ids and group digest for the user
     */
    private static void updateCachedPrincipals(String p_fileSystemName, UserBase p_user) throws InternalException
    {
        JDBCConnection l_dbcon = null;
        try
        {
            try
            {
                // This uses its own pooled connection, so the commit below affects only the cache
                // update and not the caller's transaction.
                l_dbcon = JDBCConnectionPool.borrowConnection(p_fileSystemName);
                DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon.sqlClassLookup(m_className);
                // FYI: this principal id should refer to an internal id, we're expecting a user not a group
                int l_internalPrincipalID;
                l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID(p_fileSystemName, p_user.getPrincipalID(), l_dbcon);
                // Groups are deduplicated so each internal id is resolved and passed only once.
                String[] l_groups = ServletUtil.removeDuplicates(p_user.getGroupMembership());
                int[] l_internalGroupIDs = new int[l_groups.length];
                for (int i = 0; i < l_groups.length; i++)
                    l_internalGroupIDs[i] = PrincipalIDCache.getInternalPrincipalID(p_fileSystemName, l_groups[i], l_dbcon);

                // serialize cache updates across threads
                synchronized (DirectoryEntry.class)
                {
                    // The second flag is false for principal 2 and for private group users.
                    l_direntSql.updateCachedPrincipals(l_dbcon, l_internalPrincipalID, l_internalPrincipalID != 2 && !(p_user instanceof PrivateGroupUser), p_user.getGroupMembershipDigest(), l_internalGroupIDs);
                    l_dbcon.commit();
                    // The connection is returned inside the lock and nulled, so the finally block
                    // rolls back only when something failed before the commit.
                    JDBCConnectionPool.returnConnection(l_dbcon);
                    l_dbcon = null;
                }
            }
            finally
            {
                // if there was an error, rollback, otherwise return to pool
                if (l_dbcon != null)
                {
                    try { l_dbcon.rollback(); }
                    finally { JDBCConnectionPool.returnConnection(l_dbcon); }
                }
            }
        }
        catch (BridelinException l_xe)
        {
            // PlugInExceptions and other BridelinExceptions are wrapped; InternalExceptions pass
            // through unchanged.
            if (l_xe instanceof PlugInException)
                throw new InternalException("DirectoryEntry:2911", l_xe);
            else if (l_xe instanceof InternalException)
                throw (InternalException) l_xe;
            else
                throw new InternalException("DirectoryEntry:2913", l_xe);
        }
        catch (SQLException l_se)
        {
            throw new InternalException("DirectoryEntry:570", l_se);
        }
    }

    private void checkForLastLock() throws StorageServerException, InvalidRequestException, EntryConditionsException, EntryWriteException, VersionException
    {
        loadLocks();

        // The lock flag is cleared only when no locks and no special locks remain. The cached
        // flags are cleared and the row is marked for change, so the cleared state is persisted.
        if (m_hasLocks)
        {
            if (m_locks != null && m_locks.size() != 0)
                return; // there are locks on here, so quit
            if (getSpecialLockCount() != 0)
                return; // check for lock tokens
            m_hasLocks = false;
            clearCachedLockFlags();
            // Revisionable files also get a DeltaV unlock before the row is marked for change.
            if (isRevisionable() && this instanceof File)
                ((File) this).checkDeltaVUnlock();
            lockAndMarkForChange(true);
        }
    }

    /**
     * Actually binds the SQL and runs query
     * assumes that p_dbcon given is set up correctly
     *
     * NOTE: if p_checkReadable is set, only readable entries are added to p_result,
     * and at most p_limit entries are returned
     */
    private static boolean bindDirectoryEntryQueryAndRun(JDBCConnection p_dbcon, DirectoryEntrySql p_direntSql,
                                                         String p_sql, int p_SqlID, Vector p_binds, UserBase p_accessingUser,
                                                         ContextImpl p_context, boolean p_checkReadable, int p_limit, int p_lockDBRow, Vector p_result)
            throws StorageServerException
    {
        // This marks the connection as needing a commit before the query runs.
        p_dbcon.setNeedToCommit(true);

        // if we run through the query and don't get to the end (number returned == p_limit)
        boolean l_queryStopped = false;
        int l_numberReturned = 0;
        JDBCResultSet l_rset = null;

        int l_limit = p_limit;
        // A limit of -1 means unlimited.
        if (p_limit == QUERY_SIZE_NO_LIMIT)
            l_limit = Integer.MAX_VALUE;

        try
        {
            l_rset = p_direntSql.bindDirectoryEntryQueryAndRun(p_dbcon, p_sql, p_SqlID, p_binds);

            // the group membership digest is checked on the first row only
            boolean l_firstIteration = true;
            // When p_checkReadable is set, rows hidden from the user are skipped without counting
            // toward the limit. More than p_limit rows may therefore be read.
            while ((l_numberReturned < l_limit) && (l_rset.next()))
            {
                // first check group membership digest
                String l_accessControlEntry = l_rset.getString(25);
                // The digest is the same for every row of one query, so only the first row is
                // compared against the accessing user's current digest.
                if (l_firstIteration)
                {
                    String l_groupDigest = getGroupDigest(p_accessingUser, p_context);
                    int l_index = l_accessControlEntry.indexOf('#');
                    // Column 25 holds eight Y/N permission flags followed by the group membership
                    // digest, which ends at an optional '#'. For example "YYNNYNNNabc#..." gives
                    // flags YYNNYNNN and digest "abc".
                    String l_aceGroupDigest = null;
                    if (l_index != -1)
                        l_aceGroupDigest = l_accessControlEntry.substring(8, l_index);
                    else
                        l_aceGroupDigest = l_accessControlEntry.substring(8);
                    // On a mismatch the cached principals are refreshed through a separately
                    // borrowed connection, and the query is run again. The first row of the new
                    // result replaces the stale ACE string before processing continues with it.
                    if (!l_groupDigest.equals(l_aceGroupDigest))
                    {
                        // the cached principal ids are out of date, so refresh them and rerun the query
                        updateCachedPrincipals(p_dbcon.getPoolID(), p_accessingUser);
                        l_rset.close();
                        l_rset = p_direntSql.bindDirectoryEntryQueryAndRun(p_dbcon, p_sql, p_SqlID, p_binds);
                        if (l_rset.next())
                            // including ourself now, so recheck this field
                            l_accessControlEntry = l_rset.getString(25);
                        else
                            return false;

                        // The digest is checked again after the refresh; the refreshed row is
                        // still used below even when the digest still differs.
                        checkGroupDigest(l_accessControlEntry, p_accessingUser, p_context);
                    }
                }
                l_firstIteration = false;

                // go and use data to create entry
                String l_trashcanPath = l_rset.getUTF8String(22);
                // Null trash can paths and content languages are stored as empty strings, so later
                // code can use them without null checks.
                if (l_trashcanPath == null)
                    l_trashcanPath = "";
                VirtualServer l_virtualServer = VirtualServerImpl.find(l_rset.getInt(24));
                // Rows that point at an unknown virtual server abort the whole query instead of
                // being skipped.
                if (l_virtualServer == null)
                    throw new StorageServerException("DirectoryEntry:450", p_context);
                String l_contentLanguage;
                if ((l_contentLanguage = l_rset.getString(28)) == null)
                    l_contentLanguage = "";
                DirectoryEntry l_dirent = populateDirectoryEntry(l_virtualServer, l_rset.getUTF8String(2),
                        l_rset.getInt(6), p_context, l_rset.getString(1),
                        l_rset.getInt(3), l_rset.getInt(4), l_rset.getString(5), l_contentLanguage,
                        l_rset.getString(7).equals("Y"), l_rset.getString(8).equals("Y"),
                        l_rset.getString(9).equals("Y"), l_rset.getString(29).equals("Y"),
                        l_rset.getString(30).equals("Y"), l_rset.getUTF8String(31),
                        l_rset.getTimestamp(10), l_rset.getInt(11), l_rset.getTimestamp(12),
                        l_rset.getInt(13), l_accessControlEntry.charAt(0) == 'Y',
                        l_accessControlEntry.charAt(1) == 'Y', l_accessControlEntry.charAt(2) == 'Y',
                        l_accessControlEntry.charAt(3) == 'Y', l_accessControlEntry.charAt(4) == 'Y',
                        l_accessControlEntry.charAt(5) == 'Y', l_accessControlEntry.charAt(6) == 'Y',
                        l_accessControlEntry.charAt(7) == 'Y', l_rset.getLong(14) + l_rset.getLong(15), l_rset.getLong(16),
                        l_rset.getString(21).equals("Y"), l_rset.getString(17).equals("Y"),
                        l_rset.getString(18).equals("Y"), l_rset.getString(19).equals("Y"),
                        l_rset.getInt(20), l_trashcanPath, l_rset.getUTF8String(23), l_rset.getInt(26),
                        l_rset.getString(32).equals("Y"), p_direntSql.isLockRequestedAndSupported(p_lockDBRow),
                        p_dbcon.getPoolID(), l_rset.getInt(27), l_rset.getInt(33));
                if (null != l_dirent)
                {
                    // lock the row separately when the query did not lock it
                    if (p_lockDBRow != p_direntSql.isLockRequestedAndSupported(p_lockDBRow))
                        l_dirent.lockDBRow(p_lockDBRow);

                    // apply permissions granted by a ticket
                    l_dirent.handlePermissionsFromTicket();
                    // The ACE string is parsed after ticket permissions are applied to the entry.
                    parseACLString(l_accessControlEntry, l_dirent);

                    if (p_checkReadable)
                    {
                        if (p_context.isEntryReadable(l_dirent))
                        {
                            p_result.addElement(l_dirent);
                            l_numberReturned++;
                        }
                    }
                    else
                    {
                        p_result.addElement(l_dirent);
                        l_numberReturned++;
                    }

                    // Initialise properties from table result set
                    IndexedDeadProperty.initPropertiesFromResultSet(l_rset, l_dirent, l_dirent.getVersionedProperties(), 33);

                    l_dirent.getVersionedProperties().setIndexLoaded(true);
                }
            }

            // This reports true only when the limit was reached and at least one more row exists.
            // That extra next() consumes a row, so the caller must rerun the query to page on.
            if ((l_numberReturned == l_limit) && (l_rset.next()))
                l_queryStopped = true;

            if (XSSLog.m_bFileSysEntryTrace)
            {
                XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "DirectoryEntry:3193", new StringBuffer(" bindDirectoryEntryQueryAndRun returning ").append(p_result.size()).append(" entries for binds vector ").append(StringUtil.vectorToString(p_binds)).toString());
            }
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("DirectoryEntry:460", l_ie, p_context);
        }
        catch (VersionException l_ie)
        {
            throw new StorageServerException("DirectoryEntry:2453", l_ie, p_context);
        }
        catch (EntryConditionsException l_ie)
        {
            throw new StorageServerException("DirectoryEntry:2455", l_ie, p_context);
        }
        finally
        {
            if (l_rset != null)
                try {
                l_rset.close();
                } catch (InternalException l_ie) {
                    throw new StorageServerException("DirectoryEntry:2457", l_ie, p_context);
                }
        }
        return l_queryStopped;
    }

  private static void parseACLString(String p_parseString, DirectoryEntry p_entry) throws StorageServerException
  {
    // An ACL string not ending in ">" is treated as unparsable and leaves the entry with no ACL
    // map at all, not an empty one.
    if (!p_parseString.endsWith(">"))
    {
      p_entry.m_accessControlEntry=null;
      return;
    }
    String l_parseString=p_parseString.substring(0,p_parseString.length()-1);

    if (p_entry.m_accessControlEntry==null) p_entry.m_accessControlEntry=new Hashtable();

    //Add entry for owner with all perms automatically
    int l_ownerPrincipalID=4; //the owner TOKEN, not the regular internal principal id
    p_entry.getOwnerPrincipalIDInternalInt();
    if (p_entry.m_type.equals("D"))
      p_entry.m_accessControlEntry.put(new Integer(l_ownerPrincipalID),new DirectoryAccessControlEntryImpl(p_entry,l_ownerPrincipalID,true,p_entry.isOwnerWriteable(),p_entry.isOwnerDeleteable(),true,true,p_entry.isOwnerChildInheritWriteable(),p_entry.isOwnerChildInheritDeleteable(),true));
    else
      p_entry.m_accessControlEntry.put(new Integer(l_ownerPrincipalID),new AccessControlEntryImpl(p_entry,l_ownerPrincipalID,true,p_entry.isOwnerWriteable(),p_entry.isOwnerDeleteable(),true));

    //Parse out ACL String, and add all entries
    int l_aclStart=0,l_aclEnd=0;
    String l_nextACL=null;
    int l_principalID;
    int l_break=0;
    String l_permissions=null,l_principalIDString=null;
    boolean l_readable,l_writeable,l_deleteable,l_permissionable;
    boolean l_childInheritReadable,l_childInheritWriteable,l_childInheritDeleteable,l_childInheritPermissionable;
    AccessControlEntry l_aclEntry=null;

    // Entries are separated by '#', and each is a principal ID followed by exactly eight Y/N
    // flags. The flags are read, write, delete and permission, then the four child-inherit
    // versions of the same. For example "12YNNNYNNN" gives principal 12 with read and
    // child-inherit read. Any text before the first '#' is never read.
    while (l_aclEnd<l_parseString.length())
    {
      l_aclStart=l_parseString.indexOf('#',l_aclEnd);
      // When no '#' is found on the first pass, a principal 1 entry with every flag false is built
      // and written to the database, and parsing stops. This entry is not added to the map, so the
      // map holds only the owner entry.
      if (l_aclStart==-1 && l_aclEnd==0)
      {
        //File with no ACL string
        XSSLog.log(XSSLog.FILE_SYS_ENTRY_ERROR,"DirectoryEntry:4154","Acl String empty for entry "+p_entry.getName()+" file_id="+p_entry.getID()+" whole acl string is "+l_parseString);
        if (p_entry.m_type.equals("D"))
        {
          l_aclEntry=new DirectoryAccessControlEntryImpl(p_entry,1,false,false,false,false,false,false,false,false);
        }
        else
        {
          l_aclEntry=new AccessControlEntryImpl(p_entry,1,false,false,false,false);
        }
        ((AccessControlEntryImpl)l_aclEntry).doUpdate(); //persists the entry in db
        break; //we've parsed empty ACL string
      }

      l_aclEnd=l_parseString.indexOf('#',l_aclStart+1);
      if (l_aclEnd==-1) l_aclEnd=l_parseString.length();

      l_nextACL=l_parseString.substring(l_aclStart+1,l_aclEnd);
      // Entries of eight characters or fewer have no principal ID part, so they are logged and
      // skipped.
      if (l_nextACL.length()>8)
      {
        l_break=l_nextACL.length()-8;

        l_principalIDString=l_nextACL.substring(0,l_break);
        l_permissions=l_nextACL.substring(l_break);

        // The part before the last eight characters must be digits. Otherwise parseInt throws
        // NumberFormatException, which is unchecked and ends the whole parse.
        l_principalID=Integer.parseInt(l_principalIDString);

        l_readable= l_permissions.substring(0,1).equals("Y");
        l_writeable=l_permissions.substring(1,2).equals("Y");
        l_deleteable=l_permissions.substring(2,3).equals("Y");
        l_permissionable=l_permissions.substring(3,4).equals("Y");

        l_childInheritReadable= l_permissions.substring(4,5).equals("Y");
        l_childInheritWriteable=l_permissions.substring(5,6).equals("Y");
        l_childInheritDeleteable=l_permissions.substring(6,7).equals("Y");
        l_childInheritPermissionable=l_permissions.substring(7,8).equals("Y");

        if (p_entry.m_type.equals("D"))
        {
          l_aclEntry=new DirectoryAccessControlEntryImpl(p_entry,l_principalID,l_readable,l_writeable,l_deleteable,l_permissionable,l_childInheritReadable,l_childInheritWriteable,l_childInheritDeleteable,l_childInheritPermissionable);
        }
        else
        {
          l_aclEntry=new AccessControlEntryImpl(p_entry,l_principalID,l_readable,l_writeable,l_deleteable,l_permissionable);
        }

        // The map is keyed by principal ID, so a later entry with the same ID replaces an earlier
        // one, including the owner token 4 added above. An entry whose principal fails the check
        // is deleted instead of being added.
        if (p_entry.aceUserIsValid(l_principalID))
          p_entry.m_accessControlEntry.put(new Integer(l_principalID),l_aclEntry);
        else
          ((AccessControlEntryImpl)l_aclEntry).delete();
      }
      else XSSLog.log(XSSLog.FILE_SYS_ENTRY_ERROR,"parseACLString:3310","Error parsing acls for "+p_entry.getName()+" Acl to parse is "+l_nextACL+" whole acl string is "+l_parseString);
    }
  }

  /**
   * Check to see if there is a ticket, if it permits read/write access, and make sure ticket has not yet expired.
   */
  private void handlePermissionsFromTicket() throws StorageServerException
  {
    if (!Parameters.getTicketsEnabledFlag())
      return;

    // Tickets only add rights, never remove them. When both rights are already held, the ticket
    // lookup is skipped entirely.
    if (m_userReadable && m_userWriteable)
      return; // have both, done

    // pick out ticket info
    String ticketID = m_context.getProperties().getProperty("Bridelin.Ticket.TicketID");
    if (ticketID == null || ticketID.equals(""))
      return; // no ticket on context

    // get ticket
    // check privileges
    TicketImpl instance = TicketImpl.find(ticketID, this, m_context);

    if (instance == null || instance.isExpired())
    { // can't find one
      return;
    }

    // Each right records the ticket that granted it, and only when that right was not already
    // held. A ticket therefore never replaces permission the user had on their own.
    if (instance.isReadTicket() && !m_userReadable)
    {
      m_userReadable = true;
      m_ticketUsedForRead = instance;
    }

    if (instance.isWriteTicket() && !m_userWriteable)
    {
      m_userWriteable = true;
      m_ticketUsedForWrite = instance;
    }

    if (XSSLog.m_bFileSysEntryTrace)
      XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "DirectoryEntry:3083", "Ticket permissions for file "+getName()+" from ticket "+instance.getTicketID()+", read="+instance.isReadTicket()+", write="+instance.isWriteTicket());
  }

  /****************************************************************************************
   *Functions called by other functions to  perform common duties
   ***************************************************************************************/

  private static Vector createDirEntQuerySqlBindVector(JDBCConnection p_dbcon,UserBase p_accessingUser,ContextImpl p_context) throws StorageServerException
  {

    int l_internalPrincipalID;
    Vector l_return=new Vector();

    if (p_accessingUser==null)
    {
      throw new StorageServerException("DirectoryEntry:3608  User p_accessingUser must not be null",p_context);
    }

    try
    {
      l_internalPrincipalID=PrincipalIDCache.getInternalPrincipalID(p_dbcon.getPoolID(),p_accessingUser.getPrincipalID(),p_context);
    }
    catch (BridelinException l_xe)
    {
      throw new StorageServerException("DirectoryEntry:2187",l_xe,p_context);
    }
    // The bind vector holds exactly one value, the accessing user's internal principal ID.
    l_return.addElement(new Integer(l_internalPrincipalID));
    return l_return;
  }

  private static DirectoryEntry findInDatabase(VirtualServer p_virtualServer, String p_entryName, boolean p_lockForUpdate, ContextImpl p_context) throws StorageServerException
  {
    //find depth and lock depth
    int l_lockDepth=DB_ROW_LOCK_NO;
    // A lock depth of 1 locks the looked-up entry for update, and 0 reads it without locking.
    if (p_lockForUpdate)
      l_lockDepth=DB_ROW_LOCK_DEPTH_0;

    Vector l_return=getDirectoryEntriesFromDepthAndFullPath(p_virtualServer,p_entryName,0,l_lockDepth,p_context);
    if (l_return.size()==0)
    {
      // The null is cached as a negative result, so repeated lookups of a missing path skip the
      // database.
      p_context.putDirectoryEntryIntoCache(p_virtualServer,p_entryName,null); //put empty into cache for this file, so only look in db once when asked for again
      return null;
    }
    return (DirectoryEntry)l_return.firstElement();
  }

  /**
   * Returns the connection of the document store that holds the top level directory of p_fullPath,
   * or null if there is no such top level directory.
   */
  private static JDBCConnection getDocumentStoreConnection(VirtualServer p_virtualServer, String p_fullPath, ContextImpl p_context) throws StorageServerException
  {
    FileSystemTopLevelDirectory l_rd = TopLevelDirectory.find(p_virtualServer, FileSystemUtil.getTopLevelDirectory(p_fullPath), p_context);
    // A path whose top level directory does not exist on this virtual server yields null rather
    // than an exception.
    if (l_rd == null)
    {
      if (XSSLog.m_bFileSysEntryTrace)
        XSSLog.log(XSSLog.FILE_SYS_ENTRY_INFO,"DirectoryEntry:3320","Found no TLD for "+p_fullPath+" on virtual server "+p_virtualServer.getName());
      return null;
    }
    String l_docStore = l_rd.getDocumentStoreName();
    return p_context.getDBConnection(l_docStore);
  }

  private static void checkGroupDigest(String p_accessControlEntry,UserBase p_accessingUser,ContextImpl p_context) throws StorageServerException
  {
    String l_groupDigest,l_aceGroupDigest;
    String l_ace=p_accessControlEntry;

    l_groupDigest = getGroupDigest(p_accessingUser, p_context); //build from users group membership if not already calculated

    if (l_ace.endsWith(">"))
    {
      l_ace=l_ace.substring(0,l_ace.length()-1); //chop off > at end of ace string
    }

    int l_index=l_ace.indexOf('#'); //find #
    if (l_index!=-1)
    { //found the # right after the group and user digests
      // The ACE string keeps the group digest from index 8 up to the first '#', or to the end if
      // there is no '#'. Strings shorter than eight characters make substring throw
      // StringIndexOutOfBoundsException.
      l_aceGroupDigest=l_ace.substring(8,l_index);
    }
    else
    {
      l_aceGroupDigest=l_ace.substring(8);
    }

    // The digest is recalculated at most once. If it still differs, the only accepted case is the
    // "00" digest of an everyone ACL. Any other mismatch throws rather than recalculating again.
    if (!l_groupDigest.equals(l_aceGroupDigest))
    { //this means user has changed which groups he is a member of (or new ACE since then)
      //so this ACE is out of date and needs to be recalculatd
      //get ALL of the users memberships again and prepend to digest

      l_groupDigest=recalculateGroupDigest(p_accessingUser,p_context); //this calls accessing user object method

      if (!l_groupDigest.equals(l_aceGroupDigest))
      {
        if (l_aceGroupDigest.equals("00"))
        { //this is an acl created with everyone set on the object
          return;
        }
        else throw new StorageServerException("DirectoryEntry:3324, Infinite Recursive Loop Detected",p_context);
      }
    }
  }

  private static String recalculateGroupDigest(UserBase p_accessingUser, ContextImpl p_context) throws StorageServerException
  {
    try
    {
      return p_accessingUser.recalculateGroupMembershipDigest();
    }
    catch (BridelinException l_xe)
    {
      throw new StorageServerException("DirectoryEntry:3336",l_xe,p_context);
    }
  }

   private static String getGroupDigest(UserBase p_accessingUser, ContextImpl p_context) throws StorageServerException
   {
      try
      {
         return p_accessingUser.getGroupMembershipDigest();
      }
      catch (BridelinException l_xe)
      {
         throw new StorageServerException("DirectoryEntry:3344",l_xe,p_context);
      }
   }

  /**
   * Cached subscriptions of this file or folder.
   */
  private class DirectoryEntrySubscriptions
  {
    protected boolean areSubscriptionsLoaded()
    {
      return (m_subscriptions != null);
    }

    protected void flushSubscriptions()
    {
      m_subscriptions = null;
    }

    /**
     * Never returns null
     * @return Subscription []
     */
    protected synchronized Subscription[] getSubscriptions() throws BridelinException
    {
      // The returned array is a fresh copy, so callers can iterate it without holding this lock. A
      // failed load propagates before any array is built.
      if (! areSubscriptionsLoaded()) loadSubscriptions();
      return (Subscription[]) m_subscriptions.toArray(new Subscription[0]);
    }

    /**
     * Adds p_subscription to the internal subscription list, overwriting any previously existing subscription with the same ID.
     * Loads the list first if it is not loaded yet, and sets the has subscriptions flag.
     */
    protected synchronized void addSubscription(Subscription p_subscription) throws BridelinException
    {
      // validation
      if (! p_subscription.getResource().getNameID().equals(getNameID()))
        throw new IllegalArgumentException("DirectoryEntry:241");

      if (! areSubscriptionsLoaded()) loadSubscriptions();

      if (m_subscriptions != null)
      {
        // make sure not same subscription already in list
        int l_id = p_subscription.getID();
        // The loop walks backwards so that removing an element does not shift the indices still to
        // be visited. Every earlier subscription with the same ID is dropped, not just the first.
        for (int i = m_subscriptions.size()-1; i >= 0; --i)
          if (l_id == ((Subscription) m_subscriptions.get(i)).getID())
            m_subscriptions.remove(i);
      }
      else
        m_subscriptions = new Vector();

      // add to internal list
      m_subscriptions.add(p_subscription);
      m_hasSubscriptions = true;
    }

    /**
     * Removes p_subscription from the internal cached list.
     * @param p_subscription Subscription
     * @return      boolean     true if an object was removed from the vector, false otherwise.
     */
    protected synchronized boolean removeSubscription(Subscription p_subscription) throws BridelinException
    {
      // validation
      if (! p_subscription.getResource().getNameID().equals(getNameID()))
        throw new IllegalArgumentException("DirectoryEntry:242");

      if (! areSubscriptionsLoaded()) loadSubscriptions();

      // in the end, return whether we removed from vector
      boolean l_wasRemoved = m_subscriptions.remove(p_subscription);

      m_hasSubscriptions = (! m_subscriptions.isEmpty());
      return l_wasRemoved;
    }

    /**
     * Loads the subscriptions through {@link SubscriptionImpl#getSubscriptions(Context, DirectoryEntry)}
     * and keeps the has subscriptions flag in step with them.
     */
    private void loadSubscriptions() throws BridelinException
    {
      Context l_context = getContext();
      // m_subscriptions is reset first so that a failed load leaves the cache unloaded, and the
      // next call tries again.
      m_subscriptions = null;
      try
      {
        Subscription[] l_s = SubscriptionImpl.getSubscriptions(l_context, DirectoryEntry.this);
        m_subscriptions = new Vector(Arrays.asList(l_s));
      }
      catch (InternalException l_ie)
      {
        throw new StorageServerException("DirectoryEntry:338",l_ie,l_context);
      }
      if (m_subscriptions == null)
        m_subscriptions = new Vector();

      // auto-set flag
      boolean l_hasSubscriptions = (! m_subscriptions.isEmpty());
      // The stored flag is written only when it disagrees with the loaded list. If writing it
      // fails, the error is only logged and the in-memory flag is still updated, so the two can
      // diverge.
      if (l_hasSubscriptions != m_hasSubscriptions)
      {
        try
        {
          changeHasSubscriptionsFlag(l_hasSubscriptions);
        }
        catch (InternalException l_ie)
        {
          XSSLog.logException(XSSLog.FILE_SYS_ENTRY_ERROR,"DirectoryEntry:3747", "Error setting subscriptions flag", l_ie);
        }
        m_hasSubscriptions = l_hasSubscriptions;
      }
    }

    /**
     * A cache. Only consider this valid if areSubscriptionsLoaded is true; null until loaded.
     */
    private Vector m_subscriptions = null;
  }

  /**
   * Removes p_subscription from the cached list and deletes it.
   */
  private void commonDeleteSubscription(Subscription p_subscription) throws BridelinException
  {
    if (p_subscription != null)
    {
      // The cached list is updated before the stored subscription is deleted. A null subscription
      // is ignored.
      m_subscriptions.removeSubscription(p_subscription);
      ((SubscriptionImpl) p_subscription).delete(getContext());
    }
  }

  /**
   * Returns the non-expired subscriptions for this file or folder in this vector.
   */
  private Subscription[] onlyNonExpiredSubscriptions(Vector p_subscriptions)
  {
    // no-op if empty set
    Vector l_result = new Vector();
    if (p_subscriptions.size() > 0)
    {
      // add non-expired subscriptions
      Timestamp l_now = ServletUtil.getGMT();
      // The loop locks the vector so its size and elements stay consistent while it is being
      // scanned.
      synchronized (p_subscriptions)
      {
        for (int i = 0; i < p_subscriptions.size(); ++i)
        {
          Subscription l_subscription = (Subscription) p_subscriptions.elementAt(i);
          if (l_subscription != null)
          {
            Timestamp l_expirationDate = l_subscription.getExpirationDate();
            boolean l_isExpired = false;
            // DOES_NOT_EXPIRE is compared by reference, so only that exact object means no expiry.
            // A subscription expiring exactly at the current time still counts as not expired,
            // because before is strict. Null elements are skipped.
            if (l_expirationDate != Subscription.DOES_NOT_EXPIRE)
              l_isExpired = l_expirationDate.before(l_now);
            if (! l_isExpired)
              l_result.add(l_subscription);
          }
        }
      }
    }
    return (Subscription[]) l_result.toArray(new Subscription[0]);
  }

  private void optimizationToLoadTwoPropertyCaches () throws StorageServerException
  {
    PropertyCache l_versioned = getVersionedProperties ();
    PropertyCache l_nonVersioned = m_nonVersionedProperties;

    // load both caches in one pass only if neither is loaded yet
    if ((l_versioned.isDBLoaded ()) || (l_nonVersioned.isDBLoaded ()))
      return;

    DeadProperty.loadDeadProperties(this, l_versioned, l_nonVersioned);

    // Both caches are marked loaded only after the single load pass returns. If that pass throws,
    // neither is marked loaded.
    l_versioned.setDBLoaded (true);
    l_nonVersioned.setDBLoaded (true);
  }
}
