/*
 * Runs on each periodic tick of the daemon thread and spreads one subclass action over every
 * document store. A pooled base connection is borrowed first, only to list the pool IDs registered
 * as DOCUMENT_STORE, and it is handed back to the pool before any store is touched. Each store
 * pool whose type is DOCUMENT_STORE then lends its own connection to performDocstoreAction, and
 * that work is committed per store. Every exception is caught and logged here, so none reaches the
 * thread's run loop.
 */
package com.bridelin.util;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;

import java.sql.SQLException;

public abstract class ProcessDocstoreThread extends PeriodicDaemonThread {

   protected ProcessDocstoreThread(String p_name) {
      super(p_name);
   }

   protected abstract void performDocstoreAction(JDBCConnection p_dbcon);

   protected void performAction() {
      JDBCConnection l_baseDBCon = null;
      String[] l_fileSystems = null;
      String l_traceMsg = null;
      try{
         try{
            // Get a list of all active fs's by type
            l_baseDBCon = JDBCConnectionPool.borrowBaseConnection();
            l_fileSystems = JDBCConnectionPool.getConnectionPoolIDs(l_baseDBCon,"DOCUMENT_STORE");
            // The commit comes before the finally's rollback, so the rollback has nothing left to
            // undo on success; if the lookup throws, it discards partial work before the
            // connection goes back to the pool.
            l_baseDBCon.commit();
         }finally{
            if(l_baseDBCon != null){
               try { l_baseDBCon.rollback(); }
               finally { JDBCConnectionPool.returnConnection(l_baseDBCon); }
            }
         }
         for(int i=0; i<l_fileSystems.length; i++){
            String l_fileSystem = l_fileSystems[i];
            JDBCConnection l_dbcon = null;
            l_traceMsg = "Processing fs "+l_fileSystem+". ";
            JDBCConnectionPool l_pool = JDBCConnectionPool.getJDBCConnectionPool(l_fileSystem);
            // Perform action if this is a document store connection
            if(l_pool.getType().equals("DOCUMENT_STORE")){
               try{
                  try{
                     l_dbcon = JDBCConnectionPool.borrowConnection(l_pool.getPoolID());
                  }catch(Exception l_e){
                     logError("ProcessDocstoreThread:10","Cannot access document store; check configuration");
                     // The rethrow is caught by the outer handlers, which sit outside the loop, so
                     // stores after this one are skipped for this run.
                     throw l_e;
                  }
                  l_dbcon.setNeedToCommit(true);
                  performDocstoreAction(l_dbcon);
                  l_dbcon.commit();
                  logTrace("ProcessDocstoreThread:20",l_traceMsg);
               }finally{
                  if(l_dbcon != null){
                     try { l_dbcon.rollback(); }
                     finally { JDBCConnectionPool.returnConnection(l_dbcon); }
                  }
               }
            }
         }
      }catch(SQLException l_se){
         logError("","ProcessDocstoreThread:30",l_se);
      }catch(InternalException l_sse){
         logError("","ProcessDocstoreThread:40",l_sse);
      }catch(Exception l_e){
         // Runtime exceptions get only a generic message without the exception itself; other
         // checked exceptions are logged with it.
         if(l_e instanceof RuntimeException){
            logError("ProcessDocstoreThread:50","Cannot access store turn on trace for more details");
         }else{
            logError("","ProcessDocstoreThread:60",l_e);
         }
      }
   }
}
