package com.bridelin.storageServer.admin.api;

import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.ExternalStorageCheckThread;
import com.bridelin.fileSystem.RecoveryManagerThread;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.sql.RecoveryManagerSql;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.MessageBundleImpl;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/** 
 * RecoveryManager.
 *
 * @description This is a utility class used for system file recovery 
 */
public class RecoveryManager
{
    /**
     * This string is the key given to sqlClassLookup to get the RecoveryManagerSql for a
     * connection, so it must stay equal to this class's full name.
     */
    private static final String m_className = "com.bridelin.storageServer.admin.api.RecoveryManager"; 
   /** Start recovering data.  Since this may take a long time to run, it will be done 
    * in a background thread. If the storage location specified is <b>NULL</b> then all
    * storage locations are recovered.
    * @return The recovery id of this operation.
    * @param  p_context the Context to use
    * @param  p_storageLocation the exact storage location to be recovered or NULL if we want to recover all of them
    * @exception BridelinException  
    */       
   public static int startRecovery(Context p_context, ExternalStorageLocation p_storageLocation)
   throws BridelinException
   {
      try {
          // This returns the recovery id once the background thread is started, before recovery
          // finishes.
          return RecoveryManagerThread.startRunning(p_storageLocation);
      } catch (InternalException l_ie) {
         throw new StorageServerException("RecoveryManager:110", l_ie, p_context);
      }
   }

   /** Start recovering data.  see startRecovery(Context, ExternalStorageLocation)  
    * @param  p_context the Context to use
    * @exception BridelinException  
   */       
   public static int recoverAll(Context p_context)
   throws BridelinException
   {
      // The cast picks the ExternalStorageLocation overload. A null location means every storage
      // location is recovered.
      return startRecovery(p_context,(ExternalStorageLocation)null);
   }

   
   /** Return deleted directories given certain criteria.
    *
    * @param p_context Context to perform operation in.
    * @param p_topDirectory top level directory name  
    * @param p_vserver  name of the virtual server  
    * @param p_subdirectory name of the directory below the top level directory whose deleted entries are desired  
    * @param p_fromDate beginning date to search for deleted entries after, or "*"  
    * @param p_toDate  date to end search for deleted entries on, or "*"  
    * @return deletedEntry type array 
    * @exception BridelinException  
    */   
   
   public static DeletedEntry[] getDeletedEntries(Context p_context,
                                          String p_topDirectory,
                                          String p_vserver,
                                          String p_subdirectory,
                                          String p_fromDate,
                                          String p_toDate
                                          )
      throws BridelinException
   {
      try {
          String [] l_docstores = null;
          
          // validate the from and to dates
          Timestamp l_fromTS = null;
          Timestamp l_toTS = null;
          FileSystemTopLevelDirectory l_topLevelDirectory = null;
          
          // "*" leaves that side of the date range open and is passed on as a null timestamp. Any
          // other value must be MM/DD/YYYY, and a null date string throws NullPointerException.
          if (!p_fromDate.equals("*")) {
              l_fromTS = getTSFromString(p_fromDate, p_context);
          }
          
          if (!p_toDate.equals("*")) {
              l_toTS = getTSFromString( p_toDate, p_context);
          }
          
          // An unknown virtual server is an error, not an empty result.
          VirtualServer l_virtualServer = VirtualServer.find(p_vserver);
          if (l_virtualServer == null) {
              throw new StorageServerException("Virtual server "+p_vserver+ " could not be found"
                                               ,p_context);
          }
          
          String l_topDirName = p_topDirectory;
          // A missing leading slash is added, so "home" and "/home" find the same directory.
          if (!l_topDirName.startsWith("/")) {
              l_topDirName = "/" + l_topDirName;
          }
          
          // find the top level directory entry for this path
          l_topLevelDirectory = FileSystem.findTopLevelDirectoryEntry( l_virtualServer,
                                                                       l_topDirName, 
                                                                       p_context);
          // When the top-level directory is not found, every document store is searched. This can
          // be much slower than the single-store case.
          if (l_topLevelDirectory == null) {
              // if the top_level_directory does not exist then we must search all docstores
              l_docstores = DocumentStore.getAllDocumentStoreNames(p_context);
          }
          else {
              l_docstores = new String[] {l_topLevelDirectory.getDocumentStoreName()};
          }
          
         String l_matchPath = l_topDirName;
         if (!p_subdirectory.startsWith ("/")) {
            l_matchPath = l_matchPath + "/";
         }
         l_matchPath = l_matchPath + p_subdirectory.replace('*', '%'); // match any subdirectory
         if (l_matchPath.indexOf("%") < 0) {
            l_matchPath = l_matchPath + "%"; // match any subdirectory
         }

          ArrayList l_results = new ArrayList();

          // Results are concatenated in document-store order, with no sorting or duplicate
          // removal.
          for (int i=0; i<l_docstores.length; i++) {
              l_results.addAll(getDeletedEntriesFromDocstore( l_docstores[i], l_matchPath, 
                                                              l_fromTS,
                                                              l_toTS,
                                                              l_virtualServer,
                                                              p_context));
          }
          DeletedEntry [] l_return = new DeletedEntry[l_results.size()];
          return (DeletedEntry[])l_results.toArray(l_return);
      } catch (InternalException l_ie) {
         throw new StorageServerException("RecoveryManager:165", l_ie, p_context);
      }

   }

    /**
    * <p>Start a background check of the files in the given storage locations against
    * what is in the database, writing events to the given log file.</p>
    *
    * @param p_storageURLs -- array of Strings representing the physical location(s) of the storage location(s). 
    * @param p_context the Context to use
    * @param p_logFile -- the logfile to write all events to.
    * @throws BridelinException if a problem
    *
    */
    public static void ExternalStorageCheck(String[] p_storageURLs,
                                    Context p_context,
                                    String p_logFile)
      throws BridelinException
    {
       ExternalStorageCheck(p_storageURLs,p_context,p_logFile,false);
    }


    /**
    * <p>Start a background check of the files in the given storage locations against
    * what is in the database, writing events to the given log file.</p>
    *
    * <p>In addition, this method can optionally move orphaned system files, i.e. files found
    * on disk that are not referenced in the database, to another location on disk.</p>
    *
    * @param p_storageURLs -- array of Strings representing the physical location(s) of the storage location(s). 
    * @param p_context the Context to use
    * @param p_logFile -- the logfile to write all events to.
    * @param p_moveOrphanedSystemFiles - if true, then orphaned system files will be
    * moved to a location elsewhere on disk.
    * @throws BridelinException if a problem occurs
    *
    */
   public static void ExternalStorageCheck(String[] p_storageURLs,
                                    Context p_context,
                                    String p_logFile,
                                    boolean p_moveOrphanedSystemFiles)
      throws BridelinException
   {
       // This returns once the check thread is started. Findings go to p_logFile, not to the
       // caller.
       ExternalStorageCheckThread.startRunning(p_storageURLs,p_logFile,p_moveOrphanedSystemFiles);
   }
   

   private RecoveryManager() 
   {
      //No public constructor.
   }    
   
   /**
    * For the given docstore, return all the entries that match the given path (p_matchPath). If fromTS and toTS are not null, 
    * use this as a filter of timestamps.
    * 
    * @param p_docstore - the docstore to retrieve data from
    * @param p_matchPath - the entries that we are concerned with -- in the given file hierarchy
    * @param p_fromTS - start timestamp to use for viewing deleted entries. Can be null.
    * @param p_toTS - last timestamp to user for viewing deleted entries. Can be null.
    * @param p_vserver - the virtual server the entries belong to
    * @param p_context - the Context to use
    * @return a list of deleted entries
    */
   private static List getDeletedEntriesFromDocstore(String p_docstore, 
                                                     String p_matchPath,
                                                     Timestamp p_fromTS,
                                                     Timestamp p_toTS,
                                                     VirtualServer p_vserver,
                                                     Context p_context) 
   throws InternalException, StorageServerException
   {
      JDBCResultSet l_dbResults  = null;
      try {
         // The connection belongs to the context and is not closed here. Only the result set is
         // closed.
         JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(p_docstore);
         RecoveryManagerSql l_recoveryManagerSql = (RecoveryManagerSql) l_dbcon.sqlClassLookup(m_className);
         l_dbResults = l_recoveryManagerSql.getDeletedEntries(l_dbcon, p_vserver.getID(), p_matchPath, p_fromTS, p_toTS);
         ArrayList l_results = new ArrayList();


         while (l_dbResults.next()) {
            // Column 6 holds the storage location ID. When no external location has that ID, the
            // localized "DATABASE_STORAGE" label is shown instead.
            int l_storageLocationID = l_dbResults.getInt(6);
            ExternalStorageLocation l_storage = 
                         ExternalStorageLocationImpl.findExternalStorageLocation(l_storageLocationID);
            MessageBundle l_msgBun = MessageBundleImpl.getDefaultAdminMessageBundle();
            // default value
            String l_storageLocation = l_msgBun.getString("DATABASE_STORAGE"); 
            // an external storage location was found, so use its directory
            if (l_storage != null) {
                l_storageLocation = l_storage.getCurrentStorageLocation();
            }
            // These column indexes must match the query in RecoveryManagerSql. Column 2 is not
            // read, and the server name comes from p_vserver.
            DeletedEntry l_DeletedEntry =
               new DeletedEntry( l_dbResults.getUTF8String(1),
                                    p_vserver.getName(),
                                    l_dbResults.getInt(3),
                                    l_storageLocation,
                                    l_dbResults.getString(4),
                                    l_dbResults.getTimestamp(5));
            l_results.add(l_DeletedEntry);
         }
         return l_results;
      } finally {
         // The result set is closed even when reading a row fails.
         if (l_dbResults != null) l_dbResults.close();
      }
   }


   /**
    * Given the user-supplied date as a String (MM/DD/YYYY), return 
    * the corresponding database timestamp
    * @param p_date String of user supplied date (MM/DD/YYYY)
    * @param p_context the Context to use
    * @exception StorageServerException  
    * @return Timestamp
    */
   private static Timestamp getTSFromString( String p_date, Context p_context)
   throws StorageServerException
   {
      try {
         // Empty tokens are skipped, so "01//02/2004" still counts as three tokens.
         StringTokenizer l_st = new StringTokenizer(p_date, "/", false);
         if (l_st.countTokens() != 3) {
            throw new StorageServerException("RecoveryManager :140 - Incorrect from date format",
                                          p_context);
         }
         String mm = l_st.nextToken();
         String dd = l_st.nextToken();
         String yr = l_st.nextToken();
         String sqlDateSeparator = "-"; // JDBC date escape format: YYYY-MM-DD
         // Reorders MM/DD/YYYY into the YYYY-MM-DD form Date.valueOf needs. A non-numeric part
         // makes Date.valueOf throw IllegalArgumentException, which is not caught here.
         Date l_date = Date.valueOf( yr  + sqlDateSeparator + mm + sqlDateSeparator + dd );
         // The timestamp is midnight at the start of that day, in the JVM's default time zone.
         return new Timestamp(l_date.getTime());
      }
      catch (NoSuchElementException l_nse) {
         throw new StorageServerException(" RecoveryManager :200 Incorrect date provided ",
                                          l_nse,
                                          p_context);
      }
   }

   private static final String RCSVersion =
                  ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/api/RecoveryManager.java,v 42.6 2004/09/29 17:48:36 devthree Exp $");
}
