package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.api.Server;

import java.util.Hashtable;

/**
* Encapsulates the responses from a ServerRequest sent to multiple
* servers.
* <p>
* The purpose of this class is to encapsulate the data being sent as
* a response from one server to another using ServerResponse objects.
*/
public class ServerResponseGroup {


	/**
	* Gets the ServerResponse from one server in a group of servers.
	* @param p_mid The server to getthe response from
	*/
	public ServerResponse getResponse(Server p_mid) {
		// Lookup uses Server equals and hashCode. A server with no stored response gives null.
		return (ServerResponse) m_responses.get(p_mid);
	}

	/**
	* The constructor is not for general use by developers.  It is
	* used internally by the server group management library to
	* collect server specific responses.
	*/
	protected ServerResponseGroup() {
	}

	/**
	* Adds a response of a server to this group of responses.
	*/
	protected void addResponse(Server p_midTier, ServerResponse p_response) {
		// A later response for the same server replaces the earlier one. Hashtable throws
		// NullPointerException on a null server or response.
		m_responses.put(p_midTier, p_response);
	}

	private static final String RCSVersion =
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/ServerResponseGroup.java,v 42.0 2003/12/05 01:58:26 jdoe Exp $");

	private Hashtable m_responses = new Hashtable();
}
