/*
 * Disk device context for a dynamic share, carrying the virtual server and base directory it was
 * created for; SMBShareMapper.createSharedDevice builds one per share, passing the mapped entry
 * name as both device name and base directory.
 */
package com.bridelin.storageServer.smb;

import com.starla.smb.server.DiskDeviceContext;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.util.XSSLog;

public class SMBBridelinDeviceContext extends DiskDeviceContext
{
    public SMBBridelinDeviceContext(String p_name, VirtualServer p_vs,
				  String p_baseDir) 
	throws BridelinException
    {
        super(p_name);
	m_vs = p_vs;
	m_baseDir = p_baseDir;

        // p_vs is dereferenced here only when admin tracing is on.
        if (XSSLog.m_bAdminTrace)
	    XSSLog.log(XSSLog.ADMIN_TRACE, "SMBBridelinDeviceContext:51", 	    
		 "createContext name=[" + p_name + "], vs=["+ p_vs.getName()+"], " +
		 "baseDir=[" + p_baseDir + "]");

    }

    /**
     * Called by SMBShareMapper.deleteShares for each dynamic share of a session; it logs and then
     * defers to the base class close.
     */
    public void CloseContext()
    {
        if (XSSLog.m_bAdminTrace)
	    XSSLog.log(XSSLog.ADMIN_TRACE, "SMBBridelinDeviceContext:51", 	    
		 "closeContext vs=[" + m_vs.getName()+ "], name=["+ getDeviceName()+"]");
	super.CloseContext();
    }

    public VirtualServer getVirtualServer()
    {
	return m_vs;
    }


    public String getBaseDirectoryName()
    {
	return m_baseDir;
    }

    private VirtualServer m_vs;
    private String m_baseDir;

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/smb/SMBBridelinDeviceContext.java,v 42.0 2003/12/05 01:58:34 devuser Exp $");
}
