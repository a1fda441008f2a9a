package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.ContextImpl;
import com.bridelin.util.XSSLog;

import java.util.Observable;
import java.util.Observer;

/**
Provides rollback capabilities for allocated quota.
When the observed context rolls back, the quota allocated earlier is de-allocated
so that it is not left allocated for a file whose commit did not complete.
*/
public class RollbackAllocateQuotaObserver implements Observer {
	
	private DirectoryEntrySql m_direntSql;
	private String m_connectionPoolName;
	private int m_startingOffsetID;
	private int m_numOffsetID;
	
	/**
	 * Keeps the pool name and offset range so the same arguments can be passed to deallocateQuota
	 * on rollback.
	 */
	public RollbackAllocateQuotaObserver(DirectoryEntrySql p_direntSql, String p_connectionPoolName, int p_startingOffsetID, int p_numOffsetID) {
		m_direntSql = p_direntSql;
		m_connectionPoolName = p_connectionPoolName;
		m_startingOffsetID = p_startingOffsetID;
		m_numOffsetID = p_numOffsetID;
	}
	
	/**
	 * Removing itself during notification is allowed because Observable notifies from a copy of
	 * its observer list.
	 */
	public void update(Observable o, Object arg) {
		ContextImpl l_context = (ContextImpl) o;
		Integer l_observing = (Integer) arg;
		// This Integer comparison is by reference, so arg must be the very constant object the
		// context passes. A commit keeps the quota.
		if (l_observing == ContextImpl.OBSERVERED_COMMIT){
			//nothing needs to be done
			
		} else if (l_observing == ContextImpl.OBSERVERED_ROLLBACK) {
		
			//deallocate the quota we allocated earlier
			try{
				// A failed deallocation is only logged, so the rollback goes on and this observer
				// is still removed.
				m_direntSql.deallocateQuota(m_connectionPoolName, m_startingOffsetID, m_numOffsetID);
			} catch (InternalException l_ie){
				XSSLog.logException(XSSLog.ERROR, "RollbackAllocateQuotaObserver:62", l_ie);
			}
			
		} else {
			// Any other notification throws before the removal below, so this observer stays
			// registered.
			throw new IllegalStateException();
		}
		//after a commit or rollback, we remove this observer
		l_context.deleteObserver(this);
	}
	
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/RollbackAllocateQuotaObserver.java,v 42.3 2004/06/05 15:59:44 devtwo Exp $");
}
