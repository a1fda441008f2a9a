package com.bridelin.security.api;

//name and value pair
public interface Property extends PropertyName {
	/**
	 * Value paired with the name and namespace inherited from PropertyName.
	 */
	public String getValue();
}
