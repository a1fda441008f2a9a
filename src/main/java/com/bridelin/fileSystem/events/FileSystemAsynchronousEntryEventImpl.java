package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.storageServer.api.FileSystemAsynchronousEntryEvent;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

/**
 * Base for entry events. Name, virtual server, entry class, owner and acting user are all read
 * from the entry once, at construction; the getters then return those stored values.
 */
public abstract class FileSystemAsynchronousEntryEventImpl implements FileSystemAsynchronousEntryEvent{

    /**
     * The name of the Entry this event was associated with.
     */
    protected String m_entryName;
    
    /**
     * The VirtualServer on which this event occurred.
     */
    protected VirtualServer m_virtualServer;
    
    /**
     * The actual object instance associated with this event.
     */
    protected FileSystemEntry m_source;
    
    /**
     * The time at which this event occurred.
     */
    private Timestamp m_eventDate;

	/**
	 * The Class of the entry associated with this event.
	 */
	private Class m_sourceClass;
    
   /**
    * The principalID of the owner of the entry associated with this event,
    * retrieved when the event is created.
    */
	private String m_fileOwner;
	
   /**
    * The principalID of the context user operating on the entry associated 
    * with this event, retrieved when the event is created.
    */
	private String m_eventUser;

    /**
     * p_source must be non-null and must be a DirectoryEntry, because it is cast without a check
     * when the acting user is looked up.
     */
    public FileSystemAsynchronousEntryEventImpl(FileSystemEntry p_source){
        m_eventDate = ServletUtil.getGMT();
        m_source = p_source;
        m_entryName = p_source.getName();
        m_virtualServer = p_source.getVirtualServer();
        m_sourceClass = p_source.getClass();
        
        // A BridelinException here never fails construction. If the owner lookup throws, owner and
        // user both stay null. If only the user lookup throws, the owner is kept and the user
        // stays null.
        try
        {
        	m_fileOwner = p_source.getEntryOwnerPrincipalID();
			m_eventUser = ( (DirectoryEntry)p_source ).getContext().getContextUser().getPrincipalID();
        }
        catch(BridelinException l_xe)
        {
        	// The exception is logged only when event tracing is on; otherwise it is dropped
        	// silently.
        	if(XSSLog.m_bEventTrace)
        		XSSLog.logException(XSSLog.EVENT_TRACE,
					"FileSystemAsynchronousEntryEventImpl:63",
					l_xe);
        }
    }

    public Timestamp getEventDate(){
        return m_eventDate;
    }

    public VirtualServer getVirtualServer(){
        return m_virtualServer;
    }

    public String getFileSystemEntryName(){
        return m_entryName;
    }
    
    /**
     * Read from the source each time this is called, not stored at construction. It is true only
     * for a FileSystemFile whose logging is on.
     */
    public boolean isAccessLogEnabled()
    {
    	boolean l_accessLogEnabled = false;
		if(m_source instanceof FileSystemFile){
			l_accessLogEnabled = ((FileSystemFile)m_source).isLogging();
		}
		
		return l_accessLogEnabled;
    }

    public FileSystemEntry getSource(){
        return m_source;
    }
    
    public Class getFileSystemEntryClass(){
    	return m_sourceClass;
    }

    public String getOwnerPrincipalID(){
    	return m_fileOwner;
    }
    
    public String getEventUserPrincipalID(){
    	return m_eventUser;
    }
    
    /**
     * Two events are equal when they have the same concrete class, entry name and virtual server
     * name. Date, owner and user are ignored, so repeated events on one entry compare equal.
     */
    public boolean equals(Object p_obj){
        if (p_obj instanceof FileSystemAsynchronousEntryEventImpl
            && (p_obj.getClass().equals(this.getClass())) 
            && this.m_entryName.equals(((FileSystemAsynchronousEntryEventImpl)p_obj).m_entryName)
            && this.m_virtualServer.getName().equals(((FileSystemAsynchronousEntryEventImpl)p_obj).m_virtualServer.getName())){
            return true;
        }
        return false;
    }

    /**
     * Combines the concrete class with the stored entry name and virtual server name.
     */
    public int hashCode(){
        return this.getClass().hashCode() + this.m_entryName.hashCode() +  this.m_virtualServer.getName().hashCode();
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/events/FileSystemAsynchronousEntryEventImpl.java,v 42.0 2003/12/05 01:58:18 jdoe Exp $");
}
