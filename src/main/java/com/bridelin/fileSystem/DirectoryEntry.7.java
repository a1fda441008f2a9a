package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyAddedEventImpl;
import com.bridelin.fileSystem.properties.DeadProperty;
import com.bridelin.fileSystem.properties.DeadPropertyDefinition;
import com.bridelin.fileSystem.properties.PropertyCache;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.PropertyImpl;
import com.bridelin.fileSystem.properties.UnsupportedPropertyException;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyInvalidException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.util.api.ServletUtil;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;

public abstract class DirectoryEntry implements FileSystemEntry
{

		/**The full name of the directory entry*/
	protected String m_direntName;
	
		/**The name this file had before it was moved to the trash can.*/
	protected String m_preMoveName;
	
		/**The virtual server this directory entry is associated with*/
	protected VirtualServer m_virtualServer;
	
		/**The principal that owns this entry*/
	protected int m_ownerPrincipalID;
	
		/**The user that was logged in at the time this
	entry was first loaded*/
	protected ContextImpl m_context;
	
		/**The MIME mapped content type of this entry*/
	protected String m_contentType;
	
		/**The content language of this entry*/
	protected String m_contentLanguage;
	
		/**The unique id of this entry*/
	protected int m_ID;
	
		/**The unique id of the parent entry*/
	protected int m_parentID;
	
		/**Indicates whether or not the user is allowed to
	read this directory entry*/
	protected boolean m_userReadable;
	
		/**Indicates whether or not the user is allowed to
	write to this directory entry*/
	protected boolean m_userWriteable;
	
		/**Indicates whether or not the user is allowed to
	delete this directory entry*/
	protected boolean m_userDeleteable;
	
		/**Indicates whether or not the user is allowed to
	change the permissions of this directory entry*/
	protected boolean m_userPermissionable;
	
		/**Indicates whether or not the users inherit read
	access to children files*/
	protected boolean m_userChildInheritReadable;
	
		/**Indicates whether or not the users inherit write
	access to children files*/
	protected boolean m_userChildInheritWriteable;
	
		/**Indicates whether or not the users inherit delete
	access to children files*/
	protected boolean m_userChildInheritDeleteable;
	
		/**Indicates whether or not the users inherit permissionable
	access to children files*/
	protected boolean m_userChildInheritPermissionable;
	
		/**Indicates whether or not the owner can delete this
	file once created*/
	protected boolean m_ownerDeleteable;
	
		/**Indicates whether or not the owner can write to this
	file once created*/
	protected boolean m_ownerWriteable;
	
		/**Indicates whether or not the owner can delete
	children of this directory once created*/
	protected boolean m_ownerChildInheritDeleteable;
	
		/**Indicates whether or not the owner can write
	children of this directory once created*/
	protected boolean m_ownerChildInheritWriteable;
	
		/**Database row lock state of this entry*/
	protected int m_dbRowLocked;
	
		/**A hash table of locks on this directory entry*/
	protected Hashtable m_locks;
	
		/**Boolean value representing whether or not this
	directoryEntry has any locks on it*/
	protected boolean m_hasLocks;
	
		/**Boolean representing whether or not there are
	dead properties on this entry*/
	protected boolean m_hasDeadProperties;
	
		/**Boolean to track whether or not we have already
	loaded the locks for this property from the DB*/
	protected boolean m_locksLoadedFromDB = false;
	
		/**This is the effective state of the lock on this entry*/
	protected int m_lockType;
	
		/**Indicates whether or not logging is turned on for this
	entry*/
	protected boolean m_logging;
	
		/**the size of this entry*/
	protected long m_fileSize;
	
		/**The current version number of this directory entry*/
	protected int m_latestVersion;
	
		/**The quota this directory entry is under*/
	protected long m_quota;
	
		/**Indictes whether or not this quota protection of this
	directory entry is breakable*/
	protected boolean m_quotaProtected;
	
		/**The file system path to the directory entry's
	delete can, may not be populated.  If not, it is the empty 
	string*/
	protected String m_trashcanPath;
	
		/**The creation date of this directory entry*/
	protected java.sql.Timestamp m_creationDate;
	
		/**The principal id of the creator of this directory entry*/
	protected int m_createdBy;
	
		/**The date of last update of this directory entry*/
	protected java.sql.Timestamp m_lastUpdateDate;
	
		/**The principal id of the last update made to
	this directory entry*/
	protected int m_lastUpdatedBy;
	
		/**This is the highest version number ever created by this file*/
	protected int m_highestVersion;
	
		/**whether or not the 
	file has subscriptions that need events queued*/
	protected boolean m_hasSubscriptions = false;
	
		/**the document store this file's info
	is derived from*/
	protected String m_docStore;
	
		/**A string representation of the permissions to be
	inherited by children of this directory on creation*/
	protected String m_childInheritOnCreate;
	
		/**The cache for the non-versioned properties on this directory entry*/
	protected PropertyCache m_nonVersionedProperties = new PropertyCache(this, -1);
	
	
	/**The cached path id of this entry, -1 if not known*/
	protected int m_pathID = -1;
	
	/**
	 * The SQL helper is looked up by this fixed name, so every subclass gets the same
	 * DirectoryEntrySql class.
	 */
	private static String m_className = "com.bridelin.fileSystem.DirectoryEntry";


	private DirectoryEntrySql m_direntSql;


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
		if(l_dirent != null && (l_dirent.m_dbRowLocked == 1 || l_dirent.m_dbRowLocked == 2) && l_dirent.getID() == p_directoryEntryID)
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
				m_lockType = 0;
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
				m_lockType = 2;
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

}
