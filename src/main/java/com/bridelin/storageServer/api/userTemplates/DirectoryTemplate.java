package com.bridelin.storageServer.api.userTemplates;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.storageServer.userTemplates.sql.DirectoryTemplateSql;
import com.bridelin.util.XSSLog;

import java.util.Vector;

/**
 * A template directory configuration
 */
public class DirectoryTemplate
{

	//--- PUBLIC METHODS

	/**
	* Returns the name of the directory template.
	* @return Name of the directory template
	*/
	public String getName() 
	{
		return m_name; 
	}

	/**
	* Changes the name of the directory template and saves it.
	* @param p_name The new name for the directory template
	* @param p_context User's context information
	* @exception BridelinException
	*/
	public void setName(String p_name, Context p_context) throws BridelinException
	{
		// The name is changed in memory first, and save() writes the name, home flag and parent id
		// together.
		m_name = p_name;
		save(p_context);
	}
	
	/**
	* Returns whether this directory template is the "Home" directory template, which is the root directory for home users.
	* @return true if this template is for a home directory, false otherwise
	*/
	public boolean isHome() 
	{
		return m_isHome; 
	}

	/**
	* Checks if a subdirectory with the given name already exists in this user template
	* @param p_name The potential name of the new user template
	* @param p_requestContext the context of the Bridelin user making the request.
	* @exception BridelinException
	*/
	public boolean subDirAlreadyExists(String p_name, Context p_requestContext) throws BridelinException
	{
		DirectoryTemplate[] l_subDirectoryNames = getSubDirectoryTemplates(p_requestContext);
		for (int i = 0; i < l_subDirectoryNames.length; i++) {
			// Names are compared exactly and are case sensitive. The result is false when there
			// are no subdirectories.
			if (l_subDirectoryNames[i].getName().equals(p_name))
				return true;
		}
		return false;
	}
	
	/**
	* Returns the parent DirectoryTemplate of this template configuration, or null for a root template.
	* @return This template's parent
	*/
	public DirectoryTemplate getParent() 
	{
		return m_parent; 
	}

	/**
	 * Returns an array of all the ACL objects held by the template directory.
	 * @param p_requestContext the context of the Bridelin user making the request.
	 * @return an array of all the directory template's ACLs
	 * @exception BridelinException
	 */
	public PermissionsTemplate[] getPermissionsTemplates(Context p_requestContext) throws BridelinException
	{
		// The list is loaded from the database once and then cached. Adding and deleting keep the
		// cache in step, and it is never reloaded.
		if (m_aclCfgs == null)
		{
			m_aclCfgs = PermissionsTemplate.getPermissionsTemplatesForDirectoryTemplate(getID(), p_requestContext);	
		}

		return m_aclCfgs;
	}

	/**
	 * Add new TemplatePermissions object to this template directory config
	 * @param p_principalID an accessControlEntry's principalID
	 * @param p_read the principal's read access
	 * @param p_write the principal's write access
	 * @param p_delete the principal's delete access
	 * @param p_permission the principal's permission access
	 * @param p_childInheritRead the principal's child read inherit access
	 * @param p_childInheritWrite the principal's child write inherit access
	 * @param p_childInheritDelete the principal's child delete inherit access
	 * @param p_childInheritPermission the principal's child permission inherit access
	 * @param p_requestContext the context of the Bridelin user making the request.
	 * @exception BridelinException
	 */
	public void addPermissionsTemplate(String p_principalID, boolean	p_read, boolean p_write, boolean p_delete, boolean p_permission, boolean p_childInheritRead, boolean p_childInheritWrite, boolean p_childInheritDelete, boolean p_childInheritPermission, Context p_requestContext) throws BridelinException
	{
		JDBCConnection l_dbConn = null;

		try
		{
			// The cached list is loaded before the new row is inserted, so a first load cannot
			// also pick up the new row and list it twice.
			PermissionsTemplate[] l_oldPermissionsTemplates = getPermissionsTemplates(p_requestContext);

			l_dbConn = ((ContextImpl)p_requestContext).getBaseDBConnection();
			PermissionsTemplate l_newPermissionsTemplate = PermissionsTemplate.createInDB(l_dbConn, getID(), p_principalID, p_read, p_write, p_delete, p_permission, p_childInheritRead, p_childInheritWrite, p_childInheritDelete, p_childInheritPermission );

			PermissionsTemplate[] l_newPermissionsTemplates = new PermissionsTemplate[l_oldPermissionsTemplates.length + 1];

			System.arraycopy(l_oldPermissionsTemplates, 0, l_newPermissionsTemplates, 0,
					 l_oldPermissionsTemplates.length);
			l_newPermissionsTemplates[l_newPermissionsTemplates.length - 1]
			= l_newPermissionsTemplate;
			// The cache is replaced only after the insert succeeded, with the new entry last.
			m_aclCfgs = l_newPermissionsTemplates;

		}
		catch (InternalException l_ex) {
			// A failure is wrapped as StorageServerException, and the cache is not changed.
			throw new StorageServerException("DirectoryTemplate:183  error saving permission template to DB", l_ex, p_requestContext);
		}
	}

	/**
	 * Deletes an ACL template and removes from the template directory config.
	 * @param p_aclCfg the permissions template
	 * @param p_requestContext the context of the Bridelin user making the request.
	 * @exception BridelinException
	 */

	public void deletePermissionsTemplate(PermissionsTemplate p_aclCfg, Context p_requestContext) throws BridelinException 
	{

		JDBCConnection l_dbConn = null;
		
		// Check to make sure ACL template is non-null
	    	if (p_aclCfg == null) {
	    		throw new StorageServerException("DirectoryTemplate:189 ACL template passed in was null", p_requestContext);
	    	}
	
	 	try   
		{
			l_dbConn = ((ContextImpl)p_requestContext).getBaseDBConnection();
			// The row is deleted before the cache is touched, so a database failure leaves the
			// cache unchanged.
			PermissionsTemplate.deleteFromDB(l_dbConn, p_aclCfg);
			
			PermissionsTemplate[] l_newPermissionsTemplates = null;
	
			PermissionsTemplate[] l_oldPermissionsTemplates = getPermissionsTemplates(p_requestContext);
	
			int l_newSize = l_oldPermissionsTemplates.length;
			for (int i = 0 ; i < l_oldPermissionsTemplates.length ; i++) {
				if ((p_aclCfg.getPrincipalID()).equals(l_oldPermissionsTemplates[i].getPrincipalID())) l_newSize--;
			}
	
			// When no entry is left, the result is an empty array, never null.
			if (l_newSize > 0) {
				l_newPermissionsTemplates = new PermissionsTemplate[l_newSize];
	
				int l_counter = 0;
				for (int i = 0 ; i < l_oldPermissionsTemplates.length ; i++) {
					// Entries are matched by principal ID rather than by object identity, so every
					// cached entry for that principal is dropped.
					if ((p_aclCfg.getPrincipalID()).equals(l_oldPermissionsTemplates[i].getPrincipalID()) != true) {
						l_newPermissionsTemplates[l_counter] = l_oldPermissionsTemplates[i];
						l_counter++;
					}
				}
			} else {//create a 0-size array
				l_newPermissionsTemplates = new PermissionsTemplate[0];
			}
	
	    		m_aclCfgs = l_newPermissionsTemplates;
		}
	
		catch(InternalException l_ex) {   
			throw new StorageServerException("DirectoryTemplate.deletePermissionsTemplate():310 - Exception Occurred ",l_ex, p_requestContext);   
		}
	}

	/**
	 * Gets the ACL template for the given principal from this template directory config.
	 * @param p_principalID the principal's user ID
	 * @param p_requestContext the context of the Bridelin user making the request.
	 * @return the matching ACL template, or null if there is none
	 * @exception BridelinException
	 */
	public PermissionsTemplate getPermissionsTemplate(String p_principalID, Context p_requestContext) throws BridelinException 
	{
		PermissionsTemplate l_aclCfg = null;
		PermissionsTemplate[] l_aclCfgs = getPermissionsTemplates(p_requestContext);
		
		for (int i = 0; i < l_aclCfgs.length; i++) {
			
			// The first template for the principal is returned, or null when none exists.
			if (l_aclCfgs[i].getPrincipalID().equals(p_principalID)) {
				l_aclCfg = l_aclCfgs[i];
				break;
			}
		}
		return l_aclCfg;
	}

	/**
	 * Returns an array of the subdirectory templates contained in a directory template.
	 * @param p_requestContext the context of the Bridelin user making the request.
	 * @return an array with the subdirectory templates
	 */
	public DirectoryTemplate[] getSubDirectoryTemplates(Context p_requestContext) throws BridelinException
	{
		// Subdirectory templates are loaded once and cached. Each child is built with this
		// template as its parent.
		if (m_subDirectoryTemplates == null)
		{
			JDBCConnection l_dbConn = null;
			
			try 
			{
				l_dbConn = ((ContextImpl)p_requestContext).getBaseDBConnection();

			DirectoryTemplate l_topLevelDirectoryTemplate = null;
			JDBCResultSet l_stmtRset = null;
			DirectoryTemplateSql l_dirCfgSql = null;
			Vector l_dirCfgs = new Vector();
	
			try{
				l_dirCfgSql = (DirectoryTemplateSql)(l_dbConn.sqlClassLookup(m_className));
				l_stmtRset = l_dirCfgSql.getChildDirectoryTemplates(l_dbConn, getID());
		
				int l_id = -1;
				String l_name = null;
				String l_isHomeString = null;
				boolean l_isHome = false;
				int l_parentDirID = -1;
				DirectoryTemplate l_dirCfg = null;
				
				while ( l_stmtRset.next()) {
					
					l_id = l_stmtRset.getInt(1);
					l_name = l_stmtRset.getUTF8String(2);
					l_isHomeString = l_stmtRset.getString(3);
					if (l_isHomeString != null) {
						// Only the value "Y" in the flag column marks a home template.
						l_isHome = l_isHomeString.equals("Y");
					}
					l_parentDirID = l_stmtRset.getInt(4);
					
					l_dirCfg = new DirectoryTemplate(l_id, l_name, l_isHome, this );
					l_dirCfgs.add(l_dirCfg);
				}
			
				// The array has the exact size of the vector, so toArray fills it and returns it
				// typed.
				m_subDirectoryTemplates = new DirectoryTemplate[ l_dirCfgs.size() ];
				m_subDirectoryTemplates = (DirectoryTemplate[])l_dirCfgs.toArray(m_subDirectoryTemplates);
			}
			
			
			finally{if (l_stmtRset != null) l_stmtRset.close();}
			
			}
			catch (InternalException l_ex)
			{
				throw new StorageServerException("DirectoryTemplate:313",l_ex, p_requestContext);
			}
		}
		
		// The method always returns an array, never null, even when there are no children.
		if (m_subDirectoryTemplates == null)
			m_subDirectoryTemplates = new DirectoryTemplate[0];
			
		return m_subDirectoryTemplates;
	}

	/**
	 * Gets a subdirectory template by its name.
	 * @param p_subDirectoryTemplateName the name of the subdirectory template
	 * @param p_requestContext the context of the Bridelin user making the request.
	 * @return the directory template with the given name.
	 */
	public DirectoryTemplate getSubDirectoryTemplate(String p_subDirectoryTemplateName, Context p_requestContext) throws BridelinException
	{
		DirectoryTemplate l_subDirectoryTemplate = null;
		
		DirectoryTemplate[] l_subDirectoryTemplates = getSubDirectoryTemplates(p_requestContext);

		for (int i = 0; i < l_subDirectoryTemplates.length; i++) {
			
			// The first child with a matching name is returned, or null. Names are not unique, so
			// later matches are ignored.
			if (l_subDirectoryTemplates[i].getName().equals(p_subDirectoryTemplateName)) {
				l_subDirectoryTemplate = l_subDirectoryTemplates[i];
				break;
			}
		}
		return l_subDirectoryTemplate;
	}

	/**
	 * Adds a directory template within the current directory template, creating the directory template underneath the calling template.
	 * @param p_name The name of the new directory template
	 * @param p_requestContext The context of the Bridelin user making the request.
	 * @exception BridelinException
	 */
	public void addDirectoryTemplate(String p_name, Context p_requestContext) throws BridelinException
	{
		DirectoryTemplate l_newDirectoryTemplate = null;
		// Children are loaded before the new row is created, so a first load cannot also return
		// the new row and list it twice.
		DirectoryTemplate[] l_oldDirectoryTemplates = getSubDirectoryTemplates(p_requestContext);
		//create a new directory configuration in the database
		l_newDirectoryTemplate = createSubDirectoryTemplate(p_name, this, p_requestContext);
		//add it to the current set
		DirectoryTemplate[] l_newDirectoryTemplates = new DirectoryTemplate[l_oldDirectoryTemplates.length + 1];
		System.arraycopy(l_oldDirectoryTemplates, 0, l_newDirectoryTemplates, 0,
		l_oldDirectoryTemplates.length);
		l_newDirectoryTemplates[l_newDirectoryTemplates.length - 1] = l_newDirectoryTemplate;
		// The cache is replaced only after the database row was created, so a failure leaves it
		// unchanged.
		m_subDirectoryTemplates = l_newDirectoryTemplates;
	}

	/**
	 * Removes a directory template from this template. If it has any template sub directories, they will be deleted as well
	 * @param p_dirCfg The directory configuration to be removed
	 * @param p_requestContext The context of the Bridelin user making the request.
	 * @exception BridelinException
	 */
	public void deleteSubDirectoryTemplate(DirectoryTemplate p_dirCfg, Context p_requestContext) throws BridelinException
	{
		JDBCConnection l_dbConn = null;
		
		try
		{
			//delete the subdirectories
			DirectoryTemplate[] l_subDirectoryTemplates = p_dirCfg.getSubDirectoryTemplates(p_requestContext);
			int l_length = (l_subDirectoryTemplates == null) ? 0 : l_subDirectoryTemplates.length;

			for (int i = 0; i < l_subDirectoryTemplates.length; i++) {
				p_dirCfg.deleteSubDirectoryTemplate(l_subDirectoryTemplates[i], p_requestContext);
			}
			
			// Delete acl's as well
			PermissionsTemplate[] l_aclCfgs = p_dirCfg.getPermissionsTemplates(p_requestContext);
			for (int i = 0; i < l_aclCfgs.length; i++) {
				p_dirCfg.deletePermissionsTemplate(l_aclCfgs[i], p_requestContext);
			}
			
			//now, delete the current directory template from the database
			l_dbConn = ((ContextImpl)p_requestContext).getBaseDBConnection();
			// Here only this template's row is deleted, since its children and ACLs are already
			// gone.
			deleteFromDB(l_dbConn, p_dirCfg);
			
			DirectoryTemplate[] l_newDirectoryTemplates = null;
			DirectoryTemplate[] l_oldDirectoryTemplates = getSubDirectoryTemplates(p_requestContext);
			// With one child or none left, the cache becomes an empty array.
			int l_newSize = l_oldDirectoryTemplates.length - 1;
			
			if (l_newSize > 0) {
				l_newDirectoryTemplates = new DirectoryTemplate[l_newSize];
				int l_counter = 0;
				for (int i = 0 ; i < l_oldDirectoryTemplates.length ; i++) {
					// Children are matched by id, because template names are not unique and the
					// same name may occur on several levels.
					if ((p_dirCfg.getID()) != (l_oldDirectoryTemplates[i].getID())) {
						l_newDirectoryTemplates[l_counter] = l_oldDirectoryTemplates[i];
						l_counter++;
					}
				}
			} else { //create a 0-size array
				l_newDirectoryTemplates = new DirectoryTemplate[0];
			}
			
			m_subDirectoryTemplates = l_newDirectoryTemplates;
		}
		catch (InternalException l_ex)
		{
			throw new StorageServerException("DirectoryTemplate:444",l_ex, p_requestContext);
		}
	}	

	/**
	 * Creates a home directory and its subdirectories for the newly created/generated user.  Note that this operation
	 * creates the actual directories in the store based entirely on the corresponding directory template.  The directory's
	 * name, owner, subdirectories, all ACLs and various operating properties are created from the directory template paradigm.
	 *
	 * @param p_homeDirectoryVirtualServer the VirtualServer where the new home directory will reside
	 * @param p_newUser the new UserBase object used to fill in the configuration with user details
	 * @param p_homeDirName the name of this user's home directory to be created (s)he will own
	 * @param p_trash the name of the new user's trash directory
	 * @param p_requestContext the context of the Bridelin user making the request.
	 * @param p_parentDirFullPath the path to the parent of this directory to be created.  "/" or empty for creating the home root dir
	 * @exception BridelinException
	 */
	public void createForNewUser(VirtualServer p_homeDirectoryVirtualServer, UserBase p_newUser, String p_homeDirName,
															 String p_trash, Context p_requestContext, String p_parentDirFullPath)
		throws BridelinException
	{
		//if it's the root directory, create it as a top level directory and apply the template permissions
		FileSystemDirectory l_newDir = null;
		// A parent path of "/" or "" means the template is created as a top level directory. Only
		// the home template may be created this way.
		if (p_parentDirFullPath.equals("/") || p_parentDirFullPath.equals(""))
		{
			// A template that is not the home template cannot become a top level directory.
			if (!isHome())
			{
				throw new StorageServerException("DirectoryTemplate:499 -  It shouldn't be possible to create a TLD for a directory" +
					" template if the dir template is not the root one", p_requestContext);
			}
			String l_homeDirTldName = p_homeDirName;
			// Top level directory names always start with a slash. For example, "abc" becomes
			// "/abc".
			if (!l_homeDirTldName.startsWith("/"))
			{
				l_homeDirTldName = "/" + l_homeDirTldName;
			}
			l_newDir = createTopDirHome(l_homeDirTldName, p_homeDirectoryVirtualServer, p_newUser, p_requestContext);
		}
		//else create a sub dir and apply the template permissions
		else
		{
			// A home template below the root is named after the user's home directory, not after
			// the template, and it is the only subdirectory that gets a quota.
			if (isHome())
			{
				//when creating the home directory, we need to use the homeDirectory name
				l_newDir = createSubDir(p_parentDirFullPath,p_homeDirName, p_homeDirectoryVirtualServer, p_newUser, p_requestContext);
				long l_quotaMB = Parameters.getNewUserDirectoryQuotaMBytes();
				//set the quota
				if (l_quotaMB > 0) //not unlimited
				{

					// The multiplication is done in long arithmetic. For example, 5000 MB gives
					// 5,242,880,000 bytes, which is past the int range.
					long l_quotaBytes = l_quotaMB * 1024L * 1024L;
					l_newDir.setQuota(l_quotaBytes);
				}
			} else {
				l_newDir = createSubDir(p_parentDirFullPath, this.getName(), p_homeDirectoryVirtualServer,
																p_newUser, p_requestContext);
			}
		}

		// The trashcan path is the new directory's name followed by "/" and p_trash. For example,
		// "/abc" with "trash" gives "/abc/trash".
		if (isHome()) {
			//now let's set the trashcan as a prop on the new dir
			l_newDir.changeTrashcan(l_newDir.getName() + "/" + p_trash);
		}

		if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "DirectoryTemplate:524",
			"Template directory '" + getName() + "' created in '" + p_parentDirFullPath + "' for new user '" + p_newUser.getPrincipalID() + "'");
		//now let's make the subdirectories it contains
		DirectoryTemplate[] l_subDirs = getSubDirectoryTemplates(p_requestContext);
		// Recursion is depth first, and each child uses the directory just created as its parent
		// path, so a parent always exists before its children are made.
		for (int i=0; i < l_subDirs.length; i++)
		{
			l_subDirs[i].createForNewUser(p_homeDirectoryVirtualServer, p_newUser, p_homeDirName, p_trash,
																			p_requestContext, l_newDir.getName());
		}
	}

	//--- PROTECTED METHODS
	/**
	 * constructor called on existing rows in database
	 * @param p_id The configuration's id
	 * @param p_name The configuration's name
	 * @param p_isHome Whether the config is a "root" directory for home user
	 * @param p_parent The DirectoryTemplate instance of this config's parent
	 */
	protected DirectoryTemplate(int p_id, String p_name, boolean p_isHome, DirectoryTemplate p_parent)
	{
		// Only the row fields are set here. ACL templates and children are loaded the first time
		// they are asked for.
		m_id = p_id;
		m_name = p_name;
		m_isHome = p_isHome;
		m_parent = p_parent;
	}

	protected void save(Context p_requestContext) throws StorageServerException
	{	
		JDBCConnection l_dbConn = null;

		try {
			l_dbConn = ((ContextImpl)p_requestContext).getBaseDBConnection();
			// a root template has no parent and is stored with parent id -1
			int l_parentID = (getParent() != null) ? getParent().getID() : -1;
			updateDB(l_dbConn, getID(), getName(), isHome(), l_parentID);    
		}
        	catch(Exception l_ex) {
 			// Any failure is logged and then rethrown wrapped, so callers see only
 			// StorageServerException.
 			String l_msg = "DirectoryTemplate.save():515  - Exception Occurred ";
			XSSLog.logException(XSSLog.ERROR, l_msg, l_ex);
			throw new StorageServerException(l_msg,l_ex, p_requestContext);   
		}
	}

	/**
	 * creates a DirectoryTemplate object in the database using the parameters and a new dir cfg ID
	 */
	protected static DirectoryTemplate createInDB(JDBCConnection p_dbConn, String p_name, boolean p_isHome, DirectoryTemplate p_parent) throws InternalException
	{
			DirectoryTemplate l_dirCfg = null;

			// The id is taken from the sequence before the insert, so the returned object and the
			// database row share the same id.
			int l_id = SequenceGenerator.getNextval("xy_dir_cfg");
			DirectoryTemplateSql l_dirCfgSql = (DirectoryTemplateSql)(p_dbConn.sqlClassLookup(m_className));
			
			// A template with no parent is stored with parent id -1, the same way as in save().
			int l_parentID = (p_parent != null) ? p_parent.getID() : -1;
			
			l_dirCfgSql.create(p_dbConn, l_id, p_name, p_isHome, l_parentID);
			
			l_dirCfg = new DirectoryTemplate(l_id, p_name, p_isHome, p_parent);

			return l_dirCfg;
	}

	/** 
	 * Updates a DirectoryTemplate object in the database
	 */
	protected static void updateDB(JDBCConnection p_dbConn, int p_id, String p_name, boolean p_isHome, int p_parentDirID) throws InternalException
	{	
		DirectoryTemplateSql l_dirCfgSql = (DirectoryTemplateSql)(p_dbConn.sqlClassLookup(m_className));
		
		l_dirCfgSql.update(p_dbConn, p_id, p_name, p_isHome, p_parentDirID);
	
	}

	/**
	 * Returns the home (root) directory template with the given id, or null if none is found.
	 * The returned template has no parent.
	 */
	protected static DirectoryTemplate getNewUserTemplateRootDirConfig(JDBCConnection p_dbConn, int p_homeCfgID) throws InternalException
	{	
		DirectoryTemplate l_topLevelDirectoryTemplate = null;
		JDBCResultSet l_stmtRset = null;
		DirectoryTemplateSql l_dirCfgSql = null;
		
		try{
			l_dirCfgSql = (DirectoryTemplateSql)(p_dbConn.sqlClassLookup(m_className));
			l_stmtRset = l_dirCfgSql.getHomeDirectoryTemplate(p_dbConn, p_homeCfgID);
			int l_id = -1;
			String l_name = null;
			String l_isHomeString = null;
			boolean l_isHome = false;
			int l_parentDirID = -1;
			DirectoryTemplate l_dirCfg = null;
                	// Only the last returned row is kept. The result is null when no row matches,
                	// and it never has a parent.
                	while ( l_stmtRset.next()) {
					l_id = l_stmtRset.getInt(1);
					l_name = l_stmtRset.getUTF8String(2);
					l_isHomeString = l_stmtRset.getString(3);
					if (l_isHomeString != null) {
						l_isHome = l_isHomeString.equals("Y");
					}
					l_parentDirID = l_stmtRset.getInt(4);
					l_dirCfg = new DirectoryTemplate(l_id, l_name, l_isHome, null);
                	}
			l_topLevelDirectoryTemplate = l_dirCfg;
		}

		finally{
			if (l_stmtRset != null) {
				l_stmtRset.close();
			}
		}
		return l_topLevelDirectoryTemplate;
	}

	protected static void deleteFromDB(JDBCConnection p_dbConn, DirectoryTemplate p_dirCfg) throws InternalException 
	{
		DirectoryTemplateSql l_dirCfgSql = (DirectoryTemplateSql)(p_dbConn.sqlClassLookup(m_className));
		
		l_dirCfgSql.delete(p_dbConn, p_dirCfg.getID());
	
	}

	/**
	 * The id matches the database row, and it is -1 only before a row exists.
	 */
	protected int getID()
	{
		return m_id;
	}

	/**
	 *  Creates a subdirectory owned by the new user under the given parent path and applies the template permissions.
	 */
	private FileSystemDirectory createSubDir(String p_parentPath, String p_homeDirBaseName,
																																				VirtualServer p_homeDirectoryVirtualServer, UserBase p_newUser, Context p_requestContext) throws StorageServerException,DuplicateEntryException,BridelinException 	{

		// Root level homes are created by createTopDirHome, so a root parent path is rejected
		// here.
		if (p_parentPath.equals("/") || p_parentPath.equals("")) {
			throw new StorageServerException("DirectoryTemplate:761: this method only creates subdirectories, parent path is " + p_parentPath, p_requestContext);
		}

		//make sure remove the ending slash if there is one
		String l_parentPathFixed = p_parentPath;
		// Only one trailing slash is removed, so the join below puts a single slash between the
		// parts. For example, "/abc/" with "docs" gives "/abc/docs".
		if (p_parentPath.endsWith("/"))
		{
			l_parentPathFixed = p_parentPath.substring(0, p_parentPath.length() - 1);
		}
		FileSystemDirectory l_newDir = null;
		//check to see if the subdirectory already exists
		String l_fullPath = l_parentPathFixed + "/" + p_homeDirBaseName;
		FileSystemEntry l_existingSubDir = FileSystem.findEntry(p_homeDirectoryVirtualServer, l_fullPath, false, p_requestContext);
		// An existing entry at the path always stops creation, even though the overwrite flag is
		// set below.
		if (l_existingSubDir != null) {
			throw new DuplicateEntryException("DirectoryTemplate:575 - Directory with the name: "+l_fullPath+", already exists", p_requestContext);
		}

		String l_ownerPrincipalID = p_newUser.getPrincipalID();
		CreateDirectoryData l_subDirData = new CreateDirectoryData(p_homeDirectoryVirtualServer, l_parentPathFixed, p_homeDirBaseName, l_ownerPrincipalID);
		l_subDirData.setOverwriteFlag(true);
		l_newDir = FileSystem.createDirectory(l_subDirData, p_requestContext);
		// Ownership is set explicitly after the directory is created, before the template
		// permissions are applied.
		l_newDir.setOwner(l_ownerPrincipalID);

		//now setup final permissions on this directory
		setAclsToTemplates(l_newDir, p_requestContext);

		return(l_newDir);
	}

	/**
	 * Creates the new user's home as a top level directory with quotas and applies the template permissions.
	 */
	private FileSystemDirectory createTopDirHome(String p_homeDirName, VirtualServer p_homeDirectoryVirtualServer,
																							UserBase p_newUser, Context p_requestContext)
		throws StorageServerException,BridelinException	{

		FileSystemDirectory l_newDir = null;

		//make sure the root dir doesn't already exist
		FileSystemTopLevelDirectory l_existingTopLevelDir = FileSystem.findTopLevelDirectoryEntry(p_homeDirectoryVirtualServer, p_homeDirName, p_requestContext);
		// The check runs before anything is created, so a name already taken on this virtual
		// server fails with no side effects.
		if (l_existingTopLevelDir != null) {
			throw new DuplicateEntryException("DirectoryTemplate:809  Directory with the name: '"+p_homeDirName+"' on vserver '" + p_homeDirectoryVirtualServer.getName() + "' already exists", p_requestContext);
		}

		//lets create(configure) the top level home directory
		String l_docStoreName = Parameters.getNewUserDocumentStore();
		String l_ownerPrincipalID = p_newUser.getPrincipalID();
		//lets protect the quota
		boolean l_protectQuota = true;
		CreateTopLevelDirectoryData l_dirData = new CreateTopLevelDirectoryData(p_homeDirectoryVirtualServer, p_homeDirName, l_docStoreName, l_ownerPrincipalID);
		//this is the limit, not the actual bandwidth used yet
		long l_bandwidthBytes = Parameters.getNewUserBandwidthQuotaBytes();
		// The new user quota is given in MB and stored in bytes. For example, 100 MB gives
		// 104,857,600 bytes. The value is passed on here without a check for zero or below.
		long l_quotaBytes = Parameters.getNewUserDirectoryQuotaMBytes() * 1024L * 1024L;
	
		l_dirData.setBandwidthQuota(l_bandwidthBytes);
		l_dirData.setQuota(l_quotaBytes);
		l_dirData.setQuotaProtectedFlag(l_protectQuota);

		FileSystemTopLevelDirectory l_newTopLevelDir = FileSystem.createTopLevelDirectory(l_dirData, p_requestContext);
		//now configure it's file system dir
		boolean l_lockForUpdate = true;
		// The directory is fetched locked for update before its quota flag and ACLs are changed.
		l_newDir = l_newTopLevelDir.getFileSystemDirectory(l_lockForUpdate, p_requestContext);
		// The protected flag is set here on the directory as well as in the creation data above.
		l_newDir.changeQuotaProtectedFlag(l_protectQuota);

		//now setup final permissions on this directory
		setAclsToTemplates(l_newDir, p_requestContext);

		return(l_newDir);
	}

	
	// Utility function.  Applies the dir/file disk access from the db to the dir on disk
	private void setAclsToTemplates(FileSystemDirectory p_newDir, Context p_requestContext) throws BridelinException {
		
		DirectoryAccessControlEntry l_dirAccessControlEntry = null;
	
		PermissionsTemplate[] l_aclCfgs = getPermissionsTemplates(p_requestContext);
		
		for (int i = 0; i < l_aclCfgs.length; i++) {
			
			// applies the actual dir/file access from the db to the dir on disk
			l_dirAccessControlEntry = (DirectoryAccessControlEntry)p_newDir.getAccessControlEntry(l_aclCfgs[i].getPrincipalID());
			l_dirAccessControlEntry.setReadable(l_aclCfgs[i].getRead());
			l_dirAccessControlEntry.setWriteable(l_aclCfgs[i].getWrite());
			l_dirAccessControlEntry.setDeleteable(l_aclCfgs[i].getDelete());
			l_dirAccessControlEntry.setPermissionable(l_aclCfgs[i].getPermission());
			l_dirAccessControlEntry.setChildInheritReadable(l_aclCfgs[i].getChildInheritRead());
			l_dirAccessControlEntry.setChildInheritWriteable(l_aclCfgs[i].getChildInheritWrite());
			l_dirAccessControlEntry.setChildInheritDeleteable(l_aclCfgs[i].getChildInheritDelete());
			l_dirAccessControlEntry.setChildInheritPermissionable(l_aclCfgs[i].getChildInheritPermission());
		}
	}

	/**
	 * Creates and saves a new high level Template object from a name
	 * @return A newly created DirectoryTemplate object (which will be the root of a home set of directory templates)
	 */
	public static DirectoryTemplate createHomeDirectoryTemplate(String p_name, Context p_requestContext) throws BridelinException
	{
		DirectoryTemplate l_dirCfg = null;
		JDBCConnection l_dbConn = null;
		
		try {
			l_dbConn = ((ContextImpl)p_requestContext).getBaseDBConnection();
			l_dirCfg = createInDB(l_dbConn, p_name, true, null);
			//as default, the owner gets every permission except delete; authenticated users and all principals get none
			l_dirCfg.addPermissionsTemplate("OWNER@PUBLIC", true, true, false, true, true, true, true, true, p_requestContext);
			l_dirCfg.addPermissionsTemplate("AUTHENTICATED@PUBLIC", false, false, false, false, false, false, false, false, p_requestContext);
			l_dirCfg.addPermissionsTemplate("ALL_PRINCIPALS@PUBLIC", false, false, false, false, false, false, false, false, p_requestContext);
			
			return(l_dirCfg);
		}
		
		catch (InternalException l_ex)
		{
			throw new StorageServerException("DirectoryTemplate:681",l_ex, p_requestContext);
		}
	}

	/**
	 * Creates and saves a new lower level (sub)DirectoryTemplate object from a name
	 * @return A newly created DirectoryTemplate object
	 */
	public static DirectoryTemplate createSubDirectoryTemplate(String p_name, DirectoryTemplate p_parent, Context p_requestContext) throws BridelinException
	{
		DirectoryTemplate l_dirCfg = null;
		JDBCConnection l_dbConn = null;

		l_dbConn = ((ContextImpl)p_requestContext).getBaseDBConnection();
		try {
			l_dirCfg = createInDB(l_dbConn, p_name, false, p_parent);
		}
		catch (InternalException l_ex) {
			throw new StorageServerException("DirectoryTemplate:710",l_ex, p_requestContext);
		}
		//as default, full access for OWNER and no access for authenticated users and all principals
		l_dirCfg.addPermissionsTemplate("OWNER@PUBLIC", true, true, true, true, true, true, true, true, p_requestContext);
		l_dirCfg.addPermissionsTemplate("AUTHENTICATED@PUBLIC", false, false, false, false, false, false, false, false, p_requestContext);
		l_dirCfg.addPermissionsTemplate("ALL_PRINCIPALS@PUBLIC", false, false, false, false, false, false, false, false, p_requestContext);

		return(l_dirCfg);
		
	}


	//--- PRIVATE MEMBER VARIABLES

	//the id that matches the database row
	private int m_id = -1;
	//the name of the directory configuration.  This name is *not* unique.  For instance, subdirectories
	//may exist on several levels with the same name
	private String m_name = null;

	//keeps track of whether this directory configuration is the "Home" dir
	private boolean m_isHome = false;

	// Parent DirectoryTemplate for this Directory
	private DirectoryTemplate m_parent = null;

	//a list of the acls held in the config
	private PermissionsTemplate[] m_aclCfgs = null;

	//the array of sub DirectoryTemplate objects held in this one
	private DirectoryTemplate[] m_subDirectoryTemplates = null;

	/**
	 * This is the JDBC access class name for DirectoryTemplate objects
	 */
	private static String m_className = "com.bridelin.storageServer.api.userTemplates.DirectoryTemplate";

	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/userTemplates/DirectoryTemplate.java,v 42.8 2004/08/04 20:03:12 devuser Exp $");
	
}
