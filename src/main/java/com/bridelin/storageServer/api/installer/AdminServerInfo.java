package com.bridelin.storageServer.api.installer;

import com.bridelin.common.api.ObservableString;

/**
 * All three values are ObservableString objects, so callers read and change them in place. This
 * interface declares no setters.
 */
public abstract interface AdminServerInfo
{
	/**
	* Returns an ObservableString that contains the name or IP address of the
	* administration server
	*/
	
	public abstract ObservableString getServerIPAddress();
	
	/**
	 * Returns an ObservableString that contains the netmask for this Admin Server
	 */
	 
	public abstract ObservableString getServerNetmask();
	
	/**
	 * Returns an ObservableString, that contains the name of the group of Web Services Server
	 * that will be administered by this Admin Server
	 */
	 
	public abstract ObservableString getServerGroup();
	
}
