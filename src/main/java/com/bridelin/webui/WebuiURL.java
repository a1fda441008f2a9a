package com.bridelin.webui;

import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the URLs of web UI pages.
 */
public class WebuiURL
{
	/**
	 * Absolute URL of the web UI page of an entry, found by its name ID (which stays the same
	 * when the entry is moved or renamed).
	 */
	public static String getNameIDURL(HttpServletRequest p_req, FileSystemEntry p_entry)
	{
		return getSchemeServer(p_req) + Parameters.getServletOutPrefix() + ENTRY_PAGE + p_entry.getNameID();
	}

	/**
	 * "scheme://host", with ":port" when the port is not the scheme's default one.
	 */
	static String getSchemeServer(HttpServletRequest p_req)
	{
		String l_scheme = p_req.getScheme();
		int l_port = p_req.getServerPort();
		StringBuffer l_buf = new StringBuffer(l_scheme).append("://").append(p_req.getServerName());
		if (l_port > 0 && !(l_port == 80 && l_scheme.equals("http")) && !(l_port == 443 && l_scheme.equals("https")))
			l_buf.append(':').append(l_port);
		return l_buf.toString();
	}

	private static final String ENTRY_PAGE = "/entry?nameid=";

	private WebuiURL() {}
}
