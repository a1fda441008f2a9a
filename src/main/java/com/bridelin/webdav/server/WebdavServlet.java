/*
 * Runs each HTTP request in its own transaction: service builds a context from the request, passes
 * it to WebdavLogic, sends the returned status, then commits or rolls back. Parameters are loaded
 * when the servlet starts and the server shuts down when it is destroyed. Failures become short
 * escaped HTML error pages: 502 for an unknown virtual server, 400 for other BridelinExceptions
 * and 500 for runtime exceptions.
 */
package com.bridelin.webdav.server;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.NoSuchVirtualServerException;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.api.WebdavLogic;
import com.bridelin.webdav.api.WebdavStatus;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The WebDAV servlet: every HTTP and WebDAV method on the document store goes through here to
 * WebdavLogic. GET is handled by doGetWithCommit, all other methods by doWebdavMethod.
 */
public class WebdavServlet extends HttpServlet
{
	public String getServletInfo()
	{
		return "WebDAV servlet";
	}

	public void init()
	{
		// Runs once, when the container initialises the servlet and before it hands over any
		// request.
		AdminUtil.loadParameters();
	}

	public void destroy()
	{
		AdminUtil.shutdownServer();
	}

	/**
	 * Handles all methods itself, since HttpServlet answers WebDAV methods with 501.
	 */
	protected void service(HttpServletRequest p_req, HttpServletResponse p_res) throws ServletException, IOException
	{
		if (XSSLog.m_bWebDavTrace)
			XSSLog.log(XSSLog.WEBDAV_TRACE, "WebdavServlet:60", p_req.getMethod() + " request to '" + p_req.getRequestURI() + "' on " + p_req.getServerName() + ":" + p_req.getServerPort());

		HTTPContext l_context = null;
		try
		{
			try
			{
				// the body is read as a stream, so no parameter lookup (here or in the session manager) parses a form-typed PUT body
				p_req.getInputStream();
				Properties l_prop = new Properties();
				l_prop.put("Bridelin.Logger.IPAddress", p_req.getRemoteAddr());
				// a ticket comes as the "ticket" query parameter or the "Ticket" header
				String l_ticket = ServletUtil.getQueryParameter(p_req, "ticket", null);
				if (l_ticket == null)
					l_ticket = p_req.getHeader("Ticket");
				// An empty value is treated as absent, so "?ticket=" with nothing after it adds no
				// ticket property.
				if (l_ticket != null && l_ticket.length() > 0)
					l_prop.put("Bridelin.Ticket.TicketID", l_ticket);

				l_context = ContextFactory.create(p_req, p_res, l_prop, Parameters.getWebdavServletInPrefix(), Parameters.getWebdavServletOutPrefix());
				WebdavRequestImpl l_wdReq = new WebdavRequestImpl(l_context, getServletContext());

				WebdavStatus l_status;
				// Only GET goes to doGetWithCommit; HEAD and all WebDAV methods reach
				// doWebdavMethod along with their method name.
				if (p_req.getMethod().equals("GET"))
					l_status = WebdavLogic.doGetWithCommit(l_context, l_wdReq, new Properties());
				else
					l_status = WebdavLogic.doWebdavMethod(l_context, l_wdReq, p_req.getMethod(), new Properties());

				// The status is sent before the transaction ends; an error status then rolls back
				// and any other status commits.
				l_status.send(l_context);
				if (l_status.isError())
					l_context.rollbackContext();
				else
					l_context.commitContext();
			}
			finally
			{
				// The finally block runs on every path, so when an exception is thrown after the
				// context exists, its transaction is rolled back before the catch blocks below
				// answer.
				if (l_context != null)
					l_context.rollbackContext();
			}
		}
		catch (NoSuchVirtualServerException l_nsvse)
		{
			XSSLog.logException(XSSLog.WEBDAV_INFO, "WebdavServlet:94", l_nsvse);
			sendError(p_res, HttpServletResponse.SC_BAD_GATEWAY, "Network Address used does not resolve into a valid VirtualServer");
		}
		catch (BridelinException l_xe)
		{
			if (XSSLog.m_bWebDavTrace)
				XSSLog.log(XSSLog.WEBDAV_TRACE, "WebdavServlet:100", "Invalid request or other request problem", l_xe.getMessage());
			// The exception message goes into the page and is escaped by sendError.
			sendError(p_res, HttpServletResponse.SC_BAD_REQUEST, "The request could not be handled.  Possibly the request was badly formatted: " + l_xe.getMessage());
		}
		catch (RuntimeException l_re)
		{
			XSSLog.logException(XSSLog.ERROR, "WebdavServlet:105", l_re);
			// The runtime exception is logged with its stack at ERROR level, but the client gets
			// only a generic message.
			sendError(p_res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal error");
		}
	}

	/**
	 * Sends a short HTML error page, unless the response is already committed.
	 */
	private static void sendError(HttpServletResponse p_res, int p_status, String p_message) throws IOException
	{
		// Once the response is committed, neither the status nor the headers can change and reset
		// would throw, so the error is only logged.
		if (p_res.isCommitted())
			return;
		// Reset discards headers and buffered body left over from partial output.
		p_res.reset();
		p_res.setStatus(p_status);
		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
		// With autoflush on, println flushes the writer, so the buffer holds every byte before its
		// size becomes the content length.
		PrintWriter l_out = new PrintWriter(new OutputStreamWriter(l_bytes, "UTF8"), true);
		// String.valueOf turns a null message into "null", so escapeHtml never gets null.
		l_out.println("<P>" + escapeHtml(String.valueOf(p_message)) + "</P>");
		p_res.setContentType("text/html; charset=UTF-8");
		p_res.setContentLength(l_bytes.size());
		l_bytes.writeTo(p_res.getOutputStream());
	}

	/**
	 * Escapes the same five characters as DirectoryHtml.escapeHtml.
	 */
	private static String escapeHtml(String p_text)
	{
		StringBuffer l_buf = new StringBuffer(p_text.length() + 16);
		for (int i = 0; i < p_text.length(); i++)
		{
			char l_c = p_text.charAt(i);
			switch (l_c)
			{
			case '<':  l_buf.append("&lt;");   break;
			case '>':  l_buf.append("&gt;");   break;
			case '&':  l_buf.append("&amp;");  break;
			case '"':  l_buf.append("&quot;"); break;
			case '\'': l_buf.append("&#39;");  break;
			default:   l_buf.append(l_c);
			}
		}
		return l_buf.toString();
	}
}
