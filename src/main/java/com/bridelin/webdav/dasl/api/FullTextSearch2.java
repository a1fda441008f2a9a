/*
 * Extends FullTextSearch with one more search call that also takes a result cap and a filter name.
 */
package com.bridelin.webdav.dasl.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

public interface FullTextSearch2 extends FullTextSearch
{
	/**
	 * Failures are reported as BridelinException.
	 */
	public String[] performSearch(Context p_context,	VirtualServer p_virtualServer,	String p_querySQL, int p_resultsMax, String p_filterName)
																						throws BridelinException;
}
