/*
 * Moves the binary objects of one document store to a new storage location on a single background
 * daemon thread. startRunning creates and starts the mover only while no mover is recorded, and
 * otherwise throws. run borrows a pooled connection and loops while BinaryObject reports objects
 * migratable for the target storage ID. For each object it sets a matching data-mover state and
 * commits, migrates the data, restores the settled state and commits again. When none can be
 * picked it waits a minute and polls again; at the end the connection is rolled back and returned,
 * and the static slot is cleared.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.SQLException;
import java.sql.Timestamp;

public class DataMoverThread extends Thread {

  /**
   * Names the pool entry to borrow a connection from and is also part of the thread name.
   */
  private String m_documentStoreName;
  private StorageLocation m_newStorageLocation;
  private StorageLocation m_newTempStorageLocation;
  /**
   * Target storage ID passed to the migratability queries; it stays 0 unless the new location is
   * an ExternalStorageLocation.
   */
  private int m_newStorageID;
  /**
   * The running mover, set by startRunning and reset to null when run finishes, so only one
   * migration proceeds at a time.
   */
  private static	DataMoverThread m_thread;
  /**
   * Poll wait when no object can be picked: 60000 ms, one minute.
   */
  private static final int SLEEP_MILISECONDS = 60000;

  public static void startRunning(String p_documentStoreName, StorageLocation p_newStorageLocation, StorageLocation p_newTempStorageLocation) throws InternalException {
    if (m_thread == null) {
      m_thread = new DataMoverThread("BridelinDataMoverThread for " + p_documentStoreName,p_documentStoreName,p_newStorageLocation,p_newTempStorageLocation);
      // Daemon, so a migration in progress does not keep the JVM alive.
      m_thread.setDaemon(true);
      m_thread.start();
    } else {
     throw new InternalException("Cannot be migrating files and change Storage Locations, please wait for migration to stop");
    }
  }


  public void run() {
  try {
    JDBCConnection l_dbcon = null;       
	String l_traceMsg = "DataMoverThread";

	try {
	  // borrow a connection to the document store.
	  try {
	    l_dbcon = JDBCConnectionPool.borrowConnection(m_documentStoreName);
      }
      catch (Exception l_e) {
	    XSSLog.log(XSSLog.STORAGE_ERROR, "DataMoverThread:10", "Cannot access document store; check configuration");
	    // Rethrown as a checked exception, so it ends up in the generic catch and is logged with
	    // its stack trace.
	    throw l_e;
      }

      l_dbcon.setNeedToCommit(true);
			
 	  // Re-queried on each pass, so the loop ends only when the store reports nothing left to
 	  // migrate for m_newStorageID.
 	  while (BinaryObject.areBinaryObjectsMigratable(l_dbcon,m_newStorageID)) {
  	    BinaryObject l_binObject = null;
        // find the object you are about to migrate and its new storage state
		l_binObject = BinaryObject.getBinaryObjectForMigration(l_dbcon, m_newStorageID);
		// Null means objects remain migratable but none can be picked now, so the thread waits and
		// re-tests the loop condition; an interrupt just cuts the wait short.
		if (l_binObject == null) {
		  try {
		    // sleep for 60 seconds
		    Thread.sleep(SLEEP_MILISECONDS);
			// check if there are any objects that need to be migrated
			continue;
		  }
  		  catch (InterruptedException l_ie) {
		    continue;
		  }
		}
	    Timestamp l_now = ServletUtil.getGMT();
  	    // The -1 is never stored, since any state other than the four handled below throws first.
  	    int l_newStorageState = -1;
		int l_storageState = l_binObject.getStorageState();
	    // Each settled state maps to a data-mover twin, e.g. BO_WRITE_DONE becomes
	    // BO_DATA_MOVER_WRITE_DONE; any other state aborts the whole run.
	    if (l_storageState == BinaryObject.BO_WRITE_DONE) {
		  l_newStorageState = BinaryObject.BO_DATA_MOVER_WRITE_DONE;
	    }
      	else if (l_storageState == BinaryObject.BO_CHK_DUPLICATE_COMPLETE) {
		  l_newStorageState = BinaryObject.BO_DATA_MOVER_CHK_DUPLICATE_COMPLETE;
	    }
        else if (l_storageState == BinaryObject.BO_VIRUS_SCAN_COMPLETE) {
		  l_newStorageState = BinaryObject.BO_DATA_MOVER_VIRUS_SCAN_COMPLETE;
	    }
		else if (l_storageState == BinaryObject.BO_TEMPORARY_DELETE_COMPLETE) {
		  l_newStorageState = BinaryObject.BO_DATA_MOVER_TEMP_DELETE_COMPLETE;
	    }
		else {
		  throw new InternalException("DataMoverThread:79");	
		}
		// The same timestamp is used for both state updates of this object.
		l_binObject.updateBinaryObjectStorageState(l_dbcon,l_newStorageState,l_now);

		try {
		  // make the in-migration state durable before moving the data
		  l_dbcon.commit();
		}
		catch(SQLException l_sqe) {
		  throw new InternalException("DataMoverThread:104", l_sqe);	
		}

  	    l_binObject.migrateToNewStorageLocation(l_dbcon, m_newStorageLocation, m_newTempStorageLocation);
	
		
        // map the in-migration state back to its settled storage state
		if (l_newStorageState == BinaryObject.BO_DATA_MOVER_WRITE_DONE) {
           l_storageState = BinaryObject.BO_WRITE_DONE;
	    }
      	else if (l_newStorageState == BinaryObject.BO_DATA_MOVER_CHK_DUPLICATE_COMPLETE) {
		   l_storageState = BinaryObject.BO_CHK_DUPLICATE_COMPLETE;
	    }
        else if (l_newStorageState == BinaryObject.BO_DATA_MOVER_VIRUS_SCAN_COMPLETE) {
		   l_storageState = BinaryObject.BO_VIRUS_SCAN_COMPLETE;
	    }
		else if (l_newStorageState == BinaryObject.BO_DATA_MOVER_TEMP_DELETE_COMPLETE) {
		   l_storageState = BinaryObject.BO_TEMPORARY_DELETE_COMPLETE;
	    }
		else {
		  throw new InternalException("DataMoverThread:121");	
		}
		l_binObject.updateBinaryObjectStorageState(l_dbcon,l_storageState,l_now);

        // Makes the settled state durable; if this commit fails, the rollback below discards the
        // update and the object keeps its data-mover state.
        l_dbcon.commit();


		if (XSSLog.m_bStorageTrace) {
		  XSSLog.log(XSSLog.STORAGE_TRACE,"DataMoverThread:20",l_traceMsg);
		}
	  }
	}
	finally {
	  // Rollback discards any uncommitted update from a failing iteration, and the nested finally
	  // still returns the connection if the rollback throws.
	  if (l_dbcon != null) {
		try {
		  l_dbcon.rollback();
		}
		finally {
	      JDBCConnectionPool.returnConnection(l_dbcon);
		}
	  }

    }
  }
  catch(SQLException l_se) {
 	XSSLog.logException(XSSLog.SQL_REQ_ERROR, "DataMoverThread:30", l_se);
  }
  catch(InternalException l_sse) {
 	XSSLog.logException(XSSLog.SQL_REQ_ERROR, "DataMoverThread:40", l_sse);
  }
  catch (Exception l_e) {
    // Runtime failures get a short message without the exception; checked ones are logged with it.
    if (l_e instanceof RuntimeException) {
  	  XSSLog.log(XSSLog.STORAGE_ERROR, "DataMoverThread:50", "Cannot access store turn on trace for more details");
	}
	else {
	  XSSLog.logException(XSSLog.STORAGE_ERROR, "DataMoverThread:60", l_e);
	}
  }
	// Clearing the slot lets startRunning launch another mover.
	m_thread = null;
  }
  
  /**
   * Private, so instances come only from startRunning.
   */
  private DataMoverThread(String p_threadName, String p_documentStoreName, StorageLocation p_storageLocation, StorageLocation p_tempStorageLocation) {
    super(p_threadName);
	this.m_documentStoreName = p_documentStoreName;
	this.m_newTempStorageLocation = p_tempStorageLocation;
	this.m_newStorageLocation = p_storageLocation;
	this.m_newStorageID = 0;
	// The cast assumes every ExternalStorageLocation passed in is an ExternalStorageLocationImpl.
	if (m_newStorageLocation instanceof ExternalStorageLocation) {
	  m_newStorageID = ((ExternalStorageLocationImpl) m_newStorageLocation).getID();
    }
  }
  
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/DataMoverThread.java,v 42.0 2003/12/05 01:58:17 devuser Exp $");
}
