package com.bridelin.storageServer.admin.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.PoolParameters;
import com.bridelin.fileSystem.DataMoverThread;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

import java.sql.SQLException;
import java.util.Arrays;

/** DocumentStore.
*
* @description This class is used to access a Document Store. A Document Store brings together
* a database connection pool (backed by a single PoolParameters object), a main StorageLocation
* and a Temporary StorageLocation.
*/
public class DocumentStore
{
   /**
    * The single pool record this object wraps. Every getter reads it and every setter writes
    * through it.
    */
   private PoolParameters m_poolInfo;

   /**
    * Find a document store that has the given display name.
    *
    * @param p_displayName Find a document store that has the given display name.
    * @return The document store record, or null if a document store with this display name does not exist.
    * @exception BridelinException if any error occurs.
    */
   public static DocumentStore findDocumentStoreByDisplayName(String p_displayName) throws BridelinException
   {
      // This method owns the admin context. It is rolled back in the finally block on return and
      // on exception, so nothing done here is committed.
      Context l_context = AdminUtil.getContextForAdmin("Finding document store by display name");

      try {
         // The search is linear. Each name is loaded through findDocumentStore, which borrows and
         // returns its own base connection, so the cost grows with the number of document stores.
         String[] l_docstoreNames = getAllDocumentStoreNames(l_context);
         
         for (int i = 0; i < l_docstoreNames.length; i++) {
            DocumentStore l_docstore = DocumentStore.findDocumentStore(l_docstoreNames[i], l_context);
            // The match is exact and case-sensitive, and the first store in name order wins if two
            // share a display name. A null p_displayName matches nothing.
            if (l_docstore != null && l_docstore.getDisplayName() != null
                && l_docstore.getDisplayName().equals(p_displayName)) {
               return l_docstore;
            }
         }
         // Reached when no store has this display name, including when there are no document
         // stores at all.
         return null;
      }
      finally {
         // Rolled back rather than committed because this method only reads.
         l_context.rollbackContext();
      }
   }

   /** Find a document store.
   *
    * @param p_name Document Store name
    * @param p_context Context to perform operation in.
    *
    * @return The document store record, or null if a document store by this
    *    pool ID does not exist.
    * @exception BridelinException if any error occurs.
    */
   public static DocumentStore findDocumentStore(String p_name,
                                                 Context p_context)
      throws BridelinException
   {
      PoolParameters l_poolInfo = null;
      JDBCConnection l_dbcon = null;
      try {
         try {
            // This borrows a base connection of its own instead of using p_context's, so the
            // finally block must hand it back.
            l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            l_poolInfo = PoolParameters.findPoolByID(l_dbcon,
                                                     p_name,
                                                     "DOCUMENT_STORE");
         } catch (InternalException l_ie) {
            // The lookup fails for a missing record too, which is reported as "not found". Any
            // other lookup failure is an error. The finally block still returns the connection.
            try {
               if (l_dbcon != null && !Arrays.asList(JDBCConnectionPool.getConnectionPoolIDs(l_dbcon, "DOCUMENT_STORE")).contains(p_name))
                  return null;
            } catch (InternalException l_listFailure) {
               // the names cannot be read either, so the lookup failure is reported
            }
            throw new StorageServerException("DocumentStore:73", l_ie, p_context);
         }
         // A record of another pool type is treated as not found rather than as an error.
         if (l_poolInfo == null
             || !l_poolInfo.getPoolType().equals("DOCUMENT_STORE")) {
            return null;
         }
         // The lookup must return the record that was asked for. A different ID is an error, not a
         // null result.
         if (!l_poolInfo.getPoolID().equals(p_name)) {
            throw new StorageServerException("DocumentStore:73 - Failure to get document store "
                                             + p_name,
                                             p_context);
         }
         // This is the only place instances are created, so every DocumentStore wraps a record
         // that passed the type and ID checks.
         return new DocumentStore(l_poolInfo);
      } finally {
         // always hand the borrowed connection back to the pool
         if (l_dbcon != null) {
            try {
               // Rolling back first returns the connection to the pool with no open transaction.
               // An exception thrown here replaces whatever the try block returned or threw.
               try {
                  l_dbcon.rollback();
               } finally {
                  JDBCConnectionPool.returnConnection(l_dbcon);
               }
            } catch (SQLException l_se) {
               throw new StorageServerException("DocumentStore:82", l_se, p_context);
            } catch (InternalException l_ie) {
               throw new StorageServerException("DocumentStore:84", l_ie, p_context);
            }
         }
      }
   }

   /** Return the name of the doc store
   */
   public String getName()
   {
      return m_poolInfo.getPoolID();
   }

   /** Return the docstore's display name.
    *
    * @return The docstore's display name.
    */
   public String getDisplayName() {
      return m_poolInfo.getDisplayName();
   }

   /** Return the docstore's database user name.
    *
    * @return The docstore's database user name.
    */
   public String getDBUserName() {
      return m_poolInfo.getDBUserName();
   }

   /** Set new database user name for this doc store.
   * @param p_name New database user name
   * @param p_context Context to perform operation in.
   * @exception BridelinException 
   */
   public void setNewDBUserName(String p_name, Context p_context)
      throws BridelinException
   {
      // Only the empty string is rejected. A blank name passes, and a null name throws
      // NullPointerException from equals.
      if (p_name.equals("")) {
         throw new AdminInputException("DocumentStore:30",
                                       "DOCUMENTSTORE_PASSWORD_EMPTY",
                                       p_context);
      }
      // Like every setter below, this writes on the caller's context connection and neither
      // commits nor rolls back, so the caller decides whether the change is kept. Each setter
      // wraps InternalException in StorageServerException with its own code.
      JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
      try {
         m_poolInfo.setDBUserName(l_dbcon, p_name);
      } catch (InternalException l_ie) {
         throw new StorageServerException("DocumentStore:40", l_ie, p_context);
      }
   }

   /** Set new database password for this doc store.
   * @param p_name New database password
   * @param p_context Context to perform operation in.
   * @exception BridelinException 
   */
   public void setNewDBPassword(String p_name, Context p_context)
      throws BridelinException
   {
      // The value is not checked here, so an empty password goes straight to the pool record.
      JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
      try {
         m_poolInfo.setDBPassword(l_dbcon, p_name);
      } catch (InternalException l_ie) {
         throw new StorageServerException("DocumentStore:50", l_ie, p_context);
      }
   }

   /** Return this document store's type.
    *
    * @return This document store's database type.
    */
   public String getDBType() {
      return m_poolInfo.getDBType();
   }

   /** Set a new database type for this document store.
    *
    * @param p_name New database type.
    * @param p_context Context to perform operation in.
    * @exception BridelinException 
    */
   public void setNewDBType(String p_name, Context p_context)
      throws BridelinException
   {
      JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
      try {
         m_poolInfo.setDBType(l_dbcon, p_name);
      } catch (InternalException l_ie) {
         throw new StorageServerException("DocumentStore:60", l_ie, p_context);
      }
   }
   	
   /** Set the display name for this document store
    * @param p_displayName The new display name
    * @throws BridelinException
    */
   public void setDisplayName(String p_displayName, Context p_context) throws BridelinException
   {
      JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
      try {
         m_poolInfo.setDisplayName(l_dbcon, p_displayName);
      }
      catch(InternalException l_ie) {
         throw new StorageServerException("DocumentStore:212", l_ie, p_context);
      }
   }
	
   /** Return this document store's JDBC connection URL.
    *
    * @return This document store's JDBC connection URL.
    */
   public String getJDBCConnectionURL() {
      return m_poolInfo.getJDBCConnectionURL();
   }

   /** Set new JDBC Connection URL for this doc store.
    * @param p_name JDBC Connection URL
    * @exception BridelinException 
    */
   public void setNewJDBCConnectionURL(String p_name, Context p_context)
      throws BridelinException
   {
      JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
      try {
         m_poolInfo.setJDBCConnectionURL(l_dbcon, p_name);
      } catch (InternalException l_ie) {
         throw new StorageServerException("DocumentStore:70", l_ie, p_context);
      }
   }

   /** Return this doc store's connection expiration time, in minutes.
    *
    * @return This doc store's connection expiration time, in minutes.
    */
   public int getConnectionExpirationMinutes() {
      return m_poolInfo.getConnectionExpirationMinutes();
   }

   /** Set new connection expiration time for this doc store.
    * @param p_minutes New connection expiration time, in minutes.
    * @exception BridelinException 
    */
   public void setNewConnectionExpirationMinutes(int p_minutes,
                                                 Context p_context)
      throws BridelinException
   {
      JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
      try {
         m_poolInfo.setConnectionExpirationMinutes(l_dbcon,
                                                   p_minutes);
      } catch (InternalException l_ie) {
         throw new StorageServerException("DocumentStore:80", l_ie, p_context);
      }
   }

   /** Return this doc store's maximum number of connections
    *
    * @return This doc store's maximum number of connections
    */
   public int getMaxConnections() {
      return m_poolInfo.getMaxConnections();
   }

   /** Set new maximum connections for this doc store.
    * @param p_connections New maximum connections.
    * @exception BridelinException 
    */
   public void setNewMaxConnections(int p_connections,
                                    Context p_context)
      throws BridelinException
   {
      JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
      try {
         m_poolInfo.setMaxConnections(l_dbcon, p_connections);
      } catch (InternalException l_ie) {
         throw new StorageServerException("DocumentStore:90", l_ie, p_context);
      }
   }

   /** Return this doc store's minimum number of connections
    *
    * @return This doc store's minimum number of connections
    */
   public int getMinConnections() {
      return m_poolInfo.getMinConnections();
   }

   /** Set new minimum connections for this doc store.
    * @param p_connections New minimum connections.
    * @exception BridelinException 
    */
   public void setNewMinConnections(int p_connections,
                                    Context p_context)
      throws BridelinException
   {
      JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
      try {
         m_poolInfo.setMinConnections(l_dbcon, p_connections);
      } catch (InternalException l_ie) {
         throw new StorageServerException("DocumentStore:100", l_ie, p_context);
      }
   }

   /** Return this doc store's seconds before a connection is considered dead
    *
    * @return This doc store's seconds before a connection is considered dead
    */
   public int getConnectionDeadSeconds() {
      return m_poolInfo.getConnectionDeadSeconds();
   }

   /** Set new seconds before a connection is dead for this doc store.
    * @param p_seconds New seconds.
    * @exception BridelinException 
    */
   public void setNewConnectionDeadSeconds(int p_seconds,
                                    Context p_context)
      throws BridelinException
   {
      JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
      try {
         m_poolInfo.setConnectionDeadSeconds(l_dbcon, p_seconds);
      } catch (InternalException l_ie) {
         throw new StorageServerException("DocumentStore:110", l_ie, p_context);
      }
   }

   /**
    * Returns the name filter and size limit currently associated with this docstore.
    *
    * @return The storage filter object, or a null object if one is not set.
    */
   public StorageFilter getStorageFilter()
   {
      return m_poolInfo.getStorageFilter();
   }

   /** 
    * Returns true if the current user can set the StorageFilter for this doc store.
    * 
    * @param p_context the Context to use
    * @return true if the current user can set the StorageFilter for this doc store
    * @throws BridelinException 
    */
   public boolean canSetStorageFilter(Context p_context) throws BridelinException
   {
      boolean l_return=false;
      JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
      try {
         // The decision is made by the pool record on the caller's connection. False is returned
         // only when the record says so; failures are thrown instead.
         l_return = m_poolInfo.canSetStorageFilter(l_dbcon);
      } catch (InternalException l_ie) {
         throw new StorageServerException("DocumentStore:410", l_ie, p_context);
      }
      return l_return;
   }
   /**
    * Sets the storage filter for this DocumentStore.
    *
    * @param p_storageFilter The StorageFilter object.
    * @param p_context the Context to use
    * @throws BridelinException 
    */
   public void setStorageFilter(StorageFilter p_storageFilter, Context p_context)
      throws BridelinException
   {
      JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
      try {
         // A null filter is passed through unchanged to the pool record.
         m_poolInfo.setStorageFilter(l_dbcon, p_storageFilter);
      } catch (InternalException l_ie) {
         throw new StorageServerException("DocumentStore:415", l_ie, p_context);
      }
   }
	
   /** Return the current storage location for this doc store
    * @param p_context Context to perform operation in.
    * @return the current storage location for this doc store
    * @throws BridelinException 
    */
   public StorageLocation getStorageLocation(Context p_context)
      throws BridelinException
   {
      return m_poolInfo.getStorageLocation();
   }
	
   /** Return the current temporary storage location for this doc store
    * @param p_context Context to perform operation in.
    * @return the current temporary storage location for this doc store
    * @throws BridelinException 
    */
   public StorageLocation getTemporaryStorageLocation(Context p_context)
      throws BridelinException
   {
      return m_poolInfo.getTemporaryStorageLocation();
   }

   /** Changes the primary and temporary storage locations for this doc store.
    *
    * @param p_context Context to perform operation in.
    * @param p_stor New primary storage location
    * @param p_tempStor New temporary storage location
    * @throws BridelinException 
    */
     public void setStorageLocations(
                                     Context p_context,
                                     StorageLocation p_stor,
                                     StorageLocation p_tempStor)
      throws BridelinException
   {
      JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
      try {
         // Both locations are set in one call so the primary and temporary locations change
         // together.
         m_poolInfo.setStorageLocations(l_dbcon, p_stor, p_tempStor);
      } catch (InternalException l_ie) {
         throw new StorageServerException("DocumentStore:151", l_ie, p_context);
      }
   }
	
   /** Start migrating primary data to new storage locations. This operation happens in a background thread.
    *
    * @throws BridelinException 
    */
   public void migrateDataToNewStorageLocations()
      throws BridelinException
   {
      // This uses the locations held in m_poolInfo at call time, so run setStorageLocations first.
      // It returns as soon as the mover thread is started, not when the data has moved.
      DataMoverThread.startRunning(m_poolInfo.getPoolID(),
                                   m_poolInfo.getStorageLocation(),
                                   m_poolInfo.getTemporaryStorageLocation());
   }

   /** Return the number of days temporary data will be kept on disk for recovery.
    * @return The number of days temporary data will be kept on disk for recovery.
    */
   public int getTemporaryStorageDeleteDays() {
      return m_poolInfo.getTemporaryStorageDeleteDays();
   }
	
   /** Set the number of days temporary data will be kept on disk for this doc store.
    * 
    * @param p_days New number of days
    * @exception BridelinException 
    */
   public void setTemporaryStorageDeleteDays(int p_days, Context p_context)
      throws BridelinException
   {
      JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
      try {
         m_poolInfo.setTemporaryStorageDeleteDays(l_dbcon, p_days);
      } catch (InternalException l_ie) {
         throw new StorageServerException("DocumentStore:140", l_ie, p_context);
      }
   }

   /** Return the number of days delete audit data will be kept in this doc store.
    *
    * The number of days delete audit data will be kept in this doc store.
    */
   public int getDeleteAuditDays() {
      // This reads the record's system delete audit days value.
      return m_poolInfo.getSystemDeleteAuditDays();
   }
	
   /** Set new delete audit days for this doc store.
    * 
    * @param p_days New delete audit days.
    * @exception BridelinException 
    */
   public void setNewDeleteAuditDays(int p_days,
                                     Context p_context)
      throws BridelinException
   {
      JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
      try {
         m_poolInfo.setSystemDeleteAuditDays(l_dbcon, p_days);
      } catch (InternalException l_ie) {
         throw new StorageServerException("DocumentStore:150", l_ie, p_context);
      }
   }

   /** Indicate if two DocumentStores are the same based on name
    *
    * @param p_obj Other DocumentStore
    * @return boolean
    */
   public boolean equals(Object p_obj)
   {
      if (this == p_obj) return true;
      if (p_obj == null) return false;
      // An exact class match means a subclass instance never equals a DocumentStore.
      if (p_obj.getClass() != this.getClass()) return false;
      DocumentStore p_ds = (DocumentStore)p_obj;
      // Equality rests on the pool ID alone, and hashCode uses the same value so the two stay
      // consistent.
      return p_ds.getName().equals(this.getName());
   }
	
   public int hashCode()
   {
      return this.getName().hashCode();
   }
	
   /** Get the names of all Document Stores
   *
   * @return String array of all Document Store names
    */
   public static String[] getAllDocumentStoreNames(Context p_context)
      throws StorageServerException
   {
      JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
      try {
         // Only pools of type DOCUMENT_STORE are listed. The names come from the caller's context
         // connection.
         return JDBCConnectionPool
            .getConnectionPoolIDs(l_dbcon, "DOCUMENT_STORE");
      } catch (InternalException l_ie) {
         throw new StorageServerException("DocumentStore:150", l_ie, p_context);
      }
   }

   /**
    * This is private so that instances come only from findDocumentStore.
    */
   private DocumentStore(PoolParameters p_poolInfo)
      throws StorageServerException
   {
      m_poolInfo = p_poolInfo;
   }

   /**
    * Registers this class's version string with ClassVersionCache when the class loads. The field
    * itself is never read.
    */
   private static final String RCSVersion =
      ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/api/DocumentStore.java,v 42.5 2004/06/23 21:31:59 devone Exp $");
}
