package com.bridelin.common.api;

import com.bridelin.common.VirtualServerImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.Parameters;

/**
 * <p>Using the Bridelin API, it is possible to have multiple
 * virtual servers running out of the same storage system and connected
 * to the same database.  VirtualServer class can be used to get
 * information about configured virtual servers, or to configure
 * new ones.
 * </p>
 */

public abstract class VirtualServer
    {
    
    /**
     * Find virtual servers.
     * @param p_name name of the virtual server to find
     * @return VirtualServer of the virtual server that matches
     *         <code>p_name</code>
     */
    public static VirtualServer find( String p_name )
        {
        return VirtualServerImpl.find( p_name );
        }
    
    
    /**
     * Get virtual servers defined in the database server.
     * @return Array of virtual servers defined in the database
     */
    public static VirtualServer[] findVirtualServers()
        {
        return VirtualServerImpl.findVirtualServers();
        }
    

    /**
     * Register the a new virtual server in the database server.
     * IT is possible to have multiple virtual servers associated with
     * the same storage server instance and the same Bridelin database
     * server.  This method adds the information for the virtual
     * server to the Bridelin database server.
     * @param p_serverName name of the virtual server
     * @exception BridelinException If an error occurs while accessing the storage
     */
    public static void addNewVirtualServer( String p_serverName )
        throws BridelinException
        {
        // Delegates to VirtualServerImpl. No Context is taken, unlike the instance methods that
        // change a server.
        VirtualServerImpl.internalAddNewVirtualServer(p_serverName);
        }
    
    
    /**
     * Find a virtual server based on a URL by its network address.
     * @param p_URL URL to base the virtual server information from.
     * @return VirtualServer object specified by the server name of the URL.
     */
    public static VirtualServer find( URL p_URL )
        {
        // Matches on the URL's network address rather than on a server name.
        return NetworkAddress.findVirtualServer( p_URL );
        }


    /**
     * Get the ID value for the virtual server.
     * @return ID for the virtual server
     */
    public abstract int getID();


    /**
     * Returns the unique name for the virtual server
     * 
     * @return unique name for this virtual server
     */
    public String getName()
        {
        // m_vsString is assigned by subclasses and stays null until one does.
        return m_vsString; 
        }


    /**
     * Returns the name of a NetBIOS alias for this virtual server.
     *
     * @return NetBIOS alias for this virtual server/
     */
    public abstract String getNetBIOSName();

    /**
     * Indicates whether this <code>VirtualServer</code> is the default
     * <code>VirtualServer</code>.
     * 
     * @return <code>true</code> if this is the default
     * <code>VirtualServer</code>, <code>false</code> otherwise.
     */
    public abstract boolean isDefaultVirtualServer();

    /**
     * Abstract so that each subclass must define its own equality.
     */
    public abstract boolean equals( Object p_obj );

    /**
     * Retrieve the default virtual server as specified by
     * the default virtual server ID in the parameters.
     * @return default virtual server
     */
    public static VirtualServer getDefaultVirtualServer() 
    {
        // The ID from Parameters is tried first. On a null result, the first server found in the
        // database is used instead.
        VirtualServerImpl l_default = (VirtualServerImpl) VirtualServerImpl.find (Parameters.getDefaultVirtualServerID());
        // If no virtual servers are defined at all, null is returned.
        if (l_default == null) // fall back to the first virtual server found
        {
            VirtualServer[] l_servers = findVirtualServers();
            if (l_servers.length > 0)
                l_default = (VirtualServerImpl) l_servers[0];
        }

        return l_default;
    }

    /**
     * Sets whether this <code>VirtualServer</code> is the default
     * <code>VirtualServer</code>.
     * 
     * @param p_context context for the transaction
     * @param p_isDefault <code>true</code> if this is the default
     * <code>VirtualServer</code>, <code>false</code> otherwise.
     * @exception BridelinException if an error occurs setting the value
     * to the database.
     */
    public abstract void setVirtualServerIsDefault( Context p_context,
                                                    boolean p_isDefault )
        throws BridelinException;

    /**
     * Change name string for virtual server
     * @param p_name new string name for virtual server
     * @param p_context context for the transaction
     * @exception BridelinException change did not occur due client or server side problem
     */
    public abstract void changeVirtualServerName( String p_name,
                                                  Context p_context ) 
        throws BridelinException;

 
    /**
     * Add a new network address mapped to this virtual server
     * @param p_type type of the address
     * @param p_addressString String representation of this
     * address, either a host name or an IP address
     * @param p_port port if specified or -1 if not specified
     * @param p_context context for the transaction
     * @exception BridelinException change did not occur due client or server side problem
     */
    public abstract void addNewNetworkAddress( int p_type,
                                               String p_addressString,
                                               int p_port, 
                                               Context p_context )
        throws BridelinException;

    /**
     * Delete a network address mapped to this virtual server
     * @param p_type type of the address
     * @param p_addressString String representation of this
     * address, either a host name or an IP address
     * @param p_port port if specified or -1 if not specified
     * @param p_context context for the transaction
     * @exception BridelinException change did not occur due client or server side problem
     */
    public abstract void deleteNetworkAddress( int p_type, 
                                               String p_addressString, 
                                               int p_port, 
                                               Context p_context )
        throws BridelinException;


    /**
     * Searches the database for all known network addresses, regardless of whether they
     * are currently active or not
     * @return an array of all network addresses defined for this virtual server
     * @exception BridelinException change did not occur due client or server side problem
     */
    public abstract NetworkAddress[] findAllNetworkAddresses() throws BridelinException;

    /**
     * Protected so only subclasses such as VirtualServerImpl create instances. Callers go through
     * the static finders.
     */
    protected VirtualServer()
        {
        }
   
    /**
     * Value returned by getName. Subclasses must assign it.
     */
    protected String m_vsString;
    /**
     * Kept for subclasses. getNetBIOSName is abstract, and nothing here reads this field.
     */
    protected String m_netBIOSName;

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/VirtualServer.java,v 42.1 2004/07/21 04:22:54 asmith Exp $");
    }
