package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import java.io.OutputStream;
import java.util.Hashtable;

/**
* Encapsulates the response to a specific ServerRequest.
* <p>
* The purpose of this class is to encapsulate the data being sent as
* a response from one server to another.  The underlying
* implementation uses AdminMessage objects.  You should use a server
* response object to respond to a server group request message, but all
* data is encapsulated within the use of setNameValuePair() and
* getNameValuePairs().
*/
public class ServerResponse {


	/**
	* Constructor.
	* @param p_error A boolean indicating if the server request being
	* responded to led to an error.
	*/
	public ServerResponse(boolean p_error) {
		// The error state is fixed here and has no setter. A new response starts with an empty
		// message until an action or pairs are set.
		m_error = p_error;
		m_message = new AdminMessage();
	}

	/**
	* Sets the response identifier.
	* @param p_response A short response identifier.
	*/
	public void setResponse(String p_response) {
		m_message.setAction(p_response);
	}

	/**
	* Sets data in the response object.
	* @param p_name The name or identifier of this data.
   * @param p_value The data.
	*/
	public void setNameValuePair(String p_name, String p_value) {
		m_message.setNameValuePair(p_name, p_value);
	}

	/**
	* Returns true if the response object indicates that an error
	* occured.
	* @return true if the request being responded to encountered an
	* error, false otherwise.
	*/
	public boolean isErrored() {
		// In ServerRequest.sendMessage this is true for non-2xx statuses, unparseable replies and
		// connection or I/O failures.
		return m_error;
	}


	/**
	* Gets the response identifier.
	*/
	public String getResponse() {
		return m_message.getAction();
	}

	/**
	* Returns the data in this Response.
	* @return The data in this Response.
	*/
	public Hashtable getNameValuePairs() {
		return m_message.getNameValuePairs();
	}

	/**
	* Sets this ServerResponse to use the given AdminMessage.
	*/
	public void setAdminMessage(AdminMessage p_adIn) {
		// This replaces the whole message, so any action or pairs set before this call are
		// dropped.
		m_message = p_adIn;
	}

	/**
	* Writes the response to a stream.
	*/
	public void writeMessage(OutputStream p_out)
	throws InternalException {
		m_message.writeMessage(p_out);
	}

	/**
	* Indicates that the response contains an error.
	*/
	public static boolean ERROR = true;
	/**
	* Indicates that the response was successfully handled.
	*/
	public static boolean NO_ERROR = false;

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/ServerResponse.java,v 42.0 2003/12/05 01:58:26 jdoe Exp $");

	private boolean m_error;
	private AdminMessage m_message;
}
