package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyRemovedEventImpl;
import com.bridelin.fileSystem.properties.DeadProperty;
import com.bridelin.fileSystem.properties.DeadPropertyDefinition;
import com.bridelin.fileSystem.properties.PropertyCache;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.PropertyImpl;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryOwnerException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveLockException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public abstract class DirectoryEntry implements FileSystemEntry
{
    
    protected String m_direntName;
    
    protected String m_preMoveName;
    
    /** file name of the entry */
    protected String m_fileName;

    protected int m_ownerPrincipalID;
    
    protected ContextImpl m_context;
    
    protected String m_contentType;
    
    protected String m_contentLanguage;
    
    protected int m_ID;
    
    protected int m_parentID;
    
    protected String m_type;
    
    protected boolean m_ownerDeleteable;
    
    protected boolean m_ownerWriteable;
    
    protected boolean m_ownerChildInheritDeleteable;
    
    protected boolean m_ownerChildInheritWriteable;
        
    /** depth to which the entry's database row is locked, 0 when not locked */
    protected int m_dbRowLocked;
    
    /** locks on this entry, keyed by lock ID */
    protected Hashtable m_locks;
    
    protected boolean m_hasLocks;
    
    protected boolean m_hasDeadProperties;
    
    protected boolean m_logging;
    
    protected long m_fileSize;
    
    protected int m_latestVersion;
    
    protected long m_quota;
    
    protected boolean m_quotaProtected;
    
    protected String m_trashcanPath;
    
    protected Timestamp m_creationDate;
    
    protected int m_createdBy;
    
    protected Timestamp m_lastUpdateDate;
    
    protected int m_lastUpdatedBy;
    
    protected int m_highestVersion;
    
    protected boolean m_hasSubscriptions=false;
    
    protected String m_docStore;
    
    protected String m_childInheritOnCreate;

    /** Cache of non-versioned properties */
    protected PropertyCache m_nonVersionedProperties = new PropertyCache(this, -1);

    /**
        *   Set to -1 when not reading from database
        */
    protected int m_pathID=-1;
    
    private boolean m_changed = false;
        
    private Boolean[] m_secCache = new Boolean[3];
    
    private static String m_className = "com.bridelin.fileSystem.DirectoryEntry";
    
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
                    XSSLog.log (17,"DirectoryEntry:901" ,new StringBuffer().append ("File ") .append (l_dirent.getName ()) .append (" found in cache but with version ") .append (((File)l_dirent).getFileVersion ()) .append (" rather than requested ") .append (p_version).toString());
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
                                    l_binds, l_accessingUser, p_context, false, -1, 0, l_return);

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
            if(l_returnEntry.m_dbRowLocked == 1
                    || l_returnEntry.m_dbRowLocked == 2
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
                XSSLog.log(17,"DirectoryEntry:993",new StringBuffer().append("Created depth ").append(p_depth == 0? "zero": "infinity").append(" lock on file ").append(getName()).toString());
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
        if(m_dbRowLocked < p_depth && m_dbRowLocked == 0) {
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

} //DirectoryEntry
