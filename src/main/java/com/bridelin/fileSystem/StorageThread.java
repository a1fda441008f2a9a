package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.fileSystem.sql.StorageThreadSql;
import com.bridelin.fileSystem.virusScan.VirusScanInternal;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * This class is a daemon thread and houses the logic for all internal storage processing performed asynchronously. The Storage Threading Model allows the system to handle blob storage in the background.<br><br> 
 *
 * This thread is assignable through the ServerGroup API and becomes an active class loaded into the JVM for execution. This class, with the <a href="{@docRoot}/com/bridelin/util/PeriodicDaemonThread">PeriodicDaemonThread</a>
 * calls <a href="{@docRoot}/com/bridelin/fileSystem/StorageThread.html#performAction()">performAction</a> within a given period of time.<br><br> 
 *
 */
public class StorageThread extends PeriodicDaemonThread
{
	/**
	 * singleton accessor
	 */
	public static StorageThread getInstance(){
		// m_singleton is assigned by the last static initializer of this class. A null here means
		// getInstance was reached while the class was still initializing, so it fails loudly
		// instead of handing back null.
		if(m_singleton == null)
			throw new NullPointerException("probable circular dependency");
		return m_singleton;
	}

	/**
	 * function call after the designated wait period
	 * clean up orphaned binary objects, call in the list to remove deleted records, files for deletion, uploads that stalled,
	 * and duplicate checking
	 */
	protected void performAction()
	{
		try
		{
			// Built only when storage tracing is on, then extended by each step for this store and
			// logged once after the final commit.
			String l_traceMsg = null;
			String[] l_fileSystems;

			JDBCConnection l_baseDBCon = null;
			try
			{
				// The base connection is used only to list the document store pools and read the
				// server group settings. It is committed and returned before any per-store work
				// starts.
				l_baseDBCon = JDBCConnectionPool.borrowBaseConnection();

				String[] l_allFileSystems = JDBCConnectionPool.getConnectionPoolIDs (l_baseDBCon, "DOCUMENT_STORE");
				String[] l_fileSystemsToProcess = ServerGroup.getCurrentServerGroup().getStorageManagedDocumentStores();

				// Configuration rules: an empty list processes no store, a first entry of "all"
				// processes every store, and anything else is intersected with the known pools.
				if (l_fileSystemsToProcess.length == 0) // no document store is specified.
				{
					l_fileSystems =  new String[0];
				}
				else if (!l_fileSystemsToProcess[0].equals("all")) // a limited number of document stores are given.
				{
					// The result keeps the order of l_allFileSystems. Configured names that match
					// no pool are dropped, and the break adds each pool at most once even if it is
					// listed twice.
					Vector l_tempFileSystems = new Vector(10);
					for(int i=0; i< l_allFileSystems.length; i++)
					{
						for(int j=0; j < l_fileSystemsToProcess.length; j++)
						{
							if(l_allFileSystems[i].equals(l_fileSystemsToProcess[j])) // found.
							{
								l_tempFileSystems.add(l_allFileSystems[i]);
								break;
							}
						}
					}

					l_fileSystems = new String[l_tempFileSystems.size()];
					l_tempFileSystems.copyInto(l_fileSystems);
				}
				else
				{
					l_fileSystems = l_allFileSystems;
				}

				l_baseDBCon.commit();
			}
			finally
			{
				// After a successful commit the rollback has nothing left to undo. On an exception
				// it discards partial work before the connection goes back to the pool.
				if (l_baseDBCon != null)
				{
					try { l_baseDBCon.rollback(); }
					finally { JDBCConnectionPool.returnConnection(l_baseDBCon); }
				}
			}


			// Any exception that escapes one store ends the whole pass, so later stores wait for
			// the next run.
			for(int i=0; i< l_fileSystems.length; i++)
			{
				String l_fileSystem = l_fileSystems[i];

				if(XSSLog.m_bStorageTrace)
				{
					l_traceMsg = "Processing fs "+ l_fileSystem+ '.'+' ';
				}

                //only need to deal with addressable database pools.
                JDBCConnectionPool l_pool = JDBCConnectionPool.getJDBCConnectionPool(l_fileSystem);

                // Skips any pool whose type is not "DOCUMENT_STORE".
                if(!l_pool.getType().equals("DOCUMENT_STORE"))
                    continue;

				JDBCConnection l_dbcon = null;
				try
				{
					try
					{
						l_dbcon =JDBCConnectionPool.borrowConnection(l_pool.getPoolID());
					}catch(Exception l_e){
						XSSLog.log(XSSLog.STORAGE_ERROR, "StorageThread:10", "Cannot access document store; check configuration");
						// Rethrown after logging, so the outer handlers log it again and the pass
						// stops.
						throw l_e;
					}

					// turn on the needToCommit flag
					l_dbcon.setNeedToCommit(true);

					// Each step commits its own work, so a failure in a later step does not undo
					// objects already moved on by an earlier one.
					int l_stopped = lookForStalledUploads(l_dbcon);
					if(XSSLog.m_bStorageTrace && l_stopped > 0)
					{
						l_traceMsg += "Found "+ l_stopped +" blobs that stalled while uploading. ";
					}

					// check for duplicates
					int l_dupes = lookForDuplicates(l_dbcon);
					if(XSSLog.m_bStorageTrace && l_dupes > 0)
					{
						l_traceMsg += "Found "+ l_dupes +" duplicates. ";
					}

					// delete the temporary files
					int l_temporaryRemoved = removeTemporaryStorage(l_dbcon);
					if(XSSLog.m_bStorageTrace && l_temporaryRemoved > 0)
					{
						l_traceMsg += "Deleted "+ l_temporaryRemoved + " from temporary storage. ";
					}

					// delete binary objects where nothing references the binary object
					int l_blobsRemoved = deleteBinaryObjects(l_dbcon);
					if(XSSLog.m_bStorageTrace && l_blobsRemoved > 0)
					{
						l_traceMsg += "Deleted "+ l_blobsRemoved + " Binary Objects. ";
					}

					// delete any records found in the system delete audit older than the given timeframe
					int l_removedAudits = removeDeleteAuditRecords (l_dbcon, l_pool);
					if(XSSLog.m_bStorageTrace && l_removedAudits > 0)
					{
						l_traceMsg += "Deleted " + l_removedAudits + " record(s) from system delete audit. ";
					}

					// If no server scans, waiting objects are pushed on here. If this server group
					// scans, it runs the scan itself. If neither applies, objects wait, and only a
					// log entry is written.
					if( VirusScanInternal.noServerShouldVirusScan( ) )
					{
						skipVirusScan(l_dbcon, l_pool); // move these files along.
					}
					else if( ServerGroup.getCurrentServerGroup( ).isVirusScanningEnabled() )
					{
						VirusScanInternal.performScan(); // this is a virus scan thread; perform the scan.
					}
					else if( !VirusScanInternal.doesAnyServerVirusScan() ) // this is a mistake.
					{
						XSSLog.log( XSSLog.STORAGE_ERROR, "StorageThread:161", "Virus Scan Configuration leaves file in waiting for scan state indefinately." );
					}

					// cleanup binary objects from failed threads
					int l_cleanup = cleanupFailedOtherThreads(l_dbcon, l_pool);
					if(XSSLog.m_bStorageTrace && l_cleanup > 0)
					{
						l_traceMsg += "Cleaned up "+ l_cleanup +" Binary Objects from failed Migration, Recovery, or Virus threads. ";
					}

					// Commits anything left open after the steps above before the trace line is
					// written.
					l_dbcon.commit();
					if(XSSLog.m_bStorageTrace)
					{
						XSSLog.log(XSSLog.STORAGE_TRACE, "StorageThread:20", l_traceMsg );
					}
				}
				finally
				{
					if (l_dbcon != null)
					{
						try
						{
							l_dbcon.rollback();
						}
						finally
						{
							JDBCConnectionPool.returnConnection(l_dbcon);
						}
					}
				}
			}
		}
		catch (SQLException l_se)
		{
			XSSLog.logException(XSSLog.SQL_REQ_ERROR, "StorageThread:30", l_se);
		}
		catch (InternalException l_sse)
		{
			XSSLog.logException(XSSLog.SQL_REQ_ERROR, "StorageThread:40", l_sse);
		}
		catch(Exception l_e)
		{
			// Runtime exceptions are logged by class name only, and other exceptions with the full
			// exception.
			if( l_e instanceof RuntimeException ) {
				XSSLog.log(XSSLog.STORAGE_ERROR, "StorageThread:50", "Cannot access store, run time exception is "+l_e.getClass().getName() );
			}
			else {
			    XSSLog.logException(XSSLog.STORAGE_ERROR, "StorageThread:60", l_e);
			}
		}
	}

	/**
	 * Period of time for a recurring thread.
	 */
	protected long getInitialPeriodicRunIntervalMillis()
	{
		// 60000 ms, so a pass starts about once a minute.
		return SLEEP_TIME;
	}

	/**
	 * Log Error
	 */
	protected void logError(String p_strLoc, String p_strMsg)
	{
		XSSLog.log(XSSLog.STORAGE_ERROR, p_strLoc, p_strMsg);
	}

	/**
	 * Log Error
	 */
	protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
	{
		XSSLog.logException(XSSLog.STORAGE_ERROR, p_strLoc, p_strMsg, p_e);
	}

	/**
	 * Log Info
	 */
	protected void logInfo(String p_strLoc, String p_strMsg)
	{
		if (XSSLog.m_bInfo)
			XSSLog.log(XSSLog.STORAGE_INFO, p_strLoc, p_strMsg);
	}

	/**
	 * Log Trace
	 */
	protected void logTrace(String p_strLoc, String p_strMsg)
	{
		if (XSSLog.m_bMiscTrace)
			XSSLog.log(XSSLog.STORAGE_TRACE, p_strLoc, p_strMsg);
	}

	/**
	 * private constructor that simply sets up the thread
	 * but doesn't start it going
	 */
	private StorageThread(String p_threadName)
    {
		super(p_threadName);
    }

	/**
	 * Checks for stalled uploads
	 */
	private int lookForStalledUploads(JDBCConnection p_dbcon)
	throws InternalException
	{
		// Committed at once so the removals stand even if the duplicate check or a later step
		// fails.
		int l_stalled = BinaryObject.removeStalledBlobs(p_dbcon);
		try
		{
			p_dbcon.commit();
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("StorageThread:550", l_sqe);
		}

		if(XSSLog.m_bStorageTrace)
		{
			XSSLog.log (XSSLog.STORAGE_TRACE, "StorageThread:550", "Removal of "+ l_stalled +" stalled uploads");
		}

		return l_stalled;
	}

	/**
	 * Looks for duplicate blobs in the system
	 */
	private int lookForDuplicates(JDBCConnection p_dbcon)
	throws InternalException
	{
		BinaryObject l_binObject = null;
		int l_blobEqualCount =0, l_rowsProcessed=0;

		do
		{
			// Returning null ends the scan early. Otherwise the loop stops after 1001 objects,
			// because the counter goes from 0 to 1001 before the test fails.
			l_binObject = BinaryObject.getBinaryObjectForDuplicateCheck(p_dbcon);
			if(l_binObject == null)
			{
				return l_blobEqualCount;
			}

			Timestamp l_now = ServletUtil.getGMT();
			// State 30 is committed before the comparison, as with the delete steps, so the object
			// is marked while it is being compared.
			l_binObject.updateBinaryObjectStorageState(p_dbcon, BinaryObject.BO_CHK_DUPLICATE_INPROCESS, l_now);

			try
			{
				p_dbcon.commit();
			}
			catch (SQLException l_sqe)
			{
				throw new InternalException("StorageThread:70", l_sqe);
			}

			BinaryObject l_duplicate = l_binObject.getDuplicateBinaryObject(p_dbcon);
			if(l_duplicate !=null)
			{
				// Counts matches only. The cap below counts every object examined.
				l_binObject.binaryObjectsEqual(p_dbcon, l_duplicate);
				l_blobEqualCount++;
			}
			else // no match.
			{
				// No match moves the object straight to state 40.
				l_binObject.updateBinaryObjectStorageState(p_dbcon, BinaryObject.BO_CHK_DUPLICATE_COMPLETE, l_now);
			}

			try
			{
				p_dbcon.commit();
			}
			catch (SQLException l_sqe)
			{
				throw new InternalException("StorageThread:80", l_sqe);
			}

			if(XSSLog.m_bStorageTrace)
			{
				XSSLog.log (XSSLog.STORAGE_TRACE, "StorageThread:90", "Duplicate check for blob ("+ l_binObject.getBlobID()+')');
			}

		} while(   ++l_rowsProcessed <= 1000 ); // don't let this thread go on forever.

		return l_blobEqualCount;
	}

	/**
	 * This deletes binary objects in the system when no records in the system reference the
	 * binary object or it failed duplicate processing when the counter field goes to 0.
	 */
	private int deleteBinaryObjects(JDBCConnection p_dbcon)
	throws InternalException
	{
		BinaryObject l_binObject = null;
		int l_binaryObjectsDeleted = 0;

		do
		{
			l_binObject = BinaryObject.getBinaryObjectsToDelete(p_dbcon);
			if(l_binObject== null)
			{
				return l_binaryObjectsDeleted;
			}

			Timestamp l_now = ServletUtil.getGMT();
			// set the status so other instances of the StorageThread do not process this in a duplicate manner
			l_binObject.updateBinaryObjectStorageState(p_dbcon, BinaryObject.BO_DELETE_INPROCESS, l_now);
			try
			{
				p_dbcon.commit();
			}
			catch (SQLException l_sqe)
			{
				XSSLog.log(XSSLog.STORAGE_ERROR, "StorageThread:100", "Error deleting "+((ExternalStorageLocation)l_binObject.getStorageLocation()).getCurrentStorageLocation()+l_binObject.getStorageName()+" from temporary storage failed.");
				throw new InternalException("StorageThread:100", l_sqe);
			}

			// Every claimed object counts, so at most 1001 are deleted per pass.
			l_binObject.delete(p_dbcon);
			l_binaryObjectsDeleted++;

			try
			{
				p_dbcon.commit();
			}
			catch (SQLException l_sqe)
			{
				XSSLog.log(XSSLog.STORAGE_ERROR, "StorageThread:110", "Error deleting "+((ExternalStorageLocation)l_binObject.getStorageLocation()).getCurrentStorageLocation()+l_binObject.getStorageName()+" from temporary storage failed.");
				throw new InternalException("StorageThread:110", l_sqe);
			}

			if(XSSLog.m_bStorageTrace)
			{
				XSSLog.log (XSSLog.STORAGE_TRACE, "StorageThread:120", "Duplicate check for blob ("+ l_binObject.getBlobID()+')');
			}
		}while(l_binaryObjectsDeleted <= 1000);


		return l_binaryObjectsDeleted;
	}

	/**
	 * This will delete the temporary binary storage after the number of days to keep
	 * the duplicate binary objects around is reached.
	 */
	private int removeTemporaryStorage(JDBCConnection p_dbcon)
	throws InternalException
	{
		BinaryObject l_binObject = null;
		int l_oldDupsCount =0;
		// The retention in days comes from the pool of this connection, not from a global setting.
		int l_temporaryDeleteDays = JDBCConnectionPool.getJDBCConnectionPool(p_dbcon.getPoolID()).getPoolParameters().getTemporaryStorageDeleteDays();

		do
		{
			l_binObject = BinaryObject.getTemporaryDataToDelete(p_dbcon, l_temporaryDeleteDays);
			if(l_binObject == null)
			{
				return l_oldDupsCount;
			}

			Timestamp l_now = ServletUtil.getGMT();
			// set the status so other instances of the StorageThread do not process this in a duplicate manner
			l_binObject.updateBinaryObjectStorageState(p_dbcon, BinaryObject.BO_TEMPORARY_DELETE_INPROCESS, l_now);
			try
			{
				p_dbcon.commit();
			}
			catch (SQLException l_sqe)
			{
				XSSLog.log(XSSLog.STORAGE_ERROR, "StorageThread:130", "Error deleting "+((ExternalStorageLocation)l_binObject.getStorageLocation()).getCurrentStorageLocation()+l_binObject.getStorageName()+" from temporary storage failed.");
				throw new InternalException("StorageThread:130", l_sqe);
			}

			try
			{
				// A failed delete is logged and the object stays in state 50. It does not count
				// toward the cap, so failures alone never end the loop; only a null candidate or
				// more than 1000 successes do.
				l_binObject.deleteTemporaryStorage(p_dbcon);
				l_binObject.updateBinaryObjectStorageState(p_dbcon, BinaryObject.BO_TEMPORARY_DELETE_COMPLETE, l_now);
				l_oldDupsCount++;
			}
			catch (InternalException l_ie)
			{
				XSSLog.logException(XSSLog.STORAGE_ERROR, "StorageThread:385", "Error deleting "+((ExternalStorageLocation)l_binObject.getStorageLocation()).getCurrentStorageLocation()+l_binObject.getStorageName()+" from temporary storage failed.", l_ie);
			}

			try
			{
				p_dbcon.commit();
			}
			catch (SQLException l_sqe)
			{
				XSSLog.log(XSSLog.STORAGE_ERROR, "StorageThread:140", "Error deleting "+((ExternalStorageLocation)l_binObject.getStorageLocation()).getCurrentStorageLocation()+l_binObject.getStorageName()+" from temporary storage failed.");
				throw new InternalException("StorageThread:140", l_sqe);
			}

			if(XSSLog.m_bStorageTrace)
			{
				XSSLog.log (XSSLog.STORAGE_TRACE, "StorageThread: 150", "Duplicate check for blob ("+ l_binObject.getBlobID()+')');
			}
		} while(   l_oldDupsCount <= 1000); // don't let this thread go on forever.

		return l_oldDupsCount;
	}

	/**
	 * This will clean up binary storage states that failed in threads for migration, recovery and virus scanning
	 * allowing them still a chance to be processed once again. 
	 */
	private int cleanupFailedOtherThreads(JDBCConnection p_dbcon, JDBCConnectionPool p_pool)
	throws InternalException
	{
		BinaryObject l_binObject = null;
		int l_failed =0;

		boolean l_failedMigration = false;
		boolean l_failedRecovery = false;

		// This loop has no cap and ends only when no failed object is returned.
		while(true)
		{
			l_binObject = BinaryObject.getBinaryObjectFailedFromOtherThreads(p_dbcon);
			if(l_binObject == null)
			{
				break;
			}

			Timestamp l_now = ServletUtil.getGMT();
			int l_storageState = l_binObject.getStorageState();
			int l_newState = -1;

			// failed states are reset to the state before the failed step
			if(l_storageState == BinaryObject.BO_DATA_MOVER_WRITE_DONE)
			{
				l_failedMigration = true;
				l_newState = BinaryObject.BO_WRITE_DONE;
			}
			else if(l_storageState == BinaryObject.BO_DATA_MOVER_CHK_DUPLICATE_COMPLETE)
			{
				l_failedMigration = true;
				l_newState = BinaryObject.BO_CHK_DUPLICATE_COMPLETE;
			}
			else if(l_storageState == BinaryObject.BO_DATA_MOVER_VIRUS_SCAN_COMPLETE) 
			{
				l_failedMigration = true;
				l_newState = BinaryObject.BO_VIRUS_SCAN_COMPLETE;
			}
			else if(l_storageState == BinaryObject.BO_DATA_MOVER_TEMP_DELETE_COMPLETE) 
			{
				l_failedMigration = true;
				l_newState = BinaryObject.BO_TEMPORARY_DELETE_COMPLETE;
			}
			else if(l_storageState == BinaryObject.BO_RECOVERY_MANAGER_WRITE_DONE)
			{
				l_failedRecovery = true;
				l_newState = BinaryObject.BO_WRITE_DONE;
			}
			else if(l_storageState == BinaryObject.BO_RECOVERY_MANAGER_CHK_DUPLICATE_COMPLETE)
			{
				l_failedRecovery = true;
				l_newState = BinaryObject.BO_CHK_DUPLICATE_COMPLETE;
			}
			else if (l_storageState == BinaryObject.BO_RECOVERY_MANAGER_VIRUS_SCAN_COMPLETE)
			{
				l_failedRecovery = true;
				l_newState = BinaryObject.BO_VIRUS_SCAN_COMPLETE;
			}
			else
			{
				// Any other state ends the pass, and only resets already committed remain.
				throw new InternalException("StorageThread:417");
			}
			l_binObject.updateBinaryObjectStorageState(p_dbcon, l_newState, l_now);

			try
			{
				p_dbcon.commit();
				// Only committed resets are counted.
				l_failed++;
			}
			catch (SQLException l_sqe)
			{
				throw new InternalException("StorageThread:130", l_sqe);
			}
		}

		// The helper threads are started once per pass, and only if at least one object of their
		// kind was reset.
		if(l_failedMigration)
		{
			DataMoverThread.startRunning(p_pool.getPoolID(),
													p_pool.getPoolParameters().getStorageLocation(),
													p_pool.getPoolParameters().getTemporaryStorageLocation());
		}

		if(l_failedRecovery)
		{
			RecoveryManagerThread.startRunning();
		}

		return l_failed;
	}

	private int removeDeleteAuditRecords (JDBCConnection p_dbcon, JDBCConnectionPool p_pool)
	throws InternalException
	{
		int l_systemDeleteAuditDays = p_pool.getPoolParameters().getSystemDeleteAuditDays();

		Timestamp l_timeNow = ServletUtil.getGMT();
		// The cast makes the product long. At 30 days it is 2,592,000,000 ms, which would overflow
		// an int (max 2,147,483,647).
		Timestamp l_timeDelete = new Timestamp ( l_timeNow.getTime() - (long)l_systemDeleteAuditDays*24*60*60*1000);

		// The SQL helper is looked up by this class's name.
		StorageThreadSql l_estSql = (StorageThreadSql)p_dbcon.sqlClassLookup("com.bridelin.fileSystem.StorageThread");
		int l_count = l_estSql.deleteSystemDeleteAudit(p_dbcon, l_timeDelete);

		try
		{
			p_dbcon.commit();
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("StorageThread:160", l_sqe);
		}
		
		return l_count;
	}

	/**
	 * This will skip virus scanning if the files do not need to be scanned.
	 */
	private int skipVirusScan( JDBCConnection p_dbcon, JDBCConnectionPool p_pool )
	throws InternalException
	{
		int l_count = 0;

		do 
		{
			BinaryObject l_binObject = BinaryObject.getBinaryObjectForVirusScan( p_dbcon );
			if( l_binObject == null )
			{
				return l_count;
			}

			Timestamp l_now = ServletUtil.getGMT( );
			// Objects waiting for a scan go straight to state 48. At most 1001 are moved per pass.
			l_binObject.updateBinaryObjectStorageState( p_dbcon, BinaryObject.BO_VIRUS_SCAN_COMPLETE, l_now );

			try
			{
				p_dbcon.commit();
			}
			catch (SQLException l_sqe)
			{
				throw new InternalException("StorageThread:490", l_sqe);
			}
		} while( ++l_count <= 1000); // don't let this thread go on forever.
		return l_count;
	}


	private boolean m_run = true;

	/**
	 * Constant: sleep time
	 */
	private static final int SLEEP_TIME = 60000;

	/**
	 * Class name
	 */
	private static final String m_className = "com.bridelin.fileSystem.StorageThread";

	/**
	 * Version Control
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/StorageThread.java,v 42.5 2004/06/17 22:22:50 devuser1 Exp $");

	/**
	 * Singleton of this thread
	 */
	private static StorageThread m_singleton = new StorageThread("BridelinStorageThread");


}
