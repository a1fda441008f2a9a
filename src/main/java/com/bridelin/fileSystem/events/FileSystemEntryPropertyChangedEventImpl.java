package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryPropertyChangedEvent;

public class FileSystemEntryPropertyChangedEventImpl extends FileSystemAsynchronousEntryEventImpl 
	implements FileSystemEntryPropertyChangedEvent{


    /**
      * The local name of the property that was changed.
      */
    private String m_propertyName;

    /**
      * The namespace name of the property that was changed.
      */
    private String m_propertyNamespace;

    /**
      * The new value of the property
      */
    private String m_value;

    /**
     * Name and namespace are copied from p_property at construction, so p_property must be
     * non-null. Only the new value is kept; the previous value is not recorded.
     */
    public FileSystemEntryPropertyChangedEventImpl(FileSystemEntry p_source, PropertyID p_property, String p_value){
        super(p_source);
        m_propertyName = p_property.getPropertyName();
        m_propertyNamespace = p_property.getNamespaceName();
        m_value = p_value;
    }

	/**
	* Returns the namespace to which the changed property is associated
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
	* Returns the value of the property after it was set
	*/
	public String getPropertyValue(){
		return m_value;
	}

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/events/FileSystemEntryPropertyChangedEventImpl.java,v 42.1 2004/02/11 23:38:02 tkoe Exp $");
}
