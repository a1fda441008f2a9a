package com.bridelin.webui;

import com.bridelin.storageServer.api.Parameters;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Web UI page listing a user's subscriptions in printable form, with the links to end them.
 */
public class WUISubscriptions
{
	/**
	 * Path of the printable subscriptions page of the principal, below the web UI prefix; the
	 * notice e-mails append it to the server's primary URL.
	 */
	public static String getPrintSubscriptionsPath(String p_principalID)
	{
		try
		{
			return Parameters.getServletOutPrefix() + PRINT_SUBSCRIPTIONS_PAGE + URLEncoder.encode(p_principalID, "UTF-8");
		}
		catch (UnsupportedEncodingException l_uee)
		{
			throw new IllegalStateException(l_uee.getMessage());
		}
	}

	private static final String PRINT_SUBSCRIPTIONS_PAGE = "/subscriptions/print?principal=";

	private WUISubscriptions() {}
}
