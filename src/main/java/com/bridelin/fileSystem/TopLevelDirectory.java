/*
 * Keeps a record of each top-level directory of a virtual server: its name and the document store
 * that holds it. The record lives in a table reached through TopLevelDirectorySql and is mirrored
 * in a static LRU cache keyed by virtual server name, "#", and directory name. create, rename and
 * changeDocstore each build a new Directory through DirectoryEntry.populateDirectoryEntry, using
 * fresh file and path IDs from SequenceGenerator, and then run its commonInsertLogic. rename and
 * changeDocstore then move the children and the bandwidth quota across, update the table row and
 * run commonDeleteLogic on the old directory. find checks the cache before the database and counts
 * hits and misses. The bandwidth accessors delegate to the context or to BandwidthAdministrator.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.CacheMaster;
import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl;
import com.bridelin.fileSystem.sql.TopLevelDirectorySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.DirectoryAccessControlEntryImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.PropertyInvalidException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.util.LRU.LRUCache;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is not part of the StorageServer API.  It is used by StorageServer internally
 * to keep track of top level directories.
 */
public class TopLevelDirectory implements FileSystemTopLevelDirectory {

	/**
	 * Get the FileSystemDirectory that this is mapped to.
	 * Throws a StorageServerException if no directory can be found for it.
	 * If p_lockForUpdate == true, then get a write lock on the tld
	 */
	public FileSystemDirectory getFileSystemDirectory(boolean p_lockForUpdate, Context p_context) throws BridelinException {

		// The stored name and the lock flag are passed straight to FileSystem.findEntry. A null
		// result becomes a StorageServerException, so callers never receive null.
		FileSystemDirectory l_dir = (FileSystemDirectory)FileSystem.findEntry(m_virtualServer,m_tlDirectory,p_lockForUpdate,p_context);
  	if (l_dir == null) {
  		throw new StorageServerException("TopLevelDirectory:85 - must always be mappable to regular directory. Name= "+getName()+
																			", virtual server = "+m_virtualServer.getName(),
				 p_context);
  		}
  	return l_dir;

  	}
  	
	/**
	 * Get the Top-Level Directory name
	 */
  	public String getName() {
  		// Names that pass through create or rename start with a slash and have no second slash,
  		// for example "/docs".
  		return m_tlDirectory;
  		}
  		
  	/**
  	 * Get the DocumentStore that this TL Directory is mapped to
  	 */
  	public DocumentStore getTopLevelDocumentStore(Context p_context) throws StorageServerException {
	  	try {
	  		// Any lookup failure is wrapped so that this method only declares
	  		// StorageServerException.
	  		return DocumentStore.findDocumentStore(m_docStoreName,p_context);
	  		}
	  	catch (BridelinException l_xe) {
	  		throw new StorageServerException("TopLevelDirectory:94",l_xe,p_context);
	  		}
  		}
  		
  	/**
  	 * Fast way to get the document store name
  	 */
  	public String getDocumentStoreName() {
  		// Returns the field as it stands. changeDocstore reassigns it partway through, so it can
  		// name the new store before that method has finished.
  		return m_docStoreName;
  		}
  			
	    /**
	     * Validates the name, inserts the table row, builds and inserts the directory entry, then
	     * optionally sets a bandwidth quota, queues a created event and caches the new instance.
	     * p_ownerPrincipalID must be non-null because equals is called on it. A p_bandwidthQuota
	     * of -1 means no quota is assigned.
	     */
	    public static TopLevelDirectory create(VirtualServer p_virtualServer, 
	    							   			String p_tlDirectoryName,
	                                        		String p_documentStoreName, 
	                                        		long p_bandwidthQuota, 
	                                        		long p_quota,
	                                        			boolean p_quotaProtected,
	                                        		String p_ownerPrincipalID, 
	                                        		String p_trashcan,
	                                        		String p_childInheritOnCreate, 
	                                        		Context p_context)
		    throws  StorageServerException, 
		      DuplicateEntryException, 
		      InvalidEntryNameException,
		      InvalidRequestException {
	
	  	//check to make sure that this tldirectoryname is unique and valid
		checkForUniqueValidName(p_virtualServer,p_tlDirectoryName, (ContextImpl)p_context);
  	
	    // Every BridelinException raised inside this block goes through the catch below, which
	    // narrows it to the declared exception types.
	    try  {
	    	JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
	    	String l_creatingUser = p_context.getContextUser().getPrincipalID();
	    	// The SQL implementation is looked up by this class's fully qualified name on the base
	    	// connection. The same pattern is used by every database method here.
	    	TopLevelDirectorySql l_tlDirectorySql = (TopLevelDirectorySql) l_dbcon.sqlClassLookup(TopLevelDirectory.m_className);
	    	// This check runs before the insert, so a missing store name leaves nothing written to
	    	// the table.
	    	if (p_documentStoreName == null)
	    		throw new StorageServerException("TopLevelDirectory:131 - document store name is null", p_context);
	    	// The table row is written on the base connection before the directory entry exists.
	    	// It records the virtual server ID, the name, the creating user and the store.
	    	l_tlDirectorySql.insert(l_dbcon, ((VirtualServerImpl)p_virtualServer).getID(), p_tlDirectoryName, l_creatingUser, p_documentStoreName); 	
			// Internal principal IDs are resolved per document store, so the creating user is
			// looked up in the target store rather than in a global table.
			int l_creatingUserID = PrincipalIDCache.getInternalPrincipalID(p_documentStoreName,l_creatingUser,p_context);
	    	
	    	// One new ID comes from the "xyf_files" sequence and one from the "xyf_urls" sequence.
	    	// Both are passed to populateDirectoryEntry below.
	    	int l_fileID = SequenceGenerator.getNextval("xyf_files");
	    	int l_pathID = SequenceGenerator.getNextval("xyf_urls");
	    	
	    	Directory l_dir = null;    	
	    	// All eight user permission and inheritance flags follow this one value. For example,
	    	// if an administrator creates "/team" for another owner, every flag is false. If users
	    	// create it for themselves, every flag is true.
	    	boolean l_perms = p_ownerPrincipalID.equals(l_creatingUser);

		  	// The same GMT timestamp is used for both the creation time and the last-update time.
		  	// The creating user is likewise both creator and last updater.
		  	Timestamp l_rightNow = ServletUtil.getGMT();
		  	// The owner is resolved to an internal ID in the same target store as the creating
		  	// user.
		  	int l_internalOwnerPrincipalID = PrincipalIDCache.getInternalPrincipalID(p_documentStoreName,p_ownerPrincipalID,p_context);
 			// The new directory gets the caller's quota, quota protection, trashcan and
 			// child-inherit setting, the new file and path IDs, and p_documentStoreName as its
 			// store. The meaning of each positional argument is set by populateDirectoryEntry.
 			l_dir = (Directory) DirectoryEntry.populateDirectoryEntry(p_virtualServer,
		  																						p_tlDirectoryName,
		  																						l_internalOwnerPrincipalID,
		  																						p_context,
		  																						"D",
		  																						l_fileID,
		  																						0,
		  																						"",
 			  																						"",
 			  																						false,
 			  																						true,true,true,true,
 			  																						p_childInheritOnCreate,
 			  																						l_rightNow,
 			  																						l_creatingUserID,
 			  																						l_rightNow,
 			  																						l_creatingUserID,
 			  																						l_perms,l_perms,l_perms,l_perms,
 			  																						l_perms,l_perms,l_perms,l_perms,
 			  																						0,
 			  																						p_quota,
		  																						p_quotaProtected,
 			  																						false,
 			  																						false,
 			  																						false,
 			  																						1,
 			  																						p_trashcan,
		  																						"",
 			  																						1,
 			  																						false,
 			  																						1,
 			  																						p_documentStoreName,
		  																						0,l_pathID);
	    	// common insert requirements
	  		if (l_dir == null)
	  			throw new StorageServerException("TopLevelDirectory:10",p_context);
	  		// No source directory is passed here, unlike rename, which passes the directory being
	  		// replaced.
	  		l_dir.commonInsertLogic(null, false);
	    	
	    	// check to see if a bandwidth quota was passed into the create method
	    	if (p_bandwidthQuota != -1)
		  			BandwidthAdministrator.changeBandwidthQuotaLimit(l_dir, p_bandwidthQuota, p_context);
		  			
			// fire the created event
	    	((ContextImpl)p_context).addEvent(new FileSystemEntryCreatedEventImpl(l_dir), true);
	    	// The flag check keeps the message string from being built unless file-system entry
	    	// tracing is on.
	    	if (XSSLog.m_bFileSysEntryTrace)
	    		XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE,"TopLevelDirectory:180","Created new  Top-Level-Directory with name= "+p_tlDirectoryName+" on "+p_documentStoreName);
			// The instance is built only after the database work succeeds. It is cached under the
			// same key that find computes, so the next find needs no query.
			TopLevelDirectory l_new = new TopLevelDirectory(p_virtualServer,p_tlDirectoryName,p_documentStoreName);
			TopLevelDirectory.m_tlDirCache.add(TopLevelDirectory.getCacheIndex(p_virtualServer, p_tlDirectoryName),l_new);
			return l_new;
 	    } // try
	    catch (BridelinException l_xe) {
	    	// Subtypes named in the throws clause are rethrown unchanged. Any other
	    	// BridelinException is wrapped in a StorageServerException.
	    	if (l_xe instanceof DuplicateEntryException)
	    		throw (DuplicateEntryException)l_xe;
	    	else if (l_xe instanceof InvalidEntryNameException)
	    		throw (InvalidEntryNameException)l_xe;
	    	else if (l_xe instanceof StorageServerException)
	    		throw (StorageServerException)l_xe;
	    	else
	    		throw new StorageServerException("TopLevelDirectory:233",l_xe,p_context);
	    } // catch

	  } // create()

  	/**
  	 * Make sure that this name does not already exist
  	 */
 	private static void checkForUniqueValidName(VirtualServer p_virtualServer, String p_newName,
					ContextImpl p_context)
		throws StorageServerException, DuplicateEntryException, InvalidEntryNameException,
		InvalidRequestException {

		// Top-level names must be absolute. For example, "docs" is rejected here and "/docs"
		// continues.
		if ( ! p_newName.startsWith("/") ) {
			throw new InvalidEntryNameException("TopLevelDirectory:207 - name "+
														p_newName+
														" does not begin with a slash.",
				p_context);
			}
	  	// The slash is stripped so that isValidDirectoryEntryName checks only the bare name, then
	  	// added back for the path lookup. For example, "/docs" is checked as "docs" and looked up
	  	// as "/docs".
	  	p_newName = p_newName.substring(1);
	  	if ( ! DirectoryEntry.isValidDirectoryEntryName(p_newName) )
	  		throw new InvalidEntryNameException(p_newName,p_context);
	  	p_newName = "/"+p_newName;
	  	// Any existing entry at that path, of whatever kind, is reported as a duplicate. The
	  	// lookup takes no lock.
	  	DirectoryEntry l_dirEnt = DirectoryEntry.find(p_virtualServer,p_newName, false,p_context);
	  	if (l_dirEnt != null)
	  		throw new DuplicateEntryException("Resource " + p_newName + 
											" already exists.", p_context);
	  	// A second slash means a nested path. For example, "/a/b" has a slash at index 2 and is
	  	// rejected. The duplicate check runs first, so an existing "/a/b" is reported as a
	  	// duplicate instead.
	  	int l_index = p_newName.indexOf("/",1);
	  	if (l_index > -1)
	  		throw new InvalidEntryNameException(p_newName,p_context);
	} // checkForUniqueValidName
	
  	/**
  	 * Move the top-level directory to this new name
  	 *  ASSUME WE HAVE PERMISSION (i.e. manage) ON THE TOP-LEVEL DIRECTORY
  	 */
	public void rename(VirtualServer p_virtualServer, String p_newName, Context p_context)
		throws StorageServerException, 
		InternalException,
		PlugInException, 
		DuplicateEntryException,
		EntryPermissionDeniedException,
		QuotaExceededException,
		RecursiveMoveException, 
		RecursiveDeleteException,
		NoSuchParentDirectoryException,
		InvalidEntryNameException,
		InvalidRequestException,
		VersionException,
		PropertyInvalidException,
		InvalidTrashCanException {

		// The new name is checked by the same rules as create. This assumes the caller already has
		// manage permission, as the method's doc says.
		checkForUniqueValidName(p_virtualServer,p_newName, (ContextImpl)p_context);
				
		final Directory l_fromDir;
  	// The old directory is write-locked before its fields are copied into the replacement.
  	try { l_fromDir = (Directory)getFileSystemDirectory(true,p_context); }
  	catch (BridelinException l_xe) {
  		// StorageServerException passes through unchanged. Other exceptions are wrapped so that
  		// the throws list stays as declared.
  		if (l_xe instanceof StorageServerException)
  			throw (StorageServerException)l_xe;
  		throw new StorageServerException("TopLevelDirectory:275",l_xe,p_context);
  		}

	// The new directory gets its own file and path IDs and does not reuse the old ones.
	int l_newFileID = SequenceGenerator.getNextval("xyf_files");
	int l_pathID = SequenceGenerator.getNextval("xyf_urls");
  	// This becomes only the last-update time. The creation time is copied from the old directory.
  	Timestamp l_rightNow = ServletUtil.getGMT();
		
		// a trashcan inside the old directory moves along with it
		String l_formerTrashcan = l_fromDir.getTrashcanPath();
		// By default the trashcan path is kept as it is. A null trashcan stays null, and one
		// outside the renamed tree is not touched.
		String l_newTrashcan = l_formerTrashcan;
		// A trashcan inside the old directory is re-rooted under the new name by swapping its
		// prefix. For example, the old name "/home" with trashcan "/home/trash" and the new name
		// "/users" gives "/users/trash". If there is no trashcan, the new directory gets a null
		// trashcan, and a trashcan that lies elsewhere keeps its path.
		if (l_formerTrashcan != null && (l_formerTrashcan.equals(l_fromDir.getName()) || l_formerTrashcan.startsWith(l_fromDir.getName() + "/")))
			l_newTrashcan = p_newName + l_formerTrashcan.substring(l_fromDir.getName().length());
  		// The store is unchanged, so the internal owner, creator and last-updater IDs are reused
  		// without being resolved again. Permission flags, inheritance flags, quota, protection and
  		// the subscription flag are copied. The last updater stays the old one, and only the
  		// timestamp changes.
  		Directory l_dir = (Directory) DirectoryEntry.populateDirectoryEntry(p_virtualServer,
																					  p_newName,
																					  l_fromDir.getOwnerPrincipalIDInternalInt(),
																					  p_context,
																					  "D",
																					  l_newFileID,
																					  0,
																					  "",
																					  "",
																					  false,
																					  true, true, true, true,
																					  l_fromDir.getChildInheritOnCreate(),
																					  l_fromDir.getCreationTimestamp(),
																					  l_fromDir.getCreatedByInternalID(),
																					  l_rightNow,
																					  l_fromDir.getLastUpdatedByInternalInt(),
																					  l_fromDir.isUserReadable(),
																					  l_fromDir.isUserWriteable(),
																					  l_fromDir.isUserDeleteable(),
																					  l_fromDir.isUserPermissionable(),
																					  l_fromDir.m_userChildInheritReadable,
																					  l_fromDir.m_userChildInheritWriteable,
																					  l_fromDir.m_userChildInheritDeleteable,
																					  l_fromDir.m_userChildInheritPermissionable,
																					  0,
																					  l_fromDir.m_quota,
																					  l_fromDir.isDirectoryQuotaProtected(),
																					  false, false,false,
																					  1,
						  								          l_newTrashcan,
						  								          "",
																					  1,
																					  l_fromDir.m_hasSubscriptions,
																					  1,
																					  m_docStoreName,
  		        																			  0,l_pathID);

		   // common insert requirements
  		if (l_dir == null)
  			throw new StorageServerException("TopLevelDirectory:330",p_context);
  		// The old directory is passed as the source, with the flag set to true. create passes null
  		// and false.
  		l_dir.commonInsertLogic(l_fromDir, true);
	
  	
  	// move the children into the new directory
  	try { l_fromDir.moveKids(l_dir, false, false); }
  	catch (MoveCopyToSubdirectoryException l_mce) { throw new EntryReadException(m_virtualServer, m_tlDirectory, p_context); }
  	
  	// move over the bandwidth quota
  	try {
  		// The quota is read from the old directory and assigned to the new one before it is
  		// removed from the old one, so the value is never lost between the two calls.
  		BandwidthAdministrator.changeBandwidthQuotaLimit(l_dir,BandwidthAdministrator.getAssignedBandwidthQuota(l_fromDir, p_context),p_context);
  		BandwidthAdministrator.removeBandwidthQuota(l_fromDir,p_context);
  	}
  	catch (StorageServerException l_sse) { throw l_sse; }
  	catch (BridelinException l_xe) { throw new StorageServerException("TopLevelDirectory:311",l_xe,p_context); }
  	
	// The SQL implementation is looked up on the document store connection. l_dbcon is then
	// switched to the base connection, which is the connection create, find and delete use for
	// this table.
	JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(m_docStoreName);
	TopLevelDirectorySql l_tlDirectorySql = (TopLevelDirectorySql) l_dbcon.sqlClassLookup(TopLevelDirectory.m_className);
  	l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
	try {
		// The row is keyed by the current name, m_tlDirectory, and gets the new name, with the
		// store unchanged and the current user recorded.
		l_tlDirectorySql.updateTopLevelDirectory(l_dbcon, ((VirtualServerImpl)p_virtualServer).getID(), p_newName, m_docStoreName, m_tlDirectory, p_context.getContextUser().getPrincipalID());
  	}
  	catch (BridelinException l_xe) {
  		if (l_xe instanceof StorageServerException)
  			throw (StorageServerException)l_xe;
  		throw new StorageServerException("TopLevelDirectory:282",l_xe,p_context);
  		}		
		// The old directory is deleted only after its children have moved and the table row points
		// at the new name.
		l_fromDir.commonDeleteLogic();
		
		// Only the old cache key is dropped. Nothing is cached under the new name, so the next
		// find for it goes to the database.
		m_tlDirCache.remove(TopLevelDirectory.getCacheIndex(m_virtualServer, m_tlDirectory));
		
		// fire the moved event for the old top level dir
		((ContextImpl)p_context).addEvent(new FileSystemEntryMovedEventImpl(l_fromDir,p_newName), true);
	
		// The field changes last, so everything above still refers to the old name, including the
		// cache key and the EntryReadException arguments.
		m_tlDirectory = p_newName;
		// Flags the top-level directory set for reloading after the rename.
		CacheMaster.setReloadTopLevelDirs(p_context);
		
	} // renameTopLevelDir

	/**
	 * Copy a top-level directory to another document store, and delete the original
	 */
	public void changeDocstore(VirtualServer p_virtualServer,
				   String p_newDocstoreName,
				   Context p_context)
		throws StorageServerException, 
		 InternalException,
		 PlugInException, 
		 DuplicateEntryException,
		 EntryPermissionDeniedException,
		 QuotaExceededException,
		 RecursiveMoveException, 
		 RecursiveDeleteException,
		 NoSuchParentDirectoryException,
		 InvalidEntryNameException,
		 InvalidRequestException,
		 VersionException,
		 PropertyInvalidException,
		 InvalidTrashCanException {
				
		// The target store is resolved before any lock or change is made, so an unknown store
		// fails without side effects.
		DocumentStore l_newStore;
		try {
			l_newStore = DocumentStore.findDocumentStore(p_newDocstoreName,p_context);
		} 
		catch (BridelinException l_xe) {
			throw new StorageServerException("TopLevelDirectory:327, Error finding Document Store", l_xe, p_context);
		}	
		// A lookup that returns null without throwing is treated as an error too.
		if (l_newStore == null)
			throw new StorageServerException("TopLevelDirectory:297, could not find document store "+p_newDocstoreName,p_context);
		
		final Directory l_fromDir;
	  	// The old directory is write-locked before its fields, ACLs and properties are read.
	  	try { l_fromDir = (Directory)getFileSystemDirectory(true,p_context); }
	  	catch (BridelinException l_xe) {
	  		if (l_xe instanceof StorageServerException)
	  			throw (StorageServerException)l_xe;
	  		throw new StorageServerException("TopLevelDirectory:365",l_xe,p_context);
	  		}
	  	
	  	//remove the top level directory from cache
	  	((ContextImpl)p_context).removeDirectoryEntryFromCache(l_fromDir);
	  	// Both caches are cleared before the replacement is built, because the same path will next
	  	// be backed by an entry in the new store.
	  	m_tlDirCache.remove(TopLevelDirectory.getCacheIndex(m_virtualServer, m_tlDirectory));
	  	
		// Internal IDs differ between stores, so the creator is resolved again in the target
		// store. The last updater becomes the current user, unlike rename, which keeps the old
		// one.
		int l_createdByDest = PrincipalIDCache.getInternalPrincipalID(p_newDocstoreName, l_fromDir.getCreatedByPrincipalID(), p_context);
		int l_lastUpdatedByDest = PrincipalIDCache.getInternalPrincipalID(p_newDocstoreName, p_context.getContextUser().getPrincipalID(), p_context);

		// The new directory gets fresh file and path IDs from the same two sequences.
		int l_fileID = SequenceGenerator.getNextval("xyf_files");
		int l_pathID = SequenceGenerator.getNextval("xyf_urls");
	
		Timestamp l_rightNow = ServletUtil.getGMT();
		// The owner is resolved again in the target store in the same way.
		int l_internalOwnerPrincipalID = PrincipalIDCache.getInternalPrincipalID(p_newDocstoreName,l_fromDir.getOwnerPrincipalID(),p_context);
		// The path stays m_tlDirectory and only the store changes. The trashcan path and the
		// dead-properties flag are carried over, and rename does not carry over the
		// dead-properties flag.
		Directory l_dir = (Directory) DirectoryEntry.populateDirectoryEntry(p_virtualServer,
																						  m_tlDirectory,
																						  l_internalOwnerPrincipalID,
																						  p_context,
																						  "D",
																						  l_fileID,
																						  0,
																						  "",
																						  "",
																						  false,
																						  true,true,true,true,
																						  l_fromDir.getChildInheritOnCreate(),
																						  l_fromDir.getCreationTimestamp(),
																						  l_createdByDest,
																						  l_rightNow,
																						  l_lastUpdatedByDest,
																						  l_fromDir.isUserReadable(),l_fromDir.isUserWriteable(),l_fromDir.isUserDeleteable(),l_fromDir.isUserPermissionable(),
																						  l_fromDir.m_userChildInheritReadable,l_fromDir.m_userChildInheritWriteable,l_fromDir.m_userChildInheritDeleteable,l_fromDir.m_userChildInheritPermissionable,
																						  0,
																						  l_fromDir.m_quota,
																						  l_fromDir.isDirectoryQuotaProtected(),
																						  false, false,l_fromDir.m_hasDeadProperties,
																						  1,
																						  l_fromDir.getTrashcanPath(),
																						  "",
																						  1,
																						  l_fromDir.m_hasSubscriptions,
																						  1,
																						  p_newDocstoreName,
																						  0,l_pathID);	
	  	
	  	if (l_dir == null)
		  	throw new StorageServerException("TopLevelDirectory:330",p_context);
		// No source directory is passed here, unlike rename, so ACLs, properties and subscriptions
		// are copied explicitly further down.
		l_dir.commonInsertLogic(null, true);
	  	
		//set the bandwidth limit
		try {
				// The quota is moved in the same order as in rename, so it is assigned to the new
				// directory before it is removed from the old one.
				BandwidthAdministrator.changeBandwidthQuotaLimit(l_dir,BandwidthAdministrator.getAssignedBandwidthQuota(l_fromDir, p_context),p_context);
				BandwidthAdministrator.removeBandwidthQuota(l_fromDir,p_context);
		}
		catch (BridelinException l_xe) {
				if (l_xe instanceof StorageServerException)
				  throw (StorageServerException)l_xe;
				throw new StorageServerException("TopLevelDirectory:447",l_xe,p_context);
		}
		
		//need to store the new document store in the tld table
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		TopLevelDirectorySql l_tlDirectorySql = (TopLevelDirectorySql) l_dbcon.sqlClassLookup(TopLevelDirectory.m_className);
		// The field switches before the row update. From here on, getDocumentStoreName reports the
		// new store, even if a later step throws.
		m_docStoreName = p_newDocstoreName;
		// The row keeps its name, which is passed as both the new and the old key, and only its
		// store is updated.
		l_tlDirectorySql.updateTopLevelDirectory(l_dbcon, ((VirtualServerImpl)p_virtualServer).getID(), m_tlDirectory, p_newDocstoreName, m_tlDirectory, p_context.getContextUser().getPrincipalID());
		((ContextImpl)p_context).getDBConnection(m_docStoreName);
		
		//copy the acl list over
		try {
			// Each ACL entry is rebuilt for the new directory. Its principal is resolved again in
			// the target store, and all eight permission and inheritance flags are copied. The ACL
			// table is reset to an empty Hashtable before the loop.
			AccessControlEntry[] l_aclList = l_fromDir.findAllPrincipalAccessControlEntry();
				l_dir.m_accessControlEntry = new Hashtable();		
				for (int i = 0; i < l_aclList.length; i++) {
					  DirectoryAccessControlEntryImpl l_fromAcl = (DirectoryAccessControlEntryImpl)l_aclList[i];
				    DirectoryAccessControlEntryImpl l_toAcl = new DirectoryAccessControlEntryImpl(l_dir,
						PrincipalIDCache.getInternalPrincipalID(l_dir.getDocstoreName(), l_fromAcl.getPrincipalID(), p_context),
						l_fromAcl.isReadable(), l_fromAcl.isWriteable(), 
						l_fromAcl.isDeleteable(), l_fromAcl.isPermissionable(),
						l_fromAcl.isChildInheritReadable(), l_fromAcl.isChildInheritWriteable(), 
						l_fromAcl.isChildInheritDeleteable(), l_fromAcl.isChildInheritPermissionable());
	
					// entries for internal principal ID 4 are not stored
					if (PrincipalIDCache.getInternalPrincipalID(l_dir.getDocstoreName(), l_toAcl.getPrincipalID(), p_context) != 4)
						l_toAcl.doUpdate();
	
				}	  
		}
		catch (BridelinException p_xe) {
			if (p_xe instanceof StorageServerException)
			  throw (StorageServerException)p_xe;
			throw new StorageServerException("TopLevelDirectory:417",p_xe,p_context);
		}
		
		
		//copy properties over
  	try { l_dir.copyProperties(l_fromDir, -1, true); }
  	catch (PropertyValueFormatException l_pvfe) { 
  		// Only PropertyValueFormatException is converted here, and its cause is not attached. Any
  		// other exception from copyProperties propagates as declared.
  		throw new StorageServerException("TopLevelDirectory:466", p_context); }
  	
		// Children move after the ACLs and properties are in place. A
		// MoveCopyToSubdirectoryException is reported as a read error on this directory.
		try { l_fromDir.moveKids(l_dir, false, false); }
		catch (MoveCopyToSubdirectoryException l_mce) { throw new EntryReadException(m_virtualServer, m_tlDirectory, p_context); }
		
		// Subscriptions are moved before the old directory is deleted below.
		l_dir.moveSubscriptions(l_fromDir);
		
		//delete the old top level directory
		l_fromDir.commonDeleteLogic();
		
		//remove again just to be sure
		m_tlDirCache.remove(TopLevelDirectory.getCacheIndex(m_virtualServer, m_tlDirectory));
		
		//reload the toplevel directories	
		CacheMaster.setReloadTopLevelDirs(p_context);
	}
  	
	
	/**
	 * Get the TLD associated with a VirtualServer and its tld name
	 */
	public static TopLevelDirectory find(
					 VirtualServer p_virtualServer, 
					 String p_topLevelDirectoryName, 
					 Context p_context)
		throws StorageServerException {
		
		// The cache key combines the virtual server name and the directory name. For example,
		// server "www" and "/docs" give "www#/docs".
		String l_cacheIndex = TopLevelDirectory.getCacheIndex(p_virtualServer, p_topLevelDirectoryName);
		TopLevelDirectory l_tlDir = (TopLevelDirectory)m_tlDirCache.find(l_cacheIndex);
		if (l_tlDir == null) {
			// A miss is counted whenever the cache lacks the key, including lookups that then find
			// no row.
			TopLevelDirectory.m_cacheMisses++;
			JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			try {
				TopLevelDirectorySql l_tlDirectorySql = (TopLevelDirectorySql) l_dbcon.sqlClassLookup(TopLevelDirectory.m_className);
				JDBCResultSet l_rset = null;
				try {
					// Only the first row is used. Its first column is the document store name.
					l_rset = l_tlDirectorySql.find(l_dbcon, p_topLevelDirectoryName, ((VirtualServerImpl)p_virtualServer).getID());
					if (l_rset.next()) {
						// The instance is built from that row's store name.
						l_tlDir = new TopLevelDirectory(p_virtualServer,p_topLevelDirectoryName,l_rset.getString(1));
						// The instance is cached before it is returned, so the next find with the
						// same key is a hit.
						m_tlDirCache.add(l_cacheIndex,l_tlDir);
						return l_tlDir;
					} // if
				} // try
				finally {
					// The finally block closes the result set on both the found and the not-found
					// paths.
					if (l_rset != null)
						l_rset.close();
				} // finally
			} // try
			catch (InternalException l_ie) {
				throw new StorageServerException("TopLevelDirectory:427", l_ie, p_context); 
			} // catch
			
			// Nothing is cached for a missing name, so each lookup of it goes to the database and
			// counts another miss.
			return null;
		
		} // if
		else {
			// Cache hits return the shared instance without querying the database.
			TopLevelDirectory.m_cacheHits++;
			return l_tlDir;
		} // else
	} // find()

	
	// wildcards are % in the db... but * in input (for regular-expression'ness)
	/**
	 * Find all the top level directories whose name and virtual server match the criteria.
	 * An empty or null criterion matches everything.
	 * @return an empty array if nothing found
	 */
	public static TopLevelDirectory[] query(String p_name, String p_virtualServer, Context p_context)
			throws StorageServerException {
		
		// A null or empty criterion becomes "%", which matches every value.
		if (p_name == null || p_name.equals(""))
			p_name = "%";
		if (p_virtualServer == null || p_virtualServer.equals(""))
			p_virtualServer = "%";
		// The user wildcard "*" is turned into the SQL wildcard. For example, "/do*" becomes
		// "/do%".
		p_name = p_name.replace('*','%');
		p_virtualServer = p_virtualServer.replace('*','%');
		
	    try  {
	    		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
	    		TopLevelDirectorySql l_tlDirectorySql = (TopLevelDirectorySql) l_dbcon.sqlClassLookup(TopLevelDirectory.m_className);
	    		JDBCResultSet l_rset = null;
	    		Vector l_dirs = new Vector(10);
	    		try {
	    			// The virtual server criterion is passed as a name pattern.
	    			l_rset = l_tlDirectorySql.query(l_dbcon, p_name, p_virtualServer);
	    			while (l_rset.next()) {
	    				String l_name = l_rset.getUTF8String(1);
	    				// Column 2 holds the virtual server ID. An ID that cannot be resolved
	    				// aborts the whole query with an exception.
	    				VirtualServer l_virtualServer = VirtualServerImpl.find(l_rset.getInt(2));
	    				if (l_virtualServer == null)
	    					throw new StorageServerException("TopLevelDirectory:458",p_context);
	    				// Each row goes through find, so matching directories come from the cache
	    				// or are added to it. A row that find cannot resolve is logged and
	    				// skipped.
	    				TopLevelDirectory l_dir = find(l_virtualServer, l_name, p_context);
	    				if (l_dir != null) {
	    					l_dirs.addElement(l_dir);
	    					}
	    				else {
				    		if (XSSLog.m_bInfo)
	    						XSSLog.log(XSSLog.STORAGE_INFO,"TopLevelDirectory:476","null found: "+l_name+" "+l_virtualServer);
	    					}
	    			} //while
	    		} //try
	    		finally {
	    			if (l_rset != null)
	    				l_rset.close();
	    		} //finally
	    		// When no rows match, the result is an empty array, not null.
	    		TopLevelDirectory[] l_return = new TopLevelDirectory[l_dirs.size()];
	    		l_dirs.copyInto(l_return);
	    		return l_return;
			} // try
	    	catch (InternalException l_ie) {
	    		throw new StorageServerException("TopLevelDirectory:30", l_ie, p_context); }
	}

	public static String[] getTopLevelDirectories(VirtualServer p_virtualServer,
			   Context p_context) throws StorageServerException {
		// "%" matches every top-level directory of the server.
		return getTopLevelDirectories(p_virtualServer,"%",p_context);
	}

	public static String[] getTopLevelDirectories(VirtualServer p_virtualServer, 
						   String p_sqlWildcard,
						   Context p_context)
		throws StorageServerException {
	    try  {
    		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
    		TopLevelDirectorySql l_tlDirectorySql = (TopLevelDirectorySql) l_dbcon.sqlClassLookup(TopLevelDirectory.m_className);
    		JDBCResultSet l_rset = null;
    		Vector l_dirs = new Vector(10);
    		try {
    			// Unlike query, the pattern is used as given, with no "*" conversion and no
    			// default for null or empty input. The virtual server's name is passed as the
    			// second criterion.
    			l_rset = l_tlDirectorySql.query(l_dbcon, p_sqlWildcard, p_virtualServer.getName());
    			while (l_rset.next()) {
    				String l_name = l_rset.getUTF8String(1);
    				VirtualServer l_virtualServer = VirtualServerImpl.find(l_rset.getInt(2));
    				// Rows are checked for a resolvable virtual server, but only the name strings
    				// are returned. The cache is neither read nor filled.
    				if (l_virtualServer == null)
    					throw new StorageServerException("TopLevelDirectory:30",p_context);
    				l_dirs.addElement(l_name);
				} //while
			} //try
    		finally {
    			if (l_rset != null)
    				l_rset.close();
    		} //finally
    		String[] l_return = new String[l_dirs.size()];
    		l_dirs.copyInto(l_return);
    		return l_return;
		} // try
    	catch (InternalException l_ie) {
    		throw new StorageServerException("TopLevelDirectory:30", l_ie, p_context); }
	}
	
	/**
	 * Get the bandwidth used in the current period
	 */
	public long getPeriodBandwidthUsed(Context p_context) throws BridelinException {
		// The context reports bandwidth used in the current period for this server and directory
		// name.
		return ((ContextImpl)p_context).getBandwidthUsedThisPeriod(m_virtualServer,m_tlDirectory);
	
		}

	/**
	 * Get the starting timestamp for the current bandwidth period in GMT
	 */
	public Timestamp getStartOfBandwidthPeriod(Context p_context) throws BridelinException {
		// The period start also comes from the context, keyed by the same server and name.
		return ((ContextImpl)p_context).getBandwidthPeriodStart(m_virtualServer,m_tlDirectory);
	}
	
	/**
	 * Get the total amount of bandwidth used
	 */
	public long getTotalBandwidthUsed(Context p_context) throws BridelinException {
		// The total bandwidth figure comes from the context in the same way.
		return ((ContextImpl)p_context).getBandwidthUsedTotal(m_virtualServer,m_tlDirectory);
	}
	
	/**
	 * Counts the instances currently cached, not the rows in the table.
	 */
	public static int getNumberCached() {
		return m_tlDirCache.size(); }

	/**
	 * The hit and miss counters count from class load. reload does not reset them.
	 */
	public static int getCacheHits() {
		return m_cacheHits; }

	public static int getCacheMisses() {
		return m_cacheMisses; }
		
 /**
  * Initializes the cache based on the cache size. 
  */
	public static void reload() {
	  // Replaces the cache with a new, empty one sized from the current server group. Every cached
	  // instance is dropped.
	  m_tlDirCache = new LRUCache(ServerGroup.getCurrentServerGroup().getTopLevelDirectoryCacheSize());
	} // reset
		
    /**
     * Get the bandwidth quota assigned to the top-level directory, or -1 on error
     */
	public long getBandwidthQuota() {
		try {
			// The lookup runs under an admin context obtained here, not a context supplied by the
			// caller.
			Context l_context = AdminUtil.getContextForAdmin("TopLevelDirectory deprecated method.");
			return BandwidthAdministrator.getAssignedBandwidthQuota(getFileSystemDirectory(false, l_context), l_context);
			}
		catch (BridelinException l_xe) {
			XSSLog.logException(XSSLog.FILE_SYS_ENTRY_ERROR,"TopLevelDirectory:674",l_xe);
			// A return of -1 means the lookup failed. The exception is logged, not rethrown.
			return -1;
			}
		}
		
    /**
     * Change the bandwidth limit for the TL folder.
     */
    public void changeBandwidthQuotaLimit(long p_bandwidthQuota, Context p_context)
		throws BridelinException {
		// The directory is write-locked before its bandwidth limit is changed.
		BandwidthAdministrator.changeBandwidthQuotaLimit(getFileSystemDirectory(true,p_context), p_bandwidthQuota, p_context);
		}
		
    /**
     * Delete the top level directory entry from the DB and remove it from the cache
     */
    protected static void delete(VirtualServer p_virtualServer, String p_tlDirectory, JDBCConnection p_conn, Context p_context)
		throws StorageServerException {

		// get extra db connection
	  	JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
	  	// The row is deleted on the base connection. The cache entry is removed only if the delete
	  	// returns without throwing.
	  	try {
		  	// get database sql impl
	  		TopLevelDirectorySql l_tlDirectorySql = (TopLevelDirectorySql) l_dbcon.sqlClassLookup(TopLevelDirectory.m_className);
	  		// call the sql delete
	  		l_tlDirectorySql.delete(l_dbcon, ((VirtualServerImpl)p_virtualServer).getID(), p_tlDirectory);
	  		// remove from cache
	  		TopLevelDirectory.m_tlDirCache.remove(TopLevelDirectory.getCacheIndex(p_virtualServer, p_tlDirectory));
	    } // try
	  	catch (InternalException l_ie) {
	  		// Only InternalException is wrapped here. The cache entry stays if the delete fails.
	  		throw new StorageServerException("TopLevelDirectory:30",l_ie,p_context);
		} // catch

	} // delete()
	
	// local methods
	
    private static String getCacheIndex(VirtualServer p_virtualServer, String p_topLevelDirectoryName) {
    	// Builds the key as server name, "#", then directory name. find, create, rename,
    	// changeDocstore and delete all share this format.
    	StringBuffer l_buf = new StringBuffer(p_virtualServer.getName());
    	l_buf.append("#");
    	l_buf.append(p_topLevelDirectoryName);
    	return l_buf.toString();
		} // getCacheIndex()
    
    /**
     * The constructor is private, so create and find are the only ways to get an instance.
     */
    private TopLevelDirectory(VirtualServer p_virtualServer, String p_tlDirectory, String p_docStoreName) {
    	m_virtualServer = p_virtualServer;
    	m_tlDirectory = p_tlDirectory;
    	m_docStoreName = p_docStoreName;
	} // TopLevelDirectory()

	
	// data
	private static String m_className = "com.bridelin.fileSystem.TopLevelDirectory";
	/**
	 * One cache is shared by every instance and thread. It is sized from the current server group
	 * when the class loads and rebuilt by reload.
	 */
	private static LRUCache m_tlDirCache = new LRUCache(ServerGroup.getCurrentServerGroup().getTopLevelDirectoryCacheSize());
	/**
	 * The counters are static, so they cover lookups across all virtual servers.
	 */
	private static int m_cacheHits = 0;
	private static int m_cacheMisses = 0;
	
	private VirtualServer m_virtualServer;
	private String m_tlDirectory; // name does not contain virtualserver prefix
	private String m_docStoreName;

	/**
	 * Registers this class's version header with ClassVersionCache when the class loads.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/TopLevelDirectory.java,v 42.13 2004/10/20 15:30:29 devuser Exp $");
	
		
} // TopLevelDirectory Class
