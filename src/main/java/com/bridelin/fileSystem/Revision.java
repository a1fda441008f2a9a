package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.events.FileSystemEntryReadEventImpl;
import com.bridelin.fileSystem.properties.PropertyCache;
import com.bridelin.fileSystem.sql.RevisionSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RevisionIllegalOperationException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

public class Revision {

    /**
     * Returns the principal ID of the principal that created this Revision.
     */
    public String getCreatedBy() throws StorageServerException, InvalidRequestException {
	if (m_createdBy == DEFAULT_INT) populateFromDB();
	try {
	    // The stored creator is an internal int and is mapped to a principal ID through the
	    // docstore's cache.
	    return PrincipalIDCache.getPrincipalID(m_file.getDocstoreName(), m_createdBy, m_file.getContext());
	} catch (InternalException l_ie) {
	    throw new StorageServerException("Revision:81", m_file.getContext());
	}
    }

    /**
     * Returns the version number of this Revision.
     * 
     * @return the version number of this Revision.  Returns 1 if this is the first Revision.
     * @throws com.bridelin.storageServer.api.StorageServerException if an unexpected error occurs.
     */
    public int getVersion() throws StorageServerException {
	// -1 is set only by the constructor for the latest revision. Loading replaces it with the
	// stored version number, so the number is read from the database at most once.
	if (m_version == -1) populateFromDB();
	return m_version;
    }

    /**
     * Returns the date this Revision was created.
     * 
     * @return the date this Revision was created.
     * @throws com.bridelin.storageServer.api.StorageServerException if an unexpected error occurs.
     */
    public Date getCreationDate() throws StorageServerException {
	if (m_creationDate == null) populateFromDB();
	return m_creationDate;
    }

    /**
     * Returns the date this Revision was created.
     * 
     * @return the date this Revision was created.
     * @throws com.bridelin.storageServer.api.StorageServerException if an unexpected error occurs.
     */
    public Timestamp getCreationTimestamp() throws StorageServerException {
	if (m_creationDate == null) populateFromDB();
	return m_creationDate;
    }

    /**
     * Gets the unique ID assigned this Revision.
     * 
     * @return the unique ID assigned this Revision.
     * @throws com.bridelin.storageServer.api.StorageServerException if an unexpected error occurs.
     */
    public int getFileVersionID() throws StorageServerException {
	if (m_fileVersionID == DEFAULT_INT) populateFromDB();
	return m_fileVersionID;
    }

    /**
     * Returns the size, in bytes, of this Revision.
     * 
     * @return the size, in bytes, of this Revision.
     * @throws com.bridelin.storageServer.api.StorageServerException if an unexpected error occurs.
     */
    public long getSize() throws StorageServerException {
	// Any missing binary object triggers a full row load. That load throws if the version no
	// longer exists.
	if (m_binaryObject == null) populateFromDB();
	return m_binaryObject.getSize();
    }
    /**
     * Returns the digest for this Revision.
     * 
     * @return the digest for this Revision.
     * @throws com.bridelin.storageServer.api.StorageServerException if an unexpected error occurs.
     */
    public String getDigest() throws StorageServerException, InvalidRequestException {
	if (m_binaryObject == null) populateFromDB();
	return m_binaryObject.getDigest();
    }

    /**
     * Used internally to determine how this Revision is stored.
     */
    public StorageLocation getStorageLocation() throws StorageServerException {
	if (m_binaryObject == null) populateFromDB();
	return m_binaryObject.getStorageLocation();
    }

    /**
     * Gets the storage name of the file containing binary data for this revision.
     *
     * @return The storage name used to store this data. <code>String</code>
     * @throws StorageServerException If an error occurs.
     */
    public String getStorageName() throws StorageServerException {
	if (m_binaryObject == null) populateFromDB();
	return m_binaryObject.getStorageName();
    }

    /**
     * Used internally to determine how this Revision is temporarily stored.
     */
    public StorageLocation getTemporaryStorageLocation() throws StorageServerException {
	if (m_binaryObject == null) populateFromDB();
	return m_binaryObject.getTemporaryStorageLocation();
    }

    /**
     * Gets the temp storage name of the file containing binary data for this revision.
     *
     * @return The temporary storage name used to store this data. <code>String</code>
     * @throws StorageServerException If an error occurs.
     */
    public String getTemporaryStorageName() throws StorageServerException {
	if (m_binaryObject == null) populateFromDB();
	return m_binaryObject.getTemporaryStorageName();
    } 

    

    /**
     * Returns the revisionID assigned to this Revision.
     * 
     * @return the revisionID assigned to this Revision.
     * @throws com.bridelin.storageServer.api.StorageServerException if an unexpected error occurs.
     */
    public String getRevisionID() throws StorageServerException, InvalidRequestException {
	if (m_revisionID == null) {
	    // The ID joins the fileVersionID and the docstore name; for example, 42 and "ds1" give
	    // "42.ds1". It is built once and cached.
	    m_revisionID = new StringBuffer().append(getFileVersionID()).append(".").append(m_file.getDocstoreName()).toString();
	}
	return m_revisionID; 
    }
  

     
    /** 
     * Writes the byte sequence for this Revision to the given stream.
     * 
     * @throws com.bridelin.storageServer.api.StorageServerException if an error occurs.
     */
    public void getBytes (OutputStream p_out, long p_startPosition, long p_length, boolean p_commit, boolean p_bandwidthUsed, boolean p_loadInToCache) throws StorageServerException {
	// Always logs the read.
	getBytes(p_out, p_startPosition, p_length, p_commit, p_bandwidthUsed, p_loadInToCache, true);
    }

    public void getBytes(OutputStream p_out, long p_startPosition, long p_length, boolean p_commit, boolean p_bandwidthUsed, boolean p_loadInToCache, boolean p_bLog) throws StorageServerException {
	if (m_binaryObject == null) populateFromDB();
	
	ContextImpl l_context=(ContextImpl)m_file.getContext();
	// The read event is recorded before any content is written. With p_bLog false, no event is
	// added and the flag is also passed on to the binary object.
	if (p_bLog) l_context.addEvent(new FileSystemEntryReadEventImpl(m_file,getVersion()),true);
	
	m_binaryObject.getBytes(p_out,p_startPosition,p_length,p_commit,p_bandwidthUsed,p_loadInToCache,p_bLog,l_context,m_file.getVirtualServer(),m_file.getName());
    }

    /**
     * Gets the hashcode of the fileVersionID.
     * @return the hashcode of the fileVersionID of this Revision object.
     */ 
    public int hashCode() {
	// hashCode never throws. If the ID cannot be loaded, the error is popped from the context and
	// 0 is returned.
	try {
	    return getFileVersionID();
	} catch (Exception l_ide) {
	    ((ContextImpl)m_file.getContext()).popException();
	    return 0;
	}
    }

    /**
     * Checks to see if this Revision object equals the passed in Revision object, based on fileVersionID.
     */ 
    public boolean equals(Object obj) {
	// Two revisions are equal when their fileVersionIDs match. A failure to load either ID gives
	// false.
	if (obj instanceof Revision) {
	    try {
		// Either side may trigger a database load here.
		return (((Revision)obj).getFileVersionID() == getFileVersionID());
	    } catch (Exception l_ide) {
		((ContextImpl)m_file.getContext()).popException();
		return false;
	    }
	} else {
	    return false;
	}
    }

    public File getFile() {
	return m_file;
    }

    /**
     * According to RFC 2616: An HTTP/1.1 server SHOULD send an ETag value in the response to any GET method for which it will also send an ETag header. The ETag value in response to a GET becomes a cache validator for that cached entity. 
     */
    public String getETag() throws StorageServerException {
    	// Wraps the value in double quotes, as an HTTP entity tag requires; for example, "42-7".
    	StringBuffer l_return = new StringBuffer("\"");
    	l_return.append(getETagValue());
    	l_return.append("\"");
    	return l_return.toString();
    }

    /**
     * According to RFC 2616 section 14.19:
     * Entity tags are used for comparing two or more entities from the same requested resource. 
     * @return the entity tag value, built from the file version ID and the blob ID.
     * @throws com.bridelin.storageServer.api.StorageServerException if an unexpected error occurs.
     */
    public String getETagValue() throws StorageServerException{
		StringBuffer l_return = new StringBuffer("");
		// The value changes when either the file version row or its blob changes. For example,
		// fileVersionID 42 with blob 7 gives 42-7.
		l_return.append(getFileVersionID());
		l_return.append("-");
		l_return.append(getBlobID());
		return l_return.toString();
    }

    /**
     * Gets the comment related to this Revision.  The getBytes() method gets the content of this Revision.
     * 
     * @return the comment related to this Revision.
     */
    public String getDeltaVComment() throws StorageServerException {
	// A revision built with all its fields still has m_populated false, so the first call here
	// reads the row again.
	if (!m_populated) populateFromDB();
	return m_strComments;
    }

    public int getBlobID() throws StorageServerException {
	if (m_binaryObject==null) populateFromDB();
	return m_binaryObject.getBlobID();
    }
    
    public BinaryObject copyBinaryObject(boolean p_sameDocStore, JDBCConnection p_toDBCon, JDBCConnection p_fromDBCon, Context p_context) throws StorageServerException {
        if (m_binaryObject==null) populateFromDB();
        return BinaryObject.copyBinaryObject(p_sameDocStore,p_toDBCon,p_fromDBCon,m_binaryObject,p_context);
    }
    
    public static Revision[] findAssociatedRevisions(int p_blobID, Context p_context, String p_docstoreName) throws InternalException {
	Revision[] l_revision;
	JDBCConnection l_dbcon = null;
	try {
	    l_dbcon = ((ContextImpl)p_context).getDBConnection(p_docstoreName);
	} catch (BridelinException p_xe) {
	    throw (p_xe instanceof InternalException) ? (InternalException)p_xe : new InternalException("Revision:281", p_xe); 
	}
	RevisionSql l_revisionSql = (RevisionSql)l_dbcon.sqlClassLookup(m_className);
	JDBCResultSet l_rset = null;
	Vector l_revisionVector = new Vector();
	try {
	    l_rset = l_revisionSql.getAssociatedFileVersions(p_blobID, l_dbcon);
	    while (l_rset.next()) {
		try {
		    // Column 1 is the entry ID and column 2 the version number. Any lookup failure aborts
		    // the whole call instead of skipping the row.
		    File l_file = (File)DirectoryEntry.find(p_docstoreName, l_rset.getInt(1), (ContextImpl)p_context); 
		    Revision l_rev = l_file.getRevision(l_rset.getInt(2));
		    l_revisionVector.addElement(l_rev);
		} catch (StorageServerException p_sse) {
		    throw new InternalException("Revision:297", p_sse);
		}
	    }
	    // With no matching rows the result is a zero-length array, never null.
	    l_revision = new Revision[l_revisionVector.size()];
	    l_revisionVector.copyInto(l_revision);
	} catch (BridelinException p_xe) {
	    throw (p_xe instanceof InternalException) ? (InternalException)p_xe : new InternalException("Revision:308", p_xe); 
	} finally {
	    // The result set is closed on both success and failure.
	    if (l_rset != null) l_rset.close();
	}
	return l_revision;
    }
    
    /**
     * Changes the comment related to the version for the file object.
     */ 
    public void changeComment(String p_comment) throws StorageServerException {
	JDBCConnection l_dbcon = m_file.getConnection();
	// The file row is locked before the comment is written. The in-memory comment changes only
	// after the update succeeds.
	m_file.lockDBRow(DirectoryEntry.DB_ROW_LOCK_DEPTH_0);
	try {
	    RevisionSql l_revSql = (RevisionSql)l_dbcon.sqlClassLookup(m_className);
	    l_revSql.setComment(l_dbcon,getFileVersionID(), p_comment);
	    m_strComments = p_comment;
	} catch (InternalException l_ie) {
	    throw new StorageServerException("Revision:310", l_ie, m_file.getContext());
	}

    }
    
    
    /**
     * Sets the blob id of this Revision's file version.
     */
    public void setBlobID(int p_blobID, JDBCConnection p_dbcon) throws InternalException, StorageServerException {
	RevisionSql l_revSql = (RevisionSql)p_dbcon.sqlClassLookup(m_className);
	l_revSql.setBlobID(p_dbcon, getFileVersionID(), p_blobID);
    }


    // protected section
    // constructors
    protected Revision (File p_file) {
	//NOTE: this is an artificial revision - use only for retrieving the latest revision, since its
	//content is artificial!
	m_file=p_file;
	// -1 marks "latest, not yet known". populateFromDB sends it to the query as the version, and
	// getVersion loads on this value.
	m_version=-1;
	// Properties are cached against the file's current latest version, taken when this object is
	// built.
	m_versionedProperties=new PropertyCache(p_file,p_file.getLatestFileVersion());
    }
    
    protected Revision (File p_file, int p_version) {
	//NOTE: this is an artificial revision, since its content is artificial!
	m_file=p_file;
	m_version=p_version;
	m_versionedProperties=new PropertyCache(p_file,p_version);
    }

    /**
     * Builds a fully known revision without a database read, except that m_populated stays false.
     */
    protected Revision (File p_file, int p_version, int p_versionID, int p_createdBy, Timestamp m_lastUpdatedDate, String p_strComments, BinaryObject p_binObj) {
	m_strComments = p_strComments;
	m_file = p_file;
	m_version = p_version;
	m_fileVersionID = p_versionID;
	m_createdBy = p_createdBy;
	m_creationDate = m_lastUpdatedDate;
	m_binaryObject = p_binObj;
	m_versionedProperties=new PropertyCache(p_file,p_version);
    }

    
    /**
     * Adds the first Revision of a file.
     */
    protected static Revision createInitialRevision(File p_file, BinaryObject p_binaryObj) throws StorageServerException, QuotaExceededException, EntryLockedException, EntryConditionsException, EntryWriteException, InvalidRequestException {
	// true forces version 1 whatever the file's history.
	return internalCreateRevision(p_file, p_binaryObj, true);
    }

    /**
     * copyRevision - returns a new revision with a new fileVersionID, version number and created date,
     * sharing a copy of this revision's binary object.
     *
     * @return the newly created Revision
     * @throws com.bridelin.storageServer.api.StorageServerException if an unexpected error occurs.
     */
    protected Revision copyRevision(int p_newVersion,
                                                                     int p_principalID)
	throws StorageServerException, InvalidRequestException {

	JDBCConnection l_dbcon=m_file.getConnection();
	Timestamp l_rightNow = ServletUtil.getGMT();
	int l_fileVersionID;
	RevisionSql l_revSql;
	try {
	    if (XSSLog.m_bFileSysEntryTrace) XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "Revision:599", "copy revision fileID = " + Integer.toString(m_file.m_ID));
	    l_revSql=(RevisionSql)l_dbcon.sqlClassLookup(m_className);

	    //make sure the revision is filled in first so that the binary object is available
	    if (!m_populated) populateFromDB();

	    l_fileVersionID = SequenceGenerator.getNextval("xyf_file_versions");
	    // true marks a copy within the same docstore, using the same connection for both sides.
	    BinaryObject l_newBinaryObject = BinaryObject.copyBinaryObject(true,l_dbcon,l_dbcon,m_binaryObject,m_file.getContext());
	    l_revSql.createRevision(l_dbcon,m_file.getID(),p_newVersion,l_fileVersionID,p_principalID,l_newBinaryObject.getBlobID(),l_rightNow);

	    // The new revision carries this revision's comment but gets its own fileVersionID, creator
	    // and current GMT date.
	    return new Revision(m_file,p_newVersion,l_fileVersionID,p_principalID,l_rightNow, m_strComments, l_newBinaryObject);
	} catch (BridelinException l_xe) {
	    throw (l_xe instanceof StorageServerException) ? (StorageServerException)l_xe : new StorageServerException("Revision:587", l_xe, m_file.getContext());
	}
    }

    protected static boolean isRevisionValid(File p_file,int p_version) throws StorageServerException {
	boolean l_bSuccess=false;
	JDBCConnection l_dbcon = p_file.getConnection();
	try {
	    RevisionSql l_revSql = (RevisionSql)l_dbcon.sqlClassLookup(m_className);
	    l_bSuccess = l_revSql.isRevisionValid(l_dbcon, p_file.m_ID, p_version);
	} catch (InternalException l_ie) {
	    throw new StorageServerException("Revision:592", l_ie, p_file.getContext());
	}
	return l_bSuccess;
    }

    /** Take the result of a prepared statement and stuff the contents into
     * an array of integers
     * @param p_rset result of a previous prepared query statement
     * @return integer array with the file version ids
     */
    private static int[] processVersionIDResults( JDBCResultSet p_rset ) throws InternalException {
	int ii = 0;
	// Initial capacity of 5 slots
	Vector l_versions = new Vector(5);

	// A null result set gives an empty array rather than an error.
	if (p_rset == null) return new int[0];

	while(p_rset.next()) {
	    // Non-positive IDs are dropped and the query order is kept; for example, rows 5, 0, 3 give
	    // [5, 3].
	    if (p_rset.getInt(1) > 0) l_versions.add(new Integer(p_rset.getInt(1)));
	}
	int[] l_VersionIDs = new int[ l_versions.size() ];
	for(int i = 0 ; i < l_versions.size(); i++) {
	    l_VersionIDs[i] = ((Integer) l_versions.get(i)).intValue();
	}

	return l_VersionIDs;
    }

    /** 
     * getVersionIDs - This method retrieves the file version IDs for this directory entry.
     * 
     * @return array containing version numbers of all versions associated with this file.
     *         Note: versionIDs array may contain holes left by deleted versions.
     *
     * @throws com.bridelin.storageServer.api.StorageServerException if an unexpected error occurs.
     */
    public static int[] getVersionIDs(File p_file) throws StorageServerException {
	JDBCResultSet l_rset = null;
	JDBCConnection l_dbcon = p_file.getConnection();
	try {
	    try {
		RevisionSql l_revSql = (RevisionSql)l_dbcon.sqlClassLookup(m_className);
		l_rset = l_revSql.getVersionIDs(l_dbcon, p_file.getID());
		// A failure to close is also reported. Every inner error reaches the caller wrapped twice,
		// first as Revision:624 and then as Revision:594.
		return processVersionIDResults(l_rset);
	    } catch (Exception l_e2) {
		throw new StorageServerException("Revision:624", l_e2, p_file.getContext());
	    } finally {
		try {
		    if (l_rset!=null) l_rset.close();
		} catch (Exception l_e) {
		    throw new StorageServerException("Revision:624", l_e, p_file.getContext());
		}
	    }
	} catch (Exception l_ie) {
	    throw new StorageServerException("Revision:594", l_ie, p_file.getContext());
	}
    }

    
    /**
     * Delete a file revision
     */
    protected static boolean deleteRevision(File p_file, int p_version) throws StorageServerException, RevisionIllegalOperationException, InvalidRequestException {
	
	boolean l_bSuccess=false;
	int l_iNewRevision = -1;

	//create the revision object first, so we can get the revision size before we delete the revision
	Revision l_removeRevision = p_file.getRevision(p_version);
	// The size is read before the row is deleted, because it is needed afterwards to give the
	// quota back.
	long l_revisionSize = l_removeRevision.getSize();

	// Only deleting the latest version, or any version of a file checked out in place, needs the
	// version list; other versions are deleted directly.
	if ((p_file.getLatestFileVersion()==p_version) || p_file.isCheckedOutInPlace()) {
	    int[] l_iVersionIDs = getVersionIDs(p_file);
	    if (p_file.getLatestFileVersion()==p_version) {
		// A file must keep at least one revision, so deleting the latest needs at least two
		// entries in the list.
		if (l_iVersionIDs.length < 2) throw new RevisionIllegalOperationException("Revision:695 can't delete last Revision on a file.",p_file.getContext());
		// Index 1 is taken as the version that becomes latest, so this depends on the order in
		// which getVersionIDs returns rows. The file size is then reset from that revision.
		l_iNewRevision = l_iVersionIDs[1];
		p_file.changeLatestVersion(l_iNewRevision);
		long l_fileSize = p_file.getLatestRevision().getSize();
		p_file.changeFileSize(l_fileSize);
	    }
	    //a checked out in place file keeps a record of its original version, which must not be deleted
	    else if (p_file.isCheckedOutInPlace() && l_iVersionIDs[1]==p_version) {
		throw new RevisionIllegalOperationException("Revision:702: can't delete checked-out-in-place version " + p_version, p_file.getContext());
	    }
	}

	String l_strDocstoreName = p_file.getDocstoreName();
	JDBCConnection l_dbcon = p_file.getConnection();
	p_file.lockDBRow(DirectoryEntry.DB_ROW_LOCK_DEPTH_0);
	try {
	    RevisionSql l_revSql = (RevisionSql)l_dbcon.sqlClassLookup(m_className);
            l_bSuccess = l_revSql.deleteRevision(l_dbcon,
                ServletUtil.getGMT(), // now
                PrincipalIDCache.getInternalPrincipalID(l_dbcon.getPoolID(),p_file.getContext().getContextUser().getPrincipalID(),p_file.getContext()),  // modified by
                p_file.m_ID,  // parent ID
                p_version, // version to delete
                p_file.m_direntName,  // original file name
                ((VirtualServerImpl)p_file.m_virtualServer).getID()); // virtualServer
	} catch (BridelinException l_xe) {
	  throw (l_xe instanceof StorageServerException) ? (StorageServerException)l_xe : new StorageServerException("Revision:684", l_xe, p_file.getContext());
        }
	
	try {
		// Quota is released by a negative allocation of the removed revision's size. Because the
		// amount only shrinks usage, a quota error here is reported as an unexpected server error.
		p_file.allocateQuota(-l_revisionSize,null);
	} catch (QuotaExceededException l_qee) {
		throw new StorageServerException("Revision.java:537 - quota exception when decrementing size", l_qee, p_file.getContext());
	}
	

	if (XSSLog.m_bFileSysEntryTrace) XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "Revision:765", "Deleted revisions " + p_file.m_ID);    
	return l_bSuccess;
    }

    /**
     * Delete all Revisions for this file
     */
    protected static void deleteRevisions(File p_file) throws StorageServerException, InvalidRequestException {
	String l_strDocstoreName = p_file.getDocstoreName();
	JDBCConnection l_dbcon = p_file.getConnection();
	p_file.lockDBRow(DirectoryEntry.DB_ROW_LOCK_DEPTH_0);
	try {
	    RevisionSql l_revSql = (RevisionSql)l_dbcon.sqlClassLookup(m_className);
	    String l_name;
	    // If the file is being moved, its pre-move name is used so the deleted records keep the
	    // name it had before the move. An empty pre-move name counts as unset.
	    if (p_file.m_preMoveName!=null && !p_file.m_preMoveName.equals("")) l_name=p_file.m_preMoveName;
	    else l_name=p_file.m_direntName;
	    try {
                l_revSql.deleteRevisions(l_dbcon, 
                    ServletUtil.getGMT(), // now
                    PrincipalIDCache.getInternalPrincipalID(l_dbcon.getPoolID(),p_file.getContext().getContextUser().getPrincipalID(),p_file.getContext()), // modified by
                    p_file.m_ID, // parent ID
                    l_name, // original name of the file
                    ((VirtualServerImpl)p_file.m_virtualServer).getID()); //virtualServer
	  } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException) throw (StorageServerException)l_xe;
            // InternalException is rethrown so the outer handler wraps it with its own code.
            if (l_xe instanceof InternalException) throw (InternalException)l_xe;
            throw new StorageServerException("Revision:722", l_xe, p_file.getContext());
	  }
	} catch (InternalException l_ie) {
	    throw new StorageServerException("Revision:160", l_ie, p_file.getContext());
	}
	if (XSSLog.m_bFileSysEntryTrace) XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "Revision:807", "Deleted revisions " + p_file.m_ID);
    }

    protected void changeCreationDate(Timestamp p_creationDate) throws StorageServerException, InvalidRequestException {
        // Loading first sets m_populated, so a later full load cannot overwrite the new date with
        // the stored one.
        if (!m_populated) populateFromDB();
        m_creationDate = p_creationDate;
        internalSetCreationDate(p_creationDate);
    }

    protected void changeCreatedBy(int p_createdBy) throws StorageServerException {
        // Loading first sets m_populated, so a later full load cannot overwrite the new creator
        // with the stored one.
        if (!m_populated) populateFromDB();
        m_createdBy = p_createdBy;
        internalSetCreatedBy(p_createdBy);
    }
    
    protected void populate(int p_fileVersionID, Timestamp p_creationDate, int p_createdBy, int p_version, int p_blobID, long p_size, DBBinaryObjectStorage p_blob, int p_storageState, Timestamp p_storageDate, int p_storageLocation, String p_storageName, int p_tempStorageLocation, String p_tempStorageName, String p_digest, String p_strComments, int p_refCount, String p_state, Timestamp p_recoverDate, StorageFilter p_filter) throws InternalException {
        m_fileVersionID = p_fileVersionID;
        m_creationDate = p_creationDate;
        m_createdBy = p_createdBy;
        m_version = p_version;
        m_populated = true;
        m_strComments = p_strComments;

        // populate always sets m_populated and builds a fresh binary object from the blob columns,
        // replacing any cached one.
        m_binaryObject = new BinaryObject(p_blobID, p_refCount, p_size, p_state, p_storageState, p_storageDate, p_digest, p_storageLocation, p_storageName, p_tempStorageLocation, p_tempStorageName, p_blob, p_recoverDate,p_filter);

    }

    protected void overlayRevision(File p_file, BinaryObject p_binaryObject) throws StorageServerException, QuotaExceededException, EntryLockedException, EntryConditionsException, EntryWriteException, InvalidRequestException {    
        JDBCConnection l_dbcon = p_file.getConnection();
        p_file.lockDBRow(DirectoryEntry.DB_ROW_LOCK_DEPTH_0);
        RevisionSql l_revSql;
        try {
            int l_principalID = PrincipalIDCache.getInternalPrincipalID(l_dbcon.getPoolID(),p_file.getContext().getContextUser().getPrincipalID(),p_file.getContext());
        
            if (XSSLog.m_bFileSysEntryTrace) XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "Revision:862", "overlay revision fileID = " + Integer.toString(p_file.m_ID));
            l_revSql=(RevisionSql)l_dbcon.sqlClassLookup(m_className);
            // Write conditions are checked before the row changes, so a lock or condition failure
            // leaves the old blob in place.
            p_file.checkAllForWrite();
            // Both the new and the old blob IDs are passed so the existing file version row can be
            // pointed at the new blob. The cached binary object is swapped only after that
            // succeeds.
            l_revSql.overlayRevision(l_dbcon,getFileVersionID(), l_principalID,p_binaryObject.getStorageDate(),p_binaryObject.getBlobID(),getBlobID());
            m_binaryObject=p_binaryObject;
        } catch (BridelinException l_xe) {
            // Lock, condition and quota errors keep their own types. Anything else becomes a
            // server error.
            if (l_xe instanceof StorageServerException) throw (StorageServerException)l_xe;
            if (l_xe instanceof EntryLockedException) throw (EntryLockedException)l_xe;
            if (l_xe instanceof EntryConditionsException) throw (EntryConditionsException)l_xe;
            if (l_xe instanceof QuotaExceededException) throw (QuotaExceededException)l_xe;
            throw new StorageServerException("Revision:889", l_xe, p_file.getContext());
        }
    }

    protected void update(File p_file, int p_oldVer, int p_newVer) throws StorageServerException, QuotaExceededException, EntryLockedException, EntryConditionsException, EntryWriteException, InvalidRequestException {    
        JDBCConnection l_dbcon = p_file.getConnection();
        p_file.lockDBRow(DirectoryEntry.DB_ROW_LOCK_DEPTH_0);
        RevisionSql l_revSql;
        try {
            if (XSSLog.m_bFileSysEntryTrace) XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "Revision:862", "update revision fileID = " + Integer.toString(p_file.m_ID));
            l_revSql=(RevisionSql)l_dbcon.sqlClassLookup(m_className);
            p_file.checkAllForWrite();
            // Renumbers the file's version from p_oldVer to p_newVer in the database after the
            // write checks pass.
            l_revSql.update(l_dbcon,p_file.getID(),p_oldVer,p_newVer);
        } catch (InternalException l_ie) {
            throw new StorageServerException("Revision:889", l_ie, p_file.getContext());
        }
    }

    
    protected static Revision duplicateInNewDocstore(File p_toFile, Revision p_fromRevision) throws StorageServerException, InvalidRequestException {
        Revision l_toRevision = null;
        p_toFile.lockDBRow(DirectoryEntry.DB_ROW_LOCK_DEPTH_0);
        Timestamp l_rightNow = ServletUtil.getGMT();
        // Loads the source fully so its binary object, comment and creator are present before
        // copying.
        p_fromRevision.populateFromDB();
        try {
            JDBCConnection l_toStore = p_toFile.getConnection();
            // The creator is mapped to an internal ID of the target docstore, since internal IDs
            // belong to one docstore.
            int l_creator = PrincipalIDCache.getInternalPrincipalID(p_toFile.getDocstoreName(),p_fromRevision.getCreatedBy(),p_fromRevision.m_file.m_context);
            RevisionSql l_revSqlTo = (RevisionSql) l_toStore.sqlClassLookup(m_className);
            // false marks a copy between docstores, reading from the source connection and writing
            // to the target.
            BinaryObject l_newBinaryObject = BinaryObject.copyBinaryObject(false,l_toStore,p_fromRevision.getFile().getConnection(),p_fromRevision.m_binaryObject,p_toFile.getContext());
            int l_fileVersionID = SequenceGenerator.getNextval("xyf_file_versions");
            // The version number is kept, while the fileVersionID and creation date are new.
            l_revSqlTo.createRevision(l_toStore,p_toFile.getID(), p_fromRevision.getVersion(), l_fileVersionID, l_creator, l_newBinaryObject.getBlobID(), l_rightNow);
            l_toRevision = new Revision(p_toFile, p_fromRevision.getVersion(), l_fileVersionID, l_creator, l_rightNow, p_fromRevision.m_strComments, l_newBinaryObject);
        } catch (InternalException l_ie) {
            throw new StorageServerException("Revision:1040", l_ie, p_fromRevision.getFile().getContext());
        }
    return l_toRevision;
    }
    
    protected PropertyCache getVersionedProperies() {
	return m_versionedProperties;
    }
    
    // private section

    private static Revision internalCreateRevision(File p_file, BinaryObject p_binaryObject, boolean p_isNew) throws StorageServerException, QuotaExceededException, EntryLockedException, EntryConditionsException, EntryWriteException, InvalidRequestException {    
	JDBCConnection l_dbcon = p_file.getConnection();
	int l_version=1;
	// The file row is locked before the highest version is read and the new row is written.
	p_file.lockDBRow(DirectoryEntry.DB_ROW_LOCK_DEPTH_0);
	RevisionSql l_revSql;
	try {

            int l_principalID = PrincipalIDCache.getInternalPrincipalID(l_dbcon.getPoolID(),p_file.getContext().getContextUser().getPrincipalID(),p_file.getContext());
	    
	    if (XSSLog.m_bFileSysEntryTrace) XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "Revision:130", "add revision fileID = " + Integer.toString(p_file.m_ID));
	    l_revSql=(RevisionSql)l_dbcon.sqlClassLookup(m_className);


	    // A new file, or one that is not revisionable, always gets version 1. Otherwise the next
	    // number is the highest plus one; for example, highest 4 gives 5.
	    if (p_file.isRevisionable() && !p_isNew){
            l_version = p_file.getHighestVersion() + 1;
        }
	    
	    int l_fileVersionID = SequenceGenerator.getNextval("xyf_file_versions");
	    // The creation date of the revision is the storage date of its binary object, not the
	    // current time.
	    l_revSql.createRevision(l_dbcon,p_file.m_ID, l_version, l_fileVersionID, l_principalID, p_binaryObject.getBlobID(), p_binaryObject.getStorageDate());
	    // The file's latest version and size follow the new revision, so later reads of the file
	    // see this content.
	    p_file.changeLatestVersion(l_version);
	    p_file.changeFileSize(p_binaryObject.getSize());
	    
	    return new Revision(p_file, l_version, l_fileVersionID, l_principalID, p_binaryObject.getStorageDate(), "", p_binaryObject);

	} catch (BridelinException l_xe) {
	    // Lock, condition and quota errors keep their own types so callers can tell them apart.
	    // Anything else becomes a server error.
	    if (l_xe instanceof StorageServerException) throw (StorageServerException)l_xe;
	    if (l_xe instanceof EntryLockedException) throw (EntryLockedException)l_xe;
	    if (l_xe instanceof EntryConditionsException) throw (EntryConditionsException)l_xe;
	    if (l_xe instanceof QuotaExceededException) throw (QuotaExceededException)l_xe;
	    throw new StorageServerException("Revision:976", l_xe, p_file.getContext());
	}
    }

    private void populateFromDB() throws StorageServerException {
	try {
	    JDBCConnection l_dbcon = m_file.getConnection();
	    RevisionSql l_revSql = (RevisionSql)l_dbcon.sqlClassLookup(m_className);
	    JDBCResultSet l_rset = null;
	    try {
		// The row is found by file ID and version number, not by fileVersionID.
		l_rset = l_revSql.populateFromDB(l_dbcon,m_file.getID(), m_version); 
		StorageFilter l_filter = JDBCConnectionPool.getJDBCConnectionPool(m_file.getDocstoreName()).getPoolParameters().getStorageFilter();
		if (l_rset.next()) {
		    // Columns 1 to 18 map in order onto the populate parameters. The storage filter comes
		    // from the docstore's connection pool, not from the row.
		    populate(l_rset.getInt(1), l_rset.getTimestamp(2), l_rset.getInt(3), l_rset.getInt(4), l_rset.getInt(5), l_rset.getLong(6), l_rset.getDBBinaryObjectStorage(7), l_rset.getInt(8), l_rset.getTimestamp(9), l_rset.getInt(10), l_rset.getString(11), l_rset.getInt(12), l_rset.getString(13), l_rset.getString(14), l_rset.getUTF8String(15), l_rset.getInt(16), l_rset.getString(17), l_rset.getTimestamp(18),l_filter);
		} else {
		    // No matching row is an error, reported with the version and file so a missing version
		    // can be traced.
		    throw new StorageServerException("Revision:1172 - Empty rset - could not find version " + m_version + " for file " + m_file.getName() + " with id " + m_file.getID(),m_file.getContext());
		}
	    } finally {
		// The result set is closed whether populate succeeds or throws.
		if (l_rset != null) l_rset.close();
	    }
	} catch (InternalException l_ie) {
	    throw new StorageServerException("Revision:230", l_ie, m_file.getContext());
	}
    }

    private void internalSetCreationDate(Timestamp p_creationDate) throws StorageServerException, InvalidRequestException {
        JDBCConnection l_dbcon = m_file.getConnection();
        m_file.lockDBRow(DirectoryEntry.DB_ROW_LOCK_DEPTH_0);
        try {
            RevisionSql l_revSql = (RevisionSql)l_dbcon.sqlClassLookup(m_className);
            l_revSql.setCreationDate(l_dbcon,getFileVersionID(),p_creationDate);
        } catch (InternalException l_ie) {
            throw new StorageServerException("Revision:1170", l_ie, m_file.getContext());
        }
    }

    private void internalSetCreatedBy(int p_createdBy) throws StorageServerException {
        JDBCConnection l_dbcon = m_file.getConnection();
        m_file.lockDBRow(DirectoryEntry.DB_ROW_LOCK_DEPTH_0);
        try {
            RevisionSql l_revSql = (RevisionSql)l_dbcon.sqlClassLookup(m_className);
            l_revSql.setCreatedBy(l_dbcon,getFileVersionID(),p_createdBy);
        } catch (Exception l_ie) {
	  throw new StorageServerException("Revision:1202", l_ie, m_file.getContext());
        }
    }

    /**
     * member variables
     */
    private File m_file;
    String m_strComments=null;
    private int m_fileVersionID=DEFAULT_INT;
    private Timestamp m_creationDate;
    private int m_createdBy=DEFAULT_INT;
    private int m_version=DEFAULT_INT;
    private BinaryObject m_binaryObject=null;
    private boolean m_populated=false;
    private String m_revisionID=null;

    private PropertyCache m_versionedProperties; 

    /**
     * Marks int fields that have not been loaded yet. Getters compare against it to decide whether
     * to read the row.
     */
    private static final int DEFAULT_INT=-99;

    public static final String m_className = "com.bridelin.fileSystem.Revision";
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/Revision.java,v 42.24 2005/03/10 16:32:51 devuser Exp $");
}

// @end Revision.java
