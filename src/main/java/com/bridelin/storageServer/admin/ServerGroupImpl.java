/*
 * Holds the settings of one named server group as typed parameter objects, one public field per
 * setting, and tracks one process-wide current group. Values can come from two places:
 * loadParameters reads them from the database through a context, and loadCurrentServerGroup takes
 * ready-made arrays. Both routes end in loadValuesIntoParameters, which pushes each non-global
 * value into its parameter and then marks the group loaded. loadCurrentServerGroup also registers
 * the log and log-file managers as change watchers. It must run before getCurrentServerGroup,
 * which otherwise throws.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.admin.sql.AdminSql;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.LogFileManager;
import com.bridelin.util.XSSLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

public class ServerGroupImpl extends ServerGroup
{
    public StringArrayParameter CUSTOM_LOG_TRACE_ONS;
    public BooleanParameter DECODE_URLS;
    public BooleanParameter ENABLE_CHUNK_ENCODING;
    public BooleanParameter ENABLE_GZIP_ENCODING;
    public IntegerParameter FILE_CACHE_SIZE;
    public StringArrayParameter FILE_TYPES_WE_GZIP;
    public IntegerParameter INTERNAL_ADMIN_PORT;
    public IntegerParameter LDAP_DEFAULT_SERVER;
    public BooleanParameter LOG_ADMIN_TRACE;
    public BooleanParameter LOG_CONNECTION_POOL_TRACE;
    public BooleanParameter LOG_CUSTOM_TRACE;
    public BooleanParameter LOG_EVENT_TRACE;
    public BooleanParameter LOG_FILESYSTEM_ENTRY_TRACE;
    public StringParameter LOG_FILE_NAME;
    public IntegerParameter LOG_FILE_VERSIONS;
    public BooleanParameter LOG_INFO;
    public BooleanParameter LOG_LOCK_TRACE;
    public IntegerParameter LOG_MAX_SIZE;
    public BooleanParameter LOG_MISC_TRACE;
    public BooleanParameter LOG_PROPERTY_TRACE;
    public BooleanParameter LOG_SQL_TRACE;
    public BooleanParameter LOG_STORAGE_TRACE;
    public BooleanParameter LOG_SUBSCRIPTIONS_TRACE;
    public BooleanParameter LOG_VIRUSSCAN_TRACE;
    public BooleanParameter LOG_WEBDAV_TRACE;
    public BooleanParameter LOG_WRITE_TO_FILE;
    public BooleanParameter LOG_BRIDELIN_SESSION_TRACE;
    public BooleanParameter LOG_BRIDELIN_USER_TRACE;
    public IntegerParameter MAX_SIZE_FILE_TO_GZIP;
    public IntegerParameter MIN_SIZE_FILE_TO_GZIP;
    public StringParameter PROXY_HOSTNAME;
    public IntegerParameter PROXY_PORT;
    public NetworkAddressParameter SMB_BIND_ADDRESS;
    public IntegerParameter SMB_DEBUG_LEVEL;
    public BooleanParameter SMB_ENABLED;
    public NetworkAddressParameter SMB_NETMASK;
    public StringParameter SMB_WORKGROUP;
    public BooleanParameter STATEMENT_CACHE_ENABLED;
    public StringArrayParameter STORAGE_MANAGED_DOCUMENT_STORES;
    public IntegerParameter TOP_LEVEL_DIRECTORY_CACHE_SIZE;

    /**
     * The single process-wide group set by loadCurrentServerGroup and returned by
     * getCurrentServerGroup; each new call replaces it.
     */
    private static ServerGroupImpl m_currentServerGroup = null;

    /**
     * Set only after loadValuesIntoParameters finishes without throwing; loadParameters does
     * nothing while this is true.
     */
    private boolean m_isLoaded = false;

    /**
     * Key handed to the connection's sqlClassLookup to obtain the AdminSql object that reads
     * server parameters.
     */
    private static final String m_sqlClassLookup = "com.bridelin.storageServer.admin.api.ServerGroup";
    private static final String ADMIN_MESSAGES = "com.bridelin.storageServer.messages.Admin";

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/ServerGroupImpl.java,v 42.1 2004/05/03 03:37:48 devuser Exp $");

    /**
     * The cast inside loadParameters means the context must be a ContextImpl, or a
     * ClassCastException escapes.
     */
    public ServerGroupImpl(String p_name, Context p_context) throws BridelinException
    {
        this(p_name);
        loadParameters(p_context);
    } //ServerGroupImpl

    /**
     * Global indices are refused with an InternalException, so callers must go through Parameters
     * for those.
     */
    public Parameter getServerGroupParameter(int p_paramIndex) throws BridelinException {
	if (ParameterData.isGlobalParameter(p_paramIndex)) {
	    throw new InternalException("ServerGroup:129 - Parameter " + p_paramIndex + " is not a server group parameter. Use Parameters class instead.");
	}
	return ParameterData.getParameterInstance(p_paramIndex, getName());
    } // getServerGroupParameter

    /**
     * Each entry reads "  name=value" plus the platform line separator. Sorting the whole strings
     * orders them by name, since all share the two-space prefix. For example, "  A=1" sorts before
     * "  AB=2" because '=' comes before 'B'. A parameter that throws is logged with its index and
     * left out.
     */
    public String getParameterListing() {
	Vector l_params = new Vector();
	for (int i = 0; i < Parameters.PARAMETER_LIST_SIZE; i++) {
	    if (ParameterData.isServerGroupParameter(i)) {
		try {
		    Parameter l_parameter = getServerGroupParameter(i);
		    StringBuffer l_tempString = new StringBuffer();
		    l_tempString.append("  ").append(l_parameter.getName());
		    l_tempString.append("=").append(l_parameter.getValue());
		    l_tempString.append(System.getProperty("line.separator"));
		    l_params.add(l_tempString.toString());
		} catch (BridelinException l_xe) {
		    XSSLog.logException(XSSLog.ERROR, 
					"ServerGroupImpl:122",
					"Failure at "+i,l_xe);
		}
	    }
	}//for
	String[] l_sortMe = new String[l_params.size()];
	l_params.copyInto(l_sortMe);
	Arrays.sort(l_sortMe);
	StringBuffer l_parameterListing = new StringBuffer();
	for (int i = 0; i < l_sortMe.length; i++) {
	    l_parameterListing.append(l_sortMe[i]);
	}
	return l_parameterListing.toString();
    } // getParameterListing
	

    /**
     * A first element of "all" is replaced by every store name from DocumentStore, and a first
     * element of "none" gives no stores. Any other list is used name by name, so "all" or "none"
     * in a later position is treated as a plain name.
     */
    public DocumentStore[] getManagedDocumentStores(Context p_context)
	throws BridelinException
    {
	String[] l_docStoreNames = STORAGE_MANAGED_DOCUMENT_STORES.getArrayValue();
	if ((l_docStoreNames.length > 0) && l_docStoreNames[0].equals("all")) {
	    l_docStoreNames = DocumentStore.getAllDocumentStoreNames(p_context);
	} else if ((l_docStoreNames.length > 0) && l_docStoreNames[0].equals("none")) {
	    l_docStoreNames = new String[0];
	}
	// Names that findDocumentStore cannot resolve are dropped. The HashSet also drops a store
	// equal to one already added, so ["a","a"] yields one store. The returned order is not the
	// order of the names.
	HashSet l_docStoreSet = new HashSet();
	for (int j=0; j<l_docStoreNames.length; j++) {
	    DocumentStore l_docStore = DocumentStore.findDocumentStore(l_docStoreNames[j],p_context);
	    if (l_docStore != null)
		l_docStoreSet.add(l_docStore);
	}
	DocumentStore[] l_docStores = new DocumentStore[l_docStoreSet.size()];
	l_docStoreSet.toArray(l_docStores);
	return l_docStores;
    } // getManagedDocumentStores


    /**
     * p_overridden must have one non-null entry per value, or unboxing throws a
     * NullPointerException.
     */
    public static void loadCurrentServerGroup(String p_name, String[] p_parameterValues, Boolean[] p_overridden)
	throws InternalException
    {
	ServerGroupImpl l_new = new ServerGroupImpl(p_name);
	// The static current group is replaced before any watcher is registered or value is loaded. If
	// loading then throws, the half-loaded group stays current.
	m_currentServerGroup = l_new;
	if (l_new == null)
	    throw new InternalException("ServerGroupImpl:94  Can't find server group "+p_name);
	// now register the parameter classes that care about changes in parameter values
	XSSLog l_xl = XSSLog.getInstance();
	// Every trace flag, including the custom trace list, is watched by the XSSLog instance. The
	// four log-file settings below are watched by LogFileManager instead.
	l_new.LOG_INFO.registerParameterChangeWatcher(l_xl);
	l_new.LOG_SQL_TRACE.registerParameterChangeWatcher(l_xl);
	l_new.LOG_LOCK_TRACE.registerParameterChangeWatcher(l_xl);
	l_new.LOG_EVENT_TRACE.registerParameterChangeWatcher(l_xl);
	l_new.LOG_PROPERTY_TRACE.registerParameterChangeWatcher(l_xl);
	l_new.LOG_STORAGE_TRACE.registerParameterChangeWatcher(l_xl);
	l_new.LOG_CONNECTION_POOL_TRACE.registerParameterChangeWatcher(l_xl);
	l_new.LOG_FILESYSTEM_ENTRY_TRACE.registerParameterChangeWatcher(l_xl);
	l_new.LOG_BRIDELIN_USER_TRACE.registerParameterChangeWatcher(l_xl);
	l_new.LOG_BRIDELIN_SESSION_TRACE.registerParameterChangeWatcher(l_xl);
	l_new.LOG_WEBDAV_TRACE.registerParameterChangeWatcher(l_xl);
	l_new.LOG_MISC_TRACE.registerParameterChangeWatcher(l_xl);
	l_new.LOG_ADMIN_TRACE.registerParameterChangeWatcher(l_xl);
	l_new.LOG_VIRUSSCAN_TRACE.registerParameterChangeWatcher(l_xl);
	l_new.LOG_SUBSCRIPTIONS_TRACE.registerParameterChangeWatcher(l_xl);
	l_new.CUSTOM_LOG_TRACE_ONS.registerParameterChangeWatcher(l_xl);
	LogFileManager l_lfm = LogFileManager.getInstance();
	l_new.LOG_WRITE_TO_FILE.registerParameterChangeWatcher(l_lfm);
	l_new.LOG_FILE_NAME.registerParameterChangeWatcher(l_lfm);
	l_new.LOG_FILE_VERSIONS.registerParameterChangeWatcher(l_lfm);
	l_new.LOG_MAX_SIZE.registerParameterChangeWatcher(l_lfm);
	// load the actual values into the parameters
	// p_overridden is true for a group-specific value: such a parameter does not inherit.
	Boolean[] l_inherited = new Boolean[p_overridden.length];
	for (int i = 0; i < l_inherited.length; i++) l_inherited[i] = Boolean.valueOf(!p_overridden[i].booleanValue());
	l_new.loadValuesIntoParameters(p_parameterValues, l_inherited);
    } // loadCurrentServerGroup
    
    
    public static ServerGroup getCurrentServerGroup()
    {
	// Until loadCurrentServerGroup has run at least once, every call fails with an unchecked
	// exception.
	if (m_currentServerGroup == null)
	    throw new RuntimeException("ServerGroupImpl:97: null current server group");
	return m_currentServerGroup;
    } // getCurrentServerGroup
    

    /**
     * Both constructors and loadCurrentServerGroup rely on this step. loadCurrentServerGroup
     * dereferences the public parameter fields right after it, so they must be non-null by then.
     */
    private ServerGroupImpl(String p_name)
    {	
	m_id=p_name;
	// The Class object is looked up once and cached in serverGroupImplClass for later
	// constructions.
	ParameterUtil.initParameterFields(this, serverGroupImplClass == null ? (serverGroupImplClass = classForName("com.bridelin.storageServer.admin.ServerGroupImpl")) : serverGroupImplClass, p_name);	
    } //ServerGroupImpl

    

    /** Loads the parameter values into the class
     */
    
    private void loadParameters(Context p_context)
	throws StorageServerException
    {
	// The connection is fetched even when m_isLoaded is already true and nothing will be read.
	JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
	if (!m_isLoaded)
	{ 
	    try {
		AdminSql l_SGSql = (AdminSql)l_dbcon.sqlClassLookup(m_sqlClassLookup);
		JDBCResultSet l_rset = null;
		String[] l_values = new String[Parameters.PARAMETER_LIST_SIZE];
		Boolean[] l_inherited = new Boolean[Parameters.PARAMETER_LIST_SIZE];
		try {
		    // read data in for default server group
		    l_rset = l_SGSql.getServerParameters(l_dbcon,"default");
		    // Default-group rows fill the base values and mark each one inherited. A null database
		    // value becomes an empty string, so an existing row never counts as missing later.
		    while (l_rset.next()) {
			try {
			    // A name unknown to ParameterData throws here and is logged and skipped, so extra
			    // rows in the default group do not stop loading.
			    int l_index = ParameterData.getParameterIndex(l_rset.getString(1));
			    String l_value = l_rset.getString(2);
			    l_values[l_index] = (l_value == null) ? "" : l_value;
			    l_inherited[l_index] = new Boolean(true);
			} catch (InternalException l_ie) {
			    // just print message to log and ignore extra param
			    MessageBundle l_msgBun = MessageBundleFactory.getDefaultMessageBundle(ADMIN_MESSAGES);
			    XSSLog.log(XSSLog.ADMIN_INFO, "ServerGroupImpl:130",
				       l_msgBun.getString("SERVERGROUPIMPL_IGNORE_EXTRA_PARAM")+":",
				       l_ie.getMessage());
			}
		    }
		    l_rset.close();
		    l_rset = null;
		    // read specific values from database for this particular server group
		    if (!m_id.equals("default")) {
			l_rset = l_SGSql.getServerParameters(l_dbcon,m_id);
			while (l_rset.next()) {
			    int l_index = ParameterData.getParameterIndex(l_rset.getString(1));
			    String l_value = l_rset.getString(2);
			    l_values[l_index] = (l_value == null) ? "" : l_value;
			    l_inherited[l_index] = new Boolean(false);		
			}
		    }
		    // load the values into the actual objects
		    loadValuesIntoParameters(l_values, l_inherited);
		} finally {
		    // Closes the result set only when an exception left it open; on the normal path it was
		    // closed and nulled after each loop.
		    if (l_rset != null) {
			l_rset.close();
		    }
		}
	    } catch (InternalException l_ie) {
		throw new StorageServerException("ServerGroup:40",
						 l_ie,
						 p_context);
	    }
	}
    } // loadParameters

    
    
    /**
     * Both arrays need an entry at every non-global index. The inherited flag is unboxed before
     * the value is checked, and a null value throws InternalException. Either case leaves
     * m_isLoaded false, so a later loadParameters call will try again.
     */
    private void loadValuesIntoParameters(String[] p_values, Boolean[] p_inherited)
	throws InternalException
    {
	String l_error;
	// load actual values into parameters they belong to
	for (int i = 0; i<Parameters.PARAMETER_LIST_SIZE; i++) {
	    if (!ParameterData.isGlobalParameter(i)) {
		ParameterImpl l_parameter = 
		    ParameterData.getParameterInstance(i, p_inherited[i].booleanValue(), m_id);
		if (l_parameter == null) {
		    throw new InternalException("ServerGroupImpl:171 - missing parameter at " + i);
		}
		if (p_values[i] == null) {
		    throw new InternalException("ServerGroupImpl:168 - missing value for parameter " + i);
		}
		// startupSetValue reports a rejected value as a non-null message. The message is logged
		// and loading goes on with the next parameter rather than failing.
		if ((l_error = l_parameter.startupSetValue(p_values[i])) != null) {
		    // error occurred, so we need to log this
		    XSSLog.log(XSSLog.ADMIN_ERROR, "ServerGroupImpl:711", l_error);
		}
	    }
	} // for
	m_isLoaded = true;
    } // loadValuesIntoParameters

/**
 * Lazily filled cache for this class's Class object, used by the private constructor.
 */
static Class serverGroupImplClass ;


static Class 
classForName(String className)
{
    try {
        return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
        // A missing class surfaces as an Error rather than a checked exception, so callers need
        // not declare it.
        throw new NoClassDefFoundError(e.getMessage());
    }
}



} // extends ServerGroup
