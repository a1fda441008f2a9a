/*
 * Describes one configured LDAP server: its host, name, port, SSL flag and a sequence number that
 * orders it among the servers; each setter takes a Context and may throw BridelinException.
 */
package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

public interface LdapServer
{
    public String getServer();
    public String getName();
    
    public void setServer(String p_server, Context p_context) throws BridelinException;
    public void setName(String p_name, Context p_context) throws BridelinException;
    public int  getPort();
    public void setPort(int p_port, Context p_context) throws BridelinException;
    public boolean isSSL();
    public int getSequence();
    public void setSequence(int p_sequence, Context p_context) throws BridelinException;
    public void setSSL(boolean p_sSL, Context p_context) throws BridelinException;
}
