package com.bridelin.storageServer.admin;

/**
 * This is an interface that is implemented by classes that want to be notified
 * when a parameter is changed.  
 */
public interface ParameterChangeWatcher {
	/** 
	 * Called when a parameter has been updated
	 *
	 * @param p_parameter the parameter that has been updated
	 * @param p_newValue the new value that has been set for the parameter
	 */
	public void parameterHasChanged(ParameterImpl p_parameter, String p_newValue);
}
