package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableBoolean;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.events.FileSystemBandwidthEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryChangedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryLoggingDisabledEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryLoggingEnabledEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyChangedEventImpl;
import com.bridelin.fileSystem.logger.AccessLogger;
import com.bridelin.fileSystem.properties.DeadProperty;
import com.bridelin.fileSystem.properties.DeadPropertyDefinition;
import com.bridelin.fileSystem.properties.PropertyCache;
import com.bridelin.fileSystem.properties.PropertyInheritor;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.fileSystem.sql.FileSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.BandwidthExceededException;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryOwnerException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.LogEntry;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.api.RevisionIllegalOperationException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.permissions.AccessControlEntryImpl;
import com.bridelin.storageServer.permissions.TicketImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyInvalidException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager2;
import com.bridelin.util.IntEnumeration;
import com.bridelin.util.IntHashtable;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.properties.AccessLoggingProperty;
import com.bridelin.webdav.properties.BooleanProperty;
import com.bridelin.webdav.properties.VersioningProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * A file is an unformatted stream of bytes, contained as an entry in the storage server's file system.
 * </p>
 *
 * <p>Each File object keeps its own version pointer. Until setFileVersionTarget is called,
 * the version-specific methods use the latest version. deleteFileVersion deletes the targeted
 * version and moves the pointer back to the latest version.</p>
 *
 * @see com.bridelin.storageServer.api.FileSystemFile
 */

public class File extends DirectoryEntry implements FileSystemFile
{
	// constants for use with deltaV internals. (a working resource is deltaV terminology)
	public static final int DEFAULT_VERSION = -1;
	/**
	 * Like DEFAULT_VERSION, this is negative, so it never collides with a stored version number.
	 * Those start at 1 for a new file.
	 */
	public static final int WORKING_VERSION = -10;


	/**
	 * This is called before content is read. A ticket that fails validation stops the read, and
	 * every failure reaches the caller as a StorageServerException.
	 */
	public void useReadTicketIfNecessary() throws StorageServerException {

		// if a read ticket was used, tell it that it is being used, which makes it validate itself.
		TicketImpl l_ticket = (TicketImpl) m_ticketUsedForRead;
		if ( l_ticket != null ) {
			try {
				l_ticket.useTicket();
			} catch ( BridelinException p_xe ) {
				// A StorageServerException is rethrown as it is, keeping its subtype.
				if ( p_xe instanceof StorageServerException ) {
					throw (StorageServerException)p_xe;
				} else {
					throw new StorageServerException("File:109",p_xe,getContext());
				}
			}
		}
	}

	public void setFileContentType(String p_contentType) throws StorageServerException, EntryPermissionDeniedException, InvalidRequestException {
		checkAllForWrite(); // might throw permission denied

		changeContentType(p_contentType);

	}
	public String getFileContentType() throws StorageServerException
	{
		return m_contentType;
	}

	/**
	 * For example, "text/html; charset=UTF-8" gives "text/html". A null content type gives "".
	 */
	public String getFileMimeType() throws StorageServerException {
		if ( m_contentType == null ) {
			return "";
		}

		// return 'mime type' part of content-type (exclude charset attribute)
		int charsetIndex = m_contentType.indexOf(";");
		return ( charsetIndex == -1 ? m_contentType : m_contentType.substring(0,charsetIndex) );
	}

	/**
	 * For example, "text/html; charset=UTF-8" gives "charset=UTF-8". The lowercase copy is only
	 * used to find the position.
	 */
	public String getFileCharset() throws StorageServerException {
		if ( m_contentType == null ) {
			return "";
		}
		int l_charsetIndex = m_contentType.toLowerCase().indexOf("charset");
		return ( l_charsetIndex == -1 ? "" : m_contentType.substring(l_charsetIndex) );
	}

	public void setFileContentLanguage(String p_contentLanguage) throws StorageServerException, EntryPermissionDeniedException, InvalidRequestException {
		checkAllForWrite(); // might throw permission denied

		changeContentLanguage(p_contentLanguage);

	}

	public String getFileContentLanguage() throws StorageServerException
	{
		return m_contentLanguage;
	}

	public boolean isLogging()
	{
		return m_logging;
	}

	public void setFileLogging(boolean p_logging) throws StorageServerException, EntryPermissionDeniedException,
		InvalidRequestException {
		// Changing logging needs permission-change rights, not just write rights.
		checkAllForPermissionChangeOperation();
		changeLogging(p_logging);

	}

	/**
	 * A missing value is logged and read as false, so this can be used in conditions without a
	 * throws clause.
	 */
	public boolean isRevisionable() {
		try {
			return m_isVersioned.getValue();
		} catch (NoValueException l_nve) {
			XSSLog.logException(XSSLog.FILE_SYS_ENTRY_ERROR, "File:207", l_nve);
			return false;
		}
	}

	public void setFileRevisionable(boolean p_revisionable) throws StorageServerException, EntryPermissionDeniedException, InvalidRequestException {
		// If you are setting this to the current value, no permission required.
		if ( p_revisionable == isRevisionable() ) {
			return;
		}
		checkAllForPermissionChangeOperation();

		// The entry is locked and marked before the flag and the revisions change.
		lockAndMarkForChange(true);

		// an outstanding checkout is removed first
		if ( isCheckedOut() ) {

			try {
				unCheckOut();
			} catch ( VersionException l_ve) {
				throw new StorageServerException("File:233 Error uncheckingout old resource.",l_ve, m_context);
			} catch ( RevisionIllegalOperationException l_rioe) {
				throw new StorageServerException("File:236 Error uncheckingout old resource.",l_rioe, m_context);
			}
		}

		m_isVersioned.setValue(p_revisionable);

		// If this is being set to false, then delete all but the latest version.
		if ( ! p_revisionable  ) {
			// Versions 1 through highest are visited and only the latest is kept. For example,
			// with highest 5 and latest 3, versions 1, 2, 4 and 5 are deleted.
			for ( int i = 1; i < getHighestVersion()+1; i++ ) {
				if ( i != getLatestFileVersion() ) {
					try {
						Revision.deleteRevision( this, i ); // i is the version.
						// Also remove this version from our in-memory index
						m_revisions.remove(i);
					} catch (RevisionIllegalOperationException l_rioe) {
						throw new StorageServerException("File:171 Error Deleting old revisions.", l_rioe, m_context);
					}
				}
			}
			clearCheckoutFlags();	// checkout flags are meaningless once the file is not revisionable
		}


		// Fire event about this property change
		FileSystemEntryPropertyChangedEventImpl l_event = new FileSystemEntryPropertyChangedEventImpl(this,
			VersioningProperty.VERSIONING.getPropertyID(),
			(p_revisionable ? "1" : "0"));
		// The event is added after the flag and the revisions have changed, with "1" or "0" as its
		// value.
		m_context.addEvent(l_event, true);
	}

	// this sets this objects version pointer to point to a different version than the default latest version.
	public void setFileVersionTarget(int p_version) throws StorageServerException, RevisionNotFoundException, InvalidRequestException {
		// Only this object's pointer changes; other File instances for the same entry keep their
		// own.
		if (isVersionValid(p_version)) {
			m_thisVersion.setValue(p_version);
		} else {
			throw new RevisionNotFoundException("File:283 Version "+p_version+" not found on file "+getName(), m_context);
		}
	}

	/**
	 * Sets the version target for this file instance to the working revision (i.e., the checkout).
	 * @throws RevisionNotFoundException if not a checked-out working revision
	 */
	public void setFileVersionTargetToWorking() throws RevisionNotFoundException, StorageServerException, InvalidRequestException {

		// confirm that the file is checked out and is a working revision
		if (isCheckedOutWorking()) {
			// The working checkout was confirmed above, so isVersionValid accepts WORKING_VERSION
			// here.
			setFileVersionTarget(WORKING_VERSION);
		} else {
			throw new RevisionNotFoundException("File:295 "+getName()+" is not checked out working, so working version not found.", m_context);
		}

	}

	public int[] getFileVersionIDs() throws StorageServerException
	{
		return Revision.getVersionIDs(this);
	}

	// this returns the objects version pointer or version target.
	public int getFileVersion() throws StorageServerException {
		// DEFAULT_VERSION resolves to the latest at each call, so the pointer follows later
		// check-ins until it is set to a fixed version.
		if ( m_thisVersion.valueEquals(DEFAULT_VERSION ) ) {
			return getLatestFileVersion();
		} else {
			int l_version = -1;
			try {
				l_version = m_thisVersion.getValue();
			} catch ( NoValueException l_nve ) {
				throw new StorageServerException("Error Getting File Version",l_nve, m_context);
			}
			return l_version;
		}
	}

	/**
	 * This scans every number from 0 to the latest with one validity check each. The working
	 * version and numbers above the latest are never listed.
	 */
	public int[] getFileVersions() throws StorageServerException
	{
		// returns the valid version numbers from 0 up to the latest version
		Vector l_versions = new Vector();
		for ( int i = 0; i < getLatestFileVersion()+1; i++ ) {
			if ( isVersionValid(i) ) {
				l_versions.add( new Integer(i) );
			}
		}
		int[] l_versionArray = new int[l_versions.size()];
		for ( int i = 0; i < l_versions.size(); i++ ) {
			l_versionArray[i] = ((Integer)l_versions.get(i)).intValue();
		}
		return l_versionArray;
	}

	public int getFileVersionID() throws StorageServerException
	{
		return getRevision(getFileVersion()).getFileVersionID();
	}

	// deletes the targeted version and then puts the target back to the latest.
	public void deleteFileVersion() throws StorageServerException, EntryDeleteException,
	RevisionIllegalOperationException, InvalidRequestException, EntryConditionsException, EntryLockedException {
		// Delete permission is checked before the revisionable check, so a caller without rights
		// gets the permission error first.
		checkAllForDelete();
		if ( !isRevisionable() ) {
			throw new RevisionIllegalOperationException("File:320 can't call deleteFileVersion on a non-revisionable file",m_context);
		}

		// deleting the working resource also ends the checkout
		if (m_thisVersion.valueEquals(WORKING_VERSION)) {
			internalunCheckOut();
		}

		try {
			Revision.deleteRevision( this, m_thisVersion.getValue() );
			// Also remove this version from our in-memory index
			m_revisions.remove(m_thisVersion.getValue());
		} catch ( NoValueException l_nve) {
			throw new StorageServerException("File:315",l_nve, m_context);
		}
		// set the version back to latest since we just killed this version.
		try {
			// DEFAULT_VERSION is always valid, so this reset is not expected to throw. It is still
			// wrapped to satisfy the signature.
			setFileVersionTarget(DEFAULT_VERSION);
		} catch ( RevisionNotFoundException l_rnfe) {
			throw new StorageServerException("File:343",l_rnfe, m_context);
		}
	}

	public String getFileRevisionID() throws StorageServerException, InvalidRequestException
	{
		return getRevision(getFileVersion()).getRevisionID();
	}

	public Timestamp getFileVersionCreationTimestamp() throws StorageServerException, InvalidRequestException
	{
		return getRevision(getFileVersion()).getCreationTimestamp();
	}

	// Revision stuff
	public String getFileVersionCreatedBy() throws StorageServerException, InvalidRequestException
	{
		return getRevision(getFileVersion()).getCreatedBy();
	}

	/**
	 * The principal is mapped to an internal ID in this entry's connection pool before it is
	 * stored on the targeted revision.
	 */
	public void changeFileVersionCreatedBy(String p_principal) throws InternalException, StorageServerException, InvalidRequestException
	{
		// get the database connection for the document store that this entry lives in
		JDBCConnection l_dbcon = getConnection();

		// get the internal id for the principal that we're going to set up
		int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID(l_dbcon.getPoolID(), p_principal, m_context);

		getRevision(getFileVersion()).changeCreatedBy(l_internalPrincipalID);

	}

	public void changeFileVersionCreationTimestamp(Timestamp p_timestamp) throws StorageServerException, InvalidRequestException
	{
		getRevision(getFileVersion()).changeCreationDate(p_timestamp);
	}

	public void changeFileVersionComment(String p_comment) throws StorageServerException
	{
		getRevision(getFileVersion()).changeComment(p_comment);
	}

	public String getFileVersionComment() throws StorageServerException
	{
		return getRevision(getFileVersion()).getDeltaVComment();
	}

	public String getFileVersionDigest() throws StorageServerException, InvalidRequestException
	{
		return getRevision(getFileVersion()).getDigest();
	}

	public long getSizeOfFileVersion() throws StorageServerException, InvalidRequestException
	{
		return getRevision(getFileVersion()).getSize();
	}

	// end Revision stuff

	public int getLatestFileVersion()
	{
		return m_latestVersion;
	}

	/**
	* get the content of the entire file at the current version target.
	*
	* @param p_outStream the stream to write the file into
	* @throws BandwidthExceededException if bandwidth must be checked and has been exceeded
	* @throws StorageServerException if some bad stuff happens
	* @throws InvalidRequestException if we missed something somewhere
	*/
	public void getFileContent(OutputStream p_outStream) throws BandwidthExceededException,
	StorageServerException, InvalidRequestException {
		// A whole-file read starts at 0, uses the target revision's size as the length, does not
		// commit, assesses bandwidth, loads into cache and is logged.
		getFileContent(p_outStream,0,getRevision(getFileVersion()).getSize(),false,true,true);
	}

	/**
	* Get a stream of content from a region in the file at the current version target.
	* The access is logged.
	*
	* @param p_outStream the stream to write into
	* @param p_startPosition the start position in the file
	* @param p_length the number of bytes to stream out
	* @param p_commit true if file stream transaction commit
	* @param p_bandwidthUsed true if the file content bandwidth must be assessed
	* @param p_loadInToCache true if the content of file must be load in the buffer cache
	* @throws BandwidthExceededException if bandwidth must be checked and has been exceeded
	* @throws StorageServerException if some bad stuff happens
	*/
	public void getFileContent(OutputStream p_outStream, long p_startPosition, long p_length, boolean p_commit,
	boolean p_bandwidthUsed, boolean p_loadInToCache) throws BandwidthExceededException, StorageServerException {
		getFileContent(p_outStream,p_startPosition,p_length,p_commit,p_bandwidthUsed,p_loadInToCache,true);
	}

	/**
	* Get a stream of content from a region in the file at the current version target.
	*
	* @param p_outStream the stream to write into
	* @param p_startPosition the start position in the file
	* @param p_length the number of bytes to stream out
	* @param p_commit true if file stream transaction commit
	* @param p_bandwidthUsed true if the file content bandwidth must be assessed
	* @param p_loadInToCache true if the content of file must be load in the buffer cache
	* @param p_bLog true if we are to log this access
	* @throws BandwidthExceededException if bandwidth must be checked and has been exceeded
	* @throws StorageServerException if some bad stuff happens
	*/
	public void getFileContent(OutputStream p_outStream, long p_startPosition, long p_length, boolean p_commit,
	boolean p_bandwidthUsed, boolean p_loadInToCache, boolean p_bLog) throws BandwidthExceededException, StorageServerException
	{

		// check bandwidth, if told, before getting bytes out.
		if( p_bandwidthUsed && (!m_context.verifyBandwidth(m_virtualServer,m_direntName,m_context)) )
			throw new BandwidthExceededException("File:461",m_context);

		// use the read ticket if it exists, which makes it validate itself.
		// A failure stops the read.
		useReadTicketIfNecessary();

		// Bandwidth is checked first, then the ticket is used, then the bytes are streamed. The
		// ticket counts as used even if streaming fails later.
		getRevision(getFileVersion()).getBytes(p_outStream,p_startPosition,p_length,p_commit,p_bandwidthUsed, p_loadInToCache, p_bLog);

	}

	/**
	 * Gets the access logs for this File. If there are none, the array is empty.
	 * The caller must have permissionable access to the file.
	 */
	public LogEntry[] getAccessLogs() throws StorageServerException, EntryPermissionDeniedException, InvalidRequestException {

		// Check here for permissions.
		if ( !m_context.isEntryPermissionable( this ) ) {
			// Reading logs needs permissionable access, not just read access.
			throw new EntryPermissionException(getVirtualServer(), getName(), getContext());
		}
		// No log entries give a zero-length array, never null.
		Vector l_logEntries = AccessLogger.getLogEntries( this );
		LogEntry[] l_return = new LogEntry[l_logEntries.size()];
		l_logEntries.copyInto(l_return);
		return l_return;
	}

	public void deleteFileAccessLogEntries() throws StorageServerException, EntryPermissionDeniedException, InvalidRequestException
	{
		// check if user can permission this file for deleting an entry from its log
		checkAllForPermissionChangeOperation();
		// Clearing the access log needs the same right as changing permissions.
		AccessLogger.deleteLogEntries( this );
	}

	public void doCheckOutInPlace() throws StorageServerException, VersionException, EntryWriteException,
	EntryConditionsException, EntryLockedException, QuotaExceededException, VersionException,
	InvalidRequestException, PropertyInvalidException {

		boolean l_bLocked;
		if ( !isRevisionable() || isCheckedOut() ) {
			throw new VersionException( 0,getContext() );
		}
		// Only the latest version, whether targeted directly or through DEFAULT_VERSION, can be
		// checked out in place.
		if ( !m_thisVersion.valueEquals(DEFAULT_VERSION) && !m_thisVersion.valueEquals(getLatestFileVersion()) ) {
			throw new VersionException( 2, getContext() );
		}

		checkAllForWrite();

		// The lock state is passed along, but an explicit checkout never sets auto checkout or
		// checkin-on-unlock.
		l_bLocked = hasExistingLocks();
		internalCheckOutInPlace(true, l_bLocked);
	}

	public void doCheckOutWorking() throws StorageServerException, VersionException, EntryWriteException,
	EntryConditionsException, EntryLockedException, QuotaExceededException, VersionException,
	InvalidRequestException, PropertyInvalidException {

		checkOutWorkingInternal();

	}

	public void doCheckInWorking() throws StorageServerException, VersionException, EntryLockedException,
	EntryConditionsException, EntryWriteException, QuotaExceededException, InvalidRequestException {

		checkIn();
	}

	public void doCheckInInPlace() throws StorageServerException, VersionException, EntryLockedException,
	EntryConditionsException, EntryWriteException, QuotaExceededException, InvalidRequestException {
		checkIn();
	}

	/**
	 * Same policy as isRevisionable: a missing value is logged and read as not checked out.
	 */
	public boolean isCheckedOut() {
        try {
            return m_isCheckedOut.getValue();
        } catch (NoValueException l_nve) {
            XSSLog.logException(XSSLog.FILE_SYS_ENTRY_ERROR,"File:440",l_nve);
            return false;
        }
	}

	/**
	 * m_checkedOutInPlace counts only while the file is checked out.
	 */
	public boolean isCheckedOutInPlace() {
		return isCheckedOut() && m_checkedOutInPlace;
	}

	public boolean isCheckedOutWorking() {
		return isCheckedOut() && !m_checkedOutInPlace;
	}

	/**
	 * This undoes only an in-place checkout. The revision the checkout created, which is the
	 * current target, is deleted and the flags are cleared. A working-resource checkout or no
	 * checkout at all throws VersionException.
	 */
	public void unCheckOut() throws StorageServerException, VersionException, EntryPermissionDeniedException,
	RevisionIllegalOperationException, InvalidRequestException {
		// check write priv
		checkAllForWrite();

		if ( isCheckedOutInPlace() ) {
			Revision l_revision = getRevision(getFileVersion());
			Revision.deleteRevision(this, l_revision.getVersion());
			// Also remove this version from our in-memory index
			m_revisions.remove(l_revision.getVersion());
			internalunCheckOut();
			// The checkout's copy was numbered highest+1, so lowering the highest version after
			// deleting it lets the next checkout take that number again. For example, highest 4,
			// checkout creates 5, and this brings highest back to 4.
			m_highestVersion--;
		} else {
			throw new VersionException( 5, getContext());
		}
	}

	public StorageLocation getFileVersionStorageLocation() throws StorageServerException
	{

		return getRevision(getFileVersion()).getStorageLocation();
	}

	public String getFileVersionStorageFileName() throws StorageServerException
	{
		return getRevision(getFileVersion()).getStorageName();
	}

	public StorageLocation getFileVersionTemporaryStorageLocation() throws StorageServerException
	{
		return getRevision(getFileVersion()).getTemporaryStorageLocation();
	}

	public String getFileVersionTemporaryStorageFileName() throws StorageServerException
	{
		return getRevision(getFileVersion()).getTemporaryStorageName();
	}

	/**
	 * The storage name is returned only for an external storage location, otherwise null.
	 */
	public String getFileVersionExternalStorageFileName() throws StorageServerException {
		if ( getFileVersionStorageLocation() instanceof ExternalStorageLocation ) {
			return getRevision(getFileVersion()).getStorageName();
		} else {
			return null;
		}
	}

	// public api for creating a working resource
	public static File createForWorkingVersion(VirtualServer p_virtualServer, String p_parentEntryName, String p_name,
							ContextImpl p_context, String p_mimeType, Boolean p_logging, boolean p_overwrite,
							long p_expectedUploadSize, String p_ownerPrincipalID, boolean p_bandwidthUsed,
							InputStream p_in)
	throws DuplicateEntryException, StorageServerException,QuotaExceededException,
	RecursiveDeleteException, EntryLockedException, NoSuchParentDirectoryException, EntryConditionsException,
	InvalidEntryNameException, BandwidthExceededException, EntryDeleteException, VersionException, InvalidRequestException,
	InvalidTrashCanException, EntryPermissionDeniedException {

		// for create working
		return internalCreateBlob(p_virtualServer, p_parentEntryName, p_name, true, p_context, p_mimeType, null,
			p_logging, p_overwrite, p_expectedUploadSize, p_ownerPrincipalID, p_bandwidthUsed, p_in);

	}

	// public api for creating a versioned resource
	public static File create(VirtualServer p_virtualServer, String p_parentEntryName, String p_name,
							ContextImpl p_context, String p_mimeType, Boolean p_revisionable, Boolean p_logging,
							boolean p_overwrite, long p_expectedUploadSize, String p_ownerPrincipalID,
							boolean p_bandwidthUsed, InputStream p_in)
	throws DuplicateEntryException, StorageServerException,QuotaExceededException,
	RecursiveDeleteException, EntryLockedException, NoSuchParentDirectoryException, EntryConditionsException,
	InvalidEntryNameException, BandwidthExceededException, VersionException, InvalidRequestException,
	InvalidTrashCanException, EntryPermissionDeniedException {

		// pass false for create working (ie so that it knows to create a versioned resource)
		return internalCreateBlob(p_virtualServer, p_parentEntryName, p_name, false, p_context, p_mimeType, p_revisionable,
			p_logging, p_overwrite, p_expectedUploadSize, p_ownerPrincipalID, p_bandwidthUsed, p_in);
	}

	public Revision getRevision( int p_version ) throws StorageServerException {

			// lazy create the table and it should never be destroyed on an object during that objects lifetime.
			if ( m_revisions == null ) {
				m_revisions = new IntHashtable();
			}

			// the default or an invalid version falls back to the latest version
			int l_versionRequested = p_version;
			// An invalid version is not an error here; it silently falls back to the latest. For
			// example, asking for 99 with latest 3 returns revision 3. Use isVersionValid to
			// detect missing versions.
			if ( (p_version == DEFAULT_VERSION) || !isVersionValid(p_version)) {
				l_versionRequested = m_latestVersion;
			}

			// There is one Revision object per version per File instance, so later calls share it
			// along with its cached state.
			Revision l_rev = (Revision)m_revisions.get(l_versionRequested);

			if ( l_rev == null ) {
				l_rev = new Revision( this, l_versionRequested );
				m_revisions.put( l_versionRequested, l_rev );
			}

		return l_rev;
	}

	/**
  	* Given a "version ID", returns the corresponding version this file entry.
  	*
   	*@param p_versionID the version ID to search for
   	*@return version that matches the version ID, -1 if the version specified is invalid.
   	*/
   	public int getVersionFromVersionID(int p_versionID) throws StorageServerException
   	{
		// This returns -1 when no version has this ID.
		JDBCConnection l_dbcon = m_context.getDBConnection(getDocStoreName());
		DirectoryEntrySql l_direntSql = getDirectoryEntrySql(l_dbcon);
		int l_return = -1;
		try {
			l_return = l_direntSql.findVersion(l_dbcon,getID(),p_versionID);
		} catch ( InternalException l_ie ) {
			throw new StorageServerException("File:628",l_ie, m_context);
		}
		return l_return;
	}

	public Revision getLatestRevision() throws StorageServerException, InvalidRequestException {
		return getRevision(m_latestVersion);
	}

	/*
	 * if p_force == true, then the file gets permanently deleted,
	 * otherwise it goes to the parent's trashcan.
	 */
	public void deleteNode(boolean p_force, boolean p_manageSize)
	throws StorageServerException, EntryLockedException, EntryDeleteException,
	RecursiveDeleteException, QuotaExceededException, EntryConditionsException,
	InvalidRequestException, VersionException, InvalidTrashCanException, EntryOwnerException {

		DirectoryEntry l_parent = DirectoryEntry.find( m_virtualServer,
			com.bridelin.storageServer.api.FileSystemUtil.getParentFullName(m_direntName), true, m_context);

		if (l_parent == null) {
			throw new StorageServerException("File:738",m_context);
		}
		String l_trashcanPath = l_parent.m_trashcanPath;

		if (p_force) {
			// Permanent deletion goes through the same path as trashing, with the trashcan path
			// left empty.
			l_trashcanPath = "";		// a blank trashcan path forces a true delete
		}
		deleteNodeRecurse(p_manageSize, l_trashcanPath);
	}
	
	protected void deleteNodeRecurse(boolean p_manageSize, String p_trashcanPath) throws StorageServerException, EntryLockedException,
		EntryDeleteException, RecursiveDeleteException, QuotaExceededException, EntryConditionsException, 
		InvalidRequestException, VersionException, InvalidTrashCanException, EntryOwnerException {
		
		if (XSSLog.m_bFileSysEntryTrace) {
			XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "File:540", "Deleting " + getName() + " (" + getEntryID() + ")");
		}

		Context l_context = getContext();

		// Delete permission and the parent lock are checked before anything changes.
		checkAllForDelete();
		
		DirectoryEntry l_parent = DirectoryEntry.find( m_virtualServer,
			com.bridelin.storageServer.api.FileSystemUtil.getParentFullName(m_direntName), true, m_context);
		if (l_parent == null) {
			throw new StorageServerException("File:739",m_context);
		}
		// We need to check if parent is locked
		if( !((ContextImpl)l_context).isEntryUnlocked(l_parent))
			throw new EntryLockedException(l_parent.getVirtualServer(), l_parent.getName(), getContext());
		
		String l_trashcanPath = p_trashcanPath;
		
		// A file that sits at the trashcan path itself is deleted permanently, not moved onto
		// itself.
		if (l_trashcanPath.equals(m_direntName))
			l_trashcanPath = "";
		else {
			// if the trashcan location doesn't exist, set it to empty
			DirectoryEntry l_trashParent = DirectoryEntry.find(m_virtualServer, com.bridelin.storageServer.api.FileSystemUtil.getParentFullName(l_trashcanPath), false, m_context);
			// If the trashcan's parent is missing, the file is deleted permanently.
			if (l_trashParent == null)
				l_trashcanPath = "";
		}

		// Tickets are cleaned up before the entry is removed.
		deleteTickets();	// handle ticket cleanup

		// Now do the delete internals
		internalDeleteNode(l_trashcanPath, p_manageSize);
		// The parent's update time is set only after the delete succeeds.
		l_parent.changeLastUpdateTimestamp(ServletUtil.getGMT());

	}

	/**
	 * This reads the first column of the first row. It is the figure moves, copies and deletes
	 * charge or release against quota.
	 */
	public long getTotalSize() throws StorageServerException, InvalidRequestException {
		JDBCConnection l_dbcon = getConnection();
		try {
			FileSql l_fileSql = (FileSql)l_dbcon.sqlClassLookup(m_className);
			JDBCResultSet l_rset = null;
			try {
				l_rset = l_fileSql.getTotalSize(l_dbcon, m_ID);
				l_rset.next();
				long l_fileTotalSize = l_rset.getLong(1);
				return l_fileTotalSize;
			} finally {
				// The result set is closed in finally, so it is released even when reading fails.
				if ( l_rset != null ) l_rset.close();
			}
		} catch (InternalException l_ie) {
			throw new StorageServerException("File:790",l_ie, m_context);
		}
	}

	public DirectoryEntry copyNode(
	int p_fromVersion,
	VirtualServer p_toVirtualServer,
	String p_toParent,
	String p_toName,
	String p_toOwnerPrincipalID,
	int p_depth,
	boolean p_overwrite,
	boolean p_trash)
	throws StorageServerException, DuplicateEntryException, EntryLockedException,
	MoveCopyToSubdirectoryException, RecursiveDeleteException, QuotaExceededException,
	NoSuchParentDirectoryException, EntryConditionsException, InvalidEntryNameException,
	InvalidRequestException, VersionException, InvalidTrashCanException,EntryPermissionDeniedException {

		if (XSSLog.m_bFileSysEntryTrace) {
			XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "File:762", "Copy from " + getName() + " to " + p_toParent + "/" + p_toName + " now commencing");
		}

		File l_to = null;

		// prevent copying something onto itself
		if ( m_direntName.equals(p_toParent+"/"+p_toName) )
			throw new MoveCopyToSubdirectoryException(m_context);

		// First make sure you are allowed to read the file
		if ( !m_context.isEntryReadable( this ) ) {
			throw new EntryReadException(getVirtualServer(), getName(), getContext());
		}

		Revision l_rev = getRevision(p_fromVersion);


       	String l_db1 = getDocstoreName();	// get document store names of source/dest directories
		DirectoryEntry l_parent = DirectoryEntry.find(p_toVirtualServer, p_toParent, true, m_context);
		if (l_parent == null) {
			throw new NoSuchParentDirectoryException(m_context);
		}
		p_toParent = l_parent.getName();
       	// compare again with the canonical parent name
		if ( m_direntName.equals(p_toParent+"/"+p_toName) ) {
			throw new MoveCopyToSubdirectoryException(m_context);
		}

		// This checks the destination for duplicates and rights and returns the available quota,
		// including the size of any non-revisionable file being overwritten.
		long l_availableQuota = fileUploadSetup(p_toVirtualServer, p_toParent, p_toName, m_context, p_overwrite);

		// The whole total size of the source is compared, even though only one revision is copied.
		if (l_availableQuota < this.getTotalSize()) {
			throw new QuotaExceededException(m_context);
		}


		String l_db2 = l_parent.getDocstoreName();
        	// get database connections for source/dest directories
		JDBCConnection l_fromDBCon = m_context.getDBConnection(l_db1);
		JDBCConnection l_toDBCon = m_context.getDBConnection(l_db2);

		// copy the content over
		BinaryObject l_copyBinaryObject = l_rev.copyBinaryObject((l_db1.equals(l_db2)), l_toDBCon, l_fromDBCon, m_context);

		int l_ownerInternalPrincipalID;
		try {
			l_ownerInternalPrincipalID = PrincipalIDCache.getInternalPrincipalID(l_toDBCon.getPoolID(), p_toOwnerPrincipalID, m_context);
		} catch ( InternalException l_ie ) {
			throw new StorageServerException("File:849",l_ie, m_context);
		}

		//  determining the inherited properties from copy's parent
		PropertyInheritor l_inheritor = new PropertyInheritor(p_toVirtualServer, (Directory)l_parent, m_context);
		HashMap l_inheritedProperties = l_inheritor.getInheritedProperties();
		
		// Unlike creating a file, a copy lets the inherited property win and falls back to the
		// source file's own flag.
		boolean l_loggingFlag = false;
		String l_loggingString = (String) l_inheritedProperties.get( AccessLoggingProperty.ACCESS_LOGGING.getPropertyID());
		if ( l_loggingString != null) {
			try {
				l_loggingFlag = BooleanProperty.getBooleanValue(l_loggingString);
			} catch (InternalException l_ie) {
				throw new StorageServerException("File:771", l_ie, m_context);
			}
		} else {
			l_loggingFlag = m_logging;
		}
		
		boolean l_revisionableFlag = false;
		String l_revisionableString = (String) l_inheritedProperties.get( VersioningProperty.VERSIONING.getPropertyID());
		if ( l_revisionableString != null) {
			try {
				l_revisionableFlag = BooleanProperty.getBooleanValue(l_revisionableString);
			} catch (InternalException l_ie) {
				throw new StorageServerException("File:784", l_ie, m_context);
			}
		} else {
			l_revisionableFlag = isRevisionable(); // keep the source file's revisionable flag
		}
		
		// The copy never starts checked out and takes the source's content type.
		l_to = internalCreateFile(p_toVirtualServer,
				p_toParent,
				p_toName,
				false,
				m_context,
				l_copyBinaryObject,
				m_contentType,
				new Boolean(l_revisionableFlag),
				new Boolean(l_loggingFlag),
				p_overwrite,
				null,
				l_ownerInternalPrincipalID,
				false);				// Copied files are never in a checked out state

		// make sure the new file inherits the properties of its parent directory
		try {
			// Inherited properties are applied first, then the source's properties for the copied
			// version.
			l_to.inheritDeadProperties(l_inheritedProperties);
			l_to.copyProperties(this, p_fromVersion, true);  // pass true to remove live props that are not supported by the destination TLD
		} catch (PropertyValueFormatException l_pvfe) {
			throw new StorageServerException("File:830", m_context);
		} catch (PropertyInvalidException l_pie) {
			throw new StorageServerException("File:776 - Invalid property name existed on source", l_pie, getContext());
		}
		return l_to;
	}

  	/*
      * Moves this file to p_toParent/p_toName, either within its docstore or across docstores.
      */
    public void moveNode(String p_toParent,
    		String p_toName,
    		boolean p_overwrite,
    		boolean p_trash,
    		boolean p_manageSize) throws StorageServerException, DuplicateEntryException,
    		EntryLockedException, EntryReadException, EntryWriteException,
    		MoveCopyToSubdirectoryException, EntryDeleteException, RecursiveDeleteException,
    		QuotaExceededException, RecursiveMoveException, NoSuchParentDirectoryException,
    		EntryConditionsException, InvalidEntryNameException, InvalidRequestException, VersionException,
    		InvalidTrashCanException, EntryOwnerException {

   		boolean l_sameTLD;
   	
   		// get current path and name
   		String l_oldName = getName();
   		// get the destination parent
   		Directory l_newParent = (Directory)DirectoryEntry.find( m_virtualServer, p_toParent, true, m_context);
   		// get the source parent
   		Directory l_oldParent = (Directory)DirectoryEntry.find( m_virtualServer, ServletUtil.getParentFullName(l_oldName), true, m_context);
   		// see if this is moving between top level directories
       	l_sameTLD = ServletUtil.getTopLevelDirectory(l_oldName).equals(ServletUtil.getTopLevelDirectory(p_toParent));
       	// setup variable to see if this is a cross-docstore move
       	boolean l_crossMove = false;
       	
   		if (XSSLog.m_bFileSysEntryTrace) {
   			XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "File:810", "Move of " + getName() + " (" + getEntryID() + ")" + " to " + p_toParent + "/" + p_toName);
   		}
   		
   		// A trashcan move may name a parent that is not found and never counts as cross-docstore,
   		// so it always goes through standardMove.
   		if ( p_trash == false ) {
   			// if this is not a trashcan move, then the given destination must exist.
   			if ( l_newParent == null ) {
   				throw new NoSuchParentDirectoryException(m_context);
   			}
   			//use the canonical name of the parent to construct the new name
   			p_toParent = l_newParent.getName();
   			
   			// Only a different docstore name on the destination parent makes this a cross-docstore
   			// move.
   			if (!(getDocstoreName().equals(l_newParent.getDocstoreName())))
				l_crossMove = true;
   		}
   		
   		commonMoveLogic(p_toParent, p_toName, p_overwrite, p_trash, l_crossMove);
   		
   		// -1 stays unused when size is not managed. Otherwise the negative allocation below
   		// releases the size up to the nearest common parent, and standardMove adds it back at that
   		// same parent after the path changes.
   		long l_totalSize = -1;
   		if ( p_manageSize ) {
		   	l_totalSize = getTotalSize();

		    long l_availableQuota = setupQuotaCheck(p_toParent, m_virtualServer, m_context);

		    // if cross-tld move, then just check against available
		    // if same tld, then only check against new available quota if the quota available
		    // in the newParent's quota tree is different than the quota available in the oldParents
		    // quota tree since the amount of data being moved is being removed from the quota tree
		    // it is moving from, and then added to the quota tree it is moving to.
	       	if (l_availableQuota < l_totalSize) {
	       		// A move between top-level directories fails as soon as available quota is below
	       		// the total size.
	       		if (!l_sameTLD)
	       			throw (new QuotaExceededException(m_context));
	       		else {
					// In a same-TLD move, if the old parent's path starts with the new parent, the
					// file stays inside the new parent's quota tree and no further check is made.
					// For example, /a/b/c/f moved to /a: "/a/b/c" starts with "/a".
					if (!ServletUtil.getParentFullName(l_oldName).startsWith(p_toParent)) {
						long l_difference = 0;
						// A difference of -1 skips the check. Otherwise the move is refused only
						// when the difference between the two quota trees is smaller than the
						// file's total size.
						if ((l_difference = l_newParent.getQuotaTreeDifference(l_oldParent)) != -1L)
							if (l_difference < l_totalSize)
			       				throw (new QuotaExceededException(m_context));			
					}
	       		}
	       	}
	       	
	       	// negative allocation means the size is taken off of this entry
	       	// from the quota system's point of view
	       	allocateQuota( -1*l_totalSize, this.getNearestCommonParentPath(l_newParent));
   		}

		// drop the cached entry stored under the old path
		m_context.removeDirectoryEntryFromCache(this);
   		
   		// were not moving between docstores, so do a normal move
		if ( ! l_crossMove ) {
			// The cached entry under the old path was dropped just above, and standardMove caches
			// this object again under the new name.
			standardMove(p_toParent, p_toName, p_overwrite, p_trash, p_manageSize, l_totalSize);
		}
		// this is a cross-docstore move so create a new file on the target
		else {
			crossDocstoreMove(p_toParent, p_toName, p_manageSize, l_totalSize);
		}

		// The old parent's cached children still list this file, so they are flushed after either
		// kind of move.
		l_oldParent.clearDirectoryEntryChildrenCache();		// flush cached children information below the parent
		if (XSSLog.m_bFileSysEntryTrace) { 
			XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "File:843", "File moved from " + l_oldName + " to " + p_toParent + "/" + p_toName);
		}		

	}

	public void checkIn() throws StorageServerException, VersionException, EntryLockedException,
	EntryConditionsException, EntryWriteException, QuotaExceededException, InvalidRequestException {


			checkAllForWrite();
			// In-place check-in only clears flags, because the new version already exists since
			// the checkout. The working case renumbers the working revision into a new version.
			if ( isCheckedOutInPlace() )
				checkInInPlace();
			else if ( ! isCheckedOut() )
				throw new VersionException( 1,getContext() );
			else {
				Revision l_Revision = getRevision( WORKING_VERSION );	// make sure to get the working version revision
				// The new version is always highest+1, not latest+1, so a number freed by deleting
				// a version is never reused here. For example, with highest 5 and latest 3,
				// check-in creates version 5+1 = 6.
				int l_newVer = getHighestVersion() + 1;	// just take the next available.

				// The size is read before update, because update renumbers this revision from
				// WORKING_VERSION to l_newVer.
				long l_cb = l_Revision.getSize();
				l_Revision.update( this, WORKING_VERSION, l_newVer );

				// copy properties from the working resource to the new version
				getVersionedProperties().updateFromWorkingResource(l_newVer);

				try {
					// Same order as an in-place checkout: raise the latest version first, so that
					// setFileVersionTarget accepts l_newVer through the latest-version check in
					// isVersionValid.
					changeLatestVersion(l_newVer);
					setFileVersionTarget(l_newVer);
				} catch (RevisionNotFoundException l_rnfe) {
					throw new StorageServerException("File:1028",l_rnfe, m_context);
				}

				changeFileSize(l_cb);
				// The checkout flags are cleared last. Until now the file still counts as checked
				// out working, which keeps WORKING_VERSION valid during the renumbering above.
				internalunCheckOut();
				m_context.addEvent(new FileSystemEntryChangedEventImpl(this), true);
			}
	}

	/*
	* Creates a working resource: the file is marked checked out (not in place), the
	* current revision is copied to the working version and the version target is set to it.
	*/
	private void checkOutWorkingInternal() throws StorageServerException, VersionException, EntryWriteException,
	EntryConditionsException, EntryLockedException, QuotaExceededException, VersionException, InvalidRequestException,
	PropertyInvalidException {
		int l_workingID = WORKING_VERSION;
		checkAllForWrite();
		if ( isCheckedOut() ) {
			throw new VersionException( 6,getContext());
		}
		lockAndMarkForChange(true);

		// The checkout flags are set before the copy and before the target moves.
		m_isCheckedOut.setValue(true);
		m_checkedOutInPlace = false;

		Revision l_oldRevision = getRevision(getFileVersion());
		// The versioned properties are read while the target still points at the source revision.
		// getVersionedProperties follows the target, so after the target moves they would come
		// from the new working revision.
		Property[] l_oldVersionedProperties = getVersionedProperties().getProperties(true);
		// Quota is charged for the full size of the revision being copied.
		allocateQuota( l_oldRevision.getSize(), null );

		int				l_internalID = 0;
		try {
			String l_userID = m_context.getContextUser().getPrincipalID();		// record who is creating the Working Resource
			l_internalID = PrincipalIDCache.getInternalPrincipalID(getDocStoreName(), l_userID, m_context);
		} catch ( InternalException l_ie ) {
             throw new StorageServerException("DirectoryEntry:890 Error setting CreatedBy user on new revision created in checkout.",l_ie, m_context);
	 	}
		l_oldRevision.copyRevision( l_workingID, l_internalID );

		try {
			// This only passes validation because the checkout flags were set above.
			// isVersionValid accepts WORKING_VERSION only when isCheckedOutWorking() is true, so
			// moving this above those assignments would throw.
			setFileVersionTarget( WORKING_VERSION );
		} catch ( RevisionNotFoundException l_rnfe) {
			throw new StorageServerException("File:938",l_rnfe, getContext());
		}
		copyDeadPropertiesToNewRevision(l_oldVersionedProperties);

	}

	/*
		Prepares a revisionable file for a write: unless the working version is targeted,
		the latest version is implicitly checked out in place.
	*/
	public void versionWriteStart() throws VersionException, StorageServerException, QuotaExceededException,
	EntryLockedException, EntryWriteException, EntryConditionsException, InvalidRequestException {

		boolean l_bLocked;

		// The lock state is read before any checkout. It decides whether the implicit checkout
		// waits for unlock before checking in.
		l_bLocked = hasExistingLocks();
		if ( !isRevisionable() ) {
			throw new StorageServerException("File:1750",getContext());

		}
	// If we are writing to the working resource, nothing to do
	if ( getFileVersion() != WORKING_VERSION ) {
			// A write to the latest version reuses an existing in-place checkout, or makes an
			// implicit one. It is refused while a working checkout exists, and a write to an older
			// version is always refused.
			if( isLastVersionTarget() ) {
				if ( ! isCheckedOutInPlace() ) {
					if ( isCheckedOutWorking() )
						throw new VersionException(2, getContext());
					internalCheckOutInPlace(false, l_bLocked);
				}
			} else {	// an older version has been targeted
				throw new VersionException(2, getContext());
			}
		}
	}

	public void versionWriteEnd() throws VersionException, StorageServerException, EntryLockedException,
	EntryWriteException, EntryConditionsException, InvalidRequestException {

		// if this is an auto checkout, then do a check in in place.
		if ( isCheckinOnWriteEnd() ) {
			checkInInPlace();
		}
	}


	/**
	 * A file is the working resource while its version target is the working version.
	 */
	public boolean isWorkingResource() {
		return m_thisVersion.valueEquals(WORKING_VERSION);
	}

	public Hashtable internalGetLocks() throws StorageServerException {
		if ( hasExistingLocks() && isWorkingResource() ) {
			return m_hashWorkingLock;
		}
		return super.internalGetLocks();
	}

	/**
	 * Only the flags are cleared; no revision is touched.
	 */
	public void internalunCheckOut() throws StorageServerException {
		lockAndMarkForChange( true );
		clearCheckoutFlags();
	}

	/**
	 * loadLocks runs first so the working-resource locks are already in their own table.
	 */
	public int getLockType() throws StorageServerException {
		loadLocks();
		if ( isWorkingResource() )
			return m_workingLockType;
		else
			return super.getTypeOfLock();
	}

	/**
	  * {@link com.bridelin.storageServer.api.FileSystemFile#doesETagMatch(String) FileSystemFile.doesETagMatch(...)}
	  */
	public boolean doesETagMatch(String p_etag) throws StorageServerException {
		// The target revision is compared; a null argument never matches.
		Revision l_rev = getRevision(getFileVersion());
		return l_rev.getETagValue().equals(p_etag);
	}

	/**
	  * {@link com.bridelin.storageServer.api.FileSystemFile#getETag() FileSystemFile.getETag()}
	  */
	public String getETag() throws StorageServerException {
		Revision l_rev = getRevision(getFileVersion());
		return l_rev.getETagValue();
	}


	public ObservableBoolean m_isVersioned = new ObservableBoolean(false);

	/**
	 * True while the file is checked out; m_checkedOutInPlace then tells an in-place
	 * checkout from a working resource.
	 */
	public ObservableBoolean m_isCheckedOut = new ObservableBoolean(false);
	public ObservableInteger m_thisVersion = new ObservableInteger(DEFAULT_VERSION);	// version this object points at; DEFAULT_VERSION means the latest
	protected IntHashtable m_revisions;	// cache of revisions by version

	protected File(VirtualServer p_virtualServer, String p_direntName, int p_ownerPrincipalID,
		Context p_context, boolean p_revisionable, int p_flags) {

		commonConstructorLogic(p_virtualServer, p_direntName, p_ownerPrincipalID, p_context);
		// "F" is the type every File entry is populated with in this class.
		m_type = "F";

		m_isVersioned.setValue(p_revisionable);

		// init the checkout state from the stored flags
		if ( p_revisionable ) {
			// Stored flags are decoded only for a revisionable file. For a non-revisionable file
			// any stored checkout bits are ignored.
			if ( (p_flags & CHECKEDOUT) != 0 ) {
				m_isCheckedOut.setValue(true);
			}
			if ( (p_flags & INPLACE) != 0 ) {
				m_checkedOutInPlace = true;
			}
			if ( (p_flags & AUTO_CHECKOUT) != 0 ) {
				m_isAutoCheckout = true;
			}
			if ( (p_flags & CHECKIN_ON_UNLOCK) != 0 ) {
				m_checkInOnUnlock = true;
			}
			// Any in-place, auto or unlock flag without the checked-out flag is rejected at load,
			// so the object never holds such a state.
			if ( !isCheckedOut() && ( isCheckedOutInPlace() || m_isAutoCheckout || m_checkInOnUnlock ) ) {
				throw new RuntimeException("File:1168 - "+m_direntName+" has problem with checkout flags");
			}
		}

			if( XSSLog.m_bFileSysEntryTrace ) {
				String l_state = isRevisionable() ? "versioned" : "not versioned";
				l_state = l_state + (isCheckedOut() ? ", checked out " : "");
				if ( isCheckedOut() )
					l_state = l_state + (m_checkedOutInPlace ? "in place" : "working");
				XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE,"File:1174","File "+m_direntName+" instantiated "+l_state);
			}
    }

  
    /**
     * Equal values change nothing. Otherwise the last update time and user are stamped. The
     * highest version never drops here: with highest 5, setting latest to 3 leaves highest at 5.
     */
    protected void changeLatestVersion(int p_latestVersion) throws StorageServerException, InvalidRequestException {
		if ( m_latestVersion != p_latestVersion ) {
			lockAndMarkForChange(true);
			m_latestVersion = p_latestVersion;
			// the highest version is never lowered here
			m_highestVersion = m_highestVersion > m_latestVersion ? m_highestVersion:m_latestVersion;
			m_lastUpdateDate = ServletUtil.getGMT();
			try {
				m_lastUpdatedBy = PrincipalIDCache.getInternalPrincipalID(getDocstoreName(), m_context.getContextUser().getPrincipalID(), m_context);
			} catch (InternalException l_ie) {
				throw new StorageServerException("File:586",l_ie, m_context);
			}
		}
	}

	/**
	 * The deferred check-in of an implicit checkout happens at unlock. A lock error there is
	 * wrapped as a StorageServerException.
	 */
	protected void checkDeltaVUnlock() throws StorageServerException, InvalidRequestException,
	EntryConditionsException, EntryWriteException, VersionException, InvalidRequestException {
		// Check if you have a check-in on unlock case.
		if ( isCheckinOnUnlock() ) {
			try {
				checkInInPlace();
			} catch (EntryLockedException l_ele) {
				throw new StorageServerException("File:1441",l_ele, m_context);
			}
		}
	}

	protected int getHighestVersion()
	{
		return m_highestVersion;
	}


	/**
	 * Method to clear, reset, all the cached lock flags on this object.
	 */
	protected void clearCachedLockFlags() {

		// A new empty table, not null, makes getSpecialLockCount and calculateLockType report no
		// working locks.
		m_hashWorkingLock  = new Hashtable();
		m_workingLockType = LockEntry.NO_LOCK;

		super.clearCachedLockFlags();
	}


	/**
	 * The working lock type is 0 with no lock, the single lock's own type with one, and 2 with
	 * more than one, whatever their types.
	 */
	protected void calculateLockType() {

		if ( m_hashWorkingLock  != null ) {
     		switch (m_hashWorkingLock.size()) {
     			case 0:
     				m_workingLockType = LockEntry.NO_LOCK;
     				break;
     			case 1:
     				Enumeration l_enum = m_hashWorkingLock.elements();
					Lock l_lock = (Lock)l_enum.nextElement();
			        m_workingLockType = l_lock.getType();
     				break;
     			default: 						// more than one lock
     				m_workingLockType = LockEntry.SHARED_LOCK;
     				break;
     		}
		}

		super.calculateLockType();
	}

	protected int getSpecialLockCount() {
		return ( m_hashWorkingLock == null ? 0 : m_hashWorkingLock.size() );
	}


	protected void loadLocks() throws StorageServerException {

		// keep knowledge of whether we've already checked for working locks or not
		boolean l_bHaveWeCheckedForWorkingLocks = m_locksLoadedFromDB;

		super.loadLocks();

		// move working resource locks from the regular lock table into the working lock table
		if ( m_hasLocks && (l_bHaveWeCheckedForWorkingLocks == false) ) {

			boolean l_bModified = false;
			Enumeration l_enum = m_locks.elements();
            while (l_enum.hasMoreElements()) {
            	Lock l_lock = (Lock)l_enum.nextElement();
            	if ( l_lock.isWorkingResourceLock() ) {
            		l_bModified = true;
            		m_locks.remove(l_lock.getID());
     				addWorkingResourceLock(l_lock);
            	}
            }
            // The lock type is recalculated only when a lock was actually moved to the working
            // table.
            if ( l_bModified ) calculateLockType();
		}
	}

	/**
	 * The state is validated before it is encoded, so an inconsistent combination throws instead
	 * of being stored. For example, checked out in place with auto checkout gives 1 | 2 | 8 = 11.
	 */
	protected int calculateCheckoutFlags() throws StorageServerException {
		int l_flag = 0;

		if ( isCheckedOut() && ! isRevisionable() ) {
			throw new StorageServerException("File:1304: "+m_direntName+" is checked out but not versioned.", m_context);
		}

		if ( m_checkInOnUnlock && !isCheckedOutInPlace() ) {
			throw new StorageServerException("File:1273: "+m_direntName+" is marked for checkin on unlock but not checked out in place.", m_context);
		}

		if ( isCheckedOutInPlace() && !isCheckedOut() ) {
			throw new StorageServerException("File:1276: "+m_direntName+" is checked out in place but not checked out.", m_context);
		}

		if ( isCheckedOut() ) {
			l_flag |= CHECKEDOUT;
		}
		if ( isCheckedOutInPlace() ) {
			l_flag |= INPLACE;
		}
		if ( m_checkInOnUnlock ) {
			l_flag |= CHECKIN_ON_UNLOCK;
		}

		if ( m_isAutoCheckout ) {
			l_flag |= AUTO_CHECKOUT;
		}


		return l_flag;
	}

	protected
	PropertyCache getVersionedProperties() throws StorageServerException {
		int l_currentVersion = getFileVersion();
		return getRevision(l_currentVersion).getVersionedProperies();
	}

	/**
	 * These flags mean something only while m_isCheckedOut is true; clearCheckoutFlags resets them
	 * all.
	 */
	private boolean		m_isAutoCheckout = false,
	 					m_checkInOnUnlock = false,
						m_checkedOutInPlace = false;

	// checkout flag bits
	private static final int CHECKEDOUT			= 1 << 0;
	/**
	 * These bit values go out as the entry's checkout flags and are decoded again in the
	 * constructor, so they must not change. The value 1 << 2 is not used.
	 */
	private static final int INPLACE			= 1 << 1;
	private static final int AUTO_CHECKOUT		= 1 << 3;
	private static final int CHECKIN_ON_UNLOCK	= 1 << 4;

	private Hashtable m_hashWorkingLock = new Hashtable();
	private int m_workingLockType = LockEntry.NO_LOCK;

	private static String m_className = "com.bridelin.fileSystem.File";  // used for the SQL class lookup, must be updated if class name changes

	/**
	 * A missing top-level directory and a missing connection are both reported as a missing
	 * parent.
	 */
	private static JDBCConnection getConnection(VirtualServer p_virtualServer, String p_topDirName, Context p_context)
			throws StorageServerException, NoSuchParentDirectoryException {
				TopLevelDirectory l_tld = TopLevelDirectory.find( p_virtualServer, p_topDirName, p_context );
				if ( l_tld == null ) {
					throw new NoSuchParentDirectoryException(p_context);
				}
				JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection( l_tld.getDocumentStoreName() );
				if ( l_dbcon == null ) {
					throw new NoSuchParentDirectoryException(p_context);
				}
				return l_dbcon;
            }

	/**
	* Stores the content of p_in and creates, or writes over, the file p_name under
	* p_parentEntryName.
	*
	* @param p_virtualServer the virtual server
	* @param p_parentEntryName the name of the parent
	* @param p_name the new name of the file
	* @param p_putToWorkingVersion boolean indicating if the content goes to the working version
	* @param p_context the context
	* @param p_mimeType the mime type
	* @param p_revisionable boolean indicating if file is to be revisionable
	* @param p_logging boolean indicating if file is to be logging
	* @param p_overwrite boolean indicating if overwrite should be allowed
	* @param p_expectedUploadSize the expected upload size
	* @param p_ownerPrincipalID the owner ID
	* @param p_bandwidthUsed boolean indicating if bandwidth checks should be done
	* @param p_in InputStream holding new file data
	* @exception StorageServerException if some bad stuff happens
	* @exception InvalidEntryNameException if an invalid filename is passed
	* @exception NoSuchParentDirectoryException if the parent does not exist
	* @exception BandwidthExceededException if file was denied bandwidth
	* @exception InvalidRequestException if we missed something somewhere
	* @exception EntryPermissionDeniedException if the user does not have permission to write here
	*/
	private static File internalCreateBlob(VirtualServer p_virtualServer, String p_parentEntryName, String p_name,
	boolean p_putToWorkingVersion, ContextImpl p_context, String p_mimeType, Boolean p_revisionable, Boolean p_logging,
	boolean p_overwrite, long p_expectedUploadSize, String p_ownerPrincipalID, boolean p_bandwidthUsed, InputStream p_in)
	throws DuplicateEntryException, StorageServerException, QuotaExceededException, RecursiveDeleteException,
	EntryLockedException, NoSuchParentDirectoryException, EntryConditionsException, InvalidEntryNameException,
	BandwidthExceededException, EntryDeleteException, VersionException, InvalidRequestException, InvalidTrashCanException,
	EntryPermissionDeniedException {

		// Steps run in this order: parent found and unlocked, canonical parent name, bandwidth,
		// duplicate and quota setup, owner mapping, content read, size check, then entry creation.
		String					l_tldName = FileSystemUtil.getTopLevelDirectory(p_parentEntryName);
		JDBCConnection			l_dbcon = getConnection(p_virtualServer, l_tldName, p_context);
		BinaryObject			l_bo;
		long					l_byteCount = 0;

		// Get the parent and canonical name of the parent; confirm it exists.
		DirectoryEntry l_parent = DirectoryEntry.find(p_virtualServer, p_parentEntryName, false, p_context);
		if ( l_parent == null ) {
			throw new NoSuchParentDirectoryException(p_context);
		}

		// check for parent lock
		if ( !p_context.isEntryUnlocked(l_parent) ) {
			throw new EntryLockedException(p_virtualServer, p_parentEntryName, p_context);
		}

		// From this point on we work with the canonicalized parent name.
		p_parentEntryName = l_parent.getName();

		if ( p_bandwidthUsed ) {
			if ( !(p_context.verifyBandwidth(p_virtualServer, p_parentEntryName, p_context)) ) {
				throw new BandwidthExceededException("File:598",p_context);
			}
		}
		long l_availableQuota = fileUploadSetup( p_virtualServer, p_parentEntryName, p_name, p_context,
									p_overwrite);
		if (l_availableQuota < p_expectedUploadSize) {
			throw new QuotaExceededException(p_context);
		}

		int l_internalPrincipalID;
		try {
			l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID(l_dbcon.getPoolID(), p_ownerPrincipalID, p_context);
			// look up the file SQL class for this connection
			l_dbcon.sqlClassLookup(m_className);
		} catch ( InternalException l_ie ) {
			throw new StorageServerException("File:628",l_ie, p_context);
		}

		// read the content, limited to the available quota
		try {
	    	// Reading stops at the available quota. Going over becomes QuotaExceededException, but
	    	// the bytes already written are still counted for the bandwidth event.
	    	l_bo = BinaryObject.createBinaryObject(l_dbcon, p_context, p_in, l_availableQuota);
	    	l_byteCount = l_bo.getSize();
		} catch ( ByteWritingOverMaxException l_bwome ) {
			l_byteCount = l_bwome.getAmountWritten();
			throw new QuotaExceededException(p_context);
		} catch ( ByteWritingException l_bwe ) {
			l_byteCount = l_bwe.getAmountWritten();

			// a SocketException means the network connection failed; relay it as a StorageServerIOException.
			if (l_bwe.getCausingException() instanceof SocketException) {
				throw new StorageServerIOException(((SocketException)l_bwe.getCausingException()).getMessage(), p_context);
			} else {
				throw new StorageServerException("File:548 Unexpected error creating file.", l_bwe.getCausingException(), p_context);
			}
		} catch ( InternalException l_e ) {
			throw new StorageServerException("File:553 Unexpected error creating file.", p_context);
		} finally {
			try {
				// The stream is closed on every path. An IOException from close replaces whatever
				// was being thrown at that point.
				p_in.close();		// just always close the input stream
			} catch ( IOException l_ioe ) {
				throw new StorageServerException("File:649",l_ioe, p_context);
			}
			// The bandwidth event reports the bytes actually read, including a partial read that
			// failed.
			if ( p_bandwidthUsed ) {
				p_context.addEvent(new FileSystemBandwidthEventImpl(p_virtualServer, p_parentEntryName+"/"+p_name, false, false,
					0, l_byteCount), false);
			}
		}

		// An upload whose size is known in advance must match exactly: expected 1000 with 998
		// received is an error, while 0 or -1 accepts any size.
		if ( l_bo.getSize() !=  p_expectedUploadSize ) {
			// an expected size of 0 or -1 means the size was not known in advance
			if ( ( p_expectedUploadSize != 0 ) && ( p_expectedUploadSize != -1 ) ) {
				throw new StorageServerIOException("File:623 - File size and content length do not match. "+l_bo.getSize()+" != "+p_expectedUploadSize, p_context);
			}
		}

		return internalCreateFile(p_virtualServer,
			p_parentEntryName,
			p_name,
			p_putToWorkingVersion,
			p_context,
			l_bo,
			p_mimeType,
			p_revisionable,
			p_logging,
			p_overwrite,
			null,
			l_internalPrincipalID,
			false			// not created in a checked out state
			);

	}




	/*
	* Increment the write ticket usage.
	*/
	private void incrementWriteTicketUsage() {
		// A failure is logged and its exception is taken off the context stack. The write has
		// already happened and is not undone.
		try {
			((TicketImpl)m_ticketUsedForWrite).useTicket();
		} catch ( BridelinException l_xe ) {
			XSSLog.logException(XSSLog.FILE_SYS_ENTRY_ERROR,"File:1278",("Unexpected error trying to use write ticket "+m_ticketUsedForWrite.getTicketID()+" on file "+getName()),l_xe);
			((ContextImpl)getContext()).popException();	// take off the exception left on the context stack
		}
	}

	/**
	 * Creates a File on the server under p_parentEntryName, or writes the content over an
	 * existing file or null resource of the same name.
	 */
	private static File internalCreateFile (VirtualServer p_virtualServer, String p_parentEntryName, String p_name, boolean p_putToWorkingVersion,
	ContextImpl p_context, BinaryObject p_binaryObject, String p_mimeType, Boolean p_revisionable,
	 Boolean p_logging, boolean p_overwrite, DirectoryEntry p_accessControlEntryFrom,
	 int p_ownerPrincipalID, boolean p_isCheckedOut) throws
	DuplicateEntryException, QuotaExceededException, RecursiveDeleteException,
	NoSuchParentDirectoryException, InvalidEntryNameException, VersionException,
	InvalidTrashCanException, EntryConditionsException, EntryLockedException,
	EntryPermissionDeniedException, StorageServerException, InvalidRequestException {

		// The name is validated before any lookup.
		if ( ! DirectoryEntry.isValidDirectoryEntryName(p_name) ) {
			throw new InvalidEntryNameException(p_name, p_context);
		}
		DirectoryEntry l_entryOverwritten = null;
		String l_direntName = p_parentEntryName+"/"+p_name;
		Timestamp l_rightNow = ServletUtil.getGMT();

		// Get the parent; confirm it exists and is a directory.
		DirectoryEntry l_parent = DirectoryEntry.find(p_virtualServer, p_parentEntryName, true, p_context);
		if ( l_parent == null ) {
			throw new NoSuchParentDirectoryException(p_context);
		}
		if ( ! (l_parent instanceof Directory) ) {
			throw new NoSuchParentDirectoryException("File:564 - parent not a directory",p_context);
		}

		Directory l_parentDirectory = (Directory)l_parent;

		// The parent's update time is set before the branch below, so every path updates it.
		l_parentDirectory.changeLastUpdateTimestamp(l_rightNow);

		// What exists at the path decides the branch: nothing creates a file, a File is written
		// over, a NullResource is replaced, and anything else is a duplicate.
		l_entryOverwritten = DirectoryEntry.find(p_virtualServer, l_direntName, true, p_context);
		if ( l_entryOverwritten == null ) {
			// create
			return writeNewFile(p_virtualServer, p_name, p_context, p_binaryObject, p_mimeType, p_ownerPrincipalID,
								l_rightNow, l_parentDirectory, p_logging, p_revisionable );

		} else {
  		// calculate the checkout flags so that we know the locking state
  		l_entryOverwritten.calculateCheckoutFlags();
  		// The checkout flags are computed first, which also throws on an inconsistent state,
  		// before the write check on the existing entry.
  		l_entryOverwritten.checkAllForWrite();

			if ( l_entryOverwritten instanceof File ) {
				File l_file = (File)l_entryOverwritten;

				File l_newFile = l_file.writeToExistingFile(p_putToWorkingVersion, p_context, p_binaryObject, p_mimeType, p_overwrite);
				return l_newFile;
			} else if ( l_entryOverwritten instanceof NullResource ) {
				// a lock-null resource is replaced by the new file
				return writeToNullResource(p_virtualServer, l_parentDirectory, p_context, p_binaryObject, p_mimeType,
					p_ownerPrincipalID, (NullResource)l_entryOverwritten, l_direntName, l_rightNow, p_logging,
					p_revisionable );
			} else {
				// otherwise just bomb
				throw new DuplicateEntryException("You can not overwrite a "+l_entryOverwritten.getClass()+" with a file.", p_context);
			}
		}
	}

	private static File writeNewFile(VirtualServer p_virtualServer, String p_name, ContextImpl p_context,
								BinaryObject p_binaryObject, String p_mimeType, int p_ownerPrincipalID,
								Timestamp l_rightNow, Directory p_parent, Boolean p_logging, Boolean p_revisionable)
								throws NoSuchParentDirectoryException, EntryWriteException, EntryLockedException,
								EntryConditionsException, InvalidRequestException, StorageServerException,
								DuplicateEntryException, QuotaExceededException, VersionException,
								EntryPermissionDeniedException {

		p_parent.checkAllForWrite();


		// determining the inherited properties from the parent
		PropertyInheritor l_inheritor = new PropertyInheritor(p_virtualServer, p_parent, p_context);
		HashMap l_inheritedProperties = l_inheritor.getInheritedProperties();

		boolean l_loggingFlag = calculateLoggingForFileWrite(p_logging, null, l_inheritedProperties, p_context);
		boolean l_revisionableFlag = calculateVersioningForFileWrite(p_revisionable, null, l_inheritedProperties, p_context);

		String p_parentEntryName = p_parent.getName();
		String l_direntName = p_parentEntryName+"/"+p_name;
		int l_ownerPrincipalID = p_ownerPrincipalID;
		// Under owner determination method 0 the parent's owner is used and p_ownerPrincipalID is
		// ignored.
		if ( Parameters.getOwnerDeterminationMethod() == 0 ) {
			l_ownerPrincipalID = p_parent.m_ownerPrincipalID;
		}
		File l_newFile = null;

		try {
			String l_docStore = p_parent.getDocstoreName();
			int l_user = PrincipalIDCache.getInternalPrincipalID(l_docStore, p_context.getContextUser().getPrincipalID(), p_context);
			// A new file starts with latest and highest version 1 and no checkout flags, and gets
			// new IDs from the xyf_files and xyf_urls sequences.
			l_newFile = (File)DirectoryEntry.populateDirectoryEntry(p_virtualServer, l_direntName, l_ownerPrincipalID, p_context, "F",
								SequenceGenerator.getNextval("xyf_files"), p_parent.m_ID,
								p_mimeType, "",  l_revisionableFlag, 	// content type, content language, is revisionable
								p_parent.m_ownerChildInheritDeleteable,
								p_parent.m_ownerChildInheritWriteable,
								p_parent.m_ownerChildInheritDeleteable,
								p_parent.m_ownerChildInheritWriteable,
								"",
								l_rightNow, l_user, 	// create timestamp & user
								l_rightNow, l_user, 	// last update timestamp & user
								p_parent.m_userChildInheritReadable,
								p_parent.m_userChildInheritWriteable,
								p_parent.m_userChildInheritDeleteable,
								p_parent.m_userChildInheritPermissionable,
								p_parent.m_userChildInheritReadable,
								p_parent.m_userChildInheritWriteable,
								p_parent.m_userChildInheritDeleteable,
								p_parent.m_userChildInheritPermissionable,
								p_binaryObject.getSize(), -1,					// size and quota.
										false,
										l_loggingFlag, false,
										false,
										1,								// latest version
										null, "",
										1,								// m_highestVersion
										false,							// m_hasSubscriptions
										1,
										l_docStore,						// doc store name
										0,								// checkout flags
										SequenceGenerator.getNextval("xyf_urls"));		// m_pathID
		} catch ( BridelinException l_xe ) {
			if ( l_xe instanceof StorageServerException ) {
				throw (StorageServerException)l_xe;
			} else {
				throw new StorageServerException("File:1703",l_xe, p_context);
			}
		}


		if ( l_newFile == null ) {
			throw new StorageServerException("File:1647",p_context);
		}

		// The entry is inserted before its quota is charged and before its initial revision is
		// created.
		l_newFile.commonInsertLogic(p_parent,false);
		l_newFile.allocateQuota( p_binaryObject.getSize(), null);

		Revision l_revision = Revision.createInitialRevision( l_newFile, p_binaryObject );
		l_newFile.addRevisionToCache( l_revision );

		// copies all locks on the parent onto the file
		l_newFile.copyLocks(p_parent, false);

		// make sure the new file inherits the properties of its parent directory
		try{
			l_newFile.inheritDeadProperties(l_inheritedProperties);
		} catch (PropertyValueFormatException l_pvfe) {
			throw new StorageServerException("File:1645", p_context);
		}

		p_context.addEvent(new FileSystemEntryCreatedEventImpl(l_newFile), true);

		return l_newFile;

	}

	private static File writeToNullResource(VirtualServer p_virtualServer, Directory p_parent, ContextImpl p_context,
		BinaryObject p_binaryObject, String p_mimeType, int p_ownerPrincipalID, NullResource p_nullResource,
		String	l_direntName, Timestamp l_rightNow, Boolean p_logging, Boolean p_revisionable)
		throws EntryWriteException, EntryLockedException, EntryConditionsException, InvalidRequestException,
		StorageServerException, VersionException, QuotaExceededException {

		String l_docStore;
		int l_user;
		int	l_ownerPrincipalID, l_writeOverNulLResCheckoutFlags;
		l_ownerPrincipalID = p_ownerPrincipalID;

		if ( Parameters.getOwnerDeterminationMethod() == 0 ) 
			l_ownerPrincipalID = p_nullResource.m_ownerPrincipalID;

		// determining the inherited properties from the parent
		PropertyInheritor l_inheritor = new PropertyInheritor(p_virtualServer, p_parent, p_context);
		HashMap l_inheritedProperties = l_inheritor.getInheritedProperties();

		boolean l_loggingFlag = calculateLoggingForFileWrite(p_logging, null, l_inheritedProperties, p_context);
		boolean l_revisionableFlag = calculateVersioningForFileWrite(p_revisionable, null, l_inheritedProperties, p_context);

		// The null resource leaves the cache before a File is built under the same name, so
		// lookups do not return the stale entry.
		p_context.removeDirectoryEntryFromCache(p_nullResource);

		try {
			l_docStore = p_nullResource.getDocstoreName();
			l_user = PrincipalIDCache.getInternalPrincipalID(l_docStore, p_context.getContextUser().getPrincipalID(), p_context);
		} catch (BridelinException l_xe) {
			if ( l_xe instanceof StorageServerException ) {
				throw (StorageServerException)l_xe;
			} else {
				throw new StorageServerException("File:1603", l_xe, p_context);
			}
		}

		// the new file keeps the null resource's ID, creation data, subscriptions, checkout flags and path ID
		l_writeOverNulLResCheckoutFlags = p_nullResource.calculateCheckoutFlags();
		// The new file reuses the null resource's ID, parent, creation data, subscriptions,
		// checkout flags and path ID.
		File l_file = (File)DirectoryEntry.populateDirectoryEntry(p_virtualServer,
				l_direntName, l_ownerPrincipalID, p_context, "F",
				p_nullResource.m_ID,
				p_nullResource.m_parentID,
				p_mimeType, "",
				l_revisionableFlag,	// is revisionable
				p_nullResource.m_ownerDeleteable,
				p_nullResource.m_ownerWriteable,
				p_nullResource.m_ownerChildInheritDeleteable,
				p_nullResource.m_ownerChildInheritWriteable,
				"",
				p_nullResource.m_creationDate, p_nullResource.m_createdBy,
				l_rightNow, l_user, 	// last update timestamp & user
				p_nullResource.m_userChildInheritReadable,
				p_nullResource.m_userChildInheritWriteable,
				p_nullResource.m_userChildInheritDeleteable,
				p_nullResource.m_userChildInheritPermissionable,
				p_nullResource.m_userChildInheritReadable,
				p_nullResource.m_userChildInheritWriteable,
				p_nullResource.m_userChildInheritDeleteable,
				p_nullResource.m_userChildInheritPermissionable,
				p_binaryObject.getSize(), -1, false,
				l_loggingFlag, true, false,
				1, null, "", 1,
				p_nullResource.m_hasSubscriptions,	// keep subscriptions of the null resource
				1,
				l_docStore,						// doc store name
				l_writeOverNulLResCheckoutFlags,
				p_nullResource.m_pathID);

		// This is used instead of commonInsertLogic because the ID is the null resource's own.
		l_file.replaceNullResource();

		l_file.allocateQuota( p_binaryObject.getSize(), null);

		Revision l_revision = Revision.createInitialRevision( l_file, p_binaryObject );
		l_file.addRevisionToCache( l_revision );

		p_context.addEvent(new FileSystemEntryCreatedEventImpl(l_file), true);
		return l_file;
	}

	private File writeToExistingFile(boolean p_putToWorkingVersion, ContextImpl p_context, BinaryObject p_binaryObject,
									String p_mimeType, boolean p_overwrite )
		throws EntryWriteException, EntryLockedException, EntryConditionsException, InvalidRequestException,
		StorageServerException, VersionException, QuotaExceededException, RecursiveDeleteException, EntryDeleteException,
		DuplicateEntryException, InvalidTrashCanException, EntryOwnerException {
		File l_return = this;

		if ( this.isRevisionable() == true ) {
			putToRevisionable( p_binaryObject, p_putToWorkingVersion, p_context );
		} else {
			// a non-revisionable file is replaced by a new file object
			File l_newFile = overwrite( this, getName(), p_binaryObject, p_mimeType, m_logging, p_overwrite, p_context );
			l_return = l_newFile;
		}

		// A write ticket is counted once per successful write, after the content is stored.
		if ( m_ticketUsedForWrite != null ) {
			incrementWriteTicketUsage();
		}

		return l_return;
	}

	/**
	 * An explicit value wins, then the overwritten file, then the inherited property, and false
	 * when none is set. Every call in this class passes null for the overwritten file.
	 */
	private static boolean calculateLoggingForFileWrite(Boolean p_apiChoice, File p_fileOverwritten,
			HashMap p_inheritedProperties, ContextImpl p_context) throws StorageServerException {
		// an explicit choice wins, then the overwritten file, then the inherited property
		if ( p_apiChoice != null ) {
			return p_apiChoice.booleanValue();
		} else if ( p_fileOverwritten != null ) {
			return p_fileOverwritten.isLogging();
		} else {
			String l_loggingString = (String) p_inheritedProperties.get( AccessLoggingProperty.ACCESS_LOGGING.getPropertyID());
			if (l_loggingString == null)
				return false;
			else {
				try {
					return BooleanProperty.getBooleanValue(l_loggingString);
				} catch (InternalException l_ie) {
					throw new StorageServerException("File:1702 - error getting inheritedlogging value ", l_ie, p_context);
				}
			}
		}
	}

	/**
	 * Same precedence as for logging: explicit value, then overwritten file, then inherited
	 * property, and otherwise false.
	 */
	private static boolean calculateVersioningForFileWrite(Boolean p_revisionable, File p_fileOverwritten,
			HashMap p_inheritedProperties, ContextImpl p_context) throws StorageServerException {
		// an explicit choice wins, then the overwritten file, then the inherited property
		if ( p_revisionable != null ) {
			return p_revisionable.booleanValue();
		} else if ( p_fileOverwritten != null ) {
			return p_fileOverwritten.isRevisionable();
		} else {
			String l_revisionableString = (String) p_inheritedProperties.get(VersioningProperty.VERSIONING.getPropertyID());
			if (l_revisionableString == null)
				return false;
			else {
				try {
					return BooleanProperty.getBooleanValue(l_revisionableString);
				} catch (InternalException p_ie) {
					throw new StorageServerException("File:1710 - error getting inherited revisionable value", p_ie, p_context);
				}
			}
		}
	}

	/*
		Replaces a non-revisionable file with a new file holding the new content. The old entry is
		renamed out of the way, the new one takes over its path ID, locks, properties,
		subscriptions and comments, and the old entry is then deleted.
	 */
	private static File overwrite (File p_file, String p_direntName, BinaryObject p_newBlob, String p_mimeType,
									boolean p_logging, boolean	p_allowOverwrite, ContextImpl p_context)
	throws StorageServerException, InvalidRequestException, VersionException, EntryLockedException,
	EntryWriteException, EntryConditionsException, RecursiveDeleteException, QuotaExceededException,
	EntryDeleteException, DuplicateEntryException, InvalidTrashCanException, EntryOwnerException {

		// This replaces a non-revisionable file with a new entry and returns the new entry. The
		// File passed in no longer stands for the live entry afterwards.
		File l_tmpFile = p_file;
		File l_file = null;
		if ( p_allowOverwrite ) {

			p_context.removeDirectoryEntryFromCache(p_file);

		l_tmpFile.lockAndMarkForChange( true );
		// The old entry is renamed with a random suffix and persisted below, so the new row can
		// take its name. The suffix is cut off again at the last "_" before the old entry is
		// deleted.
		l_tmpFile.m_direntName = l_tmpFile.m_direntName+"_"+ServletUtil.getRandom();	// rename the old file so the new one can take its name
		int l_oldPathID = l_tmpFile.m_pathID;
		try {

			// The old entry gets a fresh path ID, and the new file is built with l_oldPathID, so
			// the path ID stays with the name.
			l_tmpFile.m_pathID = SequenceGenerator.getNextval("xyf_urls");
			// The rename and the new path ID must be written before the new entry is populated
			// under the same name.
			l_tmpFile.postChanges();
			Timestamp l_rightNow = ServletUtil.getGMT();
			Timestamp l_creationTimestamp = l_tmpFile.getCreationTimestamp();
			String l_docStore = l_tmpFile.getDocstoreName();
			int l_user = PrincipalIDCache.getInternalPrincipalID( l_docStore,p_context.getContextUser().getPrincipalID(),p_context);

				// The replacement is never revisionable. Logging is on if it was requested or if
				// the old file had it.
				l_file = (File)DirectoryEntry.populateDirectoryEntry(p_file.m_virtualServer, p_direntName, l_tmpFile.m_ownerPrincipalID,
								p_context, "F", SequenceGenerator.getNextval("xyf_files"),
								l_tmpFile.m_parentID,
								p_mimeType, "", false,					// content type, content language, isVersioned
						l_tmpFile.m_ownerDeleteable,
						l_tmpFile.m_ownerWriteable,
						l_tmpFile.m_ownerChildInheritDeleteable,
						l_tmpFile.m_ownerChildInheritWriteable,
						"",
						l_creationTimestamp, l_tmpFile.m_createdBy, l_rightNow, l_user,
						l_tmpFile.m_userReadable,
						l_tmpFile.m_userWriteable,
						l_tmpFile.m_userDeleteable,
						l_tmpFile.m_userPermissionable,
						l_tmpFile.m_userChildInheritReadable,
						l_tmpFile.m_userChildInheritWriteable,
						l_tmpFile.m_userChildInheritDeleteable,
						l_tmpFile.m_userChildInheritPermissionable,
						p_newBlob.getSize(), -1, false,
						p_logging || l_tmpFile.m_logging,
						false, false, 1, null, "", 1,
						l_tmpFile.m_hasSubscriptions,
						1,
						l_docStore,						// doc store name
						l_tmpFile.calculateCheckoutFlags(),		// checkOutFlags
						l_oldPathID);									// the new file keeps the old path ID

		} catch ( StorageServerException l_sse ) {
			throw l_sse;
		} catch ( BridelinException l_xe) {
			throw new StorageServerException("File:1528",l_xe,p_context);
		}

		l_file.commonInsertLogic(l_tmpFile, false);
		// copies all locks on the old file
		l_file.copyLocks(l_tmpFile, true);


		Revision l_revision = Revision.createInitialRevision( l_file, p_newBlob );
		l_file.addRevisionToCache( l_revision );

		try {
			 l_file.copyProperties(l_tmpFile, l_tmpFile.getFileVersion(), true);	
			 // pass true to remove live props that are not supported by the destination TLD
		}
		catch (PropertyInvalidException l_pie) {	
			throw new StorageServerException("File:1405 - source file had invalid properties", l_pie, l_file.getContext());
		} catch (EntryPermissionDeniedException l_epde) {
			throw new StorageServerException("File:1868",l_epde,l_file.getContext());
		} catch (PropertyValueFormatException l_pvfe) {
			throw new StorageServerException("File:1873",l_pvfe,l_file.getContext());
		}
		l_file.moveSubscriptions(l_tmpFile);
		l_file.copyComments(l_tmpFile);

		// delete the old entry with security checks disabled
		FileSystemSecurityManager2 l_secmgr = l_tmpFile.getContext().getContextFileSystemSecurityManager();
		// The old entry is deleted under the admin security manager, so this caller needs write
		// rights only, not delete rights on the old file. The caller's manager is put back
		// afterwards.
		l_tmpFile.getContext().setFileSystemSecurityManager(FileSystemAdminSecurityManager.getInstance());
		try {
		DirectoryEntry l_parent = DirectoryEntry.find(l_file.m_virtualServer, FileSystemUtil.getParentFullName(l_file.m_direntName), true, p_context);
		if ( l_parent == null ) {
			throw new StorageServerException("File:1489",p_context);
		}
		l_tmpFile.m_direntName = l_tmpFile.m_direntName.substring(0, l_tmpFile.m_direntName.lastIndexOf("_"));

		// This goes to the parent's trashcan with size management on, so the old content's size is
		// released before the new size is charged below.
		l_tmpFile.internalDeleteNode(l_parent.m_trashcanPath, true);
		} finally {
		l_tmpFile.getContext().setFileSystemSecurityManager(l_secmgr);
		}

		l_file.allocateQuota( p_newBlob.getSize(), null);

		p_context.addEvent(new FileSystemEntryChangedEventImpl(l_file), true);
		} else {
			// Without p_allowOverwrite an existing non-revisionable file is never replaced.
			throw new DuplicateEntryException(p_context);
		}
		return l_file;
	}

	private void putToRevisionable (BinaryObject p_newBlob, boolean p_putToWorkingVersion, ContextImpl p_context)
		throws VersionException, InvalidRequestException, StorageServerException, EntryConditionsException,
		EntryWriteException, EntryLockedException, QuotaExceededException {
		// The target switches to working before versionWriteStart, so that call skips the implicit
		// checkout. Without a working checkout the write fails with VersionException.
		if ( p_putToWorkingVersion ) {
			try {
				setFileVersionTargetToWorking();
			} catch ( RevisionNotFoundException l_rnfe) {
				throw new VersionException(1, p_context);
			}
		}
		versionWriteStart();

		overlayRevision(p_newBlob);

		versionWriteEnd();


		p_context.addEvent(new FileSystemEntryChangedEventImpl(this), true);
	}



	private void addRevisionToCache(Revision p_revision) throws StorageServerException {
		if ( m_revisions == null ) {
			m_revisions = new IntHashtable();
		}
		m_revisions.put(p_revision.getVersion(), p_revision);
	}

    /**
     * Moves this file within its docstore by updating its path, parent, path ID and owner.
     */
    private void standardMove(String p_toParent, String p_toName, boolean p_overwrite, boolean p_trash,
    		boolean p_manageSize, long p_totalFileSize) throws StorageServerException, EntryLockedException,
    		EntryWriteException, QuotaExceededException, EntryConditionsException, InvalidRequestException, VersionException {

		// get the new parent, and use the canonical name that this returns
		DirectoryEntry l_parent = DirectoryEntry.find( m_virtualServer,
			p_toParent, false, m_context);
		if (l_parent == null) {
			throw new StorageServerException("File:978",m_context);
		}

		p_toParent = l_parent.getName();
		String l_commonParent = getNearestCommonParentPath(l_parent); // computed before the path changes

		lockAndMarkForChange( true );
		m_direntName = p_toParent+"/"+p_toName;
		m_fileName = p_toName;
		m_parentID = l_parent.getID();
		try {
			// Every move within a docstore gets a new path ID.
			m_pathID = SequenceGenerator.getNextval( "xyf_urls" );
		} catch ( InternalException l_ie ) {
			throw new StorageServerException("File:1614",l_ie,m_context);
		}
		// a file moved to the trash, or moved under the parent-owner policy, takes the parent's owner
		if ( p_trash || Parameters.getOwnerDeterminationMethod() == 0 )
			m_ownerPrincipalID = l_parent.m_ownerPrincipalID;
		m_trashcanPath = l_parent.m_trashcanPath;

		// The changes are persisted before quota is re-added and the entry is cached under its new
		// name.
		postChanges();

		// now add this moved item's quota to the new parent
		if ( p_manageSize ) {
	       	// The size is added back at the same common parent where moveNode released it.
	       	allocateQuota( p_totalFileSize, l_commonParent );
		}

		m_context.putDirectoryEntryIntoCache(m_virtualServer, m_direntName, this);

		// a trashcan move resets the access control entries from the parent
       	if ( p_trash ) {
				resetAccessControlEntry (l_parent);
       	}

		// copy the parent's locks onto this object
		copyLocks(l_parent, false);
	}

	// Cross Docstore move
	private void crossDocstoreMove(String p_toParent, String p_toName, boolean p_manageSize, long l_totalSize)
		throws StorageServerException, EntryWriteException,
		EntryConditionsException,QuotaExceededException,NoSuchParentDirectoryException, RecursiveDeleteException,
		EntryDeleteException, EntryLockedException, InvalidRequestException, VersionException, InvalidTrashCanException, 
		EntryOwnerException {
	
		if (XSSLog.m_bFileSysEntryTrace)
			XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "File:1799", "Cross-docstore move of " + getName() + " (" + getEntryID()+ ")" +
			 " to " + p_toParent + "/" + p_toName);
	
       		// a new file is created in the destination docstore with all revisions, properties,
       		// access control entries, subscriptions and comments; the source is then deleted.
			DirectoryEntry l_parent = DirectoryEntry.find(getVirtualServer(),p_toParent, false, m_context);
			if (l_parent == null) {
				throw new NoSuchParentDirectoryException(m_context);       			
			}
			p_toParent = l_parent.getName();
       		int l_thisVersion = -1;
     		String l_destOwnerStringID;
			try {
       		
				l_thisVersion = m_thisVersion.getValue();

				l_destOwnerStringID = null;				
     			
			} catch (NoValueException l_nve) {
				throw new StorageServerException("File:2029",l_nve,m_context);
			}
       		
			try {
				// map the owner to the destination docstore
				l_destOwnerStringID = PrincipalIDCache.getPrincipalID(l_parent.getDocstoreName(), m_ownerPrincipalID, getContext());
				int l_destInternalOwnerID = PrincipalIDCache.getInternalPrincipalID(l_parent.getDocstoreName(), l_destOwnerStringID, getContext());
				int l_destUser, l_destCreatedBy;
				
				l_destUser = PrincipalIDCache.getInternalPrincipalID(l_parent.getDocstoreName(), getContext().getContextUser().getPrincipalID(), getContext());
				l_destCreatedBy = PrincipalIDCache.getInternalPrincipalID(l_parent.getDocstoreName(), getCreatedBy(), l_parent.getContext());
		
	       		int l_pathID = SequenceGenerator.getNextval( "xyf_urls" );
	       		               		
				// The new entry keeps this file's latest and highest version numbers and its
				// checkout flags, so the copied revisions keep the same numbers. It gets new file
				// and path IDs from the destination's sequences.
				File l_target = (File) DirectoryEntry.populateDirectoryEntry(l_parent.getVirtualServer(), p_toParent+"/"+p_toName, l_destInternalOwnerID,
								l_parent.getContext(), m_type, SequenceGenerator.getNextval("xyf_files"), l_parent.getID(),
								m_contentType, m_contentLanguage,
								isRevisionable(), m_ownerDeleteable, m_ownerWriteable, m_ownerChildInheritDeleteable, m_ownerChildInheritWriteable,
								m_childInheritOnCreate, m_creationDate, l_destCreatedBy, m_lastUpdateDate, l_destUser,
								m_userReadable, m_userWriteable,
								m_userDeleteable, m_userPermissionable, m_userChildInheritReadable, m_userChildInheritWriteable, 
								m_userChildInheritDeleteable, m_userChildInheritPermissionable, m_fileSize, m_quota, m_quotaProtected, 
								m_logging, m_hasLocks, m_hasDeadProperties, m_latestVersion, (l_parent.m_trashcanPath ), m_direntName, m_highestVersion,
									m_hasSubscriptions, 1, l_parent.getDocstoreName(), calculateCheckoutFlags(), l_pathID);
							
				// The full total size is charged on the destination before the entry is inserted
				// there.
				if ( p_manageSize ) {
		       		l_target.allocateQuota( l_totalSize, null );
				}
				
				// create the file in the destination
				l_target.commonInsertLogic(null, false);

				// load every valid revision into m_revisions so it is copied below
				for (int i = 1; i <= m_highestVersion; i++) {
					if (isVersionValid(i)) {
						getRevision(i);
					}
				}
				
				// a checked out working file also has its working revision copied
				if (isCheckedOutWorking())
					getRevision(WORKING_VERSION);	

				// copy properties from the source file to the destination file
				l_target.copyProperties(this, DEFAULT_VERSION, true);					

				// copy the revisions
				l_target.m_revisions = new IntHashtable();
				IntEnumeration l_keys = m_revisions.keys();
				Revision l_toRev = null;
				while(l_keys.hasMoreElements()) {
					int l_key = l_keys.nextElement();
					Revision l_fromRev = (Revision)m_revisions.get(l_key);
					l_toRev = Revision.duplicateInNewDocstore(l_target, l_fromRev);	// create that version again in the other store
					l_target.m_revisions.put(l_key, l_toRev);
					// The target's pointer moves to each copied version so the versioned
					// properties copied next land on that revision rather than on the latest one.
					l_target.setFileVersionTarget(l_fromRev.getVersion());
					// copy the versioned properties to the destination as well
					l_target.copyProperties(this, l_fromRev.getVersion(), false);
				}
				
				// reset the version pointers to what this file had originally
				setFileVersionTarget(l_thisVersion);
				l_target.setFileVersionTarget(l_thisVersion);

					// copy the principal access control entries, except the owner entry
					AccessControlEntry[] l_aclList = findAllPrincipalAccessControlEntry();
	       		
					// The destination starts with an empty access control table and gets the
					// source's principal entries mapped to the destination docstore.
					l_target.m_accessControlEntry = new Hashtable();
					for (int i = 0; i < l_aclList.length; i++) {
						AccessControlEntryImpl l_fromAcl = (AccessControlEntryImpl) l_aclList[i];
						AccessControlEntryImpl l_toAcl = new AccessControlEntryImpl(l_target, 
						PrincipalIDCache.getInternalPrincipalID(l_parent.getDocstoreName(), l_fromAcl.getPrincipalID(), m_context),
								l_fromAcl.isReadable(), l_fromAcl.isWriteable(), l_fromAcl.isDeleteable(), l_fromAcl.isPermissionable());
						if (PrincipalIDCache.getInternalPrincipalID(l_target.getDocstoreName(), l_toAcl.getPrincipalID(), m_context) != 4) {
							l_toAcl.doUpdate();	// do not override owner entry
						}
	       			}
	       			
	       			// copy the new parent's locks
					l_target.copyLocks(l_parent, false);
					
					// copy over all subscriptions on source to new target destination
					l_target.moveSubscriptions(this);

					// copy comments over to new destination file
					l_target.copyComments(this);

					l_target.m_context.putDirectoryEntryIntoCache(l_target.m_virtualServer, l_target.m_direntName, l_target);
	       					       			
			} catch (BridelinException l_xe) {
				throw new StorageServerException("File:1596",l_xe,m_context);
			}       		
				
			// now that the target has been created, permanently delete the source
			deleteNode(true, false);
	}

  /**
     * Writes the new content over the targeted revision, or the working revision, and allocates
     * the size difference against the quota.
     */
    private void overlayRevision(BinaryObject l_newBinaryObject) throws StorageServerException,
    QuotaExceededException, EntryLockedException, EntryConditionsException, EntryWriteException, InvalidRequestException
    {
        boolean l_bInPlace = true;

        Revision l_revision;
		if ( getFileVersion() != WORKING_VERSION ) {
			// Any target other than working writes over the latest revision. After an implicit
			// checkout, that is the new copy.
			l_revision = getRevision(DEFAULT_VERSION);
		}else{
			l_revision = new Revision(this, WORKING_VERSION);
			l_bInPlace = false;
		}

        long l_oldSize = l_revision.getSize();
		long l_newSize = l_newBinaryObject.getSize();
		// Only the size difference is charged. For example, old 1000 and new 1500 charges 500, and
		// a smaller new content gives a negative amount that releases quota.
		allocateQuota( l_newSize - l_oldSize , null);

		l_revision.overlayRevision(this, l_newBinaryObject);

		// update the fileSize directly in memory.
		if ( l_bInPlace ) {
			// The in-memory file size tracks the latest version only. A write to the working
			// revision leaves it unchanged until checkIn sets it.
			changeFileSize(l_newSize);
		}

		l_revision = null;

    }


    // moves the file to the trashcan, or deletes it and its revisions when there is no trashcan path
    private void internalDeleteNode(String p_trashcanPath, boolean p_manageSize) throws StorageServerException, QuotaExceededException,
    		EntryConditionsException, EntryLockedException, EntryDeleteException, RecursiveDeleteException,
    		InvalidRequestException, VersionException, InvalidTrashCanException, EntryOwnerException {

		// A null or empty trashcan path means permanent deletion, with the revisions removed.
		if ( p_trashcanPath != null && !(p_trashcanPath.equals("")) ) {
			try {
				moveToTrashCan(p_trashcanPath);
			} catch ( MoveCopyToSubdirectoryException l_mctse ) {
				// The pending exception is taken off the context before it is wrapped.
				m_context.popException();
				throw new StorageServerException("File:1725",l_mctse,m_context);
			}
		} else{
			// The size is read before the rows are deleted, since getTotalSize queries them.
			long l_fileSize = getTotalSize();

			commonDeleteLogic();

			Revision.deleteRevisions(this);
			if ( p_manageSize ) {
				allocateQuota( l_fileSize*-1, null );
			}
		}
    }





	// private helper to get doc store
	private String getDocStoreName() throws StorageServerException {
		FileSystemTopLevelDirectory l_tld = null;
		// get a handle to the current top level directory, so that we can get a handle to the docstore
		l_tld = TopLevelDirectory.find(getVirtualServer(),
										com.bridelin.storageServer.api.FileSystemUtil.getTopLevelDirectory(getName()),
										getContext());
		if ( l_tld == null ) {
			throw new StorageServerException("File:1578",null,getContext());
		}
		return l_tld.getDocumentStoreName();
	}

	private void changeContentType(String p_contentType) throws StorageServerException,
	InvalidRequestException {
		if (( m_contentType == null ) ? ( p_contentType != null ) : ( !m_contentType.equals(p_contentType) )) {
			lockAndMarkForChange(true);
			m_contentType = p_contentType;
		}

	}

	private void changeLogging(boolean p_logging) throws StorageServerException,
	InvalidRequestException {
		// Events fire only on a real change: a logging enabled or disabled event plus a
		// property-changed event with "1" or "0".
		if( m_logging != p_logging ) {
			lockAndMarkForChange(true);
			m_logging = p_logging;

			if ( p_logging ) {
				m_context.addEvent(new FileSystemEntryLoggingEnabledEventImpl( this ), true);
			} else {
				m_context.addEvent(new FileSystemEntryLoggingDisabledEventImpl(this ), true);
			}

			// Fire event about this property change
				FileSystemEntryPropertyChangedEventImpl l_event = new FileSystemEntryPropertyChangedEventImpl(this,
					AccessLoggingProperty.ACCESS_LOGGING.getPropertyID(),
					(p_logging ? "1" : "0"));
			m_context.addEvent(l_event, true);
		}
	}

	private void checkInInPlace() throws StorageServerException, VersionException, EntryLockedException,
	EntryWriteException, EntryConditionsException, InvalidRequestException {
		// Checking in in place creates nothing; that revision was made at checkout, so only the
		// flags change.
		checkAllForWrite();

		if ( !isCheckedOutInPlace() ) {
			throw new VersionException( 1, getContext());
		}

		// check in means clearing the checkout flags
		lockAndMarkForChange( true );
		clearCheckoutFlags();
		m_context.addEvent(new FileSystemEntryChangedEventImpl(this), true);
	}

	/**
	 * This does not lock the entry. Every caller locks and marks the entry first.
	 */
	private void clearCheckoutFlags() {
		m_isCheckedOut.setValue(false);
		m_isAutoCheckout = false;
		m_checkInOnUnlock = false;
		m_checkedOutInPlace = false;
	}

	private void internalCheckOutInPlace(boolean p_bExplicit, boolean p_bLocked) throws StorageServerException,
	VersionException, QuotaExceededException, EntryConditionsException, EntryWriteException, EntryLockedException,
	InvalidRequestException {
		// The order is: quota for the copy, version number, properties, copy, flags, latest
		// version, target, properties. An implicit call on a checked-out file gets false here
		// rather than an exception.
		if ( canBeCheckedOutInPlace(p_bExplicit) ) {
			Revision l_oldRevision = getRevision(getFileVersion());
			allocateQuota( l_oldRevision.getSize(), null );

			int l_internalID = 0;
			// A new in-place version also takes highest+1. For example, highest 4 creates version
			// 5, and changeLatestVersion then raises both latest and highest to 5.
			int l_newVersion = getHighestVersion() + 1;

			try {
				String l_userID = m_context.getContextUser().getPrincipalID();		// record who is updating this object
				l_internalID = PrincipalIDCache.getInternalPrincipalID(getDocStoreName(), l_userID, m_context);
			} catch ( InternalException l_ie ) {
	             throw new StorageServerException("DirectoryEntry:2057 Error setting CreatedBy user on new revision created in checkout.",l_ie, m_context);
		 	}

			// keep the current versioned properties to copy onto the new revision
			Property[] l_oldVersionedProps = getVersionedProperties().getProperties(true);

			l_oldRevision.copyRevision(l_newVersion, l_internalID);
			setCheckOutInPlace(p_bExplicit, p_bLocked);

			try {
				// The latest version must change before the target is set, because
				// setFileVersionTarget only accepts a number that isVersionValid knows about, and
				// the new latest version is always accepted. Swapping these two calls would make
				// the new version number fail validation.
				changeLatestVersion(l_newVersion);
				setFileVersionTarget(l_newVersion);
			} catch (RevisionNotFoundException l_rnfe) {
				throw new StorageServerException("File:2310",l_rnfe, m_context);
			}

			copyDeadPropertiesToNewRevision(l_oldVersionedProps);
		} else if ( isCheckedOutWorking() ) {
			throw new VersionException( 6, getContext());
		} else {
			throw new StorageServerException("File:1755 -- unexplained implicit checkout failure", getContext());
		}
	}

	private static long fileUploadSetup(VirtualServer p_virtualServer, String p_parentEntryName, String p_name,
										ContextImpl p_context, boolean p_overwrite)
		throws DuplicateEntryException, StorageServerException, EntryWriteException, EntryLockedException,
		NoSuchParentDirectoryException, EntryConditionsException, InvalidRequestException
		{
		long l_availableQuota = 0;
		DirectoryEntry l_parent = DirectoryEntry.find(p_virtualServer, p_parentEntryName, false, p_context);
		if ( l_parent == null ) {
			throw new NoSuchParentDirectoryException(p_context);
		}
		p_parentEntryName = l_parent.getName();
		String l_direntName = p_parentEntryName+"/"+p_name;

		l_availableQuota = setupQuotaCheck(p_parentEntryName, p_virtualServer, p_context);

	    DirectoryEntry l_dirent = DirectoryEntry.find(p_virtualServer, l_direntName, false, p_context);

		if ( l_dirent != null ) {
			// A null resource may be written over without p_overwrite. It needs only the write
			// check.
			if ( l_dirent instanceof NullResource ) {
				l_dirent.checkAllForWrite();
			} else if ( l_dirent instanceof Directory ) {
				throw new DuplicateEntryException("can't upload a file over a directory",p_context);
			} else {
				// Checks run in this order: overwrite allowed, writeable, unlocked, then the full
				// write check.
				if ( ! p_overwrite ) {
					throw new DuplicateEntryException(p_context);
				} else if ( ! p_context.isEntryWriteable(l_dirent) ) {
					throw new EntryWriteException(l_dirent.getVirtualServer(), l_dirent.getName(), p_context);
				} else if ( ! p_context.isEntryUnlocked(l_dirent) ) {
					throw new EntryLockedException(l_dirent.getVirtualServer(), l_dirent.getName(), p_context);
				}

				l_dirent.checkAllForWrite();
				// a non-revisionable file being overwritten frees its size, unless the quota is unlimited
				if( !((File)l_dirent).isRevisionable() ) {
					// Long.MAX_VALUE stands for unlimited quota here. Adding to it would overflow,
					// so the overwritten size is added only below it. For example, available 500
					// plus an overwritten file of 300 gives 800.
					if ( l_availableQuota < Long.MAX_VALUE) {
						l_availableQuota += l_dirent.getTotalSize();
					}
				}
			}
		} else {
			l_parent.checkAllForWrite();
		}

		return l_availableQuota;
	}

	private static long setupQuotaCheck(String p_parentEntryName, VirtualServer p_virtualServer, Context p_context)
	throws NoSuchParentDirectoryException, InvalidRequestException, StorageServerException {
		long l_availableQuota;

		DirectoryEntry l_parent = DirectoryEntry.find(p_virtualServer, p_parentEntryName, false, (ContextImpl)p_context);
		if(l_parent == null ) {
			throw new NoSuchParentDirectoryException(p_context);
		}
		// The parent must be a Directory, because only a Directory reports available quota.
		if ( ! (l_parent instanceof Directory) ) {
			throw new NoSuchParentDirectoryException(p_context);
		}
		l_availableQuota = ((Directory)l_parent).getAvailableDirectoryQuota();
		return l_availableQuota;
	}

	private boolean isLastVersionTarget() {
		return ( (m_thisVersion.valueEquals(DEFAULT_VERSION)) || m_thisVersion.valueEquals(getLatestFileVersion()) );

	}

	private boolean isCheckinOnUnlock() {
		return m_checkInOnUnlock;
	}
	/**
	 * Waiting for unlock takes precedence over checking in at write end.
	 */
	private boolean isCheckinOnWriteEnd() {
		if ( isCheckinOnUnlock() ) return false;

		return m_isAutoCheckout;
	}

	private void addWorkingResourceLock( Lock p_lock ) {
		m_hashWorkingLock.put(p_lock.getID(), p_lock);
	}

	/**
	 * Only an explicit checkout of a file that is already checked out throws. An implicit one just
	 * gets false.
	 */
	private boolean canBeCheckedOutInPlace(boolean p_bExplicit) throws VersionException {
		// an explicit checkout of a checked out file is an error
		if ( p_bExplicit && isCheckedOut() ) {
			throw new VersionException( 0,getContext() );
		}
		return !isCheckedOut();

	}

	private void setCheckOutInPlace(boolean p_bExplicit, boolean p_bLocked) throws StorageServerException,
	VersionException {
		if ( canBeCheckedOutInPlace(p_bExplicit) ) {
			lockAndMarkForChange( true );
			m_isCheckedOut.setValue(true);
			m_checkedOutInPlace = true;
			// an implicit checkout is checked in at write end, or at unlock if the file was locked
			if ( !p_bExplicit ) {
				m_isAutoCheckout = true;
				if ( p_bLocked ) {
					m_checkInOnUnlock = true;
				}
			}

		} else {
			throw new StorageServerException("File:182", getContext());
		}

	}

	private void changeContentLanguage(String p_contentLanguage) throws StorageServerException,
	InvalidRequestException	{
		if (( m_contentLanguage != null ) && ( !m_contentLanguage.equals(p_contentLanguage) )) {
			lockAndMarkForChange(true);
			m_contentLanguage = p_contentLanguage;
		}

	}

	private boolean isVersionValid(int p_version) throws StorageServerException {

		// These cases are answered without a query: the latest version, DEFAULT_VERSION and the
		// current target are always valid. Anything else is looked up through Revision.
		if ( (p_version == m_latestVersion) || (p_version == DEFAULT_VERSION) || m_thisVersion.valueEquals(p_version)) {
			return true;
		} else if ( ((p_version == WORKING_VERSION) && isCheckedOutWorking() ) ) {
			return true;
		} else {
			return Revision.isRevisionValid(this, p_version);
		}
	}

	private void copyDeadPropertiesToNewRevision(Property[] p_props)
	throws StorageServerException {
		// Every element is cast to DeadProperty; any other kind of property throws
		// ClassCastException.
		for ( int i = 0; i < p_props.length; i++ ) {
			DeadProperty l_prop = (DeadProperty)p_props[i];
    		try {
	    		addProperty((DeadPropertyDefinition)l_prop.getPropertyDefinition(), l_prop.getValue(), l_prop.getValueLang(), l_prop.getPropertyValueNamespaces(), false);
    		} catch ( DuplicatePropertyException l_dpe) {
				m_context.popException();
				throw new StorageServerException("File:2527",l_dpe,m_context);
    		} catch ( PropertyInvalidException l_pie) {
				throw new StorageServerException("File:2531",l_pie,m_context);
    		} catch ( InvalidRequestException l_ire) {
				throw new StorageServerException("File:2533",l_ire,m_context);
    		} catch ( EntryPermissionDeniedException l_epde) {
				throw new StorageServerException("File:2535",l_epde,m_context);
    		} catch (PropertyWriteException l_pwe) {
				throw new StorageServerException("File:2537",l_pwe,m_context);
			} catch (PropertyValueFormatException l_pvfe) {
				throw new StorageServerException("File:2540",l_pvfe,m_context);
			}
		}

	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/File.java,v 42.44 2005/03/10 16:32:51 builder Exp $");
}
