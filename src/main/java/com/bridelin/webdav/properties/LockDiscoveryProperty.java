/*
 * Builds the DAV lockdiscovery value as an XML fragment with one activelock element per lock held
 * on the resource. Each entry records the write lock type, shared or exclusive scope, depth,
 * owner, a timeout in seconds and an opaquelocktoken href built from the lock ID. The reported
 * timeout subtracts the refresh latency from Parameters whenever the lock outlives that latency.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.Lock;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.WebdavResource;

import java.util.Enumeration;
import java.util.Hashtable;

public class LockDiscoveryProperty extends WebdavPropertyImpl
{
    public static final PropertyDefinitionImpl LOCK_DISCOVERY = new LockDiscoveryDefinition();
    /**
     * Prefix of the lock-token URI; the lock ID is appended to it in each activelock.
     */
    public static final String LOCK_TOKEN = "opaquelocktoken:";
    
    public LockDiscoveryProperty(WebdavResource p_resource)
    {
        super(LOCK_DISCOVERY, p_resource);
    }
    
    	
    public String getValue()
    {
	Hashtable l_locks = m_resource.getLocks();
	StringBuffer l_returnValue;
	    
	// No locks yields a fragment with no activelock elements.
	if (l_locks.size() > 0)
	{
	    l_returnValue = new StringBuffer("");
	    // Hashtable enumeration order is unspecified, so activelock entries may appear in any
	    // order.
	    Enumeration l_enum = l_locks.elements();
	    while(l_enum.hasMoreElements())
	    {
		Lock l_lock = (Lock)l_enum.nextElement();
		
		// Every lock is written as a write lock; only scope, depth, owner, timeout and token vary.
		l_returnValue.append("<D:activelock><D:locktype><D:write/></D:locktype><D:lockscope>");
		// A SHARED_LOCK is written as shared; any other type is written as exclusive.
		if (l_lock.getType() == LockEntry.SHARED_LOCK)
		{
		    l_returnValue.append("<D:shared/>");
		}
		else
		{
		    l_returnValue.append("<D:exclusive/>");
		}
                 // LOCK-DEPTH
                l_returnValue.append("</D:lockscope><D:depth>");
		// INFINITY_DEPTH is written as Infinity; any other depth is written as 0.
		if (l_lock.getDepth() == LockEntry.INFINITY_DEPTH)
		{
		    l_returnValue.append("Infinity");
		}
		else
		{
		    l_returnValue.append("0");
		}
                
		l_returnValue.append("</D:depth><D:owner>");
                
                
                l_returnValue.append(l_lock.getWebdavLockOwner());
                                
                
                // LOCK-TIMEOUT
                l_returnValue.append("</D:owner><D:timeout>Second-");
                 //The time (in seconds) until the lock will expire, less the seconds before an auto-self-refresh
				
		int l_lockTime;				
		int l_lockLatency = Parameters.getLockRefreshLatencySeconds();
		// Milliseconds from now (GMT) to expiry, divided by 1000 with truncation toward zero; an
		// expiry 90,500 ms away gives 90.
		int l_lockExpires = (int)((l_lock.getExpirationDate().getTime()-ServletUtil.getGMT().getTime())/1000L);
		// Example with latency 30: an expiry of 90 reports 60, an expiry of 30 reports 0, and an
		// expiry of 20 is below the latency so it reports 20 unchanged.
		if (l_lockExpires < l_lockLatency) //if lock expires before auto-self-refresh
		{
		    l_lockTime = l_lockExpires;
		}
		else
		{
		    l_lockTime = l_lockExpires - l_lockLatency;
		}
                l_returnValue.append(l_lockTime);
                
		l_returnValue.append("</D:timeout><D:locktoken><D:href>");
		l_returnValue.append(LOCK_TOKEN);
		// The token is LOCK_TOKEN followed by the lock ID, giving opaquelocktoken:<id>.
		l_returnValue.append(l_lock.getID());
		l_returnValue.append("</D:href></D:locktoken></D:activelock>");
	    }
	}
	else
	{
	    l_returnValue = new StringBuffer("");
	}
		
	return l_returnValue.toString();
    }
    
    private static class LockDiscoveryDefinition extends PropertyDefinitionImpl
    {
        public LockDiscoveryDefinition()
        {
            super(new PropertyID(Namespace.findDavNamespace(), "lockdiscovery"), 0, true, false, true);
        }
    }
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/LockDiscoveryProperty.java,v 1.4 2004/06/05 01:40:09 devuser Exp $");		
}
