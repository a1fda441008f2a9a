package com.bridelin.security.api;

//use this to identify an attribute
public interface PropertyName {
	/**
	 * Name and namespace together identify an attribute; getMessageName returns a separate name.
	 */
	public String getName();
	public String getNamespaceName();
	public String getMessageName();
}
