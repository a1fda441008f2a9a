package com.bridelin.fileSystem.events;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemAsynchronousEvent;

/**
 * Entry details for an asynchronous event: virtual server, entry name, logging state, owner,
 * acting user and entry class.
 */
public interface FileSystemEntryEvent extends FileSystemAsynchronousEvent{

    /**
     * Returns the VirtualServer on which this event occurred.
     * @return a VirtualServer for this event's entry.
     */
    public VirtualServer getVirtualServer();

    /**
     * Returns the name of the entry for which this event occurred.
     */
    public String getFileSystemEntryName();
    
    /**
     * Returns whether access logging was enabled at the time that
     * this event occurred.
     */
    public boolean isAccessLogEnabled();    
    
	/**
	 * Returns the owner of the entry associated with the current event.
	 *
	 * @return A String representing the principalID of the owner of this directory entry.
	 */
	public String getOwnerPrincipalID();
 
	/**
	 * Returns the user who made the change to the entry associated with the current event.
	 *
	 * @return A String representing the principalID of the user who changed the file system
	 * entry 
	 */
	public String getEventUserPrincipalID();

	/**
	 * Returns the class of the entry which the event is about.
	 */
	public Class getFileSystemEntryClass();
}
