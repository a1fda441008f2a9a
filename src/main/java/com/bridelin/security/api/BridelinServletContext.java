package com.bridelin.security.api;

import com.bridelin.common.api.VirtualServer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * wraps a servlet request/response pair with Bridelin -specific information
 */
public interface BridelinServletContext extends Context
    {
	
	/**
	 * gets the servlet request associated with this Context
	 * @return the servlet request
	 */
	public HttpServletRequest getHttpServletRequest();

	
	/**
	 * gets the servlet response associated with this Context
	 * @return the servlet response
	 */
	public HttpServletResponse getHttpServletResponse();

	
	/**
	 * gets the virtual server that this Context corresponds to
	 * @return the virtual server
	 */
	public VirtualServer getVirtualServer();

	
	/**
	 * Gets whether authentication has failed for this Context 
	 * @return true if authentication failed, false otherwise
	 */
	boolean getAuthFailed();

	
	/**
	 * sets whether authentication  has failed for this Context
	 */
	void setAuthFailed(boolean p_authFailed);

 
	
}
