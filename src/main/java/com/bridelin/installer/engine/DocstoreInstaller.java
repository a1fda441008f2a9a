/*
 * Installs a document-store schema and registers it in a global schema, with PostgreSQL SQL and
 * plpgsql functions as the defaults. The constructor keeps the database info and builds the list
 * of registered SqlTables. The public install refuses a schema already in use unless forced, in
 * which case it empties it with dropAll first. It then runs a fixed sequence: a hook, creation of
 * the registered tables, SQL held in Hashtables keyed by object name (tables, indexes, seed rows,
 * function headers, function bodies), a second hook, version stamping and docstore registration.
 * The same Hashtables drive dropAll, addConstraints, dropConstraints and dropOld.
 */
package com.bridelin.installer.engine;

import com.bridelin.Version;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.DocstoreInfoInternal;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.application.InstallerException;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.storageServer.api.installer.AlreadyInstalledException;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XYF_BANDWIDTH_USAGE;
import com.bridelin.storageServer.tables.XYF_BLOBS;
import com.bridelin.storageServer.tables.XYF_BLOB_STORAGE;
import com.bridelin.storageServer.tables.XYF_CACHED_PRINCIPALS;
import com.bridelin.storageServer.tables.XYF_COMMENTS;
import com.bridelin.storageServer.tables.XYF_DELETE_HISTORY;
import com.bridelin.storageServer.tables.XYF_ENTRY_ACLS;
import com.bridelin.storageServer.tables.XYF_FILES;
import com.bridelin.storageServer.tables.XYF_FILE_INDEXED_PROPS;
import com.bridelin.storageServer.tables.XYF_FILE_LOCKS;
import com.bridelin.storageServer.tables.XYF_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_FILE_VERSIONS;
import com.bridelin.storageServer.tables.XYF_LOCKS;
import com.bridelin.storageServer.tables.XYF_LOGS;
import com.bridelin.storageServer.tables.XYF_PRINCIPAL_LOOKUPS;
import com.bridelin.storageServer.tables.XYF_PROPERTY_NAMESPACES;
import com.bridelin.storageServer.tables.XYF_SIZE_OFFSET;
import com.bridelin.storageServer.tables.XYF_SIZE_OFFSET_COMMITTED;
import com.bridelin.storageServer.tables.XYF_SUBSCRIPTIONS;
import com.bridelin.storageServer.tables.XYF_TICKETS;
import com.bridelin.storageServer.tables.XYF_URLS;
import com.bridelin.storageServer.tables.BRIDELIN_DUAL;
import com.bridelin.storageServer.tables.BRIDELIN_VERSION;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Subclasses supply database-specific content by overriding getDatabaseSpecificTables, the two
 * install hooks, getDatabaseType and createFilesHashtables, which fills the Hashtables every
 * install and drop step reads.
 */
public abstract class DocstoreInstaller extends Installer
	{

	
	// CONSTRUCTOR
	
	public DocstoreInstaller(DocstoreInfoInternal p_dbInfo, ProgressAnnouncer p_announcer) 
		{
		super(p_announcer);				

		m_dbInfo=p_dbInfo;
		// registerDocStoreTables runs during construction, so a subclass override of
		// getDatabaseSpecificTables executes before that subclass's own field initializers have
		// run; it must return its tables without relying on instance fields.
		registerDocStoreTables();
		}
	
	
	
	// PUBLIC METHODS
	
	public void install(boolean p_force) throws BridelinException
		{
		// The info is cast to DatabaseInfoImpl here and throughout the class, so any other
		// DocstoreInfoInternal implementation fails with ClassCastException.
		Connection l_connection;
		l_connection = ((DatabaseInfoImpl)m_dbInfo).getConnection();
		// With force, a schema in use is emptied through dropAll before anything is created;
		// without force, nothing is touched and AlreadyInstalledException is thrown.
		if (m_dbInfo.isSchemaInUse())
			{
			if (p_force==false)
				throw new AlreadyInstalledException("DocstoreInstaller:56", "This database schema is already in use and the installer will not overwrite it without being forced.");
			else
				dropAll(l_connection);
			}
		// Validation comes after the optional drop, so a forced install validates the emptied
		// schema rather than the old one.
		m_dbInfo.validateReadyToInstall();

		Connection l_globalSchemaConnection;

		// The global schema gets its own connection; the docstore id sequence and the file-system
		// registration live there and are committed separately at the end.
		l_globalSchemaConnection = ((DatabaseInfoImpl)m_dbInfo.getGlobalSchemaInfo()).getConnection();

		install(l_connection, l_globalSchemaConnection);
		}


	/**
	 * Each getter returns the live Hashtable, not a copy, so a caller that changes it changes what
	 * later install or drop steps execute. Values are SQL strings keyed by object name.
	 */
	public Hashtable getDropFilesTables()
		{
		return m_dropFilesTables;
		}

	public Hashtable getCreateFilesTables()
		{
		return m_createFilesTables;
		}
	
	public Hashtable getCreateFilesIndexes() 
		{ 
		return m_createFilesIndexes; 
		}

	public Hashtable getCreateFilesUniqueIndexes()
		{
		return m_createFilesUniqueIndexes;
		}
	
	public Hashtable getDropFilesUniqueIndexes()
		{
		return m_dropFilesUniqueIndexes;
		}

	public Hashtable getCreateFilesPrimaryConstraints()
		{
		return m_createFilesPrimaryConstraints;
		}
	
	public Hashtable getCreateFilesReferenceConstraints()
		{
		return m_createFilesReferenceConstraints;
		}

	public Hashtable getDropFilesPrimaryConstraints()
		{
		return m_dropFilesPrimaryConstraints;
		}

	public Hashtable getDropFilesReferenceConstraints()
		{
		return m_dropFilesReferenceConstraints;
		}
		
	public Hashtable getDropFilesPackageHeaders() 
		{ 
		return m_dropFilesPackageHeaders; 
		}
	
	public Hashtable getDropFilesPackageBodies() 
		{ 
		return m_dropFilesPackageBodies; 
		}

	public Hashtable getCreateFilesPackageHeaders() 
		{ 
		return m_createFilesPackageHeaders; 
		}

	public Hashtable getCreateFilesPackageBodies() 
		{ 
		return m_createFilesPackageBodies;
		}
	
	public Hashtable getInsertFilesRows()
		{
		return m_insertFilesRows;
		}
	
	public Hashtable getDropFilesOld()
		{
		return m_dropFilesOld;
		}

	public void dropOld(Connection p_dbcon) throws InstallModelException
		{
		// Uses the same Hashtable that dropAll also processes and that isTableInDropOldList looks
		// up by key.
		executeDropHashtable("DROPPING_OLD_OBJECTS", "DROP_OBJECT", "OBJECT_NOT_EXIST", getDropFilesOld(), p_dbcon);
		}


	public void addConstraints(Connection p_conn) throws InstallModelException
		{
		// Unique indexes go first because, as their field comment says, they would otherwise
		// collide with the constraints created next; primary constraints are created before
		// reference constraints, which can refer to them.
		executeDropHashtable("DELETING_INDEXES_INTERFERE_CONSTRAINTS", "DROP_INDEX", "INDEX_NOT_EXIST", getDropFilesUniqueIndexes(), p_conn);
		executeGenericHashtable("CREATING_PRIMARY_CONSTRAINTS", "CREATE_PRIMARY_CONSTRAINT", getCreateFilesPrimaryConstraints(), p_conn);
		executeGenericHashtable("CREATING_REFERENCE_CONSTRAINTS", "CREATE_REFERENCE_CONSTRAINT", getCreateFilesReferenceConstraints(), p_conn);
		}
	
	public void dropConstraints(Connection p_conn) throws InstallModelException
		{
		// Reverse of addConstraints: reference constraints are dropped before the primary
		// constraints they may point at, and only then are the unique indexes recreated on their
		// own.
		executeDropHashtable("DROPPING_REFERENCE_CONSTRAINTS", "DROP_CONSTRAINT", "CONSTRAINT_NOT_EXIST", getDropFilesReferenceConstraints(), p_conn);
		executeDropHashtable("DROPPING_PRIMARY_CONSTRAINTS", "DROP_CONSTRAINT", "CONSTRAINT_NOT_EXIST", getDropFilesPrimaryConstraints(), p_conn);
		executeGenericHashtable("CREATING_UNIQUE_INDEXES", "CREATE_UNIQUE_INDEX", getCreateFilesUniqueIndexes(), p_conn);
		}

	public void fixCaselessPaths(Connection p_conn, boolean p_boolean) throws BridelinException
		{
		}
	
	
	
	// PRIVATE OR PROTECTED METHODS
	
	private void dropAll(Connection p_conn) throws BridelinException
		{
		TableHandler l_tableHandler;
						
		// The TableHandler turns each registered SqlTable into its drop statement in the last loop
		// of the overload below.
		l_tableHandler = ((DatabaseInfoImpl)m_dbInfo).getTableHandler();
	
		dropAll(p_conn, l_tableHandler);	
		}
	
		
	private void dropAll(Connection p_conn, TableHandler p_handler) throws InstallModelException
		{
		// Drop order is package bodies, package headers, database-specific table statements, old
		// objects, then registered tables. The Hashtables must already be filled, since size() is
		// called on each. Hashtable key enumeration has no defined order, so entries within one
		// table run in arbitrary order.
		Hashtable l_pkgBodies=getDropFilesPackageBodies();
		if (l_pkgBodies.size()>0)
			{
			m_announcer.announceShowMessage("DROPPING_STORED_FUNCTIONS", null);
			
			for(Enumeration l_e = l_pkgBodies.keys(); l_e.hasMoreElements() ;) 
				{ 
				String l_pkgName = (String) l_e.nextElement();
				m_announcer.announceStoredFunctionDropped(l_pkgName, null);

				try
					{
					// Committing first closes earlier work, so the rollback below undoes only this
					// statement. On PostgreSQL a failed statement leaves the transaction aborted
					// until rollback, so without it every later drop would fail as well.
					p_conn.commit();
					PreparedStatement l_stmt=p_conn.prepareStatement((String) l_pkgBodies.get(l_pkgName)); 			
					try
						{
						l_stmt.execute();
						}
					finally
						{
						l_stmt.close();
						}
					p_conn.commit();
					}
				// the database info decides which drop errors are acceptable
				catch(SQLException l_sqe) 
					{
					if (!((DatabaseInfoImpl)m_dbInfo).isSQLExceptionOKDuringDropPkgBodies(l_sqe))
						{
						throw new InstallModelException("DocstoreInstaller:222", l_sqe);
						} 
					else
						{
						try
							{
							// An accepted error is rolled back and the loop moves to the next
							// package; an error the info does not accept stops the whole drop with
							// InstallModelException.
							p_conn.rollback();
							}
						catch(SQLException l_sqe2)
							{
							throw new InstallModelException("DocstoreInstaller:230", l_sqe2);
							}
						}
					}
				}
			}
		Hashtable l_pkgHeaders=getDropFilesPackageHeaders();
		if(l_pkgHeaders.size()>0)
			{
			m_announcer.announceShowMessage("DROPPING_STORED_FUNCTION_HEADERS", null);
			
			for(Enumeration l_e = l_pkgHeaders.keys(); l_e.hasMoreElements() ;)	
				{
				String l_pkgName = (String) l_e.nextElement();
				m_announcer.announceStoredFunctionHeaderDropped(l_pkgName, null);

				try
					{

					p_conn.commit();
					PreparedStatement l_stmt=p_conn.prepareStatement((String) l_pkgHeaders.get (l_pkgName));
					try
						{
						l_stmt.execute();
						}
					finally
						{
						l_stmt.close();
						}
					p_conn.commit();
					}
				catch(SQLException l_sqe)
					{
					// Headers have their own acceptance test, separate from the one used for
					// bodies and tables.
					if (!((DatabaseInfoImpl)m_dbInfo).isSQLExceptionOKDuringDropPkgHeaders(l_sqe))
						{
						throw new InstallModelException("DocstoreInstaller:253", l_sqe);
						}
					else
						{
						try
							{
							p_conn.rollback();
							}
						catch(SQLException l_sqe2)
							{
							throw new InstallModelException("DocstoreInstaller:260", l_sqe2);
							}
						}
					}
				}
			}
		Hashtable  l_dbSpecificTables = getDropFilesTables();
		// Unlike the two loops above, this loop shows no heading message and announces nothing per
		// entry.
		if(l_dbSpecificTables.size()>0)
			{
			for(Enumeration l_e = l_dbSpecificTables.keys(); l_e.hasMoreElements() ;) 
				{
				String l_tableName = (String) l_e.nextElement();
				try
					{

					p_conn.commit();
					PreparedStatement l_stmt=p_conn.prepareStatement((String) l_dbSpecificTables.get (l_tableName)); 
					try
						{
						l_stmt.execute();
						}
					finally
						{
						l_stmt.close();
						}
					p_conn.commit();
					}
				catch(SQLException l_sqe) 
					{
					if (!((DatabaseInfoImpl)m_dbInfo).isSQLExceptionOKDuringDropTables(l_sqe)) // special allowance for things like table does not exist
						throw new InstallModelException("DocstoreInstaller:283", l_sqe);
					else
						{
						try
							{
							p_conn.rollback(); // roll back the bad something and process the next step
							}
						catch(SQLException l_sqe2)
							{
							throw new InstallModelException("DocstoreInstaller:291", l_sqe2);
							}
						}
					}
				}
			}
		// The old-object statements are passed to the superclass executor here, after the
		// database-specific tables and before the registered ones.
		executeDropHashtable("DROPPING_TABLES", "DROP_TABLE", null, getDropFilesOld(), p_conn);

		// Only tables that exist in the current Version are dropped, as filtered by
		// getFilesTables, and their SQL comes from the TableHandler rather than from a Hashtable.
		SqlTable[] l_tables = getFilesTables();
		
		if (l_tables.length>0)
			{
			for(int i=0; i<l_tables.length; i++)
				{
				String l_tableName = l_tables[i].getName();
				m_announcer.announceTableDropped(l_tableName, null);
				try
					{
					p_conn.commit();

					String l_dropSql = p_handler.getDropStatement(l_tables[i]);

					PreparedStatement l_stmt=p_conn.prepareStatement(l_dropSql);
					try
						{
						l_stmt.execute();
						}
					finally
						{
						l_stmt.close();
						}
					p_conn.commit();
					}
				catch(SQLException l_sqe) 
					{
					// The same per-statement commit, accept-or-fail and rollback pattern as the
					// loops above applies to each registered table.
					if (!((DatabaseInfoImpl)m_dbInfo).isSQLExceptionOKDuringDropTables(l_sqe)) // special allowance for things like table does not exist
						throw new InstallModelException("DocstoreInstaller:313", l_sqe);
					else
						{
						try
							{
							p_conn.rollback(); // roll back the bad something and process the next step
							}
						catch(SQLException l_sqe2)
							{
							throw new InstallModelException("DocstoreInstaller:321", l_sqe2);
							}
						}
					}

				}
			}
		}
	
	private void install(Connection p_conn, Connection p_bridelinConn) throws BridelinException
		{

		// This hook runs before any object is created and receives both connections; the default
		// does nothing.
		preDocstoreInstallStep(p_conn, p_bridelinConn); // AN EXTENSION POINT

		TableHandler l_tableHandler;

		l_tableHandler = ((DatabaseInfoImpl)m_dbInfo).getTableHandler();
		// Registered SqlTables for the current version are created first. The Hashtable steps
		// follow in order: extra tables, indexes, seed rows, function headers, then bodies. Seed
		// rows therefore land in already-indexed tables, and headers always precede the bodies.
		createTablesAndIndexes(getFilesTables(), l_tableHandler, p_conn);
		
		
		executeTableHashtable("CREATE_TABLE", getCreateFilesTables(), p_conn);
		executeGenericHashtable("CREATING_INDEXES", "CREATE_INDEX", getCreateFilesIndexes(), p_conn);
		executeRowHashtable("INSERTING_DATA", "INSERT_ROW", getInsertFilesRows(), p_conn);
		executeGenericHashtable("CREATING_FUNCTION_HEADERS", "CREATE_HEADER", getCreateFilesPackageHeaders(), p_conn);
		executeGenericHashtable("CREATING_STORED_FUNCTIONS", "CREATE_STORED_FUNCTION", getCreateFilesPackageBodies(), p_conn);

		// This hook runs once every object exists but before the version stamp and the docstore
		// registration.
		postDocstoreInstallStep(p_conn, p_bridelinConn); // AN EXTENSION POINT

		m_announcer.announceShowMessage("UPDATING_VERSION_INFO", null);
		try
			{
			// Stamps the docstore with the running Version's three numbers and commits. An SQL
			// error here becomes an InstallerException that carries only the message text.
			VersionChanger.setCurrentVersion(Version.getV1(), Version.getV2(), Version.getV3(), p_conn);
			p_conn.commit();		
			}
		catch(SQLException l_sqe) 
			{
			throw new InstallerException("DocstoreInstaller:203", "ERROR_UPDATING_VERSION_INFO", l_sqe.getMessage());
			}
		

		// obtain the docstore id and register the docstore in the global schema
		
		int l_nextDocstoreId = getNextDocstoreID(p_bridelinConn);
		// The id comes from the global schema's sequence row and is stored as a string in the
		// docstore info, where the name default and the registration below read it.
		String l_docstoreId = Integer.toString(l_nextDocstoreId);

		m_dbInfo.getDocstoreId().setValue(l_docstoreId);
		
		try
			{
			// The value is read only to test presence. NoValueException means no name was given,
			// and the id string becomes the name, so docstore id 8 with no name is registered as
			// "8".
			m_dbInfo.getDocstoreName().getValue();
			} 
		catch(NoValueException l_nve)
			{
			m_dbInfo.getDocstoreName().setValue(m_dbInfo.getDocstoreId().getValue());
			}
		m_announcer.announceRowFilledIn("XY_FILE_SYSTEMS", 	m_dbInfo.getDocstoreId().getValue(), null);
		
		((GlobalSchemaInstaller)((DatabaseInfoImpl)m_dbInfo.getGlobalSchemaInfo()).getInstaller()).insertFileSystem(	m_dbInfo.getDocstoreId().getValue(), 
																														m_dbInfo.getDocstoreName().getValue(), 
																														m_dbInfo.getUsername().getValue(), 
																														((DatabaseInfoImpl)m_dbInfo).getPassword().getValue(), 
																														m_dbInfo.getJDBCURL(), getDatabaseType(), 
																														p_bridelinConn);
		try
			{
			// The docstore connection commits before the global one, so if the second commit
			// fails, the docstore side is already committed.
			p_conn.commit();
			p_bridelinConn.commit();
			}
		catch(SQLException l_sqe)
			{
			throw new InstallerException("PostgresDocstoreInfo:133", "ERROR_COMMITTING_DURING_DOCSTORE_CREATION", l_sqe.getMessage());
			}

		// Runs last, after both commits.
		m_dbInfo.analyzeDatabase();

		}


	private int getNextDocstoreID(Connection p_dbcon) throws InstallerException
		{	
		try
			{
			PreparedStatement l_stmt = null;
			ResultSet l_rset = null;
			 	
			try
				{
				// The row is incremented and then read, so the returned value is the
				// post-increment one: a row holding 7 becomes 8 and 8 is returned. Both statements
				// share this connection's transaction, which commits only after the read.
				l_stmt = p_dbcon.prepareStatement("UPDATE XY_SEQUENCES SET NEXT_VALUE = NEXT_VALUE + 1 WHERE SEQUENCE_NAME = 'xy_file_systems' ");
				l_stmt.executeUpdate();
				l_stmt.close();
				// Nulling after close keeps the finally block from closing the first statement a
				// second time.
				l_stmt = null;
				
				l_stmt = p_dbcon.prepareStatement("SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_file_systems' ");
				l_rset = l_stmt.executeQuery();
				// With no matching row, the update changes nothing and the select is empty. The
				// resulting InstallerException is not an SQLException, so it passes the outer
				// catch unchanged.
				if (l_rset.next()!=true)
					throw new InstallerException("PostgresDocstoreInfo:294", "XY_FILE_SYSTEM_SEQUENCE_NOT_FOUND", "");

				int l_nextValue = l_rset.getInt(1);
				
				p_dbcon.commit();
				
				return(l_nextValue);					
				}
			finally
				{
				if (l_rset!=null) l_rset.close();
				if (l_stmt!=null) l_stmt.close();
				}
			}
		catch(SQLException l_sqe)
			{
			// Any other SQL failure is wrapped with an empty message key and the exception's text.
			throw new InstallerException("DocstoreInstaller:308", "", l_sqe.toString());
			}
		}
	

	/**
	 * The default pre-install and post-install hooks are empty.
	 */
	public void preDocstoreInstallStep(Connection p_filesDBCon, Connection p_bridelinDBCon) throws BridelinException
		{
		} 

	public void postDocstoreInstallStep(Connection p_filesDBCon, Connection p_bridelinDBCon) throws BridelinException
		{
		}
	
	public SqlTable[] getDatabaseSpecificTables()
		{
		// Appended after the common tables in m_filesTables, so a subclass override changes which
		// tables are created and dropped.
		SqlTable[] rval = {XYF_BLOB_STORAGE.getInstance()};
		return rval;
		}

	public SqlTable[] getFilesTables()
		{
		
		return getFilesTables(Version.getV1(), Version.getV2(), Version.getV3());
		}
	
	public SqlTable[] getFilesTables(int v1, int v2, int v3)
		{
		SqlTable l_table = null;
		
		// Keeps the order of m_filesTables and includes a table only if its version descriptor
		// says it exists in v1.v2.v3. If nothing matches, a zero-length array comes back, and the
		// drop loop in dropAll then skips it.
		List l_tableList = Arrays.asList(m_filesTables);
		Vector l_versionTables = new Vector();
		
		ListIterator l_itr = l_tableList.listIterator();
		while(l_itr.hasNext())
			{
			l_table = (SqlTable)l_itr.next();
			if(l_table.getVersion().existsInVersion(v1, v2, v3))
				{
				l_versionTables.add(l_table);
				}
			}
		
		SqlTable[] l_return = new SqlTable[l_versionTables.size()];
		l_return = (SqlTable[])l_versionTables.toArray(l_return);
		return l_return;
		
		}
		
	public String getDatabaseType()
		{
		// Passed to insertFileSystem as the database type recorded in the global schema.
		return "postgresql";
		}

	public boolean isTableInDropOldList(String l_truncatedTableName)
		{
		// Matches on the Hashtable key, not on the object inside the statement; for the two
		// sequence entries these differ, e.g. key V330_PRINCIPAL_SEQ drops PATHIDSEQ.
		return (getDropFilesOld().get(l_truncatedTableName)!=null);
		}

	protected void createFilesHashtables()
		{
		// Every SQL Hashtable is allocated fresh, discarding earlier content, before the entries
		// below are added. The constructor does not call this method, so it has to run before
		// dropAll or install read the tables.
		m_createFilesReferenceConstraints = new Hashtable();
		m_createFilesPrimaryConstraints = new Hashtable();
		m_dropFilesPrimaryConstraints = new Hashtable();
		m_dropFilesReferenceConstraints = new Hashtable();
		
		
		m_dropFilesTables = new Hashtable();
		m_createFilesTables = new Hashtable();
		m_createFilesIndexes = new Hashtable();
		m_createFilesUniqueIndexes = new Hashtable();
		m_dropFilesUniqueIndexes = new Hashtable();

		m_dropFilesPackageHeaders = new Hashtable();
		m_dropFilesPackageBodies = new Hashtable();
		
		m_createFilesPackageHeaders = new Hashtable();
		m_createFilesPackageBodies = new Hashtable();
		
		m_insertFilesRows = new Hashtable();
		m_dropFilesOld = new Hashtable();

		// A trigger stands in for a foreign key here. A VERSION_NUMBER of -1 skips the check, and
		// any other value needs exactly one XYF_FILE_VERSIONS row of that file and version or the
		// insert or update is rejected. Quotes inside the function body are doubled because the
		// body is itself a quoted string.
		m_createFilesReferenceConstraints.put("XYF_FILE_PROPERTIES_FK3", 
			"CREATE FUNCTION XYF_FILE_PROPERTIES_TRIGGER() "+
			"RETURNS TRIGGER "+
			"AS '"+
			" DECLARE"+
			"  V_NUMVERSIONS INTEGER;"+
			" BEGIN"+
			"  IF NEW.VERSION_NUMBER != -1 THEN"+
			"    SELECT COUNT(*)"+
			"    INTO V_NUMVERSIONS"+
			"    FROM XYF_FILE_VERSIONS"+
			"    WHERE FILE_ID = NEW.FILE_ID AND VERSION = NEW.VERSION_NUMBER;"+
			"    IF V_NUMVERSIONS !=1 THEN"+
			"      RAISE EXCEPTION ''Invalid Version in Property Insert'';"+
			"    END IF;"+
			"  END IF;"+
			"  RETURN NEW;"+
			" END; "+
			"' LANGUAGE 'plpgsql'; "+
			"CREATE TRIGGER XYF_FILE_PROPERTIES_FK3 BEFORE INSERT OR UPDATE ON XYF_FILE_PROPERTIES "+
			"FOR EACH ROW EXECUTE PROCEDURE XYF_FILE_PROPERTIES_TRIGGER(); ");
			
		// The trigger is dropped before its function in one statement string, since the trigger
		// depends on the function.
		m_dropFilesReferenceConstraints.put("XYF_FILE_PROPERTIES_FK3",
			"DROP TRIGGER XYF_FILE_PROPERTIES_FK3 ON XYF_FILE_PROPERTIES; " +
			"DROP FUNCTION XYF_FILE_PROPERTIES_TRIGGER(); ");
		
		// PostgreSQL identifies a function by name plus argument types, so the drop repeats the
		// full fifteen-argument signature of the create below.
		m_dropFilesPackageBodies.put("XYF_BLOB_WRITE", 
			"DROP FUNCTION XYF_BLOB_WRITE(INTEGER, INTEGER, BYTEA, INTEGER, BYTEA,"+
			"                                       INTEGER, BYTEA, INTEGER, BYTEA,"+
			"                                       INTEGER, BYTEA, INTEGER, BYTEA,"+
			"                                       INTEGER, BYTEA)");
		
		// $1 is the blob id, and the other fourteen arguments form seven (LAST_BYTE, DATA) pairs;
		// a pair whose LAST_BYTE is -1 is skipped, so one call stores one to seven chunks. For
		// example, (10, 4095, a, 8191, b, -1, ...) inserts rows (10,4095,a) and (10,8191,b) and
		// returns 10.
		m_createFilesPackageBodies.put("XYF_BLOB_WRITE", 
			"CREATE FUNCTION XYF_BLOB_WRITE (INTEGER, INTEGER, BYTEA, INTEGER, BYTEA,"+
			"                                          INTEGER, BYTEA, INTEGER, BYTEA,"+
			"                                          INTEGER, BYTEA, INTEGER, BYTEA,"+
			"                                          INTEGER, BYTEA) RETURNS INTEGER"+
			" AS '"+
			" BEGIN"+
			"   IF $2 != -1 THEN"+
			"     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $2, $3);"+
			"   END IF;"+
			"   IF $4 != -1 THEN"+
			"     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $4, $5);"+
			"   END IF;"+
			"   IF $6 != -1 THEN"+
			"     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $6, $7);"+
			"   END IF;"+
			"   IF $8 != -1 THEN"+
			"     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $8, $9);"+
			"   END IF;"+
			"   IF $10 != -1 THEN"+
			"     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $10, $11);"+
			"   END IF;"+
			"   IF $12 != -1 THEN"+
			"     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $12, $13);"+
			"   END IF;"+
			"   IF $14 != -1 THEN"+
			"     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $14, $15);"+
			"   END IF;"+
			" RETURN $1;"+
			" END;' LANGUAGE 'plpgsql' ");
		
		
		m_dropFilesPackageBodies.put("XYF_PERMISSIONS", 
			"DROP FUNCTION XYF_PERMISSIONS(INTEGER, INTEGER)");

		// For file $1 and principal $2, the result starts with eight flag values. Each is the
		// maximum over ACL rows whose principal is one of $2's alternate ids in
		// XYF_CACHED_PRINCIPALS, defaulting to N. The maximum digest or 00 follows. Each ACL row
		// of the file then adds # with its principal id and eight flags, and > closes the text, so
		// a file with no ACL rows gives NNNNNNNN00>.
		m_createFilesPackageBodies.put("XYF_PERMISSIONS", 
			"CREATE FUNCTION XYF_PERMISSIONS (INTEGER, INTEGER) RETURNS TEXT "+
			"AS '"+
			" DECLARE"+
			"   L_OUT TEXT;"+
			"   L_OUTROW RECORD;"+
			" BEGIN"+
			"      SELECT COALESCE(MAX(READ_FLAG),''N''::TEXT) ||"+
			"      COALESCE(MAX(WRITE_FLAG),''N''::TEXT) ||"+
			"      COALESCE(MAX(DELETE_FLAG), ''N''::TEXT) ||"+
			"      COALESCE(MAX(PERMISSION_FLAG), ''N''::TEXT) ||"+
			"      COALESCE(MAX(CHILD_INHERIT_READ_FLAG),''N''::TEXT) ||"+
			"      COALESCE(MAX(CHILD_INHERIT_WRITE_FLAG),''N''::TEXT) ||"+
			"      COALESCE(MAX(CHILD_INHERIT_DELETE_FLAG), ''N''::TEXT) ||"+
			"      COALESCE(MAX(CHILD_INHERIT_PERMISSION_FLAG), ''N''::TEXT) ||"+
			"      COALESCE(MAX(DIGEST), ''00''::TEXT) INTO L_OUT"+
			"      FROM XYF_ENTRY_ACLS XEA, XYF_CACHED_PRINCIPALS XCP"+
			"      WHERE XEA.PRINCIPAL_ID = XCP.ALT_PRINCIPAL_ID"+
			"      AND XEA.FILE_ID = $1"+
			"      AND XCP.PRINCIPAL_ID = $2;"+
			"      FOR L_OUTROW IN SELECT PRINCIPAL_ID, READ_FLAG, WRITE_FLAG,"+ 
			"        DELETE_FLAG, PERMISSION_FLAG, CHILD_INHERIT_READ_FLAG,"+
			"        CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG,"+ 
			"        CHILD_INHERIT_PERMISSION_FLAG FROM XYF_ENTRY_ACLS"+
			"       WHERE FILE_ID = $1 LOOP"+
			"       L_OUT := L_OUT || ''#''::TEXT;"+
			"        L_OUT := L_OUT || L_OUTROW.PRINCIPAL_ID;"+
			"        L_OUT := L_OUT || L_OUTROW.READ_FLAG;"+
			"        L_OUT := L_OUT || L_OUTROW.WRITE_FLAG;"+
			"        L_OUT := L_OUT || L_OUTROW.DELETE_FLAG;"+
			"        L_OUT := L_OUT || L_OUTROW.PERMISSION_FLAG;"+
			"        L_OUT := L_OUT || L_OUTROW.CHILD_INHERIT_READ_FLAG;"+
			"        L_OUT := L_OUT || L_OUTROW.CHILD_INHERIT_WRITE_FLAG;"+
			"        L_OUT := L_OUT || L_OUTROW.CHILD_INHERIT_DELETE_FLAG;"+
			"        L_OUT := L_OUT || L_OUTROW.CHILD_INHERIT_PERMISSION_FLAG;"+
			"      END LOOP;"+
			"        L_OUT := L_OUT || ''>''::TEXT;"+
			"      RETURN L_OUT;"+
			" END;' LANGUAGE 'plpgsql' ");


		// Principal 1 is cached as its own alternate, so the XYF_PERMISSIONS join finds ACL rows
		// granted directly to principal 1.
		m_insertFilesRows.put("XYF_CACHED_PRINCIPALS/ALL_PRINCIPALS",
			"INSERT INTO XYF_CACHED_PRINCIPALS (PRINCIPAL_ID, ALT_PRINCIPAL_ID, DIGEST) VALUES (1, 1, NULL)");

		// BRIDELIN_DUAL gets exactly one row.
		m_insertFilesRows.put("BRIDELIN_DUAL","INSERT INTO BRIDELIN_DUAL VALUES ('X')");
		// The five built-in principals are seeded with fixed internal ids 1 to 5.
		m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_1",
			"INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (1, 'ALL_PRINCIPALS@PUBLIC') ");
		m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_2",
			"INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (2, 'NOBODY@PUBLIC') ");
		m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_3",
			"INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (3, 'AUTHENTICATED@PUBLIC') ");
		m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_4",
			"INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (4, 'OWNER@PUBLIC') ");
		m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_5",
			"INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (5, 'NO_USER@PUBLIC') ");

		// One usage row for the root directory is seeded with zero byte counters, and both start
		// times are set at install time.
		m_insertFilesRows.put("XYF_BANDWIDTH_USAGE_1",
			"INSERT INTO XYF_BANDWIDTH_USAGE (DIRECTORY, DIRECTORY_VIRTUAL_SERVER, "+
			"  PERIOD_START,  BYTES_THIS_PERIOD, "+ 
			"  TOTAL_START, BYTES_TOTAL, "+ 
			"  BANDWIDTH_QUOTA, BANDWIDTH_ID) VALUES "+
			" ('/', 0, CURRENT_TIMESTAMP, 0, CURRENT_TIMESTAMP, 0, -1, 0)");
		
		// Each entry drops one table or sequence left from an earlier upgrade step; these run
		// through dropOld and dropAll.
		m_dropFilesOld.put("V2_UPGRADE_RESTART", "DROP TABLE V2_UPGRADE_RESTART");
		m_dropFilesOld.put("V2_XYF_BANDWIDTH_USAGE", "DROP TABLE V2_XYF_BANDWIDTH_USAGE");
		m_dropFilesOld.put("V2_XYF_DELETE_HISTORY", "DROP TABLE V2_XYF_DELETE_HISTORY");
		m_dropFilesOld.put("V2_XYF_ENTRY_ACLS", "DROP TABLE V2_XYF_ENTRY_ACLS");
		m_dropFilesOld.put("V2_XYF_FILE_PROPERTIES", "DROP TABLE V2_XYF_FILE_PROPERTIES");
		m_dropFilesOld.put("V2_XYF_FILE_VERSIONS", "DROP TABLE V2_XYF_FILE_VERSIONS");
		m_dropFilesOld.put("V2_XYF_FILES", "DROP TABLE V2_XYF_FILES");
		m_dropFilesOld.put("V2_XYF_FILE_LOCKS", "DROP TABLE V2_XYF_FILE_LOCKS");
		m_dropFilesOld.put("V2_XYF_LOCKS", "DROP TABLE V2_XYF_LOCKS");
		m_dropFilesOld.put("V2_XYF_LOGS", "DROP TABLE V2_XYF_LOGS");
		m_dropFilesOld.put("V2_XYF_NAMESPACES", "DROP TABLE V2_XYF_NAMESPACES");
		m_dropFilesOld.put("V2_XYF_PROPERTY_NAMESPACES", "DROP TABLE V2_XYF_PROPERTY_NAMESPACES");

		m_dropFilesOld.put("V302_UPGRADE_RESTART", "DROP TABLE V302_UPGRADE_RESTART");
		m_dropFilesOld.put("V302_XYF_FILES", "DROP TABLE V302_XYF_FILES");
		m_dropFilesOld.put("V302_XYF_FILE_PROPERTIES", "DROP TABLE V302_XYF_FILE_PROPERTIES");
		m_dropFilesOld.put("V302_XYF_FILE_VERSIONS", "DROP TABLE V302_XYF_FILE_VERSIONS");
		m_dropFilesOld.put("V302_XYF_CACHED_PRINCIPALS", "DROP TABLE V302_XYF_CACHED_PRINCIPALS");
		m_dropFilesOld.put("V302_XYF_ENTRY_ACLS", "DROP TABLE V302_XYF_ENTRY_ACLS");
		m_dropFilesOld.put("V302_XYF_LOCKS", "DROP TABLE V302_XYF_LOCKS");
		m_dropFilesOld.put("V302_XYF_LOGS", "DROP TABLE V302_XYF_LOGS");
		m_dropFilesOld.put("V302_XYF_DELETE_HISTORY", "DROP TABLE V302_XYF_DELETE_HISTORY");
		m_dropFilesOld.put("V302_PRINCIPAL_SEQ", "DROP SEQUENCE PRINCIPALSEQ");
		m_dropFilesOld.put("V302_TEMP_LOOKUPS", "DROP TABLE V302_TEMP_LOOKUPS");

		m_dropFilesOld.put("V311_UPGRADE_RESTART", "DROP TABLE V311_UPGRADE_RESTART");
		m_dropFilesOld.put("V311_XYF_BLOBS", "DROP TABLE V311_XYF_BLOBS");
		m_dropFilesOld.put("V311_XYF_FILES", "DROP TABLE V311_XYF_FILES");
		m_dropFilesOld.put("V311_XYF_DELETE_HISTORY", "DROP TABLE V311_XYF_DELETE_HISTORY");

		m_dropFilesOld.put("V320_UPGRADE_RESTART", "DROP TABLE V320_UPGRADE_RESTART");

		m_dropFilesOld.put("V330_UPGRADE_RESTART","DROP TABLE V330_UPGRADE_RESTART");
		m_dropFilesOld.put("V330_PRINCIPAL_SEQ","DROP SEQUENCE PATHIDSEQ");
		
		m_dropFilesOld.put("V403_XYF_BLOBS","DROP TABLE V403_XYF_BLOBS");
		m_dropFilesOld.put("V422_XYF_BLOBS","DROP TABLE V422_XYF_BLOBS");
		
		m_dropFilesOld.put("V330_XYF_BLOBS","DROP TABLE V330_XYF_BLOBS");
		m_dropFilesOld.put("TEMP_XYF_BLOBS","DROP TABLE TEMP_XYF_BLOBS");
		m_dropFilesOld.put("V330_XYF_URLS","DROP TABLE V330_XYF_URLS");
		m_dropFilesOld.put("V330_XYF_FILES","DROP TABLE V330_XYF_FILES");
		m_dropFilesOld.put("V330_XYF_FILE_PROPERTIES","DROP TABLE V330_XYF_FILE_PROPERTIES");
		m_dropFilesOld.put("V330_XYF_PROPERTY_NAMESPACES","DROP TABLE V330_XYF_PROPERTY_NAMESPACES");
		
		m_dropFilesOld.put("V400_UPGRADE_RESTART","DROP TABLE V400_UPGRADE_RESTART");
		m_dropFilesOld.put("V400_XYF_BANDWIDTH_USAGE","DROP TABLE V400_XYF_BANDWIDTH_USAGE");
				m_dropFilesOld.put("V400_XYF_CACHED_PRINCIPALS","DROP TABLE V400_XYF_CACHED_PRINCIPALS");
		m_dropFilesOld.put("V400_XYF_COMMENTS","DROP TABLE V400_XYF_COMMENTS");
		m_dropFilesOld.put("V400_XYF_DELETE_HISTORY","DROP TABLE V400_XYF_DELETE_HISTORY");
		m_dropFilesOld.put("V400_XYF_FILE_LOCKS","DROP TABLE V400_XYF_FILE_LOCKS");
		m_dropFilesOld.put("V400_XYF_FILE_PROPERTIES","DROP TABLE V400_XYF_FILE_PROPERTIES");
		m_dropFilesOld.put("V400_XYF_LOCKS","DROP TABLE V400_XYF_LOCKS");
		m_dropFilesOld.put("V400_XYF_LOGS","DROP TABLE V400_XYF_LOGS");
				m_dropFilesOld.put("V400_XYF_NAMESPACES","DROP TABLE V400_XYF_NAMESPACES");
												m_dropFilesOld.put("V400_XYF_PRINCIPAL_LOOKUPS","DROP TABLE V400_XYF_PRINCIPAL_LOOKUPS");
								m_dropFilesOld.put("V400_XYF_PROPERTY_NAMESPACES","DROP TABLE V400_XYF_PROPERTY_NAMESPACES");
		m_dropFilesOld.put("V400_XYF_SIZE_OFFSET","DROP TABLE V400_XYF_SIZE_OFFSET");
		
		m_dropFilesOld.put("V400_XYF_SUBSCRIPTIONS","DROP TABLE V400_XYF_SUBSCRIPTIONS");
		m_dropFilesOld.put("V400_XYF_TICKETS","DROP TABLE V400_XYF_TICKETS");
		m_dropFilesOld.put("V400_BRIDELIN_DUAL","DROP TABLE V400_BRIDELIN_DUAL");
		m_dropFilesOld.put("V400_BRIDELIN_VERSION","DROP TABLE V400_BRIDELIN_VERSION");

		m_dropFilesOld.put("V410_XYF_BANDWIDTH_USAGE","DROP TABLE V410_XYF_BANDWIDTH_USAGE");
		m_dropFilesOld.put("410_XYF_NAMESPACES","DROP TABLE 410_XYF_NAMESPACES");
		m_dropFilesOld.put("V410_XYF_NAMESPACES","DROP TABLE V410_XYF_NAMESPACES");
		
		m_dropFilesOld.put("V410_XYF_FILE_INDEXED_PROPS", "DROP TABLE V410_XYF_FILE_INDEXED_PROPS");
		m_dropFilesOld.put("V410_XYF_FILE_PROPERTIES", "DROP TABLE V410_XYF_FILE_PROPERTIES");
		m_dropFilesOld.put("V410_XYF_PROPERTY_NAMESPACES", "DROP TABLE V410_XYF_PROPERTY_NAMESPACES");
		m_dropFilesOld.put("V410_UPGRADE_RESTART", "DROP TABLE V410_UPGRADE_RESTART");
		m_dropFilesOld.put("V410_2_XYF_FILE_INDEXED_PROPS", "DROP TABLE V410_2_XYF_FILE_INDEXED_PROPS");
		}
	
	protected void registerDocStoreTables()
		{
		// Common tables in the order in which dropAll drops them and install passes them to
		// createTablesAndIndexes; version filtering happens later in getFilesTables.
		SqlTable[] l_commonTables = {BRIDELIN_VERSION.getInstance(),	BRIDELIN_DUAL.getInstance(), XYF_FILES.getInstance(),	XYF_URLS.getInstance(), XYF_FILE_PROPERTIES.getInstance(), XYF_PROPERTY_NAMESPACES.getInstance(), XYF_FILE_INDEXED_PROPS.getInstance(), XYF_FILE_VERSIONS.getInstance(),	XYF_CACHED_PRINCIPALS.getInstance(),	XYF_PRINCIPAL_LOOKUPS.getInstance(), XYF_ENTRY_ACLS.getInstance(), XYF_LOCKS.getInstance(), XYF_FILE_LOCKS.getInstance(), XYF_LOGS.getInstance(), XYF_BANDWIDTH_USAGE.getInstance(), XYF_DELETE_HISTORY.getInstance(),XYF_BLOBS.getInstance(), XYF_TICKETS.getInstance(), XYF_COMMENTS.getInstance(),XYF_SIZE_OFFSET.getInstance(),	XYF_SIZE_OFFSET_COMMITTED.getInstance(), XYF_SUBSCRIPTIONS.getInstance() };

		SqlTable[] l_databaseSpecificTables = getDatabaseSpecificTables();
		m_filesTables = new SqlTable[l_commonTables.length + l_databaseSpecificTables.length];
		System.arraycopy(l_commonTables, 0, m_filesTables, 0, l_commonTables.length);
		System.arraycopy(l_databaseSpecificTables, 0, m_filesTables, l_commonTables.length, l_databaseSpecificTables.length);
		}

	
	

	// PROTECTED FIELDS
	
	protected SqlTable[] m_filesTables = null;
	/**
	 * Seed INSERT statements, run after indexes and before stored functions.
	 */
	protected Hashtable m_insertFilesRows;
	
	/**
	 * Database-specific table drops that dropAll runs before the old objects and the registered
	 * tables.
	 */
	protected Hashtable m_dropFilesTables;
	protected Hashtable m_createFilesTables;
	protected Hashtable m_createFilesIndexes;
	protected Hashtable m_createFilesUniqueIndexes; // by themselves
	protected Hashtable m_dropFilesUniqueIndexes; // to use before disabling constraints so they do not collide
	protected Hashtable m_createFilesPrimaryConstraints;
	protected Hashtable m_createFilesReferenceConstraints;
	protected Hashtable m_dropFilesPrimaryConstraints;
	protected Hashtable m_dropFilesReferenceConstraints;
	protected Hashtable m_dropFilesPackageHeaders;
	protected Hashtable m_dropFilesPackageBodies;
	
	protected Hashtable m_createFilesPackageHeaders;
	protected Hashtable m_createFilesPackageBodies;
	protected Hashtable m_dropFilesOld; // for things like v400 deletables
	
	/**
	 * Docstore connection details, identity and name; the install steps read from and write to it.
	 */
	protected DocstoreInfoInternal m_dbInfo;
	

	
	// STATIC CONSTANTS	
	
	private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/engine/DocstoreInstaller.java,v 1.24 2005/04/12 22:27:41 devuser Exp $");
	}
