package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.DeadPropertyDefinition;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyCache;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.UnsupportedPropertyDefinition;
import com.bridelin.fileSystem.properties.UnsupportedPropertyException;
import com.bridelin.fileSystem.properties.XmlDeadProperty;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.AccessControlEntryImpl;
import com.bridelin.storageServer.permissions.DirectoryAccessControlEntryImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.BooleanArrayProperty;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.DuplicatePropertyDefinitionException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyInvalidException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.ShortStringProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.util.XSSLog;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Base for file system entries. It holds the per-principal access control entries and the
 * non-versioned property cache, and adds the versioned property cache through
 * getVersionedProperties().
 */
public abstract class DirectoryEntry implements FileSystemEntry
{
    protected VirtualServer m_virtualServer;
    protected ContextImpl m_context;
    protected String m_type;
	/**
	 * Keyed by Integer internal principal ID. It stays null until populateAccessControlEntry runs
	 * on first access.
	 */
	public Hashtable m_accessControlEntry;

    /**
     *  This cache stores properties that are not versioned.
     */
	protected PropertyCache m_nonVersionedProperties = new PropertyCache( this,-1 );
    
    /**
        Moves the directory entry to the parent <code>p_toParent</code> under the name <code>p_toName</code>.
        After the move, the children cache of the original parent directory is cleared.

        @param p_toParent the path of the parent directory to be moved to 
        @param p_toName the name of the file to change to
        @param p_overwrite a flag that indicates that if an existing file is at the location that this entry is being 
        moved, it will be overwritten.
        @exception DuplicateEntryException if a file with that name already exists in the parent directory and
        <code>p_overwrite</code> is <code>false</code>
        @exception MoveCopyToSubdirectoryException if a directory entry is being moved to a subdirectory of itself
     */
    public void move(String p_toParent, String p_toName, boolean p_overwrite) throws StorageServerException,DuplicateEntryException,EntryLockedException,
        EntryPermissionDeniedException,MoveCopyToSubdirectoryException,EntryConditionsException,RecursiveDeleteException,QuotaExceededException,
        RecursiveMoveException,NoSuchParentDirectoryException,InvalidEntryNameException,InvalidRequestException,VersionException,PropertyInvalidException,InvalidTrashCanException
    {
		// remember the old path so the old parent's directory cache can be flushed after the move
		String l_oldPath = this.getName();


		// This must run after the old path is captured, because the move changes what getName()
		// returns.
		moveNode(p_toParent,p_toName,p_overwrite,false,true);



		//****update old parent**********************************************************************************************************************
		String l_oldParentPath = FileSystemUtil.getParentFullName(l_oldPath);	
		// The old parent is looked up only after the move succeeds, by the path saved before
		// moveNode. Its cached child list is cleared so it no longer lists this entry. If moveNode
		// throws, this step never runs and the old parent's cache is left as it was.
		DirectoryEntry l_oldParentDirEntry = DirectoryEntry.find( m_virtualServer,l_oldParentPath,false,m_context );
		((Directory)l_oldParentDirEntry).clearDirectoryEntryChildrenCache();



        // By this point getName() returns the new path, so the log pairs the saved old path with
        // the new one.
        if ( XSSLog.m_bFileSysEntryTrace )XSSLog.log( 17,  "DirectoryEntry:438", "Moved node " + l_oldPath +" to " + this.getName() );
    }

    /**
        Returns the AccessControlEntry object for the given principal ID.  If no entry exists yet
        for the principal, an empty one is created and cached.
        @param p_principalID the principalID the <code>ACE</code> is for.
        @return the <code>AccessControlEntry</code> object for the given principal.
        @exception EntryPermissionDeniedException if the user does not have permission to
        read the directory entry's <code>AccessControlEntry</code>.
        @exception StorageServerException if there was a database i/o exception or file IO exception encountered
        @exception InvalidRequestException if an invalid parameter value was specified
    **/
    public AccessControlEntry getAccessControlEntry(String p_principalID) throws EntryPermissionDeniedException,StorageServerException,InvalidRequestException
    {
        // The permission check comes before the lookup, so a caller without permission never
        // causes an empty entry to be created and cached.
        if(!m_context.isEntryPermissionable(this))
        {
            throw new EntryPermissionException(getVirtualServer(),getName(),m_context);
        }
        else return findPrincipalAccessControlEntry(p_principalID);
    }

    /**
        This method will delete the <code>AccessControlEntry</code> object for the given
        principal ID.  For some built-in principals the entry is not deleted but reset
        to deny all permissions.
        @param p_principalID the id of the principal to be deleted.
        @exception EntryPermissionDeniedException if the user does not have permission to
        read the directory entry's <code>AccessControlEntry</code>.
        @exception InvalidRequestException if an invalid parameter value was specified
        @exception StorageServerException if there was a database i/o exception or file IO exception encountered
    **/
    public void deleteAccessControlEntry(String p_principalID) throws EntryPermissionDeniedException,StorageServerException,InvalidRequestException
	{
	    // Going through getAccessControlEntry applies the permission check before anything is
	    // reset or deleted. If no entry exists yet, this creates and caches an empty one, which is
	    // then deleted or reset.
	    AccessControlEntry l_ace = getAccessControlEntry(p_principalID);
	    try
	    {
		    switch ( PrincipalIDCache.getInternalPrincipalID( getDocstoreName(),p_principalID,m_context ) )
			{
			case 1:
			case 3:
			// Internal principal IDs 1, 3 and 4 are never removed. Their entry is kept and every
			// permission is set to FALSE, so the principal stays listed with all access denied.
			case 4: ((AccessControlEntry)l_ace).setAccessControlEntry(Boolean.FALSE,Boolean.FALSE,Boolean.FALSE,Boolean.FALSE);
												  break;
			// Every other principal's entry is deleted outright. The cast assumes
			// findPrincipalAccessControlEntry only ever hands back AccessControlEntryImpl
			// instances.
			default:((AccessControlEntryImpl)l_ace).delete();
					break;
			}
		}
		catch(InternalException p_ie)
		{
		    throw new StorageServerException("DirectoryEntry:510",p_ie,m_context);
		}
		catch(BridelinException p_xe)
		{
            // Declared exception types are rethrown unchanged so callers can still tell them
            // apart. Any other BridelinException is wrapped in a StorageServerException.
            if(p_xe instanceof StorageServerException)
                throw (StorageServerException) p_xe;
            else
            if(p_xe instanceof EntryPermissionDeniedException)
                throw (EntryPermissionDeniedException) p_xe;
            else
            if(p_xe instanceof InvalidRequestException)
                throw (InvalidRequestException) p_xe;
            else
                throw new StorageServerException("DirectoryEntry:519",p_xe,m_context);
		}
	}

    /**
	 *  Returns the cached entry for the principal, creating an empty one if none exists.
	 *  No permission check is done.
	 */
    public AccessControlEntry findPrincipalAccessControlEntry(String p_principalID) throws StorageServerException,InvalidRequestException
	{
        // The entries are loaded once, on first use, and reused from then on.
        if (m_accessControlEntry== null) populateAccessControlEntry();
		try
		{
			int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID( getDocstoreName(),p_principalID,m_context );
			Integer l_int = new Integer(l_internalPrincipalID);
			AccessControlEntry l_return = (AccessControlEntry)m_accessControlEntry.get( l_int );
			if (l_return == null)
			{
				// A type of "D" gets the directory form with eight flags. Any other type gets the
				// plain form with four flags. This must stay in step with the array type chosen in
				// findAllPrincipalAccessControlEntry.
				if (m_type.equals("D")) //if this is a directory
					l_return = new DirectoryAccessControlEntryImpl(this,l_internalPrincipalID,false,false,false,false,false,false,false,false);
				else
					l_return = new AccessControlEntryImpl(this,l_internalPrincipalID,false,false,false,false);

				// The new all-false entry is cached under the same Integer key. Later calls return
				// this same object, and findAllPrincipalAccessControlEntry includes it even though
				// it was never stored.
				m_accessControlEntry.put( l_int, l_return );
			}
			return l_return;
		}
		catch (InternalException l_ie )
		{
			throw new StorageServerException( "DirectoryEntry:90", l_ie,m_context );
		}

	}


    /**
      Returns the Access Control Entries for all users and groups defined on this item.
      @exception EntryPermissionException if the entry's permissions may not be read
      @see #getAccessControlEntry
      @see AccessControlEntry
    **/
	public AccessControlEntry[] getPrincipalAccessControlEntries() throws BridelinException
	{
		// Same check as getAccessControlEntry. Without permission this throws rather than
		// returning an empty array.
		if ( !m_context.isEntryPermissionable( this ) )
            throw new EntryPermissionException(getVirtualServer(),this.getName(),m_context);
		else return findAllPrincipalAccessControlEntry();
	}


    /**
	 *  Returns all cached access control entries of this item without a permission check.
	 */
	public AccessControlEntry[] findAllPrincipalAccessControlEntry() throws StorageServerException,InvalidRequestException
	{
        if (m_accessControlEntry==null) populateAccessControlEntry();

        // The size is read before enumerating, and nothing in this method adds to the table in
        // between, so every slot is filled. An empty table gives a zero-length array.
        int l_returnSize = m_accessControlEntry.size();
		AccessControlEntry[] l_return;
		// The array's runtime element type follows m_type. For a "D" entry, storing an element
		// that is not a DirectoryAccessControlEntryImpl would fail, and the cast below fails
		// first.
		if (m_type.equals("D"))
			l_return = new DirectoryAccessControlEntryImpl[l_returnSize];
		else
			l_return = new AccessControlEntryImpl[l_returnSize];

		Enumeration l_enum = m_accessControlEntry.elements();

		int i = 0;
		while (l_enum.hasMoreElements())
		{
			if (m_type.equals("D"))
				l_return[i] = (DirectoryAccessControlEntryImpl)l_enum.nextElement();
			else
				l_return[i] = (AccessControlEntryImpl)l_enum.nextElement();

			i++;
		}
		return l_return;
    }

    /**
        Returns all defined properties associated with this entry.
    **/
    public Property[] getProperties() throws StorageServerException
    {
        // Permission filtering is on here: only properties readable outside the API are returned.
        return internalGetProperties(false);
    }


    /**
        @param p_returnNonReadOutsideAPI Return all properties, including thoses not readable from outside the API.
    **/
    public Property[] internalGetProperties(boolean p_returnNonReadOutsideAPI) throws StorageServerException            
    {
        // Both property caches are read only after this call.
        optimizationToLoadTwoPropertyCaches();

        Property[] l_nonVersionedProps = m_nonVersionedProperties.getProperties(p_returnNonReadOutsideAPI);        
        Property[] l_versionedProps = getVersionedProperties().getProperties(p_returnNonReadOutsideAPI);
        
        // When one side is empty, the other array is returned as it is, with no copy.
        if ( l_nonVersionedProps.length==0){
            return l_versionedProps;
        }
        
        if (l_versionedProps.length==0){
            return l_nonVersionedProps;
        }
        
        // Non-versioned properties come first, then versioned ones. For example, 2 non-versioned
        // and 3 versioned give a length of 5, with the versioned properties at indexes 2 to 4.
        Property[] l_return = new Property[ l_nonVersionedProps.length + l_versionedProps.length ];
        System.arraycopy( l_nonVersionedProps, 0,l_return,0,l_nonVersionedProps.length);
        System.arraycopy( l_versionedProps, 0,l_return,l_nonVersionedProps.length,l_versionedProps.length);
        
        return l_return;
    }

    public java.util.HashSet getPropertyNamespaces() throws StorageServerException
    {
        HashSet l_return = m_nonVersionedProperties.getNamespacesUsed();
        // The result is the union of the namespaces used by both caches. Duplicates collapse
        // because it is a set.
        l_return.addAll( getVersionedProperties().getNamespacesUsed() );     
        return l_return;
    }

    public Property findExistingProperty(String p_namespaceName,String p_name) throws StorageServerException, UnsupportedPropertyException
    {
        try
        {
            Namespace l_namespace = Namespace.find(p_namespaceName);
            // An unknown namespace means no property can exist, so null is returned without
            // creating the namespace.
            if ( l_namespace == null ) return null;

            // Permission filtering is always on for this lookup.
            return findProperty(new PropertyID(l_namespace,p_name),true);
        }
        catch(InternalException l_ie)
        {
            throw new StorageServerException("DirectoryEnty:774",l_ie,m_context);
        }
    }

    /**
        @exception StorageServerException if a problem with the API occured.
    **/
    public Property findProperty(PropertyID p_propID, boolean p_checkPermissions) throws StorageServerException, UnsupportedPropertyException
    {
        // Unsupported IDs are rejected before any property cache is loaded.
        PropertyDefinitionImpl l_unnsupported = UnsupportedPropertyDefinition.find(p_propID);

        if ( l_unnsupported != null ) 
        {
            throw new UnsupportedPropertyException(p_propID,m_context);
        }
        optimizationToLoadTwoPropertyCaches();
        
        // The versioned cache is searched first. If both caches hold the same PropertyID, the
        // versioned property wins and the non-versioned one is never returned here.
        Property l_return = getVersionedProperties().find(p_propID);
        //look in non-versioned properties if not found in versioned collection.
        if (l_return == null)
        {
            l_return = m_nonVersionedProperties.find(p_propID);
        }
        
        if (l_return!=null )
        {
            if ( p_checkPermissions  )
            {
                // With permission checks on, a property not readable outside the API is reported
                // as null, exactly as if it did not exist.
                if ( l_return.getPropertyDefinition().isReadableOutsideAPI() )
                    return l_return;
                else return null;
            }
            else return l_return;
        }
        else return null;
    }

    public Property getProperty(PropertyDefinition p_propDef, boolean p_checkPermissions) throws StorageServerException
    {
        // An unreadable entry and a null definition both give null, just like a missing property.
        if ( p_checkPermissions && !m_context.isEntryReadable(this) )
        {
            return null;
        }

        if ( p_propDef == null ) 
        {
            return null;
        }
        try
        {
            // Callers of this method see an unsupported property as a StorageServerException, not
            // as UnsupportedPropertyException.
            return findProperty( ((PropertyDefinitionImpl)p_propDef).getPropertyID(),p_checkPermissions );
        }
        catch(UnsupportedPropertyException l_upe)
        {
            throw new StorageServerException("DirectoryEntry:905",l_upe,m_context);
        }
    }



    /**
        Returns all Properties that belong to this entry.
        @return An array of all properties defined on this node.
        
    */
    public Property[] getProperties(boolean p_checkPermissions) throws StorageServerException
    {
        if ( p_checkPermissions && !m_context.isEntryReadable(this) )
        {
            // An unreadable entry gives an empty array, which looks the same as an entry with no
            // properties.
            return new Property[0]; //return an empty array if permissions are violated.
        }
        
        // The flag is inverted. With checks on, only properties readable outside the API are
        // returned. With checks off, all properties are returned.
        return internalGetProperties(!p_checkPermissions);        
    }
    
    /**
        Sets a new Property for this entry.
        @param p_namespace The namespace of the property to be created.
        @param p_name The name of the property unique within its namespace. 
        @param p_value The new String value of the property. 
    */
    public void addNewProperty(String p_namespace, String p_name, String p_value)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        try
        {
            // Names are trimmed, so " ns " and "ns" refer to the same namespace. A null namespace
            // or name throws NullPointerException here.
            Namespace l_ns = Namespace.find( p_namespace.trim() );

            if ( l_ns == null )
            {
                // A missing namespace is created before the property is added. It stays created
                // even if adding the property then fails.
                l_ns = Namespace.create( p_namespace.trim() );
            }
        
            PropertyID l_propID = new PropertyID( l_ns, p_name.trim() );
        
            // The value is added as datatype 1, with no language, no extra namespaces, and
            // permission checks on.
            addProperty( l_propID,1,p_value,null,null,true );            
        }
        catch(InternalException l_ie)
        {
            throw new StorageServerException("DirectoryEntry:794", m_context );
        }
    }

    /**
        Sets a new Property for this entry.
        @param p_value The new String value of the property. 
    */
    public Property addProperty(PropertyID p_propID,int p_datatype,String p_value,String p_xmlLang,HashSet p_extraNamespaces,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        if ( p_propID == null ) 
        {
            throw new InvalidRequestException("DirectoryEntry:89 - no property id",m_context);
        }
        
        // These checks run in order: null ID, then unsupported, then live-name clash. All of them
        // run before any definition is looked up or created.
        if ( UnsupportedPropertyDefinition.find(p_propID) != null )
        {
            throw new UnsupportedPropertyException(p_propID,m_context);
        }
        
        // An ID that already names a live property cannot be added as a dead property, so it is
        // reported as a duplicate.
        if ( PropertyDefinitionImpl.getLivePropertyDefinition(p_propID) != null )
        {
            throw new DuplicatePropertyException(m_context);            
        }
        
        // a string value that needs extra namespaces is stored with datatype 0
        int l_datatype = p_datatype;
        if ( l_datatype == 1 && p_extraNamespaces != null && p_extraNamespaces.size() != 0 )
        {
            l_datatype = 0;
        }
        
        try
        {
            DeadPropertyDefinition l_deadPropDef = DeadPropertyDefinition.findDeadDefinition(p_propID,m_context);
            // An existing dead definition is reused as it is. In that case l_datatype is ignored,
            // and the stored definition's datatype applies.
            if ( l_deadPropDef == null )
            {
                l_deadPropDef = DeadPropertyDefinition.createPropertyDefinition(
                    p_propID.getNamespaceName(),p_propID.getPropertyName(),l_datatype,true,true,true,true,m_context);
            }
            
            return addProperty(l_deadPropDef,p_value,p_xmlLang,p_extraNamespaces,p_checkPermissions);
        }
        catch(InternalException l_ie)
        {
            throw new StorageServerException("PropertyStore:114",l_ie,m_context);
        }
        catch(DuplicatePropertyDefinitionException l_dde)
        {
            // A clash while creating the definition is reported to the caller as a duplicate
            // property.
            throw new DuplicatePropertyException("PropertyStore:118",m_context);
        }
        
    }        
        
    public Property addProperty(PropertyDefinition p_propDef, String p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        // Only dead definitions can be added. Any other definition is reported as a duplicate, not
        // as a bad argument.
        if ( ! (p_propDef instanceof DeadPropertyDefinition) ) 
            throw new DuplicatePropertyException("DirectoryEntry:1010",m_context);
    
        return addProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions);
    }
        
    public Property addProperty(DeadPropertyDefinition p_propDef, String p_value,String p_valueLang,HashSet p_extraNamespaces,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        // All add paths end here with the final argument true.
        return internalAddProperty(p_propDef,p_value,p_valueLang,p_extraNamespaces,p_checkPermissions,true);
    }  
        
    /**
     * The typed adders cast without checking. A definition that is not a DeadPropertyDefinition
     * throws ClassCastException here, unlike addProperty(PropertyDefinition, ...), which throws
     * DuplicatePropertyException. The result cast assumes the definition's datatype matches the
     * property type requested.
     */
    public StringProperty addStringProperty(PropertyDefinition p_propDef, String p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (StringProperty)internalAddProperty((DeadPropertyDefinition)p_propDef, p_value,null,null,p_checkPermissions,true);
    }


    public StringArrayProperty addStringArrayProperty(PropertyDefinition p_propDef, String[] p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (StringArrayProperty)internalAddProperty((DeadPropertyDefinition)p_propDef, p_value,null,null,p_checkPermissions,true);
    }


    public ShortStringProperty addShortStringProperty(PropertyDefinition p_propDef, String p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (ShortStringProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions,true);
    }

    public ShortStringArrayProperty addShortStringArrayProperty(PropertyDefinition p_propDef, String[] p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (ShortStringArrayProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions,true);
    }
        
    public LongProperty addLongProperty(PropertyDefinition p_propDef, Long p_value,boolean p_checkPermissions) 
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (LongProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions,true);
    }

    public LongArrayProperty addLongArrayProperty(PropertyDefinition p_propDef, Long[] p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (LongArrayProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions,true);
    }
        
    public BooleanProperty addBooleanProperty(PropertyDefinition p_propDef, Boolean p_value,boolean p_checkPermissions) 
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (BooleanProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions,true);
    }
        
    public BooleanArrayProperty addBooleanArrayProperty(PropertyDefinition p_propDef, Boolean[] p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (BooleanArrayProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions,true);
    }

    public TimestampProperty addTimestampProperty(PropertyDefinition p_propDef, Timestamp p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (TimestampProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions,true);
    }
        
    public TimestampArrayProperty addTimestampArrayProperty(PropertyDefinition p_propDef, Timestamp[] p_value,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        return (TimestampArrayProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,null,null,p_checkPermissions,true);
    }
        
    public XmlDeadProperty addXmlProperty(PropertyDefinition p_propDef, String p_value,
        String p_xmlLang, HashSet p_extraNamespaces,boolean p_checkPermissions)
        throws EntryLockedException,EntryWriteException,EntryConditionsException,
        StorageServerException,UnsupportedPropertyException,
        PropertyInvalidException,InvalidRequestException,DuplicatePropertyException,
        PropertyWriteException,EntryPermissionDeniedException,PropertyValueFormatException
    {
        // This is the only typed adder that passes a language and extra namespaces through.
        return (XmlDeadProperty)internalAddProperty((DeadPropertyDefinition)p_propDef,p_value,p_xmlLang,p_extraNamespaces,p_checkPermissions,true);
    }
}
