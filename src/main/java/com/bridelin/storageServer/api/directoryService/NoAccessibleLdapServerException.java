package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.WFSSecurityException;

/**
 * An exception thrown when there is no accessible LDAP server, and one is needed for a given operation.
 */
public class NoAccessibleLdapServerException extends WFSSecurityException
{
    /**
     * Constructs a Security exception
     * 
     * @param p_s exception message which should describe the exception condition
     */
    public NoAccessibleLdapServerException(String p_s)
    {
        super(p_s);
    }
    /**
     * Constructs a Security exception
     * 
     * @param p_s exception message which should describe the exception condition
     * @param p_e the underlying exception
     */
    public NoAccessibleLdapServerException(String p_s, Exception p_e)
    {
        // The underlying exception is passed through to WFSSecurityException unchanged.
        super(p_s, p_e);
    }

    private static final String RCSVersion = 
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/directoryService/NoAccessibleLdapServerException.java,v 42.1 2004/05/03 03:37:48 asmith Exp $");
}
