/*
 * Keeps dynamic shares grouped by SMB session id in a Hashtable, each session holding its own
 * SharedDeviceList.
 */
package com.bridelin.storageServer.smb;

import com.starla.smb.server.SMBSrvSession;
import com.starla.smb.server.SharedDevice;
import com.starla.smb.server.SharedDeviceList;
import com.bridelin.common.api.ClassVersionCache;

import java.util.Hashtable;

public class SMBSharedDeviceCache
{
    protected SMBSharedDeviceCache() {} 

    protected SharedDevice get(SMBSrvSession p_session, String p_shareName) 
    { 
	// A new Integer with the same session id equals the stored key, so lookups find lists created
	// by put.
	Integer l_key = new Integer(p_session.getSessionId());
	SharedDeviceList l_list = (SharedDeviceList) m_cache.get( l_key);
	return (l_list == null)? null : l_list.findShare(p_shareName);
    }

    protected SharedDeviceList getAll(SMBSrvSession p_session) 
    { 
	Integer l_key = new Integer(p_session.getSessionId());
	SharedDeviceList l_list = (SharedDeviceList) m_cache.get( l_key);
	return l_list;
    }

    protected boolean put(SMBSrvSession p_session, SharedDevice p_share) 
    { 
	Integer l_key = new Integer(p_session.getSessionId());
	SharedDeviceList l_list = (SharedDeviceList) m_cache.get( l_key);

	// A session's list is created on its first put; get and getAll return null until then.
	if (l_list == null) {
	    l_list = new SharedDeviceList();
	    m_cache.put( l_key, l_list);
	}
	// The result is whatever addShare reports for the new share.
	return l_list.addShare(p_share);
    }

    private Hashtable m_cache = new Hashtable();

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/smb/SMBSharedDeviceCache.java,v 42.0 2003/12/05 01:58:34 devuser Exp $");
}
