package com.bridelin.common.api;

import com.bridelin.common.VirtualServerImpl;
import com.bridelin.security.api.Context;

import javax.servlet.http.HttpServletRequest;

/**
 * <code>NetworkAddress</code> provides a representation of a virtual server address.
 * The address is the key information stored so attributes are immutable. 
 * @see VirtualServer 
 */
public abstract class NetworkAddress {
	
	 /**
     * HTTP Protocol
     */
    public static final int HTTP_PROTOCOL = 0;
    /**
     * HTTP Secure Sockets Layer (SSL) Protocol
     */
    public static final int HTTPS_PROTOCOL = 1;
    /**
     * SMB protocol
     */
    public static final int SMB_PROTOCOL = 2;
    
	/**
	 * Utility method to find the correct VirtualServer based on the passed in URL
	 * @param p_url URL to resolve to a VirtualServer
	 * @return the VirtualServer which corresponds to the passed-in URL
	 */
    public static VirtualServer findVirtualServer( URL p_url ) {
    	// A URL with no explicit port reports -1. That is replaced by the protocol's port below,
    	// so the lookup receives a port number.
    	int l_port = p_url.getPort();
    	// no explicit port: use the protocol's default port
    	if ( l_port == -1 )
    		l_port = URL.ProtocolToPort( p_url.getProtocol() );
    		
    	// All three overloads pass true as the third argument, so the same host and port resolve
    	// to the same VirtualServer.
    	return VirtualServerImpl.find( p_url.getHost(), l_port, true );
    }

	/**
	 * Utility method to find the correct VirtualServer based on the passed in HttpServletRequest
	 * @param p_req HttpServletRequest to resolve to a VirtualServer
	 * @return the VirtualServer which corresponds to the passed-in HttpServletRequest
	 */
    public static VirtualServer findVirtualServer( HttpServletRequest p_req ) {
        // Uses the server name and port that the servlet container reports for this request.
        return VirtualServerImpl.find( p_req.getServerName(), p_req.getServerPort(), true );
    }
    
 	/**
	 * Finds the VirtualServer that contains the specified host and port.
	 * @param p_host host 
	 * @param p_port port
	 * @return VirtualServer object for the host and port.
	 */
    public static VirtualServer findVirtualServer( String p_host, int p_port ) {
        // The host and port are passed through unchanged.
        return VirtualServerImpl.find( p_host, p_port, true );
    }
    
	/**
	 * Gets the protocol of this network address.  
	 * @return the protocol of this network address.
	 */
    public int getProtocol() { return m_protocol; }
    
	/**
	 * Gets the host of this network address.  
	 * @return the host of this network address.
	 */
    public String getHost() { return m_host; }
    
	/**
	 * Gets the port of this network address.  
	 * @return the port of this network address.
	 */
    public int getPort() { return m_port; }

 	/**
	 * Indicate if this is the primary address for the node address type
	 * @param p_context User context/permissions
	 * @return boolean value indicating if this is the current address for the node address type
	 */
    public abstract boolean isPrimary( Context p_context )
    throws BridelinException;

	/**
     * Set this address as the primary address for the node address type.  This will 
     * ensure that the current primary address for the type is no longer primary.
	 * @param p_context User context/permissions
	 */
    public abstract void setIsPrimary( Context p_context ) 
    throws IllegalArgumentException, 
           BridelinException;

	// Protect constructor
    protected NetworkAddress(){ ; }
  
	// protocol
    protected int  m_protocol;
	//----- for all address type
	// host
    protected String m_host;
	// port
    protected int m_port;

	/**
	 * Initialised when the class loads, which registers this file's header string with
	 * ClassVersionCache.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/NetworkAddress.java,v 42.1 2004/07/08 01:09:07 builder4 Exp $");    
}
