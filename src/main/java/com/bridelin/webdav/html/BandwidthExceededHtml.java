package com.bridelin.webdav.html;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.StorageServerIOException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The HTML page sent when a download would exceed the bandwidth quota of the entry's top-level
 * directory.
 */
public class BandwidthExceededHtml
{
	/** "Bandwidth Limit Exceeded" */
	public static final int SC_BANDWIDTH_EXCEEDED = 509;

	/**
	 * Writes the page into p_out and returns the status to send with it.
	 */
	public static int print(OutputStream p_out, BridelinServletContext p_context, String p_entryName) throws BridelinException
	{
		String l_html = "<html><title>Error " + SC_BANDWIDTH_EXCEEDED + "</title><body>Error: " + SC_BANDWIDTH_EXCEEDED
			+ "<p>The bandwidth quota for " + DirectoryHtml.escapeHtml(p_entryName)
			+ " has been exceeded. Please try again later.</p></body></html>";
		try
		{
			p_out.write(l_html.getBytes("UTF-8"));
		}
		catch (IOException l_ioe)
		{
			throw new StorageServerIOException("BandwidthExceededHtml:38", l_ioe, p_context);
		}
		return SC_BANDWIDTH_EXCEEDED;
	}

	private BandwidthExceededHtml() {}
}
