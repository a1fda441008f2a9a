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
            case 1:
                l_subscription = ResourceChangedSubscriptionImpl.create(p_subscriberPrincipalID, this, p_notificationType, p_expirationDate);
                break;

            case 2:
                l_subscription= ResourceCommentChangedSubscriptionImpl.create(p_subscriberPrincipalID, this, p_notificationType, p_expirationDate);
                break;

            case 3:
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
				XSSLog.log(19, "DirectoryEntry:313", "Not an expired subscription");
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
			XSSLog.log(19, "DirectoryEntry:540", "Failed to load subscriptions");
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
			XSSLog.log(19, "DirectoryEntry:559", "Failed to load subscriptions");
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
}
