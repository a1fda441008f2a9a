package com.bridelin.storageServer.admin;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.SMBShare;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.ModificationCollisionException;
import com.bridelin.storageServer.api.ParameterValueUnchangedException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.storageServer.smb.SMBBridelinServer;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ChangePropertiesEntryAction;
import com.bridelin.util.api.RecursiveDirectoryTraversal;
import com.bridelin.util.api.ServletUtil;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.HttpJspPage;

/****
*	This class has the code to handle administration requests.
******/

public class AdminReqHandler
{

	/**
	 * These class names are written into the global parameters by setLdapUserImpl.
	 */
	private static String DIRSVC_PRINCIPALMANAGER="com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager";
	private static String DIRSVC_SESSIONMANAGER="com.bridelin.storageServer.api.directoryService.DirectoryServiceSessionManager";

	/**
	 * This holds the success message of the last completed request on this handler instance. It
	 * starts out empty.
	 */
	private String m_returnMsg = "";

	private static RecursiveDirectoryTraversal.EntryAction SET_VERSIONING_TRUE = new RecursiveDirectoryTraversal.EntryAction()
    {
        // The entry is cast to FileSystemFile, so this action must only be given file entries.
        public void performAction(FileSystemEntry p_entry)
            throws BridelinException
        {
            ((FileSystemFile) p_entry).setFileRevisionable(true);
        }
    };
    private static RecursiveDirectoryTraversal.EntryAction SET_VERSIONING_FALSE = new RecursiveDirectoryTraversal.EntryAction()
    {
        public void performAction(FileSystemEntry p_entry)
            throws BridelinException
        {
            ((FileSystemFile) p_entry).setFileRevisionable(false);
        }
    };

    private static RecursiveDirectoryTraversal.EntryAction SET_ACCESS_LOGGING_TRUE = new RecursiveDirectoryTraversal.EntryAction()
    {
        // The entry is cast to FileSystemFile, so this action must only be given file entries.
        public void performAction(FileSystemEntry p_entry)
            throws BridelinException
        {
            //Force access logging on.
            ((FileSystemFile) p_entry).setFileLogging(true);
        }
    };
    private static RecursiveDirectoryTraversal.EntryAction SET_ACCESS_LOGGING_FALSE = new RecursiveDirectoryTraversal.EntryAction()
    {
        public void performAction(FileSystemEntry p_entry)
            throws BridelinException
        {
            //Turn off access logging.
            ((FileSystemFile) p_entry).setFileLogging(false);
        }
    };

 

	
	/** used to modify a SMB share */
	public void modifySMBShare(HttpServletRequest p_req, Context p_context)
		throws StorageServerException, AdminInputException
		{
		String l_shareName = ServletUtil.getStringParameter(p_req, "name", "");
		String l_vsName = ServletUtil.getStringParameter(p_req, "vserver", "");		
		String l_dirName = ServletUtil.getStringParameter(p_req, "dirname", "");
		String l_comment = ServletUtil.getStringParameter(p_req, "comment", "");
		
		if (l_shareName.length() == 0 || l_vsName.length() == 0 || l_dirName.length() == 0)
		    {
		    // The message is chosen in a fixed order, share name first, then directory, then
		    // virtual server, even though the condition tests the virtual server before the
		    // directory. With all three empty, the user sees SMB_NEED_SHARENAME.
		    throw new AdminInputException("AdminReqHandler:2639", ((l_shareName.length() == 0) ?
		    "SMB_NEED_SHARENAME" : (l_dirName.length() == 0) ? "SMB_NEED_DIR" : "SMB_NEED_VS"), p_context);
	    	}
		
		
		//validate the virtual server name.
		VirtualServer l_vs = VirtualServer.find(l_vsName);
		// The lookup result must also carry exactly the requested name. A match under any other
		// name is rejected as SMB_NO_VS.
		if(l_vs == null || l_vs.getName().equals(l_vsName) == false)
			{
			throw new AdminInputException("AdminReqHandler:2644", "SMB_NO_VS", p_context);
			}
			
			
		//make sure the name for the new directory in the server is properly formatted.
		if (l_dirName.startsWith("/") == false) l_dirName = "/"+l_dirName;
		// Paths are normalised to a leading slash and no trailing slash, so "docs/" becomes
		// "/docs". This is the form both the lookup and the stored share use.
		if(l_dirName.endsWith("/") == true) l_dirName = l_dirName.substring(0, l_dirName.length()-1);
		
		//verify that the directory that this share points to exists
		FileSystemEntry l_fs=null;
		try{l_fs = FileSystem.findEntry(l_vs, l_dirName, false, p_context);}
		catch(BridelinException l_xe)
			{ throw new StorageServerException("AdminReqHandler:2502", l_xe, p_context);}
		if(l_fs == null)
			{
			throw new AdminInputException("AdminReqHandler:2616", "SMB_NO_DIR", p_context);
			}
			
		// create the new share.
		try
			{
			SMBShare l_share = SMBShare.findShare(p_context, l_shareName, l_vs);
			// A modify deletes any share with this name on this virtual server and adds it again.
			// When no share exists yet, this simply creates it.
			if(l_share != null)		//then delete the original one
				{
				l_share.delete(p_context);
				}
			SMBShare.addShare(p_context, l_shareName, l_vs, l_dirName, l_comment);
			}
		catch(BridelinException l_xe)
			{ throw new StorageServerException("AdminReqHandler:2504", l_xe, p_context);}
		
		// The commit comes before the SMB server restart. If the commit fails, the exception skips
		// the restart, the success message and the log entry.
		try{p_context.commitContext();}
		catch(BridelinException l_xe)
			{ throw new StorageServerException("AdminReqHandler:2438", l_xe, p_context);}
			
		SMBBridelinServer.getInstance().restart();
		// m_returnMsg is set only when every step above has succeeded. A failed call leaves the
		// previous message in place.
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "SMB_MODIFY_SHARE_SUCCESS_FORMAT", l_shareName);
		if (XSSLog.m_bAdminTrace)
		    {
	        // The trace entry records the requester's remote address alongside the message.
	        XSSLog.log(35, "AdminReqHandler:2412", m_returnMsg, "By "+((ServletRequest) p_req).getRemoteAddr());
		    }
		}
	
	public void modifySMBParams(HttpServletRequest p_req, HttpJspPage p_servlet, Context p_context)
	    throws StorageServerException, AdminInputException
	    {
	    // The generic server-group parameters are applied first. The bind-address reset below then
	    // overrides whatever they set.
	    modifySGParameters(p_req, p_servlet, p_context);
	    
	    //for resetting the bind address values.
	    String l_serverGroupName = ServletUtil.getStringParameter(p_req,
	        "name", "default");
	    
	    ServerGroup l_sg = null;
	    // A StorageServerException from the lookup is rethrown as is, and any other
	    // BridelinException is wrapped.
	    try{l_sg = ServerGroup.find(l_serverGroupName, p_context);}
	    catch(BridelinException l_xe) { throw (l_xe instanceof StorageServerException) ?
	    	(StorageServerException) l_xe : new StorageServerException("AdminReqHandler:1405", l_xe, p_context);}
    	
    	
	    String l_usedefault = ServletUtil.getStringParameter(p_req,
	        "usedefault", "");
	    // Only the exact value "true" resets the bind address, which it does by storing an empty
	    // value.
	    if (l_usedefault.equals("true"))
	    	{
		    try{
		    	Parameter l_bindAddressParm = l_sg.getServerGroupParameter(114);
		    	l_bindAddressParm.setParameterValue("", p_context);
			   }
	    	catch(BridelinException l_xe) { throw new StorageServerException("AdminReqHandler:3071", l_xe, p_context); }
	    	}
	    }



	
	
	/**
	 * Both compute methods only queue actions on this single traversal. Nothing is written until
	 * traverse() runs, so the queuing calls must come first.
	 */
	private void overrideInitialDefaultSettings(HttpServletRequest p_req, FileSystemDirectory p_dir, Context p_context)
        throws BridelinException
        {
        RecursiveDirectoryTraversal l_traversal = new RecursiveDirectoryTraversal(p_dir, true, 0, 1);
        computeDefaultVersioning(l_traversal, p_req, (DirectoryEntry) p_dir, p_context);
        computeDefaultAccessLogging(l_traversal, p_req, (DirectoryEntry) p_dir, p_context);
        l_traversal.traverse();
        }
    

    
    
    
    private static void computeDefaultVersioning(RecursiveDirectoryTraversal p_propsTraversal,
        HttpServletRequest p_req,
        DirectoryEntry p_dir,
        Context p_context)
        throws BridelinException
        {
        Hashtable l_defaultVersioningParamToPropValueMap = new Hashtable();
        l_defaultVersioningParamToPropValueMap.put("ON", "true");
        l_defaultVersioningParamToPropValueMap.put("OFF", "false");

        String l_defaultVersioningParamValue = null;
        boolean l_defaultVersioningChange = false;

        Hashtable l_defaultVersioningWriteableParamToPropValueMap = new Hashtable();
        l_defaultVersioningWriteableParamToPropValueMap.put("Y", "true");
        l_defaultVersioningWriteableParamToPropValueMap.put("N", "false");
        
        String l_defaultVersioningWriteableParamValue = null;
        boolean l_defaultVersioningWriteableChange = false;

        boolean l_force = true;
        try
            {
            
            try
                {
                // The form's fallback is derived from the property default. A default of "true"
                // gives "ON", and anything else gives "OFF".
                l_defaultVersioningParamValue = ServletUtil.computeParameterValue(p_req, p_dir, "forcedversioning", 
                    ("true".equals(PropertyInfos.DEFAULT_VERSIONING.getDefaultValue()) ? "ON" : "OFF"),
                    l_defaultVersioningParamToPropValueMap,
                    PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_VERSIONING.getPropertyName(),
                    l_force);
                    l_defaultVersioningChange = true;
                }
            catch(ParameterValueUnchangedException l_ignore)
                {
                // An unchanged value is not an error. It only means nothing is queued for this
                // property.
                l_defaultVersioningChange = false;
                }
		
            try
                {
                l_defaultVersioningWriteableParamValue = ServletUtil.computeParameterValue(p_req, p_dir, "forcedversioningwriteable", 
                    ("true".equals(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getDefaultValue()) ? "Y" : "N"),
                    l_defaultVersioningWriteableParamToPropValueMap,
                    PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName(),
                    l_force);
                l_defaultVersioningWriteableChange = true;
                }
            catch(ParameterValueUnchangedException l_ignore)
                {
                l_defaultVersioningWriteableChange = false;
                }

            }
        catch(ModificationCollisionException l_mce) 
            {
            // A concurrent change to the directory's properties is reported to the user as an
            // input error, not a storage failure.
            throw new AdminInputException("AdminReqHandler:3430", "FAILURE_DUE_TO_CONCURRENT_MODIFICATION", p_context);
            }

        ChangePropertiesEntryAction l_directoryEntryAction = null;
        // A change to either property sets both flags, so both blocks below run. They share the
        // one action created here, which stays null when neither property changed.
        if (l_defaultVersioningChange == true || l_defaultVersioningWriteableChange == true)
            {
            l_defaultVersioningChange = true;
            l_defaultVersioningWriteableChange = true;
            l_directoryEntryAction = new ChangePropertiesEntryAction();
            p_propsTraversal.addEntryAction(l_directoryEntryAction, 0);
            }

        if (l_defaultVersioningChange == true)
            {
            String l_defaultVersioningPropValue = (String)l_defaultVersioningParamToPropValueMap.get(l_defaultVersioningParamValue);
            // A value equal to the property default is removed rather than stored, so only
            // non-default values are stored explicitly. For example, with a default of "false",
            // choosing OFF maps to "false" and deletes the property.
            if (l_defaultVersioningPropValue.equals(PropertyInfos.DEFAULT_VERSIONING.getDefaultValue()))
                {
                l_directoryEntryAction.deleteProperty(PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(), 
                    PropertyInfos.DEFAULT_VERSIONING.getPropertyName()); 
                }
            else
                {
                l_directoryEntryAction.setProperty(PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(), 
                    PropertyInfos.DEFAULT_VERSIONING.getPropertyName(), l_defaultVersioningPropValue);
                }

            boolean l_on = l_defaultVersioningPropValue.equals("true");

            // Besides the directory property, every file reached by the traversal has its
            // revisionable flag set to the new value.
            p_propsTraversal.addEntryAction(l_on ? SET_VERSIONING_TRUE : SET_VERSIONING_FALSE, 
             1);
            }

        if (l_defaultVersioningWriteableChange == true)
            {
            String l_defaultVersioningWriteablePropValue =
                (String)l_defaultVersioningWriteableParamToPropValueMap.get(l_defaultVersioningWriteableParamValue);
            
            if (l_defaultVersioningWriteablePropValue.equals(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getDefaultValue()))
                {
                l_directoryEntryAction.deleteProperty(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(), 
                    PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName());
                }
            else
                {
                l_directoryEntryAction.setProperty(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName(), l_defaultVersioningWriteablePropValue);
                }
            }
        }
    




    private static void computeDefaultAccessLogging(RecursiveDirectoryTraversal p_propsTraversal,
        HttpServletRequest p_req,
        DirectoryEntry p_dir,
        Context p_context)
        throws BridelinException
        {
        /*
        This method validates the default access logging properties and then queues set operations
        for the children if needed.
        */
        
        
        Hashtable l_defaultAccessLoggingParamToPropValueMap = new Hashtable();
        l_defaultAccessLoggingParamToPropValueMap.put("ON", "true");
        l_defaultAccessLoggingParamToPropValueMap.put("OFF", "false");

        String l_defaultAccessLoggingParamValue = null;
        boolean l_defaultAccessLoggingChange = false;

        Hashtable l_defaultAccessLoggingWriteableParamToPropValueMap = new Hashtable();
        l_defaultAccessLoggingWriteableParamToPropValueMap.put("Y", "true");
        l_defaultAccessLoggingWriteableParamToPropValueMap.put("N", "false");
        
        String l_defaultAccessLoggingWriteableParamValue = null;
        boolean l_defaultAccessLoggingWriteableChange = false;

        boolean l_force = true;
        try
            {
            
            try
                {
                // The form's fallback is derived from the property default. A default of "true"
                // gives "ON", and anything else gives "OFF".
                l_defaultAccessLoggingParamValue = ServletUtil.computeParameterValue(p_req, p_dir, "forcedaccesslogging", 
                    ("true".equals(PropertyInfos.DEFAULT_ACCESS_LOGGING.getDefaultValue()) ? "ON" : "OFF"),
                    l_defaultAccessLoggingParamToPropValueMap,
                    PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName(),
                    l_force);
                    l_defaultAccessLoggingChange = true;
                }
            catch(ParameterValueUnchangedException l_ignore)
                {
                l_defaultAccessLoggingChange = false;
                }



            try
                {
                
                l_defaultAccessLoggingWriteableParamValue = ServletUtil.computeParameterValue(p_req, p_dir, "forcedaccessloggingwriteable", 
                    ("true".equals(PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getDefaultValue()) ? "Y" : "N"),
                    l_defaultAccessLoggingWriteableParamToPropValueMap,
                    PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName(),
                    l_force);
                l_defaultAccessLoggingWriteableChange = true;
                }
            catch(ParameterValueUnchangedException l_ignore)
                {
                l_defaultAccessLoggingWriteableChange = false;
                }

            }
        catch(ModificationCollisionException l_mce) 
            {
            throw new AdminInputException("AdminReqHandler:3534","FAILURE_DUE_TO_CONCURRENT_MODIFICATION", p_context);
            }

        ChangePropertiesEntryAction l_directoryEntryAction = null;
        // A change to either property sets both flags, so both blocks below run. They share the
        // one action created here, which stays null when neither property changed.
        if (l_defaultAccessLoggingChange == true || l_defaultAccessLoggingWriteableChange == true)
            {
            l_defaultAccessLoggingChange = true;
            l_defaultAccessLoggingWriteableChange = true;
            l_directoryEntryAction = new ChangePropertiesEntryAction();
            p_propsTraversal.addEntryAction(l_directoryEntryAction, 0);
            }

        if (l_defaultAccessLoggingChange == true)
            {
            String l_defaultAccessLoggingPropValue = (String)l_defaultAccessLoggingParamToPropValueMap.get(l_defaultAccessLoggingParamValue);
            // A value equal to the property default is removed rather than stored, so only
            // non-default values are stored explicitly. For example, with a default of "false",
            // choosing OFF maps to "false" and deletes the property.
            if (l_defaultAccessLoggingPropValue.equals(PropertyInfos.DEFAULT_ACCESS_LOGGING.getDefaultValue()))
                {
                l_directoryEntryAction.deleteProperty(PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName(), 
                    PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName()); 
                }
            else
                {
                l_directoryEntryAction.setProperty(PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName(), 
                    PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName(), l_defaultAccessLoggingPropValue);
                }

            boolean l_on = l_defaultAccessLoggingPropValue.equals("true");

            // Besides the directory property, every file reached by the traversal has its logging
            // flag set to the new value.
            p_propsTraversal.addEntryAction(l_on ? SET_ACCESS_LOGGING_TRUE : SET_ACCESS_LOGGING_FALSE, 
             1);
            }

        if (l_defaultAccessLoggingWriteableChange == true)
            {
            String l_defaultAccessLoggingWriteablePropValue =
                (String)l_defaultAccessLoggingWriteableParamToPropValueMap.get(l_defaultAccessLoggingWriteableParamValue);
            
            if (l_defaultAccessLoggingWriteablePropValue.equals(PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getDefaultValue()))
                {
                l_directoryEntryAction.deleteProperty(PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(), 
                    PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName());
                }
            else
                {
                l_directoryEntryAction.setProperty(PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName(), l_defaultAccessLoggingWriteablePropValue);
                }
            }
        }
    








	
	 //Set the storage filter of the document store.
	 //  1. if the class name is not empty, try to instantiate this class.
	 //  	  a. If it can't be instantiated, throw an AdminInputException
	 //        containing the name of the class.
	 //  	  b. else set the filter to the new instance.
	 //  2. Else clear the filter.
	 private void setDocStoreStorageFilter( DocumentStore p_docstore,  String p_newStorageFilterClassName, Context  p_context )
	     throws BridelinException
	 	{
	 	//get current filter name
	 	StorageFilter l_docstoreFilter = p_docstore.getStorageFilter();
	 	String l_filterName = "";
	 	if (l_docstoreFilter != null) l_filterName = l_docstoreFilter.getClass().getName();
	 	
	 	//only act when the filter class changes
	 	if (!p_newStorageFilterClassName.equals(l_filterName))
	 	    {
	 	    // The permission check applies only when the filter would actually change.
	 	    if (!p_docstore.canSetStorageFilter(p_context))
		 		{
		 		throw new AdminInputException("AdminReqHandler:1620","DOCUMENTSTORE_CANT_SET_STORAGEFILTER_NOT_EMPTY", p_context);
		 		}
		 	Class l_filterClass= null;
		 	StorageFilter l_newFilter = null;
	 	    if ( ! p_newStorageFilterClassName.equals("") )
	 	        {
	 	        try
	 	        	{	         
	 	        	// The class must be loadable and have a usable no-argument constructor, and
	 	        	// its instance must be a StorageFilter. Any failure, including the cast,
	 	        	// becomes an input error naming the class.
	 	        	l_filterClass = Class.forName(p_newStorageFilterClassName);
	 	        	l_newFilter = (StorageFilter)l_filterClass.newInstance();
	 	        	}
	 	        catch (Exception l_e)
	 	        	{                      
	 	        	throw new AdminInputException("AdminReqHandler:1615", "DOCUMENTSTORE_CANT_SET_STORAGEFILTER_NOT_VALID",
	 	        	    new String[]{p_newStorageFilterClassName}, p_context);       
	 	        	}     
	 	        }	    
	 	    // For an empty class name l_newFilter stays null, which clears the filter.
	 	    p_docstore.setStorageFilter(l_newFilter, p_context);
	 	    }
	   }


	/**
	 * Writes, for every server group, the comma-separated names of the document stores it manages,
	 * adding or removing p_docStore according to that group's checkbox. At least one group must be
	 * checked.
	 */
	private void setDocStoreManagement(DocumentStore p_docStore, HttpServletRequest p_req,
                                       Context p_context) throws BridelinException
	    {
	    // Look up each server group if the check box for that server group has
	    // been checked. If yes, then set this instance to be managed by that group.
        ServerGroup[] l_serverGroups = ServerGroup.getAllServerGroups(p_context);
        boolean l_isAtLeastOneChecked = false; // Has one server group ever been checked?
        for (int i = 0; i < l_serverGroups.length; ++i) {
            String l_paramName = "SG_" + ServletUtil.string2HttpSafe(l_serverGroups[i].getName());
            // An unchecked checkbox is not submitted at all, so a missing parameter defaults to
            // "off". Only the exact value "on" counts as checked.
            String l_managesDocStore = ServletUtil.getStringParameter(p_req, l_paramName, "off");
            boolean l_bIsManager = (l_managesDocStore.equals("on"));

            if (l_bIsManager)
                l_isAtLeastOneChecked = true;

            /*
            For easy comparison, convert the List of DocumentStores into a Set so we can
            add or remove it appropriately.

            A set is a Collection that cannot contain duplicate elements.
            */
            DocumentStore[] l_docstores = ((ServerGroupImpl)l_serverGroups[i]).getManagedDocumentStores(p_context);
            HashSet l_docStoreSet = new HashSet(Arrays.asList(l_docstores));

            // If user said this instance should be managed by this groups, it
            // means we need to add a reference to this DocumentStore.
            // Else, user is taking away the association, we need to remove it.
            if (l_bIsManager)
                l_docStoreSet.add(p_docStore);
            else
                l_docStoreSet.remove(p_docStore);

            // The set is iterated as a HashSet, so the order of names in the list is not fixed. An
            // empty set yields "".
            String l_docStoreNameString = "";
            for (Iterator l_iter = l_docStoreSet.iterator(); l_iter.hasNext();)
                {
                DocumentStore l_docStore = (DocumentStore)l_iter.next();
                String l_docStoreName = l_docStore.getName();
                if (!l_docStoreNameString.equals(""))
                    l_docStoreNameString = l_docStoreNameString + ",";
                l_docStoreNameString = l_docStoreNameString + l_docStoreName;
                }
            Parameter l_param = l_serverGroups[i].getServerGroupParameter(63);
            l_param.setParameterValue(l_docStoreNameString, p_context);
            if (XSSLog.m_bAdminTrace)
                {
                XSSLog.log(35, "AdminReqHandler:2415 setDocStoreManagement to "+l_docStoreNameString,
                    "By "+((ServletRequest) p_req).getRemoteAddr());                
                }
            }
        // There must be at least one server group that manages the DocumentStore.
        // If no check box was found to be checked, then abort.
        if (!l_isAtLeastOneChecked)
            throw new AdminInputException("AdminReqHandler:2726", "DOCUMENTSTORE_AT_LEAST_ONE_SERVER_GROUP", p_context);
	    }


    public static void setLdapUserImpl(Context app_ctx) throws BridelinException
        {
        PrincipalManagerBase principalManager = InstanceManager.getPrincipalManagerBaseInstance();
        
        // The two class parameters are rewritten only when the current principal manager is not
        // already a directory-service one.
        if (!(principalManager instanceof DirectoryServicePrincipalManager))
            {
            Parameter userClass      =  Parameters.getGlobalParameter(66);
            userClass.setParameterValue(DIRSVC_PRINCIPALMANAGER, app_ctx);

            Parameter sessionClass =  Parameters.getGlobalParameter(21);
            sessionClass.setParameterValue(DIRSVC_SESSIONMANAGER, app_ctx);
            }

        // The session table is cleared on every call, whether or not the parameters above were
        // changed.
        clearSessionTable(app_ctx);
        }

	}
