/*
 * Supplies SMBBridelinClientInfo objects to the SMB server through one shared factory instance,
 * turning each client's user name and password into the client information that the share mapper
 * later reads.
 */
package com.bridelin.storageServer.smb;

import com.starla.smb.server.ClientInfo;
import com.starla.smb.server.ClientInfoFactory;
import com.bridelin.common.api.ClassVersionCache;

public class SMBBridelinClientInfoFactory
    implements ClientInfoFactory
{
    public ClientInfo createInfo(String p_user, byte [] p_password)
    {
        return new SMBBridelinClientInfo(p_user, p_password);
    }

    public static ClientInfoFactory getInstance()
    {
        // The field is null only if getInstance runs during this class's own static
        // initialization, before m_singleton is assigned.
        if (m_singleton == null)
             throw new NullPointerException("probable circular dependency");

        return m_singleton;
    }

    private SMBBridelinClientInfoFactory() {}

    private static final ClientInfoFactory m_singleton = 
        new SMBBridelinClientInfoFactory();

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/smb/SMBBridelinClientInfoFactory.java,v 42.0 2003/12/05 01:58:34 devuser Exp $");
}
