/*
 * Keeps a fixed table of 128 storage system parameters and builds one typed parameter object per
 * row and scope. A static initializer maps every name to its index and creates the instances of
 * all global rows at once; server group rows are created on first request, per group name, under a
 * lock on the group map, and kept so later lookups return the same object. Callers turn a name
 * into an index with getParameterIndex and then fetch the shared instance with a
 * getParameterInstance overload; createParameter chooses the concrete class from the row's first
 * column and feeds it the default and extra columns.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;

import java.util.HashMap;
import java.util.Vector;

/**
 * The table of storage system parameters: index (see com.bridelin.storageServer.api.Parameters),
 * name (the PARAMETER_NAME of XY_SERVER_GROUP_PARAMETERS), parameter class, default value and
 * scope (global, or per server group).<p>
 *
 * Global parameters have one shared instance. Server group parameters have one shared instance
 * per server group and index, so every holder of a group's parameter sees the values loaded into
 * it later.
 */
public class ParameterData
{
	/**
	 * Must match the number of table rows, which run from 0 to 127: the loops read m_table up to
	 * SIZE, so fewer rows would throw ArrayIndexOutOfBoundsException during class initialization,
	 * and extra rows would never be registered.
	 */
	private static final int SIZE = 128;

	/** Columns: parameter class, name, default value, scope (G or SG), class-specific extra
	 *  (minimum for Int, base class for class parameters). */
	private static final String[][] m_table = {
		/*   0 */ { "Str", "Bridelin.Security.AuthenticationType", "Basic", "G", null },
		/*   1 */ { "Int", "Bridelin.Security.BandwidthIntervalHours", "24", "G", "1" },
		/*   2 */ { "Bandwidth", "Bridelin.Security.BandwidthLimitsEnabled", "off", "G", null },
		/*   3 */ { "Int", "Bridelin.Internal.BaseConnectionDeadSeconds", "600", "G", "0" },
		/*   4 */ { "Int", "Bridelin.Internal.BaseConnectionExpirationMinutes", "60", "G", "0" },
		/*   5 */ { "Int", "Bridelin.Internal.BaseMaxConnections", "20", "G", "1" },
		/*   6 */ { "Int", "Bridelin.Internal.BaseMinConnections", "1", "G", "0" },
		/*   7 */ { "Bool", "Bridelin.StorageServer.DecodeURLs", "TRUE", "SG", null },
		/*   8 */ { "Str", "Bridelin.StorageServer.DefaultCountry", "US", "G", null },
		/*   9 */ { "Str", "Bridelin.StorageServer.DefaultLanguage", "en", "G", null },
		/*  10 */ { "Bool", "Bridelin.Security.EmailVerificationEnabled", "FALSE", "G", null },
		/*  11 */ { "Str", "Bridelin.StorageServer.EmailAddress", "", "G", null },
		/*  12 */ { "Bool", "Bridelin.StorageServer.EnableChunkEncoding", "TRUE", "SG", null },
		/*  13 */ { "Bool", "Bridelin.StorageServer.EnableGzipEncoding", "FALSE", "SG", null },
		/*  14 */ { "Class", "Bridelin.Security.EncryptionRoutine", "com.bridelin.security.DefaultEncryptionRoutine", "G", "com.bridelin.security.api.EncryptionRoutine" },
		/*  15 */ { "Int", "Bridelin.StorageServer.FileCacheSizeMBytes", "50", "SG", "0" },
		/*  16 */ { "Bool", "Bridelin.StorageServer.FileEventLoggingEnabled", "FALSE", "G", null },
		/*  17 */ { "Class", "Bridelin.Security.FileSystemSecurityManagerClass", "com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager", "G", "com.bridelin.storageServer.security.api.FileSystemSecurityManager2" },
		/*  18 */ { "Class", "Bridelin.StorageServer.FullTextSearchClass", "com.bridelin.webdav.dasl.CaseInsensitiveTextSearchImpl", "G", "com.bridelin.webdav.dasl.api.FullTextSearch" },
		/*  19 */ { "StrArr", "Bridelin.StorageServer.FileTypesWeGzip", "text/html,text/plain,text/xml", "SG", null },
		/*  20 */ { "Path", "Bridelin.Security.HomeDirForUnauthUsers", "", "G", null },
		/*  21 */ { "SessionClass", "Bridelin.Security.HttpSessionLifecycleClass", "com.bridelin.security.api.SessionManagerBase", "G", "com.bridelin.security.api.SessionManagerBase" },
		/*  22 */ { "Int", "Bridelin.Internal.InternalAdminPort", "8080", "SG", "0" },
		/*  23 */ { "Int", "Bridelin.StorageServer.LockRefreshLatencySeconds", "60", "G", "0" },
		/*  24 */ { "Str", "Bridelin.Internal.LockToken", "ChangeThisValue", "G", null },
		/*  25 */ { "Bool", "Bridelin.Log.AdminTrace", "FALSE", "SG", null },
		/*  26 */ { "Bool", "Bridelin.Log.ConnectionPoolTrace", "FALSE", "SG", null },
		/*  27 */ { "Bool", "Bridelin.Log.CustomTrace", "FALSE", "SG", null },
		/*  28 */ { "Bool", "Bridelin.Log.EventTrace", "FALSE", "SG", null },
		/*  29 */ { "Bool", "Bridelin.Log.StorageTrace", "FALSE", "SG", null },
		/*  30 */ { "Str", "Bridelin.Log.FileName", "bridelin.log", "SG", null },
		/*  31 */ { "Int", "Bridelin.Log.FileVersions", "5", "SG", "1" },
		/*  32 */ { "Bool", "Bridelin.Log.FileSystemEntryTrace", "FALSE", "SG", null },
		/*  33 */ { "Bool", "Bridelin.Log.Info", "TRUE", "SG", null },
		/*  34 */ { "Bool", "Bridelin.Log.LockTrace", "FALSE", "SG", null },
		/*  35 */ { "Int", "Bridelin.Log.MaxSize", "10485760", "SG", "1024" },
		/*  36 */ { "Bool", "Bridelin.Log.MiscTrace", "FALSE", "SG", null },
		/*  37 */ { "Bool", "Bridelin.Log.PropertyTrace", "FALSE", "SG", null },
		/*  38 */ { "Bool", "Bridelin.Log.SQLTrace", "FALSE", "SG", null },
		/*  39 */ { "Bool", "Bridelin.Log.WebdavTrace", "FALSE", "SG", null },
		/*  40 */ { "Bool", "Bridelin.Log.WriteToFile", "FALSE", "SG", null },
		/*  41 */ { "Bool", "Bridelin.Log.BridelinSessionTrace", "FALSE", "SG", null },
		/*  42 */ { "Bool", "Bridelin.Log.BridelinUserTrace", "FALSE", "SG", null },
		/*  43 */ { "Int", "Bridelin.StorageServer.MaxDaslQuerySize", "1000", "G", "1" },
		/*  44 */ { "Int", "Bridelin.StorageServer.MaxLockSeconds", "86400", "G", "1" },
		/*  45 */ { "Int", "Bridelin.StorageServer.MaxSizeFileToGzip", "1048576", "SG", "0" },
		/*  46 */ { "Int", "Bridelin.StorageServer.MinLockSeconds", "60", "G", "0" },
		/*  47 */ { "Int", "Bridelin.StorageServer.MinSizeFileToGzip", "1024", "SG", "0" },
		/*  48 */ { "Long", "Bridelin.Security.NewUserIntervalBandwidthQuotaBytes", "1073741824", "G", null },
		/*  49 */ { "DocStore", "Bridelin.Security.NewUserDocumentStore", "ChangeThisValue", "G", null },
		/*  50 */ { "Long", "Bridelin.Security.NewUserQuotaMBytes", "1024", "G", null },
		/*  51 */ { "Owner", "Bridelin.StorageServer.OwnerDeterminationMethod", "PARENT", "G", null },
		/*  52 */ { "Path", "Bridelin.StorageServer.PrincipalServletInPrefix", "/principals", "G", null },
		/*  53 */ { "Path", "Bridelin.StorageServer.PrincipalServletOutPrefix", "/principals", "G", null },
		/*  54 */ { "Str", "Bridelin.StorageServer.ProxyHostname", "", "SG", null },
		/*  55 */ { "Int", "Bridelin.StorageServer.ProxyPort", "0", "SG", "0" },
		/*  56 */ { "RootView", "Bridelin.StorageServer.RootViewState", "all", "G", null },
		/*  57 */ { "Bool", "Bridelin.StorageServer.ServerHeaderEnabled", "TRUE", "G", null },
		/*  58 */ { "Path", "Bridelin.StorageServer.ServletInPrefix", "", "G", null },
		/*  59 */ { "Path", "Bridelin.StorageServer.ServletOutPrefix", "", "G", null },
		/*  60 */ { "Int", "Bridelin.Security.SessionTimeoutSeconds", "3600", "G", "0" },
		/*  61 */ { "NetAddr", "Bridelin.StorageServer.SMTPServer", "localhost", "G", null },
		/*  62 */ { "Bool", "Bridelin.Internal.StatementCacheEnabled", "TRUE", "SG", null },
		/*  63 */ { "StrArr", "Bridelin.StorageServer.StorageManagedDocumentStores", "all", "SG", null },
		/*  64 */ { "Bool", "Bridelin.StorageServer.TicketsEnabled", "TRUE", "G", null },
		/*  65 */ { "Int", "Bridelin.StorageServer.TopLevelDirectoryCacheSize", "100", "SG", "0" },
		/*  66 */ { "UserClass", "Bridelin.Security.UserLifecycleClass", "com.bridelin.security.DefaultPrincipalManager", "G", "com.bridelin.security.api.PrincipalManagerBase" },
		/*  67 */ { "Path", "Bridelin.StorageServer.WebdavServletInPrefix", "", "G", null },
		/*  68 */ { "Path", "Bridelin.StorageServer.WebdavServletOutPrefix", "", "G", null },
		/*  69 */ { "Bool", "Bridelin.WebUI.CreateUserEnabled", "FALSE", "G", null },
		/*  70 */ { "StrArr", "Bridelin.Log.CustomLogClasses", "", "G", null },
		/*  71 */ { "StrArr", "Bridelin.Log.CustomLogTraceOns", "", "SG", null },
		/*  72 */ { "StrArr", "Bridelin.Log.DefaultCustomLogTraceOns", "", "G", null },
		/*  73 */ { "Int", "Bridelin.StorageServer.DefaultVirtualServer", "1", "G", "0" },
		/*  74 */ { "StrArr", "Bridelin.StorageServer.DirectoryIndexFiles", "index.html,index.htm", "G", null },
		/*  75 */ { "StrArr", "Bridelin.StorageServer.EventListenerClasses", "", "G", null },
		/*  76 */ { "CrossLogin", "Bridelin.Security.CrossServerLoginEnabled", "FALSE", "G", null },
		/*  77 */ { "Int", "Bridelin.Security.SessionIdleTimeoutSeconds", "1800", "G", "0" },
		/*  78 */ { "Str", "Bridelin.Ldap.AppUserDN", "", "G", null },
		/*  79 */ { "StrHidden", "Bridelin.Ldap.AppPassword", "", "G", null },
		/*  80 */ { "Str", "Bridelin.Ldap.ObjectClassAttrName", "objectClass", "G", null },
		/*  81 */ { "Str", "Bridelin.Ldap.UserObjectClassAttrValue", "", "G", null },
		/*  82 */ { "Str", "Bridelin.Ldap.GroupObjectClassAttrValue", "", "G", null },
		/*  83 */ { "Str", "Bridelin.Ldap.GroupMemberAttrName", "", "G", null },
		/*  84 */ { "Int", "Bridelin.Ldap.Type", "0", "G", "0" },
		/*  85 */ { "Int", "Bridelin.Internal.MaxPrincipalSearchResults", "100", "G", "1" },
		/*  86 */ { "Int", "Bridelin.Ldap.SearchTimeLimit", "30", "G", "-2147483648" },
		/*  87 */ { "Str", "Bridelin.Ldap.GroupDisplayNameAttrName", "", "G", null },
		/*  88 */ { "Bool", "Bridelin.StorageServer.SubscriptionsEnabled", "FALSE", "G", null },
		/*  89 */ { "Str", "Bridelin.StorageServer.NotificationSenderEmail", "", "G", null },
		/*  90 */ { "Int", "Bridelin.StorageServer.NotificationMinimumDelaySeconds", "300", "G", "0" },
		/*  91 */ { "Int", "Bridelin.StorageServer.SubscriptionsDefaultExpirationSeconds", "-1", "G", "-1" },
		/*  92 */ { "Bool", "Bridelin.Log.SubscriptionsTrace", "FALSE", "SG", null },
		/*  93 */ { "Int", "Bridelin.StorageServer.NotificationReportOffsetSeconds", "0", "G", "0" },
		/*  94 */ { "Bool", "Bridelin.WebUI.WebUIEnabled", "FALSE", "G", null },
		/*  95 */ { "Bool", "Bridelin.Log.VirusScanTrace", "FALSE", "SG", null },
		/*  96 */ { "Class", "Bridelin.VirusScan.Class", "com.bridelin.fileSystem.virusScan.NoVirusScanner", "G", "com.bridelin.common.api.VirusScan" },
		/*  97 */ { "Int", "Bridelin.VirusScan.MaxSimultaneous", "2", "G", "1" },
		/*  98 */ { "Str", "Bridelin.VirusScan.CopyingCommandLineDirectory", "", "G", null },
		/*  99 */ { "Str", "Bridelin.VirusScan.CopyingCommandLineTemplate", "", "G", null },
		/* 100 */ { "StrArr", "Bridelin.VirusScan.ServerGroups", "default", "G", null },
		/* 101 */ { "Int", "Bridelin.StorageServer.SubscriptionsReportFrequency", "1", "G", "1" },
		/* 102 */ { "Bool", "Bridelin.Ldap.MemberOfInclusiveFlag", "FALSE", "G", null },
		/* 103 */ { "Int", "Bridelin.Ldap.SearchType", "0", "G", "0" },
		/* 104 */ { "Bool", "Bridelin.Ldap.Enabled", "FALSE", "G", null },
		/* 105 */ { "Str", "Bridelin.Ldap.UseridAttributeName", "", "G", null },
		/* 106 */ { "Str", "Bridelin.Ldap.UserDisplaynameAttributeName", "", "G", null },
		/* 107 */ { "Str", "Bridelin.Ldap.UserEmailAttributeName", "", "G", null },
		/* 108 */ { "Str", "Bridelin.Ldap.UserLanguageAttributeName", "", "G", null },
		/* 109 */ { "Str", "Bridelin.Ldap.UserTimezoneAttributeName", "", "G", null },
		/* 110 */ { "Str", "Bridelin.Ldap.UserUniqueIDAttributeName", "", "G", null },
		/* 111 */ { "Str", "Bridelin.Ldap.UserMemberOfAttributeName", "", "G", null },
		/* 112 */ { "Str", "Bridelin.StorageServer.DefaultTimezone", "GMT", "G", null },
		/* 113 */ { "Bool", "Bridelin.SMB.Enabled", "FALSE", "SG", null },
		/* 114 */ { "NetAddr", "Bridelin.SMB.BindAddress", "", "SG", null },
		/* 115 */ { "NetAddr", "Bridelin.SMB.Netmask", "", "SG", null },
		/* 116 */ { "Str", "Bridelin.SMB.Workgroup", "WORKGROUP", "SG", null },
		/* 117 */ { "Int", "Bridelin.SMB.DebugLevel", "0", "SG", "0" },
		/* 118 */ { "Str", "Bridelin.Security.MultipleUserLocationSearch", "false", "G", null },
		/* 119 */ { "Bool", "Bridelin.StorageServer.DoesServerAutoChunk", "FALSE", "G", null },
		/* 120 */ { "Str", "Bridelin.StorageServer.MssqlDriverName", "", "G", null },
		/* 121 */ { "Str", "Bridelin.StorageServer.DefaultCharset", "UTF-8", "G", null },
		/* 122 */ { "Bool", "Bridelin.VirusScan.Enabled", "FALSE", "G", null },
		/* 123 */ { "Int", "Bridelin.Ldap.MaxAttempts", "3", "G", "1" },
		/* 124 */ { "Int", "Bridelin.Ldap.MaxConnectAttemptSeconds", "10", "G", "0" },
		/* 125 */ { "Int", "Bridelin.Ldap.SleepSeconds", "5", "G", "0" },
		/* 126 */ { "Int", "Bridelin.Ldap.DefaultServer", "0", "SG", "0" },
		/* 127 */ { "StrArr", "Bridelin.StorageServer.SyncEventListenerClasses", "", "G", null },
	};

	/**
	 * Parameter name to Integer index, filled once by the static initializer and only read
	 * afterwards.
	 */
	private static final HashMap m_indexByName = new HashMap();
	/**
	 * One slot per index; slots of server group rows stay null, because those instances live per
	 * group in m_groups.
	 */
	private static final ParameterImpl[] m_globals = new ParameterImpl[SIZE];
	/**
	 * Each group's array is created and filled lazily, always while synchronized on this map.
	 */
	private static final HashMap m_groups = new HashMap();	// server group name -> ParameterImpl[SIZE]

	/**
	 * Static initialization runs in textual order, so this block sees the table, map and arrays
	 * only because they are declared above it. An unknown class name in a global row throws
	 * IllegalStateException here, and the class then fails to initialize with an
	 * ExceptionInInitializerError.
	 */
	static
	{
		for (int i = 0; i < SIZE; i++) {
			// Were a name ever listed twice, the later row's index would replace the earlier one
			// in the map.
			m_indexByName.put(m_table[i][1], new Integer(i));
			if (isGlobalParameter(i))
				m_globals[i] = createParameter(i);
		}
	}

	/**
	 * Only static members, so no instances are made.
	 */
	private ParameterData()
	{
	}

	public static String getParameterName(int p_index)
	{
		// No range check: an index outside 0..127 throws ArrayIndexOutOfBoundsException.
		return m_table[p_index][1];
	}

	public static int getParameterIndex(String p_name) throws InternalException
	{
		// A null name skips the map, so null and unknown names both end in the InternalException
		// below; the match is exact and case-sensitive.
		Integer l_index = (p_name == null) ? null : (Integer) m_indexByName.get(p_name);
		if (l_index == null)
			throw new InternalException("ParameterData:1 - unknown parameter name " + p_name);
		return l_index.intValue();
	}

	public static boolean isGlobalParameter(int p_index)
	{
		// The bounds check gives false instead of an exception for a bad index: 0 is "G" and true,
		// 7 is "SG" and false, 128 is false.
		return p_index >= 0 && p_index < SIZE && m_table[p_index][3].equals("G");
	}

	public static boolean isServerGroupParameter(int p_index)
	{
		// Same bounds rule as isGlobalParameter; index 7 (DecodeURLs) is true, index 0 is false.
		return p_index >= 0 && p_index < SIZE && m_table[p_index][3].equals("SG");
	}

	public static String getDefaultValue(int p_index)
	{
		// The raw default text, unparsed, e.g. "10485760" for index 35; no range check.
		return m_table[p_index][2];
	}

	public static String[] getDefaultStringArrayValue(int p_index)
	{
		// Converts the raw default through StringArrayParameter.toArray, e.g. index 74 starts from
		// "index.html,index.htm".
		return StringArrayParameter.toArray(getDefaultValue(p_index));
	}

	/**
	 * The names of the server group parameters, in index order, in a new Vector.
	 */
	public static Vector getServerGroupParameters()
	{
		// A new Vector on each call, so a caller may change it without touching the table; the
		// first names are those of rows 7 and 12.
		Vector l_names = new Vector();
		for (int i = 0; i < SIZE; i++) {
			if (isServerGroupParameter(i))
				l_names.add(getParameterName(i));
		}
		return l_names;
	}

	/**
	 * The global instance of a global parameter; for a server group parameter the instance of
	 * the "default" server group.
	 */
	public static ParameterImpl getParameterInstance(int p_index) throws InternalException
	{
		// The range is checked here so this form throws an InternalException where the
		// two-argument form would return null; for a global index the "default" name passed on is
		// ignored.
		if (p_index < 0 || p_index >= SIZE)
			throw new InternalException("ParameterData:2 - no parameter at index " + p_index);
		return getParameterInstance(p_index, "default");
	}

	public static ParameterImpl getParameterInstance(int p_index, String p_serverGroupName)
	{
		// A global row returns the same instance whatever group is named, with no lock, because
		// m_globals is filled in the static initializer and never written again.
		if (isGlobalParameter(p_index))
			return m_globals[p_index];
		// Reached only by an index outside the table or a row whose scope is neither "G" nor "SG";
		// the caller gets null.
		if (!isServerGroupParameter(p_index))
			return null;
		// The lock makes the check-then-create steps atomic, so two threads asking for the same
		// group and index get one instance. Trace for (7, "east"): the first call creates a
		// 128-slot array for "east", then a BooleanParameter with default true from row 7, and
		// names its group; a second call returns that same object.
		synchronized (m_groups) {
			ParameterImpl[] l_params = (ParameterImpl[]) m_groups.get(p_serverGroupName);
			if (l_params == null) {
				l_params = new ParameterImpl[SIZE];
				m_groups.put(p_serverGroupName, l_params);
			}
			if (l_params[p_index] == null) {
				l_params[p_index] = createParameter(p_index);
				// The group name is set once, at creation and still under the lock, before any
				// caller can receive the instance.
				l_params[p_index].setServerGroupName(p_serverGroupName);
			}
			return l_params[p_index];
		}
	}

	public static ParameterImpl getParameterInstance(int p_index, boolean p_inherited, String p_serverGroupName)
	{
		// An index outside the table yields null, which is returned unchanged.
		ParameterImpl l_param = getParameterInstance(p_index, p_serverGroupName);
		// Only server group rows take the flag. The instance is shared, so the value set here is
		// seen by every holder of that group's parameter, and the last caller's value wins.
		if (l_param != null && isServerGroupParameter(p_index))
			l_param.setInherited(p_inherited);
		return l_param;
	}

	private static ParameterImpl createParameter(int i)
	{
		// Columns are read by position: 0 class, 1 name, 2 default, 3 scope, 4 extra (null in many
		// rows).
		String l_type = m_table[i][0];
		String l_name = m_table[i][1];
		String l_default = m_table[i][2];
		boolean l_global = isGlobalParameter(i);
		String l_extra = m_table[i][4];
		if (l_type.equals("Str"))
			return new StringParameter(i, l_name, l_default, l_global);
		if (l_type.equals("StrHidden"))
			return new StringParameter(i, l_name, l_default, l_global, true);
		if (l_type.equals("StrArr"))
			return new StringArrayParameter(i, l_name, l_default, l_global);
		// Both the default and the extra are parsed as int; every Int row carries an extra, and
		// row 86's "-2147483648" is exactly Integer.MIN_VALUE, so it still parses.
		if (l_type.equals("Int"))
			return new IntegerParameter(i, l_name, Integer.parseInt(l_default), l_global, Integer.parseInt(l_extra));
		// Long rows pass no extra; row 48's 1073741824 is parsed as a long.
		if (l_type.equals("Long"))
			return new LongParameter(i, l_name, Long.parseLong(l_default), l_global);
		// Only the exact text "TRUE" gives true; "FALSE", "true" or any other text gives false.
		if (l_type.equals("Bool"))
			return new BooleanParameter(i, l_name, l_default.equals("TRUE"), l_global);
		// Same exact-"TRUE" rule as Bool; row 76 starts false.
		if (l_type.equals("CrossLogin"))
			return new CrossServerLoginParameter(i, l_name, l_default.equals("TRUE"), l_global);
		if (l_type.equals("Path"))
			return new PathParameter(i, l_name, l_default, l_global);
		if (l_type.equals("NetAddr"))
			return new NetworkAddressParameter(i, l_name, l_default, l_global);
		// The extra column is passed as the base class name that a configured class must extend or
		// implement.
		if (l_type.equals("Class"))
			return new JavaClassParameter(i, l_name, l_default, l_global, l_extra);
		if (l_type.equals("SessionClass"))
			return new SessionLifecycleClassParameter(i, l_name, l_default, l_global, l_extra);
		if (l_type.equals("UserClass"))
			return new UserLifecycleClassParameter(i, l_name, l_default, l_global, l_extra);
		// These four constructors take no index, unlike every other parameter class built here.
		if (l_type.equals("Bandwidth"))
			return new BandwidthLimitsEnabledParameter(l_name, l_default, l_global);
		if (l_type.equals("DocStore"))
			return new NewUserDocumentStoreParameter(l_name, l_default, l_global);
		if (l_type.equals("Owner"))
			return new OwnerDeterminationParameter(l_name, l_default, l_global);
		if (l_type.equals("RootView"))
			return new RootViewParameter(l_name, l_default, l_global);
		// For a global row this is thrown during static initialization; for a server group row, on
		// the first request for that group and index.
		throw new IllegalStateException("ParameterData: unknown parameter class " + l_type);
	}
}
