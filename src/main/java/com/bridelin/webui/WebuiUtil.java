package com.bridelin.webui;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.api.ServletUtil;

import java.io.PrintWriter;

/**
 * Web UI helpers used outside the web UI.
 */
public class WebuiUtil
{
	/**
	 * Prints the web UI menu items for the context user, one x:menuitem (name and href) each:
	 * the web UI start page, the user's home directory and the printable subscriptions page.
	 * Anonymous users get the start page only.
	 */
	public static void printOptionsMenuItemList(PrintWriter p_out, BridelinServletContext p_context) throws BridelinException
	{
		String l_server = WebuiURL.getSchemeServer(p_context.getHttpServletRequest());
		String l_prefix = Parameters.getServletOutPrefix();
		printMenuItem(p_out, "home", l_server + l_prefix + "/");

		UserBase l_user = p_context.getContextUser();
		if (l_user == null || l_user.getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
			return;
		String l_homeDir = l_user.getHomeDirectoryName();
		if (l_homeDir != null && l_homeDir.length() > 0)
			printMenuItem(p_out, "homedirectory", l_server + l_prefix + ServletUtil.string2HttpSafe(l_homeDir.startsWith("/") ? l_homeDir : "/" + l_homeDir));
		printMenuItem(p_out, "subscriptions", l_server + WUISubscriptions.getPrintSubscriptionsPath(l_user.getPrincipalID()));
	}

	private static void printMenuItem(PrintWriter p_out, String p_name, String p_url)
	{
		p_out.println("<x:menuitem><x:name>" + p_name + "</x:name><D:href>" + p_url.replaceAll("&", "&amp;") + "</D:href></x:menuitem>");
	}

	private WebuiUtil() {}
}
