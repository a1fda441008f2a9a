package com.bridelin.installer.application;

import com.bridelin.Version;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.DocstoreInfoInternal;
import com.bridelin.installer.InstallModelImpl;
import com.bridelin.installer.databases.Cleanup;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.databases.db2.DB2Cleanup;
import com.bridelin.installer.databases.mssql.MssqlCleanup;
import com.bridelin.installer.databases.oracle.OracleCleanup;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.util.ClassLoaderUtil;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.installer.util.J2EEConfigurationSubmenu;
import com.bridelin.installer.util.MessageBundle;
import com.bridelin.installer.util.ObservableIntegerQuestion;
import com.bridelin.installer.util.ObservableStringQuestion;
import com.bridelin.installer.util.Question;
import com.bridelin.installer.util.SafeBufferedReader;
import com.bridelin.installer.util.TomcatConfiguration;
import com.bridelin.installer.util.BridelinPropertiesFile;
import com.bridelin.license.LicenseKey;
import com.bridelin.license.LicenseManager;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.installer.AlreadyInstalledException;
import com.bridelin.storageServer.api.installer.CanNotConnectException;
import com.bridelin.storageServer.api.installer.DB2DocstoreInfo;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.InstallerClassNotFoundException;
import com.bridelin.storageServer.api.installer.MSSQLDocstoreInfo;
import com.bridelin.storageServer.api.installer.MSSQLGlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.NotReadyException;
import com.bridelin.storageServer.api.installer.OracleDocstoreInfo;
import com.bridelin.storageServer.api.installer.OracleGlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.PostgresDocstoreInfo;
import com.bridelin.storageServer.api.installer.PostgresGlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.events.ProgressEvent;
import com.bridelin.storageServer.api.installer.events.ProgressListener;
import com.bridelin.storageServer.api.installer.requirements.CanGenerateJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsBLOBFilegroups;
import com.bridelin.storageServer.api.installer.requirements.NeedsBLOBTablespace;
import com.bridelin.storageServer.api.installer.requirements.NeedsDatabaseOwnerInfo;
import com.bridelin.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardFilegroups;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardTablespaces;
import com.bridelin.storageServer.api.installer.requirements.NeedsSystemPassword;
import com.bridelin.util.TextFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import oracle.jdbc.OraclePreparedStatement;

/**
 * The user interface of the installer, a command line program.
 */
public class BridelinInstaller extends Thread {

	/**
	 * <p>runs BridelinInstaller with a cleaner interface</p>
	 * 
	 * @param p_reader The input reader that the installer should 
	 * use to ask the user questions
	 * @param p_resourceBundle The resource bundle
	 * @param p_bridelinHome the Bridelin home directory
	 */
	public static void run(BufferedReader p_reader, ResourceBundle p_resourceBundle, String p_bridelinHome)
	{
		// initModel must come first. initGlobals uses m_model to set the Bridelin home, and its
		// messages go through the message bundle installed here.
		initModel(p_resourceBundle);

		initGlobals(p_reader, p_bridelinHome);
		
		// Exit codes are 1 for an I/O failure, 2 for an InstallerException, 3 for any other
		// BridelinException and 4 when no database connection can be made. initGlobals also exits
		// with 3 on an unsupported JDK.
		try
		{

			InstallerUtil.println();
			InstallerUtil.println();
			InstallerUtil.print("BRIDELIN_HELLO");
			InstallerUtil.print(" ");
			InstallerUtil.println(Version.getPatchVersion());


			try
			{
				// Existing settings are loaded before the menu, so whatAreWeDoing can tell whether
				// a global schema is already configured.
				readInPropertiesFile();

				int l_whatAreWeDoing;
				do
				{
					l_whatAreWeDoing = whatAreWeDoing();

					// every option except entering a license key and exiting needs the global schema connection
					if(l_whatAreWeDoing!=FULL_INSTALL && l_whatAreWeDoing!=EXIT)
					{
						try
						{
							askBridelinSchemaQuestions(true);
						}
						catch(BridelinException l_xe)
						{
							InstallerUtil.println("SOMETHING_NOT_CORRECT_ASKING_AGAIN");
							// The retry passes false, so the database type and every connection
							// value are asked again. An exception from this second attempt ends
							// the run through the handlers below.
							askBridelinSchemaQuestions(false);
						}
					}

					switch(l_whatAreWeDoing)
					{
						case FULL_INSTALL:
							doFullInstall();
							break;
						case FILES_SCHEMA:
							doDocumentStoreInstall();
							break;
						case UPGRADE:
							doUpgrade();
							break;
						case DROP_OLD:
							doDropOld();
							break;
						case ENTER_LICENSE:
							doEnterLicense();
							break;
						case SETUP_TOMCAT:
							doSetupTomcat();
							break;
						case CREATE_EAR:
							doCreateEARFile();
							break;
						case ENABLE_LDAP:
							doEnableLdap();
							break;
						case SET_GLOBAL_SCHEMA_PASSWORD:
							doSetGlobalSchemaPassword();
							break;

						case FIX_CASELESS_PATHS:
							doFixCaselessPaths(true);
							break;

						case FIX_NULL_BLOBS:
							doFixBlobsWithNullDigest();
							break;

            case CLUSTER_MSSQL_INDEX:
              doClusterMssqlIndex();
              break;

						case FIX_ENCODED_PROPERTIES:
							doFixEncodedPropertyNames();
							break;

						case RESET_DIRECTORY_SIZES:
							doResetDirectorySizes();
							break;
						case RECREATE_LARGE_TABLE_INDEXES:
							doRecreateLargeTableIndexes();
							break;
						case ADD_CONSTRAINTS:
							addConstraints();
							break;
						case DROP_CONSTRAINTS:
							dropConstraints();
							break;
					}
				}
				while(l_whatAreWeDoing != EXIT);
			}
			catch(IOException l_ioe)
			{
				InstallerUtil.println("IOEXCEPTION_OCCURRED");
				l_ioe.printStackTrace();
				System.exit(1);
			}
			catch(InstallerException l_ie)
			{
				InstallerUtil.println("DATABASE_INSTALL_FAILED");
				InstallerUtil.print(l_ie.getProblemDisplayString());
				InstallerUtil.print(" ");
				InstallerUtil.print(l_ie.getError());
				
				InstallerUtil.println("SEE_LOG_FOR_DETAILS", InstallerUtil.getLogFile());
				InstallerUtil.logln(l_ie.getStackTraceAsString());
				InstallerUtil.print("\n");
				InstallerUtil.println("CORRECT_PROBLEM");
				System.exit(2);
			}
			catch(CanNotConnectException l_cnce)
			{
				InstallerUtil.println("CANNOT_CREATE_DB_CONNECTION");
				InstallerUtil.println("ENSURE_DB_RUNNING");
				InstallerUtil.println();
				InstallerUtil.println("SEE_LOG_FOR_DETAILS", InstallerUtil.getLogFile());
				InstallerUtil.logln(l_cnce.getStackTraceAsString());
				InstallerUtil.println("CORRECT_PROBLEM");
				System.exit(4);
			}
			catch(BridelinException l_xe)
			{
				InstallerUtil.println("DATABASE_INSTALL_FAILED");
				InstallerUtil.print(l_xe.getMessage());
				InstallerUtil.print(" ");
				InstallerUtil.print("\n");
				InstallerUtil.println("SEE_LOG_FOR_DETAILS", InstallerUtil.getLogFile());
				InstallerUtil.logln(l_xe.getStackTraceAsString());
				InstallerUtil.println("CORRECT_PROBLEM");
				System.exit(3);
			}

			// Reached only after the user picks EXIT. The API run scripts are then refreshed from
			// their templates.
			doSetupApiRun();

			InstallerUtil.println();
			InstallerUtil.println("GOODBYE");
		}
		finally
		{
			// System.exit in the catch blocks above halts the JVM without running this finally.
			// The output is therefore restored only on a normal return or an unchecked exception.
			InstallerUtil.setSystemOutBack();
		}
	}

	/**
	 * <p>returns name of properties file to use, "bridelin.properties" for
	 * the default case and "bridelin_XXX.properties" for the others.</p>
	 * 
	 * @return name of properties file
	 * @throws IOException if the installation choice can't be read
	 * @throws InstallerException 
	 */
	public static String whichBridelinProperties() throws IOException, InstallerException
	{
		//0: figure out the name of the properties file to write
		
		String l_bridelinInstall = whichBridelinInstall();
		if(l_bridelinInstall==null)
		{
			l_bridelinInstall = "default";
		}
		
		// Example: install "test" gives "bridelin_test.properties", while null or "default" gives
		// "bridelin.properties". getPropertiesFile applies the same rule.
		if(l_bridelinInstall.equals("default"))
		{
			return "bridelin.properties";
		}
		else
		{
			return "bridelin_"+l_bridelinInstall+".properties";
		}
	}
	
	/**
	 * <p>prints out a progress event about an ongoing installer operation</p>
	 * 
	 * @param p_event The progress event
	 */
	public static void progress(ProgressEvent p_event)
	{
		// 0. If there is an an update step in this event, print it to the log for debugging purposes
		if(p_event.getUpgradeStepID()!=null)
		{
			// The upgrade step id is logged for every event that carries one, whatever its
			// severity.
			InstallerUtil.logln("UPGRADE_STEP", new String[]{p_event.getUpgradeStepID()});
		}

		// 1. events of severity 0 only go to the log
		if(p_event.getSeverity()==ProgressEvent.MINOR)
		{
			InstallerUtil.logln(p_event.getEventType(), p_event.getParameters());
			return;
		}

		// 2. everything else is shown to the user
		if(p_event.getParameters()!=null)
		{
			InstallerUtil.println(p_event.getEventType(), p_event.getParameters());
		}
		else
		{
			InstallerUtil.println(p_event.getEventType());
		}
	}

	/**
	 * Sets the process-wide default locale from the bundle, installs the message bundle used by
	 * InstallerUtil and creates a clean model whose progress events are routed to progress().
	 */
	private static void initModel(ResourceBundle p_resourceBundle)
	{
		// 0. set locale and create new string bunde
		Locale.setDefault(p_resourceBundle.getLocale());
		MessageBundle l_bundle = new MessageBundle(p_resourceBundle);
		InstallerUtil.setMessageBundle(l_bundle);
		
		// 1. initialize InstallModel
		m_model = InstallModel.getCleanInstallModel();
		m_loaderUtil = new ClassLoaderUtil(m_model);
		m_model.registerProgressListener(
				new ProgressListener()
				{
					public void progress(ProgressEvent p_event)
					{
						BridelinInstaller.progress(p_event);
					}
				});
	}

	private static void initGlobals(BufferedReader p_reader, String p_bridelinHome)
	{
		// 0. check the jdk version
		if(!InstallerUtil.isJDKVersionOK())
		{
			InstallerUtil.println("INVALID_JDK_VERSION_FORMAT", new String[]{InstallerUtil.getJREVendor(), InstallerUtil.getJREVersion(), InstallerUtil.getJREHome()});
			System.exit(3);
		}

		//1: create reader
		if(p_reader==null)
		{
			// Without a supplied reader, answers are read from standard input.
			m_reader = new SafeBufferedReader(System.in);
		}
		else
		{
			m_reader = new SafeBufferedReader(p_reader);
		}
		
		// All Question objects read through this one shared reader.
		Question.setReader(m_reader);
		
		//2: set default timezone
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		
		//3: set "Bridelin.InstallVersion" property, it is taken from com/bridelin/Version.java
		System.setProperty("Bridelin.InstallVersion", Version.getReleaseVersion());


		// 4. next set the bridelin home; the tomcat option is only offered if it exists
		try
		{
			// The Tomcat setup option is offered only if setBridelinHome accepts the directory. A
			// FileNotFoundException hides the menu line and makes its code invalid.
			File l_bridelinHome = new File(p_bridelinHome);
			m_model.getBundledServer().setBridelinHome(l_bridelinHome);
			m_bShowConfigureTomcatOption = true;
		}
		catch(FileNotFoundException l_fnfe)
		{
			m_bShowConfigureTomcatOption = false;
		}

		// 5. set the log file
		File l_logFile = new File("install.log");
		try
		{
			// The log goes to install.log in the current working directory. The absolute path is
			// the fallback when the canonical path cannot be resolved.
			InstallerUtil.setLogFile(l_logFile.getCanonicalPath());
		}
		catch(IOException l_ioe)
		{
			InstallerUtil.setLogFile(l_logFile.getAbsolutePath());
		}
	}

	private void checkBridelinHome()
	{
		String l_bridelinHome = System.getProperty("Bridelin.Home", "");
		if(l_bridelinHome.equals(""))
		{
			InstallerUtil.println("BRIDELIN_HOME_NOT_SET");
			System.exit(1);
		}
	}

	private static void readInPropertiesFile() throws IOException, BridelinException
	{
		try
		{
			BridelinPropertiesFile.readFromFile(m_model, whichBridelinProperties());
		}
		catch(InstallerClassNotFoundException l_cnfe)
		{
			if(l_cnfe.getDatabaseType()==null)
			{
				m_loaderUtil.attemptToLoadClassByAskingRepeatedly(l_cnfe);
			}
			else
			{
				m_loaderUtil.attemptToFindAndLoadClass(l_cnfe);
			}
			BridelinPropertiesFile.readFromFile(m_model, whichBridelinProperties());
		}
	}

	private static void writePropertiesFile() throws IOException, BridelinException
	{
		BridelinPropertiesFile.writeToFileForInstaller(m_model, getPropertiesFile().getAbsolutePath());
	}

	/**
	 * <p>saves the license through the install model</p>
	 *
	 * @throws BridelinException
	 */
	public static void saveLicense() throws BridelinException
	{
		m_model.saveLicense();
	}

	private static File getPropertiesFile() throws IOException
	{
		// 0. what Bridelin home is being used?
		String l_bridelinHome = System.getProperty("Bridelin.Home", "");
		// The directory comes from the Bridelin.Home system property, and the program stops with
		// code 1 when it is unset. whichBridelinInstall instead scans the bundled server's Bridelin
		// home.
		if(l_bridelinHome.equals(""))
		{
			InstallerUtil.println("BRIDELIN_HOME_NOT_SET");
			System.exit(1);
		}

		// 1. what bridelin_XXX.properties file? (or default)
		String l_install = whichBridelinInstall();
		String l_installFileName;
		if(l_install==null || l_install.equals("default"))
		{
			l_installFileName = "bridelin.properties";
		}
		else
		{
			l_installFileName = "bridelin_"+l_install+".properties";
		}

		return new File(l_bridelinHome, l_installFileName);
	}

	/**
	 * With p_ifNotConfirmed true, the configured schema type is kept; with false, the type is
	 * asked again. The method ends by writing the properties file, except when the driver class
	 * cannot be loaded: then it returns early with nothing asked or written.
	 */
	private static void askBridelinSchemaQuestions(boolean p_ifNotConfirmed)
		throws IOException, InstallerException, BridelinException
	{
		//0: decide which database
		GlobalSchemaInfo l_globalSchema = null;
		// Stays -1 when p_ifNotConfirmed is true. The retry after a class-load failure reads it
		// only in the false branch, where it has been set.
		int l_globalSchemaType = -1;
		try
		{
			if(!p_ifNotConfirmed)
			{
				l_globalSchemaType = whichDatabaseType("BRIDELIN_GLOBAL_SCHEMA_TYPE");
				l_globalSchema = m_model.setGlobalSchemaType(l_globalSchemaType);
			}
			else
			{
				l_globalSchema = m_model.getGlobalSchema();
			}
		}
		catch(InstallerClassNotFoundException l_cnfe)
		{
			// if the driver class could not be loaded, then don't bother to configure
			if(!m_loaderUtil.attemptToFindAndLoadClass(l_cnfe))
			{
				return;
			}

			// ask again
			if(!p_ifNotConfirmed)
			{
				l_globalSchema = m_model.setGlobalSchemaType(l_globalSchemaType);
			}
			else
			{
				l_globalSchema = m_model.getGlobalSchema();
			}
		}

		//1: ask questions about username, password, jdbc url, table space if needed
		askConnectionQuestions(l_globalSchema, p_ifNotConfirmed);

		// Filegroups and tablespaces are asked only for schema types that implement the matching
		// requirement interface. They come after the connection questions because each prompt
		// includes the JDBC URL.
		if(l_globalSchema instanceof NeedsStandardFilegroups)
		{
			askTableFilegroup(l_globalSchema, p_ifNotConfirmed);
			askIndexFilegroup(l_globalSchema, p_ifNotConfirmed);
		}

		if(l_globalSchema instanceof NeedsStandardTablespaces)
		{
			askTableTablespace(l_globalSchema, p_ifNotConfirmed);
			askIndexTablespace(l_globalSchema, p_ifNotConfirmed);
		}

		writePropertiesFile();
	}

	/* ----- methods for asking individual questions ----- */

	private static void askUsername(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed) throws IOException
	{
		ObservableStringQuestion l_question = new ObservableStringQuestion(
			p_dbInfo.getUsername(),
			p_dbInfo instanceof GlobalSchemaInfo ?
				"ENTER_USERNAME_FOR_GLOBAL_SCHEMA" :
				"ENTER_USERNAME_FOR_DOCUMENT_STORE",
			p_ifNotConfirmed);

		l_question.askQuestion();
	}

	private static void askPassword(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed) throws IOException
	{
		ObservableStringQuestion l_question = new ObservableStringQuestion(
			p_dbInfo.getPassword(),
			p_dbInfo instanceof GlobalSchemaInfo ?
				"ENTER_PASSWORD_FOR_GLOBAL_SCHEMA" :
				"ENTER_PASSWORD_FOR_DOCUMENT_STORE",
			p_ifNotConfirmed);

		l_question.setIsPassword(true);

		l_question.askQuestion();
	}

	private static void askServerName(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed) throws IOException
	{
		ObservableStringQuestion l_question = new ObservableStringQuestion(
			((CanGenerateJDBCURL)p_dbInfo).getServerName(),
			p_dbInfo instanceof GlobalSchemaInfo ?
				"ENTER_GLOBAL_SCHEMA_MACHINE_NAME" :
				"ENTER_DOCUMENT_STORE_MACHINE_NAME",
			p_ifNotConfirmed);

		l_question.askQuestion();
	}

	/**
	 * The server name must already be set. It is shown in the prompt, and reading it otherwise
	 * throws NoValueException.
	 */
	private static void askDatabaseName(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed) throws IOException, NoValueException
	{
		ObservableStringQuestion l_question = new ObservableStringQuestion(
			((CanGenerateJDBCURL)p_dbInfo).getDatabaseName(),
			p_dbInfo instanceof GlobalSchemaInfo ?
				"ENTER_GLOBAL_SCHEMA_DATABASE_NAME" :
				"ENTER_DOCUMENT_STORE_DATABASE_NAME",
			((CanGenerateJDBCURL)p_dbInfo).getServerName().getValue(),
			p_ifNotConfirmed);

		l_question.askQuestion();
	}

	private static void askJDBCURL(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed) throws IOException
	{
		ObservableStringQuestion l_question = new ObservableStringQuestion(
			((NeedsJDBCURL)p_dbInfo).getEnteredJDBCURL(),
			p_dbInfo instanceof GlobalSchemaInfo ?
				"ENTER_JDBC_CONNECTION_URL_MSSQL_GLOBAL_SCHEMA" :
				"ENTER_JDBC_CONNECTION_URL_MSSQL_DOC_STORE",
			p_ifNotConfirmed);

		l_question.askQuestion();
	}

	private static void askOwnerUsername(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed) throws IOException, BridelinException
	{
		ObservableStringQuestion l_question = new ObservableStringQuestion(
			((NeedsDatabaseOwnerInfo)p_dbInfo).getDatabaseOwnerUsername(),
			"ENTER_OWNER_MSSQL_DB_USERNAME_FORMAT",
			new String[]{p_dbInfo.getJDBCURL()},
			p_ifNotConfirmed);

		l_question.askQuestion();
	}

	private static void askOwnerPassword(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed) throws IOException, BridelinException
	{
		ObservableStringQuestion l_question = new ObservableStringQuestion(
			((NeedsDatabaseOwnerInfo)p_dbInfo).getDatabaseOwnerPassword(),
			"ENTER_OWNER_MSSQL_DB_PASSWORD_FORMAT",
			new String[]{p_dbInfo.getJDBCURL()},
			p_ifNotConfirmed);

		l_question.setIsPassword(true);

		l_question.askQuestion();
	}

	private static void askTableFilegroup(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed) throws IOException, BridelinException
	{
		ObservableStringQuestion l_question = new ObservableStringQuestion(
			((NeedsStandardFilegroups)p_dbInfo).getTableFilegroup(),
			"ENTER_TABLE_FILEGROUP_MSSQL",
			p_dbInfo.getJDBCURL(),
			p_ifNotConfirmed);

		l_question.askQuestion();
	}

	private static void askIndexFilegroup(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed) throws IOException, BridelinException
	{
		ObservableStringQuestion l_question = new ObservableStringQuestion(
			((NeedsStandardFilegroups)p_dbInfo).getIndexFilegroup(),
			"ENTER_INDEX_FILEGROUP_MSSQL",
			p_dbInfo.getJDBCURL(),
			p_ifNotConfirmed);

		l_question.askQuestion();
	}

	private static void askBLOBFilegroup(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed) throws IOException, BridelinException
	{
		ObservableStringQuestion l_question = new ObservableStringQuestion(
			((NeedsBLOBFilegroups)p_dbInfo).getBLOBFilegroup(),
			"ENTER_BLOB_MSSQL",
			p_dbInfo.getJDBCURL(),
			p_ifNotConfirmed);

		l_question.askQuestion();
	}

	private static void askBLOBIndexFilegroup(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed) throws IOException, BridelinException
	{
		ObservableStringQuestion l_question = new ObservableStringQuestion(
			((NeedsBLOBFilegroups)p_dbInfo).getBLOBIndexFilegroup(),
			"ENTER_BLOB_FILEGROUP_MSSQL",
			p_dbInfo.getJDBCURL(),
			p_ifNotConfirmed);

		l_question.askQuestion();
	}

	private static void askTableTablespace(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed) throws IOException, BridelinException
	{
		ObservableStringQuestion l_question = new ObservableStringQuestion(
			((NeedsStandardTablespaces)p_dbInfo).getTableTablespace(),
			"ENTER_TABLESPACE_FOR_TABLES",
			p_dbInfo.getJDBCURL(),
			p_ifNotConfirmed);

		l_question.askQuestion();
	}

	private static void askIndexTablespace(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed) throws IOException, BridelinException
	{
		ObservableStringQuestion l_question = new ObservableStringQuestion(
			((NeedsStandardTablespaces)p_dbInfo).getIndexTablespace(),
			"ENTER_TABLESPACE_FOR_INDEXES",
			p_dbInfo.getJDBCURL(),
			p_ifNotConfirmed);

		l_question.askQuestion();
	}

	private static void askBLOBTablespace(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed) throws IOException, BridelinException
	{
		ObservableStringQuestion l_question = new ObservableStringQuestion(
			((NeedsBLOBTablespace)p_dbInfo).getBLOBTablespace(),
			"ENTER_TABLESPACE_FOR_BLOBS",
			p_dbInfo.getJDBCURL(),
			p_ifNotConfirmed);

		l_question.askQuestion();
	}

	private static void askSystemPassword(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed) throws IOException, BridelinException
	{
		ObservableStringQuestion l_question = new ObservableStringQuestion(
			((NeedsSystemPassword)p_dbInfo).getSystemPassword(),
			"ENTER_ORACLE_SYSTEM_PASSWORD",
			p_dbInfo.getJDBCURL(),
			p_ifNotConfirmed);

		l_question.setIsPassword(true);

		l_question.askQuestion();
	}

	private static void askDefaultVirtualServer(GlobalSchemaInfo p_dbInfo, boolean p_ifNotConfirmed) throws IOException, BridelinException
	{
		ObservableString l_vServer = p_dbInfo.getDefaultVirtualServerName();
		// A default that is already present is kept; the local host name fills in only when there
		// is none.
		if(!l_vServer.hasDefaultValue())
		{
			try
			{
				l_vServer.setDefault(InetAddress.getLocalHost().getHostName());
			}catch(UnknownHostException l_uhe){}//<< we won't use a default value if there is an error, that is ok
		}

		ObservableStringQuestion l_question = new ObservableStringQuestion(
			l_vServer,
			"ENTER_VIRTUAL_SERVER_NAME",
			p_ifNotConfirmed);

		l_question.askQuestion();
	}

	/**
	 * Asked after the server and database name, since both appear in the prompt.
	 * JDBC_PORT_NOT_VALID is the message for rejected input.
	 */
	private static void askServerPort(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed) throws IOException, NoValueException
	{
		ObservableIntegerQuestion l_question = new ObservableIntegerQuestion(
			((CanGenerateJDBCURL)p_dbInfo).getServerPort(),
			"ENTER_JDBC_PORT",
			new String[]{((CanGenerateJDBCURL)p_dbInfo).getDatabaseName().getValue(),
			             ((CanGenerateJDBCURL)p_dbInfo).getServerName().getValue()},
			"JDBC_PORT_NOT_VALID",
			p_ifNotConfirmed);

		l_question.askQuestion();
	}

	/**
	 * <p>tries to find a license key. asks for one if not given or if forced, verifies it
	 * and stores it in the model</p>
	 * <h3>notes</h3>throws an exception if the key the user entered is not valid;
	 * a stored key that is not valid makes it ask the user for a new one
	 * @param p_force ignore the license key already known and ask the user
	 * @param p_mustBeValidToInstall true means the license key must pass LicenseKey.isValidToInstall,
	 * otherwise LicenseKey.isValidToRun
	 */
	private static void askLicensingQuestions(
			boolean p_force,
			boolean p_mustBeValidToInstall)
		throws IOException, InstallerException
		{

		boolean l_licenseEntered = false;
		String l_licenseKey = null;
		// 1. Is there already a license key?
		if (!p_force)
		{
			try
			{
				l_licenseKey = m_model.getLicense().getValue();
			}
			catch (NoValueException l_nve) {}//no license key stored
		}//end if not forced

		// 2. If there isn't one, or force is true, ask the user for one.
		if (l_licenseKey == null || p_force)
		{
			InstallerUtil.println();
			InstallerUtil.println("ENTER_LICENSE_KEY");
            l_licenseKey = InstallerUtil.trimString(m_reader.readLine());
			l_licenseEntered = true;
		}//end if no license key

		// 3. does the license key meet requirements?
		boolean l_licenseValid = false;
		LicenseKey l_key = new LicenseKey(l_licenseKey);

		try {
			if (p_mustBeValidToInstall)
			{
				l_licenseValid = l_key.isValidToInstall();
			}//end if must be valid to install
			else
			{
				l_licenseValid = l_key.isValidToRun();
			}//end if only needs to be run

			// keep the license key only if it passed the check
			if(l_licenseValid)
			{
				// An invalid key is never stored, so the model keeps its previous value.
				m_model.getLicense().setValue(l_licenseKey);
			}//end if valid
		}
		catch(Exception l_e) {
			// Any failure while checking or storing the key is reported as
			// ERROR_VERIFYING_LICENSE_KEY, not only a failed verification.
			throw new InstallerException("BridelinInstaller:563",
										"ERROR_VERIFYING_LICENSE_KEY",
										"");
		}//end catch

		if(!l_licenseValid)
		{
			if(l_licenseEntered)
			{//if the user entered the license key, give and exception and tell them why
				throw new InstallerException("BridelinInstaller:570",
											 "EXPIRED_LICENSE_KEY",
											 "");
			}//end if license key entered
			else
			{//the stored license key is not valid, ask the user for a new one
				// The recursive call is forced, so it reads a key from the user and either stores
				// it or throws EXPIRED_LICENSE_KEY. The recursion is therefore at most one level
				// deep.
				askLicensingQuestions(true, p_mustBeValidToInstall);
			}//end else license key entered
		}//end if license check failed
	}//end function askLicensingQuestions

	/**
	 * Keeps re-asking while connecting fails and the user answers yes. A "no" rethrows the last
	 * CanNotConnectException. Retries pass false, so every value is asked again, not only
	 * unconfirmed ones.
	 */
	private static void askConnectionQuestions(DatabaseInfo p_database, boolean p_ifNotConfirmed)
		throws IOException, InstallerException, BridelinException
	{
		try
		{
			askConnectionQuestionsOneTime(p_database, p_ifNotConfirmed);
		}
		catch(CanNotConnectException l_cnce)
		{
			CanNotConnectException l_lastException = l_cnce;
			while(l_lastException != null)
			{
				InstallerUtil.println("CANNOT_CREATE_DB_CONNECTION");
				InstallerUtil.println("SEE_LOG_FOR_DETAILS", InstallerUtil.getLogFile());
				InstallerUtil.logln(l_lastException.getStackTraceAsString());
				// ask the user if they want to try entering the database information again
				Question l_question = new Question("ENTER_CONNECTION_PARAMS_AGAIN_YN");
				String l_answer = l_question.askOneTwo("YES_NO");
				if(l_answer.equals("1"))
				{
					try
					{
						// l_lastException becomes null only after a successful connect, which ends
						// the loop.
						askConnectionQuestionsOneTime(p_database, false);
						l_lastException = null;
					}
					catch(CanNotConnectException l_cnce2)
					{
						l_lastException = l_cnce2;
					}
				}
				else
				{
					throw l_lastException;
				}
			}
		}
	}

	/**
	 * Asks the connection values in dependency order, then loads the JDBC driver and
	 * test-connects. A failed connect leaves this method as CanNotConnectException.
	 */
	private static void askConnectionQuestionsOneTime(DatabaseInfo p_database, boolean p_ifNotConfirmed)
		throws IOException, InstallerException, BridelinException
	{
		if(p_database instanceof CanGenerateJDBCURL)
		{
			// The server name comes before the database name, and both come before the port,
			// because each later prompt shows the earlier answers.
			askServerName(p_database, p_ifNotConfirmed);
			askDatabaseName(p_database, p_ifNotConfirmed);
			askServerPort(p_database, p_ifNotConfirmed);
		}
		if(p_database instanceof NeedsJDBCURL)
		{
			askJDBCURL(p_database, p_ifNotConfirmed);
		}
		askUsername(p_database, p_ifNotConfirmed);
		askPassword(p_database, p_ifNotConfirmed);

		if(p_database instanceof NeedsDatabaseOwnerInfo)
		{
			askOwnerUsername(p_database, p_ifNotConfirmed);
			askOwnerPassword(p_database, p_ifNotConfirmed);
		}

		if(p_database instanceof NeedsSystemPassword)
		{
			askSystemPassword(p_database, p_ifNotConfirmed);
		}

		// make sure the JDBC driver is loadable before connecting
		m_loaderUtil.ensureJDBCDriverInPath(p_database);
		
		p_database.tryConnect();
	}

	private static void askFilesystemSchemaQuestions(DocstoreInfo p_docstore, boolean p_ifNotConfirmed)
		throws IOException, InstallerException, BridelinException
	{
		//1: ask questions about username, password, jdbc url, table space if needed
		askConnectionQuestions(p_docstore, p_ifNotConfirmed);
		if(p_docstore instanceof NeedsStandardFilegroups)
		{
			askTableFilegroup(p_docstore, p_ifNotConfirmed);
			askIndexFilegroup(p_docstore, p_ifNotConfirmed);
		}
		if(p_docstore instanceof NeedsBLOBFilegroups)
		{
			askBLOBFilegroup(p_docstore, p_ifNotConfirmed);
			askBLOBIndexFilegroup(p_docstore, p_ifNotConfirmed);
		}

		if(p_docstore instanceof NeedsStandardTablespaces)
		{
			askTableTablespace(p_docstore, p_ifNotConfirmed);
			askIndexTablespace(p_docstore, p_ifNotConfirmed);
		}
		if(p_docstore instanceof NeedsBLOBTablespace)
		{
			askBLOBTablespace(p_docstore, p_ifNotConfirmed);
		}

		// Checked after all questions and before writing, so a document store that points at the
		// global schema is never saved to the properties file.
		if(((DocstoreInfoInternal)p_docstore).isUsedByGlobalSchema())
		{
			throw new InstallModelException("BridelinInstaller:727", "ERROR_DOCSTORE_SCHEMA_SAME_AS_GLOBAL_SCHEMA");
		}

		//2: write out the properties file
		writePropertiesFile();
	}

	private static int whatAreWeDoing() throws IOException, BridelinException
	{
		//0: until a global schema is configured only full install and exit are offered

		boolean l_showFullListOfOptions = false;
		// Only NotReadyException means "not configured". Any other exception from getGlobalSchema
		// leaves this method.
		try
		{
			m_model.getGlobalSchema();//if this does not throw an error
			l_showFullListOfOptions = true;
		}
		catch(NotReadyException l_nre){}

		int l_doing = 0;
		InstallerUtil.println();
		InstallerUtil.println("INSTALLATION_OPTIONS");

		InstallerUtil.print("  ");
		InstallerUtil.println("FULL_INSTALL");
		if(l_showFullListOfOptions)
		{
			InstallerUtil.print("  ");
			InstallerUtil.println("INSTALL_ADDITIONAL_DOC_STORE");

			InstallerUtil.print("  ");
			InstallerUtil.println("UPGRADE");

			InstallerUtil.print("  ");
			InstallerUtil.println("DROP_OLD_OBJECTS");

			InstallerUtil.print("  ");
			InstallerUtil.println("ENTER_LICENSE_KEY_OPTION");

			if(m_bShowConfigureTomcatOption)
			{
				InstallerUtil.print("  ");
				InstallerUtil.println("SETUP_APP_SERVER_SCRIPTS");
			}

			InstallerUtil.print("  ");
			InstallerUtil.println("BUILD_EAR_FILE");

			InstallerUtil.print("  ");
			InstallerUtil.println("ENABLE_LDAP");

			InstallerUtil.print("  ");
			InstallerUtil.println("SET_GLOBAL_SCHEMA_PASSWORD");

		}

		InstallerUtil.print("  ");
		InstallerUtil.println("EXIT");
		
		boolean l_found = false;
		// If the reader is closed before a valid choice, the loop stops and l_doing is returned as
		// last set, which is 0 (EXIT) when nothing was read.
		while(!l_found && !m_reader.isClosed())
		{
			InstallerUtil.print("[0]: ");

			try
			{
                String l_answer = InstallerUtil.trimString(m_reader.readLine());
				InstallerUtil.logResponse(l_answer, false);
				// Empty input picks EXIT, matching the "[0]" default shown in the prompt.
				if(l_answer.equals(""))
				{
					l_doing = EXIT;
				}
				else
				{
					l_doing = new Integer(l_answer);
				}

				if(!l_showFullListOfOptions)
				{
					if(l_doing == FULL_INSTALL || l_doing == EXIT)
					{
						l_found = true;
					}
					else
					{
						InstallerUtil.println("INVALID_CHOICE");
					}
				}
				else
				{
					// Accepted codes are 0 through 9 plus the unlisted codes 20 to 25, 99 and 100.
					// SETUP_TOMCAT is refused whenever its menu line was hidden. Example: 22 is
					// accepted although it is never printed, while 10 is refused.
					if(((l_doing>=EXIT && l_doing<=SET_GLOBAL_SCHEMA_PASSWORD) ||
					     l_doing==FIX_CASELESS_PATHS ||
							 l_doing==FIX_NULL_BLOBS ||
							 l_doing==ADD_CONSTRAINTS ||
							 l_doing==DROP_CONSTRAINTS ||
              l_doing==CLUSTER_MSSQL_INDEX ||
							 l_doing==FIX_ENCODED_PROPERTIES ||
							 l_doing==RESET_DIRECTORY_SIZES ||
							 l_doing==RECREATE_LARGE_TABLE_INDEXES) &&
						 !(l_doing==SETUP_TOMCAT && !m_bShowConfigureTomcatOption))
					{
						l_found = true;
					}
					else
					{
						InstallerUtil.println("INVALID_CHOICE");
					}
				}
			}
			catch(NumberFormatException l_nfe)
			{
				InstallerUtil.println("INVALID_CHOICE");
			}
		}
		return l_doing;
	}

	private static String m_whichBridelinInstall = null;//cache
	/**
	 * Returns which install's properties file is used. The answer is cached for the rest of the
	 * run, so every later read and write goes to the same file.
	 */
	private static String whichBridelinInstall() throws IOException
	{
		// 0. most cases will be the cached case, this happens quickly
		if(m_whichBridelinInstall!=null)
		{
			return m_whichBridelinInstall;
		}

		// 1. look at the existing properties files to decide which install to use
		String l_bridelinHome = m_model.getBundledServer().getBridelinHome().getAbsolutePath();
		if(l_bridelinHome.equals(""))
		{
			InstallerUtil.println("BRIDELIN_HOME_NOT_SET");
			System.exit(1);
		}
		File l_dir = new File(l_bridelinHome);

		// 1: call list on the directory
		String[] l_children = l_dir.list();

		// 2: loop through them, and remember the ones for bridelin
		Vector l_installs = new Vector();
		// File names map to installs: "bridelin.properties" gives "default", and
		// "bridelin_<name>.properties" gives "<name>". For example, "bridelin_test.properties" gives
		// "test". Other files are ignored.
		for(int i = 0; i < l_children.length; i++)
		{
			if(l_children[i].equals("bridelin.properties"))
			{
				l_installs.addElement("default");
			}
			else
			{
				if(l_children[i].startsWith("bridelin_") && l_children[i].endsWith(".properties"))
				{
					l_installs.addElement(l_children[i].substring("bridelin_".length(), l_children[i].length()-".properties".length()));
				}
			}
		}

		// 3: decide based on the # of installs
		if(l_installs.size()==0)
		{
			// With no properties file yet, the default install is assumed, so a fresh install
			// writes bridelin.properties.
			m_whichBridelinInstall = "default";
		}
		else if(l_installs.size()==1)
		{
			m_whichBridelinInstall = (String)l_installs.elementAt(0);
		}
		else
		{
			// find out which install the user wants
			InstallerUtil.println();
			InstallerUtil.println("CHOOSE_GLOBAL_SCHEMA_INSTALLATION");
			for(int i = 0; i < l_installs.size(); i++)
			{
				InstallerUtil.print("  ");
				InstallerUtil.print(Integer.toString(i+1));
				InstallerUtil.print(" - ");
				InstallerUtil.println((String)l_installs.elementAt(i));
			}
			InstallerUtil.print("[1]: ");

			boolean l_found = false;
			while(!l_found)
			{
				try
				{
                    String l_answer = InstallerUtil.trimString(m_reader.readLine());
					int l_input;
					if(l_answer.equals(""))
					{
						l_input = 1;
					}
					else
					{
						l_input = new Integer(l_answer).intValue();
					}

					// Choices are 1-based and empty input picks 1. An out-of-range number makes
					// elementAt throw ArrayIndexOutOfBoundsException, which is caught and the
					// question is asked again.
					m_whichBridelinInstall = (String)l_installs.elementAt(l_input-1);
					l_found = true;
				}
				catch(ArrayIndexOutOfBoundsException l_aobe) {}
				catch(IOException l_ioe) {}
				catch(NumberFormatException l_nfe) {}

				if(!l_found)
				{
					InstallerUtil.println("INVALID_CHOICE");
				}
			}
		}

		return m_whichBridelinInstall;
	}

	private static int whichDatabaseType(String p_message)
	{
		int l_return = -1;
		InstallerUtil.println();
		InstallerUtil.println(p_message);
		for(int i = 0; i < m_dbs.length; i++)
			{
				InstallerUtil.print("  ");
				InstallerUtil.print(Integer.toString(i+1));
				InstallerUtil.print(" - ");
				InstallerUtil.println(m_dbs[i][0]);
			}
			InstallerUtil.print("[1]: ");

			boolean l_found = false;
			while(!l_found)
			{
				try
				{
                    String l_answer = InstallerUtil.trimString(m_reader.readLine());
					int l_input;
					if(l_answer.equals(""))
					{
						l_input = 1;
					}
					else
					{
						l_input = new Integer(l_answer).intValue();
					}
					// A number outside the list is refused like any other invalid answer.
					if (l_input < 1 || l_input > m_dbs.length)
						throw new ArrayIndexOutOfBoundsException(l_input);
					InstallerUtil.logResponse(Integer.toString(l_input), false);
					// The returned value is the 0-based row in m_dbs. Entering 2 gives 1, the
					// Oracle row; empty input gives 0, PostgreSQL.
					l_return = l_input-1;
					l_found = true;
				}
				catch(ArrayIndexOutOfBoundsException l_aobe) {}
				catch(IOException l_ioe)  {}
				catch(NumberFormatException l_nfe) {}

				if(!l_found)
				{
					InstallerUtil.println("INVALID_CHOICE");
				}
		}
		return l_return;
	}

	private void executeItemFromHashtable(String p_exceptionMessage, String p_lineMessage, Hashtable p_execute, Connection p_connection, String p_key)
		throws InstallerException
	{
		InstallerUtil.println(p_lineMessage, p_key);
		try
		{
			p_connection.commit();
			PreparedStatement l_stmt = p_connection.prepareStatement((String)p_execute.get(p_key));
			l_stmt.execute();
			l_stmt.close();
			p_connection.commit();
		}
		catch(SQLException l_sqe)
		{
			InstallerUtil.println(l_sqe.toString());
			throw new InstallerException("BridelinInstaller:814",
					                         "FAILED_TO_INSTALL",
					                         p_exceptionMessage, l_sqe.toString());
		}
	}

	private void createTablesAndIndexes(SqlTable[] p_tables, TableHandler p_tableHandler,
	                                    Connection p_connection)
		throws InstallerException
	{
		String l_sql = "";
		String l_tableName = "";
		String l_indexName = "";
		Index[] l_indexes = null;

		try
		{
			for(int i = 0; i < p_tables.length; i++)
			{
					l_tableName = p_tables[i].getName();
					InstallerUtil.println("CREATE_TABLE", l_tableName);
					p_connection.commit();
					l_sql = p_tableHandler.getCreateStatement(p_tables[i]);
					PreparedStatement l_stmt = p_connection.prepareStatement(l_sql);
					l_stmt.execute();
					l_stmt.close();
					p_connection.commit();

				l_indexes = p_tables[i].getIndexes();
				try
				{
					for(int j = 0; j < l_indexes.length; j++)
					{
						l_indexName = l_indexes[j].getName();
						InstallerUtil.println("CREATE_INDEX", l_indexName);

						p_connection.commit();
						l_sql = p_tableHandler.getCreateIndexStatement(l_indexes[j], p_tables[i]);
						PreparedStatement l_stmt2 = p_connection.prepareStatement(l_sql);
						l_stmt2.execute();
						l_stmt2.close();
						p_connection.commit();
					}
				}
				catch(SQLException l_sqe)
				{
					InstallerUtil.println(l_sqe.toString());
					Object[] l_args = new Object[2];
					l_args[0] = l_indexName;
					l_args[1] = l_tableName;
					throw new InstallerException("BridelinInstaller:849",
												 "INDEX_CREATION_FAILURE",
												 l_args,
												 l_sqe.toString());
				}
			}
		}
		catch(SQLException l_sqe)
		{
			InstallerUtil.println(l_sqe.toString());
			throw new InstallerException("BridelinInstaller:858",
					                         "FAILED_TO_CREATE_TABLE",
					                         l_tableName, l_sqe.toString());
		}
	}

	private void executeHashtable(String p_introMessage, String p_lineMessage, Hashtable p_execute, Connection p_connection)
		throws InstallerException
	{
		if(p_execute==null || p_execute.size()<=0){return;}//nothing to do!


		if(p_introMessage!=null)
		{
			InstallerUtil.println();
			InstallerUtil.println(p_introMessage);
		}

		Enumeration l_e = p_execute.keys();
		while(l_e.hasMoreElements())
		{
			String l_key = (String)l_e.nextElement();

			executeItemFromHashtable(p_introMessage, p_lineMessage, p_execute, p_connection, l_key);
		}
	}

    public static void dropConstraints() throws IOException, InstallerException, BridelinException
  {
    // The model must be an InstallModelImpl. A failure prints the stack trace and ends the program
    // with code 1.
    try
    {
      ((InstallModelImpl)m_model).dropConstraints();
    }
    catch(InstallModelException l_ime)
    {
      InstallerUtil.println("UNABLE_TO_DROP_CONSTRAINTS");
      l_ime.printStackTrace();
      System.exit(1);
    }//end catch

    InstallerUtil.println("DELETED_CONSTRAINTS");
  }//end function dropConstraints

	public static void addConstraints() throws IOException, InstallerException, BridelinException
		{
			// The model must be an InstallModelImpl. A failure prints the stack trace and ends the
			// program with code 1.
			try
			{
				((InstallModelImpl)m_model).addConstraints();
			}
			catch(InstallModelException l_ime)
			{
				InstallerUtil.println("UNABLE_TO_ADD_CONSTRAINTS");
				l_ime.printStackTrace();
				System.exit(1);
			}//end catch
	
			InstallerUtil.println("CREATED_REFERENCE_CONSTRAINTS");
		}//end function addConstraints

	/* ----- methods for the individual installer options ----- */

	private static void doFullInstall()
		throws IOException, InstallerException, BridelinException
	{
		//1: ask license questions, saves at end
		InstallerUtil.println();
		InstallerUtil.println();
		InstallerUtil.println("INSTALL_GLOBAL_SCHEMA");
		InstallerUtil.println();
		InstallerUtil.println();

		// The key must be valid to install, and it is checked before anything is created in the
		// database.
		askLicensingQuestions(false, true);

		doGlobalSchemaInstall();

		InstallerUtil.println();
		InstallerUtil.println("INSTALL_GLOBAL_SCHEMA_COMPLETE");
		InstallerUtil.println();
		InstallerUtil.println();

		// Written right after the global schema, so its settings persist even if the document
		// store step fails.
		writePropertiesFile();

		boolean l_bDocstoreSuccessful = false;
		InstallerException l_docstoreException = null;

		try	{
			InstallerUtil.println();
			InstallerUtil.println();
			InstallerUtil.println("INSTALL_DOCUMENT_STORE");
			InstallerUtil.println();
			InstallerUtil.println();

			doDocumentStoreInstall();
			l_bDocstoreSuccessful = true;
		}
		catch(InstallerException p_ie){
			InstallerUtil.println();
			InstallerUtil.println();
			InstallerUtil.println("DOC_STORE_INSTALL_FAILED");
			l_bDocstoreSuccessful = false;
			l_docstoreException = p_ie;
		}

		InstallerUtil.println();
		InstallerUtil.println();
		InstallerUtil.println("TOMCAT_SETUP");
		InstallerUtil.println();
		InstallerUtil.println();

		if(askToSetupTomcat())
		{
			doSetupTomcat();
		}

		if(l_bDocstoreSuccessful)
		{
			InstallerUtil.println();
			InstallerUtil.println("INSTALL_SUCCESSFUL");
		}
		else
		{
			InstallerUtil.println();
			InstallerUtil.println("INSTALL_FAILED");
			InstallerUtil.println();
			Object[] args = {l_docstoreException.getProblemDisplayString(),Integer.toString(2)};
			InstallerUtil.println("FAILED_REASON", args);
		}//end if docstore successfull

		// The license is saved whether or not the document store succeeded.
		saveLicense();

		writePropertiesFile();
		// Both of these write server parameters through a Context, after the schema install and
		// the properties file are in place.
		setStatementCacheParameter();
		setCustomLogClassesParameter();
	}

	private static boolean askToSetupTomcat() throws InstallerException
	{
		InstallerUtil.println();
		InstallerUtil.println("TOMCAT_PREAMBLE");

		Question l_question = new Question("CONFIGURE_TOMCAT_YN");
		l_question.setDefault("1");
		try
		{
			return l_question.askOneTwo("YES_NO").equals("1");
		}
		catch(IOException l_ioe)
		{
			throw new InstallerException("BridelinInstaller:1133", "INPUT_FAILURE", l_ioe.getMessage());
		}
	}

	private static void doGlobalSchemaInstall() throws IOException, InstallerException, BridelinException
	{
		//1: ask questions about username, password, jdbc url, table space if needed
		askBridelinSchemaQuestions(false);

		//2: get the global schema database
		GlobalSchemaInfo l_globalSchema = m_model.getGlobalSchema();

		//3: verify that the database is ready to install
		InstallerUtil.println("ENSURING_DATABASE_IS_READY_TO_INSTALL");
		l_globalSchema.validateReadyToInstall();
		InstallerUtil.println("DATABASE_IS_READY_TO_INSTALL");

		//4: set the default virtual server name
		askDefaultVirtualServer(l_globalSchema, true);

		//5: do install 
		boolean l_dropTables = false; //don't write over old schema unless user says so
		if(l_globalSchema.isSchemaInUse())
		{
			Question l_question = new Question("OVERWRITE_SCHEMA");
			// The default answer is 2 (no); tables are dropped only when the user explicitly
			// answers 1.
			l_question.setDefault("2");

			l_dropTables = l_question.askOneTwo("YES_NO").equals("1");
		}

		try
		{
			l_globalSchema.install(l_dropTables);//<< This is what actually generates the database!!
		}
		catch(AlreadyInstalledException l_aie)
		{
			InstallerUtil.println();
			InstallerUtil.println();
			InstallerUtil.println("EXIT_NO_ALTER_TABLE");
			throw new InstallerException("BridelinInstaller:1176",
						     "USER_NO_CHANGE_GLOBAL_SCHEMA",
						     "");
		}
		catch(NoValueException l_nve)
		{
			l_nve.printStackTrace();
			throw l_nve;
		}
	}

	private static void doDocumentStoreInstall()
		throws IOException, InstallerException, BridelinException
	{
		GlobalSchemaInfo l_globalSchema = m_model.getGlobalSchema();

		//1: verify that it is ok to install the document store
		if(!((DatabaseInfoImpl)l_globalSchema).isInstalled())
		{
			// A document store can only be added to an installed global schema.
			throw new NotReadyException("BridelinInstaller:1219", "Can not install a docuemnt store without installing a global schema first.");
		}

		//2: get which database type the user wants
		DocstoreInfo l_docstore = null;
		int l_dbType = whichDatabaseType("BRIDELIN_FILE_SYSTEM_TYPE");
		try
		{
			l_docstore = m_model.newDocumentStore(l_dbType);
		}
		catch(InstallerClassNotFoundException l_cnfe)
		{
			if(!m_loaderUtil.attemptToFindAndLoadClass(l_cnfe))
			{
				InstallerUtil.println("UNABLE_TO_LOAD_DOCSTORE_CLASS");
				// If the driver class still cannot be loaded, nothing is installed and the method
				// returns without an exception.
				return;
			}
			l_docstore = m_model.newDocumentStore(l_dbType);
		}

		//3: ask questions about username, password, jdbc url, table space if needed
		askFilesystemSchemaQuestions(l_docstore, false);

		//4: verify that the database is ready to install
		InstallerUtil.println("ENSURING_DATABASE_IS_READY_TO_INSTALL");
		l_docstore.validateReadyToInstall();
		InstallerUtil.println("DATABASE_IS_READY_TO_INSTALL");

		//5: do install
		boolean l_dropTables = false; //don't write over old schema unless user says so
		if(l_docstore.isSchemaInUse())
		{
			Question l_question = new Question("OVERWRITE_SCHEMA");
			l_question.setDefault("2");

			l_dropTables = l_question.askOneTwo("YES_NO").equals("1");
		}
		try
		{
			l_docstore.install(l_dropTables);
		}
		catch(AlreadyInstalledException l_aie)
		{
			InstallerUtil.println();
			InstallerUtil.println();
			InstallerUtil.println("EXIT_NO_ALTER_TABLE");
			throw new InstallerException("BridelinInstaller:1392",
						     "USER_NO_CHANGE_DOC_STORE",
						     "");
		}

		//6: write out the properties file
		writePropertiesFile();
	}

	private static void doEnterLicense() throws IOException, InstallerException, BridelinException
	{
		//0: verify that it is ok to enter the license key
		m_loaderUtil.ensureJDBCDriverInPath(m_model.getGlobalSchema());
		
		int[] l_version = m_model.getGlobalSchema().getInstalledVersion();
		// Element 0 is the major version. For example, a schema at 3.x must be upgraded before a
		// key can be entered here.
		if(l_version[0]<4)
		{
			throw new InstallerException("BridelinInstaller:1570", "MUST_UPGRADE_TO_ENTER_LICENSE_KEY", "");
		}

		InstallerUtil.println();
		InstallerUtil.println();
		InstallerUtil.println("SETTING_LICENSE_KEY");
		
		//1: always ask the user for the license key
		askLicensingQuestions(true, true); 

		//2: write out the properties file
		writePropertiesFile();

		//3: save license key
		saveLicense();

		InstallerUtil.println();
		InstallerUtil.println();
		InstallerUtil.println("LICENSE_KEY_SUCCESS");
	}//end function doEnterLicense

	/**
	 * fixes caseless paths in every installed document store, asking the connection
	 * questions for each one first. No upgrades happen on the global schema or filesystem.
	 * @param p_verbose not used
	 */
	private static void doFixCaselessPaths(boolean p_verbose) throws IOException, BridelinException
	{
		//0: get the document stores, loading the global schema driver if needed
		DocstoreInfo[] l_docstores;
		try
		{
			l_docstores = m_model.getDocumentStores();
		}
		catch(NotReadyException l_nre)
		{
			// After loading the global schema driver, the document store lookup is tried exactly
			// once more.
			m_loaderUtil.ensureJDBCDriverInPath(m_model.getGlobalSchema());
			try
			{
				l_docstores = m_model.getDocumentStores();
			}
			catch(NotReadyException l_nre2)
			{
				throw new InstallModelException("BridelinInstaller:1173", "Can't find driver for the global schema.", l_nre2);
			}
		}

		//1: handle each document store
		for(int i=0; i<l_docstores.length; i++)
		{
			if(l_docstores[i].isInstalled())
			{
				InstallerUtil.println();
				InstallerUtil.println();
				InstallerUtil.println("FIXING_PATHS_DOCSTORE_FORMAT", l_docstores[i].getDocstoreName().getValue());

				//a: ask questions
				askFilesystemSchemaQuestions(l_docstores[i], true);
				
				// This connection is taken after askFilesystemSchemaQuestions, which has already
				// test-connected this store.
				Connection l_conn = ((DatabaseInfoImpl)l_docstores[i]).getConnection();
				
				//b: fix the paths
				((DocstoreInstaller)(((DatabaseInfoImpl)l_docstores[i]).getInstaller())).fixCaselessPaths(l_conn, true);
			}
		}

		InstallerUtil.println();
		InstallerUtil.println();
		InstallerUtil.println("Successfully fixed paths");
	}


	/**
	 * <p>enables ldap</p>
	 *
	 * <p><h2>notes</h2>the global schema must not need an upgrade
	 * -if it doesn't, then it asks to enable LDAP</p>
	 * @throws IOException
	 * @throws BridelinException
	 */
	private static void doEnableLdap() throws IOException, BridelinException 
	{
		//1: make sure the global schema's jdbc driver can be loaded
		m_loaderUtil.ensureJDBCDriverInPath(m_model.getGlobalSchema());

		if(m_model.getGlobalSchema().needsUpgrade())
		{//schema is too old
			InstallerUtil.println("UPGRADE_WFS_FIRST");
			return;
		}//end if needs upgrade

		//2: ask a question about enabling ldap
		Question l_question = new Question("LDAP_PREAMBLE");
		// The default answer is 1 (yes).
		l_question.setDefault("1");
		if(l_question.askOneTwo("YES_NO").equals("1"))
		{
			// 3. do the actual installation
			InstallerUtil.println();
			InstallerUtil.println();
			InstallerUtil.println("ENABLING_LDAP");

			//set LDAP to enabled
			setLDAPEnabled();

			InstallerUtil.println();
			InstallerUtil.println();
			InstallerUtil.println("LDAP_INSTALL_SUCCESS");
		}//end if dolDAPInstall
	}//end function doEnableLdap

	/**
	 * <p>sets LDAP enabled</p>
	 *
	 * <p><h2>notes</h2>the global parameter is set through a server Context and ParameterMaster.
	 * </p>
	 * @throws BridelinException
	 */
	private static void setLDAPEnabled() throws BridelinException 
	{
		//1: get a context
		Context l_context = getContext();

		//2: set variable
		Parameter l_LDAPEnabledParam = ParameterMaster.getGlobalParameter(Parameters.LDAP_ENABLED_FLAG);
		l_LDAPEnabledParam.setParameterValue("TRUE", l_context);
		// Nothing is stored until the context is committed.
		l_context.commitContext();
	}//end function setLDAPEnabled

	private static Context getContext() throws BridelinException {
		// The server classes must be loadable before a Context is created. The context runs as the
		// unauthenticated principal with empty properties.
		m_loaderUtil.ensureServerCanLoad();
		UserBase l_user = PrincipalManager.getUnauthenticatedPrincipal();
		return ContextFactory.create(l_user, new Properties());
	}//end function getContext

	private static void setStatementCacheParameter() throws BridelinException {
		GlobalSchemaInfo l_globalSchema = m_model.getGlobalSchema();
		// statement caching is turned on unless the global schema is MSSQL with a driver other than the TDS one
		if(!(l_globalSchema instanceof MSSQLGlobalSchemaInfo) || l_globalSchema.getDriverClassName().equals("com.inet.tds.TdsDriver"))
		{
			//1: get a context
			Context l_context = getContext();

			//2: set variable
			Parameter l_statementCacheParam = ServerGroup.findDefault(l_context).getServerGroupParameter(Parameters.STATEMENT_CACHE_ENABLED);
			l_statementCacheParam.setParameterValue("TRUE", l_context);
			l_context.commitContext();
		}
	}

	private static void setCustomLogClassesParameter() throws BridelinException{
		//if the class is not present, add webui.jar to the class loader
		try
		{
			Class.forName("com.bridelin.webui.WebuiLog");
		}
		catch(ClassNotFoundException l_cnfe){
			// webui.jar is looked up at wfs-<release version>/lib under the Bridelin home. If the
			// class still does not load after this, the parameter is simply not set.
			m_loaderUtil.addLibraryToClassLoader(new File(m_model.getBundledServer().getBridelinHome(), "wfs-"+Version.getReleaseVersion()+"/lib/webui.jar"));
		}

		//now try to load it again
		try{
			Class.forName("com.bridelin.webui.WebuiLog");
			//1: get a context
			Context l_context = getContext();

			//2: set variable
			Parameter l_customLogClassesParam = ParameterMaster.getGlobalParameter(Parameters.CUSTOM_LOG_CLASSES);
			l_customLogClassesParam.setParameterValue("com.bridelin.webui.WebuiLog", l_context);
			l_context.commitContext();
		}
		catch(ClassNotFoundException l_ce){
			//webui.jar is not present, so the parameter is not set
		}
	}

	private static void doUpgrade()
		throws IOException, InstallerException, BridelinException
	{
		//0: get the document stores, loading drivers as needed
		DocstoreInfo[] l_docstores = null;
		// Repeats until the document store list can be read, loading each missing driver class the
		// model reports, and stops when such a class cannot be loaded.
		while(l_docstores==null)
		{
			try
			{
				l_docstores = m_model.getDocumentStores();
			}
			catch(InstallerClassNotFoundException l_cnfe)
			{
				if(!m_loaderUtil.attemptToFindAndLoadClass(l_cnfe))
				{
					InstallerUtil.println("UNABLE_TO_LOAD_DOCSTORE_CLASS");
					return;
				}
			}
			catch(NoValueException l_nve) {throw l_nve;}
		}

		//0b: check the license key; it only needs to be valid to run
		askLicensingQuestions(false, false);
		// Written before the upgrade starts, so the license checked here persists even if a later
		// step fails.
		writePropertiesFile();

		//1: verify that it is ok to upgrade
		if(upgradeIsNeeded())
		{
			//ask questions
			if(!askIfUpgradeIsDesired())
			{
				InstallerUtil.println("UPGRADE_CANCELLED");
				return;
			}

			//2: upgrade
			InstallerUtil.println();
			InstallerUtil.println();
			InstallerUtil.logln("STARTING_UPGRADE");
			InstallerUtil.println("UPGRADING_GLOBAL_SCHEMA");
			InstallerUtil.println();
			// The global schema is upgraded before any document store.
			m_model.getGlobalSchema().upgrade();
			InstallerUtil.println();
			InstallerUtil.println("GLOBAL_SCHEMA_UPGRADE_SUCCESS");

			// A failed analysis is printed and its stack trace dumped, but it does not stop the
			// upgrade.
			try
			{
				InstallerUtil.println("ANALYZING_DB");
				m_model.getGlobalSchema().analyzeDatabase();
				InstallerUtil.println("ANALYSIS_COMPLETE");
			}
			catch(InstallModelException l_ime)
			{
				InstallerUtil.println("ANALYSIS_FAILED",l_ime.getMessage());
				l_ime.printStackTrace();
			}

			for(int i=0; i<l_docstores.length; i++)
			{
				if(l_docstores[i].isInstalled())
				{
					InstallerUtil.println();
					InstallerUtil.println();
					InstallerUtil.println("UPGRADING_DOC_STORE", l_docstores[i].getDocstoreName().getValue());
					InstallerUtil.println();

					//a: ask questions
					askFilesystemSchemaQuestions(l_docstores[i], true);

					//b: upgrade
					try
					{
						l_docstores[i].upgrade();
					}
					catch(NoValueException l_nve)
					{
						// On NoValueException every value for this store is asked again and the
						// upgrade is retried once. A second failure propagates.
						InstallerUtil.println("SOMETHING_NOT_CORRECT_ASKING_AGAIN");
						askFilesystemSchemaQuestions(l_docstores[i], false);
						l_docstores[i].upgrade();
					}
					InstallerUtil.println();
					InstallerUtil.println("DOC_STORE_UPGRADE_SUCCESS", l_docstores[i].getDocstoreName().getValue());

				try
			{
				InstallerUtil.println("ANALYZING_DB");
				l_docstores[i].analyzeDatabase();
				InstallerUtil.println("ANALYSIS_COMPLETE");
			}
			catch(InstallModelException l_ime)
			{
				InstallerUtil.println("ANALYSIS_FAILED",l_ime.getMessage());
				l_ime.printStackTrace();
			}//end
				}
			}//end for each docstore

			//3: write out the properties file
			writePropertiesFile();
		}
		else
		{
			InstallerUtil.println("NO_UPGRADE_NEEDED_FORMAT", Version.getReleaseVersion());
		}
	}//end function doUpgrade

	private static void doDropOld()
		throws IOException, BridelinException
	{
		//1: drop glboal schema
		InstallerUtil.println();
		InstallerUtil.println();
		InstallerUtil.println("DROP_OLD_OBJECTS_GLOBAL_SCHEMA");
		// The global schema is handled before any document store.
		m_loaderUtil.ensureJDBCDriverInPath(m_model.getGlobalSchema());
		m_model.getGlobalSchema().dropOldObjects();
		InstallerUtil.println();
		InstallerUtil.println();
		InstallerUtil.println("DROP_OLD_OBJECTS_GLOBAL_SCHEMA_SUCCESS");

		//2: drop filesystem
		DocstoreInfo[] l_docstores = null;
		while(l_docstores==null)//will get out of here when drivers are ok on global schema
		{
			try
			{
				l_docstores = m_model.getDocumentStores();
			}
			catch(InstallerClassNotFoundException l_cnfe)
			{
				if(!m_loaderUtil.attemptToFindAndLoadClass(l_cnfe))
				{
					InstallerUtil.println("UNABLE_TO_LOAD_DOCSTORE_CLASS");
					return;
				}
			}
			catch(NoValueException l_nve) {throw l_nve;}
		}

		for(int i=0; i<l_docstores.length; i++)
		{
			if(l_docstores[i].isInstalled())
			{
				// ask questions
				InstallerUtil.println();
				InstallerUtil.println();
				try
				{
					InstallerUtil.println("DROP_OLD_OBJECT_FROM_DOC_STORE", l_docstores[i].getDocstoreName().getValue());
				}
				catch(NoValueException l_nve)
				{
					// The header falls back to the JDBC URL when the store has no name.
					InstallerUtil.println("DROP_OLD_OBJECT_FROM_DOC_STORE", l_docstores[i].getJDBCURL());
				}

				askFilesystemSchemaQuestions(l_docstores[i], true);

				// drop old objects
				l_docstores[i].dropOldObjects();
				InstallerUtil.println("DROP_OLD_OBJECT_FROM_DOC_STORE_SUCCESS", l_docstores[i].getDocstoreName().getValue());
			}
		}

		//3: write out properties file
		writePropertiesFile();
	}//end function doDropOld

	private static void doSetupTomcat()
		throws BridelinException, IOException
	{
		//1: ask them about the bundled server information
		TomcatConfiguration l_config = new TomcatConfiguration(m_model.getBundledServer());
		if(l_config.askQuestions(m_reader))
		{
			//2: write out the properties file
			writePropertiesFile();

			//3: do the actual setup
			m_model.configureBundledServer();
		}
		else
		{
			//2: throw away the changes and reload the properties file
			((InstallModelImpl)m_model).discardBundledServerChanges();
			// Reloading the properties file puts the model back to the saved settings after the
			// user cancels.
			readInPropertiesFile();
		}
	}//end function doSetupTomcat

	// fills in the API run scripts from the utils/.template directory
	private static void doSetupApiRun()
	{
		File l_bridelinHome = m_model.getBundledServer().getBridelinHome();
		File l_templateDir = new File(l_bridelinHome, "wfs-"+Version.getReleaseVersion()+"/utils/.template");
		if(l_templateDir.exists())
		{
			Properties l_props = new Properties();
			l_props.setProperty("Bridelin.Home", l_bridelinHome.getAbsolutePath());
			l_props.setProperty("Java.Home", m_model.getBundledServer().getJDKHome().getValueOrDefault());

			// "/.." makes the target the parent of .template, so the generated scripts land in the
			// utils directory itself.
			File l_targetDir = new File(l_templateDir, "/..");

			if(l_targetDir.exists() && l_targetDir.canWrite())
			{
				File[] l_files = l_templateDir.listFiles();
				for(int j = 0; j < l_files.length; j++)
				{
					try
					{
						// Each template is written to the target directory with mode 755 and with
						// the Bridelin.Home and Java.Home values. A failure on one file is printed,
						// and the remaining files are still processed.
						InstallerUtil.updateConfig(
							new TextFile(l_files[j].getParent(), l_files[j].getName(), "755"),
							l_targetDir,
							l_props);
					}
					catch(IOException l_ioe)
					{
						InstallerUtil.println("ERROR", l_ioe.getMessage());
					}
				}
			}
			else
			{
				InstallerUtil.println("ERROR_COPYING_FILE", l_templateDir.getAbsolutePath());
			}
		}
	}


	private static void doCreateEARFile() throws IOException, BridelinException
	{
		writePropertiesFile();

		//1: create and run the j2ee configuration submenu
		J2EEConfigurationSubmenu l_menu = new J2EEConfigurationSubmenu(m_model.getJ2EEServer(), m_model.getAdminServerInfo(), m_model);
		l_menu.doMenu(m_reader);
	}//end function doCreateEARFile

/** 
 * <p>returns whether the license key is valid or not</p>
 *  
 * @return true if a new license key needs to be requested and put into the database, false if the license key is ok
 */
	private static boolean needToAskForLicense()
	{
		//1: get the license key, if we can't get it right now then we know we need to ask for it
		try
		{
			LicenseKey l_key = new LicenseKey(m_model.getLicense().getValue());
			//see if the license key is valid to install
			if (l_key.isValidToInstall())
			{
				return false;
			}//end if the license key was currently installable
			//license key is not valid to install, see if it is valid to run
			if(l_key.isValidToRun())
			{
				LicenseManager l_manager = new LicenseManager(((DatabaseInfoImpl)m_model.getGlobalSchema()).getConnection());
				if(l_manager.checkLicense(m_model.getLicense().getValue()))
				{
					return false;
				}//end if still ok to run
			}//end if license key is runable
		}
		catch (Exception p_e)
		{
			//either a license key could not be obtained or it could not be checked
		}
		//at this pont, the license key is not valid, therefore, we should ask for one
		return true;
	}//end function needToAskForLicense


	private static boolean doSetGlobalSchemaPassword() throws IOException, BridelinException {
		InstallerUtil.println("GLOBAL_SCHEMA_PASSWORD_CHANGE_ATTEMPT");
		// Asked with false, so the password question is shown even when a value is already
		// confirmed.
		askPassword(m_model.getGlobalSchema(), false);
		InstallerUtil.println("GLOBAL_SCHEMA_PASSWORD_CHANGE_SUCCESS");
		writePropertiesFile();
		return true;
	}//end function doSetGlobalSchemaPassword


	private static boolean askIfUpgradeIsDesired()
		throws BridelinException, IOException
	{
		//1: connect to databases, ask any questions not already asked (username, password, url)
		DatabaseInfo l_globalSchema = m_model.getGlobalSchema();
		int[] l_version = l_globalSchema.getInstalledVersion();
		String l_versionString = l_version[0]+"."+l_version[1]+"."+l_version[2];
		DatabaseInfo[] l_docstores = m_model.getDocumentStores();
		for(int i = 0; i < l_docstores.length; i++)
		{
			if(((DatabaseInfoImpl)l_docstores[i]).isInstalled())
			{
				askConnectionQuestions(l_docstores[i], true);
			}
		}

		//2: print out description		
		InstallerUtil.println();
		InstallerUtil.println();
		InstallerUtil.println();
		InstallerUtil.println("UPGRADE_DESCRIPTION");
		InstallerUtil.println("GLOBAL_SCHEMA_FOR_UPGRADE_FORMAT",
		                      new String[]{l_globalSchema.getJDBCURL(),
		                                   l_globalSchema.getUsername().getValue(),
		                                   l_versionString,
		                                   Version.getReleaseVersion()});
		
		for(int i = 0; i < l_docstores.length; i++)
		{
			if(((DatabaseInfoImpl)l_docstores[i]).isInstalled())
			{
				l_version = l_docstores[i].getInstalledVersion();
				l_versionString = l_version[0]+"."+l_version[1]+"."+l_version[2];
				InstallerUtil.println("DOCSTORE_FOR_UPGRADE_FORMAT",
				                      new String[]{l_docstores[i].getJDBCURL(),
				                                   l_docstores[i].getUsername().getValue(),
				                                   l_versionString,
				                                   Version.getReleaseVersion()});
			}
		}

		//3: ask continue question, return result
		Question l_question = new Question("UPGRADE_CONFIRMATION_QUESTION");
		l_question.setDefault("2");

		return(l_question.askOneTwo("YES_NO").equals("1"));
	}//end function askIfUpgradeIsDesired

	/**
	 * <p>returns true if the global schema or any installed document store needs an upgrade</p>
	 *
	 * <p><h2>notes</h2>asks the connection questions for each installed document store it checks</p>
	 * @return true if an upgrade is needed
	 * @throws BridelinException
	 * @throws IOException
	 */
	public static boolean upgradeIsNeeded() throws BridelinException, IOException
	{
		if(m_model.getGlobalSchema().needsUpgrade())
		{
			return true;
		}//end if, the global schema needs to be ugprade then return true

		DocstoreInfo[] l_docstores = m_model.getDocumentStores();
		for(int i=0; i<l_docstores.length; i++)
		{
			if(l_docstores[i].isInstalled())
			{
				askConnectionQuestions(l_docstores[i], true);
				if(l_docstores[i].needsUpgrade())
				{
					return true;
				}//end if the docstore needs to be upgraded
			}//end if docstore is installed
		}//end for each docstore

		return false;
	}//end function upgradeIsNeeded

	/* Fixing blob digests:
	 * 1) Ask whether the blobs found with null digests should be fixed
	      (if they say no, then that is it)
	   2) yes; read the content of each such document and calculate the digest
	   3) only blobs that are available (STORAGE_STATE = 60) and have a null BLOB_STATE are handled
	*/
	private static void doFixBlobsWithNullDigest() throws BridelinException
	{
		DocstoreInfo[] l_docInfo = m_model.getDocumentStores();
		Context l_context = null;
		try
		{
			l_context = getContext();
			for(int i=0;i<l_docInfo.length; i++)
			{
				if(l_docInfo[i].isInstalled())
				{
					// Owner and system passwords are asked before connecting, for the database
					// types that need them.
					ensureInfoSet(l_docInfo[i]);
					l_docInfo[i].tryConnect();
					Connection l_docstoreConn=null;
					
					try
					{
						l_docstoreConn=((DatabaseInfoImpl)l_docInfo[i]).getConnection();
						stepFixBlobsWithNullDigest(l_context, l_docInfo[i].getDocstoreName().getValue(), l_docstoreConn);
						l_docstoreConn.commit();
						// Clearing the reference after the commit means the finally rolls back
						// only a store whose fix failed. Stores already done stay committed.
						l_docstoreConn=null;
					}
					catch(Exception e)
					{
						throw new InstallerException("doFixBlobsWithNullDigest", "", e.getMessage());
					}
					finally
					{
						if(l_docstoreConn!=null){try{l_docstoreConn.rollback();}catch(Exception e){}}
					}
				}
			}
		}
		finally
		{
			if(l_context != null)
			{
				// The Context is never committed here. It is rolled back after all stores are
				// done, or on failure.
				l_context.rollbackContext();
				l_context = null;
			}
		}
	}


	/**
	* Asks for the database owner name and password and the system password
	* where the database needs them, so that they are set before connecting.
	**/
	private static void ensureInfoSet(DatabaseInfo p_db) throws BridelinException
	{
		try
		{
			if(p_db instanceof NeedsDatabaseOwnerInfo)
			{
				askOwnerUsername(p_db, false);
				askOwnerPassword(p_db, false);
			}

			if(p_db instanceof NeedsSystemPassword)
			{
				askSystemPassword(p_db, false);
			}
		}
		catch(IOException l_ioe){throw new CanNotConnectException("BridelinInstaller:1680",l_ioe);}
	}

	/**
	* Asks for the database owner name and password and the index filegroup
	* where the database needs them, before the clustered index cleanup.
	**/
	private static void ensureClusteredIndexInfoSet(DatabaseInfo p_db) throws BridelinException
	{
		try
		{
			if(p_db instanceof NeedsDatabaseOwnerInfo)
			{
				askOwnerUsername(p_db, false);
				askOwnerPassword(p_db, false);
			}

			if(p_db instanceof NeedsStandardFilegroups)
			{
				askIndexFilegroup(p_db, false);
			}

			return;
		}
		catch(IOException l_ioe){throw new CanNotConnectException("BridelinInstaller:1671",l_ioe);}
	}


	private static void stepFixBlobsWithNullDigest(Context p_context, String p_docstore, Connection p_docstoreConnection) throws Exception
	{

		Statement l_s = p_docstoreConnection.createStatement();
		try
		{
		ResultSet l_rs = l_s.executeQuery("SELECT COUNT(BLOB_ID) FROM XYF_BLOBS "+
      " WHERE DIGEST IS NULL AND BLOB_STATE IS NULL AND STORAGE_STATE = 60 "+
      " AND STORAGE_FILENAME IS NOT NULL ");
		if(l_rs.next())
		{
			int l_count = l_rs.getInt(1);
			// The user is asked only when at least one matching blob exists.
			if(l_count>0)
			{
				Question q = new Question("Do you want to fix "+l_count+" blobs with a null digest?  [1] Yes [2] No");
				q.setDefault("1");
        
				if(q.askOneTwo("[1] or [2] please").equals("1"))
				{
					//Need to calculate the new MD5s for each blob in the table
					PreparedStatement update = p_docstoreConnection.prepareStatement("UPDATE XYF_BLOBS SET DIGEST = ? WHERE BLOB_ID = ?");
					try
					{
					// FOR UPDATE locks the selected rows until the caller commits or rolls back.
					// Rows come from a join with XYF_FILE_VERSIONS: a blob with no file version is
					// not fixed, and a blob used by several versions is visited once per version.
					l_rs = l_s.executeQuery("SELECT FILE_ID, XYF_BLOBS.BLOB_ID "+
						" FROM XYF_BLOBS, XYF_FILE_VERSIONS "+
						" WHERE DIGEST IS NULL AND BLOB_STATE IS NULL AND "+
						" STORAGE_STATE = 60 AND STORAGE_FILENAME IS NOT NULL "+
						" AND XYF_BLOBS.BLOB_ID = XYF_FILE_VERSIONS.BLOB_ID FOR UPDATE ");
					while(l_rs.next())
					{
						int file_id = l_rs.getInt(1);
						int blob_id = l_rs.getInt(2);
						DirectoryEntry d = DirectoryEntry.find(
							p_docstore, file_id, (ContextImpl) p_context);

						// Entries that are not found, or are not files, keep their null digest.
						if(d!=null && d instanceof com.bridelin.fileSystem.File)
						{
							MessageDigest l_digest = MessageDigest.getInstance("MD5");
							// The content is streamed into a stream that discards the bytes, so
							// only the MD5 digest accumulates.
							DigestOutputStream l_digOut = new DigestOutputStream(new OutputStream(){public void write(int b){}}, l_digest); //<<attach to nothing
							((com.bridelin.fileSystem.File)d).getFileContent(l_digOut); 
							//Now that we have the l_digest object fill up... 
							update.setString(1,Hex.bytesToHex(l_digest.digest()));
							update.setInt(2,blob_id);
							update.execute();
						}
					}
					}
					finally
					{
						update.close();
					}
				}
			}
		}
		}
		finally
		{
			l_s.close();
		}
	}
	
	private static void doClusterMssqlIndex() throws BridelinException
	{
		DocstoreInfo[] l_docInfo = m_model.getDocumentStores();
		
    for(int i=0;i<l_docInfo.length; i++)
    {
      // The needed values are collected for every installed store first, because the cleanup then
      // works on the whole model at once.
      if(l_docInfo[i].isInstalled()) { ensureClusteredIndexInfoSet(l_docInfo[i]); }
    }//end for

    MssqlCleanup.clusteredIndexCleanup(m_model);
  }//end function doClusterMssqlIndex

	private static void doFixEncodedPropertyNames() throws BridelinException
	{
		Context l_context = null;
		try
		{
			l_context = getContext();
			GlobalSchemaInfo l_dbInfo = m_model.getGlobalSchema();
			ensureInfoSet(l_dbInfo);
			l_dbInfo.tryConnect();
			Connection l_dbConn=null;
			
			try
			{
				l_dbConn=((DatabaseInfoImpl)l_dbInfo).getConnection();
				stepEscapeEncodedPropertyNames(l_context, l_dbConn, l_dbInfo);
				l_dbConn.commit();
				l_dbConn=null;
			}
			catch(Exception l_e)
			{
				throw new InstallerException("doFixEncodedPropertyNames", "", l_e.getMessage());
			}
			finally
			{
				if(l_dbConn!=null){try{l_dbConn.rollback();}catch(Exception l_e){}}
			}
		}
		finally
		{
			if(l_context != null)
			{
				l_context.rollbackContext();
				l_context = null;
			}
		}
	}

	private static void stepEscapeEncodedPropertyNames(Context p_context, Connection p_baseConnection, DatabaseInfo p_dbInfo) throws Exception
	{
		String l_select = null;
		if(p_dbInfo instanceof PostgresGlobalSchemaInfo)
		{
			// standard-conforming Postgres strings take the backslash as it is
			l_select = "SELECT PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME LIKE '%\\_x%\\_%' ESCAPE '\\' ";
		}
		else if(p_dbInfo instanceof OracleGlobalSchemaInfo)
		{
			// The Oracle literals use the N'' national-character form, like the NCHAR binding that
			// setUTF8String applies to Oracle statements.
			l_select = "SELECT PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME LIKE N'%\\_x%\\_%' ESCAPE N'\\' ";
		}
		else
		{
			// With the escape character, "\_" is a literal underscore instead of LIKE's
			// one-character wildcard. The pattern therefore selects names that hold "_x" followed
			// later by another "_".
			l_select = "SELECT PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME LIKE '%\\_x%\\_%' ESCAPE '\\' ";
		}

		PreparedStatement l_s = p_baseConnection.prepareStatement(l_select);
		try
		{
		ResultSet l_rs = l_s.executeQuery();
		// renames only when the new name is not taken yet
		String l_update =
			"UPDATE XY_PROPERTY_DEFINITIONS SET PROPERTY_NAME = ? "+
			"WHERE PROPERTY_NAME = ? AND NOT EXISTS"+
			" (SELECT -1 FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ?) ";
		// The NOT EXISTS subquery turns a clash with an existing definition into an update count
		// of 0 rather than a duplicate name, and that count drives the retry loop below.
		// Parameters 1 and 3 always hold the same new name; parameter 2 holds the current one.
		PreparedStatement l_s2 = p_baseConnection.prepareStatement(l_update);
		try
		{

		String l_before = null;
		String l_after = null;
		
		while(l_rs.next())
		{
			int l_result = 0;//count how many changed, this should loop until something changed
			int l_attemptCount = 0;//appended to the name when the unescaped name already exists
			l_before = l_rs.getString(1);
			l_after = Xml.unescapeStringForXmlElementName(l_before);

			// Each selected name is renamed exactly once. The loop ends at the first update that
			// changes a row.
			while(l_result == 0)
			{
				String l_newName = l_after;
				// The first pass tries the unescaped name as it is. When that name already exists,
				// the NOT EXISTS guard makes the update touch 0 rows, and a counter is appended
				// for the next try. Example: if l_after is "a_b" and "a_b" is taken, the next
				// tries are "a_b1", then "a_b2", until one is free.
				if(l_attemptCount > 0){ l_newName = l_newName + l_attemptCount; }
				setUTF8String(l_s2, 1, l_newName);
				setUTF8String(l_s2, 2, l_before);
				setUTF8String(l_s2, 3, l_newName);
				l_result = l_s2.executeUpdate();
				l_attemptCount++;
			}//end while result
		}//end while result set
		}
		finally
		{
			l_s2.close();
		}
		}
		finally
		{
			l_s.close();
		}

	}//end function stepEscapeEncodedPropertyNames
	
	private static void doResetDirectorySizes() throws BridelinException
	{
		DocstoreInfo[] l_docInfo = m_model.getDocumentStores();
		Connection l_dbcon = null;
		for(int i=0;i<l_docInfo.length; i++)
		{
			try
			{
				if(l_docInfo[i].isInstalled())
				{
					ensureInfoSet(l_docInfo[i]);
					l_docInfo[i].tryConnect();
					l_dbcon=((DatabaseInfoImpl)l_docInfo[i]).getConnection();
					// PostgreSQL and MSSQL use the shared Cleanup, while Oracle and DB2 use their
					// own. For any other type nothing runs, but the connection is still committed.
					if(l_docInfo[i] instanceof PostgresDocstoreInfo)
					{
						Cleanup.resetDirectorySizes(l_dbcon);
					}
					else if(l_docInfo[i] instanceof OracleDocstoreInfo)
					{
						OracleCleanup.resetDirectorySizes(l_dbcon);
					}
					else if(l_docInfo[i] instanceof MSSQLDocstoreInfo)
					{
						Cleanup.resetDirectorySizes(l_dbcon);
					}
					else if(l_docInfo[i] instanceof DB2DocstoreInfo)
					{
						DB2Cleanup.resetDirectorySizes(l_dbcon);
					}
					l_dbcon.commit();
					l_dbcon = null;
				}//end if installed
			}
			catch(Exception l_e)
			{
				// The first failing store stops the loop; stores already handled stay committed.
				throw new InstallerException("BridelinInstaller.doResetDirectorySizes", "", l_e.getMessage());
			}
			finally
			{
				if(l_dbcon != null){try{l_dbcon.rollback();}catch(Exception e){}}
			}//end finally
		}//end for each docstore
	}//end doResetDirectorySizes
	
	private static void doRecreateLargeTableIndexes() throws BridelinException
	{
		DocstoreInfo[] l_docInfo = m_model.getDocumentStores();
		Connection l_dbcon = null;
		for(int i=0;i<l_docInfo.length; i++)
		{
			try
			{
				if(!l_docInfo[i].isInstalled()){continue;}
				ensureInfoSet(l_docInfo[i]);
				l_docInfo[i].tryConnect();
				l_dbcon = ((DatabaseInfoImpl)l_docInfo[i]).getConnection();
				TableHandler l_tableHandler = ((DatabaseInfoImpl)l_docInfo[i]).getTableHandler();
				
				SqlTable[] l_docstoreTables = ((DocstoreInstaller)((DatabaseInfoImpl)l_docInfo[i]).getInstaller()).getFilesTables();
				for(int j=0;j<l_docstoreTables.length;j++)
				{
					SqlTable l_table = l_docstoreTables[j];//shorter
					// Only LargeTable tables have their indexes rebuilt.
					if(!(l_table instanceof LargeTable)){continue;}
					// drop and re-add indexes
					Index[] l_indexes = l_table.getIndexes();
					for(int k=0;k<l_indexes.length;k++)
					{
						// drop
						InstallerUtil.println("DROP_INDEX", l_table.getName()+"."+l_indexes[k].getName());
						String l_dropSql = null;
						// MSSQL names the index as table.index in DROP INDEX; the other databases
						// take the bare index name.
						if(l_docInfo[i] instanceof MSSQLDocstoreInfo){l_dropSql = "DROP INDEX "+l_table.getName()+"."+l_indexes[k].getName();}
						else{l_dropSql = "DROP INDEX "+l_indexes[k].getName();}

						PreparedStatement l_drop = l_dbcon.prepareStatement(l_dropSql);
						// A failed drop, such as for a missing index, is not fatal. The connection
						// is rolled back and the index is still created.
						try{l_drop.execute();}catch(SQLException l_sqe){try{l_dbcon.rollback();}catch(SQLException l_sqe2){}}finally{l_drop.close();}

						// re-create
						InstallerUtil.println("CREATE_INDEX", new String[]{l_table.getName(), l_indexes[k].getName()});
						PreparedStatement l_create = l_dbcon.prepareStatement(l_tableHandler.getCreateIndexStatement(l_indexes[k], l_table));
						try{l_create.execute();}finally{l_create.close();}
					}//end for each index
				}//end for each table

				// One commit per store, after all its indexes.
				l_dbcon.commit();
				l_dbcon = null;
			}
			catch(Exception l_e)
			{
				throw new InstallerException("BridelinInstaller.doRecreateLargeTableIndexes", "", l_e.getMessage());
			}
			finally
			{
				if(l_dbcon != null){try{l_dbcon.rollback();}catch(Exception e){}}
			}//end finally drop and re-add indexes
		}//end for each docstore
	}//end doRecreateLargeTableIndexes
	
	/**
	* Helper to deal with setting Unicode strings
	**/
	private static void setUTF8String(PreparedStatement p_statement, int p_column, String p_value) throws SQLException
	{
		// For Oracle the value is bound in national-character form, and the form of use is set
		// before the value is bound. Other drivers get a plain setString.
		if(p_statement instanceof OraclePreparedStatement)
		{
			((OraclePreparedStatement)p_statement).setFormOfUse(p_column, OraclePreparedStatement.FORM_NCHAR);
		}

		p_statement.setString(p_column, p_value);
	}


	/* ----- static variables ----- */

	private static SafeBufferedReader m_reader = null;
	private static InstallModel m_model;
	private static ClassLoaderUtil m_loaderUtil;
	private static boolean m_bShowConfigureTomcatOption = false; //hide tomcat option if Bridelin home is not found
	/**
	 * The first column is the name shown by whichDatabaseType. A row's index is the value that
	 * method returns.
	 */
	private static String[][] m_dbs = { {"PostgreSQL",          "postgresql" },
		                                 {"Oracle",              "oracle"     },
		                                 {"Mssql",               "mssql"      },
		                                 {"DB2",                 "db2"        }};

	//menu option codes
	private final static int EXIT = 0;
	/**
	 * whatAreWeDoing accepts codes 0 to 9 as one range, so listed options must stay contiguous and
	 * end at SET_GLOBAL_SCHEMA_PASSWORD.
	 */
	private final static int FULL_INSTALL = 1;
	private final static int FILES_SCHEMA = 2;
	private final static int UPGRADE = 3;
	private final static int DROP_OLD = 4;
	private final static int ENTER_LICENSE = 5;
	private final static int SETUP_TOMCAT = 6;
	private final static int CREATE_EAR = 7;
	private final static int ENABLE_LDAP = 8;
	private final static int SET_GLOBAL_SCHEMA_PASSWORD = 9;
	
	/**
	 * Codes from 20 up are never printed in the menu but are accepted once the full menu is shown.
	 * Each one needs a check in whatAreWeDoing and a case in the switch in run.
	 */
	private final static int FIX_CASELESS_PATHS = 20;
	private final static int FIX_NULL_BLOBS = 21;
	private final static int CLUSTER_MSSQL_INDEX = 22;
	private final static int FIX_ENCODED_PROPERTIES = 23;
	private final static int RESET_DIRECTORY_SIZES = 24;
	private final static int RECREATE_LARGE_TABLE_INDEXES = 25;
	private final static int ADD_CONSTRAINTS = 99;
	private final static int DROP_CONSTRAINTS = 100;
	
	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/application/BridelinInstaller.java,v 42.67 2005/04/12 22:27:40 devuser Exp $");
}
