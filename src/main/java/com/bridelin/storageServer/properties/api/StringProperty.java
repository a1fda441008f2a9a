package com.bridelin.storageServer.properties.api;

/**
 * A property that contains a String of any length
 */
public interface StringProperty
	extends Property
{
}
