package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyChangedEventImpl;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.webdav.NoBridelinResource;
import com.bridelin.webdav.WebdavResource;

import java.util.HashSet;

/**
 * Abstract base class for all WebDAV properties.
 */
public abstract class WebdavPropertyImpl extends PropertyImpl
{

    /**
     * The resource the property resides on.
     */
    protected WebdavResource m_resource;

    /**
     * Set property. This method performs security checks and fires an event, as
     * well as calling the internal set method.
     * @param p_value object stored in this property
     * @param p_checkPermissions ignored; permissions are always checked
     */
    public final void setPropertyValue(String p_value,
                                       String p_valueLanguage,
                                       HashSet p_valueNamespaces,
                                       boolean p_checkPermissions)
        throws EntryLockedException, StorageServerException,
            PropertyWriteException, InvalidRequestException,
            EntryConditionsException, EntryWriteException
    {
        // always check permissions
        checkWritePermissions(true,
                              (DirectoryEntry) m_resource.getEntry(),
                              this);

        // internalSet may be overwriting an existing value, so get old value
        // for event, if not a "no resource" property
        String l_oldValue = null;
        // The old value must be read before the internal set, or it would already equal the new
        // value and suppress the event. For a NoBridelinResource it stays null, so any non-null new
        // value fires the event.
        if (!(m_resource instanceof NoBridelinResource))
            l_oldValue = getValue();

        // call abstract set
        internalSetPropertyValue(p_value, p_valueLanguage, p_valueNamespaces);

        // if necessary, throw the event
        throwPropChangeEvent(p_value, l_oldValue);
    }

    /**
     * Returns the resource this property resides on.
     * @return WebdavResource The WebdavResource.
     */
    public WebdavResource getWebdavResource()
    {
        return m_resource;
    }

    /**
     * Returns the filesystem entry this property resides on.
     * @return FileSystemEntry The <p>FileSystemEntry</p> the property resides
     *         on.
     */
    public FileSystemEntry getFileSystemEntry()
    {
        return m_resource.getEntry();
    }

    /**
     * Creates a WebdavPropertyImpl.
     * 
     * @param p_propDef property's definition
     * @param p_resource resource the property will be associated with
     */
    protected WebdavPropertyImpl(PropertyDefinitionImpl p_propDef,
                                 WebdavResource p_resource)
    {
        // A null resource throws NullPointerException here, before m_resource is assigned.
        super(p_propDef, p_resource.getContext());
        m_resource = p_resource;
    }

    /**
     * Internal set method, called by <p>setPropertyValue</p> before throwing
     * the change event. <b>Default implementation immediately throws
     * PropertyWriteException.</b> Override to allow setting.
     * @param p_object object to set in this property
     */
    protected void internalSetPropertyValue(String p_object,
                                            String p_valueLanguage,
                                            HashSet p_valueNamespaces)
        throws EntryLockedException, StorageServerException,
            PropertyWriteException, InvalidRequestException,
            EntryConditionsException
    {
        // Subclasses that do not override this are read-only. setPropertyValue then fails here
        // after the permission check, and no event fires.
        throw new PropertyWriteException(this,
                                         m_resource.getEntry().getContext());
    }

    /**
     * If the new value doesn't equal the old value, sets a property-changed
     * event on the resource.
     * @param p_newValue value being set
     * @param p_oldValue previous value
     */
    private void throwPropChangeEvent(String p_newValue, String p_oldValue)
    {
        // A null new value throws NullPointerException here, after internalSetPropertyValue has
        // already stored it. A null old value always fires the event. Old "1" with new "1" fires
        // nothing.
        if (!p_newValue.equals(p_oldValue))
        {
            // Assumes the resource's entry is a DirectoryEntry and its context a ContextImpl;
            // otherwise a ClassCastException follows the completed set.
            DirectoryEntry l_entry = (DirectoryEntry) m_resource.getEntry();
            ContextImpl l_context = (ContextImpl) l_entry.getContext();
            FileSystemEntryPropertyChangedEventImpl l_event = new FileSystemEntryPropertyChangedEventImpl(l_entry, m_propDef.getPropertyID(), p_newValue);
            // The event is queued on the entry's context rather than dispatched here; the second
            // argument is always true.
            l_context.addEvent(l_event, true);
        }
    }

    /**
     * Registered with ClassVersionCache at class load; the field is kept only for that side
     * effect.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/WebdavPropertyImpl.java,v 1.4 2004/06/15 21:28:51 cvsuser Exp $");
}
