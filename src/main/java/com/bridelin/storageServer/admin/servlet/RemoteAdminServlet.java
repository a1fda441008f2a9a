/*
 * Answers administrative XML messages sent to the internal admin port, either by another server or
 * by this one. doGet parses the request body into an AdminMessage. makeResponse chooses an action
 * by its name and builds a ServerResponse, which doGet then serialises into the HTTP reply; doPost
 * takes the same path. init loads admin parameters when the container starts the servlet, and
 * destroy shuts the server down when the container removes it, so requests are served between
 * those two calls.
 */
package com.bridelin.storageServer.admin.servlet;

import com.bridelin.common.CacheMaster;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.AdminMessage;
import com.bridelin.storageServer.admin.ServerResponse;
import com.bridelin.storageServer.admin.Statistics;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.InputSource;

public class RemoteAdminServlet extends HttpServlet
{

	public RemoteAdminServlet()
	{
	}

	/**
	 * Carry out a request send from a remote machine over the internal Admin Port
	 * (From another machine, or self).  
	 * Sends back a "Server Response"
	 * See com.bridelin.storageServer.admin.AdminMessage to parse the 
	 * request and com.bridelin.storageServer.admin.ServerResponse to 
	 * write the response
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// The request body is parsed as XML whatever the HTTP method, and a null result means the
		// message was not accepted.
		AdminMessage l_message = AdminMessage.parse(new InputSource(req.getInputStream()));
		// A rejected message gets 403 Forbidden, and no ServerResponse is built for it.
		if (l_message == null)
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
		else
		{
			if (XSSLog.m_bAdminTrace)
				XSSLog.log(XSSLog.ADMIN_TRACE, "RemoteAdminServlet:64",
						"Received '" + l_message.getAction() + "' message on internal admin port.");

			ServerResponse l_response = makeResponse(l_message);

			res.setStatus(HttpServletResponse.SC_OK);

			// Serialising into memory first gives the exact byte count for Content-Length before
			// any body bytes reach the client; 1024 is only the starting buffer size, and the
			// buffer grows as needed.
			ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
			// The 200 status is already set, so if serialising fails the client gets an OK reply
			// with no body, and the error is only logged.
			try
			{
				l_response.writeMessage(l_bytes);
				res.setContentLength(l_bytes.size());
				l_bytes.writeTo(res.getOutputStream());
			}
			catch (InternalException l_sse)
			{
				XSSLog.logException(XSSLog.ERROR, "InternalAdminServlet:1010", "Catch internal exception", l_sse);
			}
		}
	}

	/**
	 * Calls <code>doGet</code>.  
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// POST bodies go through exactly the same parsing and dispatch as GET.
		doGet(req, res);
	}

	/**
	 * Makes an appropriate response, based on the request in the AdminMessage received
	 */
	public static ServerResponse makeResponse(AdminMessage p_message)
	{
		// Dispatch is by exact, case-sensitive match on the action name, and an unrecognised
		// action falls through to an ERROR response. Each branch turns a StorageServerException or
		// InternalException into a plain ERROR response, so no exception details reach the caller.
		String			l_action		= p_message.getAction();
		Properties	l_valuePairs= p_message.getNameValuePairs();
		ServerResponse	l_response	= null;
		if (l_action.equals("statistics"))
		{
			try
			{
				l_response = new ServerResponse(ServerResponse.NO_ERROR);
				// The language pair is optional: a message without it, for example one with no
				// pairs at all, gets statistics in Parameters.getDefaultLanguage().
				String l_languageCode = (String)l_valuePairs.get("language");
				if (l_languageCode == null)
					l_languageCode = Parameters.getDefaultLanguage();
				l_response.setNameValuePair("statistics", Statistics.getStatistics(l_languageCode));
			}
			catch (StorageServerException p_sse)
			{
				l_response = new ServerResponse(ServerResponse.ERROR);
			}
			catch (InternalException p_is)
			{
				l_response = new ServerResponse(ServerResponse.ERROR);
			}
		}
		else
		if (l_action.equals("reload-all"))
		{
			try
			{
				if (XSSLog.m_bAdminTrace)
					XSSLog.log(XSSLog.ADMIN_TRACE, "RemoteAdminServlet:117", "Reloading all caches & parameters based on message from " + (p_message.getIsLocal() ? "self." : "remote server."));
				// Reloads every cache and ignores any name-value pairs in the message.
				CacheMaster.forceReloadAll();
				l_response = new ServerResponse(ServerResponse.NO_ERROR);
			}
			catch (InternalException p_sse)
			{
				l_response = new ServerResponse(ServerResponse.ERROR);
			}
		}
		else
		if (l_action.equals("reload"))
		{
			try
			{
				// A message this server sent to itself reloads only local state through
				// reloadLocal, while one from another server goes through reload. Both calls
				// receive the message's full set of name-value pairs.
				if (p_message.getIsLocal())
				{
					CacheMaster.reloadLocal(l_valuePairs);
					if (XSSLog.m_bAdminTrace)
						XSSLog.log(XSSLog.ADMIN_TRACE, "RemoteAdminServlet:134", "Reloading local caches & parameters based on message from " + (p_message.getIsLocal() ? "self." : "remote server."));
				}
				else
				{
					CacheMaster.reload(l_valuePairs);
					if (XSSLog.m_bAdminTrace)
						XSSLog.log(XSSLog.ADMIN_TRACE, "RemoteAdminServlet:139", "Reloading certain caches & parameters based on message from " + (p_message.getIsLocal() ? "self." : "remote server."));
				}
				l_response = new ServerResponse(ServerResponse.NO_ERROR);
			}
			catch (InternalException p_sse)
			{
				l_response = new ServerResponse(ServerResponse.ERROR);
			}
		}
		else
		if (l_action.equals("ping"))
		{
			// Ping touches no cache or database, so a NO_ERROR reply shows only that the servlet
			// is up and parsing messages.
			l_response = new ServerResponse(ServerResponse.NO_ERROR);
		}
		else
		{
			l_response = new ServerResponse(ServerResponse.ERROR);
		}
		return l_response;
	}

// keep track of the servlet name here

	private static  String m_servletName = "xythosremoteadmin";

	// call this to get the servlet name
	public static String getBridelinServletName()
	{
	  // Returns the name held in m_servletName, which nothing in this class assigns again.
	  return m_servletName;
	}

	/**
	 * Runs once when the container initialises the servlet, before it serves any request.
	 */
	public void init()	{
	  AdminUtil.loadParameters();	
	}

    /**
     * Called when the container takes the servlet out of service; it shuts down the server through
     * AdminUtil, not just this servlet.
     */
    public void destroy()  {
      AdminUtil.shutdownServer();
    }


	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/servlet/RemoteAdminServlet.java,v 42.0 2003/12/05 01:58:28 devuser1 Exp $");
}
