package com.bridelin.storageServer.admin.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.ServerGroupImpl;
import com.bridelin.storageServer.admin.sql.AdminSql;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.ServletUtil;

import java.net.InetAddress;
import java.util.Vector;

/**
 *  This class represents a Server Group and provides convenience methods to lookup
 *  server parameters used when starting storage servers that are registered 
 *  to the same deployment but different (physical) servers.
 *  <p><font color="#FF0000"><i>NOT FOR EXTERNAL USE</i></font>
 *  @see com.bridelin.common.ParameterMaster
 * 
 */
public abstract class ServerGroup {
    /***********************************
     * Constants
     ***********************************/

    public static final String DEFAULT_SERVER_GROUP_NAME = "default";

    /***********************************
     * Instance/Final Variables
     ***********************************/
    protected String m_id;
    /**
     * Key passed to sqlClassLookup to obtain the AdminSql implementation used by find and
     * getAllServerGroups.
     */
    private static final String m_sqlClassLookup = "com.bridelin.storageServer.admin.api.ServerGroup";

    /***********************************
     * Public methods
     ***********************************/
    public String getName() {
        return m_id;
    }

    /**
     * Return the Parameter Object having the given index
     * @param p_globalVar integer index of the Parameter to return
     * @return the Parameter
     */
    public abstract Parameter getServerGroupParameter(int p_globalVar)   throws BridelinException;


    /**
     *  <code>equals()</code> method override
     *
     *  @param p_obj the object to be compared
     *  @return true if the objects are equal, false otherwise
     */
    public boolean equals(Object p_obj)
    {
        if (this == p_obj) return true;
          if (p_obj == null) return false;
        // Requires the exact same class. Groups are equal when their names are equal.
        if (p_obj.getClass() != this.getClass()) return false;
        ServerGroup p_sg = (ServerGroup) p_obj;
        return (p_sg.getName().equals(this.getName()));
    }

       /**
    *  <code>hashCode()</code> method override.
    *
    *  @return hash code of the server group name
    */
    public int hashCode()
    {
        // Matches equals, which compares names only.
        return getName().hashCode();
    }


    /***************************************************************************
     *                      Named Accessors
     **************************************************************************/

    public String[] getCustomLogTraceOns() {
        // Every named accessor casts this to ServerGroupImpl, so they work only on ServerGroupImpl
        // instances. Any other subclass gets ClassCastException.
        return ((ServerGroupImpl)this).CUSTOM_LOG_TRACE_ONS.getArrayValue();
    }

    public int getFileCacheSize() {
        return ((ServerGroupImpl)this).FILE_CACHE_SIZE.getIntValue();
    }

    public String getFileTypesWeGzip() {
        return ((ServerGroupImpl)this).FILE_TYPES_WE_GZIP.getValue();
    }

    public int getLogFileVersions() throws BridelinException {
        return ((ServerGroupImpl)this).LOG_FILE_VERSIONS.getIntValue();
    }

    public String getLogFileName() throws BridelinException {
        return ((ServerGroupImpl)this).LOG_FILE_NAME.getValue();
    }

    public int getLogSize() {
        return ((ServerGroupImpl)this).LOG_MAX_SIZE.getIntValue();
    }

    public boolean getLogWriteToFile() {
        return ((ServerGroupImpl)this).LOG_WRITE_TO_FILE.getBooleanValue();
    }

    public int getMaxFileSizeToGzip() {
        return ((ServerGroupImpl)this).MAX_SIZE_FILE_TO_GZIP.getIntValue();
    }

    public int getMinFileSizeToGzip() {
        return ((ServerGroupImpl)this).MIN_SIZE_FILE_TO_GZIP.getIntValue();
    }

    public String getProxyHost() {
        return ((ServerGroupImpl)this).PROXY_HOSTNAME.getValue();
    }
           
    public int getProxyPort() {
        return ((ServerGroupImpl)this).PROXY_PORT.getIntValue();
    }

    public int getServerInternalAdminPortNum() {
        return ((ServerGroupImpl)this).INTERNAL_ADMIN_PORT.getIntValue();
    }

    public String[] getStorageManagedDocumentStores() {
        return ((ServerGroupImpl)this).STORAGE_MANAGED_DOCUMENT_STORES.getArrayValue();
    }

    public boolean isVirusScanningEnabled() {

    	// the configured server group names are stored escaped
    	String[] l_serverGroups = ParameterMaster.VIRUSSCAN_SERVER_GROUPS.getArrayValue();
    	// The list comes from the global ParameterMaster, not from this group's own parameters. An
    	// empty list gives false.
    	for (int i=0; i<l_serverGroups.length; i++) {
    		// Entries are stored escaped, so each one is unescaped before the exact,
    		// case-sensitive comparison with this group's name.
    		String l_unescapedServerGroup = ServletUtil.httpSafe2String(l_serverGroups[i]);
    		if (l_unescapedServerGroup.equals(this.getName())) {
    		    return true;
    	    }			        	
        }      			
			    
    	return false;
    }
	
    /**
     * Get the size of the cache storing top level directories
     */
    public int getTopLevelDirectoryCacheSize() {
    	return ((ServerGroupImpl)this).TOP_LEVEL_DIRECTORY_CACHE_SIZE.getIntValue(); 
    }

    public boolean isChunkedEnabled() {
        return ((ServerGroupImpl)this).ENABLE_CHUNK_ENCODING.getBooleanValue();
    }

    public boolean isDecodeURLs() {
        return ((ServerGroupImpl)this).DECODE_URLS.getBooleanValue();
    }

    public boolean isGzipEnabled() {
        return ((ServerGroupImpl)this).ENABLE_GZIP_ENCODING.getBooleanValue();
    }

    public boolean isStatementCacheEnabled() {
        return ((ServerGroupImpl)this).STATEMENT_CACHE_ENABLED.getBooleanValue();
    }

    public boolean isSMBEnabled()
    {
        return ((ServerGroupImpl)this).SMB_ENABLED.getBooleanValue();
    }

    public InetAddress getSMBBindAddress()
    {
        return ((ServerGroupImpl)this).SMB_BIND_ADDRESS.getNetworkAddressValue();
    }

    public InetAddress getSMBNetmask()
    {
        return ((ServerGroupImpl)this).SMB_NETMASK.getNetworkAddressValue();
    }

    public String getSMBWorkgroup()
    {
        return ((ServerGroupImpl)this).SMB_WORKGROUP.getValue();
    }

	public int getDefaultLdapServer() {
		return ((ServerGroupImpl)this).LDAP_DEFAULT_SERVER.getIntValue();
	}
	
	
    
    /********************************************
     * Static Methods
     ********************************************/
      /**
       *   Retrieve the default server group, which is the server group named
       *   DEFAULT_SERVER_GROUP_NAME ("default")
       */
      public static com.bridelin.storageServer.admin.api.ServerGroup findDefault(Context p_context)
            throws BridelinException
      {
          // Returns null if no group named "default" exists.
          return find(ServerGroup.DEFAULT_SERVER_GROUP_NAME, p_context);
      }

     /**
      *  Return the current server instance being run
      *  @return the ServerGroup that this storage Server is configured to use
      */
      public static ServerGroup getCurrentServerGroup()
      {
           // Delegates entirely to ServerGroupImpl.
           return ServerGroupImpl.getCurrentServerGroup();
      }

    /**
     *  Lookup the specified server group from the database
     *
     *  @param p_name ServerGroup name to lookup
     *  @param p_context context
     *  @return The specified server group, or null if it does not exist
     *  @exception BridelinException, thrown when any problem occurs (usually SQL)
    */
    public static ServerGroup find(String p_name, Context p_context)
        throws BridelinException
    {
        JDBCResultSet l_rset = null;
        // The connection comes from the context, so it is not returned to a pool here; only the
        // result set is closed.
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try
        {
            try
            {
                AdminSql l_SGSql = (AdminSql) l_dbcon.sqlClassLookup(m_sqlClassLookup);
                l_rset = l_SGSql.getServerGroup(l_dbcon,p_name);
                if (l_rset.next())
                {
                    // The row only proves that the group exists. The object is built from the name
                    // and context, not from the row's columns.
                    return new ServerGroupImpl(p_name,p_context);
                }
                else
                {
                    // A missing group gives null, and findDefault and getServerGroupOfServer pass
                    // this null on.
                    return null;
                }
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
            }
        }
        catch(InternalException p_sse)
        {
            throw new StorageServerException(
                    "ServerGroup:20 -- error retrieving server groups",
                    p_sse, p_context);
        }
    }

    /**
     *  Create a server group in the database.  The name must be ASCII.
     *
     *  @param p_name name of the new ServerGroup
     *  @param p_context user context
     *  @return the created server group
     *  @exception BridelinException thrown if the ServerGroup can't be created
     */
    public static ServerGroup createServerGroup(String p_name, Context p_context)
        throws BridelinException
    {

        // Checked before anything is written, so a non-ASCII name leaves the stored parameters
        // unchanged.
        if (!ServletUtil.isStringAscii(p_name))
        {
            throw new StorageServerException("ServerGroup: " +
                    "Add Server Group, ServerGroup NamesMustBeAcsii",
                    p_context);
        }
        
        // sets parameter in the ParameterMaster
        ParameterMaster.addServerGroup(p_context, p_name);

        // create a ServerGroup object with the new name and return it
        return new ServerGroupImpl(p_name, p_context);
    }

    /**
     * Return all server groups stored in the database.
     * @return the array of server groups.
     */
    public static ServerGroup[] getAllServerGroups(Context p_context)
            throws BridelinException
    {
       JDBCResultSet l_rset = null;
       JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();

       Vector l_serverGroups = new Vector();
        try
        {
            try
            {
                AdminSql l_SGSql = (AdminSql) l_dbcon.sqlClassLookup(m_sqlClassLookup);
                l_rset = l_SGSql.getServerGroups(l_dbcon);

                int i = 0;
                // One object is built per returned name. No rows gives a zero-length array.
                while (l_rset.next())
                {
                    String l_group = l_rset.getString(1);
                    l_serverGroups.add(new ServerGroupImpl(l_group,p_context));
                }
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
            }
        }
        catch(InternalException p_sse)
	{
            throw new StorageServerException(
                    "ServerGroup:20 -- error retrieving server groups",
                    p_sse, p_context);
        }
        ServerGroup[] l_SGArray = new ServerGroup[l_serverGroups.size()];
        l_serverGroups.copyInto(l_SGArray);
        return l_SGArray;
    }

    /**
     * Delete the ServerGroup from the database.
     */
    public static void deleteServerGroup(String p_name, Context p_context)
            throws BridelinException
    {
        // Removal is delegated entirely to ParameterMaster.
        ParameterMaster.removeServerGroup(p_context, p_name);
    }

    /********************************************
     * Internal Methods
     ********************************************/
    protected ServerGroup()
    {
    }

      /*******************************
     *    Private Variables
     *******************************/

    private static final String RCSVersion =
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/api/ServerGroup.java,v 42.1 2004/05/03 03:37:48 bjones Exp $");

}
