package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Recovers primary external storage from the temporary copies: blobs marked with a RECOVER_DATE
 * get their primary file rewritten from the temporary one, in every document store.
 * One thread at a time; states 20/40/48 go to 120/130/140 while a blob is recovered.
 */
public class RecoveryManagerThread extends Thread {

  private static RecoveryManagerThread m_thread;
  // set when recovery is asked for while the thread runs, so it makes one more pass
  private static boolean m_runAgain;
  private static final int SLEEP_MILISECONDS = 60000;

  /**
   * Marks the blobs stored in p_storageLocation (all locations if null) of every document store
   * for recovery and starts the thread. Returns the number of blobs marked.
   */
  public static int startRunning(ExternalStorageLocation p_storageLocation) throws InternalException {
    int l_marked = 0;
    Timestamp l_now = ServletUtil.getGMT();
    String[] l_pools = getDocumentStores();
    for (int i = 0; i < l_pools.length; i++) {
      JDBCConnection l_dbcon = JDBCConnectionPool.borrowConnection(l_pools[i]);
      try {
        l_marked += BinaryObject.markForRecovery(l_dbcon, l_now, p_storageLocation);
        l_dbcon.commit();
      }
      catch (SQLException l_sqe) {
        throw new InternalException("RecoveryManagerThread:40", l_sqe);
      }
      finally {
        rollbackAndReturn(l_dbcon);
      }
    }
    if (l_marked > 0)
      startRunning();
    return l_marked;
  }

  /**
   * Starts the thread for the blobs already marked (e.g. after failed recoveries were reset).
   */
  public static synchronized void startRunning() throws InternalException {
    if (m_thread == null) {
      m_thread = new RecoveryManagerThread("BridelinRecoveryManagerThread");
      // Daemon, so a running recovery never keeps the JVM alive.
      m_thread.setDaemon(true);
      m_thread.start();
    }
    else
      m_runAgain = true;
  }

  private static String[] getDocumentStores() throws InternalException {
    JDBCConnection l_baseDBCon = JDBCConnectionPool.borrowBaseConnection();
    try {
      String[] l_pools = JDBCConnectionPool.getConnectionPoolIDs(l_baseDBCon, "DOCUMENT_STORE");
      l_baseDBCon.commit();
      return l_pools;
    }
    catch (SQLException l_sqe) {
      throw new InternalException("RecoveryManagerThread:70", l_sqe);
    }
    finally {
      rollbackAndReturn(l_baseDBCon);
    }
  }

  private static void rollbackAndReturn(JDBCConnection p_dbcon) throws InternalException {
    try {
      p_dbcon.rollback();
    }
    catch (SQLException l_sqe) {
      XSSLog.logException(XSSLog.SQL_REQ_ERROR, "RecoveryManagerThread:80", l_sqe);
    }
    JDBCConnectionPool.returnConnection(p_dbcon);
  }

  public void run() {
    while (true) {
      try {
        String[] l_pools = getDocumentStores();
        for (int i = 0; i < l_pools.length; i++) {
          try {
            recoverDocumentStore(l_pools[i]);
          }
          catch (SQLException l_se) {
            XSSLog.logException(XSSLog.SQL_REQ_ERROR, "RecoveryManagerThread:30", l_se);
          }
          catch (InternalException l_ie) {
            XSSLog.logException(XSSLog.SQL_REQ_ERROR, "RecoveryManagerThread:40", l_ie);
          }
        }
      }
      catch (InternalException l_ie) {
        XSSLog.logException(XSSLog.SQL_REQ_ERROR, "RecoveryManagerThread:40", l_ie);
      }
      catch (RuntimeException l_re) {
        XSSLog.logException(XSSLog.STORAGE_ERROR, "RecoveryManagerThread:50", l_re);
      }
      synchronized (RecoveryManagerThread.class) {
        if (!m_runAgain) {
          // cleared so startRunning can launch a new recovery
          m_thread = null;
          return;
        }
        m_runAgain = false;
      }
    }
  }

  /**
   * Recovers every marked blob of one document store.
   */
  private void recoverDocumentStore(String p_documentStoreName) throws InternalException, SQLException {
    JDBCConnection l_dbcon = null;
    try {
      try {
        l_dbcon = JDBCConnectionPool.borrowConnection(p_documentStoreName);
      }
      catch (InternalException l_e) {
        XSSLog.log(XSSLog.STORAGE_ERROR, "RecoveryManagerThread:10", "Cannot access document store; check configuration");
        throw l_e;
      }
      l_dbcon.setNeedToCommit(true);

      while (BinaryObject.areBinaryObjectsRecoverable(l_dbcon)) {
        BinaryObject l_binObject = BinaryObject.getBinaryObjectForRecovery(l_dbcon);
        // Marked objects exist but are busy in another step; wait for them to settle.
        if (l_binObject == null) {
          l_dbcon.commit();
          try {
            Thread.sleep(SLEEP_MILISECONDS);
          }
          catch (InterruptedException l_ie) {
          }
          continue;
        }
        Timestamp l_now = ServletUtil.getGMT();
        int l_storageState = l_binObject.getStorageState();
        int l_recoveringState;
        if (l_storageState == BinaryObject.BO_WRITE_DONE)
          l_recoveringState = BinaryObject.BO_RECOVERY_MANAGER_WRITE_DONE;
        else if (l_storageState == BinaryObject.BO_CHK_DUPLICATE_COMPLETE)
          l_recoveringState = BinaryObject.BO_RECOVERY_MANAGER_CHK_DUPLICATE_COMPLETE;
        else if (l_storageState == BinaryObject.BO_VIRUS_SCAN_COMPLETE)
          l_recoveringState = BinaryObject.BO_RECOVERY_MANAGER_VIRUS_SCAN_COMPLETE;
        else
          throw new InternalException("RecoveryManagerThread:79");

        // The recovering state is made durable before the data is touched, so a failure leaves
        // it for StorageThread to reset.
        l_binObject.updateBinaryObjectStorageState(l_dbcon, l_recoveringState, l_now);
        l_dbcon.commit();

        l_binObject.recoverStorageFromTemporary(l_dbcon);

        l_binObject.recoveryDone(l_dbcon, l_storageState, l_now);
        l_dbcon.commit();

        if (XSSLog.m_bStorageTrace)
          XSSLog.log(XSSLog.STORAGE_TRACE, "RecoveryManagerThread:20", "Recovered blob in " + p_documentStoreName);
      }
      l_dbcon.commit();
    }
    finally {
      if (l_dbcon != null)
        rollbackAndReturn(l_dbcon);
    }
  }

  private RecoveryManagerThread(String p_threadName) {
    super(p_threadName);
  }
}
