package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.admin.servlet.RemoteAdminServlet;
import com.bridelin.util.XSSLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.xml.sax.InputSource;

public class ServerRequest {

	/**
	* Contructs a new ServerRequest to send for processing by other
	* servers in a server group.
	* @param p_action A short request identifier.
	*/
	public ServerRequest(String p_action) {
		m_message = new AdminMessage(p_action);
	}

	/**
	* Sets a name value pair of data to be sent via this ServerRequest.
	* @param p_name The name or identifier of this data.
	* @param p_value The data associated with this name.
	* 
	*/
	public void setNameValue(String p_name, String p_value) {
		m_message.setNameValuePair(p_name, p_value);
	}

	/**
	* Sets a collection of name value pairs of data to be sent via
	* this ServerRequest.
	* @param p_nameValues The data to set.
	*/
	public void setNameValues(Properties p_nameValues) {
		// Only keys held directly in p_nameValues are sent, not its defaults. A key that is not a
		// String throws ClassCastException here.
		Enumeration l_keys = p_nameValues.keys();
		String l_name = "";
		String l_value = "";
		while (l_keys.hasMoreElements()) {
			l_name = (String) l_keys.nextElement();
			l_value = p_nameValues.getProperty(l_name);
			m_message.setNameValuePair(l_name, l_value);
		}
	}

	/**
	* Sends this ServerRequest to the specified server.
	* @param p_server The recipient of this message.
	* @return the response to this request, or null if no response was
	* received.
	* @throws InternalException
	*/
	public ServerResponse sendRequest(Server p_server)
	throws InternalException {

		ServerResponseGroup l_respGroup = sendRequest(new Server[] { p_server });

		// This is null when the send to p_server threw before a response was stored.
		return l_respGroup.getResponse(p_server);
	}

	/**
	* Sends this ServerRequest to the specified group of servers.
	* @param p_otherServers The recipients of this message.
	* @return a ServerResponse for each server, or null if one was not
	* received.
	* @throws InternalException
	*/
	public ServerResponseGroup sendRequest(Server[] p_otherServers)
	throws InternalException {

		ServerResponseGroup l_return = new ServerResponseGroup();

		String l_localIP = ParameterMaster.getServerIPAddress();
		int l_localPort = ServerGroup.getCurrentServerGroup().getServerInternalAdminPortNum();

		for (int i = 0; i < p_otherServers.length; i++) {

			try {
				// is the server that we are trying to communicate with the current server?
				String l_remoteIP = p_otherServers[i].getIpAddress();
				if (((l_localPort == p_otherServers[i].getPort() && (l_localIP.equals(l_remoteIP))) || l_remoteIP.equals("127.0.0.1"))) {
					//this is from the local server.
					AdminMessage l_message = m_message;
					// l_message is the same object as m_message, not a copy, so the local flag
					// stays set for every later recipient in this call.
					l_message.setIsLocal(true);
					l_return.addResponse(p_otherServers[i], RemoteAdminServlet.makeResponse(l_message));
					//if we are a server continue on to next server supplied in list.
					if (m_serverMode == true) { continue; }
				}

				// Outside server mode this also runs for the local target. The HTTP response then
				// replaces the in-process one, because both are stored under the same Server key.
				l_return.addResponse(p_otherServers[i], sendMessage(m_message, p_otherServers[i]) );
			}
			catch (Exception l_e) {
				String l_msg = l_e.getMessage();
				if (l_msg == null) { l_msg = l_e.toString(); }
				XSSLog.log(XSSLog.ERROR, "ServerRequest:110", 
					"Failure to contact server at " +
					p_otherServers[i].getIpAddress() + ":" + p_otherServers[i].getPort() + " " + l_msg
				);
			}
		}

		return l_return;
	}

	/**
	 * This is read once, at class load. A missing Bridelin.RunMode property counts as "server".
	 */
	private static boolean m_serverMode = System.getProperty("Bridelin.RunMode", "server").equals("server");
	private AdminMessage m_message;

	private static ServerResponse sendMessage(AdminMessage p_message, Server p_server)
	throws InternalException {

		AdminClient l_client = null;

		try {
			ServerResponse l_resp;

			// With a servlet name such as "admin", the path is "/admin/".
			String l_internalAdminServletPath = "/" + RemoteAdminServlet.getBridelinServletName() + "/";

			URL l_reqURL = new URL("http", p_server.getIpAddress(), p_server.getPort(), l_internalAdminServletPath);

			if (XSSLog.m_bAdminTrace) {
				XSSLog.log(XSSLog.ADMIN_TRACE, "ServerRequest:131",
					"Sending request [action=" + p_message.getAction() + "] to " + l_reqURL.toString());
			}

			l_client = new AdminClient(l_reqURL);

			OutputStream l_outStream = l_client.getOutputStream();

			// The request body is written in full before the response stream is requested.
			p_message.writeMessage(l_outStream);

			InputStream l_inStream = l_client.getInputStream();

			// Only 2xx statuses are parsed. Any other status gives an ERROR response with an empty
			// message.
			if ((l_client.getStatus() >= 200) && (l_client.getStatus() <= 299)) {
				AdminMessage l_message = AdminMessage.parse(new InputSource(l_inStream));

				if (l_message == null) {
					// An unparseable reply counts as an error, not as a missing response.
					return new ServerResponse(ServerResponse.ERROR);
				}

				if (XSSLog.m_bAdminTrace) {
					XSSLog.log(XSSLog.ADMIN_TRACE, "ServerRequest:133",
						"Received response [action=" + l_message.getAction() + "] from " + l_reqURL.toString());
				}

				l_resp = new ServerResponse(ServerResponse.NO_ERROR);
				l_resp.setAdminMessage(l_message);
			}
			else {
				l_resp = new ServerResponse(ServerResponse.ERROR);
			}

			return l_resp;

		} catch (MalformedURLException e) {
			if (XSSLog.m_bAdminTrace) {
				XSSLog.log(XSSLog.ADMIN_TRACE, "ServerRequest:140", e.toString());
			}

			return new ServerResponse(ServerResponse.ERROR);
		}
		catch (IllegalArgumentException e) {
			if (XSSLog.m_bAdminTrace) {
				XSSLog.log(XSSLog.ADMIN_TRACE, "ServerRequest:143", e.toString());
			}

			return new ServerResponse(ServerResponse.ERROR);
		}
		catch (IOException e) {
			if (XSSLog.m_bAdminTrace) {
				if ( e instanceof ConnectException ) {
					XSSLog.log(XSSLog.ADMIN_TRACE, "ServerRequest:166",
						"Could not open a connection to " + p_server.getIpAddress() + ":" + p_server.getPort() + "." );
				}
				else
					if ( e instanceof InterruptedIOException ) {
					XSSLog.log(XSSLog.ADMIN_TRACE, "ServerRequest:168",
						"The admin message to " + p_server.getIpAddress() + ":" + p_server.getPort() + " timed out.");
					}
				else {
					XSSLog.log(XSSLog.ADMIN_TRACE, "ServerRequest:146", e.toString());
				}
			}
			return new ServerResponse(ServerResponse.ERROR);
		}
		finally {
			// Ensure that the socket is always closed.
			if ( l_client != null ) {
				try {
					// This runs on every path, including the early returns above.
					l_client.close();
				}
				catch ( IOException ioe ) {
					XSSLog.log(XSSLog.ADMIN_TRACE, "ServerRequest:184", "Error while closing socket:  " + ioe.getMessage());
				}
			}
		}
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/ServerRequest.java,v 42.0 2003/12/05 01:58:26 jdoe Exp $");
	
}
