package com.bridelin.webdav.dasl.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
 * A full-text search engine for the DASL contains operator. The class is named by the full text
 * search parameter and needs a public no-argument constructor.
 */
public interface FullTextSearch
{
	/**
	 * Returns the full names of the files at or below p_entryName (to p_depth) whose content
	 * holds p_text.
	 */
	public String[] performSearch(Context p_context, VirtualServer p_virtualServer, String p_entryName, int p_depth, String p_text)
		throws BridelinException;
}
