package com.bridelin.storageServer.api.userTemplates;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.userTemplates.sql.NewUserTemplateSql;
import com.bridelin.util.XSSLog;

import java.util.Vector;

/**
 * Template used for new users.  Each template holds a root directory
 * template describing the layout of a user's home directory, along with
 * its permissions templates, a trash name and a default flag.
 *
 */
public class NewUserTemplate {

	public String getName() { return m_name; }

	/**
	 * Set the name for this NewUserTemplate
	 * 
	 * @param p_name The name to set the NewUserTempate's name to
	 * @param p_context Context for security
	 */
	public void setName(String p_name, Context p_context)
		throws BridelinException
	{
		// Each setter changes the field before save, so a failed save still leaves the new value
		// in memory.
		m_name = p_name;
		save(p_context);
	}

	public String getDescription() { return m_desc; }

	public void setDescription(String p_desc, Context p_context)
		throws BridelinException
	{
		m_desc = p_desc;
		save(p_context);
	}

	/**
	 * Whether this template is the system wide default.
	 * 
	 */
	public boolean isDefault() { return m_isDefault; }

	public void setDefaultFlag(boolean p_isDefault, Context p_context)
		throws BridelinException
	{ 
		// Only when turning the flag on for a template that is not already the default. Turning it
		// off leaves no default, and getDefaultTemplate then falls back.
		if (p_isDefault && !m_isDefault) {
			// Clear the default flag on all cached templates before setting this one
			NewUserTemplate l_all[] = getNewUserTemplates(p_context);;
			for ( int i=0; i<l_all.length; i++ ) {
				l_all[i].m_isDefault = false;
			}
		}
		m_isDefault = p_isDefault;
		// Writes only this template's default flag, not its other fields.
		setDefaultInDB(m_isDefault, this, p_context);
	}

	/**
	 * Gets the root of the DirectoryTemplate representing the structure
	 * of this users home directory.
	 * 
	 */
	public DirectoryTemplate getHomeDirectoryTemplate() {
		return m_homeDirectoryTemplate;
	}

	/**
	 * Get all the NewUserTemplate objects.
	 * 
	 * @param p_context Context for security checks
	 */
	public static NewUserTemplate[] getNewUserTemplates(Context p_context)
		throws BridelinException
	{		
		// The static cache is loaded from the database only once. After that, create and delete
		// keep it current. An empty table is cached as a zero-length array.
		if (m_NewUserTemplates == null) {
			JDBCConnection l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();
			JDBCResultSet l_stmtRset = null; 
			NewUserTemplateSql l_NewUserTemplateSql = null;
			Vector l_NewUserTemplatesVect = new Vector();

			try {
				try {
					l_NewUserTemplateSql = (NewUserTemplateSql) l_dbConn.sqlClassLookup(m_className);
					l_stmtRset = l_NewUserTemplateSql.getNewUserTemplates(l_dbConn);

					NewUserTemplate l_NewUserTemplate = null;
					int l_id = 0;
					String l_name = null;
					String l_desc = null;
					String l_defaultString = null;
					String l_trash = null;
					DirectoryTemplate l_homeDirectoryTemplate = null; 
					
					while ( l_stmtRset.next() ) {
						l_id    = l_stmtRset.getInt(1);
						l_name  = l_stmtRset.getUTF8String(2);
						l_desc    = l_stmtRset.getUTF8String(3);
						l_defaultString = l_stmtRset.getString(4);
						l_trash = l_stmtRset.getUTF8String(5);
						
						l_NewUserTemplate = new NewUserTemplate(l_id, l_name, l_desc);
						// One root directory lookup is made for each template row.
						l_NewUserTemplate.m_homeDirectoryTemplate = DirectoryTemplate.getNewUserTemplateRootDirConfig(l_dbConn, l_id);
						// The default flag is stored as a "Y"/"N" string
						l_NewUserTemplate.m_isDefault = l_defaultString.equals("Y") ? true : false;
						l_NewUserTemplate.m_trash = l_trash;
						l_NewUserTemplatesVect.add(l_NewUserTemplate);
					}
					m_NewUserTemplates = new NewUserTemplate[l_NewUserTemplatesVect.size()];
					l_NewUserTemplatesVect.copyInto(m_NewUserTemplates);
				} finally {
					// Closed in finally, so the result set is released even when reading a row
					// throws.
					if (l_stmtRset != null) l_stmtRset.close();
				}
			} catch (InternalException l_ex) {
				// The cache is assigned only after every row is read, so after a failure it stays
				// null and the next call retries the load.
				throw new StorageServerException("NewUserTemplate:218",l_ex,p_context);
			}
		}
		return m_NewUserTemplates;
	}

	/**
	 * Get the NewUserTemplate object given a name.
	 * 
	 * @param p_name Name of NewUserTemplate to get
	 * @return The NewUserTemplate object
	 * @param p_context Context for security checks
	 */
	public static NewUserTemplate find(String p_name, Context p_context)
		throws BridelinException
	{
		NewUserTemplate l_NewUserTemplate = null;
		NewUserTemplate l_NewUserTemplates[] = getNewUserTemplates(p_context);

		for (int i = 0; i < l_NewUserTemplates.length; i++) {
			// Exact, case-sensitive match. The first match wins, and null is returned when none
			// matches.
			if (l_NewUserTemplates[i].getName().equals(p_name)) {
				l_NewUserTemplate = l_NewUserTemplates[i];
				break;
			}
		}

		return l_NewUserTemplate;
	}

	/**
	 * Create a new NewUserTemplate.
	 * 
	 * @param p_name Name for the new NewUserTemplate
	 * @param p_desc Description for the new NewUserTemplate
	 * @param p_default Whether this is the default
	 * @param p_context Context for security and db access
	 * @throws BridelinException
	 */ 
	public static synchronized NewUserTemplate create(
		String p_name,
		String p_desc,
		boolean p_default,
		Context p_context)
		throws BridelinException
	{
		// A duplicate name is rejected before anything is written.
		if (find(p_name,p_context) != null) {
			String l_msg = "NewUserTemplate.addNewUserTemplate():388 - Unable to add home config with name: "
				+ p_name
				+ ", because there already exists a home config with that name ";
			throw new StorageServerException(l_msg,p_context);
		}

		NewUserTemplate[] l_oldNewUserTemplates = getNewUserTemplates(p_context);

		/**
		 * If this is the first NewUserTemplate get made in the system, then it must be the 
		 * default
		 * 
		 */
		boolean l_default = p_default;
		if (l_oldNewUserTemplates.length == 0) {
			l_default = true;
		}

		/**
		 * Create it as non-default first, then set the default flag separately.
		 * 
		 */
		NewUserTemplate l_newNewUserTemplate = internalCreate(p_name, p_desc, false, p_context);
		// Created as non-default so that setDefaultFlag sees a change and clears the flag on the
		// cached templates. The new template is not in the cache yet.
		l_newNewUserTemplate.setDefaultFlag(l_default, p_context);

		// The new cache is the array fetched before creation, plus the new template at the end.
		// For example, 2 old templates give an array of 3.
		NewUserTemplate[] l_newNewUserTemplates = new NewUserTemplate[l_oldNewUserTemplates.length + 1];
		System.arraycopy(
			l_oldNewUserTemplates,
			0,
			l_newNewUserTemplates,
			0,
			l_oldNewUserTemplates.length);
		l_newNewUserTemplates[l_newNewUserTemplates.length - 1] = l_newNewUserTemplate;
		m_NewUserTemplates = l_newNewUserTemplates;

		return l_newNewUserTemplate; 
	}

	/**
	 * Delete the NewUserTemplate
	 * 
	 * @param p_NewUserTemplate NewUserTemplate to delete
	 * @param p_context Context for security and db access
	 */
	public static synchronized void delete(
		NewUserTemplate p_NewUserTemplate,
		Context p_context)
		throws BridelinException
	{
		try { 
			JDBCConnection l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();

			/**
			 * Recurisvely delete sub-directory templates and permissions templates.
			 */
			DirectoryTemplate l_topLevelDir = p_NewUserTemplate.getHomeDirectoryTemplate();
			if (l_topLevelDir != null) {

				// Subdirectories go first, then permissions, then the top-level directory row
				// itself.
				DirectoryTemplate[] l_subDirectoryTemplates = l_topLevelDir.getSubDirectoryTemplates(p_context);
				for (int i = 0; i < l_subDirectoryTemplates.length; i++) {
					p_NewUserTemplate.getHomeDirectoryTemplate().deleteSubDirectoryTemplate(l_subDirectoryTemplates[i], p_context);
				}

				PermissionsTemplate l_aclCfgs[] = l_topLevelDir.getPermissionsTemplates(p_context);
				for (int i = 0; i < l_aclCfgs.length; i++) {
					l_topLevelDir.deletePermissionsTemplate(l_aclCfgs[i], p_context);
				}

				DirectoryTemplate.deleteFromDB(l_dbConn,l_topLevelDir);
			}

			// The database row is removed by name, but the cache below is pruned by ID.
			deleteFromDB(l_dbConn,p_NewUserTemplate);

			NewUserTemplate[] l_newNewUserTemplates = null;
			NewUserTemplate[] l_oldNewUserTemplates = getNewUserTemplates(p_context);
			int l_newSize = l_oldNewUserTemplates.length;
			for (int i = 0; i < l_oldNewUserTemplates.length; i++) {
				if (p_NewUserTemplate.getID() == l_oldNewUserTemplates[i].getID()) l_newSize--;
			}
			
			// For example, 3 cached templates give a new array of 2. A single cached template
			// gives an empty array.
			if (l_newSize > 0) {
				l_newNewUserTemplates = new NewUserTemplate[l_newSize];
				int l_counter = 0;
				for (int i = 0; i < l_oldNewUserTemplates.length; i++) {
					if (p_NewUserTemplate.getID() != l_oldNewUserTemplates[i].getID()) {
						l_newNewUserTemplates[l_counter] = l_oldNewUserTemplates[i];
						l_counter++;
					}
				}
			}
			else {
				l_newNewUserTemplates = new NewUserTemplate[0];
			}

			m_NewUserTemplates = l_newNewUserTemplates;
		} catch (InternalException l_ex) {
			String l_msg
			= "NewUserTemplate.deleteNewUserTemplate():267 "
			+ " - Exception Occurred ";
			throw new StorageServerException(l_msg,l_ex,p_context);
		}
	}

	public void setHomeDirectoryTemplate(DirectoryTemplate p_homeDirectoryTemplate, Context p_context)
		throws BridelinException
	{
		m_homeDirectoryTemplate = p_homeDirectoryTemplate;
		save(p_context);
	}

	/**
	 * Method:  getTrash
	 * 
	 * If the trash name is not set, it defaults to "trash".
	 * 
	 */
	public String getTrash() { 
		if (m_trash == null) {
			// The default is filled in lazily and gets written to the database on the next save.
			m_trash = "trash";
		}

		return m_trash;
	}

	public void setTrash(String p_trash, Context p_context)
		throws BridelinException
	{
		m_trash = p_trash;
		save(p_context);
	}

	/**
	 * Get the default NewUserTemplate.
	 * 
	 * @param p_context Context for security 
	 */
	public static NewUserTemplate getDefaultTemplate(Context p_context)
		throws BridelinException
	{
		NewUserTemplate l_defNewUserTemplate = null;
		NewUserTemplate l_NewUserTemplates[] = getNewUserTemplates(p_context);

		for (int i = 0; i < l_NewUserTemplates.length; i++) {
			// There is no break, so if several templates are flagged, the last one in the array
			// wins.
			if (l_NewUserTemplates[i].isDefault()) { l_defNewUserTemplate = l_NewUserTemplates[i];}
		}

		/**
		 * If there is no default NewUserTemplate, fall back to a system
		 * defined default.
		 */
		if (l_defNewUserTemplate == null) {
			// The fallback is built fresh on each call and is never added to the cache or the
			// database.
			l_defNewUserTemplate = new NewUserTemplate(-1000, "system home config", "system defined default home config");
			l_defNewUserTemplate.m_isDefault = true;
			l_defNewUserTemplate.m_homeDirectoryTemplate = new DirectoryTemplate(-1000, "top level dir", true, null); 
		}

		return l_defNewUserTemplate; 
	}

	/**
	 * This overloads rather than overrides Object.equals, so collections still compare templates
	 * by identity.
	 */
	public boolean equals(NewUserTemplate l_newUserTemplate) {
		return getID() == l_newUserTemplate.getID();
	}


	//******************************************************************************
	//
	// protected
	//
	//******************************************************************************

	protected NewUserTemplate(int p_id, String p_name, String p_desc) {
		// The default flag, home directory template and trash are left at their field defaults.
		m_id   = p_id;
		m_name = p_name;
		m_desc = p_desc;
	}

	protected void save(Context p_context)
		throws StorageServerException
	{
		JDBCConnection l_dbConn = null;
		
		try {
			l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();

			// Without a home directory template the stored home directory ID is 0. Any failure is
			// logged and rethrown as StorageServerException.
			updateDB(
				l_dbConn, 
				getID(),
				getName(), 
				getDescription(),
				(getHomeDirectoryTemplate() != null) ? getHomeDirectoryTemplate().getID() : 0,
				getTrash(), 
				isDefault());
		} catch (Exception l_ex) {
			String l_msg
				= "NewUserTemplate.save():515 "
				+ " - Exception Occurred ";
			XSSLog.logException(XSSLog.ERROR,l_msg,l_ex);
			throw new StorageServerException(l_msg,l_ex,p_context);
		}
	}

	protected static void updateDB(
		JDBCConnection p_dbConn,
		int p_id,
		String p_name,
		String p_desc,
		int p_homeDirectoryTemplateID,
		String p_trash,
		boolean p_isDefault)
		throws InternalException
	{
		NewUserTemplateSql l_NewUserTemplateSql;

		l_NewUserTemplateSql = (NewUserTemplateSql) p_dbConn.sqlClassLookup(m_className);
		l_NewUserTemplateSql.update (p_dbConn,p_id, p_name, p_desc, p_homeDirectoryTemplateID, p_trash, p_isDefault);
	}

	protected static void setDefaultInDB(boolean p_default, NewUserTemplate p_newUserTemplate, Context p_context)
		throws StorageServerException
	{
		JDBCConnection l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();
		try {
			NewUserTemplateSql l_NewUserTemplateSql =
				(NewUserTemplateSql) l_dbConn.sqlClassLookup(m_className);
			l_NewUserTemplateSql.setDefault(l_dbConn, p_newUserTemplate.getID(), p_default);

		} catch (InternalException l_ex) {
			throw new StorageServerException("NewUserTemplate:444",l_ex,p_context);	
		}
	}

	//******************************************************************************
	//
	// private
	//
	//******************************************************************************

	private static NewUserTemplate internalCreate(
		String 	p_name, 
		String 	p_desc, 
		boolean p_isDefault, 
		Context p_context) 
		throws StorageServerException
	{
		NewUserTemplate l_NewUserTemplate 	   = null;
		JDBCConnection l_dbConn = null;

		try {
			l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();
			// Created with no home directory template and no trash name. The stored home directory
			// ID is therefore 0.
			l_NewUserTemplate = createInDB(
				l_dbConn,
				p_name,
				p_desc,
				null,
				null,
				p_isDefault);

		} catch (InternalException l_ex) { 
			throw new StorageServerException("NewUserTemplate:484",l_ex,p_context);
		} 

		return l_NewUserTemplate;
	}

	private static NewUserTemplate createInDB(
		JDBCConnection p_dbConn,
		String p_name, 
		String p_desc, 
		DirectoryTemplate p_homeDirectoryTemplate, 
		String p_trash, 
		boolean p_isDefault) 
		throws InternalException
	{
		NewUserTemplate l_NewUserTemplate = null;
		// The ID is taken from the sequence before the row is inserted.
		int l_id = SequenceGenerator.getNextval("xy_home_cfg");
		int l_homeDirectoryTemplateID = (p_homeDirectoryTemplate != null) ? p_homeDirectoryTemplate.getID() : 0; 
		NewUserTemplateSql l_NewUserTemplateSql = (NewUserTemplateSql) p_dbConn.sqlClassLookup(m_className);
		l_NewUserTemplateSql.create(p_dbConn, l_id, p_name, p_desc, l_homeDirectoryTemplateID, p_trash, p_isDefault);
		l_NewUserTemplate = new NewUserTemplate(l_id, p_name, p_desc);
		l_NewUserTemplate.m_isDefault  = p_isDefault;
		l_NewUserTemplate.m_homeDirectoryTemplate = p_homeDirectoryTemplate; 
		l_NewUserTemplate.m_trash = p_trash; 

		return l_NewUserTemplate;
	}

	private static void deleteFromDB(JDBCConnection p_dbConn, NewUserTemplate p_NewUserTemplate)
		throws InternalException
	{
		NewUserTemplateSql l_NewUserTemplateSql = (NewUserTemplateSql) p_dbConn.sqlClassLookup(m_className);
		l_NewUserTemplateSql.delete(p_dbConn, p_NewUserTemplate.getName());
	}

	private int getID() { return m_id; }

	//******************************************************************************
	//
	// Private data
	//
	//******************************************************************************

	private int 		m_id             	   	  	= -1;
	private String	    m_name 						= null;
	private String 	    m_desc 						= null;
	private boolean		m_isDefault	   				= false;
	private DirectoryTemplate	m_homeDirectoryTemplate	= null;	
	private String 		m_trash 					= null;

	/**
	 * Shared by all callers; null means the templates have not been loaded yet.
	 */
	private static NewUserTemplate[]  				m_NewUserTemplates = null;
	/**
	 * Key used with sqlClassLookup to get the database-specific NewUserTemplateSql.
	 */
	private static String m_className = "com.bridelin.storageServer.api.userTemplates.NewUserTemplate";
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/userTemplates/NewUserTemplate.java,v 42.3 2004/08/04 20:03:12 blind Exp $");
}
