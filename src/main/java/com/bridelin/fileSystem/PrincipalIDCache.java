package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.sql.PrincipalIDCacheSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.LRU.IntLRUCache;
import com.bridelin.util.LRU.LRUCache;

import java.sql.SQLException;
import java.util.HashMap;

/**Maps between the full principal ID of a principal and its internal principal ID, which is an
	 integer, in both directions.  Internal principal IDs allow for smaller data size by decoupling the length of a principal ID
	 from how we store it in the database. 
	 
	 This cache uses a LRUCache for each schema and caps the size of the cache at 1000 entries per schema
 */

public class PrincipalIDCache{
	
		//one instance per document store--hashed by name of docstore :)
		private static volatile HashMap caches;
		
		/**The LRUCache used for the per schema key/value pairs of Strings and Integer objects.  Used for
			determination of <br>
			String ID -> internal ID<br>
			use m_stringCache to find String ID from internal ID
		*/
		private LRUCache m_intCache;
		
		/** Another LRUCache that keeps track of the String ID's of items we've looked up before, so you don't
		 * 	have to do a DB look up to get the string ID if the internal primary ID is in the cache.*/
		private static IntLRUCache m_stringCache;

		private static final String m_className = "com.bridelin.fileSystem.PrincipalIDCache";
		private static final String RCSVersion = ClassVersionCache.addClass( "$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/PrincipalIDCache.java,v 42.3 2004/06/17 22:22:50 tlee Exp $");

		/**
		 * Internal IDs 1 to 5 are reserved for built-in principals and seeded into every cache.
		 */
		public static final int ALL_PRINCIPALS_PRINCIPAL_ID = 1;

		public static final int UNATHENTICATED_PRINCIPAL_ID = 2;

		public static final int AUTHENTICATED_PRINCIPAL_ID = 3;

		public static final int OWNER_PRINCIPAL_ID = 4;

		public static final int NO_USER_PRINCIPAL_ID = 5;
	
	/**This method will return the internal principal ID for the given principal ID.  If the internal principal
		ID is not in the cache, it will be created and committed immediatley to the database
		@param p_docStore The name of the docstore to get the internal ID for the given principalID
		@param p_principalID The principal ID to get the correlated internal ID for
	    @param p_context The context whose DB connection is used 	
		@return The internal id for the given principal ID
			The cache uses a LRUCache for each schema
		   Note that anything in here shouldn't be throwing BridelinRuntimeExceptions, i.e. the user must handle them !!
			*/
	public static int getInternalPrincipalID(String p_docStore, String p_principalID, Context p_context) throws InternalException{
		// A null ID is rejected before it can be used as a cache key or query value.
		if(p_principalID==null)
			throw new InternalException("PrincipalIDCache:61 - null principalID");	
		try{
			return getInternalPrincipalID(p_docStore,p_principalID, ((ContextImpl)p_context).getDBConnection(p_docStore));
		}catch(StorageServerException l_sse){
			throw new InternalException("PrincipalIDCache:10",l_sse);
		}
	}

	/**This method will return the internal principal ID for the given principal ID.  If the internal principal
		ID is not in the cache, it will be created and committed immediatley to the database
		@param p_docStore The name of the docstore to get the internal ID for the given principalID
		@param p_principalID The principal ID to get the correlated internal ID for
	    @param p_dbcon The DB connection to be used 	
		@return The internal id for the given principal ID
			The cache uses a LRUCache for each schema
		   Note that anything in here shouldn't be throwing BridelinRuntimeExceptions, i.e. the user must handle them !!
			*/
	public static int getInternalPrincipalID(String p_docStore, String p_principalID, JDBCConnection p_dbcon) throws InternalException{
		//I think the only problem here is that all caches are locked when one is being synchronized.  This should be
		// faster if we could lock only one cache at a time
			
		if(caches==null)  //only have to synchronize if null
			synchronized(PrincipalIDCache.class){
				// Checked again under the lock so that only one thread performs the first load.
				if(caches==null)
					//populate the cache
					caches=loadCache();
			}
		
		PrincipalIDCache l_cache = (PrincipalIDCache)caches.get(p_docStore);
		if(l_cache==null){
			// An unknown docstore, such as one added after the first load, forces a full reload
			// that replaces every docstore's cache.
			caches=loadCache();  //hmm, if our cache's not in here, we try re-populating.  
			l_cache=(PrincipalIDCache)caches.get(p_docStore);
			if(l_cache==null)//didn't find it--throw exception
				throw new InternalException("PrincipalIDCache:20 Can't find cache for "+p_docStore);
		}
		Integer l_return = (Integer)l_cache.m_intCache.find(p_principalID);
		// -1 never reaches the caller; every miss path either assigns a value or throws.
		int l_returnInt=-1;
		if(l_return==null){
			//make DB call to get
			JDBCResultSet l_rset = null;
			try{
				PrincipalIDCacheSql l_sql = (PrincipalIDCacheSql)p_dbcon.sqlClassLookup("com.bridelin.fileSystem.PrincipalIDCache");
				l_rset = l_sql.getInternalPrincipalID(p_dbcon,p_principalID);
				if(l_rset.next()){
					//found--save our return ID
					l_returnInt = l_rset.getInt(1);
				}else{//didn't find--create one in the db
					// Within this JVM the lock lets only one thread insert a given ID; the second
					// query catches rows inserted by another server.
					synchronized(PrincipalIDCache.class){
						//prefetching insertion used to prevent clustering issues--basically, examines the cache before and after 
						// a possible insertion of the principal ID.  One of the servers should win and get it inserted 
						// successfully
						
						//look it up again in the db, could have been written from another server...
						l_rset.close();						
						// The first result set is closed before reassignment; the finally block
						// closes only the last one.
						l_rset = l_sql.getInternalPrincipalID(p_dbcon,p_principalID);
						if(l_rset.next()){  //might have gotten inserted into the db on a different server
							l_returnInt = l_rset.getInt(1);
						}else{
							//sync and couldn't find it
							
							JDBCConnection l_dbcon = null;
							try{
								try{
									
									//we need a new connection to this object so we muck with it using a lock
									//if we used the same connection, the whole transaction would be locked for this table
									l_dbcon = JDBCConnectionPool.borrowConnection(p_docStore);
									// The new internal ID comes from the xyf_principal_lookups
									// sequence, not from the insert.
									l_returnInt = SequenceGenerator.getNextval("xyf_principal_lookups");
									l_sql.createInternalPrincipalID(l_dbcon,p_principalID,l_returnInt);
									l_dbcon.commit();
									JDBCConnectionPool.returnConnection(l_dbcon);
									// Nulling after a successful return keeps the finally block
									// from rolling back; any failure rolls back and returns the
									// connection.
									l_dbcon=null;
								}finally{
									if(l_dbcon!=null){
										try { l_dbcon.rollback(); }
										finally { JDBCConnectionPool.returnConnection(l_dbcon); }
									}
								}
							}catch(SQLException l_sqe){
								throw new InternalException("PrincipalIDCache:30",l_sqe);
							}
						}
					}					
				}
				//we're at the end of looking up a principal ID
				//cache it for future use
				Integer l_int = new Integer(l_returnInt);
				// Both directions are cached so a later reverse lookup needs no query; each cache
				// holds at most 1000 entries.
				l_cache.m_intCache.add(p_principalID,l_int);  //should automatically store the idString->id in m_intCache 
				m_stringCache.add(l_returnInt, p_principalID);	
			}finally{
				if(l_rset!=null)
					l_rset.close();
			}
			
		}else{//found in cache
				l_returnInt = l_return.intValue();			
		}
		//return what we found
		return l_returnInt;					
	}
	
	public static String getPrincipalID(String p_docStore, int p_internalPrincipalID, Context p_context) throws InternalException{
		if(caches==null)  //only have to synchronize if null
			synchronized(PrincipalIDCache.class){
				if(caches==null)
					//populate the cache
					caches=loadCache();
			}
		// The reverse cache is static and shared by all docstores, so a hit does not depend on
		// p_docStore.
		String l_return = (String)m_stringCache.find(p_internalPrincipalID);
		if(l_return==null){
			//make DB call to get
			JDBCConnection l_dbcon = null;
			JDBCResultSet l_rset = null;
			try{
				l_dbcon = ((ContextImpl)p_context).getDBConnection(p_docStore);
			}catch(StorageServerException l_sse){
				throw new InternalException("PrincipalIDCache:40",l_sse);
			}
			try{
				PrincipalIDCacheSql l_sql = (PrincipalIDCacheSql)l_dbcon.sqlClassLookup("com.bridelin.fileSystem.PrincipalIDCache");
				l_rset = l_sql.getPrincipalID(l_dbcon,p_internalPrincipalID);
				
				// The docstore cache is resolved only after the query; an unknown docstore
				// triggers the same full reload as the forward lookup.
				PrincipalIDCache l_cache = (PrincipalIDCache)caches.get(p_docStore);
				if(l_cache==null){
					caches=loadCache();  //hmm, if our cache's not in here, we try re-populating.  
					l_cache=(PrincipalIDCache)caches.get(p_docStore);
					if(l_cache==null)//didn't find it--throw exception
						throw new InternalException("PrincipalIDCache:20 Can't find cache for "+p_docStore);
				}				
				if(l_rset.next()){
					l_return = l_rset.getUTF8String(1);
					Integer l_int = new Integer(p_internalPrincipalID);
					l_cache.m_intCache.add(l_return,l_int);  //should automatically store the idString->id in m_intCache 
					m_stringCache.add(p_internalPrincipalID, l_return);
				}else{
					// An unknown internal ID is an error; unlike the forward lookup, nothing is
					// created.
					throw new InternalException("PrincipalIDCache:183 User "+p_internalPrincipalID+" not found in docstore "+p_docStore+".");
				}
			}finally{
				if(l_rset!=null)
					l_rset.close();
			}
		}

		return l_return;
	}

	/**Private constructor for use by multiple pieces of this class
	*/
	private PrincipalIDCache() throws InternalException{
		//cap the cache at 1000 values
		m_intCache = new LRUCache(1000);

		// m_stringCache is static and shared by all docstores, so it is created only once and
		// kept across reloads.
		if(m_stringCache==null)
			m_stringCache = new IntLRUCache(1000);
		// seed the built-in principals
		Integer l_allPrin = new Integer(ALL_PRINCIPALS_PRINCIPAL_ID), l_unAuthUser= new Integer(UNATHENTICATED_PRINCIPAL_ID) ,
				l_authUser= new Integer(AUTHENTICATED_PRINCIPAL_ID), l_owner= new Integer(OWNER_PRINCIPAL_ID),
				l_noUser= new Integer(NO_USER_PRINCIPAL_ID);
		// The built-in principals resolve without any database call while their entries are still
		// cached.
		m_intCache.add("ALL_PRINCIPALS@PUBLIC", l_allPrin);
		m_intCache.add(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID,l_unAuthUser);
		m_intCache.add("AUTHENTICATED@PUBLIC", l_authUser);
		m_intCache.add("OWNER@PUBLIC", l_owner);
		m_intCache.add("NO_USER@PUBLIC", l_noUser);
		
		m_stringCache.add(ALL_PRINCIPALS_PRINCIPAL_ID, "ALL_PRINCIPALS@PUBLIC");
		m_stringCache.add(UNATHENTICATED_PRINCIPAL_ID,PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID);
		m_stringCache.add(AUTHENTICATED_PRINCIPAL_ID, "AUTHENTICATED@PUBLIC");
		m_stringCache.add(OWNER_PRINCIPAL_ID, "OWNER@PUBLIC");
		m_stringCache.add(NO_USER_PRINCIPAL_ID, "NO_USER@PUBLIC");
		
	}
	
	/**Creates each cache on a per db basis, one for each document store connection pool
	 */
	private static synchronized HashMap loadCache()throws InternalException{
		HashMap l_return = new HashMap(10);
		JDBCConnection l_dbcon = null;
	
		try{
			try{
				l_dbcon = JDBCConnectionPool.borrowBaseConnection();
				// get the docstore ids
				String[] l_docIds = JDBCConnectionPool.getConnectionPoolIDs(l_dbcon, "DOCUMENT_STORE");
				// One cache per document store pool; an empty list leaves the map empty, so every
				// lookup throws PrincipalIDCache:20.
				for(int i = 0; i < l_docIds.length; i++){
					l_return.put(l_docIds[i], new PrincipalIDCache());
				}
				l_dbcon.commit();
			}finally{
				if(l_dbcon!=null){
					// The base connection goes back to the pool on both success and failure, with
					// no rollback.
					JDBCConnectionPool.returnConnection(l_dbcon);
				}
			}
		}catch(SQLException l_sqe){
			throw new InternalException("PrincipalIDCache:70",l_sqe);
		}
		return l_return;				
	}
}
