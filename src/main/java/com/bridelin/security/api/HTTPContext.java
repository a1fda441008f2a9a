package com.bridelin.security.api;

import com.bridelin.storageServer.api.StorageServerException;

/**
 * HTTPContext is a BridelinServletContext for HTTP requests.
 */
public interface HTTPContext extends BridelinServletContext 
{

	/**
	 * Returns the resource name that the user requested.
	 */
	String getRequestedResourceName();
	

	/**
	 * Returns one of the following:
	 * 
	 * CONDITIONS_HTTP_NOT_MODIFIED
	 * CONDITIONS_HTTP_IF_RANGE_FAILED
	 * CONDITIONS_OK
	 * CONDITIONS_FAILED
	 * 
	 * @throws StorageServerException
	 */
	String checkHTTPConditionHeaders() throws StorageServerException;
	
	
	/**
	 * Callers compare the result of checkHTTPConditionHeaders against these values. Each value is
	 * the same text as its constant's name.
	 */
	String CONDITIONS_HTTP_NOT_MODIFIED = "CONDITIONS_HTTP_NOT_MODIFIED";
	String CONDITIONS_HTTP_IF_RANGE_FAILED = "CONDITIONS_HTTP_IF_RANGE_FAILED";
	String CONDITIONS_OK = "CONDITIONS_OK";
	String CONDITIONS_FAILED = "CONDITIONS_FAILED";
}
