package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryCopiedEvent;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.util.XSSLog;

public class FileSystemEntryCopiedEventImpl extends FileSystemAsynchronousEntryEventImpl implements FileSystemEntryCopiedEvent{

    private int m_version;
    private String m_targetPath;
    private String m_targetServer;
    private long m_size;

    public FileSystemEntryCopiedEventImpl(FileSystemEntry p_source, int p_version, String p_targetPath, String p_targetServer){
        super(p_source);
        m_version = p_version;
        m_targetPath = p_targetPath;
        m_targetServer = p_targetServer;
        // Stays 0 for non-files and when the version or size lookup fails.
        m_size = 0;
        
		if (p_source instanceof FileSystemFile){
		    try{
		    	// select the copied version on the file before reading its size
		        ((FileSystemFile)p_source).setFileVersionTarget(p_version);		        
		        m_size = ((FileSystemFile)p_source).getSizeOfFileVersion();		       
		    }catch(BridelinException l_xe){
		    	// There is no exception that can be thrown for events,
		    	// so the size stays 0 and the error is logged.
   		        XSSLog.log(XSSLog.EVENT_ERROR, 
		            "FileSystemEntryCopiedEventImpl:10",
		            l_xe.toString());
		    }
		}		
        
    }
    
    /**
     * Returns the size of the entry at the specified source version.
     */
    public long getSize(){
    	return m_size;
    }
    

    /**
     * Returns the file version specified on the copy.
     */
    public int getVersion(){
    	// Returned exactly as passed in, even if the size lookup failed.
    	return m_version;
    }

    /**
     * Returns the target server followed by the target path.
     */
    public String getTargetURL(){
        // Plain concatenation with no separator added: server "s1" and path "/docs/a.txt" give
        // "s1/docs/a.txt".
        return m_targetServer + m_targetPath;
    }

   /**
    * Returns the server part of the copy target.
    */
    
    public String getTargetServer(){
        return m_targetServer;
    }

   /**
    * Returns the path to the new entry that was created as a result of the copy.
    */
    public String getTargetPath(){
        return m_targetPath;
    }


    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/events/FileSystemEntryCopiedEventImpl.java,v 42.0 2003/12/05 01:58:18 jdoe Exp $");
}
