/*
 * Holds JDBCPreparedStatement wrappers in an LRUCache and closes their driver statements when they
 * leave it. add closes the driver statement of the wrapper passed in when the entry returned holds
 * a different object, and discard closes an evicted wrapper's driver statement.
 */
package com.bridelin.common.dbConnect;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.LRU.LRUCache;
import com.bridelin.util.LRU.LRUCacheEntry;

import java.sql.SQLException;

public class JDBCPreparedStatementCache extends LRUCache{

	public JDBCPreparedStatementCache(int p_cacheSize){
		super(p_cacheSize);
		
	}

	public synchronized LRUCacheEntry add(Object p_key, Object p_object) throws InternalException {
		LRUCacheEntry l_cacheEntry = super.add(p_key, p_object);
		if(l_cacheEntry!=null){
			Object l_cacheEntryObject = l_cacheEntry.getObject();
			// The check uses equals, which is not overridden in JDBCPreparedStatement, so it
			// compares identity. Re-adding the same wrapper therefore closes nothing.
			if( !( l_cacheEntryObject.equals(p_object) ) ){
				try{
				((JDBCPreparedStatement)p_object).getPreparedStatement().close();
				}catch(SQLException l_se){
					throw new InternalException("JDBCPreparedStatementCache:61", l_se);
				}
			}
		}
		return l_cacheEntry;
	}
	
	/**
	 * super.discard runs first, so if the close fails the entry is already gone and the driver
	 * failure surfaces as an InternalException.
	 */
	protected synchronized void discard(LRUCacheEntry p_entry) throws InternalException {
		super.discard(p_entry);
		try{
			((JDBCPreparedStatement)p_entry.getObject()).getPreparedStatement().close();
		}catch(SQLException l_se){
			throw new InternalException("JDBCPreparedStatementCache:85", l_se);
		}
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/JDBCPreparedStatementCache.java,v 42.0 2003/12/05 01:58:15 devuser Exp $");
}
