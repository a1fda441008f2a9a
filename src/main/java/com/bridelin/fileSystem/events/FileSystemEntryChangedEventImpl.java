package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryChangedEvent;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.util.XSSLog;

public class FileSystemEntryChangedEventImpl extends FileSystemAsynchronousEntryEventImpl implements FileSystemEntryChangedEvent{

    /**
     * -1 means the entry is not a file or its version could not be read.
     */
    private int m_version = -1;
    private long m_size;
    
    public FileSystemEntryChangedEventImpl(FileSystemEntry p_source){
    	super(p_source);
        // Only files carry versions. A failure is always logged and never thrown, so creating the
        // event cannot fail here.
        if (p_source instanceof FileSystemFile){
		    try{
		        m_version = ((FileSystemFile)p_source).getLatestFileVersion();
		    }catch(BridelinException l_xe){
		        // If we can't get the version it stays -1
		        // For an event this isn't something we'd want to throw an 
		        // exception for, so just log the error
		        XSSLog.log(XSSLog.EVENT_ERROR, 
		            "FileSystemEntryChangedEventImpl:10",
		            l_xe.toString());
		    }
		}
		
		// Read once at construction, for any entry type.
		m_size = p_source.getEntrySize();
    }


    /**
     * Returns the latest file version of the entry. If the entry is not a file,
     * or its version could not be read, then -1 will be returned.
     */
    public int getVersion(){
    	return m_version;
    }
    
    /**
     * Returns the size of this entry after it was changed.
     */
    public long getSize(){
    	return m_size;
    }


    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/events/FileSystemEntryChangedEventImpl.java,v 42.0 2003/12/05 01:58:18 jdoe Exp $");
}
