/*
 * Runs one background pass over chosen external storage locations, comparing files on disk with
 * the blob rows of every document store and appending the results to a log file. startRunning
 * starts a daemon thread; run opens the log, reads the document-store pool IDs once, then calls
 * checkLocation for each external location. checkLocation first logs blob rows whose file is
 * missing, then walks the tree through checkDirectory, which asks isReferenced about each file and
 * may move the ones no blob names. m_log and m_documentStores are set in run and must be in place
 * before the other methods are used.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.sql.RecoveryManagerSql;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * Checks external storage locations against XYF_BLOBS of every document store: files on disk that
 * no blob names (orphans) and blob files that are missing on disk are written to a log file.
 * Orphans can be moved into the location's "orphanedSystemFiles" directory.
 */
public class ExternalStorageCheckThread extends Thread {

  /** Directory (inside the checked location) that takes moved orphans; it is not checked itself. */
  public static final String ORPHAN_DIRECTORY = "orphanedSystemFiles";

  private static final String m_className = "com.bridelin.fileSystem.ExternalStorageCheckThread";

  private String[] m_storageURLs;
  private String m_logFile;
  private boolean m_moveOrphanedSystemFiles;
  private PrintWriter m_log;
  private String[] m_documentStores;

  /**
   * Starts a background check of the given storage locations (as the admin pages name them).
   */
  public static void startRunning(String[] p_storageURLs, String p_logFile, boolean p_moveOrphanedSystemFiles) throws BridelinException {
    ExternalStorageCheckThread l_thread = new ExternalStorageCheckThread(p_storageURLs, p_logFile, p_moveOrphanedSystemFiles);
    // As a daemon the thread does not keep the JVM alive, so a check still running at shutdown is
    // cut off.
    l_thread.setDaemon(true);
    l_thread.start();
  }

  private ExternalStorageCheckThread(String[] p_storageURLs, String p_logFile, boolean p_moveOrphanedSystemFiles) {
    super("BridelinExternalStorageCheckThread");
    m_storageURLs = p_storageURLs;
    m_logFile = p_logFile;
    m_moveOrphanedSystemFiles = p_moveOrphanedSystemFiles;
  }

  public void run() {
    Context l_context = null;
    try {
      // The log is opened in append mode, so repeated checks accumulate in one file.
      m_log = new PrintWriter(new FileWriter(m_logFile, true));
      log("External storage check started");
      // Pool IDs are read once before the loop; checkLocation and isReferenced both depend on
      // m_documentStores being set here.
      m_documentStores = getDocumentStores();
      l_context = AdminUtil.getContextForAdmin("ExternalStorageCheck Thread");
      for (int i = 0; i < m_storageURLs.length; i++) {
        StorageLocation l_location = StorageLocation.find(m_storageURLs[i], l_context);
        // A location that is not external, including a null result, which fails instanceof, is
        // logged and skipped while the remaining URLs are still checked.
        if (!(l_location instanceof ExternalStorageLocationImpl)) {
          log("Not an external storage location: " + m_storageURLs[i]);
          continue;
        }
        checkLocation((ExternalStorageLocationImpl) l_location);
      }
      log("External storage check finished");
    }
    catch (Exception l_e) {
      XSSLog.logException(XSSLog.SQL_REQ_ERROR, "ExternalStorageCheckThread:10", l_e);
      // m_log is still null when opening the log file itself failed, so the failure then goes only
      // to XSSLog.
      if (m_log != null)
        log("External storage check failed: " + l_e);
    }
    finally {
      if (l_context != null) {
        try {
          l_context.rollbackContext();
        }
        catch (BridelinException l_xe) {
          XSSLog.logException(XSSLog.SQL_REQ_ERROR, "ExternalStorageCheckThread:20", l_xe);
        }
      }
      if (m_log != null)
        m_log.close();
    }
  }

  private void log(String p_line) {
    m_log.println(ServletUtil.getGMT() + " " + p_line);
    m_log.flush();
  }

  /**
   * Reads the pool IDs of type DOCUMENT_STORE from the base database; the rollback in finally
   * covers the path where the lookup throws, and the connection is returned on every path.
   */
  private static String[] getDocumentStores() throws InternalException, SQLException {
    JDBCConnection l_baseDBCon = JDBCConnectionPool.borrowBaseConnection();
    try {
      String[] l_pools = JDBCConnectionPool.getConnectionPoolIDs(l_baseDBCon, "DOCUMENT_STORE");
      l_baseDBCon.commit();
      return l_pools;
    }
    finally {
      try { l_baseDBCon.rollback(); }
      finally { JDBCConnectionPool.returnConnection(l_baseDBCon); }
    }
  }

  /**
   * Logs the blob files of this location missing on disk, then the files on disk that no blob
   * names. Stored names are relative to the location, e.g. "/2004/2004-01/2004-01-15/3/17.docs".
   */
  private void checkLocation(ExternalStorageLocationImpl p_location) throws InternalException, SQLException, IOException {
    File l_root = new File(p_location.getCurrentStorageLocation());
    log("Checking storage location " + l_root.getPath());
    int l_missing = 0;
    for (int i = 0; i < m_documentStores.length; i++) {
      JDBCConnection l_dbcon = JDBCConnectionPool.borrowConnection(m_documentStores[i]);
      JDBCResultSet l_rset = null;
      try {
        RecoveryManagerSql l_sql = (RecoveryManagerSql) l_dbcon.sqlClassLookup(m_className);
        l_rset = l_sql.getDBFiles(l_dbcon, p_location.getID());
        // Each row names one stored file relative to the root; null names are skipped, and a name
        // counts as missing when it is not a regular file, so a directory of that name is also
        // reported missing.
        while (l_rset.next()) {
          String l_name = l_rset.getString(1);
          if (l_name != null && !new File(l_root, l_name).isFile()) {
            log("MISSING FILE: " + new File(l_root, l_name).getPath() + " (document store " + m_documentStores[i] + ")");
            l_missing++;
          }
        }
      }
      finally {
        // Result set close, rollback and connection return run even when a query throws, so an
        // aborted check holds no borrowed connection.
        if (l_rset != null)
          l_rset.close();
        try { l_dbcon.rollback(); }
        finally { JDBCConnectionPool.returnConnection(l_dbcon); }
      }
    }
    // Java has no int out-parameters, so checkDirectory adds to this one array through the whole
    // recursive walk.
    int[] l_counts = new int[2];
    checkDirectory(l_root, l_root, "", l_counts);
    log("Storage location " + l_root.getPath() + ": " + l_counts[0] + " files checked, " + l_counts[1] + " orphaned, " + l_missing + " missing");
  }

  /** l_counts[0] counts the files seen, l_counts[1] the orphans. */
  private void checkDirectory(File p_root, File p_dir, String p_relativeName, int[] p_counts) throws InternalException, SQLException, IOException {
    File[] l_files = p_dir.listFiles();
    // listFiles gives null when p_dir cannot be listed, and the directory is then treated as
    // empty.
    if (l_files == null)
      return;
    for (int i = 0; i < l_files.length; i++) {
      // Relative names gain a leading slash per level, e.g. root/2004/17.docs becomes
      // "/2004/17.docs", the same form as the stored names.
      String l_name = p_relativeName + "/" + l_files[i].getName();
      if (l_files[i].isDirectory()) {
        // Only the top-level orphan directory is skipped, so orphans moved earlier are not
        // reported again; a directory with that name deeper down is walked as usual.
        if (!(p_dir.equals(p_root) && l_files[i].getName().equals(ORPHAN_DIRECTORY)))
          checkDirectory(p_root, l_files[i], l_name, p_counts);
        continue;
      }
      p_counts[0]++;
      if (isReferenced(l_name))
        continue;
      p_counts[1]++;
      if (m_moveOrphanedSystemFiles) {
        // The relative path is kept under the orphan directory, e.g. "/2004/17.docs" goes to
        // root/orphanedSystemFiles/2004/17.docs; mkdirs creates missing parents and a failed
        // rename is only logged.
        File l_target = new File(new File(p_root, ORPHAN_DIRECTORY), l_name);
        l_target.getParentFile().mkdirs();
        if (l_files[i].renameTo(l_target))
          log("ORPHANED FILE: " + l_files[i].getPath() + " moved to " + l_target.getPath());
        else
          log("ORPHANED FILE: " + l_files[i].getPath() + " could not be moved to " + l_target.getPath());
      }
      else
        log("ORPHANED FILE: " + l_files[i].getPath());
    }
  }

  /** True when a blob of any document store is stored under p_storageName. */
  private boolean isReferenced(String p_storageName) throws InternalException, SQLException {
    // Runs one query per document store for every file on disk, stopping at the first store that
    // has a row; the finally block still returns the connection when the loop returns true.
    for (int i = 0; i < m_documentStores.length; i++) {
      JDBCConnection l_dbcon = JDBCConnectionPool.borrowConnection(m_documentStores[i]);
      JDBCResultSet l_rset = null;
      try {
        RecoveryManagerSql l_sql = (RecoveryManagerSql) l_dbcon.sqlClassLookup(m_className);
        l_rset = l_sql.getOneFileByPath(l_dbcon, p_storageName);
        if (l_rset.next())
          return true;
      }
      finally {
        if (l_rset != null)
          l_rset.close();
        try { l_dbcon.rollback(); }
        finally { JDBCConnectionPool.returnConnection(l_dbcon); }
      }
    }
    return false;
  }
}
