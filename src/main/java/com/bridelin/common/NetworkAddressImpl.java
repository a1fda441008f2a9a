/*
 * Represents a server address as a protocol code, host and port, renders it as a URL-like string,
 * and ranks two addresses by how preferable each is for reaching a server.
 * compareServerAddressPreferenceTo applies its tests in a fixed order and returns at the first one
 * that separates the two: host resolution, routability, private over loopback, HTTPS, port 443,
 * then port 80. isPrimary and setIsPrimary look up the VirtualServerImpl for the same host and
 * port and read or set its primary address, relying on equals for the match.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.comparators.NetworkAddressComparator;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Comparator;

public class NetworkAddressImpl
    extends NetworkAddress
{
    /**
     * Maps the secure flag to protocol code 1 and otherwise to 0, the same codes toString renders
     * as https and http.
     */
    public NetworkAddressImpl(boolean p_isSecure, String p_host, int p_port)
    {
        int l_protocol;
        if (p_isSecure)
            l_protocol = 1; // https
        else
            l_protocol = 0; // http

        init(l_protocol, p_host, p_port);
    }

    public String toString()
    {
        String l_result;

        // Codes 0, 1 and 2 print as http, https and smb; any other code is wrapped in question
        // marks, so protocol 7 gives "?7?".
        switch (getProtocol())
        {
            case 0: l_result = "http"; break;
            case 1: l_result = "https";break;
            case 2: l_result = "smb";  break;
            default: l_result = "?" + getProtocol() + "?";
        }

        l_result = l_result + "://" + getHost() + ":" + getPort();

        return l_result;
    }

    /**
     * Returns 1 when this address is preferred, -1 when the argument is, and 0 on a tie; each test
     * goes through compareUtil, where having the property beats lacking it.
     */
    public int compareServerAddressPreferenceTo(NetworkAddress p_addr)
    {
        int l_result;

        String l_thisHost = this.getHost();
        String l_addrHost = p_addr.   getHost();

        byte[] l_thisAddr = null;
        byte[] l_addrAddr = null;

        // Hosts equal ignoring case skip every DNS step and go straight to the protocol and port
        // tests.
        if (l_thisHost.compareToIgnoreCase(l_addrHost) != 0)
        {
            boolean l_thisResolves = true;
            try
            {
                InetAddress l_thisResolved     = InetAddress.getByName(l_thisHost);
                String      l_thisHostResolved = l_thisResolved.getHostName();
                // A host counts as resolving only when getHostName returns text different from the
                // host string; a lookup failure also counts as not resolving and leaves the byte
                // array null.
                if (l_thisHost.equals(l_thisHostResolved))
                    l_thisResolves = false;
                l_thisAddr = l_thisResolved.getAddress();
            }
            catch (UnknownHostException l_uhe)
            {
                l_thisResolves = false;
            }

            boolean l_addrResolves = true;
            try
            {
                InetAddress l_addrResolved     = InetAddress.getByName(l_addrHost);
                String      l_addrHostResolved = l_addrResolved.getHostName();
                if (l_addrHost.equals(l_addrHostResolved))
                    l_addrResolves = false;
                l_addrAddr = l_addrResolved.getAddress();
            }
            catch (UnknownHostException l_uhe)
            {
                l_addrResolves = false;
            }

            l_result = compareUtil(l_thisResolves, l_addrResolves);
            if (l_result != 0)
                return l_result;

            // The address-class tests need both byte arrays, so they are skipped if either lookup
            // failed.
            if (l_thisAddr != null && l_addrAddr != null)
            {
                boolean l_thisIsRoutable = isRoutable(l_thisAddr);
                boolean l_addrIsRoutable = isRoutable(l_addrAddr);

                l_result = compareUtil(l_thisIsRoutable, l_addrIsRoutable);
                if (l_result != 0)
                    return l_result;

                // Routability is equal here, so this branch runs only when both addresses are
                // private or loopback.
                if (!l_thisIsRoutable && !l_addrIsRoutable)
                {
                    // private addresses take precedence over localhost addresses
                    //
                    boolean l_thisIsPrivate = isPrivate(l_thisAddr);
                    boolean l_addrIsPrivate = isPrivate(l_addrAddr);

                    l_result = compareUtil(l_thisIsPrivate, l_addrIsPrivate);
                    if (l_result != 0)
                        return l_result;
                }
            }
        }

        // Example: the same host as https on 443 against http on 80 returns 1 for the https side
        // at this first protocol test.
        boolean l_thisIsHTTPS = this.getProtocol() == HTTPS_PROTOCOL;
        boolean l_addrIsHTTPS = p_addr.getProtocol() == HTTPS_PROTOCOL;

        l_result = compareUtil(l_thisIsHTTPS, l_addrIsHTTPS);
        if (l_result != 0)
            return l_result;

        boolean l_thisIs443 = this.getPort() == 443;
        boolean l_addrIs443 = p_addr.getPort() == 443;

        l_result = compareUtil(l_thisIs443, l_addrIs443);
        if (l_result != 0)
            return l_result;

        if (l_thisIs443 || l_addrIs443) // if at least one of them is 443
            return 0; // both are 443, so the port 80 test is not needed

        boolean l_thisIs80 = this.getPort() == 80;
        boolean l_addrIs80 = p_addr.getPort() == 80;

        // Port 80 is ranked only when neither port is 443, so 8080 against 80 returns -1 for the
        // 8080 side.
        l_result = compareUtil(l_thisIs80, l_addrIs80);
        if (l_result != 0)
            return l_result;

        // too bad, it's a tie
        //
        return 0;
    }
    
    /**
     * returns if this address is the primary address for the VirtualServer
     * that its host/port combination belongs to
     * 
     * @param p_context the calling Context
     * @return if this is the primary address for the corresponding VirtualServer
     */
    public boolean isPrimary(Context p_context)
    throws BridelinException
    {
        // first get the VirtualServer
        VirtualServerImpl l_vServer = (VirtualServerImpl)NetworkAddress.findVirtualServer(m_host, m_port);
        // The primary address comes from the virtual server found by this host and port, and is
        // matched through equals, so the protocol must agree too.
        NetworkAddress l_primaryAddr = l_vServer.getPrimaryNetworkAddress(p_context);
        
        return (this.equals(l_primaryAddr));
    }
    
    /**
     * Sets this address as the primary NetworkAddress of the VirtualServer
     * that its host/port combination belongs to.
     * 
     * @param p_context the calling Context
     */
    public void setIsPrimary(Context p_context)
    throws IllegalArgumentException, StorageServerException
    {
        VirtualServerImpl l_vServer = (VirtualServerImpl)NetworkAddress.findVirtualServer(m_host, m_port);
        // Passes this address itself to the virtual server found for its host and port.
        l_vServer.setPrimaryNetworkAddress(this, p_context);
    }

    /**
     * Shared comparators built once, one for each NetworkAddressComparator mode named.
     */
    public static Comparator m_hostPortProtocolComparator =
        new NetworkAddressComparator(NetworkAddressComparator.HOSTPORTPROTOCOL_MODE);
    public static Comparator m_preferenceComparator =
        new NetworkAddressComparator(NetworkAddressComparator.PREFERENCE_MODE);

    /**
     * Takes the raw protocol code, so it can build codes such as 2 (smb) that the public
     * constructor cannot produce.
     */
    protected NetworkAddressImpl(int p_protocol, String p_host, int p_port)
    {
        init(p_protocol, p_host, p_port);
    }

    private void init(int p_protocol, String p_host, int p_port)
    {
        m_protocol = p_protocol;
        m_host     = p_host;
        m_port     = p_port;
    }

    //
    // these assume an IPv4 address as a byte array of signed bytes.
    //

    private static boolean isLocalhost(byte[] p_addr)
    {
        // Only the first octet is tested, so every 127.x.x.x address counts as loopback.
        return p_addr[0] == (byte)127;
    }

    private static boolean isPrivate(byte[] p_addr)
    {
        // The byte casts let octets above 127 compare against the signed array values; this covers
        // 10.x, 169.254.x, 192.168.x and 172.16 through 172.31.
        return p_addr[0] ==    (byte)10
                || p_addr[0] ==    (byte)169  &&    p_addr[1] ==   (byte)254
                || p_addr[0] ==    (byte)192  &&    p_addr[1] ==   (byte)168
                || p_addr[0] ==    (byte)172  &&    p_addr[1] >=    (byte)16
                                              &&    p_addr[1] <=    (byte)31;
    }

    private static boolean isRoutable(byte[] p_addr)
    {
        return !isPrivate(p_addr) && !isLocalhost(p_addr);
    }

    private static int compareUtil(boolean p_first, boolean p_second)
    {
        // Example: compareUtil(true, false) is 1, (false, true) is -1, and matching values give 0.
        if (p_first && !p_second)
            return 1;
        else if (!p_first && p_second)
            return -1;
        else
            return 0;
    }

    public boolean equals(Object p_obj)
    {
        // Any NetworkAddress can match; the host is compared exactly, unlike the case-insensitive
        // host check in compareServerAddressPreferenceTo, and an exception from any getter yields
        // false.
        if (p_obj instanceof NetworkAddress)
        {
            try
            {
                NetworkAddress l_addr = (NetworkAddress) p_obj;
                return getProtocol() == l_addr.getProtocol()
                       && getHost().    equals(l_addr.getHost())
                       && getPort()     ==     l_addr.getPort();
            }
            catch (Exception l_e)
            {
                return false;
            }
        }
        else
            return false;
    }

    private static final String RCSVersion = ClassVersionCache.addClass(
        "$Header: /usr/cvs/wfs42/com/bridelin/common/NetworkAddressImpl.java,v 42.3 2004/07/01 17:08:15 asmith Exp $");
}
