package com.bridelin.fileSystem;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.properties.DeadProperty;
import com.bridelin.fileSystem.properties.DeadPropertyDefinition;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryOwnerException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.notification.SubscriptionManager;
import com.bridelin.storageServer.permissions.DirectoryAccessControlEntryImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.util.XSSLog;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base for file system entries, caching the context user's permission flags, the owner flags, the
 * lock table and subscription state.
 */
public abstract class DirectoryEntry
	implements FileSystemEntry
	{
	protected String m_direntName = null, m_preMoveName = null;
	protected VirtualServer m_virtualServer;
	protected ContextImpl m_context;
	protected int m_ID;
        protected boolean m_userReadable, m_userWriteable, m_userDeleteable, m_userPermissionable, m_userChildInheritReadable, m_userChildInheritWriteable, m_userChildInheritDeleteable, m_userChildInheritPermissionable;
        protected boolean m_ownerDeleteable, m_ownerWriteable, m_ownerChildInheritDeleteable, m_ownerChildInheritWriteable;
	public Hashtable m_accessControlEntry;
	protected Hashtable m_locks;
	protected boolean m_hasLocks;
	protected boolean m_locksLoadedFromDB = false;
	protected int m_lockType;
	protected boolean m_hasSubscriptions = false;
	protected DirectoryEntrySubscriptions m_subscriptions = new DirectoryEntrySubscriptions();
	protected String m_docStore;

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
            if(l_lock.getDepth()==2 || p_copyAll)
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
    	if(p_from.getDocstoreName()!=getDocstoreName()) //crossdocstore copy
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
    	    XSSLog.log(17, "DirectoryEntry:2292", "Reset access control entry executed for " + getName());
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
}
