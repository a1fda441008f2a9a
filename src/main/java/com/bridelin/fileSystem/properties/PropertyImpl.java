package com.bridelin.fileSystem.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.util.WebdavUtil;

import java.util.HashSet;

/**
 * This class represents a property value.
 */
public abstract class PropertyImpl implements Property
{
    //---------------------------------------------------------------------------
    // public methods
    //---------------------------------------------------------------------------
    
    /**
     * Returns the name of the property.
     */
    public String getName()
    {
        return m_propDef.getPropertyName();
    }
    
    /**
     * Returns the namespace name of the property.
     */
    public String getNamespaceName()
    {
        return m_propDef.getPropertyNamespaceName();
    }
    
    /**
     * Returns the value of the property.
     */
	public abstract String getValue();
    
    /**
     * Returns text of property value encoded for XML
     */
    public String getValueForXML()
    {
        return WebdavUtil.getValueForXML(this);
    }
    
    /**
     * Returns the property definition object.
     */
    public PropertyDefinition getPropertyDefinition()
    {
        return m_propDef;
    }
    
    public String getValueLang()
    {
        // No language tag is reported unless a subclass overrides this.
        return null;
    }
    
    
    /** 
     * Is this Property readable outside the API. This is independent of the read 
     * permissions on an object which control outside API access. 
     */ 
    public boolean isReadableProperty() 
    { 
        return m_propDef.isReadableOutsideAPI(); 
    }
    
    /** 
     * Is this Property writeable outside the API. This is independent of the write 
     * permissions on an object which control outside API access. 
     */ 
    public boolean isWriteableProperty() 
    {
        return m_propDef.isWriteableOutsideAPI();
    } 

    public HashSet getPropertyValueNamespaces()
    {
        // Returns the held set itself, not a copy, so changes made by the caller are seen by this
        // property. It starts empty.
        return m_valueNamespaces;
    }
    
	public boolean isCustomProperty(){
		return m_propDef.isCustomProperty();
	}
    //---------------------------------------------------------------------------
    // protected methods
    //---------------------------------------------------------------------------
    
    protected static void checkWritePermissions(boolean p_checkPermissions, DirectoryEntry p_dirEnt, PropertyImpl p_prop)
        throws PropertyWriteException, EntryLockedException, StorageServerException, EntryConditionsException, 
        InvalidRequestException, EntryWriteException
    {
        // When p_checkPermissions is false, nothing is checked. Otherwise the entry check runs
        // first, so its exceptions take precedence. A property that is not writeable outside the
        // API is then refused with PropertyWriteException, even on a writeable entry.
        if (p_checkPermissions)
        {
            p_dirEnt.checkAllForWrite();
            if (!p_prop.isWriteableProperty())
            {
                throw new PropertyWriteException(p_prop, p_dirEnt.getContext());
            }
        }
    }
    
    protected PropertyImpl(PropertyDefinitionImpl p_propDef, Context p_context)
    {
        m_propDef = p_propDef;
        m_context = p_context;
    }
    
    protected PropertyDefinitionImpl m_propDef;
	protected HashSet m_valueNamespaces = new HashSet(0);
    protected Context m_context;
    
    //---------------------------------------------------------------------------
    // private methods
    //---------------------------------------------------------------------------
    
    private PropertyImpl()
    {
    }
    /**
     * Returns the file system entry which is associated with this property.
     */
	public abstract FileSystemEntry getFileSystemEntry();

    /**
     * Changes the value of the property.
     *
     * @param p_value the new value of the property
     * @param p_valueLang the language tag for the new value of the property (optional).
     * @param p_valueNamespaces a list of the XML namespaces used in p_value.  Each namespace is represented as a String.
     * @param p_checkPermissions boolean value determines whether permissions shall be checked.
     */
    public abstract void setPropertyValue(String p_value, String p_valueLang, HashSet p_valueNamespaces, 
        boolean p_checkPermissions) throws InvalidRequestException, StorageServerException, PropertyWriteException, EntryLockedException, EntryConditionsException, PropertyValueFormatException, EntryWriteException;
    
    /**
     * Changes the value of the property, checking permissions.
     *
     * @param p_value the new value of the property
     */
    public final void setPropertyValue(String p_value) throws StorageServerException, PropertyValueFormatException, PropertyWriteException, EntryLockedException, EntryWriteException
    {
        try
        {
            // Passes no language tag and no namespace set, and always checks permissions.
            // EntryConditionsException and InvalidRequestException are rethrown wrapped in
            // StorageServerException, so this overload declares fewer exceptions than the
            // four-argument form.
            setPropertyValue(p_value, null, null, true);
        }
        catch(EntryConditionsException l_ece)
        {
            throw new StorageServerException("PropertyImpl:72", l_ece, m_context);
        }
        catch(InvalidRequestException l_ire)
        {
            throw new StorageServerException("PropertyImpl:76", l_ire, m_context);
        }
    }
    
    
    public final void setPropertyValue(String p_value, boolean p_checkPermissions) throws StorageServerException, PropertyValueFormatException, PropertyWriteException, EntryLockedException, EntryWriteException
    {
        try
        {
            // Same wrapping as the one-argument form, but lets the caller skip the permission
            // check.
            setPropertyValue(p_value, null, null, p_checkPermissions);
        }
        catch(EntryConditionsException l_ece)
        {
            throw new StorageServerException("PropertyImpl:88", l_ece, m_context);
        }
        catch(InvalidRequestException l_ire)
        {
            throw new StorageServerException("PropertyImpl:92", l_ire, m_context);
        }
    }
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/PropertyImpl.java,v 42.21 2004/07/05 16:51:29 devuser2 Exp $");
}
