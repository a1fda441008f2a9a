/*
 * Parameter holding a host name or address as text, resolved to an InetAddress on read; any value
 * is accepted when set.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkAddressParameter extends ParameterImpl {
	public NetworkAddressParameter(int p_index, String p_name, String p_defaultValue, boolean p_isGlobal)
	{
		super(p_index, p_name, p_defaultValue, p_isGlobal);
	}

	public InetAddress getNetworkAddressValue()
	{
		String l_value = getValue();
		// Null or empty text gives null without a lookup. Otherwise InetAddress.getByName may
		// resolve the name over the network, and an unknown host also gives null.
		if((l_value == null) || (l_value.equals("")))
			return null;

		try
		{
			return InetAddress.getByName(l_value);
		}
		catch(UnknownHostException l_uhe)
		{
			return null;
		}
	}

	protected String checkValid(String p_value)
	{
		return null; //assume no error
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/NetworkAddressParameter.java,v 42.0 2003/12/05 01:58:26 devuser2 Exp $");
}
