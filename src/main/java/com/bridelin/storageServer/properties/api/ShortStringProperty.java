package com.bridelin.storageServer.properties.api;

/**
 * A property that contains an String, length is suitable for use with basic indexes
 */
public interface ShortStringProperty
	extends Property
{




}
