/*
 * Keeps the server's configuration in a lazily built singleton. Building it loads the JDBC driver,
 * checks the release version against the database, merges default and server-group parameter rows
 * into 128 indexed slots, and validates the license. load() builds that instance under the class
 * lock, compares the local clock with the database clock, restarts background threads and event
 * listeners to match the new values, registers the server, and logs a parameter listing. init()
 * runs the first load, reload() discards the instance and repeats the load, and stopAllThreads()
 * shuts everything down so that init() can run again. The admin methods write parameter and
 * server-group rows through a SQL helper and then call CacheMaster.setReloadParams, while the
 * flags m_init, m_constructingNewInstance and m_threadsAreStarted coordinate these calls.
 */
package com.bridelin.common;

import com.bridelin.Version;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.bootstrap.StartupParameters;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.common.sql.ParameterMasterSql;
import com.bridelin.fileSystem.BandwidthUsedListener;
import com.bridelin.fileSystem.DirectorySizeManagerThread;
import com.bridelin.fileSystem.StorageThread;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.fileSystem.feature.DefaultAccessLoggingFeature;
import com.bridelin.fileSystem.feature.DefaultVersioningFeature;
import com.bridelin.fileSystem.logger.AccessLogger;
import com.bridelin.installer.application.InstallerException;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.license.LicenseManager;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.SessionTimeoutCacheThread;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.BandwidthLimitsEnabledParameter;
import com.bridelin.storageServer.admin.BooleanParameter;
import com.bridelin.storageServer.admin.CrossServerLoginParameter;
import com.bridelin.storageServer.admin.IntegerParameter;
import com.bridelin.storageServer.admin.JavaClassParameter;
import com.bridelin.storageServer.admin.LongParameter;
import com.bridelin.storageServer.admin.NetworkAddressParameter;
import com.bridelin.storageServer.admin.NewUserDocumentStoreParameter;
import com.bridelin.storageServer.admin.OwnerDeterminationParameter;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.admin.ParameterImpl;
import com.bridelin.storageServer.admin.ParameterUtil;
import com.bridelin.storageServer.admin.PathParameter;
import com.bridelin.storageServer.admin.RootViewParameter;
import com.bridelin.storageServer.admin.ServerGroupImpl;
import com.bridelin.storageServer.admin.SessionLifecycleClassParameter;
import com.bridelin.storageServer.admin.StringArrayParameter;
import com.bridelin.storageServer.admin.StringParameter;
import com.bridelin.storageServer.admin.UserLifecycleClassParameter;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerEventBroker;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.notification.NotificationEngine;
import com.bridelin.storageServer.smb.SMBBridelinServer;
import com.bridelin.util.EncodingUtil;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;
import com.bridelin.util.XmlParserFactory;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.output.XSSLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ParameterMaster manages server configuration parameters. The parameters are loaded from a database on init, and used during runtime
 * 
 * @see com.bridelin.storageServer.admin.ParameterData
 */
public class ParameterMaster
{

	/*
	Defined parameters:
	 */
	public static StringParameter								AUTHENTICATION_TYPE;
	public static IntegerParameter								BANDWIDTH_INTERVAL_HOURS;
	public static BandwidthLimitsEnabledParameter				BANDWIDTH_LIMITS_ENABLED;
	public static IntegerParameter								BASE_CONNECTION_DEAD_SECONDS;
	public static IntegerParameter								BASE_CONNECTION_EXPIRATION_MINUTES;
	public static IntegerParameter								BASE_MAX_CONNECTIONS;
	public static IntegerParameter								BASE_MIN_CONNECTIONS;
	public static CrossServerLoginParameter						CROSS_SERVER_LOGIN_ENABLED;
	public static StringArrayParameter							CUSTOM_LOG_CLASSES;
	public static StringParameter								DEFAULT_CHARSET;
	public static StringParameter								DEFAULT_COUNTRY;
	public static StringArrayParameter							DEFAULT_CUSTOM_LOG_TRACE_ONS;
	public static StringParameter								DEFAULT_LANGUAGE;
	public static StringParameter								DEFAULT_TIMEZONE;
	public static IntegerParameter								DEFAULT_VIRTUAL_SERVER;
	public static StringArrayParameter							DIRECTORY_INDEX_FILES;
	public static BooleanParameter								DOES_SERVER_AUTO_CHUNK;
	public static StringParameter								EMAIL_ADDRESS;
	public static BooleanParameter								EMAIL_VERIFICATION_ENABLED;
	public static JavaClassParameter							ENCRYPTION_ROUTINE;
	public static StringArrayParameter							ASYNC_EVENT_LISTENER_CLASSES;
	public static StringArrayParameter							SYNC_EVENT_LISTENER_CLASSES;
	public static BooleanParameter								FILE_EVENT_LOGGING_ENABLED;
	public static JavaClassParameter							FILE_SYSTEM_SECURITY_MANAGER_CLASS;
	public static JavaClassParameter							FULL_TEXT_SEARCH_CLASS;
	public static PathParameter									HOME_DIR_FOR_UNAUTH_USERS;
	public static SessionLifecycleClassParameter				HTTP_SESSION_LIFECYCLE_CLASS;
	public static StringParameter								LDAP_APP_PASSWORD;
	public static StringParameter								LDAP_APP_USER_DN;
	public static IntegerParameter								LDAP_DEFAULT_SERVER;
	public static BooleanParameter								LDAP_ENABLED_FLAG;
	public static StringParameter								LDAP_GROUP_DISPLAY_NAME_ATTR_NAME;
	public static StringParameter								LDAP_GROUP_MEMBER_ATTR_NAME;
	public static StringParameter								LDAP_GROUP_OBJECT_CLASS_ATTR_VAL;
	public static StringParameter								LDAP_LANGUAGE_ATTRIBUTE_NAME;
	public static IntegerParameter								LDAP_MAX_ATTEMPTS;
	public static IntegerParameter								LDAP_MAX_CONNECT_ATTEMPT_SECONDS;
	public static BooleanParameter								LDAP_MEMBEROF_INCLUSIVE_FLAG;
	public static StringParameter								LDAP_MEMBERS_OF_ATTRIBUTE_NAME;
	public static StringParameter								LDAP_OBJECT_CLASS_ATTR_NAME;
	public static IntegerParameter								LDAP_SEARCH_TIME_LIMIT;
	public static IntegerParameter								LDAP_SEARCH_TYPE;
	public static IntegerParameter								LDAP_SLEEP_SECONDS;
	public static StringParameter								LDAP_TIMEZONE_ATTRIBUTE_NAME;
	public static IntegerParameter								LDAP_TYPE;
	public static StringParameter								LDAP_UNIQUEID_ATTRIBUTE_NAME;
	public static StringParameter								LDAP_USERID_ATTRIBUTE_NAME;
	public static StringParameter								LDAP_USER_DISPLAYNAME_ATTRIBUTE_NAME;
	public static StringParameter								LDAP_USER_EMAIL_ATTRIBUTE_NAME;
	public static StringParameter								LDAP_USER_OBJECT_CLASS_ATTR_VAL;
	public static IntegerParameter								LOCK_REFRESH_LATENCY_SECONDS;
	public static StringParameter								LOCK_TOKEN;
	public static IntegerParameter								MAX_DASL_QUERY_SIZE;
	public static IntegerParameter								MAX_LOCK_SECONDS;
	public static IntegerParameter								MAX_PRINCIPAL_SEARCH_RESULTS;
	public static IntegerParameter								MIN_LOCK_SECONDS;
	public static StringParameter								MSSQL_DRIVER_NAME;
	public static StringParameter								MULTIPLE_USER_LOCATION_SEARCH;
	public static LongParameter									NEW_USER_BANDWIDTH_QUOTA;
	public static NewUserDocumentStoreParameter					NEW_USER_DOCUMENT_STORE;
	public static LongParameter									NEW_USER_QUOTA_MBYTES;
	public static IntegerParameter								NOTIFICATIONS_REPORT_FREQ;
	public static IntegerParameter								NOTIFICATION_MINIMUM_DELAY_SECONDS;
	public static IntegerParameter								NOTIFICATION_REPORT_OFFSET_SECONDS;
	public static StringParameter								NOTIFICATION_SENDER_EMAIL;
	public static OwnerDeterminationParameter					OWNER_DETERMINATION_METHOD;
	public static PathParameter									PRINCIPAL_SERVLET_IN_PREFIX;
	public static PathParameter									PRINCIPAL_SERVLET_OUT_PREFIX;
	public static RootViewParameter								ROOT_VIEW_STATE;
	public static BooleanParameter								SERVER_HEADER_ENABLED;
	public static PathParameter									SERVLET_IN_PREFIX;
	public static PathParameter									SERVLET_OUT_PREFIX;
	public static IntegerParameter								SESSION_IDLE_TIMEOUT_SECONDS;
	public static IntegerParameter								SESSION_TIMEOUT_SECONDS;
	public static NetworkAddressParameter						SMTP_SERVER;
	public static IntegerParameter								SUBSCRIPTIONS_DEFAULT_EXPIRATION_SECONDS;
	public static BooleanParameter								SUBSCRIPTIONS_ENABLED;
	public static BooleanParameter								TICKETS_ENABLED;
	public static UserLifecycleClassParameter					USER_LIFECYCLE_CLASS;
	public static JavaClassParameter							VIRUSSCAN_CLASS;
	public static StringParameter								VIRUSSCAN_COPYING_COMMAND_LINE_DIRECTORY;
	public static StringParameter								VIRUSSCAN_COPYING_COMMAND_LINE_TEMPLATE;
	public static BooleanParameter								VIRUSSCAN_ENABLED;

	public static IntegerParameter								VIRUSSCAN_MAX_SIMULTANEOUS;
	public static StringArrayParameter							VIRUSSCAN_SERVER_GROUPS;
	public static PathParameter									WEBDAV_SERVLET_IN_PREFIX;
	public static PathParameter									WEBDAV_SERVLET_OUT_PREFIX;
	public static BooleanParameter								WEBUI_CREATE_USER_ENABLED;
	public static BooleanParameter								WEBUI_ENABLED;
	/**
	 * Fixed once, when the class is loaded, and used throughout this class to choose between full
	 * server behaviour and the reduced non-server behaviour.
	 */
	public static final boolean									SERVER_INSTANCE;
	/**
	 * A clock difference from the database larger than this in either direction makes
	 * checkSystemTimeOffset throw, which aborts load(): 1,800,000 ms.
	 */
	private static final long									OFFSET_THRESHOLD	= 1000L * 60L * 30L;				// 30 minutes in milliseconds
	/**
	 * Set by load() while an instance is being built. It stays set if construction or the clock
	 * check throws, which makes later loads throw "not ready" and keeps isReady() false.
	 */
	private static boolean										m_constructingNewInstance					= false;
	/**
	 * Set by init() only after a successful load. It is cleared by stopAllThreads() and by a
	 * failed init(), and reload() does nothing while it is false.
	 */
	private static boolean										m_init										= false;
	/**
	 * Written at the start of each constructor run, so it marks the latest construction attempt
	 * even if that attempt then fails.
	 */
	private static Timestamp									m_lastReload;
	/**
	 * Tells stopThreadsForRestart whether startThreads has run since the last stop.
	 */
	private static boolean										m_threadsAreStarted							= false;
	/**
	 * Set only at the end of a successful loadParametersFromDB; nothing in this class resets it.
	 */
	private static boolean										m_isLoadedFromDB							= false;
	static
	{
		// The property is read once during class initialization, so changing it later does not
		// change SERVER_INSTANCE.
		String runMode = System.getProperty("Bridelin.RunMode", "server");
		// SERVER_INSTANCE is true when Bridelin.RunMode is absent or exactly "server". Every other
		// value selects the non-server behaviour throughout this class.
		SERVER_INSTANCE = (runMode.equals("server")) ? true : false;
		// Runs after SERVER_INSTANCE has been assigned and passes this class together with the
		// "default" group name.
		ParameterUtil.initParameterFields(null, ParameterMaster.class, "default");
	};
	/**
	 * Per-instance message buffer. It starts with the startup messages, collects construction
	 * errors and license text, and becomes the message of the RuntimeException thrown by a failed
	 * constructor.
	 */
	private StringBuffer										m_initMesgs									= new StringBuffer(StartupParameters.getStartupMessages());

	private static final String									m_bridelinReleaseVersion						= Version.getReleaseVersion();
	private static final String									m_bridelinPatchVersion						= Version.getPatchVersion();
	private static final String									m_className									= "com.bridelin.common.ParameterMaster";
	private static final String									RCSVersion									= ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/ParameterMaster.java,v 42.22 2004/07/28 18:49:22 builder Exp $");
	/**
	 * Assigned in load() and cleared by reload(), stopAllThreads(), a failed init() and a failed
	 * clock check. A null value means that the next getInstance() builds a new instance.
	 */
	private static ParameterMaster								m_singleton									= null;

	/**
	 * Returns #DBTYPES# type of DB used by the base connection
	 * 
	 * @return Returns #DBTYPES# type of DB used by the base connection
	 */
	public static String getBaseDBType()
	{
		// This getter and the ones below it only forward to StartupParameters, so their values
		// come from startup configuration and not from the parameter tables.
		return StartupParameters.getBaseDBType();
	}

	/**
	 * Returns user name for the called used to connect to base DB
	 * 
	 * @return Returns user name for the called used to connect to base DB
	 */
	public static String getBaseDBUserName()
	{
		return StartupParameters.getBaseDBUserName();
	}

	/**
	 * Returns password for the called used to connect to base DB
	 * 
	 * @return Returns password for the called used to connect to base DB
	 */
	public static String getBaseDBPassword()
	{
		// The password goes only into getBaseConnection. Neither the parameter listing nor the
		// failure text of loadParametersFromDB includes it.
		return StartupParameters.getBaseDBPassword();
	}

	/**
	 * Returns the URL for the base (parameter) data source connection
	 * 
	 * @return Returns the URL for the base (parameter) data source connection
	 */
	public static String getBaseJDBCConnectionURL()
	{
		return StartupParameters.getBaseJDBCConnectionURL();
	}

	/**
	 * Returns the driver class name (used with Class.forName()) to be loaded and instantiates with JDBC is requested
	 * 
	 * @return Returns the driver class name (used with Class.forName()) to be loaded and instantiates with JDBC is requested
	 */
	public static String getBaseJDBCDriverName()
	{
		return StartupParameters.getBaseJDBCDriverName();
	}

	/**
	 * This is the name of the installation, for use in differentiating similar installations on the same machine.
	 * 
	 * @return Returns the name of the installation
	 */
	public static String getInstall()
	{
		return StartupParameters.getInstall();
	}

	/**
	 * Returns license key
	 * 
	 * @return Returns license key
	 */
	public static String getLicense()
	{
		return StartupParameters.getLicense();
	}

	/**
	 * Returns name of server group / stripe group this server belongs to
	 * 
	 * @return Returns name of server group / stripe group this server belongs to
	 */
	public static String getServerGroupName()
	{
		return StartupParameters.getServerGroupName();
	}

	/**
	 * Returns the IP address of this server
	 * 
	 * @return Returns the IP address of this server
	 */
	public static String getServerIPAddress()
	{
		return StartupParameters.getServerIPAddress();
	}

	/**
	 * Return a String representation of the time when the server was last reloaded
	 * 
	 * @return String representation of the time when the server was last reloaded
	 */
	public static String getLastReload()
	{
		// A new formatter is built on each call because SimpleDateFormat instances must not be
		// shared between threads without locking.
		SimpleDateFormat l_format = new SimpleDateFormat("yyyy MM dd HH:mm:ss z");
		return l_format.format(m_lastReload);
	}

	/**
	 * Return true if the parameters have been loaded from the database
	 * 
	 * @return true if the parameters have been loaded
	 */
	public static boolean isLoadedFromDB()
	{
		return m_isLoadedFromDB;
	}

	/**
	 * Return a String representation of all the parameters available
	 * 
	 * @return String containing server parameters for this server group
	 */
	public static String getParameterListing()
	{
		// getInstance() builds the instance if none exists, so this call can trigger a full load
		// and can throw a RuntimeException when construction fails or is already under way.
		ParameterMaster l_pm = getInstance();
		return l_pm.getInstanceParameterListing();
	}

	/**
	 * Return a String representation of all the parameters available, localized for given language
	 * 
	 * @param p_languageCode -
	 *            language code of the message bundle to use
	 * @return String containing server parameters for this server group
	 */
	public static String getParameterListing(String p_languageCode)
	{
		ParameterMaster l_pm = getInstance();
		return l_pm.getInstanceParameterListing(p_languageCode);
	}

	/**
	 * Initializes parameters and basic server environment. Should be called as soon as possible.
	 * 
	 */
	public synchronized static void init()
	{
		try
		{
			if (!m_init)
			{
				// Nothing is loaded while a construction is under way or after a failed one has
				// left m_constructingNewInstance set. In those cases m_init stays false.
				if (m_singleton == null && !m_constructingNewInstance)
				{
					load();
					// Set only after load() returns normally, so reload() stays inert after a
					// failed start.
					m_init = true;
				}
			}
		}
		catch (RuntimeException l_re)
		{
			{
				System.out.println("Bridelin WebFile Server failed to load " + Version.getPatchVersion());
				l_re.printStackTrace();
				// The construction flag is left set. Every later load() with no instance then
				// throws, and isReady() stays false, so a failed start is not retried by later
				// init() calls.
				m_constructingNewInstance = true;
				m_init = false;
				m_singleton = null;
			}
		}
	}

	/**
	 * Call if server is already running and want to pick up new parameters
	 * 
	 */
	public synchronized static void reload()
	{
		// Clearing the singleton makes load() build a fresh instance. load() also stops the
		// previously started threads and starts them again with the new values.
		if (m_init)
		{
			m_singleton = null;
			load();
		}
	}

	/**
	 * Get the value of the specified parameter. Will return null if called on a parameter which is only vaild specific to a server.
	 * 
	 * @param p_paramIndex
	 *            - Index of the desired parameter.
	 */
	public static Parameter getGlobalParameter(int p_paramIndex)
	{
		Parameter l_return = null;
		try
		{
			// Only the InternalException for a non-global index is caught. A RuntimeException from
			// a failed load inside getInstance() propagates to the caller.
			l_return = getInstance().getInstanceParameter(p_paramIndex);
		}
		catch (InternalException l_ie)
		{
			// This is the only path that returns null: the index was not a global parameter.
			XSSLog.logException(XSSLog.ERROR, "ParameterMaster:267", l_ie);
		}

		return l_return;
	}

	public static void setParameter(Context p_context, String p_serverGroup, String p_parameterName, String p_value) throws StorageServerException
	{
		try
		{
			// The context must be a ContextImpl. The write uses that context's base connection, so
			// this method opens no connection of its own.
			JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
			ParameterMasterSql l_pms = (ParameterMasterSql) l_dbcon.sqlClassLookup("com.bridelin.common.ParameterMaster");
			// The SQL helper takes its arguments as value, group and name, which differs from the
			// order of this method's own parameters.
			l_pms.setParameter(l_dbcon, p_value, p_serverGroup, p_parameterName);
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("ParameterMaster:172", l_ie, p_context);
		}

		// Reached only when the write did not throw, so a failed write never requests a parameter
		// reload.
		CacheMaster.setReloadParams(p_context);
	}

	public static void removeParameter(Context p_context, String p_serverGroup, String p_parameterName) throws StorageServerException
	{
		try
		{
			// Both checks below run before the database is touched. Global parameters are rejected
			// first and the "default" group second.
			int l_index = ParameterData.getParameterIndex(p_parameterName);
			if (ParameterData.isGlobalParameter(l_index))
			{
				// This StorageServerException is not an InternalException, so it passes through
				// the catch below unchanged.
				throw new StorageServerException("ParameterMaster:163 - can't remove global parameter", p_context);
			}
			if (p_serverGroup.equals("default"))
			{
				throw new StorageServerException("ParameterMaster:165 - can't remove default server group parameter", p_context);
			}
			JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
			ParameterMasterSql l_pms = (ParameterMasterSql) l_dbcon.sqlClassLookup("com.bridelin.common.ParameterMaster");
			l_pms.removeParameter(l_dbcon, p_serverGroup, p_parameterName);
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("ParameterMaster:171", l_ie, p_context);
		}

		CacheMaster.setReloadParams(p_context);
	}

	public static void startStorageThread()
	{
		// In non-server mode the storage thread is never started, and a thread that is already
		// running is not restarted.
		if ((SERVER_INSTANCE) && (!StorageThread.getInstance().isRunning()))
		{
			StorageThread.getInstance().startRunning();
		}
	}

	public static void addServerGroup(Context p_context, String p_serverGroup) throws StorageServerException
	{
		try
		{
			JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
			ParameterMasterSql l_pms = (ParameterMasterSql) l_dbcon.sqlClassLookup("com.bridelin.common.ParameterMaster");
			// Like setParameter, this uses the context's connection and requests a reload only
			// after the insert succeeds.
			l_pms.addServerGroup(l_dbcon, p_serverGroup);
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("ParameterMaster:30", l_ie, p_context);
		}

		CacheMaster.setReloadParams(p_context);
	}

	public static void removeServerGroup(Context p_context, String p_serverGroup) throws StorageServerException
	{
		try
		{
			JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
			ParameterMasterSql l_pms = (ParameterMasterSql) l_dbcon.sqlClassLookup("com.bridelin.common.ParameterMaster");
			// The reload request below runs only if the removal did not throw.
			l_pms.removeServerGroup(l_dbcon, p_serverGroup);
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("ParameterMaster:307", l_ie, p_context);
		}

		CacheMaster.setReloadParams(p_context);
	}
	
	public static String getBridelinPatchVersionNumber() {
		return m_bridelinPatchVersion;
	}

	public static String getBridelinReleaseVersionNumber() {
		return m_bridelinReleaseVersion;
	}

	/**
	 * Returns true if we're ready for service
	 * 
	 * @return true if ready
	 */
	public static boolean isReady()
	{
		// Ready means an instance exists and no construction is under way, so it is false both
		// during a load and after a failed one.
		return (m_singleton != null && !m_constructingNewInstance) ? true : false;
	}

	/**
	 * Registers this server with database.
	 * 
	 * @exception InternalException
	 */
	public static boolean registerServer() throws InternalException
	{
		JDBCConnection l_dbcon = null;
		try
		{
			try
			{
				// Uses a pooled connection. Loads during construction go through getBaseConnection
				// instead.
				l_dbcon = JDBCConnectionPool.borrowBaseConnection();
				ParameterMasterSql l_pms = (ParameterMasterSql) l_dbcon.sqlClassLookup("com.bridelin.common.ParameterMaster");

				ServerGroup l_sg = ServerGroup.getCurrentServerGroup();

				// Registers the server's IP address, the admin port of the current server group,
				// the group name and the current GMT time.
				boolean l_ret = l_pms.registerServer(l_dbcon, getServerIPAddress(), l_sg.getServerInternalAdminPortNum(), getServerGroupName(), ServletUtil.getGMT());
				// The commit comes before the return, and the finally block hands the connection
				// back to the pool on success and on failure alike.
				l_dbcon.commit();
				return l_ret;
			}
			finally
			{
				if (l_dbcon != null)
				{
					JDBCConnectionPool.returnConnection(l_dbcon);
				}
			}
		}
		catch (SQLException l_se)
		{
			// Only SQLException is wrapped. An InternalException from the lookup or the
			// registration passes through unchanged.
			throw new InternalException("ParameterMaster:262", l_se);
		}
	}

	public synchronized static void stopAllThreads()
	{
		// Does nothing when no instance exists, so repeated calls, for example from the shutdown
		// hook, are harmless after the first.
		if (m_singleton != null)
		{
			// Stops the SMB server, the storage thread, notifications, periodic daemons and the
			// session timeout thread, and flushes the logger so buffered entries are written
			// before shutdown completes.
			SMBBridelinServer.getInstance().stopRunning();
			StorageThread.getInstance().stopRunning();
			NotificationEngine.stopRunning();
			PeriodicDaemonThread.stopAll();
			XSSLogger.getInstance().flush();
			SessionTimeoutCacheThread.getInstance().stopRunning();

			// Clearing both fields lets a later init() build a new instance. m_threadsAreStarted
			// and m_constructingNewInstance are left untouched.
			m_init = false;
			m_singleton = null;
		}
	}

	private static synchronized ParameterMaster getInstance()
	{
		ParameterMaster l_singleton = m_singleton;
		// The field is read under the class lock, so a load in progress on another thread is
		// waited for. load() either sets the singleton or throws, so this loop ends by returning
		// an instance or by propagating the exception.
		while (l_singleton == null)
		{
			load();
			l_singleton = m_singleton;
		}
		return l_singleton;
	}

	private static synchronized void load()
	{
		if (m_singleton == null)
		{
			// Guards against re-entry. If code run by the constructor reaches getInstance(), it
			// arrives here with the singleton still null and gets this exception instead of
			// recursing.
			if (m_constructingNewInstance)
			{
				throw new RuntimeException("ParameterMaster:312 - parameterMaster not ready");
			}
			// Set before construction starts. If the constructor throws, m_singleton stays null
			// and this flag stays true.
			m_constructingNewInstance = true;
			m_singleton = new ParameterMaster();

			if (XSSLog.m_bAdminTrace)
			{
				XSSLog.log(XSSLog.ADMIN_TRACE, "ParameterMaster:296", "New ParameterMaster instance created and parameters reloaded from database");
			}

			try
			{
				// Runs after the instance exists. A failure discards the instance but leaves the
				// construction flag set.
				m_singleton.checkSystemTimeOffset();
				XmlParserFactory.init();
			}
			catch (RuntimeException l_re)
			{
				m_singleton = null;
				throw l_re;
			}

			// threads - stop everything first since we could be restarting
			stopThreadsForRestart();

			if (XSSLog.m_bAdminTrace)
			{
				XSSLog.log(XSSLog.ADMIN_TRACE, "ParameterMaster:308", "ParameterMaster has stopped previously running delegation threads ");
			}

			try
			{
				// A failure to start threads is only logged, and loading continues with
				// registration.
				startThreads();
				if (XSSLog.m_bAdminTrace)
				{
					XSSLog.log(XSSLog.ADMIN_TRACE, "ParameterMaster:315", "ParameterMaster has started delegation threads ");
				}
			}
			catch (InternalException l_ie)
			{
				XSSLog.logException(XSSLog.ERROR, "ParameterMaster:298", "Failure to start storage server or event threads", l_ie);
			}

			// register
			try
			{
				// A registration failure is logged only in server mode, and only at INFO level. In
				// other modes it is silent.
				registerServer();
				if (XSSLog.m_bAdminTrace)
				{
					XSSLog.log(XSSLog.ADMIN_TRACE, "ParameterMaster:329", "ParameterMaster has registered this server ");
				}
			}
			catch (InternalException l_ie)
			{
				if (SERVER_INSTANCE)
				{
					XSSLog.logException(XSSLog.INFO, "ParameterMaster:305", "Failure to register server with database", l_ie);
				}
			}

			// parameters
			if (SERVER_INSTANCE)
			{
				// The collected initialization messages are logged only when there are any.
				if (m_singleton.m_initMesgs.length() > 0)
				{
					XSSLog.log(XSSLog.INFO, "ParameterMaster:303", "Bridelin WebFile Server Initialization Messages\n" + m_singleton.m_initMesgs.toString());
				}

				m_singleton.logParameterListing();
			}
		}

		// Runs on every load(), including one that found an instance already present. Reaching
		// this point is the only place the construction flag is cleared.
		EncodingUtil.reload();
		m_constructingNewInstance = false;
	}

	/**
	 * Logs a parameter listing on a separate thread
	 */
	private void logParameterListing()
	{
		// The listing is built and logged on its own thread, so load(), which holds the class
		// lock, does not wait for it.
		Runnable l_runnable = new ParameterListingRunnable(this);
		Thread l_thread = new Thread(l_runnable, "Parameter Listing");
		l_thread.start();
	}

	private ParameterMaster()
	{
		try
		{
			// Recorded before any database work, so a failed construction still updates the reload
			// time.
			m_lastReload = ServletUtil.getGMT();

			if (!SERVER_INSTANCE)
			{
				// Only non-server processes get a JVM shutdown hook that stops all threads on
				// exit.
				Runtime.getRuntime().addShutdownHook(new Thread()
				{
					public void run()
					{
						stopAllThreads();
					}
				});
			}

			// load JDBC driver
			loadMSSqlDriver();

			// Construction steps run in a fixed order: driver, version check, parameter load,
			// license. The first one to throw skips all the rest.
			checkReleaseVersionAgainstDB();

			// load db params
			loadParametersFromDB();

			// check license
			checkLicense();
		}
		catch (Exception l_e)
		{
			// Every exception ends here, including the RuntimeException from the version check.
			// The caller sees a RuntimeException that carries all collected messages plus the
			// stack trace.
			m_initMesgs.append(StringUtil.getExceptionStackTrace(l_e));
			throw new RuntimeException(m_initMesgs.toString());
		}
	}

	private static void startThreads() throws InternalException
	{
		// Set before anything starts, so a start that fails partway is still stopped by
		// stopThreadsForRestart on the next reload.
		m_threadsAreStarted = true;
		// The logger and the keep-alive thread are not stopped on restart, so they are started
		// only when they are not already running.
		if (!XSSLogger.getInstance().isRunning())
		{
			XSSLogger.getInstance().startRunning();
		}

		if (!KeepAliveThread.getInstance().isRunning())
		{
			KeepAliveThread.getInstance().startRunning();
		}

		// The versioning and access-logging features are started in every run mode, and
		// stopThreadsForRestart stops them again.
		DefaultVersioningFeature.startRunning();
		DefaultAccessLoggingFeature.startRunning();

		if (SERVER_INSTANCE)
		{
			// Everything in this block is for server mode only. Non-server processes get just the
			// logger, the keep-alive thread, the two features, and whatever startStorageThread
			// decides.
			StorageServerEventBrokerImpl.getInstance().startRunning();

			DirectorySizeManagerThread.getInstance().startRunning();

			// The notification engine starts only when subscriptions are enabled, but
			// stopThreadsForRestart stops it unconditionally.
			if (Parameters.isSubscriptionsEnabled())
			{
				NotificationEngine.startRunning();
			}

			// Bandwidth listeners are registered unless getBandwidthLimitsEnabled() returns
			// exactly BANDWIDTH_OFF.
			if (Parameters.getBandwidthLimitsEnabled() != Parameters.BANDWIDTH_OFF)
			{
				if (XSSLog.m_bAdminTrace)
				{
					XSSLog.log(XSSLog.ADMIN_TRACE, "ParameterMaster:367", "Loading bandwidth restriction listeners");
				}
				StorageServerEventBroker.addFileSystemBandwidthListener(BandwidthUsedListener.getInstance(), true);
			}

			if (Parameters.isFileEventLoggingEnabled())
			{
				if (XSSLog.m_bAdminTrace)
				{
					XSSLog.log(XSSLog.ADMIN_TRACE, "ParameterMaster:373", "Loading file access logging listeners");
				}
				// The single AccessLogger instance is registered for nine kinds of events: change,
				// copy, create, delete, logging disabled, logging enabled, move, read and comment.
				AccessLogger l_logger = AccessLogger.getInstance();
				StorageServerEventBroker.addFileSystemEntryChangedListener(l_logger, true);
				StorageServerEventBroker.addFileSystemEntryCopiedListener(l_logger, true);
				StorageServerEventBroker.addFileSystemEntryCreatedListener(l_logger, true);
				StorageServerEventBroker.addFileSystemEntryDeletedListener(l_logger, true);
				StorageServerEventBroker.addFileSystemEntryLoggingDisabledListener(l_logger, true);
				StorageServerEventBroker.addFileSystemEntryLoggingEnabledListener(l_logger, true);
				StorageServerEventBroker.addFileSystemEntryMovedListener(l_logger, true);
				StorageServerEventBroker.addFileSystemEntryReadListener(l_logger, true);
				StorageServerEventBroker.addCommentListener(l_logger, true);
			}
			// Custom asynchronous listeners are registered before the synchronous ones, after the
			// built-in listeners above.
			loadCustomEventListeners(true);
			loadCustomEventListeners(false);

			SMBBridelinServer.getInstance().startIfNecessary();

			// The session timeout thread is started only when it is not already running.
			// stopThreadsForRestart stops it, so a reload starts it again here.
			if (!SessionTimeoutCacheThread.getInstance().isRunning())
			{
				SessionTimeoutCacheThread.getInstance().startRunning();
			}
		}

		// startStorageThread checks SERVER_INSTANCE itself, so this call is harmless in non-server
		// mode.
		startStorageThread();

		// Hand this instance to KeepAliveThread
		KeepAliveThread.getInstance().addObject("ParameterMaster", m_singleton);
	}

	private static void loadCustomEventListeners(boolean p_asynchronous)
	{
		String[] l_listeners;
		if (p_asynchronous)
		{
			// Each entry must be a fully qualified class name that Class.forName can resolve.
			l_listeners = Parameters.getAsyncEventListenerClasses();
		}
		else
		{
			l_listeners = Parameters.getSyncEventListenerClasses();
		}

		// extra trace message for sysadmins
		if (l_listeners.length > 0 && XSSLog.m_bAdminTrace)
		{
			String l_listenersStr = null;
			try
			{
				int l_parameter = p_asynchronous ? Parameters.ASYNC_EVENT_LISTENER_CLASSES : Parameters.SYNC_EVENT_LISTENER_CLASSES;
				l_listenersStr = Parameters.getGlobalParameter(l_parameter).getValue();
			}
			catch (Exception l_e)
			{
			}

			if (XSSLog.m_bAdminTrace)
			{
				String l_type = p_asynchronous ? "asynchronous" : "synchronous";
				XSSLog.log(XSSLog.ADMIN_TRACE, "ParameterMaster:373", "Loading custom " + l_type + " listeners: " + l_listenersStr);
			}
		}

		// Each name goes through three steps: load, instantiate, register. Each step catches its
		// own exception and logs it, so one bad name never stops the loop over the remaining
		// names.
		for (int i = 0; i < l_listeners.length; i++)
		{
			Class l_class = null;
			EventListener l_listen = null;

			try
			{
				l_class = Class.forName(l_listeners[i]);
			}
			catch (Exception l_e)
			{
				XSSLog.log(XSSLog.ERROR, "ParameterMaster:443", "Event listener class '" + l_listeners[i] + "' not found");
			}

			try
			{
				// Needs an accessible no-argument constructor. A class that does not implement
				// EventListener fails the cast here, and that failure is logged as an
				// instantiation error.
				l_listen = (EventListener) l_class.newInstance();
			}
			catch (Exception l_e)
			{
				XSSLog.log(XSSLog.ERROR, "ParameterMaster:444", "Unable to instantiate " + l_listeners[i] + ": " + l_e);
			}

			try
			{
				// The same p_asynchronous flag that chose the name list also chooses the broker
				// method.
				if (p_asynchronous)
				{
					StorageServerEventBrokerImpl.addAsyncListener(l_listen);
				}
				else
				{
					StorageServerEventBrokerImpl.addSyncListener(l_listen);
				}
			}
			catch (Exception l_e)
			{
				XSSLog.log(XSSLog.ERROR, "ParameterMaster:445", "Unable add listener " + l_listeners[i]);
			}
		}
	}

	private static void stopThreadsForRestart()
	{
		// Does nothing if startThreads has not run. The flag is cleared before stopping, so a
		// second call returns immediately.
		if (!m_threadsAreStarted)
		{
			return;
		}
		m_threadsAreStarted = false;

		StorageServerEventBrokerImpl.getInstance().stopRunning();
		// Clearing the broker's listeners lets startThreads register listeners from the new
		// parameter values without keeping the old set.
		StorageServerEventBrokerImpl.clearListeners();

		DirectorySizeManagerThread.getInstance().stopRunning();
		NotificationEngine.stopRunning();

		DefaultVersioningFeature.stopRunning();
		DefaultAccessLoggingFeature.stopRunning();

		SessionTimeoutCacheThread.getInstance().stopRunning();
	}

	/*
	 * Check the license key; startup fails if it is invalid.
	 */
	private void checkLicense() throws InternalException
	{
		boolean l_valid = false;
		// The connection is opened outside the try block. A connection failure therefore
		// propagates as an InternalException and is not treated as an invalid license.
		JDBCConnection l_dbcon = getBaseConnection();
		LicenseManager l_manager = new LicenseManager(l_dbcon);
		try
		{
			try
			{
				l_valid = l_manager.checkLicense(ParameterMaster.getLicense());
			}
			finally
			{
				l_dbcon.close();
				l_dbcon = null;
			}
		}
		catch (Exception l_e)
		{
			l_valid = false;
		}

		// An invalid license adds explanatory text to m_initMesgs and throws. The constructor
		// turns this into a RuntimeException whose message contains that text.
		if (!l_valid)
		{
			m_initMesgs.append(System.getProperty("line.separator"));
			m_initMesgs.append(System.getProperty("line.separator"));
			m_initMesgs.append("Cannot start server, your License is invalid (" + getLicense() + ")");
			m_initMesgs.append(System.getProperty("line.separator"));
			m_initMesgs.append("Please contact your sales representative");
			m_initMesgs.append(System.getProperty("line.separator"));
			m_initMesgs.append(System.getProperty("line.separator"));
			m_initMesgs.append(System.getProperty("line.separator"));
			throw new InternalException("ParameterMaster:486");
		}
	}

	private void loadParametersFromDB() throws InternalException, Exception
	{
		// Attempt to get the default parameters, and then get the parameters for the current server group.
		JDBCConnection l_conn = null;
		// Retry trace: each failed attempt checks l_tries before incrementing it. Failures 1 to 10
		// sleep for one second and retry, and the eleventh failure rethrows, so there are at most
		// 11 attempts and about 10 seconds of waiting.
		int l_tries = 0;

		do
		{
			try
			{
				l_conn = getBaseConnection();
			}
			catch (Exception l_e)
			{
				// retry about once a second, give up after 10 retries
				if (l_tries++ == 10)
				{
					throw l_e;
				}

				try
				{
					Thread.sleep(1000);
				}
				catch (Exception l_e2)
				{
				}
			}
		}
		while (l_conn == null);

		try
		{
			try
			{
				l_conn.setAutoCommit(false);

				JDBCResultSet l_rset = null;
				// The array has one slot per parameter index 0 to 127, matching ParameterData's
				// numbering. l_overridden records which slots came from the server group rather
				// than from the defaults.
				String l_paramValues[] = new String[128];
				Boolean l_overridden[] = new Boolean[128];

				// default values
				ParameterMasterSql l_pms = (ParameterMasterSql) l_conn.sqlClassLookup("com.bridelin.common.ParameterMaster");
				Hashtable l_defaultValues = l_pms.loadParametersFromDB(l_conn, "default");
				for (int i = 0; i < 128; i++)
				{
					// A name that has no "default" row leaves a null slot. For a global parameter,
					// that null later makes loadValuesIntoGlobals throw.
					l_paramValues[i] = (String) l_defaultValues.get(ParameterData.getParameterName(i));
					l_overridden[i] = new Boolean(false);
				}

				// current stripe group values
				if (!getServerGroupName().equals("default"))
				{
					Hashtable l_thisSGValues = l_pms.loadParametersFromDB(l_conn, getServerGroupName());
					for (int i = 0; i < 128; i++)
					{
						String l_name = ParameterData.getParameterName(i);
						// Only non-null group values replace defaults. For example, if "default"
						// holds 30 for a name and the current group holds 60, the slot becomes 60
						// and is flagged as overridden, while names without a group row keep their
						// default values.
						if (l_thisSGValues.get(l_name) != null)
						{
							l_paramValues[i] = (String) l_thisSGValues.get(l_name);
							l_overridden[i] = new Boolean(true);
						}
					}
				}

				// init global
				loadValuesIntoGlobals(l_paramValues);

				// load rest! (setup with current stripe group)
				ServerGroupImpl.loadCurrentServerGroup(getServerGroupName(), l_paramValues, l_overridden);

				// Commits only after both loads succeed. The finally block closes the connection
				// whether or not the load succeeded.
				l_conn.commit();
			}
			finally
			{
				if (l_conn != null)
				{
					l_conn.close();
					l_conn = null;
				}
			}
		}
		catch (Exception l_e)
		{
			// connection settings are only reported when loading failed
			m_initMesgs.append("  Bridelin.Install=" + getInstall());
			m_initMesgs.append(System.getProperty("line.separator"));
			m_initMesgs.append("  Bridelin.ServerGroup=" + getServerGroupName());
			m_initMesgs.append(System.getProperty("line.separator"));
			m_initMesgs.append("  Bridelin.BaseDBType=" + getBaseDBType());
			m_initMesgs.append(System.getProperty("line.separator"));
			m_initMesgs.append("  Bridelin.BaseDBUserName=" + getBaseDBUserName());
			m_initMesgs.append(System.getProperty("line.separator"));
			m_initMesgs.append("  Bridelin.BaseJDBCConnectionURL=" + getBaseJDBCConnectionURL());
			m_initMesgs.append(System.getProperty("line.separator"));

			throw l_e;
		}
		// Reached only when nothing above threw.
		m_isLoadedFromDB = true;
	}

	private void loadValuesIntoGlobals(String[] p_values) throws InternalException
	{
		for (int i = 0; i < 128; i++)
		{
			// Only global indices are applied here. Indices that are not global are handled by the
			// server group.
			if (ParameterData.isGlobalParameter(i))
			{
				String l_error;
				ParameterImpl l_parameter = ParameterData.getParameterInstance(i);
				if (l_parameter == null)
				{
					// A missing parameter instance or a missing value aborts the whole load. A
					// value the parameter rejects is only logged.
					throw new InternalException("ParameterMaster:659 - missing parameter at " + i);
				}
				if (p_values[i] == null)
				{
					throw new InternalException("ParameterMaster:657 - missing value for " + i);
				}

				// startupSetValue returns null when it accepts the value and returns an error text
				// otherwise, and loading continues in both cases.
				if ((l_error = l_parameter.startupSetValue(p_values[i])) != null)
				{
					XSSLog.log(XSSLog.ADMIN_ERROR, "ParameterMaster:711", l_error);
				}
			}
		}
	}

	private void loadMSSqlDriver() throws InternalException
	{
		// The base DB type must be known before any driver decision.
		if (getBaseDBType() == null)
		{
			throw new InternalException("ParameterMaster:774 - must know base db type before loading db driver");
		}

		// Explicit driver loading happens for this one type only. For every other type this method
		// loads nothing.
		if (getBaseDBType().equals("mssql"))
		{
			try
			{
				Class.forName(getBaseJDBCDriverName()).newInstance();
			}
			catch (Exception l_e)
			{
				throw new InternalException("ParameterMaster:781 - Failed to load Mssql JDBC driver: '" + getBaseJDBCDriverName() + "'", l_e);
			}
		}
	}

	/* =============================================================================================================================
	Section: ParameterMaster query methods
	============================================================================================================================= */

	/**
	 * Get the specified parameter. Throws if called on a parameter which is not global.
	 * 
	 * @param p_paramIndex
	 *            - Index of the desired parameter.
	 * @throws InternalException
	 *             - if the parameter is not global
	 */
	private Parameter getInstanceParameter(int p_paramIndex) throws InternalException
	{
		// Only global parameters can be read here. Server-group parameters are rejected with an
		// InternalException, which getGlobalParameter turns into null.
		if (ParameterData.isGlobalParameter(p_paramIndex))
		{
			return ParameterData.getParameterInstance(p_paramIndex);
		}
		else
		{
			throw new InternalException("ParameterMaster:783 - Parameter index " + p_paramIndex + " does not appear to be a global parameter.");
		}
	}

	/**
	 * Return a String representation of all the parameters available, localized for given language
	 * 
	 * @return String containing server parameters for this server group
	 */
	private String getInstanceParameterListing(String p_languageCode)
	{
		// Uses the message bundle for the given language. The overload below uses the default
		// bundle, and both build the same listing.
		MessageBundle l_msgBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Admin", p_languageCode);
		return getInstanceParameterListing(l_msgBun);
	}

	/**
	 * Return a String representation of all the parameters available.
	 * 
	 * @return String containing server parameters for this server group
	 */
	private String getInstanceParameterListing()
	{
		MessageBundle l_msgBun = MessageBundleFactory.getDefaultMessageBundle("com.bridelin.storageServer.messages.Admin");
		return getInstanceParameterListing(l_msgBun);
	}

	/**
	 * Return a String representation of all the parameters available.
	 * 
	 * @return String containing server parameters for this server group
	 */
	private String getInstanceParameterListing(MessageBundle p_msgBun)
	{

		StringBuffer l_listing = new StringBuffer();
		String l_line = System.getProperty("line.separator");

		// Parameter Listing
		l_listing.append(p_msgBun.getString("WFS_PARAMETER_LISTING"));
		l_listing.append(l_line);

		// Bridelin WebFile Server___
		l_listing.append(p_msgBun.getString("WFS_VERSION") + ": ");
		l_listing.append(ParameterMaster.getBridelinPatchVersionNumber());
		l_listing.append(l_line);

		// Server Reloaded At
		l_listing.append(p_msgBun.getString("SERVER_RELOADED_AT") + ": " + ParameterMaster.getLastReload() + l_line);

		// Only server mode adds the run-mode line.
		if(SERVER_INSTANCE)
		{		
		l_listing.append("Bridelin.RunMode = BridelinStorageServer");
		l_listing.append(l_line);
		}

		// Initialization Parameter Values
		l_listing.append(p_msgBun.getString("INIT_PARAMETER_VALUES"));
		l_listing.append(l_line);
		l_listing.append("  Bridelin.Install=" + getInstall());
		l_listing.append(l_line);
		l_listing.append("  Bridelin.ServerGroup=" + getServerGroupName());
		l_listing.append(l_line);
		l_listing.append("  Bridelin.BaseJDBCConnectionURL=" + getBaseJDBCConnectionURL());
		l_listing.append(l_line);
		l_listing.append("  Bridelin.ServerIPAddress=" + getServerIPAddress());
		l_listing.append(l_line);
		l_listing.append(l_line);
		l_listing.append(p_msgBun.getString("GLOBAL_PARAMETER_VALUES"));
		l_listing.append(l_line);

		//build up a list of parameters so we can alphabetize them
		Vector l_params = new Vector();
		// Collects one line per global parameter, in index order, and sorts the lines afterwards.
		for (int i = 0; i < 128; i++)
		{
			try
			{
				if (ParameterData.isGlobalParameter(i))
				{
					StringBuffer l_tempString = new StringBuffer();
					ParameterImpl l_parameter = ParameterData.getParameterInstance(i);
					l_tempString.append("  ");
					l_tempString.append(l_parameter.getName());
					l_tempString.append("=");
					// Values marked hidden are replaced by the bundle's placeholder text, so
					// secrets do not appear in logged listings.
					l_tempString.append(l_parameter.isValueHidden() ? p_msgBun.getString("HIDDEN_PARAMETER_VALUE") : l_parameter.getValue()); // hide hidden values
					l_tempString.append(l_line);
					l_params.add(l_tempString.toString());
				}
			}
			catch (InternalException l_ie)
			{
				// An index whose lookup throws is logged and left out of the listing, and the loop
				// continues.
				XSSLog.logException(XSSLog.ADMIN_ERROR, "ParameterMaster:944", l_ie);
			}
		} //end for loop

		//print out alphabetized params
		String[] l_sortMe = new String[l_params.size()];
		l_params.copyInto(l_sortMe);
		// Every line starts with two spaces followed by the name, so sorting whole lines orders
		// them by name using String.compareTo, which places uppercase before lowercase.
		Arrays.sort(l_sortMe);
		for (int i = 0; i < l_sortMe.length; i++)
		{
			l_listing.append(l_sortMe[i]);
		}

		l_listing.append(l_line);
		l_listing.append(p_msgBun.getString("SERVER_GROUP_PARAMETER_VALUES"));
		l_listing.append(l_line);

		l_listing.append(((ServerGroupImpl) ServerGroup.getCurrentServerGroup()).getParameterListing());
		l_listing.append(l_line);
		
		// add virtual servers, network addresses
		l_listing.append(p_msgBun.getString("HOSTED_VIRTUAL_SERVERS"));
		l_listing.append(l_line);
		
		VirtualServer l_vss[] = VirtualServer.findVirtualServers();
		// With no virtual servers, the listing shows the bundle's "none" text between asterisks
		// instead of server names.
		if(l_vss.length == 0)
		{
			//*None*
			l_listing.append("  *" + p_msgBun.getString("NONE") + "*");
		}
		for(int i = 0; i < l_vss.length; i++)
		{
			l_listing.append("  ");
			l_listing.append(l_vss[i].getName());
			// The default virtual server is marked with the bundle's "default" text after its
			// name.
			if(l_vss[i].isDefaultVirtualServer())
			{
				l_listing.append("  (" + p_msgBun.getString("DEFAULT") + ")");
			}
			l_listing.append(l_line);
			
			NetworkAddress l_netAddresses[] = null;
			try
			{
				// If the lookup fails, error text is appended and l_netAddresses stays null, so
				// the address loop below is skipped for that server.
				l_netAddresses = l_vss[i].findAllNetworkAddresses();
			}
			catch(Exception l_e)
			{
				l_listing.append("ERROR LOADING NETWORK ADDRESSES");				
			}
			
			// The addresses of one server are appended one after another, each starting with four
			// spaces, and only one line separator follows them all; for example, two addresses
			// give "    HTTP host:80    HTTPS host:443".
			for(int j = 0; l_netAddresses != null && j < l_netAddresses.length; j++)
			{
				l_listing.append("    ");
				int l_protocol = l_netAddresses[j].getProtocol();
				// A protocol code other than HTTP, HTTPS or SMB is shown as "UNKNOWN".
				if(l_protocol == NetworkAddress.HTTP_PROTOCOL)
				{
					l_listing.append("HTTP ");			
				}
				else if(l_protocol == NetworkAddress.HTTPS_PROTOCOL)
				{
					l_listing.append("HTTPS ");			
				}
				else if(l_protocol == NetworkAddress.SMB_PROTOCOL)
				{
					l_listing.append("SMB ");			
				}
				else
				{
					l_listing.append("UNKNOWN ");			
				}
				
				l_listing.append(l_netAddresses[j].getHost());
				l_listing.append(":");
				l_listing.append(l_netAddresses[j].getPort());
			} // for each network address			
			l_listing.append(l_line);
		} // virtual servers
		
		l_listing.append(l_line);
		
		return (l_listing.toString());

	}

	/**
	 * getBaseConnection
	 * 
	 * @return com.bridelin.common.dbConnect.JDBCConnection
	 * @exception InternalException
	 */
	private JDBCConnection getBaseConnection() throws InternalException
	{
		JDBCConnection l_conn = null;
		// The connection class is chosen by base DB type. Each call builds a new connection that
		// the caller must close.
		Constructor l_baseConstructor = JDBCConnection.getConnectionConstructor(getBaseDBType());
		try
		{
			// The five arguments must match the constructor's parameter order: a name, the integer
			// 0, the URL, the user name and the password.
			Object[] l_initParam = new Object[5];
			{
				l_initParam[0] = "ParameterMaster";
				l_initParam[1] = new Integer(0);
				l_initParam[2] = getBaseJDBCConnectionURL();
				l_initParam[3] = getBaseDBUserName();
				l_initParam[4] = getBaseDBPassword();
			}
			l_conn = (JDBCConnection) l_baseConstructor.newInstance(l_initParam);
		}
		catch (InstantiationException l_ie)
		{
			throw new InternalException("ParameterMaster:825", l_ie);
		}
		catch (IllegalAccessException l_iae)
		{
			throw new InternalException("ParameterMaster:827", l_iae);
		}
		catch (IllegalArgumentException l_iare)
		{
			throw new InternalException("ParameterMaster:829", l_iare);
		}
		catch (InvocationTargetException l_ite)
		{
			// An InvocationTargetException means the connection constructor itself threw, and it
			// is reported as a refused connection.
			throw new InternalException("ParameterMaster:831 -- Database connection refused.  ", l_ite);
		}
		return l_conn;
	}

	private void checkSystemTimeOffset() throws RuntimeException
	{
		JDBCConnection l_dbcon = null;
		long l_offset;
		try
		{
			try
			{
				l_dbcon = getBaseConnection();
				ParameterMasterSql l_pms = (ParameterMasterSql) l_dbcon.sqlClassLookup("com.bridelin.common.ParameterMaster");
				JDBCResultSet l_rset = null;

				// This placeholder is replaced when the result row is read.
				long l_dbTime = Long.MAX_VALUE;
				try
				{
					l_rset = l_pms.getCurrentTimeFromDatabaseServer(l_dbcon);

					// Returning here runs both finally blocks, so the connection is still closed
					// and the clock check is skipped entirely.
					if (l_rset == null)
					{
						// no database time available, skip the check
						return;
					}

					l_rset.next();
					// The database time is read from the first column of the first row.
					l_dbTime = l_rset.getTimestamp(1).getTime();
				}
				finally
				{
					if (l_rset != null)
					{
						l_rset.close();
						l_rset = null;
					}
				}
				l_dbcon.commit();
				// A positive offset means the local clock is ahead of the database. For example, a
				// local clock at 12:00:45 against a database at 12:00:00 gives +45000 ms.
				l_offset = System.currentTimeMillis() - l_dbTime;
			}
			finally
			{
				if (l_dbcon != null)
				{
					l_dbcon.close();
				}
			}
		}
		catch (SQLException l_se)
		{
			XSSLog.logException(XSSLog.ERROR, "ParameterMaster:866", l_se);
			throw new RuntimeException("Unable to verify clock offset against database server (Caught SQL Exception: " + l_se.getMessage() + ")" + "\nJDBC URL was '" + getBaseJDBCConnectionURL() + "'");
		}
		catch (InternalException l_ie)
		{
			XSSLog.logException(XSSLog.ERROR, "ParameterMaster:866", l_ie);
			throw new RuntimeException("Unable to verify clock offset against database server (Caught Internal Exception: " + l_ie.getMessage() + ")" + "\nJDBC URL was '" + getBaseJDBCConnectionURL() + "'");
		}

		// Example: an offset of 2,700,000 ms, which is 45 minutes, exceeds 1,800,000, so the
		// message reads "ahead of the database server by 45 minutes" and load() discards the
		// instance.
		if (Math.abs(l_offset) > OFFSET_THRESHOLD)
		{
			throw new RuntimeException("The system clock is " + (l_offset < 0 ? "behind" : "ahead of") + " the database server by " + Math.abs(l_offset / 1000 / 60) +
					" minutes, which is greater than the allowable tolerance of " + (OFFSET_THRESHOLD / 1000 / 60) + " minutes.  Please adjust the " +
					"appropriate system clock and restart.");
		}
		else
		{
			if (XSSLog.m_bInfo)
			{
				// Seconds are truncated. An offset of -5400 ms logs "behind ... by 5 seconds",
				// while 800 ms gives 0 seconds and logs "synchronized with".
				long l_offsetSecs = Math.abs(l_offset / 1000);
				String l_msg = "The system clock is ";
				l_msg += (l_offsetSecs == 0 ? "synchronized with" : (l_offset < 0 ? "behind" : "ahead of"));
				l_msg += " the database server's clock";
				if (l_offsetSecs > 0)
				{
					l_msg += " by " + l_offsetSecs + " seconds, which is within the acceptable range.";
				}
				XSSLog.log(XSSLog.ADMIN_INFO, "ParameterMaster:892", l_msg);
			}
		}
	}

	private void checkReleaseVersionAgainstDB() throws InternalException
	{
		JDBCConnection l_conn = null;
		try
		{
			l_conn = getBaseConnection();
			int l_v1 = Version.getV1();
			int l_v2 = Version.getV2();
			int l_v3 = Version.getV3();

			try
			{
				// The three version parts of the code must match what the installer recorded in
				// the database. A mismatch stops construction with both versions in the message.
				if (!InstallerUtil.isCurrentVersion(l_v1, l_v2, l_v3, l_conn))
				{
					throw new RuntimeException("ParameterMaster:1111 Bridelin WebFile Server version " + l_v1 + "." + l_v2 + "." + l_v3 + " does not match the version installed in the Database: (" + InstallerUtil.getPrintableCurrentVersion(l_conn) + ")");
				}
			}
			catch (InstallerException l_ie)
			{
				// An installer failure while reading the version also stops construction, as a
				// RuntimeException.
				XSSLog.logException(XSSLog.ERROR, "ParameterMaster:1115", l_ie);
				throw new RuntimeException("Unable to verify version information in the database server (Caught Internal Exception: " + l_ie.getMessage() + ")" + "\nversion is '" + l_v1 + "." + l_v2 + "." + l_v3 + "'");
			}
		}
		finally
		{
			try
			{
				// An error while closing is ignored so that it cannot replace the exception raised
				// above.
				if (l_conn != null)
					l_conn.close();
			}
			catch (SQLException l_sqe)
			{
				//ignore
			}
		}
	}

	/* =============================================================================================================================
	Section: ParameterMaster inner classes
	============================================================================================================================= */

	/**
	 * Logs the parameter listing of the given ParameterMaster.
	 */
	private class ParameterListingRunnable implements Runnable
	{
		private ParameterMaster m_pm = null;

		public ParameterListingRunnable(ParameterMaster p_pm)
		{
			m_pm = p_pm;
		}

		public void run()
		{
			// Locks the instance rather than the class, so two listing threads for the same
			// instance run one after the other without blocking load().
			synchronized (m_pm)
			{
				String l_listing = m_pm.getInstanceParameterListing();
				XSSLog.log(XSSLog.INFO, "ParameterMaster:308", l_listing);
			}
		}
	}
}
