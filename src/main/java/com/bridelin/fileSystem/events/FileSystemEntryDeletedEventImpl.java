package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryDeletedEvent;

public class FileSystemEntryDeletedEventImpl extends FileSystemAsynchronousEntryEventImpl implements FileSystemEntryDeletedEvent{

	/**
	 * The name and virtual server of the deleted entry are passed in explicitly
	 * and replace the values taken from p_source.
	 * @param p_source The FileSystemEntry that was deleted
	 * @param p_virtualServer the virtual server of the deleted entry
	 * @param p_name the name of the deleted entry
	 */
    public FileSystemEntryDeletedEventImpl(FileSystemEntry p_source, VirtualServer p_virtualServer, String p_name){
        // The base constructor still reads name and server from p_source; both are then replaced
        // with the values passed in, and equals uses the replaced ones.
        super(p_source);
        m_entryName = p_name;
        m_virtualServer = p_virtualServer;
    }

    /**
     * Returns the same value as getFileSystemEntryName.
     */
    public String getName(){
    	return m_entryName;
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/events/FileSystemEntryDeletedEventImpl.java,v 42.0 2003/12/05 01:58:18 jdoe Exp $");
}
