package com.bridelin.storageServer.directoryService;

import com.bridelin.common.CacheMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.IntegerParameter;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.LdapServer;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

/**
 * Utility class to help with servers.
 */
public class LdapServerUtil {

    /**
     * Gets all the servers for an installation.
     *
     * @param p_context Context.
     * @return LdapServer[] The servers for the installation.  Note the array will be in order 
     * of the sequence for the servers.
     * @exception StorageServerException An exception.
     */ 
    public static LdapServer[] getServers(Context p_context) throws StorageServerException {
        // Every call queries the database; nothing is cached here.
        return LdapServerImpl.internalGetServers(p_context);
    }

    /**
     *
     * Change the order in which fail-over occurs to the servers.
     *
     * @param p_orderedServers The new servers in order.
     * @param p_context Context.
     * @exception BridelinException An exception.
     */
    public static void reorderServers(LdapServer[] p_orderedServers, Context p_context) throws BridelinException {
        // Writes the new order first, then flags the LDAP caches so the active server and cached
        // data are rebuilt.
        dump(p_orderedServers, p_context);
        CacheMaster.setReloadLdapCaches(p_context);
    }

    /**
     *
     * Returns the active, currently being putted in front of LDAP, server.
     *
     * @return LdapServer
     * @exception StorageServerException An exception.
     * @exception BridelinException An exception.  
     */
    public static LdapServer getActiveServer() throws StorageServerException, BridelinException {
        // Resolves the current group's default server once, using a temporary admin context that
        // is always rolled back. The result is kept until reload() or setActiveServer() replaces
        // it. If the default ID matches no server, the result stays null and the lookup runs again
        // on the next call.
        if(m_activeServer ==  null) {
            Context l_context = null;
            try {
                l_context = AdminUtil.getContextForAdmin("LdapServerUtil:gettingDefault");

                ServerGroup l_group = ServerGroup.getCurrentServerGroup();
                m_activeServer = LdapServerUtil.getDefaultServer(l_group, l_context);
            } finally {
                if(l_context != null)
                    l_context.rollbackContext();
            }
        }

        return m_activeServer;
    }

    /**
     *
     * Returns the server that's the default for the server group.
     *
     * @param p_serverGroup The group of servers being fronted.
     * @param p_context Context.
     * @return LdapServer The default server.
     */
    public static LdapServer getDefaultServer(ServerGroup p_serverGroup, Context p_context) throws StorageServerException {
        int l_defaultLdapServerID = p_serverGroup.getDefaultLdapServer();

        return find(l_defaultLdapServerID, p_context);        
    }

    /**
     *
     * Set the default server for a group and mark the LDAP caches for reload.
     *
     * @param p_server The server to make the default.
     * @param p_serverGroup The group of servers going to be fronted.
     * @param p_context Context.
     * @exception StorageServerException An exception.
     */
    public static void setDefaultServer(LdapServer p_server, ServerGroup p_serverGroup, Context p_context) throws StorageServerException {
        // Server group parameter 126 stores the default server's ID. A StorageServerException is
        // rethrown as is; any other BridelinException is wrapped.
        try {
            ((IntegerParameter)p_serverGroup.getServerGroupParameter(Parameters.LDAP_DEFAULT_SERVER)).setIntValue(((LdapServerImpl)p_server).getID(), p_context);
        } catch(StorageServerException l_sse) {
            throw l_sse; 
        } catch(BridelinException l_xe) {
            throw new StorageServerException("LdapServerUtil:96", l_xe, p_context);
        }

        CacheMaster.setReloadLdapCaches(p_context);
    }


    /**
     *
     * Move p_server one place earlier in the fail-over order.
     *
     * @param p_server The server to move up.
     * @param p_context Context.
     * @exception StorageServerException An exception.
     */
    public static void moveServerUp(LdapServer p_server, Context p_context) throws StorageServerException {
        LdapServer[] l_servers = getServers(p_context);

        LdapServer l_previousServer = null;
        int i = 0;
        // Stops at the first server whose sequence is not lower than p_server's. The last server
        // passed is the one just before it; for sequences 1, 3, 4, moving 4 gives 3.
        for( ; i < l_servers.length && ((LdapServerImpl)l_servers[i]).getSequence() <  ((LdapServerImpl)p_server).getSequence(); ++i) {
            l_previousServer = l_servers[i];
        }

        // Null means no server has a lower sequence, so p_server is already first; nothing changes
        // and the caches are not flagged.
        if(l_previousServer == null) {
            if(XSSLog.m_bBridelinUserTrace) {
                XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "LdapServerUtil.moveServerUp():96", "Can't move up server: " + p_server.getName() + ":" + p_server.getPort() + " because it is at the top already");
            }
            return;
        }

        swapServers(l_previousServer, p_server, p_context);

        CacheMaster.setReloadLdapCaches(p_context);
    }

    /**
     *
     * Move p_server one place later in the fail-over order.
     *
     * @param p_server The server to move down.
     * @param p_context Context.
     * @exception StorageServerException An exception.
     */
    public static void moveServerDown(LdapServer p_server, Context p_context) throws StorageServerException {
        LdapServer[] l_servers = getServers(p_context);

        LdapServer l_nextServer = null;
        int i = l_servers.length - 1;
        // Mirror of moveServerUp: scans from the end and keeps the nearest server with a higher
        // sequence.
        for( ; i > -1 && ((LdapServerImpl)l_servers[i]).getSequence() >  ((LdapServerImpl)p_server).getSequence(); --i) {
            l_nextServer = l_servers[i];
        }

        if(l_nextServer == null) {
            if(XSSLog.m_bBridelinUserTrace) {
                XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "LdapServerUtil.moveServerUp():96", "Can't move down server: " + p_server.getName() + " because it is at the bottom already");
            }
            return;
        }

        swapServers(l_nextServer, p_server, p_context);

        CacheMaster.setReloadLdapCaches(p_context);
    }

    /**
     *
     * Add a new server to the back of the queue.
     *
     * @param p_server The new server name to add.
     * @param p_port The port used on the server.
     * @param p_ssl SSL or not.
     * @param p_context Context.
     * @exception StorageServerException An exception.
     */
    public static LdapServer addServer(String p_server, int p_port, boolean p_ssl, Context p_context) throws StorageServerException {
        // The new server goes last. With sequences 1, 2, 5 it gets 6; with no servers at all it
        // gets 1.
        LdapServer l_server = LdapServerImpl.internalCreate(p_server, p_port, p_ssl, getMaximumSequence(p_context) + 1, p_context);

        CacheMaster.setReloadLdapCaches(p_context);

        return l_server;
    }

    /**
     *
     * @param p_context Context.
     * @return int Highest sequence number.
     */
    public static int getMaximumSequence(Context p_context) throws StorageServerException {
        LdapServer[] l_servers = getServers(p_context);
        // Starts at 0, so an empty list, or one with only zero or negative sequences, yields 0.
        int l_maxSequence = 0;
        for(int i = 0; i < l_servers.length; ++i) {
            l_maxSequence = ((LdapServerImpl)l_servers[i]).getSequence() > l_maxSequence ? ((LdapServerImpl)l_servers[i]).getSequence() : l_maxSequence;
        }

        return l_maxSequence;
    }

    /**
     *
     * @param p_context Context.
     * @return int Lowest sequence number.
     */
    public static int getMinimumSequence(Context p_context) throws StorageServerException {
        LdapServer[] l_servers = getServers(p_context);
        // Starts from the maximum, so an empty list yields 0.
        int l_minSequence = getMaximumSequence(p_context);
        for(int i = 0; i < l_servers.length; ++i) {
            l_minSequence = ((LdapServerImpl)l_servers[i]).getSequence() < l_minSequence ? ((LdapServerImpl)l_servers[i]).getSequence() : l_minSequence;
        }

        return l_minSequence;
    }

    /**
     * Find the server that goes w/ the name & port & ssl setting.
     *
     * @param p_serverName Name of the server.
     * @param p_port Port number.
     * @param p_isSSL SSL or not.
     * @param p_context Context.
     * @return LdapServer The server, null if it isn't found.
     */
    public static LdapServer findServer(String p_serverName, int p_port, boolean p_isSSL, Context p_context) throws StorageServerException {
        // A null name returns null without touching the database. The host is compared ignoring
        // case; port and SSL must match exactly.
        if(p_serverName == null)
            return null;

        LdapServer[] l_servers = getServers(p_context);
        for(int i = 0; i < l_servers.length; ++i) {
            if(l_servers[i].getName().equalsIgnoreCase(p_serverName) &&
               l_servers[i].getPort() ==  p_port &&
               l_servers[i].isSSL() ==  p_isSSL) {
                return l_servers[i];
            }
        }

        return null;
    }

    /**
     *
     *  Reload the cache: clears the active server and the sleeping state.
     */
    public synchronized static void reload() {
        // Also ends any sleep period, so the next isSleeping() returns false.
        m_activeServer = null;

        m_isSleeping = false;
        m_wakeupTimeStamp = -1;
    }

    /**
     *
     * Removes the server.
     *
     * @param p_server The server to kill.  There must be at least one LdapServer for
     * this installation, so this method will throw an exception if you try and delete
     * all of them.  It will also change the default if that needs it.
     * @param p_context Context.
     * @exception StorageServerException An exception.
     */
    public static void deleteServer(LdapServer p_server, Context p_context) throws StorageServerException {
        LdapServer[] l_servers = getServers(p_context);

        // At least one server must remain, so deleting the last one is refused.
        if(l_servers.length <= 1)
            throw new StorageServerException("LdapServerUtil:214", p_context);

        com.bridelin.storageServer.admin.api.ServerGroup[] l_serverGroups = null;
        try {
            l_serverGroups = com.bridelin.storageServer.admin.api.ServerGroup.getAllServerGroups(p_context);
        } catch(StorageServerException l_sse) {
            throw l_sse;
        } catch(BridelinException l_xe) {
            throw new StorageServerException("LdapServerUtil:219", l_xe, p_context);
        }

        // Defaults are moved before the row is deleted, so no group is left pointing at a removed
        // ID. The replacement is the first other server in fail-over order.
        for(int i = 0; i < l_serverGroups.length; ++i) {
            /*
               If the server group's default server is the server we're wiping out,
               will set the default server to be a different one.
            */
            if(p_server.equals(getDefaultServer(l_serverGroups[i], p_context))) {
                for(int j = 0; j < l_servers.length; ++j) {
                    if(!l_servers[j].equals(p_server)) {
                        setDefaultServer(l_servers[j], l_serverGroups[i], p_context);
                        break;
                    }
                }
            }            
        }

        ((LdapServerImpl)p_server).internalDelete(p_context);

        CacheMaster.setReloadLdapCaches(p_context);
    }

    /**
     *
     * We're sleeping now, no LDAP talk right now.
     *
     */
    public synchronized static void setToSleeping() throws StorageServerException {
        // The wake-up time is now plus the sleep length in milliseconds; for example, 30 seconds
        // gives now + 30000.
        m_isSleeping = true;
        int l_lengthOfSleep = Parameters.getLdapSleepSeconds();
        m_wakeupTimeStamp = ServletUtil.getGMT().getTime() + (l_lengthOfSleep * 1000);
    }

    /**
     *
     * Are we sleeping or are we up?
     *
     * @return boolean True if we are, False if we aren't.
     */
    public synchronized static boolean isSleeping() {
        // Sleep ends lazily: the first call after the wake-up time clears the flag. Because the
        // comparison is strict, a call at exactly that millisecond still reports sleeping.
        if(m_isSleeping) {
            Timestamp l_rightNow = ServletUtil.getGMT();

            if(l_rightNow.getTime() > m_wakeupTimeStamp) {
                m_isSleeping = false;
                m_wakeupTimeStamp = -1;
            }
        }

        return m_isSleeping;
    }

    /**
     * server1 is first parked at -1, so the two rows never hold the same sequence between the
     * three separate writes. For sequences 2 and 5: server1 becomes -1, server2 becomes 2, then
     * server1 becomes 5.
     */
    public static void swapServers(LdapServer p_server1, LdapServer p_server2, Context p_context) throws StorageServerException {
        int l_server1Sequence = ((LdapServerImpl)p_server1).getSequence();
        int l_server2Sequence = ((LdapServerImpl)p_server2).getSequence();

        ((LdapServerImpl)p_server1).setSequence(-1, p_context);

        ((LdapServerImpl)p_server2).setSequence(l_server1Sequence, p_context);
        ((LdapServerImpl)p_server1).setSequence(l_server2Sequence, p_context);
    }

    public static void setActiveServer(LdapServer p_server) {
        m_activeServer = p_server;
    }

    /**
     * Returns null for no servers, and the only server for one, even if it is the active one. If
     * the active server is not found, the index stays 0 and the second server is returned. With
     * three servers and the active one last, the first is returned.
     */
    public static LdapServer getNextSequenceServer(LdapServer p_activeServer, Context p_context) throws StorageServerException {
        LdapServer[] l_servers = getServers(p_context);

        if(l_servers.length ==  0)
            return null;
        else 
            if(l_servers.length ==  1)
                return l_servers[0];

        /*
          Find the active server's position; after the last one, wrap around to the first.
        */
        int l_sequenceIndex = 0;
        for(int i = 0; i < l_servers.length; ++i) {
            if(l_servers[i].equals(p_activeServer)) {
                l_sequenceIndex = i;
                break;
            }
        }
        
        if(l_sequenceIndex ==  (l_servers.length -1))
            return l_servers[0] ;

        return l_servers[l_sequenceIndex + 1];
    }

    /**
     *
     * @param p_context
     * @return The last server or null if none found.
     */
    public static LdapServer getLastServerInSequence(Context p_context) throws StorageServerException {
        // Null when no servers exist.
        LdapServer[] l_servers = getServers(p_context);
        if(l_servers.length <  1)
            return null;

        return l_servers[l_servers.length - 1];
    }

    /**
     * Null when no servers exist.
     */
    public static LdapServer getFirstServerInSequence(Context p_context) throws StorageServerException {
        LdapServer[] l_servers = getServers(p_context);
        if(l_servers.length <  1)
            return null;

        return l_servers[0];
    }

    /**
     * Linear search by database ID; returns null when no server has that ID.
     */
    private static LdapServer find(int p_ldapServerID, Context p_context) throws StorageServerException {
        LdapServer[] l_servers = getServers(p_context);

        for(int i = 0; i < l_servers.length; ++i) {
            if(((LdapServerImpl)l_servers[i]).getID() ==  p_ldapServerID) {
                return l_servers[i];
            }
        }

        return null;
    }

    public static void dump(LdapServer[] l_newServersInOrder, Context p_context) throws StorageServerException {
        LdapServerImpl.dump(l_newServersInOrder, p_context);
    }

    /**
     * Sleep and active-server state are static, so they are shared by every caller in the JVM.
     */
    private static boolean m_isSleeping = false;
    private static long m_wakeupTimeStamp = -1;

    private static LdapServer m_activeServer = null;

    private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/directoryService/LdapServerUtil.java,v 42.4 2004/07/21 04:22:54 mmoe Exp $");
}
