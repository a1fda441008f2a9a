/*
 * Makes the events package ProgressListener available under this package, adding no methods.
 */
package com.bridelin.storageServer.api.installer;

public interface ProgressListener
	extends com.bridelin.storageServer.api.installer.events.ProgressListener
{
}
