package com.bridelin.storageServer.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.EncryptionRoutine;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.directoryService.LdapServer;
import com.bridelin.storageServer.api.directoryService.LdapServerManager;
import com.bridelin.util.XSSLog;

/**
 * This is the class to use to programmatically determine the values of server parameter 
 * in the WFS application. This class is a front end to the many parameters in the WFS System 
 * such as the Files parameter, Paths parameter, Security parameter etc. 
 */

public class Parameters
	{

    /** Indexed to authentication type of Bridelin server. */
	static public final int AUTHENTICATION_TYPE = 0;
    /** Indexed to bandwidth interval hours of Bridelin server. */
	static public final int BANDWIDTH_INTERVAL_HOURS = 1;
    /** Indexed to bandwidth limits enabled of Bridelin server. */
	static public final int BANDWIDTH_LIMITS_ENABLED = 2;
    /** Indexed to base connection dead seconds of Bridelin server. */
	static public final int BASE_CONNECTION_DEAD_SECONDS = 3;
	/** Indexed to base connection expiration minutes of Bridelin server. */
	static public final int BASE_CONNECTION_EXPIRATION_MINUTES = 4;
    /** Indexed to base max connections of Bridelin server. */
	static public final int BASE_MAX_CONNECTIONS = 5;
    /** Indexed to base min connections of Bridelin server. */
	static public final int BASE_MIN_CONNECTIONS = 6;
    /** Indexed to decode URLs of Bridelin server. */
	static public final int DECODE_URLS = 7;
    /** Indexed to default country of Bridelin server. */
	static public final int DEFAULT_COUNTRY = 8;
    /** Indexed to default language of Bridelin server. */
	static public final int DEFAULT_LANGUAGE = 9;
    /** Indexed to email verification enabled of Bridelin server. */
	static public final int EMAIL_VERIFICATION_ENABLED = 10;
    /** Indexed to email address of Bridelin server. */
	static public final int EMAIL_ADDRESS = 11;
    /** Indexed to enable chunk encoding of Bridelin server. */
	static public final int ENABLE_CHUNK_ENCODING = 12;
    /** Indexed to enable gzip encoding of Bridelin server. */
	static public final int ENABLE_GZIP_ENCODING = 13;
    /** Indexed to encryption routine of Bridelin server. */
	static public final int ENCRYPTION_ROUTINE = 14;
    /** Indexed to file cache size of Bridelin server. */
	static public final int FILE_CACHE_SIZE = 15;
	/** Indexed to file event logging enabled of Bridelin server. */
	static public final int FILE_EVENT_LOGGING_ENABLED = 16;
	/** Indexed to file system security manager class of Bridelin server. */
	static public final int FILE_SYSTEM_SECURITY_MANAGER_CLASS = 17;
    /** Indexed to full text search class of Bridelin server. */
	static public final int FULL_TEXT_SEARCH_CLASS = 18;
	/** Indexed to file types we gzip of Bridelin server. */
	static public final int FILE_TYPES_WE_GZIP = 19;
	/** Indexed to home dir for unauth users of Bridelin server. */
	static public final int HOME_DIR_FOR_UNAUTH_USERS = 20;
	/** Indexed to http session lifecycle class of Bridelin server. */
	static public final int HTTP_SESSION_LIFECYCLE_CLASS = 21;
    /** Indexed to internal admin port of Bridelin server. */
	static public final int INTERNAL_ADMIN_PORT = 22;
	/** Indexed to lock refresh latency seconds of Bridelin server. */
	static public final int LOCK_REFRESH_LATENCY_SECONDS = 23;
	/** Indexed to lock token of Bridelin server. */
	static public final int LOCK_TOKEN = 24;
	/** Indexed to log admin trace of Bridelin server. */
	static public final int LOG_ADMIN_TRACE = 25;
	/** Indexed to log connection pool trace of Bridelin server. */
	static public final int LOG_CONNECTION_POOL_TRACE = 26;
	/** Indexed to log custom trace of Bridelin server. */
	static public final int LOG_CUSTOM_TRACE = 27;
	/** Indexed to log event trace of Bridelin server. */
	static public final int LOG_EVENT_TRACE = 28;
	/** Indexed to log storage trace of Bridelin server. */
	static public final int LOG_STORAGE_TRACE = 29;
	/** Indexed to log file name of Bridelin server. */
	static public final int LOG_FILE_NAME = 30;
	/** Indexed to log file versions of Bridelin server. */
	static public final int LOG_FILE_VERSIONS = 31;
	/** Indexed to log filesystem entry trace of Bridelin server. */
	static public final int LOG_FILESYSTEM_ENTRY_TRACE = 32;
	/** Indexed to log info of Bridelin server. */
	static public final int LOG_INFO = 33;
	/** Indexed to log lock trace of Bridelin server. */
	static public final int LOG_LOCK_TRACE = 34;
	/** Indexed to log max size of Bridelin server. */
	static public final int LOG_MAX_SIZE = 35;
	/** Indexed to log misc trace of Bridelin server. */
	static public final int LOG_MISC_TRACE = 36;
	/** Indexed to log property trace of Bridelin server. */
	static public final int LOG_PROPERTY_TRACE = 37;
	/** Indexed to log sql trace of Bridelin server. */
	static public final int LOG_SQL_TRACE = 38;
	/** Indexed to log web dav trace of Bridelin server. */
	static public final int LOG_WEBDAV_TRACE = 39;
	/** Indexed to log write to file of Bridelin server. */
	static public final int LOG_WRITE_TO_FILE = 40;
    /** Indexed to log bridelin session trace of Bridelin server. */
	static public final int LOG_BRIDELIN_SESSION_TRACE = 41;
	/** Indexed to log bridelin user trace of Bridelin server. */
	static public final int LOG_BRIDELIN_USER_TRACE = 42;
	/** Indexed to max dasl query size of Bridelin server. */
	static public final int MAX_DASL_QUERY_SIZE = 43;
	/** Indexed to max lock seconds of Bridelin server. */
	static public final int MAX_LOCK_SECONDS = 44;
	/** Indexed to max size of file to be gzipped Bridelin server. */
	static public final int MAX_SIZE_FILE_TO_GZIP = 45;
	/** Indexed to min lock seconds of Bridelin server. */
	static public final int MIN_LOCK_SECONDS = 46;
	/** Indexed to min size of file to be gzipped Bridelin server. */
	static public final int MIN_SIZE_FILE_TO_GZIP = 47;
	/** Indexed to new user bandwidth quota of Bridelin server. */
	static public final int NEW_USER_BANDWIDTH_QUOTA = 48;
	/** Indexed to new user document store. */
	static public final int NEW_USER_DOCUMENT_STORE 	= 49;
	/** Indexed to new user quota in Mbytes of Bridelin server. */
	static public final int NEW_USER_QUOTA_MBYTES = 50;
	/** Indexed to owner determination method of Bridelin server. */
	static public final int OWNER_DETERMINATION_METHOD = 51;
	/** Indexed to principal servlet in prefix of Bridelin server. */
	static public final int PRINCIPAL_SERVLET_IN_PREFIX = 52;
	/** Indexed to principal servlet out prefix of Bridelin server. */
	static public final int PRINCIPAL_SERVLET_OUT_PREFIX = 53;
	/** Indexed to proxy host name of Bridelin server. */
	static public final int PROXY_HOSTNAME = 54;
	/** Indexed to proxy port of Bridelin server. */
	static public final int PROXY_PORT = 55;
	/** Indexed to root view state of Bridelin server. */
	static public final int ROOT_VIEW_STATE = 56;
	/** Indexed to server header enabled of Bridelin server. */
	static public final int SERVER_HEADER_ENABLED = 57;
	/** Indexed to servlet in prefix of Bridelin server. */
	static public final int SERVLET_IN_PREFIX = 58;
	/** Indexed to servlet out prefix of Bridelin server. */
	static public final int SERVLET_OUT_PREFIX = 59;
	/** Indexed to session timeout seconds of Bridelin server. */
	static public final int SESSION_TIMEOUT_SECONDS = 60;
	/** Indexed to smtp server of Bridelin server. */
	static public final int SMTP_SERVER = 61;
	/** Indexed to statement cached enabled of Bridelin server. */
	static public final int STATEMENT_CACHE_ENABLED = 62;
	/** Indexed to storage managed document stores of Bridelin server. */
	static public final int STORAGE_MANAGED_DOCUMENT_STORES = 63;
	/** Indexed to tickets enabled of Bridelin server. */
	static public final int TICKETS_ENABLED = 64;
	/** Indexed to top level directory cache size of Bridelin server. */
	static public final int TOP_LEVEL_DIRECTORY_CACHE_SIZE = 65;
	/** Indexed to user lifecycle class of Bridelin server. */
	static public final int USER_LIFECYCLE_CLASS = 66;
	/** Indexed to webdav servlet in prefix of Bridelin server. */
	static public final int WEBDAV_SERVLET_IN_PREFIX = 67;
	/** Indexed to webdav servlet out prefix of Bridelin server. */
	static public final int WEBDAV_SERVLET_OUT_PREFIX = 68;
	/** Indexed to webui create user enabled flag of Bridelin server.
	 * @see com.bridelin.storageServer.api.Parameters#getWebUICreateUserEnabled()
	 */
	static public final int WEBUI_CREATE_USER_ENABLED = 69;
	/** Indexes to custom log classes of Bridelin server. */
	static public final int CUSTOM_LOG_CLASSES = 70;
	/** Indexes to custom log trace ons of Bridelin server. */
	static public final int CUSTOM_LOG_TRACE_ONS = 71;
	/** Indexes to default custom log trace ons of Bridelin server. */
	static public final int DEFAULT_CUSTOM_LOG_TRACE_ONS = 72;
	/** Index to default virtual server for bridelin server. */
	static public final int DEFAULT_VIRTUAL_SERVER = 73;
	/** Index to directory index files. */
	static public final int DIRECTORY_INDEX_FILES = 74;
	/** Indexes to event listener classes of bridelin server. */
	static public final int ASYNC_EVENT_LISTENER_CLASSES = 75;
	/** Index to event listener classes of bridelin server. */
	static public final int EVENT_LISTENER_CLASSES = ASYNC_EVENT_LISTENER_CLASSES;
	/** Indexes to cross server login enabled of bridelin server. <BR>
	 * If a user logs in to other servers in the server group, should they be logged in to this server as well?
	 */
	static public final int CROSS_SERVER_LOGIN_ENABLED = 76;
	/** Indexed to session idle timeout seconds of Bridelin server. */
	static public final int SESSION_IDLE_TIMEOUT_SECONDS = 77;

	/** Indexed to ldap application user distinguished name of Bridelin server.<BR>
	 * <b>DEPRECATED</b>
	 */
	static public final int LDAP_APP_USER_DN = 78;
	/** Indexed to ldap application user password of Bridelin server.<BR>
	 * <b>DEPRECATED</b>
	 */
	static public final int LDAP_APP_PASSWORD = 79;	
	/** Indexed to ldap custom object class attribute name of Bridelin server.<BR>
	 * <b>DEPRECATED</b>
	 */
	static public final int LDAP_OBJECT_CLASS_ATTR_NAME = 80;
	/** Indexed to ldap custom user object class value of Bridelin server.<BR>
	 * <b>DEPRECATED</b>
	 */
	static public final int LDAP_USER_OBJECT_CLASS_ATTR_VAL = 81;
	/** Indexed to ldap custom group object class value of Bridelin server.<BR>
	 * <b>DEPRECATED</b>
	 */
	static public final int LDAP_GROUP_OBJECT_CLASS_ATTR_VAL = 82;
	/** Indexed to ldap custom group member attribute name of Bridelin server.<BR>
	 * <b>DEPRECATED</b>
	 */
	static public final int LDAP_GROUP_MEMBER_ATTR_NAME = 83;
	/** Indexed to ldap type of Bridelin server.<BR>
	 * <b>DEPRECATED</b>
	 */
	static public final int LDAP_TYPE = 84;
	/** Indexed to maximum number of principal search results allowed. */
	static public final int MAX_PRINCIPAL_SEARCH_RESULTS = 85;
	/** Indexed to ldap search time limit of Bridelin server */
	static public final int LDAP_SEARCH_TIME_LIMIT = 86;
	/** Indexed to ldap group display name attribute name of Bridelin server<BR>
	 * <b>DEPREICATED</b>
	 */
	static public final int LDAP_GROUP_DISPLAY_NAME_ATTR_NAME = 87;
	/** Indexed to subscriptions enabled flag of Bridelin server. */
	static public final int SUBSCRIPTIONS_ENABLED = 88;
	/** Indexed to notification trusted sender email address of Bridelin server. */
	static public final int NOTIFICATION_SENDER_EMAIL = 89;
	/** Indexed to notification minimum delay seconds (the minimum time between notifications) of Bridelin server. */
	static public final int NOTIFICATION_MINIMUM_DELAY_SECONDS = 90;
	/** Indexed to subscriptions default expiration seconds dofd Bridelin server. */
	static public final int SUBSCRIPTIONS_DEFAULT_EXPIRATION_SECONDS = 91;
	/** Indexed to logging of subscription trace events flag of Bridelin server. */
	static public final int LOG_SUBSCRIPTIONS_TRACE = 92;
	/** Indexed to notification processing offset seconds of Bridelin server. */
	static public final int NOTIFICATION_REPORT_OFFSET_SECONDS = 93;
	/** Whether the web UI is enabled. */
	static public final int WEBUI_ENABLED = 94;
	
	/** Whether to log virus scanning actions of Bridelin server. */
	static public final int LOG_VIRUSSCAN_TRACE = 95;
	/** What implementation of com.bridelin.common.api.virusScan.VirusScanner to use. */
	static public final int VIRUSSCAN_CLASS = 96;
	/** Maximum number of virus scan operations to perform simultaneously. */
	static public final int VIRUSSCAN_MAX_SIMULTANEOUS = 97;
	/** Directory to use for temporary operations. */
	static public final int VIRUSSCAN_COPYING_COMMAND_LINE_DIRECTORY = 98;
	/** Command line template to use when executing com.bridelin.common.api.virusScan.CopyingCommandLineVirusScanner. */
	static public final int VIRUSSCAN_COPYING_COMMAND_LINE_TEMPLATE = 99;
	/** Storage server groups to scan. */
	static public final int VIRUSSCAN_SERVER_GROUPS = 100;
	/** Notifications scanner report freq. */
	static public final int NOTIFICATIONS_REPORT_FREQ = 101;

	/** Send the returned member information back including the list of groups the member belongs to. */
	static public final int LDAP_MEMBEROF_INCLUSIVE_FLAG = 102;
	/** Search for the users within LDAP by attribute contains userid or begins with userid. */
	static public final int LDAP_SEARCH_TYPE = 103;
	/** Flag to indicate if LDAP is enabled. */	
	static public final int LDAP_ENABLED_FLAG = 104;
	/** Attribute name as defined in LDAP server for user id. */
	static public final int LDAP_USERID_ATTRIBUTE_NAME = 105; 
	/** Attribute name as defined in LDAP server for user display name. */
	static public final int LDAP_USER_DISPLAYNAME_ATTRIBUTE_NAME = 106; 
	/** Attribute name as defined in LDAP server for user email. */ 
	static public final int LDAP_USER_EMAIL_ATTRIBUTE_NAME = 107; 
	/** Attribute name as defined in LDAP server for user language. */
	static public final int LDAP_LANGUAGE_ATTRIBUTE_NAME = 108; 
	/** Attribute name as defined in LDAP server for user time zone. */ 
	static public final int LDAP_TIMEZONE_ATTRIBUTE_NAME = 109; 
	/** Attribute name as defined in LDAP server for user unique id, used for internal logic. */
	static public final int LDAP_UNIQUEID_ATTRIBUTE_NAME = 110; 
	/** Attribute name as defined in LDAP server for the groups a user is a member of. */
	static public final int LDAP_MEMBERS_OF_ATTRIBUTE_NAME = 111; 
	/** Default time zone to use if the LDAP does not speify the user's time zone. */
	static public final int DEFAULT_TIMEZONE = 112; 
	/** If SMB protocol is enabled. */
	static public final int SMB_ENABLED = 113; 
	/** Server's SMB bind address. */
	static public final int SMB_BIND_ADDRESS = 114; 
	/** SMB network mask. */
	static public final int SMB_NETMASK = 115; 
	/** SMB workgroup. */
	static public final int SMB_WORKGROUP = 116; 
	/** 0-normal, 1-verbose, 10-everything SMB debug level. */
	static public final int SMB_DEBUG_LEVEL = 117; 
	/** Whether user location or server location search mechanism should be used. */
	static public final int MULTIPLE_USER_LOCATION_SEARCH = 118; 
	/** Whether the app server we're using chunks for us or not. */
	static public final int DOES_SERVER_AUTO_CHUNK = 119; 
	/** The name of the jdbc driver to search for on the classpath. */
	static public final int MSSQL_DRIVER_NAME = 120; 
	/** Default charset used to encode/decode characters when one is not already set. */
	static public final int DEFAULT_CHARSET	= 121; 
	/** Whether filesystem virus scanning functionality is turned on. */
	static public final int VIRUSSCAN_ENABLED = 122; 
	/** Number of failed connection attempts before server automatically shuts down the connection to the server. */
	static public final int LDAP_MAX_ATTEMPTS = 123;
	/** Number of seconds before the server automatically shuts down connection attempt to ldap server. */
	static public final int LDAP_MAX_CONNECT_ATTEMPT_SECONDS = 124;
	/** Number of seconds server will sleep before attempting to reconnect. */
	static public final int LDAP_SLEEP_SECONDS = 125;
	/** Ldap default server */
	static public final int LDAP_DEFAULT_SERVER = 126;

	/** Indexes to Synchronous Event Listener classes of bridelin server. */
	static public final int SYNC_EVENT_LISTENER_CLASSES = 127;
	
	/** Url of ldap server of Bridelin server.<BR>
	 * <b>DEPREICATED</b>
 	 */
	static public final int LDAP_SERVER_URL = LDAP_DEFAULT_SERVER;
	/** Port of ldap server of Bridelin server.<BR>
	 * <b>DEPREICATED</b>
 	 */
	static public final int LDAP_SERVER_PORT = LDAP_DEFAULT_SERVER; 		
	/** 0 - ssl not used by ldap , 1- Use SSL by ldap*/
	static public final int LDAP_SSL_FLAG= LDAP_DEFAULT_SERVER; 		

	
	/** A special indicator that denotes the length of the parameter list returned by the various Get methods. */
	static public final int PARAMETER_LIST_SIZE=128;

	/** <code>BANDWIDTH_LIMITS_ENABLED</code> value 
	 */
	public static final int BANDWIDTH_READ=1;
	/**
	 * Values compared against getBandwidthLimitsEnabled(). READ_WRITE (3) is numerically READ |
	 * WRITE (1 | 2), while OFF is 4 and shares no bits with the others.
	 */
	public static final int BANDWIDTH_WRITE=2;
	public static final int BANDWIDTH_READ_WRITE=3; 
	public static final int BANDWIDTH_OFF=4;

	
	/** <code>LDAP_TYPE</code> values. 
	 * <b>DEPREICATED</b>
	 */
	public static final int LDAP_TYPE_UNDEFINED=0;
	/**
	 * Values compared against getLdapType(), where 0 means the type is undefined.
	 */
	public static final int LDAP_TYPE_ACTIVE_DIR=1;
	public static final int LDAP_TYPE_CUSTOM=2;

	/** <code>LDAP_SEARCH_TYPE</code> values */
	public static final int LDAP_SEARCH_MODE_CONTAINS=0; /**< Search the LDAP using the userid and return all records that contain the search string. */
	/**
	 * Values compared against getLdapSearchType(). Only 0 and 1 are defined here.
	 */
	public static final int LDAP_SEARCH_MODE_BEGINS_WITH=1; /**< Search the LDAP using the userid and return all records that begins with the search string. */
	
	/** <code>ROOT_VIEW_STATE</code> values. */
	public static final  int ROOT_VIEW_STATE_NO_ONE=0;
	/**
	 * Values compared against getRootViewState(). The int holds one of these three states.
	 */
	public static final  int ROOT_VIEW_STATE_EVERY_ONE=1;
	public static final  int ROOT_VIEW_STATE_AUTHENTICATED=2;

	/**
	 * Returned as the raw string value with no conversion. Every getter in this class reads
	 * ParameterMaster on each call and keeps no copy, so later changes to a parameter show up on
	 * the next call.
	 */
	public static String getAuthenticationType()
		{
		return(ParameterMaster.AUTHENTICATION_TYPE.getValue());
		}

	/**
	 * This method can be used to retrieve the bandwidthLimitEnabled parameter
	 * for the system.
	 */
	public static int getBandwidthLimitsEnabled()
		{
		return(ParameterMaster.BANDWIDTH_LIMITS_ENABLED.getIntValue());
		}

	/**
	 * This method can be used to retrieve the custom log classes
	 * for the system.
	 */
	public static String[] getCustomLogClasses()
		{
		return(ParameterMaster.CUSTOM_LOG_CLASSES.getArrayValue());
		}

	/**
	 * This method can be used to retrieve the default country
	 * for the system.
	 */
	public static String getDefaultCountry()
		{
		return(ParameterMaster.DEFAULT_COUNTRY.getValue());
		}

	/**
	 * This method can be used to retrieve the default custom log trace ons
	 * for the system.
	 */
	public static String[] getDefaultCustomLogTraceOns()
		{
		return(ParameterMaster.DEFAULT_CUSTOM_LOG_TRACE_ONS.getArrayValue());
		}

	/**
	 * This method can be used to retrieve the default language
	 * for the system.
	 */
	public static String getDefaultLanguage()
		{
		return(ParameterMaster.DEFAULT_LANGUAGE.getValue());
		}

	/**
	 * This method can be used to retrieve the default time zone 
	 * for the system.
	 */
	public static String getDefaultTimezone()
		{
		return(ParameterMaster.DEFAULT_TIMEZONE.getValue());
		}

	/**
	 * This method can be used to retrieve the default virtual server id
	 * for the system.
	 */
	public static int getDefaultVirtualServerID()
		{
		return(ParameterMaster.DEFAULT_VIRTUAL_SERVER.getIntValue());
		}

	/**
	 * This method can be used to retrieve the directory index files
	 * for the system.
	 */
	public static String[] getDirectoryIndexFiles()
		{
		return(ParameterMaster.DIRECTORY_INDEX_FILES.getArrayValue());
		}

	/** This method can be used to retrieve the Synchronous Event listener classes registered
	 * with the system.
	 */
	public static String[] getSyncEventListenerClasses() 
		{ 
		// Kept separate from the async list: SYNC_EVENT_LISTENER_CLASSES is its own index (127),
		// not an alias.
		return(ParameterMaster.SYNC_EVENT_LISTENER_CLASSES.getArrayValue()); 
		} 

	/** This method can be used to retrieve the Asynchronous event listener classes registered
	 * with the system.
	 */
	public static String[] getAsyncEventListenerClasses() 
		{ 
		return(ParameterMaster.ASYNC_EVENT_LISTENER_CLASSES.getArrayValue()); 
		} 

	/** This method can be used to retrieve the event listener classes registered
	 * with the system. Only the Async classes are returned.
	 */
	public static String[] getEventListenerClasses()
		{
		// Same result as getAsyncEventListenerClasses. EVENT_LISTENER_CLASSES is an alias of
		// ASYNC_EVENT_LISTENER_CLASSES, so synchronous listener classes are never included.
		return(Parameters.getAsyncEventListenerClasses());
		}

	/**
	 * This method can be used to obtain the http session lifecycle class
	 * for the system.
	 */
	public static String getHttpSessionLifecycleClass()
		{
		return(ParameterMaster.HTTP_SESSION_LIFECYCLE_CLASS.getValue());
		}

	/**
	 * This method can be used to retrieve the max. lock seconds
	 * for the system.
	 */
	public static int getMaxLockSeconds()
		{
		return(ParameterMaster.MAX_LOCK_SECONDS.getIntValue());
		}

	/**
	 * This method can be used to retrieve the minimum lock seconds
	 * for the system.
	 */
	public static int getMinLockSeconds()
		{
		return(ParameterMaster.MIN_LOCK_SECONDS.getIntValue());
		}

	/**
	 * This method can be used to retrieve the Lock Refresh Latency Seconds
	 * for the system. The network latency it takes for an application
	 * to refresh a lock
	 */
	public static int getLockRefreshLatencySeconds()
		{
		return (ParameterMaster.LOCK_REFRESH_LATENCY_SECONDS.getIntValue());
		}
	
	/**
	 * This method can be used to obtain the user lifecycle class
	 * for the system.
	 */
	public static String getUserLifecycleClass()
		{
		return(ParameterMaster.USER_LIFECYCLE_CLASS.getValue());
		}
	
	/** 
	 * This method is used to obtain the number of seconds after which a connection is allowed to die.
     */
	public static int getBaseConnectionDeadSeconds()
		{
		return(ParameterMaster.BASE_CONNECTION_DEAD_SECONDS.getIntValue());
		}

	/** 
	 * This method is used to obtain the maximum number of database connections.
     */	
	public static int getBaseMaxConnections()
		{
		return(ParameterMaster.BASE_MAX_CONNECTIONS.getIntValue());
		}
	
	/** 
	 * This method is used to obtain the minimum number of database connections.
     */	
	public static int getBaseMinConnections()
		{
		return(ParameterMaster.BASE_MIN_CONNECTIONS.getIntValue());
		}

	/** 
	 * This method is used to obtain the maximum age of a database connection.
     */
	public static int getBaseConnectionExpirationMinutes()
		{
		return(ParameterMaster.BASE_CONNECTION_EXPIRATION_MINUTES.getIntValue());
		}
	
	/** 
	 * This method is used to obtain the implmentation class that will be used by the system
	 * when a full text search query is executed
     */
	public static String getFullTextSearchClass()
		{
		return(ParameterMaster.FULL_TEXT_SEARCH_CLASS.getValue());
		}
	
	/** 
	 * This is the method to use to determine what owner determination method is used associated
	 * with the global portion of the Bridelin server.
	 *
     */
	public static int getOwnerDeterminationMethod()
		{
		return(ParameterMaster.OWNER_DETERMINATION_METHOD.getIntValue());
		}
	
	/** 
	 * This method should be used to determine the prefix to use for all http requests to 
	 * perform adminstration functions of Bridelin Server.
     */
	public static String getPrincipalServletInPrefix()
		{
		return(ParameterMaster.PRINCIPAL_SERVLET_IN_PREFIX.getValue());
		}

	/** 
	 * This method should be used to determine the prefix to use for 
	 * generating URLs when accessing the HTTP servlet server for 
	 * adminstration functions. 
     */
	public static String getPrincipalServletOutPrefix()
		{
		return(ParameterMaster.PRINCIPAL_SERVLET_OUT_PREFIX.getValue());
		}

	/** 
	 * This method should be used to determine if the root-url-space of Bridelin Server should be 
	 * visible to no one, all authenticated users or everyone.
     */
	public static int getRootViewState()
		{
		return(ParameterMaster.ROOT_VIEW_STATE.getIntValue());
		}

	/** 
	 * This method is used to obtain the number of seconds 
	 * an application session created through the 
	 * authenticateUser API call will last before it expires. 
     */
	public static int getSessionTimeoutSeconds()
		{
		return(ParameterMaster.SESSION_TIMEOUT_SECONDS.getIntValue());
		}
	/** 
	 * This method is used to obtain the number of seconds 
	 * an authenticated user can be idle (not making any API calls) 
	 * before they are logged out. 
     */
	public static int getSessionIdleTimeoutSeconds()
		{
		return(ParameterMaster.SESSION_IDLE_TIMEOUT_SECONDS.getIntValue());
		}
	/** 
	 * This method should be used to obtain the prefix that is to be used 
	 * when enabling HTTP The WebUI for all URLs.
     */
	public static String getServletInPrefix()
		{
		return(ParameterMaster.SERVLET_IN_PREFIX.getValue());
		}

	/** 
	 * This method should be used to obtain the prefix that is to be used 
	 * when rendering hyperlinks in the Bridelin server
     */
	public static String getServletOutPrefix()
		{
		return(ParameterMaster.SERVLET_OUT_PREFIX.getValue());
		}

	/** 
	 * This method should be used to obtain the prefix that is to be used 
	 * for all WebDAV URLs.
     */
	public static String getWebdavServletInPrefix()
		{
		return(ParameterMaster.WEBDAV_SERVLET_IN_PREFIX.getValue());
		}

	/** 
	 * This method should be used to obtain the prefix that is to be used 
	 * when rendering hyperlinks to WebDAV in the Bridelin server
     */
	public static String getWebdavServletOutPrefix()
		{
		return(ParameterMaster.WEBDAV_SERVLET_OUT_PREFIX.getValue());
		}

	/** 
	 * This method should be used to obtain the web ui servlet path that can be used as part of a
	 * relative URI that can be given back to the web browser.
     */
     static public String getWebUIServletPath()
          {
		// The path is the servlet out prefix, a "/" and the fixed servlet name. For example, a
		// prefix of "/bridelin" yields "/bridelin/webui". No slash trimming is done, so a prefix
		// ending in "/" yields "//". A null prefix would make the StringBuffer constructor throw
		// NullPointerException.
		StringBuffer l_return=new StringBuffer(Parameters.getServletOutPrefix());
          l_return.append("/");
          l_return.append(getWebUIServletName());
          return(l_return.toString());
          }
          
	/**
	 * The name is fixed here and is not read from a parameter. Changing it changes both
	 * getWebUIServletName and getWebUIServletPath.
	 */
	static private final String m_servletName="webui";

	/** 
	 * This method should be used to obtain the web name used as part of webui request
     */
     static public String getWebUIServletName()
          {
          // Always the constant m_servletName, independent of any parameter.
          return(m_servletName);
          }

	/**
	 * This method should be used to return the name of the java class which will be 
     * used to encrypt passwords for the user lifecycle
	 */ 
	public static String getEncryptionRoutineClass()
		{
		return(ParameterMaster.ENCRYPTION_ROUTINE.getValue());
		}
	
    /**
     * Builds an instance of the class named by getEncryptionRoutineClass(). It can return null, so
     * callers must check before use.
     */
    public static EncryptionRoutine getEncryptionRoutine()
        {
        EncryptionRoutine l_return=null;
        try
        {
        // Class.forName followed by newInstance needs an accessible no-argument constructor. A new
        // instance is built on every call, and this class caches nothing.
        l_return=(EncryptionRoutine)(Class.forName(getEncryptionRoutineClass())).newInstance();
        }
        catch(Exception l_e)
        {
        // Any failure here is caught, because every case is an Exception. That covers an unknown
        // class name, a missing constructor, a constructor that throws, or a class that does not
        // implement EncryptionRoutine (ClassCastException). After logging, the method returns
        // null.
        XSSLog.logException(XSSLog.ADMIN_ERROR,"Parameters:489",l_e);
        }
        return(l_return);
        }

	/**
	 * This method can be used to retrieve the name of the default document store 
	 * used by the Bridelin system.
	 */
	public static String getNewUserDocumentStore()
		{
		return(ParameterMaster.NEW_USER_DOCUMENT_STORE.getValue());
		}

	/**
	 * This method can be used to set the maximum DASL query size
	 * for the system.
	 * @param p_value	the new maximum DASL query size
	 * @param p_context the context to use to set the value
	 * @throws BridelinException if setting the maximum DASL query size in the database fails for any reason
	 */
	public static void setMaxDaslQuerySize(int p_value, Context p_context) throws BridelinException
		{
		// The caller's context is passed straight to ParameterMaster, and this method does not
		// commit it. A BridelinException from the write propagates unchanged.
		ParameterMaster.MAX_DASL_QUERY_SIZE.setIntValue(p_value, p_context);
		}

	/**
	 * This method can be used to set the maximum Principal search results
	 * for the system.
	 * @param p_value	the new maximum number of Principal Search Results (used by GetPrincipalSet)
	 * @throws BridelinException if setting the maximum principal search result size in the database fails for any reason
	 */
	public static void setMaxPrincipalSearchResults(int p_value, Context p_context) throws BridelinException
		{
		// The caller's context is passed straight to ParameterMaster, and this method does not
		// commit it. Failures propagate as BridelinException.
		ParameterMaster.MAX_PRINCIPAL_SEARCH_RESULTS.setIntValue(p_value, p_context);
		}

	/**
	 * This method can be used to sets the number of seconds 
	 * an application session created through the 
	 * authenticateUser API call will last before it expires. 
	 * @param p_value			the new session timeout limit
     * @throws BridelinException	if setting the session timeout limit in the database fails for any reason
	 */
	public static void setSessionTimeoutSeconds(int p_value, Context p_context) throws BridelinException
		{
		// The caller's context is passed straight to ParameterMaster, and this method does not
		// commit it. Failures propagate as BridelinException.
		ParameterMaster.SESSION_TIMEOUT_SECONDS.setIntValue(p_value, p_context);
		}

	/**
	 * This method can be used to retrieve the maximum DASL query size
	 * for the Bridelin system.
	 */
	public static int getMaxDaslQuerySize()
		{
		return(ParameterMaster.MAX_DASL_QUERY_SIZE.getIntValue());
		}
	
	/**
	 * This method can be used to retrieve the maximum Principal Search Results size
	 * for the Bridelin system.
	 */
	public static int getMaxPrincipalSearchResults()
		{
		return(ParameterMaster.MAX_PRINCIPAL_SEARCH_RESULTS.getIntValue());
		}

	/**
	 * This method can be used to retrieve the name bandwidth quota for
	 * new user in bytes
	 */
	public static long getNewUserBandwidthQuotaBytes()
		{
		// The value is returned in bytes. getNewUserBandwidthQuotaMBytes reads the same parameter
		// and scales it.
		return(ParameterMaster.NEW_USER_BANDWIDTH_QUOTA.getLongValue());
		}


    /**
     * @return the double value of the bandwidth quota for new users in megabytes.
     */
    public static double getNewUserBandwidthQuotaMBytes()
        {
        // Dividing by 1024.0 * 1024.0 in double keeps fractions. For example, 52428800 bytes gives
        // 50.0 and 1572864 bytes gives 1.5. The stored value stays in bytes, as returned by
        // getNewUserBandwidthQuotaBytes.
        return((double)ParameterMaster.NEW_USER_BANDWIDTH_QUOTA.getLongValue()/(1024.0*1024.0));
        }


	/**
	 * This method can be used to retrieve the name of the default directory quota for
	 * new user in megaBytes.
	 */
	public static long getNewUserDirectoryQuotaMBytes()
		{
		// NEW_USER_QUOTA_MBYTES is returned as stored, with no byte conversion, unlike the
		// bandwidth quota.
		return(ParameterMaster.NEW_USER_QUOTA_MBYTES.getLongValue());
		}

	/**
	 * This method can be used to determine the number of hours over which the bandwidth
	 * quota is used for transfers.
	 */
	public static int getBandwidthQuotaIntervalHours()
		{
		return(ParameterMaster.BANDWIDTH_INTERVAL_HOURS.getIntValue());		
		}



	/** 
	 * This method should be used to obtain the token that is to be used 
	 * as a portion of a lock.
     */
	public static String getLockToken()
		{
		return(ParameterMaster.LOCK_TOKEN.getValue());
		}
	
	/** 
	 * Returns whether the functionality provided by the UI to create new users
	 * is enabled to display to the user.
	 *
	 * @return	'true' if the webui administration create user functionality should be displayed to the user, 'false' otherwise.
     */
	public static boolean getWebUICreateUserEnabled()
		{
		return( ParameterMaster.WEBUI_CREATE_USER_ENABLED.getBooleanValue() );
		}
	
	/** 
	 * Returns whether the user email verification functionality is enabled.
	 *
	 * @return	'true' if user email verification has been enabled, 'false' otherwise.
     */
	public static boolean getEmailVerificationEnabled()
		{
		return( ParameterMaster.EMAIL_VERIFICATION_ENABLED.getBooleanValue() );
		}
	

	/** 
	 * This method can be used to retrieve the home dir for unauth
	 * users for the system.
	 */
	public static String getHomeDirForUnauthUsers()
		{
		return(ParameterMaster.HOME_DIR_FOR_UNAUTH_USERS.getValue());
		}

	/**
	 * This method can be used to retrieve the global version of the parameter
	 * information.
	 */		
	public static Parameter getGlobalParameter(int p_parameterIndex) throws BridelinException
		{
		// Valid indexes run from 0 to PARAMETER_LIST_SIZE - 1, that is 0 through 127. For example,
		// 128 and -1 are both rejected here before ParameterData is consulted, so
		// isGlobalParameter only ever sees in-range values. Adding an index above 127 needs
		// PARAMETER_LIST_SIZE raised as well.
		if ( (p_parameterIndex>=PARAMETER_LIST_SIZE) || (p_parameterIndex<0) )
			{
			throw new InternalException("Parameters:603 - Index "+p_parameterIndex+" is not a valid parameter index.");
			}

		//is this parameter a global parameter
		if (!ParameterData.isGlobalParameter(p_parameterIndex))
			{
			// Only parameters that ParameterData marks as global may be read through this method.
			// Per the message, the others are read from a server group.
			throw new InternalException("Parameters:607 - Parameter "+p_parameterIndex+" not a global parameter (must be retrieved from server group)");
			}

		// Aliased constants such as EVENT_LISTENER_CLASSES, or the three LDAP server aliases,
		// resolve to the same entry as the index they share.
		return(ParameterMaster.getGlobalParameter(p_parameterIndex));
		}	

	/** 
	 * This method is used to obtain the name of the SMTP server to use for sending email
	 * notifications.
     */
	public static String getSmtpServer()
		{
		return(ParameterMaster.SMTP_SERVER.getValue());
		}
		
	/** 
	 * This method can be used to retrieve the Email Address to use if Email verification is turned on
	 * for the system.
	 */
	public static String getEmailAddress()
		{
		return(ParameterMaster.EMAIL_ADDRESS.getValue());
		}

	/** 
	 * This method should be used to determine when a user location search is
	 * a single search(false) or a multiple search(true).
     */
	public static String getMultipleUserLocationSearch()
		{
		// The value is returned as a String, not a boolean, so callers must interpret the text
		// themselves.
		return(ParameterMaster.MULTIPLE_USER_LOCATION_SEARCH.getValue());
		}

	/** 
	 * This method returns the patch level of the server 
     */
	public static String getBridelinPatchVersionNumber()
		{
		return(ParameterMaster.getBridelinPatchVersionNumber());
		}	

	/** 
	 * This method returns the release version of the server 
     */
	public static String getBridelinReleaseVersionNumber()
		{
		return(ParameterMaster.getBridelinReleaseVersionNumber());
		}	

	/** 
 	 * This method returns the whether file system events are logged
 	 * @return Whether file system events are logged.
     */
	public static boolean isFileEventLoggingEnabled()
		{
		return(ParameterMaster.FILE_EVENT_LOGGING_ENABLED.getBooleanValue());
		}	

	/** 
	 * This method returns whether tickets are enabled
 	 * @return	Whether tickets are enabled.
 	 **/
	public static boolean getTicketsEnabledFlag()
		{ return(ParameterMaster.TICKETS_ENABLED.getBooleanValue()); }

	/** 
	 * This method returns whether the server header is enabled
 	 * @return	Whether the server header is enabled.
 	 **/
	public static boolean isServerHeaderEnabled()
		{ return(ParameterMaster.SERVER_HEADER_ENABLED.getBooleanValue()); }

	/** 
	 * This method returns whether a user logging in to other servers in the server group automatically be logged in to this server as well?
 	 * @return	Whether a user can cross log in to a server in the server group.
 	 **/
	public static boolean getCrossServerLoginEnabledFlag()
		{ return(ParameterMaster.CROSS_SERVER_LOGIN_ENABLED.getBooleanValue()); }

	/** 
	 * This method returns whether subscriptions are enabled in the server group.
 	 * 
 	 **/
	public static boolean isSubscriptionsEnabled()
		{ return(ParameterMaster.SUBSCRIPTIONS_ENABLED.getBooleanValue()); }
	
	/** 
	 * This method returns the notification sender email address.
 	 * 
 	 **/
	public static String getNotificationSenderEmail()
		{ return(ParameterMaster.NOTIFICATION_SENDER_EMAIL.getValue()); }

	/** 
	 * This method returns the minimum delay seconds between notifications.
 	 * @return		the minimum delay seconds between notifications.
 	 **/
	public static int getNotificationMinimumDelaySeconds()
		{ return(ParameterMaster.NOTIFICATION_MINIMUM_DELAY_SECONDS.getIntValue()); }

	/** 
	 * This method returns the notification report time offset seconds
 	 * @return notification report time offset seconds
 	 **/
	public static int getNotificationReportOffsetSeconds()
		{ return(ParameterMaster.NOTIFICATION_REPORT_OFFSET_SECONDS.getIntValue()); }

	/** 
	 * This method returns the default expiration seconds for a new subscription.
 	 * @return	the default expiration seconds for a new subscription.
 	 **/
	public static int getSubscriptionsDefaultExpirationSeconds()
		{ return(ParameterMaster.SUBSCRIPTIONS_DEFAULT_EXPIRATION_SECONDS.getIntValue()); }

	/** 
	* @return	The template that should be used by com.bridelin.common.api.virusScanner.CopyingCommandLineVirusScanner.
 	 **/
	public static String getCopyingCommandLineVirusScannerTemplate()
		{ return(ParameterMaster.VIRUSSCAN_COPYING_COMMAND_LINE_TEMPLATE.getValue()); }

	/** 
	* @return	The name of the class to use for virus scanning. @see VirusScanningController for involvement of virus scans with events.
 	 **/
	public static String getVirusScanningClass()
		{ return(ParameterMaster.VIRUSSCAN_CLASS.getValue()); }

	/** 
	* @return	The maximum number of simulatenous/parallel virus scans that the system should perform.
 	 **/
	public static int getMaximumSimulatenousVirusScans()
		{ return(ParameterMaster.VIRUSSCAN_MAX_SIMULTANEOUS.getIntValue()); }

	/** 
	 * @return	The directory on the local disk drive to which temporary files will be copied when performing a virus scan.
	 * @see com.bridelin.common.api.virusScan.CopyingCommandLineVirusScanner 
	 */
	public static String getCopyingCommandLineVirusScannerDirectory()
		{ return(ParameterMaster.VIRUSSCAN_COPYING_COMMAND_LINE_DIRECTORY.getValue()); }

	/** 
	 * @return  Whether virus scanning is enabled or not across the server.
 	 **/
	public static boolean isVirusScanningEnabled()
		{ return(ParameterMaster.VIRUSSCAN_ENABLED.getBooleanValue()); }


	 /**
     * @return true if the web interface is enabled. However, if parameter master is not ready yet, you just get false...
     */
     public static boolean isWebUIEnabled()
          {
		// Before ParameterMaster is ready, WEBUI_ENABLED is not read at all. Callers that run
		// during startup therefore see the web UI as disabled. Every other getter here reads
		// ParameterMaster without this guard.
		if (ParameterMaster.isReady())
			return(ParameterMaster.WEBUI_ENABLED.getBooleanValue());
		else
			return(false);
          }


    /**
     * Reads LDAP_ENABLED_FLAG directly, with no isReady check.
     */
    public static boolean isLdapEnabled()
        { return(ParameterMaster.LDAP_ENABLED_FLAG.getBooleanValue()); }

    /**
     * Returns the raw int of LDAP_TYPE, meant to be compared with the LDAP_TYPE_ constants above.
     */
    public static int getLdapType()
        { return(ParameterMaster.LDAP_TYPE.getIntValue()); }

	/** 
	 * @return URL string of Default Ldap server
	 */
	public static String getLdapServer()
		{
		// Stays null if getContextForAdmin throws, so the finally block skips the rollback when no
		// context was obtained.
		Context	l_context=null;
		try
			{
			// The string is only a label for the admin context. It is shared by all three
			// default-server lookups below.
			l_context = AdminUtil.getContextForAdmin("GettingLdapServerForDeprecatedParameter");
			// LDAP_SERVER_URL, LDAP_SERVER_PORT and LDAP_SSL_FLAG all alias index
			// LDAP_DEFAULT_SERVER. For that reason their values are read from the default
			// LdapServer of the current server group, not from ParameterMaster.
			LdapServer l_server=LdapServerManager.getDefaultServer(ServerGroup.getCurrentServerGroup(),l_context);
			// A group with no default server falls through to the "" return below, just as a
			// lookup failure does.
			if (l_server!=null)
				{
				return(l_server.getName());
				}
			}
		catch(BridelinException l_xe)
			{  XSSLog.logException(XSSLog.ADMIN_ERROR, "Parameters:1074","Unable to determine information about Default Ldap Server ",l_xe); }
		finally	
			{
			// nothing has change, so just rollback the context
			if (l_context!=null)
				{
				// The finally block runs on every exit from the try, including the early return of
				// the server name, so the admin context is always rolled back once it exists.
				// Nothing is written through it, so rolling back discards no changes. A failed
				// rollback is only logged and does not replace the value already chosen for
				// return.
				try { l_context.rollbackContext(); }
				catch(BridelinException l_xe) { XSSLog.logException(XSSLog.ADMIN_ERROR, "Parameters:1081","Unable to rollback the context",l_xe); }
				}
			}

		// Reached when there is no default server or when a BridelinException was logged. Callers
		// cannot tell those two cases apart. Runtime exceptions are not caught and still propagate
		// after the rollback.
		return("");
		}

	/** 
	 * @return Port of Default Ldap server
	 */
	public static String getLdapServerPort()
		{
		// Stays null if getContextForAdmin throws, so no rollback is attempted.
		Context	l_context=null;
		try
			{
			l_context = AdminUtil.getContextForAdmin("GettingLdapServerForDeprecatedParameter");
			LdapServer l_server=LdapServerManager.getDefaultServer(ServerGroup.getCurrentServerGroup(),l_context);
			if (l_server!=null)
				{
				// The int port is turned into a decimal string, so a port of 636 comes back as
				// "636".
				return(Integer.toString(l_server.getPort()));
				}
			}
		catch(BridelinException l_xe)
			{  XSSLog.logException(XSSLog.ADMIN_ERROR, "Parameters:1101","Unable to determine information about Default Ldap Server ",l_xe); }
		finally
			{
			// nothing has change, so just rollback the context
			if (l_context!=null)
				{
				// Same cleanup as in getLdapServer: the rollback runs even after the early return
				// of the port, and a rollback failure is logged and swallowed.
				try { l_context.rollbackContext(); }
				catch(BridelinException l_xe) { XSSLog.logException(XSSLog.ADMIN_ERROR, "Parameters:1108","Unable to rollback the context",l_xe); }
				}
			}

		// The fixed string "389" is returned both when no default server exists and when the
		// lookup failed. The result is always a String, never null.
		return("389");
		}

	/** 
	 * @returns true if 'SSL' is used when talking to Ldap server otherwise false  
	 * 		by default it returns false.
	 */
	public static boolean isLdapSSLEnabled()
		{
		// Stays null if getContextForAdmin throws, so no rollback is attempted.
		Context	l_context=null;
		try
			{
			l_context = AdminUtil.getContextForAdmin("GettingLdapServerForDeprecatedParameter");
			LdapServer l_server=LdapServerManager.getDefaultServer(ServerGroup.getCurrentServerGroup(),l_context);
			if (l_server!=null)
				{
				return(l_server.isSSL());
				}
			}
		catch(BridelinException l_xe)
			{  XSSLog.logException(XSSLog.ADMIN_ERROR, "Parameters:1129","Unable to determine information about Default Ldap Server ",l_xe); }
		finally
			{
			// nothing has change, so just rollback the context
			if (l_context!=null)
				{
				// Same cleanup as in getLdapServer: the rollback runs even after the early return
				// of the SSL flag, and a rollback failure is logged and swallowed.
				try { l_context.rollbackContext(); }
				catch(BridelinException l_xe) { XSSLog.logException(XSSLog.ADMIN_ERROR, "Parameters:1136","Unable to rollback the context",l_xe); }
				}
			}
			
		// With no default server, or after a logged lookup failure, SSL is reported as off.
		return(false);
		}

	/**
	 * @returns the max number of attempts before server shuts down connection to ldap
	 */
	public static int getLdapMaxAttempts()
		{ return(ParameterMaster.LDAP_MAX_ATTEMPTS.getIntValue()); }

	/**
	 * @returns the maximum seconds to attempt to connect before the server shuts down connection to ldap
	 */	
	public static int getLdapMaxAttemptSeconds()
		{ return(ParameterMaster.LDAP_MAX_CONNECT_ATTEMPT_SECONDS.getIntValue()); }

	/**
	 * @returns the maximum seconds to sleep before reconnecting
	 */	
	public static int getLdapSleepSeconds()
		{ return(ParameterMaster.LDAP_SLEEP_SECONDS.getIntValue()); }

	/**
	 * @return LDAP application user distinguished name used to connect to the LDAP server
	 */
	public static String getLdapAppUserDN()
		{ return(ParameterMaster.LDAP_APP_USER_DN.getValue()); }

	/**
	 * @return Password used by the application user to connect to the LDAP server
	 */
	public static String getLdapAppPassword()
		{ return(ParameterMaster.LDAP_APP_PASSWORD.getValue()); }


	/** 
	 * @return Attribute name in LDAP as defined by ParameterList to obtain the user id.
	 */
	public static String getLdapAttributeNameForUserid()
		{ return(ParameterMaster.LDAP_USERID_ATTRIBUTE_NAME.getValue()); }

	/** 
	 * @return Attribute name in LDAP as defined by ParameterList to obtain the user display name.
	 */
	public static String getLdapAttributeNameForUserDisplayName()
		{ return(ParameterMaster.LDAP_USER_DISPLAYNAME_ATTRIBUTE_NAME.getValue()); }

	/** 
	 * @return Attribute name in LDAP to obtain as defined by ParameterList the user's email address.
	 */
	public static String getLdapAttributeNameForUserEmail()
		{ return(ParameterMaster.LDAP_USER_EMAIL_ATTRIBUTE_NAME.getValue()); }

	/** 
	 * @return Attribute name in LDAP as defined by ParameterList to obtain the user's language.
	 */
	public static String getLdapAttributeNameForLanguage()
		{ return(ParameterMaster.LDAP_LANGUAGE_ATTRIBUTE_NAME.getValue()); }

	/** 
	 * @return Attribute name in LDAP as defined by ParameterList to obtain the user's timezone.
	 */
	public static String getLdapAttributeNameForTimezone()
		{ return(ParameterMaster.LDAP_TIMEZONE_ATTRIBUTE_NAME.getValue()); }

	/** 
	 * @return Attribute name in LDAP as defined by ParameterList that has the unique value for each user like UUID.
	 */
	public static String getLdapUniqueValueAttributeName()
		{ return(ParameterMaster.LDAP_UNIQUEID_ATTRIBUTE_NAME.getValue()); }

	/** 
	 * @return Attribute name in LDAP as defined by ParameterList to obtain all the groups that a user belongs to.
	 */
	public static String getLdapAttributeNameForMembersOf()
		{ return(ParameterMaster.LDAP_MEMBERS_OF_ATTRIBUTE_NAME.getValue()); }

	/** 
	 * @return Attribute name in LDAP as defined by ParameterList to find the object class
	 */
	public static String getLdapObjectClassAttrName()
		{ return(ParameterMaster.LDAP_OBJECT_CLASS_ATTR_NAME.getValue()); }

	/** 
	 * @return User Object Class value as defined by ParameterList with the custom model
     */ 
	public static String getLdapUserObjectClass()
		{ return(ParameterMaster.LDAP_USER_OBJECT_CLASS_ATTR_VAL.getValue()); }

	/** 
	 * @return Group Object Class value as defined by ParameterList with the custom model (not inverted)
     */ 
	public static String getLdapGroupObjectClass()
		{ return(ParameterMaster.LDAP_GROUP_OBJECT_CLASS_ATTR_VAL.getValue()); }

	/** 
	 * @return Group member attribute name as defined by ParameterList with the custom model
     */
	public static String getLdapGroupMemberAttrName()
		{ return(ParameterMaster.LDAP_GROUP_MEMBER_ATTR_NAME.getValue()); }


	/**
	 * @return true when search results are inclusive of the group membership
	 */
	public static boolean isLdapMemberOfInclusive()
		{ return(ParameterMaster.LDAP_MEMBEROF_INCLUSIVE_FLAG.getBooleanValue()); }

	/** 
	 * @returns Group Display Name Attribute name
	 */
	public static String getLdapGroupDisplayNameAttrName()
		{ return(ParameterMaster.LDAP_GROUP_DISPLAY_NAME_ATTR_NAME.getValue()); } 

	/**
	 * @return Ldap search time limit in seconds. A negative value means there is no time limit.
	 */
	public static int getLdapSearchTimeLimit()
		{ return(ParameterMaster.LDAP_SEARCH_TIME_LIMIT.getIntValue()); } 

	/**
	 * @return Return the ldap search type. This is the type of search we want to perform on the ldap server with reguards to how we search for the user name.
	 * LDAP_USERID_ATTRIBUTE_NAME = com.bridelin.storageServer.api.Parameters.getLdapAttributeNameForUserid()
	 * <br>0 = (search_for_value <b>*</b> LDAP_USERID_ATTRIBUTE_NAME)
	 * <br>1 = (search_for_value <b>&nbsp;</b> LDAP_USERID_ATTRIBUTE_NAME)
	 */	
	public static int getLdapSearchType()
		{ return(ParameterMaster.LDAP_SEARCH_TYPE.getIntValue()); } 

	/** 
	 * @return Returns true if the servlet container we're using (tomcat for example) 
	 * automatically performs chunking. If its false, the servlet actually performs the chunking.
     */
	 public static boolean doesServletAutoChunk()
		{
		// Reads the DOES_SERVER_AUTO_CHUNK parameter, index 119.
		return(ParameterMaster.DOES_SERVER_AUTO_CHUNK.getBooleanValue());
		}

	/** 
	 * This method is used to obtain the default charset used by the server to encode and
	 * decode character data.
     */
	public static String getDefaultCharset()
		{
		return(ParameterMaster.DEFAULT_CHARSET.getValue());
		}


	 /**
	 * @return The name of the mssql driver.
	 */ 
	public static String getMssqlDriverName()
		{
		return(ParameterMaster.MSSQL_DRIVER_NAME.getValue());
		}

	/**
	 * No instances of this class.
	 */
	private Parameters()
	{}
	
	/**
	 * The initializer runs when the class is loaded, so loading Parameters registers it with
	 * ClassVersionCache.
	 */
	private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/Parameters.java,v 42.7 2004/10/08 23:10:53 devuser Exp $");

	}
