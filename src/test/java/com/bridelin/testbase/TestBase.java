package com.bridelin.testbase;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.bootstrap.StartupParameters;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.PostgresDatabaseInfoImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The shared test base: fresh PostgreSQL databases (a global schema and one document store)
 * installed by the project's own installer engine, the start-up settings pointing at them, and
 * ParameterMaster loaded as a passed licence check leaves it. The check itself is not passed: no
 * key exists; only here, in test code, is ParameterMaster's private start run without its
 * licence step, by reflection.
 */
public class TestBase
{
	public static final String HOST = "127.0.0.1";
	public static final int PORT = 5432;
	public static final String USER = "postgres";
	public static final String PASSWORD = "postgres";

	private static boolean s_init = false;
	private static String s_globalDb;
	private static String s_docstoreDb;
	private static InstallModel s_model;
	private static final List s_databases = new ArrayList();

	/**
	 * Once per JVM: creates and installs the databases, writes the start-up settings and loads
	 * the parameters.
	 */
	public static synchronized void init() throws Exception
	{
		if (s_init)
			return;
		String l_base = newDatabaseName();
		s_globalDb = l_base + "_g";
		s_docstoreDb = l_base + "_f";
		createDatabase(s_globalDb);
		createDatabase(s_docstoreDb);
		s_model = install(s_globalDb, s_docstoreDb);

		System.setProperty("Bridelin.ServerGroup", "default");
		System.setProperty("Bridelin.BaseDBType", "postgresql");
		System.setProperty("Bridelin.BaseDBUserName", USER);
		System.setProperty("Bridelin.BaseDBPassword", PASSWORD);
		System.setProperty("Bridelin.BaseJDBCConnectionURL", jdbcURL(s_globalDb));
		System.setProperty("Bridelin.ServerIPAddress", HOST);
		System.setProperty("Bridelin.ServerNetmask", "255.255.255.255");

		loadParametersPastLicenceCheck();
		s_init = true;
	}

	public static String getGlobalDatabaseName()
	{
		return s_globalDb;
	}

	public static String getDocstoreDatabaseName()
	{
		return s_docstoreDb;
	}

	/** The install model that installed the databases (global schema and its document store). */
	public static InstallModel getInstallModel()
	{
		return s_model;
	}

	/** A new auto-commit connection to one of this JVM's databases; the caller closes it. */
	public static Connection connect(String p_database) throws SQLException
	{
		return DriverManager.getConnection(jdbcURL(p_database), USER, PASSWORD);
	}

	public static String jdbcURL(String p_database)
	{
		return "jdbc:postgresql://" + HOST + ":" + PORT + "/" + p_database;
	}

	/** A database name no other JVM uses. */
	public static String newDatabaseName()
	{
		return "bt_" + ProcessHandle.current().pid() + "_" + Long.toString(System.nanoTime(), 36);
	}

	/** Creates an empty UTF8 database, dropped again when the JVM ends. */
	public static void createDatabase(String p_name) throws SQLException
	{
		try (Connection l_conn = connect("postgres"); Statement l_stmt = l_conn.createStatement())
		{
			l_stmt.execute("CREATE DATABASE " + p_name + " ENCODING 'UTF8' TEMPLATE template0");
		}
		synchronized (s_databases)
		{
			if (s_databases.isEmpty())
				Runtime.getRuntime().addShutdownHook(new Thread(TestBase::dropDatabases));
			s_databases.add(p_name);
		}
	}

	/**
	 * Installs a global schema into p_globalDb and a document store into p_docstoreDb the way the
	 * installer's full install does after its licence question.
	 */
	public static InstallModel install(String p_globalDb, String p_docstoreDb) throws Exception
	{
		InstallModel l_model = InstallModel.getCleanInstallModel();
		GlobalSchemaInfo l_global = l_model.setGlobalSchemaType(DatabaseInfo.POSTGRES_TYPE);
		setConnection((PostgresDatabaseInfoImpl) l_global, p_globalDb);
		l_global.validateReadyToInstall();
		l_global.getDefaultVirtualServerName().setValue(HOST);
		l_global.install(false);

		DocstoreInfo l_docstore = l_model.newDocumentStore(DatabaseInfo.POSTGRES_TYPE);
		setConnection((PostgresDatabaseInfoImpl) l_docstore, p_docstoreDb);
		l_docstore.validateReadyToInstall();
		l_docstore.install(false);
		return l_model;
	}

	/** Points an installer database info at a database of this machine. */
	public static void setConnection(PostgresDatabaseInfoImpl p_info, String p_database)
	{
		p_info.getServerName().setValue(HOST);
		p_info.getServerPort().setValue(PORT);
		p_info.getDatabaseName().setValue(p_database);
		p_info.getUsername().setValue(USER);
		((DatabaseInfoImpl) p_info).getPassword().setValue(PASSWORD);
	}

	/** A Context for the user with the given principal ID. */
	public static Context getContext(String p_principalID) throws Exception
	{
		return getContext(PrincipalManager.findUser(p_principalID));
	}

	public static Context getContext(UserBase p_user) throws Exception
	{
		return ContextFactory.create(p_user, new Properties());
	}

	/** A Context for the unauthenticated principal. */
	public static Context getUnauthenticatedContext() throws Exception
	{
		return getContext(PrincipalManager.getUnauthenticatedPrincipal());
	}

	/**
	 * Does what ParameterMaster's start (load() with its private constructor) does, except the
	 * constructor's last step, the licence check: the instance is made without running the
	 * constructor, its other steps are run, and it is put in place as the loaded singleton.
	 */
	public static synchronized void loadParametersPastLicenceCheck() throws Exception
	{
		Class l_pm = ParameterMaster.class;
		Constructor l_objectCtor = Object.class.getDeclaredConstructor();
		Object l_instance = sun.reflect.ReflectionFactory.getReflectionFactory()
			.newConstructorForSerialization(l_pm, l_objectCtor).newInstance();

		// as in load(): a start is under way, so parameter reads during it do not start another
		set(l_pm, null, "m_singleton", null);
		set(l_pm, null, "m_constructingNewInstance", Boolean.TRUE);
		set(l_pm, l_instance, "m_initMesgs", new StringBuffer(StartupParameters.getStartupMessages()));
		set(l_pm, null, "m_lastReload", new Timestamp(System.currentTimeMillis()));
		call(l_pm, l_instance, "loadMSSqlDriver");
		call(l_pm, l_instance, "checkReleaseVersionAgainstDB");
		call(l_pm, l_instance, "loadParametersFromDB");
		// (the constructor's checkLicense() is the one step left out)

		set(l_pm, null, "m_singleton", l_instance);
		call(l_pm, l_instance, "checkSystemTimeOffset");
		call(Class.forName("com.bridelin.util.XmlParserFactory"), null, "init");
		call(l_pm, null, "stopThreadsForRestart");
		try
		{
			call(l_pm, null, "startThreads");
		}
		catch (InvocationTargetException l_ite)
		{
			System.out.println("TestBase: starting the server threads failed: " + l_ite.getTargetException());
		}
		try
		{
			ParameterMaster.registerServer();
		}
		catch (Exception l_e)
		{
			System.out.println("TestBase: registering the server failed: " + l_e);
		}
		call(Class.forName("com.bridelin.util.EncodingUtil"), null, "reload");
		set(l_pm, null, "m_constructingNewInstance", Boolean.FALSE);
		set(l_pm, null, "m_init", Boolean.TRUE);
	}

	private static void set(Class p_class, Object p_target, String p_field, Object p_value) throws Exception
	{
		Field l_field = p_class.getDeclaredField(p_field);
		l_field.setAccessible(true);
		l_field.set(p_target, p_value);
	}

	private static Object call(Class p_class, Object p_target, String p_method) throws Exception
	{
		Method l_method = p_class.getDeclaredMethod(p_method);
		l_method.setAccessible(true);
		return l_method.invoke(p_target);
	}

	private static void dropDatabases()
	{
		try (Connection l_conn = connect("postgres"); Statement l_stmt = l_conn.createStatement())
		{
			for (int i = 0; i < s_databases.size(); i++)
				l_stmt.execute("DROP DATABASE IF EXISTS " + s_databases.get(i) + " WITH (FORCE)");
		}
		catch (SQLException l_sqe)
		{
			System.out.println("TestBase: dropping the test databases failed: " + l_sqe);
		}
	}
}
