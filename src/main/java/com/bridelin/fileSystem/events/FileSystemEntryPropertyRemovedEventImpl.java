package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedEvent;

/**
 * The event generated when a FileSystem entry property is removed. 
 */
public class FileSystemEntryPropertyRemovedEventImpl
extends FileSystemAsynchronousEntryEventImpl
implements FileSystemEntryPropertyRemovedEvent
{
	/**
	 Where to store the name of the property that was removed
	 */
	private String m_propertyName;
	/**
	 Where the namespace name of the property that was removed is stored.
	 */
	private String m_propertyNamespace;
	
    /**
     * @param p_source the FileSystem entry whose property was removed
     * @param p_property the property that was removed
     */
	public FileSystemEntryPropertyRemovedEventImpl(FileSystemEntry p_source, PropertyID p_property)
    {
		super(p_source);
		// Name and namespace are copied out here, so the event keeps only the two strings and not
		// the PropertyID. A null p_property throws NullPointerException after the superclass has
		// been built.
		m_propertyName = p_property.getPropertyName();
		m_propertyNamespace = p_property.getNamespaceName();
    }
    
    /**
     * Returns the namespace of the deleted property.
     */
    public String getPropertyNamespace()
    {
        return m_propertyNamespace;
    }
    
    /**
     * Returns the name of deleted property.
     */
    public String getPropertyName()
    {
        return m_propertyName;
    }
   
    /**
     * RCS version info
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/events/FileSystemEntryPropertyRemovedEventImpl.java,v 42.1 2004/02/11 23:38:02 asmith Exp $");
    
}
