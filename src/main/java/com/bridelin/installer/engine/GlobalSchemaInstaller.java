package com.bridelin.installer.engine;

import com.bridelin.Version;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.application.InstallerException;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.api.installer.AlreadyInstalledException;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.IDG_ADDRESS_BOOK_ENTRIES;
import com.bridelin.storageServer.tables.IDG_GLOBAL_GROUPS;
import com.bridelin.storageServer.tables.IDG_GROUP_MEMBERS;
import com.bridelin.storageServer.tables.IDG_SESSIONS;
import com.bridelin.storageServer.tables.IDG_USERS;
import com.bridelin.storageServer.tables.BRIDELIN_DUAL;
import com.bridelin.storageServer.tables.BRIDELIN_VERSION;
import com.bridelin.storageServer.tables.XY_ACL_CFG;
import com.bridelin.storageServer.tables.XY_DIR_CFG;
import com.bridelin.storageServer.tables.XY_FILE_INDEXED_PROPS;
import com.bridelin.storageServer.tables.XY_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XY_FILE_SYSTEMS;
import com.bridelin.storageServer.tables.XY_LANGUAGES;
import com.bridelin.storageServer.tables.XY_LDAP_DOMAINS;
import com.bridelin.storageServer.tables.XY_LDAP_SERVERS;
import com.bridelin.storageServer.tables.XY_MANAGER;
import com.bridelin.storageServer.tables.XY_NAMESPACES;
import com.bridelin.storageServer.tables.XY_NETWORK_ADDRESS_ALIASES;
import com.bridelin.storageServer.tables.XY_NONCES;
import com.bridelin.storageServer.tables.XY_NOTIFICATIONS;
import com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS;
import com.bridelin.storageServer.tables.XY_PROPERTY_DEFINITIONS;
import com.bridelin.storageServer.tables.XY_PROPERTY_NAMESPACES;
import com.bridelin.storageServer.tables.XY_ROOT_DIRECTORIES;
import com.bridelin.storageServer.tables.XY_RUNNING_SERVERS;
import com.bridelin.storageServer.tables.XY_SEQUENCES;
import com.bridelin.storageServer.tables.XY_SERVER_GROUPS;
import com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS;
import com.bridelin.storageServer.tables.XY_SMB_SHARES;
import com.bridelin.storageServer.tables.XY_STORAGE_LOCATIONS;
import com.bridelin.storageServer.tables.XY_TIMEZONES;
import com.bridelin.storageServer.tables.XY_USER_TEMPLATE;
import com.bridelin.storageServer.tables.XY_VIRTUAL_SERVERS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Installer class that encapsulates installation behavior for
 * a single global schema supporting multiple file repositories
 * (each repository has its own schema).
 *
 */
public abstract class GlobalSchemaInstaller extends Installer
{

  /**
   * Construct a GlobalSchemaInstaller for the specified database.
   * Initialize Bridelin String constants for creating and dropping DDL.
   *
   * @param p_dbInfo A GlobalSchemaInfo containing database information.
   * @param p_parent A reference to a progress announcer.
   */
  public GlobalSchemaInstaller(GlobalSchemaInfo p_dbInfo, ProgressAnnouncer p_parent)
  {
    // registerGlobalTables and createBridelinHashtables can be overridden and run inside the
    // constructor. An override therefore runs before the subclass's own field initializers and
    // must not rely on them.
    super(p_parent);
    m_dbInfo = p_dbInfo;
    registerGlobalTables();
    // This rebuilds every statement table from scratch, so a subclass override that adds
    // statements has to call this version first.
    createBridelinHashtables();
  }

  /**
   * Drops database objects left over from older versions.
   * Objects that do not exist are reported but do not cause a failure.
   *
   * @param p_dbcon A Connection into the database.
   */
  public void dropOld(Connection p_dbcon) throws InstallModelException
  {
    //drop all the objects that need to be dropped from old versions, but
    // don't make any assumption of what you'll find
    executeDropHashtable("DROPPING_OLD_OBJECTS", // key into localized messages
                          "DROP_OBJECT", // other key into localized messages
                          "OBJECT_NOT_EXIST",
                          getDropBridelinOld(),
                          p_dbcon);
  }

  /**
   * Installs Bridelin Storage Server global schema data into a Bridelin database.
   *
   * @param p_force If true, the installer will overwrite existing install
   * information without throwing an exception.
   * @exception AlreadyInstalledException If Bridelin Storage Server is already
   * installed in the database specified.  Installer is not able to install
   * without overwriting the existing install.
   * @exception InstallModelException If an error occurs during installation.
   * @see #dropAll
   * @exception BridelinException If any other error occurs.
   */
  public void install(boolean p_force) throws BridelinException
  {
    // m_dbInfo must be a DatabaseInfoImpl; other GlobalSchemaInfo implementations fail with a
    // ClassCastException here and in the drop and install steps.
    Connection l_connection = ( ( DatabaseInfoImpl )m_dbInfo ).getConnection();
    // Without force, an existing schema stops the install before anything in the database is
    // touched. With force, everything is dropped first.
    if ( m_dbInfo.isSchemaInUse() )
    {

      if ( p_force )
      {
        dropAll( l_connection );
      }
      else
      {
        throw new AlreadyInstalledException(
            "GlobalSchemaInstaller:48",
            "This database schema is already in use and the installer will not overwrite it without being forced." );
      }
    }

    // Validation runs after a forced drop, so it checks the emptied schema rather than the old
    // one.
    m_dbInfo.validateReadyToInstall();

    install( l_connection );
  }

  /**
   * Drops all Bridelin Storage Server database objects from a database.
   * Uses Bridelin custom TableHandler to drop custom tables; issues
   * straightforward DROP commands for standard database objects.
   *
   * @param p_conn A Connection into the database.
   * @exception InstallModelException If a SQLException occurs during database
   * manipulation.
   */
  private void dropAll( Connection p_conn ) throws BridelinException
  {
    TableHandler l_tableHandler = ( ( DatabaseInfoImpl )m_dbInfo ).getTableHandler();
    dropAll( p_conn, l_tableHandler );
  }

  /**
   * Drops all Bridelin Storage Server database objects from a database.
   * Uses Bridelin custom TableHandler to drop custom tables; issues
   * straightforward DROP commands for standard database objects.
   *
   * @param p_conn A Connection into the database.
   * @param p_handler A TableHandler for dropping custom tables.
   * @exception InstallModelException If a SQLException occurs during database
   * manipulation.
   */
  private void dropAll( Connection p_conn, TableHandler p_handler )
  throws InstallModelException
  {
    // Package bodies are dropped before their headers, and all stored code is dropped before any
    // table. Keep this group order if you add new groups.
    Hashtable l_pkgBodies = getDropBridelinPackageBodies();
    if ( l_pkgBodies.size() > 0 )
    {
      m_announcer.announceShowMessage(
          "DROPPING_STORED_FUNCTIONS", // key into localized messages
          null );
      // Hashtable enumeration order is unspecified, so the statements within one group run in no
      // fixed order. Dependencies may only run between groups (bodies, then headers, then tables),
      // never within a group.
      Enumeration l_e = l_pkgBodies.keys();
      while ( l_e.hasMoreElements() )
      {
        String l_pkgName = ( String )l_e.nextElement();
        m_announcer.announceStoredFunctionDropped(
            l_pkgName,
            null );

        try
        { // if successful, pkg was present
          // Each drop runs in its own transaction. The commit before it closes any open work, so
          // the rollback in the catch only discards this one failed statement and the next drop
          // starts clean. If you remove either commit, a tolerated failure could take earlier,
          // successful drops with it.
          p_conn.commit();
          PreparedStatement l_stmt = p_conn.prepareStatement((String)l_pkgBodies.get(l_pkgName));
          try { l_stmt.execute(); } finally { l_stmt.close(); }
          p_conn.commit();
        } catch ( SQLException l_sqe )
        {
          // if this exception doesn't need to be caught, don't catch it!
          if ( !( ( DatabaseInfoImpl )m_dbInfo ).isSQLExceptionOKDuringDropPkgBodies( l_sqe ) )
          {
            throw new InstallModelException( "GlobalSchemaInstaller:105", l_sqe );
          }
          try
          {
            p_conn.rollback();
          } catch ( SQLException l_se )
          {
            throw new InstallModelException( "GlobalSchemaInstaller:113", l_se );
          }
        }
      }
    }
    Hashtable l_pkgHeaders = getDropBridelinPackageHeaders();
    if ( l_pkgHeaders.size() > 0 )
    {
      m_announcer.announceShowMessage(
          "DROPPING_STORED_FUNCTION_HEADERS", // key into localized messages
          null );
      Enumeration l_e = l_pkgHeaders.keys();
      while ( l_e.hasMoreElements() )
      {
        String l_pkgName = ( String )l_e.nextElement();
        m_announcer.announceStoredFunctionHeaderDropped(
            l_pkgName,
            null );
        try
        { // if successful, pkg was present
          p_conn.commit();
          PreparedStatement l_stmt = p_conn.prepareStatement((String)l_pkgHeaders.get(l_pkgName));
          try { l_stmt.execute(); } finally { l_stmt.close(); }
          p_conn.commit();
        } catch ( SQLException l_sqe )
        {
          // if this exception doesn't need to be caught, don't catch it!
          if ( !( ( DatabaseInfoImpl )m_dbInfo ).isSQLExceptionOKDuringDropPkgHeaders( l_sqe ) )
          {
            throw new InstallModelException( "GlobalSchemaInstaller:137", l_sqe );
          }
          try
          {
            p_conn.rollback();
          } catch ( SQLException l_se )
          {
            throw new InstallModelException( "GlobalSchemaInstaller:145", l_se );
          }
        }
      }
    }

    // Drop tables that are different in every database
    Hashtable l_dbSpecificTables = getDropBridelinTables();
    // These statements come from the vendor-specific drop table. The base class leaves it empty,
    // so this block does nothing unless a subclass fills it.
    if ( l_dbSpecificTables.size() > 0 )
    {
      Enumeration l_e = l_dbSpecificTables.keys();
      while ( l_e.hasMoreElements() )
      {
        String l_tableName = ( String )l_e.nextElement();
        try
        {
          p_conn.commit();
          PreparedStatement l_stmt = p_conn.prepareStatement((String)l_dbSpecificTables.get(l_tableName));
          try { l_stmt.execute(); } finally { l_stmt.close(); }
          p_conn.commit();
        } catch ( SQLException l_sqe )
        {
          // if this exception doesn't need to be caught, don't catch it!
          if ( !( ( DatabaseInfoImpl )m_dbInfo ).isSQLExceptionOKDuringDropTables( l_sqe ) )
          {
            throw new InstallModelException( "GlobalSchemaInstaller:170", l_sqe );
          }
          try
          {
            p_conn.rollback();
          } catch ( SQLException l_se )
          {
            throw new InstallModelException( "GlobalSchemaInstaller:178", l_se );
          }
        }
      }
    }

    // Drop tables left over from prior versions
    executeDropHashtable("DROPPING_TABLES", // key into localized messages
                          "DROP_TABLE", // other key into localized messages
                          null,
                          getDropBridelinOld(),
                          p_conn);

    // Now drop all tables registered as SqlTable objects
    SqlTable[] l_tables = getBridelinTables(); // SqlTable tables
    // Only tables that exist in the current version are dropped here. Older tables are reached
    // through the old-object list above.
    if ( l_tables.length > 0 )
    {
      for ( int i = 0; i < l_tables.length; i++ )
      {
        String l_tableName = l_tables[i].getName();
        m_announcer.announceTableDropped(
            l_tableName,
            null );
        try
        {
          p_conn.commit();
          // The table handler builds the vendor-specific DROP text for each registered table.
          String l_dropSql = p_handler.getDropStatement( l_tables[ i ] );
          PreparedStatement l_stmt = p_conn.prepareStatement(l_dropSql);
          try { l_stmt.execute(); } finally { l_stmt.close(); }
          p_conn.commit();
        } catch ( SQLException l_sqe )
        {
          // if this exception doesn't need to be caught, don't catch it!
          if ( !( ( DatabaseInfoImpl )m_dbInfo ).isSQLExceptionOKDuringDropTables( l_sqe ) )
          {
            throw new InstallModelException( "GlobalSchemaInstaller:200", l_sqe );
          }
          try
          {
            p_conn.rollback();
          } catch ( SQLException l_se )
          {
            throw new InstallModelException( "GlobalSchemaInstaller:209", l_se );
          }
        }
      }
    }
  }

  /**
   * Installs Bridelin Storage Server global schema data into a Bridelin database.
   *
   * @param p_conn A Connection into the database.
   * @exception InstallModelException If a SQLException occurs during database
   * manipulation.
   */
  private void install( Connection p_conn )
  throws BridelinException, InstallModelException, NoValueException
  {
    TableHandler l_tableHandler = null;
    // The pre-install hook runs before the table handler is fetched and before any table exists,
    // so a subclass can prepare the database it will use.
    preGlobalSchemaInstallStep( m_dbInfo, p_conn );
    l_tableHandler = ( ( DatabaseInfoImpl )m_dbInfo ).getTableHandler();

    // Tables come first, then constraints between them, then rows. The rows are inserted with the
    // constraints already active, so every seed row must satisfy them whatever order the hashtable
    // yields.
    createTablesAndIndexes( getBridelinTables(), l_tableHandler, p_conn );
    executeTableHashtable(
        "CREATE_TABLE", // key into localized messages
        getCreateBridelinTables(),
        p_conn );
    executeGenericHashtable(
        "CREATING_CONSTRAINTS", // key into localized messages
        "CREATE_CONSTRAINT",
        getCreateBridelinConstraints(),
        p_conn );
    executeRowHashtable(
        "INSERTING_DATA", // key into localized messages
        "INSERT_ROW",
        getInsertBridelinRows(),
        p_conn );

    // Headers are created before bodies, the reverse of the drop order.
    executeGenericHashtable(
        "CREATING_FUNCTION_HEADERS", // key into localized messages
        "CREATE_HEADER",
        getCreateBridelinPackageHeaders(),
        p_conn );
    executeGenericHashtable(
        "CREATING_STORED_FUNCTIONS", // key into localized messages
        "CREATE_STORED_FUNCTION",
        getCreateBridelinPackageBodies(),
        p_conn );

    // set the language based on the Java default locale
    String l_locale = Locale.getDefault().getLanguage();
    // The "en" row is always in the insert rows, so only another default language gets an extra
    // XY_LANGUAGES row. Inserting "en" again would repeat that row. Only the language part of the
    // locale is used: a German-German default locale gives "de".
    if (!l_locale.equals("en"))
    {
      String l_sql = getAddLang(l_locale);
      try
      {
        p_conn.commit();
        PreparedStatement l_stmt = p_conn.prepareStatement(l_sql);
        l_stmt.execute();
        l_stmt.close();
        // The language row is committed on its own before the parameter update. If the update
        // fails, the new language stays and the install aborts with this exception.
        p_conn.commit();

        //now, update XY_SERVER_GROUP_PARAMETERS's DefaultLanguage to match
        l_sql = new StringBuffer()
            .append ("UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE = '")
            .append (l_locale)
            .append ("' ")
            .append ("WHERE PARAMETER_NAME = 'Bridelin.StorageServer.DefaultLanguage'").toString();
        // There is no GROUP_NAME filter here, so every server group's DefaultLanguage row is set
        // to the locale.
        l_stmt = p_conn.prepareStatement(l_sql);
        l_stmt.execute();
        l_stmt.close();
        p_conn.commit();
      } catch ( SQLException l_sqe )
      {
        // Unlike the drop steps, any SQL error here stops the install.
        throw new InstallModelException( "GlobalSchemaInstaller:1333", l_sqe );
      }
    }

    // create the default virtual server
    insertVirtualServer( m_dbInfo.getDefaultVirtualServerName().getValue(), p_conn );
    m_announcer.announceRowFilledIn( "XY_VIRTUAL_SERVERS",
                                      m_dbInfo.getDefaultVirtualServerName().getValue(),
                                      null );

    // post install runs after all data (including language data) is inserted
    postGlobalSchemaInstallStep();

    try
    {
      m_announcer.announceShowMessage(
          "UPDATING_VERSION_INFO", // key into localized messages
          null );
      
      // The version row is written only after every earlier step, including the post-install hook,
      // has succeeded. A failure before this point leaves the version unset by this run, and the
      // commit right after makes it permanent.
      VersionChanger.setCurrentVersion(Version.getV1(), Version.getV2(), Version.getV3(), p_conn);
      
      p_conn.commit();

    } catch ( SQLException l_sqe )
    {
      throw new InstallModelException( "GlobalSchemaInstaller:257", l_sqe );
    }

    // finally, analyze the database
    m_announcer.announceShowMessage(
        "ANALYZING_DB", // key into localized messages
        null );
    // Analysis runs only after the version commit, so a failed analysis still leaves a complete,
    // versioned schema.
    m_dbInfo.analyzeDatabase();
    m_announcer.announceShowMessage(
        "ANALYSIS_COMPLETE", // key into localized messages
        null );
  }

  /**
   * Returns the hashtable of create statements for custom Bridelin tables.
   *
   * @return A hashtable of create statements for custom Bridelin tables.
   */
  public Hashtable getCreateBridelinTables()
  {
    // The live table is returned, not a copy; changes a caller makes alter what install executes.
    return m_createBridelinTables;
  }

  /**
   * Returns the hashtable of index definitions.
   *
   * @return A hashtable of index definitions.
   */
  public Hashtable getCreateBridelinIndexes()
  {
    return m_createBridelinIndexes;
  }

  /**
   * Method to perform database-specific install steps that have to be done
   * before the Bridelin schema is installed in the database.  No-op by default.
   *
   * @param p_dbInfo GlobalSchemaInfo object.
   * @param p_filesDBCon A connection into the database.
   * @see #postGlobalSchemaInstallStep
   */
  public void preGlobalSchemaInstallStep( GlobalSchemaInfo p_dbInfo, Connection p_filesDBCon )
  throws InstallModelException, NoValueException
  {
  }

  /**
   * Method to perform database-specific install steps that have to be done
   * after the Bridelin schema is installed in the database.  No-op by default.
   *
   * @see #preGlobalSchemaInstallStep
   */
  public void postGlobalSchemaInstallStep() throws InstallModelException
  {
  }

  /**
   * Returns the hashtable of table row insert statements.
   *
   * @return The hashtable of table row insert statements.
   */
  public Hashtable getInsertBridelinRows()
  {
    return m_insertBridelinRows;
  }

  /**
   * Returns a list of BridelinServer Table objects for the current API version
   *
   * @return SqlTable [] object.
   */
  public SqlTable[] getBridelinTables()
  {
    return getBridelinTables(Version.getV1(), Version.getV2(), Version.getV3());
  }
  
  /**
   * Returns a list of BridelinServer Table objects for specified API version
   *
   * @return SqlTable [] object.
   */
  public SqlTable[] getBridelinTables(int major, int minor, int patch)
  {
    SqlTable l_table = null;
    // The order of m_bridelinTables is kept; tables that do not exist in the requested version are
    // skipped. For example, a table whose version says it first appears after the requested
    // version is left out.
    List l_tableList = Arrays.asList(m_bridelinTables);
    Vector l_versionTables = new Vector();
    ListIterator l_itr = l_tableList.listIterator();
    while(l_itr.hasNext())
    {
      l_table = (SqlTable)l_itr.next();
      if(l_table.getVersion().existsInVersion(major, minor, patch)) l_versionTables.add(l_table);
    }
    SqlTable[] l_return = new SqlTable[l_versionTables.size()];
    l_return = (SqlTable[])l_versionTables.toArray(l_return);
    return l_return;
  }
  

  /**
   * Inserts an entry for a document store into the XY_FILE_SYSTEMS table.
   *
   * @param p_filesInternalName The name of the document store.
   * @param p_filesDisplayName The display name of the document store.
   * @param p_filesUsername The database schema for the document store.
   * @param p_filesPassword The password associated with the schema.
   * @param p_filesConnectionURL The JDBC connection URL for the document store
   * database.
   * @param p_filesDBType The database type for this document store.
   * @param p_dbcon A connection into the database.
   * @exception InstallerException If an error occurs during manipulation. In
   * practice this will be a CANNOT_INSERT_DOC_SCHEMA_ROW exception.
   */
  public void insertFileSystem( String p_filesInternalName,
                                String p_filesDisplayName,
                                String p_filesUsername,
                                String p_filesPassword,
                                String p_filesConnectionURL,
                                String p_filesDBType,
                                Connection p_dbcon )
  throws InstallerException
  {
    PreparedStatement l_stmt = null;
    try
    {
      try
      {
        // make sure we don't have any leftover names -- delete any that already
        // have this name
        l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_FILE_SYSTEMS WHERE NAME = ?");
        l_stmt.setString(1, p_filesInternalName);
        l_stmt.execute();
        l_stmt.close();
        l_stmt = null;
        l_stmt = p_dbcon.prepareStatement(
            new StringBuffer().append( "INSERT INTO XY_FILE_SYSTEMS " )
            .append(
                "(NAME, TYPE, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, JDBC_CONNECTION_URL, DISPLAY_NAME," ).append(
                    " CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS," ).append(
                    " CONNECTION_DEAD_SECONDS, STORAGE_LOCATION," ).append(
                    " TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS)" ).append(
                    " VALUES (?, 'DOCUMENT_STORE', ?, ?, ?, ?, ?, 60, 50, 2, 36000, 0, -1, 0, 0)" ).toString());
        l_stmt.setString(1, p_filesInternalName);
        l_stmt.setString(2, p_filesUsername);
        l_stmt.setString(3, p_filesPassword);
        l_stmt.setString(4, p_filesDBType);
        l_stmt.setString(5, p_filesConnectionURL);
        l_stmt.setString(6, p_filesDisplayName);
        l_stmt.execute();
        l_stmt.close();

        l_stmt = null;
        // Only the first document store inserted while the parameter still reads 'ChangeThisValue'
        // becomes the store for new users. Later calls leave an already-set value unchanged.
        l_stmt = p_dbcon.prepareStatement("UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE = ? " +
                                                "WHERE PARAMETER_NAME = 'Bridelin.Security.NewUserDocumentStore' " +
                                                    "AND GROUP_NAME = 'default' AND VALUE = 'ChangeThisValue' ");
        l_stmt.setString(1, p_filesInternalName);
        l_stmt.execute();
        l_stmt.close();

      }
      finally
      {
        // The last statement is not nulled after its close. A second close on a closed JDBC
        // statement has no effect, so this only matters when an exception skipped the normal
        // close.
        if ( l_stmt != null )
        {
          l_stmt.close();
        }
      }
    } catch ( SQLException l_sqe )
    {
      // The SQL error text is printed and also passed on under the message key
      // CANNOT_INSERT_DOC_SCHEMA_ROW.
      InstallerUtil.println( l_sqe.toString() );
      throw new InstallerException( "GlobalSchemaInstaller:377", "CANNOT_INSERT_DOC_SCHEMA_ROW", l_sqe.toString() );
    }
  }

  /**
   * Inserts an entry for a virtual server into the XY_VIRTUAL_SERVERS
   * table.
   *
   * @param p_virtualServer The name of the virtual server.
   * @param p_dbcon A connection into the database.
   * @exception InstallModelException If an error occurs during manipulation.
   */
  public void insertVirtualServer( String p_virtualServer, Connection p_dbcon )
  throws InstallModelException
  {
    PreparedStatement l_stmt = null;
    try
    {
      // insert virtual server entry into table
      try
      {
        // The ID is always 1, so this method describes the single default virtual server created
        // during install.
        l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_VIRTUAL_SERVERS (NAME, ID) VALUES (?, 1)");
        l_stmt.setString(1, p_virtualServer);
        l_stmt.execute();
        l_stmt.close();
        l_stmt = null;

        //have to update Bridelin.Internal.LockToken
        l_stmt = p_dbcon.prepareStatement("UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE = ? " +
                                            "WHERE PARAMETER_NAME = 'Bridelin.Internal.LockToken' " +
                                                "AND GROUP_NAME = 'default' AND VALUE = 'ChangeThisValue' ");
        // For example, virtual server "Main" gives the token "main-LockToken". Only the name is
        // lower-cased, not the suffix.
        l_stmt.setString(1, new StringBuffer().append(p_virtualServer.toLowerCase()).append("-LockToken").toString());
        l_stmt.execute();
        l_stmt.close();
      }
      finally
      {
        if ( l_stmt != null )
        {
          l_stmt.close();
        }
      }
    } catch ( SQLException l_sqe )
    {
      throw new InstallModelException( "GlobalSchemaInstaller:906", l_sqe );
    }
  }

  /**
   * Returns true if the table name sent in is part of the dropOld list of tables
   * to be dropped.
   *
   * @param l_truncatedTableName name of truncated table to check
   * @return true if the table is in the dropOld list
   */
  public boolean isTableInDropOldList(String l_truncatedTableName)
  {
    // The lookup is exact and case-sensitive: "V400_XY_NONCES" matches, "v400_xy_nonces" does not.
    return (getDropBridelinOld().get(l_truncatedTableName) != null);
  }

  ////////////////////////
  //  HASHTABLE GETTERS //
  ////////////////////////

  protected Hashtable getDropBridelinTables()
  {
    // install and dropAll read every statement table through these getters, so a subclass can
    // override a getter to supply vendor-specific statements.
    return m_dropBridelinTables;
  }

  protected Hashtable getCreateBridelinConstraints()
  {
    return m_createBridelinConstraints;
  }

  protected Hashtable getDropBridelinPackageHeaders()
  {
    return m_dropBridelinPackageHeaders;
  }

  protected Hashtable getDropBridelinPackageBodies()
  {
    return m_dropBridelinPackageBodies;
  }

  protected Hashtable getCreateBridelinPackageHeaders()
  {
    return m_createBridelinPackageHeaders;
  }

  protected Hashtable getCreateBridelinPackageBodies()
  {
    return m_createBridelinPackageBodies;
  }


  /**
   * The same old-object table serves dropOld, dropAll and isTableInDropOldList, so its keys must
   * be the table names as they are checked.
   */
  protected Hashtable getDropBridelinOld()
  {
    return m_dropBridelinOld;
  }

  protected String getAddLang(String l_locale)
  {
    return getLangInsertSql(l_locale);
  }

  protected void createBridelinHashtables()
  {
    m_createBridelinConstraints = new Hashtable();
    m_dropBridelinTables = new Hashtable();
    m_createBridelinTables = new Hashtable();
    m_createBridelinIndexes = new Hashtable();
    m_dropBridelinPackageHeaders = new Hashtable();
    m_dropBridelinPackageBodies = new Hashtable();
    m_createBridelinPackageHeaders = new Hashtable();
    m_createBridelinPackageBodies = new Hashtable();
    m_insertBridelinRows = new Hashtable();
    m_dropBridelinOld = new Hashtable();

    // The 'default' server group row is the group that all parameter rows, the lock token and the
    // document store updates refer to.
    m_insertBridelinRows.put("XY_SERVER_GROUPS/default", "INSERT INTO XY_SERVER_GROUPS (GROUP_NAME) VALUES ('default')");
    // ParameterData must supply a name and a default value for every index from 0 through 127.
    // Each one becomes a row for the 'default' server group.
    for (int l_paramCount = 0; l_paramCount < 128; l_paramCount++)
    {
      addParameter (ParameterData.getParameterName(l_paramCount), ParameterData.getDefaultValue(l_paramCount));
    }

    // time zones built into the Java runtime
    addTimezone("GMT", "1.1");
    addTimezone("Pacific/Niue", "1.2.2");
    addTimezone("Pacific/Apia", "1.2.2");
    addTimezone("Pacific/Pago_Pago", "1.2.2");
    addTimezone("Pacific/Tahiti", "1.2.2");
    addTimezone("Pacific/Fakaofo", "1.2.2");
    addTimezone("Pacific/Honolulu", "1.2.2");
    addTimezone("America/Adak", "1.2.2");
    addTimezone("Pacific/Rarotonga", "1.2.2");
    addTimezone("Pacific/Marquesas", "1.2.2");
    addTimezone("Pacific/Gambier", "1.2.2");
    addTimezone("America/Anchorage", "1.2.2");
    addTimezone("Pacific/Pitcairn", "1.2.2");
    addTimezone("America/Vancouver", "1.2.2");
    addTimezone("America/Tijuana", "1.2.2");
    addTimezone("America/Los_Angeles", "1.2.2");
    addTimezone("America/Dawson_Creek", "1.2.2");
    addTimezone("America/Phoenix", "1.2.2");
    addTimezone("America/Edmonton", "1.2.2");
    addTimezone("America/Mazatlan", "1.2.2");
    addTimezone("America/Denver", "1.2.2");
    addTimezone("America/Belize", "1.2.2");
    addTimezone("America/Regina", "1.2.2");
    addTimezone("Pacific/Galapagos", "1.2.2");
    addTimezone("America/Guatemala", "1.2.2");
    addTimezone("America/Tegucigalpa", "1.2.2");
    addTimezone("America/El_Salvador", "1.2.2");
    addTimezone("America/Costa_Rica", "1.2.2");
    addTimezone("America/Winnipeg", "1.2.2");
    addTimezone("Pacific/Easter", "1.2.2");
    addTimezone("America/Mexico_City", "1.2.2");
    addTimezone("America/Chicago", "1.2.2");
    addTimezone("America/Porto_Acre", "1.2.2");
    addTimezone("America/Bogota", "1.2.2");
    addTimezone("America/Guayaquil", "1.2.2");
    addTimezone("America/Jamaica", "1.2.2");
    addTimezone("America/Cayman", "1.2.2");
    addTimezone("America/Managua", "1.2.2");
    addTimezone("America/Panama", "1.2.2");
    addTimezone("America/Lima", "1.2.2");
    addTimezone("America/Indianapolis", "1.2.2");
    addTimezone("America/Nassau", "1.2.2");
    addTimezone("America/Montreal", "1.2.2");
    addTimezone("America/Havana", "1.2.2");
    addTimezone("America/Port-au-Prince", "1.2.2");
    addTimezone("America/Grand_Turk", "1.2.2");
    addTimezone("America/New_York", "1.2.2");
    addTimezone("America/Antigua", "1.2.2");
    addTimezone("America/Anguilla", "1.2.2");
    addTimezone("America/Curacao", "1.2.2");
    addTimezone("America/Aruba", "1.2.2");
    addTimezone("America/Barbados", "1.2.2");
    addTimezone("America/La_Paz", "1.2.2");
    addTimezone("America/Manaus", "1.2.2");
    addTimezone("America/Dominica", "1.2.2");
    addTimezone("America/Santo_Domingo", "1.2.2");
    addTimezone("America/Grenada", "1.2.2");
    addTimezone("America/Guadeloupe", "1.2.2");
    addTimezone("America/Guyana", "1.2.2");
    addTimezone("America/St_Kitts", "1.2.2");
    addTimezone("America/St_Lucia", "1.2.2");
    addTimezone("America/Martinique", "1.2.2");
    addTimezone("America/Montserrat", "1.2.2");
    addTimezone("America/Puerto_Rico", "1.2.2");
    addTimezone("America/Port_of_Spain", "1.2.2");
    addTimezone("America/St_Vincent", "1.2.2");
    addTimezone("America/Tortola", "1.2.2");
    addTimezone("America/St_Thomas", "1.2.2");
    addTimezone("America/Caracas", "1.2.2");
    addTimezone("Antarctica/Palmer", "1.2.2");
    addTimezone("Atlantic/Bermuda", "1.2.2");
    addTimezone("America/Cuiaba", "1.2.2");
    addTimezone("America/Halifax", "1.2.2");
    addTimezone("Atlantic/Stanley", "1.2.2");
    addTimezone("America/Thule", "1.2.2");
    addTimezone("America/Asuncion", "1.2.2");
    addTimezone("America/Santiago", "1.2.2");
    addTimezone("America/St_Johns", "1.2.2");
    addTimezone("America/Fortaleza", "1.2.2");
    addTimezone("America/Cayenne", "1.2.2");
    addTimezone("America/Paramaribo", "1.2.2");
    addTimezone("America/Montevideo", "1.2.2");
    addTimezone("America/Buenos_Aires", "1.2.2");
    addTimezone("America/Godthab", "1.2.2");
    addTimezone("America/Miquelon", "1.2.2");
    addTimezone("America/Sao_Paulo", "1.2.2");
    addTimezone("America/Noronha", "1.2.2");
    addTimezone("Atlantic/South_Georgia", "1.2.2");
    addTimezone("Atlantic/Jan_Mayen", "1.2.2");
    addTimezone("Atlantic/Cape_Verde", "1.2.2");
    addTimezone("America/Scoresbysund", "1.2.2");
    addTimezone("Atlantic/Azores", "1.2.2");
    addTimezone("Africa/Ouagadougou", "1.2.2");
    addTimezone("Africa/Abidjan", "1.2.2");
    addTimezone("Africa/Accra", "1.2.2");
    addTimezone("Africa/Banjul", "1.2.2");
    addTimezone("Africa/Conakry", "1.2.2");
    addTimezone("Africa/Bissau", "1.2.2");
    addTimezone("Atlantic/Reykjavik", "1.2.2");
    addTimezone("Africa/Monrovia", "1.2.2");
    addTimezone("Africa/Casablanca", "1.2.2");
    addTimezone("Africa/Timbuktu", "1.2.2");
    addTimezone("Africa/Nouakchott", "1.2.2");
    addTimezone("Atlantic/St_Helena", "1.2.2");
    addTimezone("Africa/Freetown", "1.2.2");
    addTimezone("Africa/Dakar", "1.2.2");
    addTimezone("Africa/Sao_Tome", "1.2.2");
    addTimezone("Africa/Lome", "1.2.2");
    addTimezone("Atlantic/Faeroe", "1.2.2");
    addTimezone("Atlantic/Canary", "1.2.2");
    addTimezone("Europe/Dublin", "1.2.2");
    addTimezone("Europe/Lisbon", "1.2.2");
    addTimezone("Europe/London", "1.2.2");
    addTimezone("Africa/Luanda", "1.2.2");
    addTimezone("Africa/Porto-Novo", "1.2.2");
    addTimezone("Africa/Bangui", "1.2.2");
    addTimezone("Africa/Kinshasa", "1.2.2");
    addTimezone("Africa/Douala", "1.2.2");
    addTimezone("Africa/Libreville", "1.2.2");
    addTimezone("Africa/Malabo", "1.2.2");
    addTimezone("Africa/Niamey", "1.2.2");
    addTimezone("Africa/Lagos", "1.2.2");
    addTimezone("Africa/Ndjamena", "1.2.2");
    addTimezone("Africa/Tunis", "1.2.2");
    addTimezone("Africa/Algiers", "1.2.2");
    addTimezone("Europe/Andorra", "1.2.2");
    addTimezone("Europe/Tirane", "1.2.2");
    addTimezone("Europe/Vienna", "1.2.2");
    addTimezone("Europe/Brussels", "1.2.2");
    addTimezone("Europe/Zurich", "1.2.2");
    addTimezone("Europe/Prague", "1.2.2");
    addTimezone("Europe/Berlin", "1.2.2");
    addTimezone("Europe/Copenhagen", "1.2.2");
    addTimezone("Europe/Madrid", "1.2.2");
    addTimezone("Europe/Gibraltar", "1.2.2");
    addTimezone("Europe/Budapest", "1.2.2");
    addTimezone("Europe/Rome", "1.2.2");
    addTimezone("Europe/Vaduz", "1.2.2");
    addTimezone("Europe/Luxembourg", "1.2.2");
    addTimezone("Africa/Tripoli", "1.2.2");
    addTimezone("Europe/Monaco", "1.2.2");
    addTimezone("Europe/Malta", "1.2.2");
    addTimezone("Africa/Windhoek", "1.2.2");
    addTimezone("Europe/Amsterdam", "1.2.2");
    addTimezone("Europe/Oslo", "1.2.2");
    addTimezone("Europe/Warsaw", "1.2.2");
    addTimezone("Europe/Stockholm", "1.2.2");
    addTimezone("Europe/Belgrade", "1.2.2");
    addTimezone("Europe/Paris", "1.2.2");
    addTimezone("Africa/Bujumbura", "1.2.2");
    addTimezone("Africa/Gaborone", "1.2.2");
    addTimezone("Africa/Lubumbashi", "1.2.2");
    addTimezone("Africa/Maseru", "1.2.2");
    addTimezone("Africa/Blantyre", "1.2.2");
    addTimezone("Africa/Maputo", "1.2.2");
    addTimezone("Africa/Kigali", "1.2.2");
    addTimezone("Africa/Khartoum", "1.2.2");
    addTimezone("Africa/Mbabane", "1.2.2");
    addTimezone("Africa/Lusaka", "1.2.2");
    addTimezone("Africa/Harare", "1.2.2");
    addTimezone("Africa/Johannesburg", "1.2.2");
    addTimezone("Europe/Sofia", "1.2.2");
    addTimezone("Europe/Minsk", "1.2.2");
    addTimezone("Asia/Nicosia", "1.2.2");
    addTimezone("Europe/Tallinn", "1.2.2");
    addTimezone("Africa/Cairo", "1.2.2");
    addTimezone("Europe/Helsinki", "1.2.2");
    addTimezone("Europe/Athens", "1.2.2");
    addTimezone("Asia/Jerusalem", "1.2.2");
    addTimezone("Asia/Amman", "1.2.2");
    addTimezone("Asia/Beirut", "1.2.2");
    addTimezone("Europe/Vilnius", "1.2.2");
    addTimezone("Europe/Riga", "1.2.2");
    addTimezone("Europe/Chisinau", "1.2.2");
    addTimezone("Europe/Bucharest", "1.2.2");
    addTimezone("Europe/Kaliningrad", "1.2.2");
    addTimezone("Asia/Damascus", "1.2.2");
    addTimezone("Europe/Kiev", "1.2.2");
    addTimezone("Europe/Istanbul", "1.2.2");
    addTimezone("Asia/Bahrain", "1.2.2");
    addTimezone("Africa/Djibouti", "1.2.2");
    addTimezone("Africa/Asmera", "1.2.2");
    addTimezone("Africa/Addis_Ababa", "1.2.2");
    addTimezone("Africa/Nairobi", "1.2.2");
    addTimezone("Indian/Comoro", "1.2.2");
    addTimezone("Asia/Kuwait", "1.2.2");
    addTimezone("Indian/Antananarivo", "1.2.2");
    addTimezone("Asia/Qatar", "1.2.2");
    addTimezone("Africa/Mogadishu", "1.2.2");
    addTimezone("Africa/Dar_es_Salaam", "1.2.2");
    addTimezone("Africa/Kampala", "1.2.2");
    addTimezone("Asia/Aden", "1.2.2");
    addTimezone("Indian/Mayotte", "1.2.2");
    addTimezone("Asia/Riyadh", "1.2.2");
    addTimezone("Asia/Baghdad", "1.2.2");
    addTimezone("Europe/Simferopol", "1.2.2");
    addTimezone("Europe/Moscow", "1.2.2");
    addTimezone("Asia/Tehran", "1.2.2");
    addTimezone("Asia/Dubai", "1.2.2");
    addTimezone("Indian/Mauritius", "1.2.2");
    addTimezone("Asia/Muscat", "1.2.2");
    addTimezone("Indian/Reunion", "1.2.2");
    addTimezone("Indian/Mahe", "1.2.2");
    addTimezone("Asia/Yerevan", "1.2.2");
    addTimezone("Asia/Baku", "1.2.2");
    addTimezone("Asia/Aqtau", "1.2.2");
    addTimezone("Europe/Samara", "1.2.2");
    addTimezone("Asia/Kabul", "1.2.2");
    addTimezone("Indian/Kerguelen", "1.2.2");
    addTimezone("Asia/Tbilisi", "1.2.2");
    addTimezone("Indian/Chagos", "1.2.2");
    addTimezone("Indian/Maldives", "1.2.2");
    addTimezone("Asia/Dushanbe", "1.2.2");
    addTimezone("Asia/Ashkhabad", "1.2.2");
    addTimezone("Asia/Tashkent", "1.2.2");
    addTimezone("Asia/Karachi", "1.2.2");
    addTimezone("Asia/Bishkek", "1.2.2");
    addTimezone("Asia/Aqtobe", "1.2.2");
    addTimezone("Asia/Yekaterinburg", "1.2.2");
    addTimezone("Asia/Calcutta", "1.2.2");
    addTimezone("Asia/Katmandu", "1.2.2");
    addTimezone("Antarctica/Mawson", "1.2.2");
    addTimezone("Asia/Thimbu", "1.2.2");
    addTimezone("Asia/Colombo", "1.2.2");
    addTimezone("Asia/Dacca", "1.2.2");
    addTimezone("Asia/Alma-Ata", "1.2.2");
    addTimezone("Asia/Novosibirsk", "1.2.2");
    addTimezone("Indian/Cocos", "1.2.2");
    addTimezone("Asia/Rangoon", "1.2.2");
    addTimezone("Indian/Christmas", "1.2.2");
    addTimezone("Asia/Jakarta", "1.2.2");
    addTimezone("Asia/Phnom_Penh", "1.2.2");
    addTimezone("Asia/Vientiane", "1.2.2");
    addTimezone("Asia/Saigon", "1.2.2");
    addTimezone("Asia/Bangkok", "1.2.2");
    addTimezone("Asia/Krasnoyarsk", "1.2.2");
    addTimezone("Antarctica/Casey", "1.2.2");
    addTimezone("Australia/Perth", "1.2.2");
    addTimezone("Asia/Brunei", "1.2.2");
    addTimezone("Asia/Hong_Kong", "1.2.2");
    addTimezone("Asia/Ujung_Pandang", "1.2.2");
    addTimezone("Asia/Ishigaki", "1.2.2");
    addTimezone("Asia/Macao", "1.2.2");
    addTimezone("Asia/Kuala_Lumpur", "1.2.2");
    addTimezone("Asia/Manila", "1.2.2");
    addTimezone("Asia/Singapore", "1.2.2");
    addTimezone("Asia/Taipei", "1.2.2");
    addTimezone("Asia/Shanghai", "1.2.2");
    addTimezone("Asia/Ulan_Bator", "1.2.2");
    addTimezone("Asia/Irkutsk", "1.2.2");
    addTimezone("Asia/Jayapura", "1.2.2");
    addTimezone("Asia/Pyongyang", "1.2.2");
    addTimezone("Asia/Seoul", "1.2.2");
    addTimezone("Pacific/Palau", "1.2.2");
    addTimezone("Asia/Tokyo", "1.2.2");
    addTimezone("Asia/Yakutsk", "1.2.2");
    addTimezone("Australia/Darwin", "1.2.2");
    addTimezone("Australia/Adelaide", "1.2.2");
    addTimezone("Antarctica/DumontDUrville", "1.2.2");
    addTimezone("Pacific/Guam", "1.2.2");
    addTimezone("Pacific/Saipan", "1.2.2");
    addTimezone("Pacific/Port_Moresby", "1.2.2");
    addTimezone("Australia/Brisbane", "1.2.2");
    addTimezone("Asia/Vladivostok", "1.2.2");
    addTimezone("Australia/Sydney", "1.2.2");
    addTimezone("Australia/Lord_Howe", "1.2.2");
    addTimezone("Pacific/Ponape", "1.2.2");
    addTimezone("Pacific/Efate", "1.2.2");
    addTimezone("Pacific/Guadalcanal", "1.2.2");
    addTimezone("Pacific/Noumea", "1.2.2");
    addTimezone("Asia/Magadan", "1.2.2");
    addTimezone("Pacific/Norfolk", "1.2.2");
    addTimezone("Pacific/Kosrae", "1.2.2");
    addTimezone("Pacific/Tarawa", "1.2.2");
    addTimezone("Pacific/Majuro", "1.2.2");
    addTimezone("Pacific/Nauru", "1.2.2");
    addTimezone("Pacific/Funafuti", "1.2.2");
    addTimezone("Pacific/Wake", "1.2.2");
    addTimezone("Pacific/Wallis", "1.2.2");
    addTimezone("Pacific/Fiji", "1.2.2");
    addTimezone("Antarctica/McMurdo", "1.2.2");
    addTimezone("Asia/Kamchatka", "1.2.2");
    addTimezone("Pacific/Auckland", "1.2.2");
    addTimezone("Pacific/Chatham", "1.2.2");
    addTimezone("Pacific/Enderbury", "1.2.2");
    addTimezone("Pacific/Tongatapu", "1.2.2");
    addTimezone("Asia/Anadyr", "1.2.2");
    addTimezone("Pacific/Kiritimati", "1.2.2");

    // The English language row is always inserted. install adds the default locale's language only
    // when it differs.
    m_insertBridelinRows.put( "XY_LANGUAGES/en", getLangInsertSql( "en" ) );

    // initial sequence values
    m_insertBridelinRows.put("XY_SEQUENCES/idg_sessions", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('idg_sessions', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/idg_users", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('idg_users', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xyf_files", "INSERT INTO XY_SEQUENCES VALUES ('xyf_files', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xyf_external_storage_dirs", "INSERT INTO XY_SEQUENCES VALUES ('xyf_external_storage_dirs', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xyf_file_versions", "INSERT INTO XY_SEQUENCES VALUES ('xyf_file_versions', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xyf_locks", "INSERT INTO XY_SEQUENCES VALUES ('xyf_locks', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xy_namespaces", "INSERT INTO XY_SEQUENCES VALUES ('xy_namespaces', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xyf_blobs", "INSERT INTO XY_SEQUENCES VALUES ('xyf_blobs', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xyf_searches", "INSERT INTO XY_SEQUENCES VALUES ('xyf_searches', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xy_virtual_servers", "INSERT INTO XY_SEQUENCES VALUES ('xy_virtual_servers', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xyf_principal_lookups", "INSERT INTO XY_SEQUENCES VALUES ('xyf_principal_lookups', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xy_storage_locations", "INSERT INTO XY_SEQUENCES VALUES ('xy_storage_locations', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xyf_comments", "INSERT INTO XY_SEQUENCES VALUES ('xyf_comments', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xy_ldap_domains", "INSERT INTO XY_SEQUENCES VALUES ('xy_ldap_domains', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xy_ldap_servers", "INSERT INTO XY_SEQUENCES VALUES ('xy_ldap_servers', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xy_home_cfg", "INSERT INTO XY_SEQUENCES VALUES ('xy_home_cfg', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xy_dir_cfg", "INSERT INTO XY_SEQUENCES VALUES ('xy_dir_cfg', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xyf_subscriptions", "INSERT INTO XY_SEQUENCES VALUES ('xyf_subscriptions', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xyf_subscription_groups", "INSERT INTO XY_SEQUENCES VALUES ('xyf_subscription_groups', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xy_notifications", "INSERT INTO XY_SEQUENCES VALUES ('xy_notifications', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xyf_size_offset", "INSERT INTO XY_SEQUENCES VALUES ('xyf_size_offset', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xyf_urls", "INSERT INTO XY_SEQUENCES VALUES ('xyf_urls', 1000)");
    // This is the only sequence that starts at 0; all the others start at 1000.
    m_insertBridelinRows.put("XY_SEQUENCES/xy_file_systems", "INSERT INTO XY_SEQUENCES VALUES ('xy_file_systems', 0)");
    m_insertBridelinRows.put("XY_SEQUENCES/xyf_bandwidth_usage", "INSERT INTO XY_SEQUENCES VALUES ('xyf_bandwidth_usage', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xy_property_definitions", "INSERT INTO XY_SEQUENCES VALUES ('xy_property_definitions', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xy_deliverer", "INSERT INTO XY_SEQUENCES VALUES ('xy_deliverer', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xy_ldap_servers", "INSERT INTO XY_SEQUENCES VALUES ('xy_ldap_servers', 1000)");
    m_insertBridelinRows.put("XY_SEQUENCES/xy_private_groups", "INSERT INTO XY_SEQUENCES VALUES ('xy_private_groups', 1000)");
    // BRIDELIN_DUAL gets exactly one row, holding 'X'.
    m_insertBridelinRows.put("BRIDELIN_DUAL", "INSERT INTO BRIDELIN_DUAL VALUES ('X')");

    // tables left over from older versions; the key is the table name checked by isTableInDropOldList
    m_dropBridelinOld.put("V2_IDG_SESSIONS",                         "DROP TABLE V2_IDG_SESSIONS");
    m_dropBridelinOld.put("V2_IDG_USERS",                            "DROP TABLE V2_IDG_USERS");
    m_dropBridelinOld.put("V2_UPGRADE_RESTART",                      "DROP TABLE V2_UPGRADE_RESTART");
    m_dropBridelinOld.put("V2_XY_DOMAINS",                           "DROP TABLE V2_XY_DOMAINS");
    m_dropBridelinOld.put("V2_XY_FILE_SYSTEMS",                      "DROP TABLE V2_XY_FILE_SYSTEMS");
    m_dropBridelinOld.put("V2_XY_ROOT_DIRECTORIES",                  "DROP TABLE V2_XY_ROOT_DIRECTORIES");
    m_dropBridelinOld.put("V302_UPGRADE_RESTART",                    "DROP TABLE V302_UPGRADE_RESTART");
    m_dropBridelinOld.put("V311_IDG_USERS",                          "DROP TABLE V311_IDG_USERS");
    m_dropBridelinOld.put("V311_UPGRADE_RESTART",                    "DROP TABLE V311_UPGRADE_RESTART");
    m_dropBridelinOld.put("V311_XY_FILE_SYSTEMS",                    "DROP TABLE V311_XY_FILE_SYSTEMS");
    m_dropBridelinOld.put("V311_XY_NONCES",                          "DROP TABLE V311_XY_NONCES");
    m_dropBridelinOld.put("V320_UPGRADE_RESTART",                    "DROP TABLE V320_UPGRADE_RESTART");
    m_dropBridelinOld.put("V320_IDG_SESSIONS",                       "DROP TABLE V320_IDG_SESSIONS");
    m_dropBridelinOld.put("V330_UPGRADE_RESTART",                    "DROP TABLE V330_UPGRADE_RESTART");
    m_dropBridelinOld.put("V330_XY_FILE_SYSTEMS",                    "DROP TABLE V330_XY_FILE_SYSTEMS");
    m_dropBridelinOld.put("V403_XY_FILE_SYSTEMS",                    "DROP TABLE V403_XY_FILE_SYSTEMS");
    m_dropBridelinOld.put("XY_LDAP_ATTRIBUTES",                      "DROP TABLE XY_LDAP_ATTRIBUTES");

    m_dropBridelinOld.put("V400_IDG_ADDRESS_BOOK_ENTRIES",           "DROP TABLE V400_IDG_ADDRESS_BOOK_ENTRIES");
    m_dropBridelinOld.put("V400_IDG_GLOBAL_GROUPS",                  "DROP TABLE V400_IDG_GLOBAL_GROUPS");
    m_dropBridelinOld.put("V400_IDG_GROUP_MEMBERS",                  "DROP TABLE V400_IDG_GROUP_MEMBERS");
    m_dropBridelinOld.put("V400_IDG_SESSIONS",                       "DROP TABLE V400_IDG_SESSIONS");
    m_dropBridelinOld.put("V400_IDG_USERS",                          "DROP TABLE V400_IDG_USERS");
    m_dropBridelinOld.put("V400_UPGRADE_RESTART",                    "DROP TABLE V400_UPGRADE_RESTART");
    m_dropBridelinOld.put("V400_XY_ACL_CFG",                         "DROP TABLE V400_XY_ACL_CFG");
    m_dropBridelinOld.put("V400_XY_DIR_CFG",                         "DROP TABLE V400_XY_DIR_CFG");
    m_dropBridelinOld.put("V400_XY_FILE_SYSTEMS",                    "DROP TABLE V400_XY_FILE_SYSTEMS");
    m_dropBridelinOld.put("V400_XY_LANGUAGES",                       "DROP TABLE V400_XY_LANGUAGES");
    m_dropBridelinOld.put("V400_XY_LDAP_DOMAINS",                    "DROP TABLE V400_XY_LDAP_DOMAINS");
    m_dropBridelinOld.put("V400_XY_MANAGER",                         "DROP TABLE V400_XY_MANAGER");
    m_dropBridelinOld.put("V400_TWORK_ADDRESS_ALIASES",              "DROP TABLE V400_TWORK_ADDRESS_ALIASES");
    m_dropBridelinOld.put("V400_XY_NONCES",                          "DROP TABLE V400_XY_NONCES");
    m_dropBridelinOld.put("V400_XY_NOTIFICATIONS",                   "DROP TABLE V400_XY_NOTIFICATIONS");
    m_dropBridelinOld.put("V400_XY_ROOT_DIRECTORIES",                "DROP TABLE V400_XY_ROOT_DIRECTORIES");
    m_dropBridelinOld.put("V400_XY_RUNNING_SERVERS",                 "DROP TABLE V400_XY_RUNNING_SERVERS");
    m_dropBridelinOld.put("V400_XY_SEQUENCES",                       "DROP TABLE V400_XY_SEQUENCES");
    m_dropBridelinOld.put("V400_RVER_GROUP_PARAMETERS",              "DROP TABLE V400_RVER_GROUP_PARAMETERS");
    m_dropBridelinOld.put("V400_XY_SERVER_GROUPS",                   "DROP TABLE V400_XY_SERVER_GROUPS");
    m_dropBridelinOld.put("V400_XY_SMB_SHARES",                      "DROP TABLE V400_XY_SMB_SHARES");
    m_dropBridelinOld.put("V400_XY_STORAGE_LOCATIONS",               "DROP TABLE V400_XY_STORAGE_LOCATIONS");
    m_dropBridelinOld.put("V400_XY_TIMEZONES",                       "DROP TABLE V400_XY_TIMEZONES");
    m_dropBridelinOld.put("V400_XY_USER_TEMPLATE",                   "DROP TABLE V400_XY_USER_TEMPLATE");
    m_dropBridelinOld.put("V400_XY_VIRTUAL_SERVERS",                 "DROP TABLE V400_XY_VIRTUAL_SERVERS");
    m_dropBridelinOld.put("V400_BRIDELIN_DUAL",                        "DROP TABLE V400_BRIDELIN_DUAL");
    m_dropBridelinOld.put("V400_BRIDELIN_VERSION",                     "DROP TABLE V400_BRIDELIN_VERSION");

    // The key is lower-case, so isTableInDropOldList matches only that exact spelling.
    m_dropBridelinOld.put("v418_XY_FILE_SYSTEMS",                    "DROP TABLE v418_XY_FILE_SYSTEMS");

    m_dropBridelinOld.put("V410_XY_PRIVATE_GROUPS",                  "DROP TABLE V410_XY_PRIVATE_GROUPS");
    m_dropBridelinOld.put("V4114_XY_PRIVATE_GROUPS",                 "DROP TABLE V4114_XY_PRIVATE_GROUPS");
    m_dropBridelinOld.put("V4214_XY_PRIVATE_GROUPS",                 "DROP TABLE V4214_XY_PRIVATE_GROUPS");


    m_dropBridelinOld.put("V410_XY_FILE_INDEXED_PROPS",              "DROP TABLE V410_XY_FILE_INDEXED_PROPS");
    m_dropBridelinOld.put("V410_XY_FILE_SYSTEMS",                    "DROP TABLE V410_XY_FILE_SYSTEMS");
    m_dropBridelinOld.put("V410_UPGRADE_RESTART",                    "DROP TABLE V410_UPGRADE_RESTART");
    m_dropBridelinOld.put("V410_2_XY_FILE_INDEXED_PROPS",            "DROP TABLE V410_2_XY_FILE_INDEXED_PROPS");
  }

  /**
   * Registers an insert statement for a Java built-in time zone in the XY_TIMEZONES table.
   *
   * @param p_timezone Timezone to insert.
   * @param p_javaVersion The Java version the time zone is available from.
   */
  protected void addTimezone(String p_timezone, String p_javaVersion)
  {
    addTimezone(p_timezone, true, null, false, p_javaVersion);
  }

  /**
   * Built-in zones leave RAW_OFFSET and USES_DST out. Other zones need both, and p_rawOffset is
   * placed in the SQL without quotes, so it must be a numeric literal. For example, ("X", false,
   * "3600000", true, "1.2") inserts RAW_OFFSET 3600000, JAVA_BUILT_IN 'N', JAVA_VERSION '1.2' and
   * USES_DST 'Y'.
   */
  protected void addTimezone(String p_timezone, boolean p_javaBuiltIn, String p_rawOffset, boolean p_usesDST, String p_javaVersion)
  {
    String l_insertString = null;

    if (p_javaBuiltIn)
    {
      l_insertString = new StringBuffer()
      .append( "INSERT INTO XY_TIMEZONES ")
      .append( " (TIMEZONE_ID, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE,")
      .append( " LAST_UPDATED_BY, JAVA_BUILT_IN, JAVA_VERSION)" )
      .append( " VALUES ('")
      .append( p_timezone )
      .append( "', TO_DATE('2000-01-01', 'YYYY-MM-DD'), " )
      .append( "'system', TO_DATE('2000-01-01', 'YYYY-MM-DD'), 'system', 'Y', '")
      .append( p_javaVersion)
      .append( "')")
      .toString();
    }
    else
    {
      l_insertString = new StringBuffer()
      .append( "INSERT INTO XY_TIMEZONES (TIMEZONE_ID, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, " )
      .append( " LAST_UPDATED_BY, RAW_OFFSET, JAVA_BUILT_IN, JAVA_VERSION, " )
      .append( " USES_DST) VALUES ('" )
      .append( p_timezone )
      .append( "', TO_DATE('2000-01-01', 'YYYY-MM-DD'), " )
      .append( "'system', TO_DATE('2000-01-01', 'YYYY-MM-DD'), 'system', " )
      .append( p_rawOffset )
      .append( ", 'N', '")
      .append( p_javaVersion)
      .append( "', '" )
      .append( ( p_usesDST ? "Y" : "N" ) )
      .append( "')" )
      .toString();
    }
    // Rows are keyed by "XY_TIMEZONES/" plus the zone ID, so adding the same ID again replaces the
    // earlier statement instead of inserting twice.
    m_insertBridelinRows.put("XY_TIMEZONES/" + p_timezone, l_insertString);
  }

  /**
   * Builds the statement that inserts a row into the XY_LANGUAGES table.
   *
   * @param l_locale ISO descriptor of the language to insert.
   * @return The insert statement.
   */
  protected String getLangInsertSql(String l_locale)
  {
    // For example, "de" gives VALUES ('de', TO_DATE(...), 'UNKNOWN', ...). Both dates are the
    // fixed literal, and the target database must accept TO_DATE with this format.
    return new StringBuffer()
    .append("INSERT INTO XY_LANGUAGES (LANGUAGE_CODE, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, LAST_UPDATED_BY) ")
    .append("VALUES ('")
    .append(l_locale)
    .append("',TO_DATE('2000-01-01', 'YYYY-MM-DD'),'UNKNOWN',TO_DATE('2000-01-01', 'YYYY-MM-DD'),'UNKNOWN')")
    .toString();
  }

  /**
   * Registers the SqlTable objects that make up the global schema.
   *
   */
  protected void registerGlobalTables()
  {
      // This array order is the order dropAll drops the registered tables in. getBridelinTables
      // keeps the same order after filtering by version.
      m_bridelinTables = new SqlTable[]
      {
          BRIDELIN_VERSION.getInstance(),
          IDG_USERS.getInstance(),
          IDG_SESSIONS.getInstance(),
          IDG_ADDRESS_BOOK_ENTRIES.getInstance(),
          IDG_GROUP_MEMBERS.getInstance(),
          IDG_GLOBAL_GROUPS.getInstance(),
          XY_FILE_SYSTEMS.getInstance(),
          XY_ROOT_DIRECTORIES.getInstance(),
          XY_VIRTUAL_SERVERS.getInstance(),
          XY_NETWORK_ADDRESS_ALIASES.getInstance(),
          XY_SERVER_GROUPS.getInstance(),
          XY_SERVER_GROUP_PARAMETERS.getInstance(),
          XY_TIMEZONES.getInstance(),
          XY_RUNNING_SERVERS.getInstance(),
          XY_LANGUAGES.getInstance(),
          XY_SEQUENCES.getInstance(),
          XY_NAMESPACES.getInstance(),
          XY_PROPERTY_DEFINITIONS.getInstance(),
          XY_NONCES.getInstance(),
          XY_STORAGE_LOCATIONS.getInstance(),
          BRIDELIN_DUAL.getInstance(),
          XY_MANAGER.getInstance(),
          XY_NOTIFICATIONS.getInstance(),
          XY_LDAP_DOMAINS.getInstance(),
          XY_LDAP_SERVERS.getInstance(),
          XY_ACL_CFG.getInstance(),
          XY_DIR_CFG.getInstance(),
          XY_SMB_SHARES.getInstance(),
          XY_USER_TEMPLATE.getInstance(),
          XY_PRIVATE_GROUPS.getInstance(),
          XY_FILE_PROPERTIES.getInstance(),
          XY_PROPERTY_NAMESPACES.getInstance(),
          XY_FILE_INDEXED_PROPS.getInstance()
      };
  }

  /** The BridelinTable tables managed by this instance. */
  protected SqlTable[] m_bridelinTables = null;

  /** The hashtable of table row (DML) insert statements. */
  protected Hashtable m_insertBridelinRows;

  /** The hashtable of the drop statements for custom Bridelin tables that are vendor-specific. */
  protected Hashtable m_dropBridelinTables;

  /** The hashtable of the create statements for custom Bridelin tables. */
  protected Hashtable m_createBridelinTables;

  /** The hashtable of the create statements for indexes. */
  protected Hashtable m_createBridelinIndexes;

  /** The hashtable of FK constraints between the Bridelin tables. */
  protected Hashtable m_createBridelinConstraints;

  /** The hashtable of the drop statements for the Bridelin package headers. */
  protected Hashtable m_dropBridelinPackageHeaders;

  /** The hashtable of the drop statements for the Bridelin package bodies. */
  protected Hashtable m_dropBridelinPackageBodies;

  /** The hashtable of the create statements for the Bridelin package headers. */
  protected Hashtable m_createBridelinPackageHeaders;

  /** The hashtable of the create statements for the Bridelin package bodies. */
  protected Hashtable m_createBridelinPackageBodies;

  /** The hashtable of the drop statements for tables from older versions that no longer exist. */
  protected Hashtable m_dropBridelinOld;

  /** The database information associated with the tables in this object. */
  private GlobalSchemaInfo m_dbInfo;

  /**
   * Registers an insert statement for a parameter of the 'default' server group.
   *
   * @param p_paramName
   * @param p_value
   */
  private void addParameter (String p_paramName, String p_value)
  {
    // The key is "XY_SERVER_GROUP_PARAMETERS/" plus the name. For example, name "A" and value "10"
    // give VALUES ('default', 'A', 'Y', '10'). Every seeded parameter is overrideable.
    m_insertBridelinRows.put (new StringBuffer().append ("XY_SERVER_GROUP_PARAMETERS/").append (p_paramName).toString(),
                            new StringBuffer()
                            .append ("INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, OVERRIDEABLE, VALUE) VALUES ('default', '")
                            .append (p_paramName)
                            .append ("', 'Y', '")
                            .append (p_value)
                            .append ("')")
                            .toString());
  }
}
