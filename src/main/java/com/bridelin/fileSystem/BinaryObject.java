package com.bridelin.fileSystem;

import com.bridelin.common.BinaryObjectStorage;
import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.FileSystemBinaryObjectStorage;
import com.bridelin.common.FilterEngine;
import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.StorageLocationImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.DatabaseStorageLocation;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.VirusScanFile;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.events.FileSystemBandwidthEventImpl;
import com.bridelin.fileSystem.sql.BinaryObjectSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A stored content blob: a database row plus its bytes in a final location and an optional
 * temporary one. Each location is reached through a FilterEngine using the pool's storage filter.
 * The class is Runnable so getBytes can load the blob into the cache on a separate thread.
 */
public class BinaryObject implements Runnable
{
	/**
	 * Invalid value for blob length.
	 */
	public static final int INVALID_LENGTH = -1;

	
	/**
	 * Storage states written to the database row. This class compares them only for equality,
	 * never by order, and copyBinaryObject treats 40, 48 and 60 as final.
	 */
	public static final int BO_BEGIN												= 10;
	public static final int BO_WRITE_DONE											= 20;
	public static final int BO_CHK_DUPLICATE_INPROCESS								= 30;
	public static final int BO_CHK_DUPLICATE_COMPLETE								= 40;
	public static final int BO_VIRUS_SCAN_INPROCESS									= 45;
	public static final int BO_VIRUS_SCAN_COMPLETE									= 48;
	public static final int BO_VIRUS_RESCAN_FROM_VIRUSSCAN_COMPLETE_INPROCESS		= 43;
	public static final int BO_VIRUS_RESCAN_FROM_TEMPDEL_COMPLETE_INPROCESS			= 44;
	public static final int BO_TEMPORARY_DELETE_INPROCESS							= 50;
	public static final int BO_TEMPORARY_DELETE_COMPLETE							= 60;
	public static final int BO_DELETE_INPROCESS										= 70;
	public static final int BO_DATA_MOVER_WRITE_DONE								= 80;
	public static final int BO_DATA_MOVER_CHK_DUPLICATE_COMPLETE					= 90;
	public static final int BO_DATA_MOVER_VIRUS_SCAN_COMPLETE						= 100;
	public static final int BO_DATA_MOVER_TEMP_DELETE_COMPLETE						= 110;
	public static final int BO_RECOVERY_MANAGER_WRITE_DONE							= 120;
	public static final int BO_RECOVERY_MANAGER_CHK_DUPLICATE_COMPLETE				= 130;
	public static final int BO_RECOVERY_MANAGER_VIRUS_SCAN_COMPLETE					= 140;
	
	
	/**
	 * Static creator method for a BinaryObject using the given JDBCConnection. The
	 * connection depends on which document store the blob will be stored in. This
	 * method inserts the database row for the new binary object and writes the
	 * contents into the storage (either blob or file system). This method retrieves
	 * the appropriate storage locations and filters for the given JDBCConnection.
	 * Also this method sets the digest and size in the BinaryObject class.
	 */
	public static BinaryObject createBinaryObject(JDBCConnection p_dbcon, Context p_context,
												  InputStream p_in, long p_maxSize)
		throws ByteWritingOverMaxException, ByteWritingException,
			   InternalException, StorageServerException
	{
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		BinaryObject l_binObj = internalCreateBinaryObjectSetup(p_dbcon, p_context, l_binSql);
		
		// Write the contents into the DB or file storage
		MessageDigest l_digest;
		DigestInputStream l_digIn;
		try
		{
			l_digest = MessageDigest.getInstance("MD5");
			l_digIn = new DigestInputStream(p_in, l_digest);
		}
		catch (NoSuchAlgorithmException l_nsae)
		{
			throw new StorageServerException("BinaryObject:10", l_nsae, p_context);
		}

		// putBytes reads through the digest stream, so the MD5 covers exactly the bytes stored.
		// digest() is called only after the stream is fully consumed. If putBytes throws, neither
		// the row nor the object gets a size or digest.
		long l_size = l_binObj.putBytes(l_digIn, p_maxSize);
		byte[] l_result = l_digest.digest();
		String l_digestString = Hex.bytesToHex(l_result);

		// Size and digest go through the caller's connection and last only once the caller
		// commits. The row itself was already committed by internalCreateBinaryObjectSetup.
		l_binSql.updateBinaryObject(p_dbcon, l_size, l_digestString, l_binObj.m_blobID);

		l_binObj.m_size = l_size;
		l_binObj.m_digest = l_digestString;

		if ( XSSLog.m_bFileSysEntryTrace ) {
			XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "BinaryObject:133", "Created new BinaryObject, blobid=" + l_binObj.getBlobID() +
					   ", temporary storage = " + l_binObj.getTemporaryStorageName() + ", final storage = " + l_binObj.getStorageName());
		}
		
		return l_binObj;
	}


	/**
	 * Like createBinaryObject, but it copies the contents from an old binary object.
	 *
	 * @param p_sameDocStore Are the binary objects in the same doc store?
	 * @param p_toDBCon Will the replicated binary object be placed in this connection's doc store.
	 * @param p_fromDBCon The connection of the source binary object
	 * @param p_fromBinaryObject The old binary object.
	 */
	public static BinaryObject copyBinaryObject(boolean p_sameDocStore, JDBCConnection p_toDBCon, JDBCConnection p_fromDBCon,
												BinaryObject p_fromBinaryObject, Context p_context)
		throws StorageServerException
	{
		try
		{
			BinaryObjectSql l_binSql = (BinaryObjectSql)p_fromDBCon.sqlClassLookup(m_className);
			
			// If we're in the same doc store and the binary object is in some final state,
			// all we have to do is increase the reference count of the old object.
			if ( (p_sameDocStore == true) &&
				 (p_fromBinaryObject.m_storageState == BO_CHK_DUPLICATE_COMPLETE ||
				  p_fromBinaryObject.m_storageState == BO_VIRUS_SCAN_COMPLETE ||
				  p_fromBinaryObject.m_storageState == BO_TEMPORARY_DELETE_COMPLETE) )
			{
				// Only states 40, 48 and 60 allow sharing. A source in any other state, or in
				// another doc store, is copied in full below. Here the source instance itself is
				// returned to the caller.
				l_binSql.updateRefCount(p_fromDBCon, p_fromBinaryObject.m_blobID);
				return p_fromBinaryObject;
			}

			// The new object must be created through the destination connection, so the SQL class
			// is looked up again for it.
			l_binSql = (BinaryObjectSql)p_toDBCon.sqlClassLookup(m_className);
			
			// Otherwise, do a full create and just copy the contents of the old binary object
			BinaryObject l_binObj = internalCreateBinaryObjectSetup(p_toDBCon, p_context, l_binSql);
			// Content goes to the new object's final and temporary engines under the new blob ID.
			// Size and digest are taken from the source, not recomputed.
			FilterEngine.copyContentTo2(l_binObj.m_storageEngine, l_binObj.m_blobID,
									   l_binObj.m_tempStorageEngine, l_binObj.m_blobID,
									   p_fromBinaryObject.m_storageEngine, p_fromBinaryObject.m_blobID);

			l_binSql.updateBinaryObject(p_toDBCon, p_fromBinaryObject.m_size, p_fromBinaryObject.m_digest,
										l_binObj.m_blobID);
			
			l_binObj.m_size = p_fromBinaryObject.m_size;
			l_binObj.m_digest = p_fromBinaryObject.m_digest;
			return l_binObj;
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("BinaryObject:233", l_ie, p_context);
		}
	}
		


	/**
	 * Get the BLOB natural identifier.
	 */
	public int getBlobID()
	{
		return m_blobID;
	}
	

	/**
	 * Get the number of references to this binary object.
	 */
	public int getRefCount()
	{
		return m_refCount;
	}


	/**
	 * Return the size of the binary object as a long.
	 */
	public long getSize()
	{
		return m_size;
	}


	/**
	 * Return the state of the binary object as a string.
	 */
	public String getState()
	{
		return m_state;
	}


	/**
	 * Gets the MD5 digest of this binary object's contents.
	 */
	public String getDigest()
	{
		return m_digest;
	}


	/**
	 * Get the storage state of the binary object.
	 *
	 * @see BinaryObject
	 */
	public int getStorageState()
	{
		return m_storageState;
	}
	

	/**
	 * Get the date the binary object was created on.
	 */
	public Timestamp getStorageDate()
	{
		return m_storageDate;
	}


	/**
	 * Returns the current final storage location of the binary object.
	 */
	public StorageLocation getStorageLocation()
	{
		return m_storageLocation;
	}


	/**
	 * Returns the agreed upon name of the final storage location.
	 */
	public String getStorageName()
	{
		return m_storageName;
	}


	/**
	 * Returns the temporary storage location of the binary object. Or
	 * <code>null</code> if the temporary location has been deleted.
	 */
	public StorageLocation getTemporaryStorageLocation()
	{
		return m_temporaryStorageLocation;
	}


	/**
	 * Returns the agreed upon name of the binary object in the temporary location.
	 */
	public String getTemporaryStorageName()
	{
		return m_temporaryStorageName;
	}
	

	/**
	 * Writes the requested range of the blob out to the specified <code>OutputStream</code>. If
	 * <code>p_commit</code> is true, then this method will commit the
	 * <code>p_context</code> before the <code>OutputStream</code> has completed
	 * writing. <code>p_loadInToCache</code> determines if the binary object should
	 * be loaded into the common memory cache, so that commonly accessed documents
	 * are read directly out of memory instead of re-reading them from the doc
	 * stores.
	 */
	public void getBytes(OutputStream p_out, long p_startPosition, long p_length,
						 boolean p_commit, boolean p_bandwidthUsed, boolean p_loadInToCache, boolean p_bLog,
						 Context p_context, VirtualServer p_bandwidthVS, String p_fileFullPath)
		throws StorageServerException
	{
		m_commit = p_commit;
		
		// A zero-length request only commits, when asked, and returns. It skips the range check,
		// so any start position is accepted.
		if (p_length == 0)
		{
			if (m_commit == true)
			{
				try
				{
					p_context.commitContext();
				}
				catch (BridelinException l_xe)
				{
					if (l_xe instanceof StorageServerException)
					{
						throw (StorageServerException)l_xe;
					}
					
					throw new StorageServerException("BinaryObject:20", l_xe, p_context);
				}
			}
			return;
		}

		// For example, size 1000, start 800, length 200 passes. Start 900, length 200 reaches 1100
		// and throws.
		if ((p_length + p_startPosition) > m_size)
		{
			throw new StorageServerException("BinaryObject:30 Can't Read Past the Size of the File", p_context);
		}

		try
		{
			m_cacheEntry = BinaryObjectCache.find(m_blobID);
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("BinaryObject:40", l_ie, p_context);
		}
		
		// On a cache hit the context is committed before any bytes are streamed.
		if (m_cacheEntry != null)
		{
			// We have the binary in cache.

			if (m_commit)
			{
				try
				{
					p_context.commitContext();
				}
				catch (BridelinException l_xe)
				{
					if (l_xe instanceof StorageServerException)
					{
						throw (StorageServerException)l_xe;
					}
					
					throw new StorageServerException("BinaryObject:50", l_xe, p_context);
				}
			}
			
			readFromCacheEntry(p_out, p_startPosition, p_length, p_bandwidthUsed,
							   p_context, p_bandwidthVS, p_fileFullPath);
			BinaryObjectCache.m_cacheHits++;
		}
		else
		{
			if (p_loadInToCache)
			{
				// Attempt to cache the binary.
				try
				{
					// add may yield null. The read then goes straight to storage in the else
					// branch below.
					m_cacheEntry = BinaryObjectCache.add(m_blobID, m_size);
				}
				catch (InternalException l_ie)
				{
					throw new StorageServerException("BinaryObject:60", l_ie, p_context);
				}
			}

			if (m_cacheEntry != null)
			{
				// We are currently caching the binary, wait for the binary
				// to catch up.
				Thread l_thread = new Thread(this, "BinaryObject Add " + m_blobID);

				try
				{
					l_thread.start();
					readFromCacheEntry(p_out, p_startPosition, p_length, p_bandwidthUsed,
									   p_context, p_bandwidthVS, p_fileFullPath);
					BinaryObjectCache.m_cacheMisses++;
				}
				finally
				{
					try
					{
						// Joined in finally so the loader has finished, successfully or not,
						// before getBytes returns or throws. An interrupt only ends the wait.
						l_thread.join();
					}
					catch (InterruptedException l_ie)
					{
					}
				}
			}
			else
			{
				// The binary is not cached, so read it directly from storage.
				long l_total = 1;
				
				try
				{
					if (p_bandwidthUsed)
					{
						// Start and end bandwidth events bracket the read. The end event is sent
						// from finally so it also fires when the read fails.
						FileSystemBandwidthEventImpl l_event =
							new FileSystemBandwidthEventImpl(p_bandwidthVS, p_fileFullPath,
															 true, true, p_length, 0);
						((ContextImpl)p_context).addEvent(l_event, false);
					}

					// Only external storage is committed before the read in this branch.
					if ((m_storageEngine.isExternalStorage() == true) && (m_commit == true))
					{
						try
						{
							p_context.commitContext();
						}
						catch (BridelinException l_xe)
						{
							if (l_xe instanceof StorageServerException)
							{
								throw (StorageServerException)l_xe;
							}
							
							throw new StorageServerException("BinaryObject:70", l_xe, p_context);
						}
					}

					if ( XSSLog.m_bFileSysEntryTrace ) {
						XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "BinaryObject:80", "Start read from file for " + m_blobID +
								   " (" + Long.toString(System.currentTimeMillis()) + ")");
					}

					try
					{
						m_storageEngine.openForRead(m_blobID);
						try
						{
							l_total = m_storageEngine.getBytes(p_startPosition, p_out, p_length);
						}
						finally
						{
							m_storageEngine.closeAfterRead();
						}
					}
					catch (ByteWritingException l_bwe)
					{
						// The partial count is recorded for the end event before the exception is
						// converted. An IOException cause is rethrown as StorageServerIOException.
						l_total = l_bwe.getAmountWritten();
						if ( l_bwe.getCausingException() instanceof IOException )
							throw new StorageServerIOException("BinaryObject:385", l_bwe.getCausingException(), p_context);
						else
							throw new StorageServerException("BinaryObject:390 " + l_bwe.toString(), l_bwe.getCausingException(), p_context);
					}
					catch (InternalException l_ie)
					{
						throw new StorageServerException("BinaryObject:85", l_ie, p_context);
					}
					
					if ( XSSLog.m_bFileSysEntryTrace ) {
						XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "BinaryObject:110", "End read for " + m_blobID +
								   " (" + Long.toString(System.currentTimeMillis()) + ")");
					}
					BinaryObjectCache.m_cacheFullMisses++;
				}
				finally
				{
					if (p_bandwidthUsed)
					{
						FileSystemBandwidthEventImpl l_event =
							new FileSystemBandwidthEventImpl(p_bandwidthVS, p_fileFullPath,
															 false, true, p_length, l_total - 1);
						((ContextImpl)p_context).addEvent(l_event, false);
					}
				}
			}
		}
	}


	/**
	 * Loads the binary into the cache entry. This runs on the thread started by
	 * getBytes, which reads the cached data out while it is being loaded. The cache
	 * entry is marked as errored if the load fails.
	 */
	public void run()
	{
		// Starts as errored and is cleared only after the entry is fully loaded and closed. Any
		// exception or Error therefore leaves the entry marked errored, so waiting readers stop
		// instead of polling forever.
		boolean l_errored = true;
		try
		{
			OutputStream l_cacheOutStream = m_cacheEntry;
			if ( XSSLog.m_bFileSysEntryTrace ) {
				XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "BinaryObject:110", "Start load into cache from file for " + m_blobID +
						   " (" + Long.toString(System.currentTimeMillis()) + ")");
			}
			
			m_storageEngine.openForRead(m_blobID);
			try
			{
				// Loads the whole blob from offset 0, whatever range the caller asked for.
				m_storageEngine.getBytes(0, l_cacheOutStream, m_size);
			}
			finally
			{
				m_storageEngine.closeAfterRead();
			}

			l_cacheOutStream.close();
			l_errored = false;
			if ( XSSLog.m_bFileSysEntryTrace ) {
				XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "BinaryObject:120", "End load into cache for " + m_blobID +
						   " (" + Long.toString(System.currentTimeMillis()) + ")");
			}
		}
		catch (Exception l_e)
		{
			XSSLog.logException(XSSLog.ERROR, "BinaryObject:130", "Exception", l_e);
		}
		finally
		{
			if (l_errored == true)
				m_cacheEntry.setErrored();
		}
	}


	/**
	 * Retrieves a binary object record from the database that should be virus scanned.
	 * If one should not be ran, then this method returns <code>null</code>.
	 */
	public static BinaryObject getBinaryObjectForVirusScan(JDBCConnection p_dbcon)
		throws InternalException
	{
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		JDBCResultSet l_rset = null;

		try
		{
			// New work is preferred. Only when none is found are rows stalled longer than
			// ERROR_HOURS picked up. The first result set is closed before the second query, and
			// finally closes whichever one is still open.
			l_rset = l_binSql.getBinaryObjectForVirusScanNew(p_dbcon);
			BinaryObject l_return = getBinaryObject(l_rset, p_dbcon);
			if (l_return != null)
				return l_return;

			l_rset.close();
			l_rset = null;

			Timestamp l_timeNow = ServletUtil.getGMT();
			// ERROR_HOURS*60*60*1000 = 7,200,000 ms, two hours back from now. int arithmetic is
			// large enough for this value.
			Timestamp l_timeErrored = new Timestamp(l_timeNow.getTime() - ERROR_HOURS*60*60*1000);
			l_rset = l_binSql.getBinaryObjectForVirusScanStalled(p_dbcon, l_timeErrored);
			return getBinaryObject(l_rset, p_dbcon);
		}
		finally
		{
			if (l_rset != null)
			{
				l_rset.close();
				l_rset = null;
			}
		}
	}


	/**
	 * Retrieves a binary object record from the database that should be virus rescanned.
	 * If one should not be ran, then this method returns <code>null</code>.
	 */
	public static BinaryObject getBinaryObjectForVirusRescan(JDBCConnection p_dbcon, Timestamp p_rescanDate)
		throws InternalException
	{
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		JDBCResultSet l_rset = null;

		try
		{
			l_rset = l_binSql.getBinaryObjectForVirusRescanNew(p_dbcon, p_rescanDate);
			BinaryObject l_return = getBinaryObject(l_rset, p_dbcon);
			if (l_return != null)
				return l_return;

			l_rset.close();
			l_rset = null;

			Timestamp l_timeNow = ServletUtil.getGMT();
			Timestamp l_timeErrored = new Timestamp(l_timeNow.getTime() - ERROR_HOURS*60*60*1000);
			l_rset = l_binSql.getBinaryObjectForVirusRescanStalled(p_dbcon, l_timeErrored);
			l_return = getBinaryObject(l_rset, p_dbcon);
			return l_return;
		}
		finally
		{
			if (l_rset != null)
			{
				l_rset.close();
				l_rset = null;
			}
		}
	}


	/**
	 * Returns the <code>VirusScanFile</code> holding the file name and filter used
	 * to read in the file for the virus scan.
	 */
	public VirusScanFile getFileForVirusScan()
		throws InternalException
	{
		String l_filePath = m_storageEngine.getBinaryObjectStorage().getFileForVirusScan();
		if (l_filePath == null)
			return null;
		return new VirusScanFile(l_filePath, m_storageEngine.getStorageFilter());
	}


	/**
	 * Sets the virus scan state and the virus scan timestamp to the current time.
	 */
	public void setNewVirusScanState(int p_state, JDBCConnection p_dbcon)
		throws InternalException
	{
		// One timestamp serves both the state change and the scan time, so the two always match.
		Timestamp l_now = ServletUtil.getGMT();
		updateBinaryObjectStorageState(p_dbcon, p_state, l_now);
		setVirusScanTimestamp(p_dbcon, l_now);
	}


	/**
	 * Migrates the current BinaryObject to the specified <tt>StorageLocation</tt>
	 * for both final and temporary storage. If the temporary storage is
	 * <tt>null</tt> or unchanged, then the temporary storage will not be copied.
	 * The new locations are committed to the database before the old storage is
	 * deleted.
	 */
	public void migrateToNewStorageLocation(JDBCConnection p_dbcon, StorageLocation p_newStorageLocation,
											StorageLocation p_newTempStorageLocation)
		throws InternalException
	{
		// First check to see if we need to do anything at all.
		if (p_newStorageLocation.equals(m_storageLocation) == true)
			return;
		
		// One timestamp is used for both new file names.
		String l_poolString = p_dbcon.getPoolID();
		String l_storageName = "";
		String l_temporaryStorageName = "";
		Timestamp l_rightNow = ServletUtil.getGMT();
		BinaryObjectStorage l_primary = null;
		BinaryObjectStorage l_temporary = null;
		boolean l_moveIntoDB = false;
		
		if (p_newStorageLocation instanceof ExternalStorageLocation)
		{
			l_storageName =
				FileSystemBinaryObjectStorage.createFilename((ExternalStorageLocationImpl)p_newStorageLocation,
															 m_blobID, l_poolString, l_rightNow);
			l_primary = new FileSystemBinaryObjectStorage((ExternalStorageLocation)p_newStorageLocation,
														  l_storageName);
		}
		else
		{
			l_primary = m_dbBlob;
			l_moveIntoDB = true;
		}
		
		// Temporary storage is moved only when the new location is non-null and a different
		// object. This test compares references, while the final location above uses equals.
		if ((p_newTempStorageLocation != m_temporaryStorageLocation) &&
			(p_newTempStorageLocation != null))
		{
			if (p_newTempStorageLocation instanceof ExternalStorageLocation)
			{
				l_temporaryStorageName =
					FileSystemBinaryObjectStorage.createFilename((ExternalStorageLocationImpl)p_newTempStorageLocation,
																 m_blobID, l_poolString, l_rightNow);
				l_temporary = new FileSystemBinaryObjectStorage((ExternalStorageLocation)p_newTempStorageLocation,
																l_temporaryStorageName);
			}
			else
			{
				l_temporary = m_dbBlob;
				l_moveIntoDB = true;
			}
		}

		// Delete the current temporary storage before copying.
		deleteStorage(p_dbcon, m_tempStorageEngine);

		FilterEngine l_deleteMe = null;
		
		if (l_moveIntoDB == true)
		{
			if (m_storageLocation instanceof DatabaseStorageLocation)
			{
				// The current storage is in the database.
				BinaryObjectStorage.copyBinaryObjectStorage(l_primary, m_blobID, null, -1,
															m_storageEngine.getBinaryObjectStorage(), m_blobID);
			}
			else if ((m_storageLocation.equals(p_newTempStorageLocation) == true) &&
					 (m_storageName.equals(l_temporaryStorageName) == true))
			{
				// The current storage becomes the new temporary storage, so only
				// the primary storage is copied.
				BinaryObjectStorage.copyBinaryObjectStorage(l_primary, m_blobID, null, -1,
															m_storageEngine.getBinaryObjectStorage(), m_blobID);
			}
			else
			{
				BinaryObjectStorage.copyBinaryObjectStorage(l_primary, m_blobID, l_temporary, m_blobID,
															m_storageEngine.getBinaryObjectStorage(), m_blobID);

				// The old primary storage is deleted after the commit.
				l_deleteMe = m_storageEngine;
			}
		}
		else
		{
			if ((m_storageLocation.equals(p_newTempStorageLocation) == true) &&
				(m_storageName.equals(l_temporaryStorageName) == true))
			{
				// The current storage becomes the new temporary storage, so it is kept.
				BinaryObjectStorage.copyBinaryObjectStorage(l_primary, m_blobID, null, -1,
															m_storageEngine.getBinaryObjectStorage(), m_blobID);
			}
			else
			{
				BinaryObjectStorage.copyBinaryObjectStorage(l_primary, m_blobID, l_temporary, m_blobID,
															m_storageEngine.getBinaryObjectStorage(), m_blobID);

				// The old primary storage is deleted after the commit.
				l_deleteMe = m_storageEngine;
			}
		}

		// Update the primary and temporary storage instances, set the new storage locations
		// and filter engines.
		setStorageLocations(p_newStorageLocation, l_storageName, p_newTempStorageLocation,
							l_temporaryStorageName, m_storageEngine.getStorageFilter(), p_dbcon);
		
		try
		{
			// Committing before the delete means the database never points at storage that is
			// already gone. If the commit fails, the old data is still in place.
			p_dbcon.commit();
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("BinaryObject:646", l_sqe);
		}

		// l_deleteMe is null when the old primary was kept as the new temporary storage, and
		// deleteStorage then does nothing.
		deleteStorage(p_dbcon, l_deleteMe);
	}


	/**
	 * Deletes the file system files for both the temporary and primary storage
	 * location and the database record of the binary object.
	 */
	public void delete(JDBCConnection p_dbcon)
		throws InternalException
	{
		// File contents are removed first, then the database row.
		if ((m_tempStorageEngine != null) && (m_tempStorageEngine.isExternalStorage() == true))
		{
			((FileSystemBinaryObjectStorage)m_tempStorageEngine.getBinaryObjectStorage()).delete();
		}
		
		if (m_storageEngine.isExternalStorage() == true)
		{
			((FileSystemBinaryObjectStorage)m_storageEngine.getBinaryObjectStorage()).delete();
		}

		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		l_binSql.deleteBinaryObject(p_dbcon, m_blobID);
	}


	/**
	 * Constructor for a binary object.
	 */
	protected BinaryObject(int p_blobID, int p_refCount, long p_size, String p_state,
						   int p_storageState, Timestamp p_storageDate, String p_digest,
						   int p_storageLocation, String p_storageName, int p_temporaryStorageLocation,
						   String p_temporaryStorageName, DBBinaryObjectStorage p_dbBlob,
						   Timestamp p_recoverDate, StorageFilter p_storageFilter)
		throws InternalException
	{
		m_blobID = p_blobID;
		m_refCount = p_refCount;
		m_size = p_size;
		m_state = p_state;
		m_storageState = p_storageState;
		m_storageDate = p_storageDate;
		m_digest = p_digest;
		m_dbBlob = p_dbBlob;
		m_recoverDate = p_recoverDate;
		
		setStorage(StorageLocationImpl.find(p_storageLocation),
				   p_storageName,
				   StorageLocationImpl.find(p_temporaryStorageLocation),
				   p_temporaryStorageName,
				   p_storageFilter);
	}


	/**
	 * Returns <code>true</code> if there is at least one <code>BinaryObject</code>
	 * which can be migrated to the new <code>StorageLocation</code>.
	 */
	protected static boolean areBinaryObjectsMigratable(JDBCConnection p_dbcon, int p_storageLocation)
		throws InternalException
	{
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		JDBCResultSet l_rset = null;
		
		try
		{
			l_rset = l_binSql.areBinaryObjectsMigratable(p_dbcon, p_storageLocation);
			if (l_rset.next() == true)
				return true;
			return false;
		}
		finally
		{
			if (l_rset != null)
			{
				l_rset.close();
				l_rset = null;
			}
		}
	}


	/**
	 * Retrieves a binary object record from the database that should be migrated from
	 * the other <code>StorageLocation</code> to the specified <code>StorageLocation</code>.
	 * If one should not be ran, then this method returns <code>null</code>.
	 */
	protected static BinaryObject getBinaryObjectForMigration(JDBCConnection p_dbcon, int p_newStorageLocation)
		throws InternalException
	{
		JDBCResultSet l_rset = null;
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);

		try
		{
			l_rset = l_binSql.getBinaryObjectForMigration(p_dbcon, p_newStorageLocation);
			return getBinaryObject(l_rset, p_dbcon);
		}
		finally
		{
			if (l_rset != null)
			{
				l_rset.close();
				l_rset = null;
			}
		}
	}


	/**
	 * Marks binary objects as being ready to be recovered, based on the specified
	 * time and storage location. If <tt>p_location</tt> is <tt>null</tt>, then -1
	 * is passed as the storage location. Returns the result of the update.
	 */
	protected static int markForRecovery(JDBCConnection p_dbcon, Timestamp p_time, ExternalStorageLocation p_location)
		throws InternalException
	{
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		// -1 is passed when no specific location is given.
		int l_storageLocation = -1;
		if (p_location != null)
			l_storageLocation = ((ExternalStorageLocationImpl)p_location).getID();

		return l_binSql.markForRecovery(p_dbcon, p_time, l_storageLocation);
	}


	/**
	 * Returns <code>true</code> if there are <code>BinaryObject</code> which can be
	 * recovered in the doc store associated with <tt>p_dbcon</tt>. If there are no
	 * binary objects which can be recovered, then this method returns
	 * <code>false</code>.
	 */
	protected static boolean areBinaryObjectsRecoverable(JDBCConnection p_dbcon)
		throws InternalException
	{
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		JDBCResultSet l_rset = null;
		
		try
		{
			l_rset = l_binSql.areBinaryObjectsRecoverable(p_dbcon);
			if (l_rset.next() == true)
				return true;
			return false;
		}
		finally
		{
			if (l_rset != null)
			{
				l_rset.close();
				l_rset = null;
			}
		}
	}


	/**
	 * Retrieves a binary object record from the database that should be recovered.
	 * If one should not be recovered, then this method returns <code>null</code>.
	 */
	protected static BinaryObject getBinaryObjectForRecovery(JDBCConnection p_dbcon)
		throws InternalException
	{
		JDBCResultSet l_rset = null;
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		
		try
		{
			l_rset = l_binSql.getBinaryObjectForRecovery(p_dbcon);
			return getBinaryObject(l_rset, p_dbcon);
		}
		finally
		{
			if (l_rset != null)
			{
				l_rset.close();
				l_rset = null;
			}
		}
	}


	/**
	 * Deletes from the database the stalled <code>BinaryObject</code>s older than
	 * one day.
	 */
	protected static int removeStalledBlobs(JDBCConnection p_dbcon)
		throws InternalException
	{
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		Timestamp l_timeNow = ServletUtil.getGMT();
		// 24*60*60*1000 = 86,400,000 ms, one day back from now.
		Timestamp l_timeErrored = new Timestamp(l_timeNow.getTime() - (24*60*60*1000));
		return l_binSql.removeStalledBlobs(p_dbcon, l_timeErrored);
	}


	/**
	 * Retrieves a binary object record from the database that needs its disk/database
	 * image checked for duplicates. If one should not be checked, then this method
	 * returns <code>null</code>.
	 */
	protected static BinaryObject getBinaryObjectForDuplicateCheck(JDBCConnection p_dbcon)
		throws InternalException
	{
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		JDBCResultSet l_rset = null;

		try
		{
			l_rset = l_binSql.getBinaryObjectForDuplicateCheckNew(p_dbcon);
			BinaryObject l_return = getBinaryObject(l_rset, p_dbcon);
			if (l_return != null)
				return l_return;

			l_rset.close();
			l_rset = null;

			Timestamp l_timeNow = ServletUtil.getGMT();
			Timestamp l_timeErrored = new Timestamp(l_timeNow.getTime() - ERROR_HOURS*60*60*1000);
			l_rset = l_binSql.getBinaryObjectForDuplicateCheckStalled(p_dbcon, l_timeErrored);
			return getBinaryObject(l_rset, p_dbcon);
		}
		finally
		{
			if (l_rset != null)
			{
				l_rset.close();
				l_rset = null;
			}
		}
	}


	/**
	 * Updates this binary object with the new state and time.
	 */
	protected void updateBinaryObjectStorageState(JDBCConnection p_dbcon, int p_newState,
												  Timestamp p_time)
		throws InternalException
	{
		m_storageState = p_newState;
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		l_binSql.updateBinaryObjectStorageState(p_dbcon, m_blobID, p_newState, p_time);
	}


	/**
	 * Updates this binary object with the new state and time once recovery is done.
	 */
	protected void recoveryDone(JDBCConnection p_dbcon, int p_newState, Timestamp p_time)
		throws InternalException
	{
		m_storageState = p_newState;
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		l_binSql.recoveryDone(p_dbcon, m_blobID, p_newState, p_time);
	}


	/**
	 * Updates the last virus scan timestamp on this blob.
	 */
	protected void updateVirusScanTimestamp(JDBCConnection p_dbcon, Timestamp p_time)
		throws InternalException
	{
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		l_binSql.updateVirusScanTimestamp(p_dbcon, m_blobID, p_time);
	}


	/**
	 * Retrieves the first binary object with the same digest which is equal to this
	 * binary object by size and contents. The comparison occurs by reading both
	 * binary objects and comparing contents.
	 * <code>null</code> is returned if there are no equal binary objects.
	 */
	protected BinaryObject getDuplicateBinaryObject(JDBCConnection p_dbcon)
		throws InternalException
	{
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		JDBCResultSet l_rset = null;
		BinaryObject l_return = null;
		
		try
		{
			// Candidates are found by digest. A digest match alone is not taken as equality; size
			// and bytes are compared below.
			l_rset = l_binSql.getDuplicateBinaryObjects(p_dbcon, m_digest, m_blobID);
			BinaryObject l_try = getBinaryObject(l_rset, p_dbcon);

			BinaryObjectStorage l_storage = m_storageEngine.getBinaryObjectStorage();
			BinaryObjectStorage l_tryStorage = null;
			
			while (l_try != null)
			{
				l_tryStorage = l_try.m_storageEngine.getBinaryObjectStorage();

				// Special condition if and only if both objects are zero-length -- return true.
				if (((m_size == 0) && (l_try.m_size == 0)) ||
					((m_size == l_try.m_size) &&
					 (compareBinaryObjectStorage(l_storage, m_blobID, l_tryStorage, l_try.m_blobID) == true)))
				{
					// The digest and size are equal and their contents are equal.
					l_return = l_try;
					break;
				}
				
				// Move to the next candidate on the same result set.
				l_try = getBinaryObject(l_rset, p_dbcon);
			}
			
			return l_return;
		}
		finally
		{
			if (l_rset != null)
			{
				l_rset.close();
			}
		}
	}


	/**
	 * Marks this binary object as being equal to the specified duplicate.
	 */
	protected void binaryObjectsEqual(JDBCConnection p_dbcon, BinaryObject l_duplicate)
		throws InternalException
	{
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		l_binSql.binaryObjectsEqual(p_dbcon, m_blobID, l_duplicate.m_blobID);
	}


	/**
	 * Retrieves a binary object record from the database that has a temporary
	 * location in its final state which should be cleared out. Must only return one.
	 * If one should not be temporary data deleted, then this method returns
	 * <code>null</code>.
	 */
	protected static BinaryObject getTemporaryDataToDelete(JDBCConnection p_dbcon, int p_recoverableDays)
		throws InternalException
	{
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		JDBCResultSet l_rset = null;

		try
		{
			Timestamp l_timeNow = ServletUtil.getGMT();
			// The long literals keep the product in long. 30 days is 2,592,000,000 ms, above
			// Integer.MAX_VALUE (2,147,483,647), so int arithmetic would overflow.
			Timestamp l_timeRecoverable = new Timestamp(l_timeNow.getTime() - p_recoverableDays*24l*60l*60l*1000l);
			l_rset = l_binSql.getTemporaryDataToDelete(p_dbcon, l_timeRecoverable);
			BinaryObject l_return = getBinaryObject(l_rset, p_dbcon);
			if (l_return != null)
				return l_return;

			l_rset.close();
			l_rset = null;

			Timestamp l_timeErrored = new Timestamp(l_timeNow.getTime() - ERROR_HOURS*60*60*1000);
			l_rset = l_binSql.getTemporaryDataToDeleteStalled(p_dbcon, l_timeErrored);
			return getBinaryObject(l_rset, p_dbcon);
		}
		finally
		{
			if (l_rset != null)
			{
				l_rset.close();
				l_rset = null;
			}
		}
	}


	/**
	 * Deletes the temporary data storage from the storage engine and updates the
	 * storage locations on the database.
	 */
	protected void deleteTemporaryStorage(JDBCConnection p_dbcon)
		throws InternalException
	{
		if (m_tempStorageEngine != null)
		{
			// It is possible that the primary storage engine is gone, but the temporary data
			// storage is still there. So lets recover the entire set before tearing down the
			// temporary data storage.
			if (m_storageEngine.getBinaryObjectStorage().exists() == false)
			{
				if (m_tempStorageEngine.getBinaryObjectStorage().exists() == true)
				{
					recoverStorageFromTemporary(p_dbcon);
				}
			}
			
			deleteStorage(p_dbcon, m_tempStorageEngine);
			// Clearing the temporary location stores -1 and a null name for it.
			setStorageLocations(m_storageLocation, m_storageName, null, null,
								m_storageEngine.getStorageFilter(), p_dbcon);
		}
	}


	/**
	 * Retrieves a binary object record from the database which needs to be deleted. If one should not be deleted, then this method
	 * returns <code>null</code>.
	 */
	protected static BinaryObject getBinaryObjectsToDelete(JDBCConnection p_dbcon)
		throws InternalException
	{
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		JDBCResultSet l_rset = null;

		try
		{
			l_rset = l_binSql.getBinaryObjectsToDelete(p_dbcon);
			BinaryObject l_return = getBinaryObject(l_rset, p_dbcon);
			if (l_return != null)
				return l_return;

			l_rset.close();
			l_rset = null;

			Timestamp l_timeNow = ServletUtil.getGMT();
			Timestamp l_timeErrored = new Timestamp(l_timeNow.getTime() - ERROR_HOURS*60*60*1000);
			l_rset = l_binSql.getBinaryObjectsToDeleteStalled(p_dbcon, l_timeErrored);
			return getBinaryObject(l_rset, p_dbcon);
		}
		finally
		{
			if (l_rset != null)
			{
				l_rset.close();
				l_rset = null;
			}
		}
	}
	
	
	/**
	 * If the temporary storage exists, the primary storage is replaced with a copy
	 * of the temporary storage.
	 */
	protected void recoverStorageFromTemporary(JDBCConnection p_dbcon)
		throws InternalException
	{
		if ((m_tempStorageEngine != null) &&
			(m_tempStorageEngine.getBinaryObjectStorage().exists() == true))
		{
			// The current primary is removed before a replacement is written.
			deleteStorage(p_dbcon, m_storageEngine);
			
			// File storage gets a fresh file name. setStorageLocations rebuilds m_storageEngine,
			// and it must run before the copy below so the copy writes to the new file. Database
			// storage keeps the same blob ID.
			if (m_storageEngine.getBinaryObjectStorage() instanceof FileSystemBinaryObjectStorage)
			{
				String l_storageName = FileSystemBinaryObjectStorage.createFilename
					((ExternalStorageLocationImpl)m_storageLocation, m_blobID, p_dbcon.getPoolID(),
					 ServletUtil.getGMT());

				setStorageLocations(m_storageLocation, l_storageName, m_temporaryStorageLocation,
									m_temporaryStorageName, m_storageEngine.getStorageFilter(),
									p_dbcon);
			}

			FilterEngine.copyContentTo2(m_storageEngine, m_blobID,
									   null, -1,
									   m_tempStorageEngine, m_blobID);
		}
	}


	/**
	 * Get the old errored binary objects. We are going to clean these up so that the
	 * other threads won't have to deal with getting these later.
	 */
	protected static BinaryObject getBinaryObjectFailedFromOtherThreads(JDBCConnection p_dbcon)
		throws InternalException
	{
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		JDBCResultSet l_rset = null;

		try
		{
			Timestamp l_timeNow = ServletUtil.getGMT();
			Timestamp l_timeErrored = new Timestamp(l_timeNow.getTime() - ERROR_HOURS*60*60*1000);
			l_rset = l_binSql.getBinaryObjectFailedFromOtherThreads(p_dbcon, l_timeErrored);
			return getBinaryObject(l_rset, p_dbcon);
		}
		finally
		{
			if (l_rset != null)
			{
				l_rset.close();
				l_rset = null;
			}
		}
	}

	
	// Sets the storage locations and name in the database and in the objects.
	private void setStorageLocations(StorageLocation p_storageLocation, String p_storageName,
									 StorageLocation p_tempStorageLocation, String p_tempStorageName,
									 StorageFilter p_filter, JDBCConnection p_dbcon)
		throws InternalException
	{
		setStorage(p_storageLocation, p_storageName, p_tempStorageLocation, p_tempStorageName, p_filter);

		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		int l_storageLocation = getStorageLocationInternalID(p_storageLocation);
		int l_tempStorageLocation = getStorageLocationInternalID(p_tempStorageLocation);
		l_binSql.setStorageLocations(p_dbcon, m_blobID, l_storageLocation, p_storageName, l_tempStorageLocation, p_tempStorageName);
	}


	// Stuffs bytes into the blob or to a file storage and returns the number of bytes written.
	private long putBytes(InputStream p_inStream, long p_maxSize)
		throws ByteWritingOverMaxException, ByteWritingException
	{
		long l_position = 0;
		int l_bufferSize = m_storageEngine.getBinaryObjectStorage().getPreferredByteArraySize();
		if (m_tempStorageEngine != null)
		{
			int l_tmpBufferSize = m_tempStorageEngine.getBinaryObjectStorage().getPreferredByteArraySize();
			if (l_tmpBufferSize < l_bufferSize)
				l_bufferSize = l_tmpBufferSize;
		}
		// Both engines receive the same array, so its size is the smaller of their preferred
		// sizes.
		byte[] l_buf = new byte[l_bufferSize];
		int l_readLength = -1;
		int l_bufIndex = 0;
		int l_bufRoomLeft = l_buf.length;
		boolean l_foundEnd = false;
		
		try
		{
			m_storageEngine.openForWrite(m_blobID);
			boolean l_tempOpen = false;
			
			try
			{
				if (m_tempStorageEngine != null)
				{
					m_tempStorageEngine.openForWrite(m_blobID);
					l_tempOpen = true;
				}
				while (l_foundEnd == false)
				{
					// Read as much data as we are possibly willing to read into the buffer.
					while ((l_bufRoomLeft > 0) && ((l_readLength = p_inStream.read(l_buf, l_bufIndex, l_bufRoomLeft)) != -1))
					{
						l_bufIndex += l_readLength;
						l_bufRoomLeft -= l_readLength;
					}
					
					// See if we can write the buffer to disk.
					if (l_bufIndex == 0)
					{
						// An empty pass is expected only at end of stream, including an empty
						// input on the first pass. An empty buffer with bytes already written and
						// no end seen is reported as an internal error.
						if ((l_position != 0) && (l_readLength != -1))
							throw new InternalException("BinaryObject:140");
					}
					else if (l_bufIndex < l_bufferSize)
					{
						// Set up a new byte array so that we can chop off all of
						// the bytes that weren't used.
						byte[] l_newbuf = new byte[l_bufIndex];
						System.arraycopy(l_buf, 0, l_newbuf, 0, l_bufIndex);
						
						// Storage putBytes takes the whole array with no length, so a partly
						// filled buffer is first copied to an array of exact length. For example,
						// 1000 bytes read into an 8192-byte buffer are written as a 1000-byte
						// array.
						m_storageEngine.putBytes(l_position, l_newbuf);
						if (m_tempStorageEngine != null)
							m_tempStorageEngine.putBytes(l_position, l_newbuf);
					}
					else
					{
						m_storageEngine.putBytes(l_position, l_buf);
						if (m_tempStorageEngine != null)
							m_tempStorageEngine.putBytes(l_position, l_buf);
					}
					
					// A full buffer does not mean end of stream. With a stream exactly one buffer
					// long, the next pass reads nothing and only then sees -1.
					l_position += l_bufIndex;
					if (l_readLength == -1)
						l_foundEnd = true;

					// Stop once more than the maximum size has been written.
					if (l_position > p_maxSize)
						throw new ByteWritingOverMaxException(l_position);
					
					l_bufIndex = 0;
					l_bufRoomLeft = l_buf.length;
				}
			}
			finally
			{
				// Each opened engine is closed even when opening, reading or writing fails.
				try
				{
					m_storageEngine.closeAfterWrite();
				}
				finally
				{
					if (l_tempOpen)
						m_tempStorageEngine.closeAfterWrite();
				}
			}
		}
		catch (ByteWritingOverMaxException l_bwe)
		{
			// Caught first so it is rethrown as is, not wrapped by the IOException or
			// InternalException handlers below.
			throw l_bwe;
		}
		catch (IOException l_io)
		{
			throw new ByteWritingException(l_position, l_io);
		}
		catch (InternalException l_sse)
		{
			throw new ByteWritingException(l_position, l_sse);
		}

		return l_position;
	}


	// This method assumes that the cache entry might not yet have finished reading in, and
	// waits for it to catch up with the requested range.
	private void readFromCacheEntry(OutputStream p_out, long p_startPosition, long p_length,
									boolean p_bandwidthUsed, Context p_context,
									VirtualServer p_bandwidthVS, String p_fileFullPath)
		throws StorageServerException
	{
		// This lock marks the cache entry as being used by this reader until it is finished.
		Object l_lock = new Object();
		long l_totalWritten = 0;
		
		try
		{
			// The start event reports 0 bytes. The end event in finally reports l_totalWritten, so
			// it also fires when writing fails.
			if (p_bandwidthUsed)
			{
				FileSystemBandwidthEventImpl l_event =
					new FileSystemBandwidthEventImpl(p_bandwidthVS, p_fileFullPath, true, true, p_length, 0);
				((ContextImpl)p_context).addEvent(l_event, false);
			}
			
			// Marks this reader on the entry. The matching setFinished in finally runs on every
			// exit path with the same lock object.
			m_cacheEntry.setUsing(l_lock);
	
			boolean l_isCommitted = false;
			long l_currentCacheSize = 0;
			long l_lastPosition = p_startPosition;
			
			// Loops until the entry holds at least start + length bytes.
			do
			{
				l_currentCacheSize = m_cacheEntry.getCurrentSize();

				// The context is committed once, as soon as the entry holds the whole blob, even
				// if some requested bytes have not yet been written to p_out.
				if ((m_cacheEntry.getSize() == l_currentCacheSize) &&
					(l_isCommitted == false) &&
					(m_commit == true))
				{
					// We are done reading all of these bytes into the buffer,
					// so lets go ahead and commit the context.
					((ContextImpl)p_context).commitContext();
					l_isCommitted = true;
				}
				
				if (l_currentCacheSize > l_lastPosition)
				{
					// A write failure here is assumed to be caused by the connection
					// to the caller being lost.
					try
					{
						// Writes in chunks of at most BUF_SIZE and repeats while a full chunk was
						// written. For example, 100000 bytes available from position 0 are written
						// as 32768, 32768, 32768 and 1696. When the amount available is an exact
						// multiple of BUF_SIZE, the last pass writes 0 bytes.
						long l_writeSize = BUF_SIZE;
						do
						{
							// We don't want to read anymore than that's available in the
							// buffer...
							l_writeSize = Math.min(l_writeSize, (l_currentCacheSize - l_lastPosition));
							
							// ...and we don't want to write past the range that was
							// requested either.
							l_writeSize = Math.min(l_writeSize, ((p_length + p_startPosition) - l_lastPosition));

							// The cache entry is a single byte array, so positions are narrowed to
							// int here.
							p_out.write(m_cacheEntry.getBytes(), (int)l_lastPosition, (int)l_writeSize);
							l_totalWritten += l_writeSize;
							l_lastPosition += l_writeSize;
						}
						while (l_writeSize == BUF_SIZE);
					}
					catch (IOException l_e)
					{
						// Log the stack trace in case the IOException isn't caused by the
						// client closing the connection.
						if ( XSSLog.m_bFileSysEntryTrace ) {
							XSSLog.logException(XSSLog.FILE_SYS_ENTRY_TRACE, "BinaryObject:1164 Showing stack trace for StorageServerIOException in case it's not a client socket close event\n", l_e);
						}
						
						throw new StorageServerIOException("BinaryObject:150 Connection/Stream to caller lost", l_e, p_context);
					}
				}
				else
				{
					try
					{
						// No new bytes yet: poll again after 5 ms rather than block on the loader.
						Thread.sleep(5);
					}
					catch (InterruptedException l_ie)
					{
					}
				}
				
				// Checked on every pass so a failed load ends the read instead of waiting for
				// bytes that will never arrive.
				if (m_cacheEntry.isErrored() == true)
				{
					throw new StorageServerException("BinaryObject:160 See the preceeding exception in com.bridelin.fileSystem.BinaryObject.run", p_context);
				}
			}
			while (l_currentCacheSize < (p_length + p_startPosition));
		}
		finally
		{
			m_cacheEntry.setFinished(l_lock);

			if (p_bandwidthUsed)
			{
				FileSystemBandwidthEventImpl l_event =
					new FileSystemBandwidthEventImpl(p_bandwidthVS, p_fileFullPath, false, true, p_length, l_totalWritten);
				((ContextImpl)p_context).addEvent(l_event, false);
			}
		}
	}


	private static BinaryObject internalCreateBinaryObjectSetup(JDBCConnection p_dbcon, Context p_context,
																BinaryObjectSql p_binSql)
		throws StorageServerException
	{
		try
		{
			String l_pool = p_dbcon.getPoolID();
			JDBCConnection l_dbcon = null;
			// The ID comes from a sequence, so every new object, a copy included, gets a fresh
			// blob ID.
			int l_blobID = SequenceGenerator.getNextval("xyf_blobs");
			Timestamp l_rightNow = ServletUtil.getGMT();
			String l_storageName = "";
			String l_temporaryStorageName = "";
			int l_storageID = 0;
			int l_temporaryStorageID = 0;
			boolean l_eitherStorageLocationUsesDB = false;

			StorageLocation l_storageLocation = ((ContextImpl)p_context).getStorageLocation(l_pool);
			if (l_storageLocation instanceof ExternalStorageLocation)
			{
				l_storageName = FileSystemBinaryObjectStorage.createFilename((ExternalStorageLocationImpl)l_storageLocation, 
																			 l_blobID, l_pool, l_rightNow);
				l_storageID = ((ExternalStorageLocationImpl)l_storageLocation).getID();
			}
			else
			{
				l_eitherStorageLocationUsesDB = true;
			}
			
			StorageLocation l_temporaryStorageLocation = ((ContextImpl)p_context).getTemporaryStorageLocation(l_pool); 
			if (l_temporaryStorageLocation == null)
			{
				// -1 marks no temporary location. 0, kept for a database location, marks the
				// database. This matches getStorageLocationInternalID.
				l_temporaryStorageID = -1;
			}
			else if (l_temporaryStorageLocation instanceof ExternalStorageLocation)
			{
				l_temporaryStorageName =
					FileSystemBinaryObjectStorage.createFilename((ExternalStorageLocationImpl)l_temporaryStorageLocation,
																 l_blobID, l_pool, l_rightNow);
				l_temporaryStorageID = ((ExternalStorageLocationImpl)l_temporaryStorageLocation).getID();
			}
			else
			{
				l_eitherStorageLocationUsesDB = true;
			}

			// Insert the new record on a separate connection and commit it right here.
			try
			{
				try
				{
					// Because it is committed on its own connection, the new row outlives a
					// rollback of the caller's transaction. If createBinaryObject or commit
					// throws, l_dbcon is still non-null, and the finally block rolls it back and
					// returns it to the pool.
					l_dbcon = JDBCConnectionPool.borrowConnection(l_pool);
					p_binSql.createBinaryObject(l_dbcon, l_blobID, l_rightNow, l_storageID, l_storageName,
												l_temporaryStorageID, l_temporaryStorageName);
					l_dbcon.commit();
					JDBCConnectionPool.returnConnection(l_dbcon);
					l_dbcon = null;
				}
				finally
				{
					if (l_dbcon != null)
					{
						try { l_dbcon.rollback(); }
						finally { JDBCConnectionPool.returnConnection(l_dbcon); }
					}
				}
			}
			catch (SQLException l_sqe)
			{
				throw new StorageServerException("BinaryObject:34", l_sqe, p_context);
			}

			StorageFilter l_storageFilter = JDBCConnectionPool.getJDBCConnectionPool(l_pool).getPoolParameters().getStorageFilter();
			DBBinaryObjectStorage l_blob = null;
			// The database blob handle is fetched on the caller's connection, and only when a
			// location is the database. For file-only storage m_dbBlob stays null.
			if (l_eitherStorageLocationUsesDB)
				l_blob = p_binSql.getBlob(p_dbcon, l_blobID);
			
			// A new object starts with ref count 0, size 0 and state BO_BEGIN. createBinaryObject
			// or copyBinaryObject fill in size and digest afterwards.
			BinaryObject l_binObj = new BinaryObject(l_blobID, 0, 0, "", BO_BEGIN, l_rightNow,
													 "                                                                 ",
													 l_storageID, l_storageName, l_temporaryStorageID,
													 l_temporaryStorageName, l_blob, null, l_storageFilter);

			// Mark the connection as needing a commit.
			p_dbcon.setNeedToCommit(true);

			return l_binObj;
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("BinaryObject:345", l_ie, p_context);
		}
	}


	// Based on the current position of the result set and the database connection, a binary object is returned.
	private static BinaryObject getBinaryObject(JDBCResultSet p_rset, JDBCConnection p_dbcon)
		throws InternalException
	{
		// Advances the cursor one row, so repeated calls walk the result set, and returns null
		// once rows run out. Column positions 1 to 13 must line up with the constructor's
		// parameter order.
		if (p_rset.next())
		{
			BinaryObject l_toReturn = new BinaryObject(p_rset.getInt(1), p_rset.getInt(2), p_rset.getLong(3),
													   p_rset.getString(4), p_rset.getInt(5), p_rset.getTimestamp(6),
													   p_rset.getString(7), p_rset.getInt(8), p_rset.getString(9),
													   p_rset.getInt(10), p_rset.getString(11),
													   p_rset.getDBBinaryObjectStorage(12), p_rset.getTimestamp(13),
													   JDBCConnectionPool.getJDBCConnectionPool(p_dbcon.getPoolID()).
														   getPoolParameters().getStorageFilter());

			return l_toReturn;
		}
		
		return null;
	}
	

	/**
	 * Reads bytes from the binary object streams and compares the two binary
	 * object contents. You can easily read both a blob and a filesystem blob.
	 * Returns <code>true</code> if the binary object contents are equivalent.
	 */
	private static boolean compareBinaryObjectStorage(BinaryObjectStorage p_one, int p_oneBlobID,
													  BinaryObjectStorage p_two, int p_twoBlobID)
		throws InternalException
	{
		int l_position = 0;
		// Both buffers use the smaller preferred size, so each read asks both storages for the
		// same count.
		int l_byteArraySize = Math.min(p_one.getPreferredByteArraySize(), p_two.getPreferredByteArraySize());
		byte[] l_buf1 = new byte[l_byteArraySize];
		byte[] l_buf2 = new byte[l_byteArraySize];
		int l_readSize1 = 1;
		int l_readSize2 = 1;

		p_one.openBinaryObjectForRead(p_oneBlobID);
		p_two.openBinaryObjectForRead(p_twoBlobID);
		
		try
		{
			// Ends when the first storage returns 0 or less. A storage may return fewer bytes than
			// asked, so when the two reads differ, the extra bytes on the longer side are checked
			// by reading more from the shorter storage. If one storage ends while the other still
			// has data, that extra read comes back non-positive and the result is false.
			while (l_readSize1 > 0)
			{
				l_readSize1 = p_one.getBytes(l_position, l_buf1, 0, l_buf1.length);
				l_readSize2 = p_two.getBytes(l_position, l_buf2, 0, l_buf2.length);

				if (l_readSize1 == l_readSize2)
				{
					if (compareByteArrays(l_buf1, 0, l_buf2, 0, l_readSize1) == false)
						return false;
					l_position += l_readSize1;
				}
				else if (l_readSize1 > l_readSize2)
				{
					if (compareByteArrays(l_buf1, 0, l_buf2, 0, l_readSize2) == false)
						return false;
					int l_needToRead = l_readSize1 - l_readSize2;
					l_position += l_readSize2;
					long l_smallerStart = l_position;
					if (compareTillEndOfByteArrays(l_buf1, l_readSize2, l_needToRead, l_buf2,
												   l_smallerStart, p_two) == false)
						return false;
					l_position += l_needToRead;
				}
				else
				{
					if (compareByteArrays(l_buf1, 0, l_buf2, 0, l_readSize1) == false)
						return false;
					int l_needToRead = l_readSize2 - l_readSize1;
					l_position += l_readSize1;
					long l_smallerStart = l_position;
					if (compareTillEndOfByteArrays(l_buf2, l_readSize1, l_needToRead, l_buf1,
												   l_smallerStart, p_one) == false)
						return false;
					l_position += l_needToRead;
				}
			}
			
			return true;
		}
		finally
		{
			p_one.closeBinaryObjectAfterRead();
			p_two.closeBinaryObjectAfterRead();
		}
	}
	

	/**
	 * Compares p_compareLength bytes from each start offset. The caller keeps both ranges inside
	 * their arrays, and a length of 0 returns true.
	 */
	private static boolean compareByteArrays(byte[] l_one, int p_oneStart, byte[] l_two, int p_twoStart,
											 int p_compareLength)
	{
		int k = p_twoStart;
		for (int i = p_oneStart; i < (p_oneStart + p_compareLength); i++)
		{
			if (l_one[i] != l_two[k])
				return false;
			k++;
		}
		return true;
	}
	
	
	// Read data from the smaller storage and compare it with the already existing data in the longer byte array.
	private static boolean compareTillEndOfByteArrays(byte[] l_longer, int p_longerStart, int p_longerLeft,
													  byte[] l_smaller, long p_smallerStart,
													  BinaryObjectStorage p_small)
		throws InternalException
	{
		// l_smaller is reused as the read buffer, so its earlier contents are overwritten. Reads
		// continue until the leftover of the longer buffer is covered. A non-positive read means
		// the shorter storage ended early, so the contents differ.
		int l_needToRead = p_longerLeft;
		int l_longerPositionStart = p_longerStart;
		long l_readStartPosition = p_smallerStart;
		
		while (l_needToRead > 0)
		{
			int l_readLength = Math.min(l_needToRead, l_smaller.length);
			int l_read = p_small.getBytes(l_readStartPosition, l_smaller, 0, l_readLength);
			if (l_read <= 0)
				return false;
			if (compareByteArrays(l_longer, l_longerPositionStart, l_smaller, 0, l_read) == false)
				return false;
			
			l_longerPositionStart += l_read;
			l_needToRead -= l_read;
			l_readStartPosition += l_read;
		}

		return true;
	}
	
	
	private void setVirusScanTimestamp(JDBCConnection p_dbcon, Timestamp p_time)
		throws InternalException
	{
		BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
		l_binSql.updateVirusScanTimestamp(p_dbcon, m_blobID, p_time);
	}
	
	
	// Determines the type of the storage engine and deletes the data from the blob data store.
	private void deleteStorage(JDBCConnection p_dbcon, FilterEngine p_engine)
		throws InternalException
	{
		if (p_engine == null)
			return;
		
		BinaryObjectStorage l_storage = p_engine.getBinaryObjectStorage();
		// Database content is removed by blob ID rather than through the engine. Any other storage
		// is cast to file storage.
		if (l_storage instanceof DBBinaryObjectStorage)
		{
			BinaryObjectSql l_binSql = (BinaryObjectSql)p_dbcon.sqlClassLookup(m_className);
			l_binSql.removeBlob(p_dbcon, m_blobID);
		}
		else
		{
			((FileSystemBinaryObjectStorage)l_storage).delete();
		}
	}


	private void setStorage(StorageLocation p_storageLocation, String p_storageName,
							StorageLocation p_temporaryStorageLocation, String p_temporaryStorageName,
							StorageFilter p_storageFilter)
	{
		m_storageLocation = p_storageLocation;
		m_storageName = p_storageName;
		m_temporaryStorageLocation = p_temporaryStorageLocation;
		m_temporaryStorageName = p_temporaryStorageName;
		
		BinaryObjectStorage l_storage = null;
		BinaryObjectStorage l_tmpStorage = null;

		// When both locations are the database, both engines wrap the same m_dbBlob.
		if (m_storageLocation instanceof DatabaseStorageLocation)
		{
			l_storage = m_dbBlob;
		}
		else
		{
			l_storage = new FileSystemBinaryObjectStorage((ExternalStorageLocation)m_storageLocation, m_storageName);
		}

		m_storageEngine = new FilterEngine(l_storage, p_storageFilter);

		if (m_temporaryStorageLocation != null)
		{
			if (m_temporaryStorageLocation instanceof DatabaseStorageLocation)
			{
				l_tmpStorage = m_dbBlob;
			}
			else
			{
				l_tmpStorage = new FileSystemBinaryObjectStorage((ExternalStorageLocation)m_temporaryStorageLocation,
																 m_temporaryStorageName);
			}

			// Uses the same filters as the final storage location.
			m_tempStorageEngine = new FilterEngine(l_tmpStorage, p_storageFilter);
		}
		else
		{
			m_tempStorageEngine = null;
		}
	}

	
	/**
	 * Returns -1 for no location, the location's ID for external storage, and 0 for the database.
	 */
	private static int getStorageLocationInternalID(StorageLocation p_sl)
	{
		int l_return = 0;
		
		if (p_sl == null)
			l_return = -1;
		else if (p_sl instanceof ExternalStorageLocation)
			l_return = ((ExternalStorageLocationImpl)p_sl).getID();

		return l_return;
	}


	/**
	 * Set per getBytes call and read by run() on the loader thread.
	 */
	private BinaryObjectCacheEntry m_cacheEntry = null;
	
	private FilterEngine m_storageEngine;
	private FilterEngine m_tempStorageEngine;
	
	/**
	 * Largest chunk written at once when reading out of a cache entry -- this number is in bytes.
	 */
	private static final int BUF_SIZE = 32768;
	/**
	 * Rows left in an in-process state longer than this many hours count as stalled and are picked
	 * up again by the stalled queries.
	 */
	private static final int ERROR_HOURS = 2;
	
	private static final String m_className = "com.bridelin.fileSystem.BinaryObject";
	private static final String RCSVersion  = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/BinaryObject.java,v 42.11 2004/09/24 21:53:15 devuser Exp $");
	

	// Class Members
	private int         m_blobID;           // Identifies the BLOBS record.
	private int         m_refCount;         // Reference count for the binary object.
	private long        m_size;             // Size in bytes of the binary object.
	private String      m_state;
	private int         m_storageState;
	private Timestamp   m_storageDate;
	private StorageLocation m_storageLocation;
	private String      m_storageName;
	private StorageLocation m_temporaryStorageLocation;
	private String      m_temporaryStorageName;
	private String      m_digest;
	private DBBinaryObjectStorage m_dbBlob;
	private Timestamp	m_recoverDate;
	
	/**
	 * Set by each getBytes call and read by readFromCacheEntry to decide whether to commit.
	 */
	boolean m_commit;
}
