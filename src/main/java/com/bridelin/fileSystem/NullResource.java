package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.properties.PropertyCache;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemNullResource;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

/**
 * Normally you shouldn't need to call any of the methods in here.  It's barely "implemented" anyhow.<br>
 * <br>
 * These are needed to help manage properties.<br>
 * <br>
 * commonInsertLogic in PropertyCache needs this to be a DirectoryEntry<br>
 * PropertyCache.setPropertyGain needs <br>
 *   to grab the lock from an unlocked Null Resource, not lock it<br>
 *   to create a versionedPropertyCache<br>
 * MNP#PUT might need to delete and replace null and lock resources as it's building them up to
 *   reduce disk space<br>
 * <br>
 * However, a client shouldn't ever know about nulls, i.e. <br>
 * DirectoryEntry.find should return either File or Folder, but not Null<br>
 * and PropertyCache.setProperty should expand it (MNP#PUT) to a File<br>
 * and PropertyCache.setPropertyGain should expand it (MNP#LOCK) to a Lock<br>
 */
public class NullResource extends DirectoryEntry implements FileSystemNullResource{	


	//-------------------------------------------------------------------------------
	//-- constructors -------------------------------------------------------------------------
	//-------------------------------------------------------------------------------
	
	/**	Creates a null resource named p_name under the given parent entry.
	 */
	public static NullResource create(VirtualServer p_virtualServer, String p_parentEntryName,
	                                  String p_name, String p_ownerPrincipalID,
									  ContextImpl p_context)
		throws InvalidEntryNameException, StorageServerException, DuplicateEntryException,
			   EntryLockedException, EntryWriteException, EntryConditionsException,
			   NoSuchParentDirectoryException, InvalidRequestException {

		//quick sanity check on name
		if(!DirectoryEntry.isValidDirectoryEntryName(p_name))
			throw new InvalidEntryNameException(p_name, p_context);
		// Full name of the new entry, e.g. parent "/docs" and name "a.txt" give "/docs/a.txt"; the
		// name was validated above, the parent part was not.
		String l_dirEntName = p_parentEntryName + '/' + p_name;

		//do they already exist??
		DirectoryEntry l_dirEnt = find(p_virtualServer, l_dirEntName, false, p_context);
		if(l_dirEnt != null)
			throw new DuplicateEntryException(p_context);

		//check to make sure the parent exists
		DirectoryEntry l_parent = find(p_virtualServer, p_parentEntryName, true, p_context);
		// The parent must exist and must not be a File; only a folder can hold the null resource.
		if(l_parent == null)
			throw new NoSuchParentDirectoryException(p_context);

		//find returns File or Folder, so I don't have to check for Null
		if(l_parent instanceof File)
			throw new NoSuchParentDirectoryException(p_context);

		//are they allowed in the parent?
		l_parent.checkAllForWrite();

		// One timestamp and one user serve as both creation and modification values, so a new null
		// resource reads as never modified.
		Timestamp l_rightNow = ServletUtil.getGMT();
		// Principal IDs are resolved in the parent's docstore, so owner and user IDs match the
		// schema the row is written to.
		String l_schemaName = l_parent.getDocstoreName();

		//fix the owner for them.
		int l_ownerPrincipalID, l_user;
		// Both lookups can insert and commit a new internal principal ID, even if creation fails
		// later.
		try {
			l_ownerPrincipalID =
				PrincipalIDCache.getInternalPrincipalID(l_schemaName, p_ownerPrincipalID, p_context);
			l_user = PrincipalIDCache.getInternalPrincipalID(
								l_schemaName, p_context.getContextUser().getPrincipalID(), p_context);
		} catch(BridelinException l_xe) {
			throw new StorageServerException("NullResource:107", l_xe, p_context);
		}

		// With method 0 the parent's owner replaces the requested owner, though the requested
		// owner was still resolved above.
		if(0 == Parameters.getOwnerDeterminationMethod())
			l_ownerPrincipalID = l_parent.m_ownerPrincipalID;

		// inserting into the DB hasn't guaranteed the uniqueness of l_f_id, l_f_path_id
		// It's up to me to make sure they don't fail the primary key constraint
		int l_fileID, l_pathID;
		// Both IDs come from sequences before the insert; a failure here leaves nothing written.
		try {
			l_fileID = SequenceGenerator.getNextval("xyf_files");
			l_pathID = SequenceGenerator.getNextval("xyf_urls");
		} catch(InternalException l_ie) {
			throw new StorageServerException("NullResource:30", l_ie, p_context);
		}

		// Permissions are copied from the parent and the type code is "N", matching the
		// constructor.
		NullResource l_nullResource = (NullResource)internalPopulateDirectoryEntry(p_virtualServer, l_dirEntName,
				l_ownerPrincipalID, p_context, "N",
				l_fileID, l_parent.m_ID,
				"", "", l_parent.isRevisionable(),
				l_parent.m_ownerChildInheritDeleteable, l_parent.m_ownerChildInheritWriteable,
				l_parent.m_ownerChildInheritDeleteable, l_parent.m_ownerChildInheritWriteable,
				null,
				l_rightNow, l_user, l_rightNow, l_user, //ctc,cbu,mtc,mbu
				l_parent.m_userReadable, l_parent.m_userWriteable,
				l_parent.m_userDeleteable, l_parent.m_userPermissionable,
				l_parent.m_userChildInheritReadable, l_parent.m_userChildInheritWriteable,
				l_parent.m_userChildInheritDeleteable, l_parent.m_userChildInheritPermissionable,
				0L, -1L, //mincurserial, curserial
				false, false, true, false,
				1, l_parent.m_trashcanPath,
				l_parent.m_preMoveName, 1, false, 1,
				l_schemaName, 0, l_pathID);
		
		// The database insert comes before caching, so a failed insert never leaves a cache entry
		// behind.
		l_nullResource.commonInsertLogic(l_parent, false);
		
		p_context.putDirectoryEntryIntoCache(p_virtualServer, l_dirEntName, l_nullResource);

		//no logging

		return l_nullResource;
	}

	//-------------------------------------------------------------------------------
	//-- public methods -----------------------------------------------------------------------
	//-------------------------------------------------------------------------------

	// I prefer deleteNode, but the interface defines it as removeNullResource
	public void deleteNode(boolean p_force, boolean p_manageSize)
		throws EntryDeleteException, EntryLockedException, EntryConditionsException,
				StorageServerException, InvalidRequestException, VersionException {
		// Always passes "" as the trashcan path; p_manageSize is forwarded unchanged.
		deleteNodeRecurse(p_manageSize, "");
	}
	
	protected void deleteNodeRecurse(boolean p_manageSize, String p_trashcanPath)
		throws EntryDeleteException, EntryLockedException, EntryConditionsException,
				StorageServerException, InvalidRequestException, VersionException {

		// The delete permission is checked before the parent lookup, so a denied request touches
		// nothing.
		checkAllForDelete();

		DirectoryEntry l_parent = find(m_virtualServer, FileSystemUtil.getParentFullName(m_direntName), false, m_context);
		// A missing parent is an internal error, and a parent locked against this context blocks
		// removal.
		if(l_parent == null)
			throw new StorageServerException("File:110", m_context);
		else if(!m_context.isEntryUnlocked(l_parent))
			throw new EntryLockedException(l_parent.getVirtualServer(),l_parent.getName(), getContext());

		removeNullResource();
	}

	public long getTotalSize()
		throws StorageServerException {
		// Only this entry's own size is counted; nothing below it is added.
		return getEntrySize();
	}

	/**	@see DirectoryEntry#copyNode() DirectoryEntry.copyNode */
	public DirectoryEntry copyNode(int p_fromVersion, VirtualServer p_toVirtualServer,
								   String p_toParent, String p_toName, String p_toOwnerPrincipalID,
								   int p_depth, boolean p_overwrite, boolean p_trash)
		throws StorageServerException, DuplicateEntryException, EntryLockedException, EntryReadException,
				MoveCopyToSubdirectoryException, RecursiveDeleteException, QuotaExceededException,
				NoSuchParentDirectoryException, EntryConditionsException, InvalidEntryNameException {
		
		// Copying is always refused, reported as a read failure.
		throw new EntryReadException(m_virtualServer,m_direntName, m_context);
	}
	
	/**	@see DirectoryEntry#moveNode() DirectoryEntry.moveNode */
	public void moveNode(String p_toParent, String p_toName, boolean p_overwrite,
						 boolean p_trash, boolean p_manageSize)
		throws StorageServerException, DuplicateEntryException, EntryLockedException, EntryReadException,
				MoveCopyToSubdirectoryException, RecursiveDeleteException, QuotaExceededException,
				RecursiveMoveException, NoSuchParentDirectoryException, EntryConditionsException,
				InvalidEntryNameException, InvalidRequestException, VersionException {
		// aka rename
		try {
			// Not like it matters to the user, any other operations would delete and reconstruct
			// the null resource anyway!  i.e. move will always complain need because need to create
			// an unlock, and at one point, we discussed that the resource needs to disappear
			// at write time -- well, delete and recreate the null resource are now the same thing!
			deleteNode(true, p_manageSize);
		} catch(EntryDeleteException l_ede) {
			// A move deletes the resource instead of renaming it, so delete failures surface as
			// read failures.
			throw new EntryReadException(m_virtualServer,getName(), m_context);
		}
		
	}

	/**	@see DirectoryEntry#removeNullResource() DirectoryEntry.removeNullResource	*/
	public void removeNullResource()
		throws StorageServerException, InvalidRequestException, EntryConditionsException,
				VersionException, EntryLockedException {

		// Unlike deleteNode, this skips the delete permission and parent lock checks.
		commonDeleteLogic();
		
		//no logging
	}


	//-------------------------------------------------------------------------------
	//-- protected methods --------------------------------------------------------------------
	//-------------------------------------------------------------------------------
	
	protected NullResource(VirtualServer p_virtualServer, String p_direntName,
					  int p_ownerPrincipalID, Context p_context) {
		
	    commonConstructorLogic(p_virtualServer, p_direntName, p_ownerPrincipalID, p_context);
				  
		m_type = "N";

		// Created once per instance and never reassigned, so getVersionedProperties never returns
		// null.
		m_versionedProperties = new PropertyCache(this, 1);
	}
	
	/**	Returns the versioned property cache created along with this resource.
	*/
	protected PropertyCache getVersionedProperties() {
		return m_versionedProperties;
	}

	protected void removeNullResourceInGet(Context p_context)
		throws StorageServerException, InvalidRequestException, EntryConditionsException,
				VersionException, EntryLockedException {

		JDBCConnection l_dbcon = getConnection();

		// Deletes through this entry's own connection instead of the no-argument
		// commonDeleteLogic.
		commonDeleteLogic(l_dbcon);

	}
	
    private PropertyCache m_versionedProperties;

	//-------------------------------------------------------------------------------
	//-- static members -----------------------------------------------------------------------
	//-------------------------------------------------------------------------------

	private static final String RCSVersion = ClassVersionCache.addClass( "$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/NullResource.java,v 42.7 2004/07/29 19:15:33 jsmith Exp $");

}
