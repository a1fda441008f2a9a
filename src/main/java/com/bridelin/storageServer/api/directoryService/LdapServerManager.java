/*
 * Static facade over LdapServerUtil for managing the configured LDAP servers. Each method forwards
 * its arguments unchanged and returns the result, so ordering, per-group defaults and lookups all
 * happen in LdapServerUtil.
 */
package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.directoryService.LdapServerUtil;

public class LdapServerManager
{
    public static LdapServer[] getServers(Context p_context) throws BridelinException {return LdapServerUtil.getServers(p_context);}
    /**
     * Reordering, moving servers up or down, and the first and last lookups all work on the
     * sequence order that LdapServerUtil keeps.
     */
    public static void reorderServers(LdapServer[] p_servers, Context p_context) throws BridelinException { LdapServerUtil.reorderServers(p_servers,p_context);}
    /**
     * The only method here that takes no Context.
     */
    public static LdapServer getActiveServer() throws BridelinException { return LdapServerUtil.getActiveServer();}
	/**
	 * A default server is tracked per ServerGroup.
	 */
	public static LdapServer getDefaultServer(ServerGroup p_serverGroup, Context p_context) throws BridelinException { return LdapServerUtil.getDefaultServer(p_serverGroup, p_context); }
	public static void setDefaultServer(LdapServer p_server, ServerGroup p_serverGroup, Context p_context) throws BridelinException { LdapServerUtil.setDefaultServer(p_server, p_serverGroup, p_context);}
	public static void moveServerUp(LdapServer p_server, Context p_context) throws BridelinException { LdapServerUtil.moveServerUp(p_server, p_context);	}
	public static void moveServerDown(LdapServer p_server, Context p_context) throws BridelinException { LdapServerUtil.moveServerDown(p_server, p_context);}
	/**
	 * Alias of addServer with identical arguments.
	 */
	public static LdapServer addNewServer(String p_server, int p_port, boolean p_ssl, Context p_context) throws BridelinException { return addServer(p_server, p_port, p_ssl, p_context);}
	public static LdapServer addServer(String p_server, int p_port, boolean p_ssl, Context p_context) throws BridelinException { return LdapServerUtil.addServer( p_server,  p_port,  p_ssl, p_context); }
	public static LdapServer getLastServerInSequence(Context p_context) throws BridelinException { return LdapServerUtil.getLastServerInSequence(p_context); }
	public static LdapServer getFirstServerInSequence(Context p_context) throws BridelinException { return LdapServerUtil.getFirstServerInSequence(p_context);}
    /**
     * A server is matched on its name, port and SSL flag together.
     */
    public static LdapServer findServer(String p_serverName, int p_port, boolean p_isSSL, Context p_context) throws BridelinException {return LdapServerUtil.findServer(p_serverName, p_port, p_isSSL, p_context);}
	public static void deleteServer(LdapServer p_server, Context p_context) throws BridelinException {LdapServerUtil.deleteServer(p_server, p_context);}
}
