package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryPropertyAddedEvent;

/**
 * This implementation is similar to the FileSystemEntryPropertyChangedEvent in that
 * it retains the property name and namespace, as well as the value of the property.
 */
public class FileSystemEntryPropertyAddedEventImpl extends FileSystemAsynchronousEntryEventImpl 
	implements FileSystemEntryPropertyAddedEvent{

    /**
      * The local name of the property that was added.
      */
    private String m_propertyName;

    /**
      * The namespace of the property that was added.
      */
    private String m_propertyNamespace;

    /**
      * The value of the property added
      */
    private String m_value;

    /**
     * Name and namespace are copied from p_property at construction, so p_property must be
     * non-null. The value is stored as given and may be null.
     */
    public FileSystemEntryPropertyAddedEventImpl(FileSystemEntry p_source, PropertyID p_property, String p_value){
        super(p_source);
        m_propertyName = p_property.getPropertyName();
        m_propertyNamespace = p_property.getNamespaceName();
        m_value = p_value;
    }

	/**
	 * Namespace of the added property; with getPropertyName it identifies the property.
	 */
	public String getPropertyNamespace(){
		return m_propertyNamespace;
	}

	/**
	* Returns the local name of the property
	*/
	public String getPropertyName(){
		return m_propertyName;
	}

	/**
	* Returns the value of the property after it was added
	*/
	public String getPropertyValue(){
		return m_value;
	}

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/events/FileSystemEntryPropertyAddedEventImpl.java,v 42.2 2004/05/08 04:50:34 mpoe Exp $");
}
