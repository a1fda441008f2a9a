/*
 * Collects the state an installer builds up: the global schema, document stores, bundled and J2EE
 * server settings, licence, admin server settings and progress listeners. Database-specific info
 * objects are created by reflection in newInfo from a type code that indexes both DB_TYPES and
 * CLASS_PREFIXES, so the two arrays must stay in the same order. A global schema type must be set
 * first, because getGlobalSchema throws NotReadyException until then and every docstore, licence
 * and constraint operation goes through it. The document store list is rebuilt on each call from
 * XY_FILE_SYSTEMS in the installed global schema, with pending docstores made here appended. The
 * announce methods turn progress reports into events and deliver them at once to each registered
 * listener.
 */
package com.bridelin.installer;

import com.bridelin.Version;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.events.GenericMessageEvent;
import com.bridelin.installer.events.IndexCreatedEvent;
import com.bridelin.installer.events.PercentDoneEvent;
import com.bridelin.installer.events.RowInsertedEvent;
import com.bridelin.installer.events.StoredFunctionDroppedEvent;
import com.bridelin.installer.events.StoredFunctionHeaderDroppedEvent;
import com.bridelin.installer.events.TableCreatedEvent;
import com.bridelin.installer.events.TableDroppedEvent;
import com.bridelin.installer.events.UpdateEvent;
import com.bridelin.installer.util.BridelinPropertiesFile;
import com.bridelin.license.LicenseManager;
import com.bridelin.storageServer.api.installer.AdminServerInfo;
import com.bridelin.storageServer.api.installer.BundledServer;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.InstallerClassNotFoundException;
import com.bridelin.storageServer.api.installer.J2EEServer;
import com.bridelin.storageServer.api.installer.JDBCDriverNotFoundException;
import com.bridelin.storageServer.api.installer.NotReadyException;
import com.bridelin.storageServer.api.installer.events.ProgressEvent;
import com.bridelin.storageServer.api.installer.events.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The install model: the global schema and document stores of one installation, the bundled
 * server and J2EE settings, the licence and the admin server settings. Progress is handed to the
 * registered listeners as events.
 */
public class InstallModelImpl extends InstallModel
{
	/** Database type names by type code (DatabaseInfo.POSTGRES_TYPE ... DB2_TYPE). */
	private static final String[] DB_TYPES = { "postgresql", "oracle", "mssql", "db2" };
	/** Class name prefixes of the info classes by type code. */
	private static final String[] CLASS_PREFIXES = { "Postgres", "Oracle", "MSSQL", "DB2" };

	/**
	 * discardBundledServerChanges replaces this object entirely, so a caller that kept the old one
	 * from getBundledServer no longer sees the model's current instance.
	 */
	private TomcatInfoImpl m_bundledServer = new TomcatInfoImpl(this);
	private J2EEServer m_j2eeServer = new J2EEServerImpl(this);
	private AdminServerInfo m_adminServerInfo = new AdminServerInfoImpl();
	private ObservableString m_license = new ObservableString();
	/**
	 * Stays null until setGlobalSchemaType runs; getGlobalSchema guards every read of it.
	 */
	private GlobalSchemaInfo m_globalSchema = null;
	/**
	 * Docstores from newDocumentStore, in creation order. They stay in this list after they are
	 * installed, and getDocumentStores leaves them out once isInstalled reports true.
	 */
	private List m_newDocstores = new ArrayList();
	/**
	 * Listeners in registration order. Duplicates are kept, so a listener registered twice
	 * receives every event twice.
	 */
	private List m_listeners = new ArrayList();

	public InstallModelImpl()
	{
	}

	/**
	 * Each call creates a fresh info object; docstores made earlier were built with the previous
	 * global schema object.
	 */
	public GlobalSchemaInfo setGlobalSchemaType(int p_type) throws BridelinException
	{
		m_globalSchema = (GlobalSchemaInfo) newInfo(p_type, "GlobalSchemaInfoImpl", null);
		return m_globalSchema;
	}

	public GlobalSchemaInfo getGlobalSchema() throws BridelinException
	{
		if (m_globalSchema == null)
			throw new NotReadyException("InstallModelImpl:getGlobalSchema", "No global schema type has been set.");
		return m_globalSchema;
	}

	public DocstoreInfo newDocumentStore(int p_type) throws BridelinException
	{
		// getGlobalSchema runs first, so this throws NotReadyException when no type has been set,
		// and the new docstore is built with the current global schema.
		DocstoreInfo l_docstore = (DocstoreInfo) newInfo(p_type, "DocstoreInfoImpl", getGlobalSchema());
		m_newDocstores.add(l_docstore);
		return l_docstore;
	}

	/**
	 * The document stores registered in the global schema's XY_FILE_SYSTEMS, followed by the ones
	 * made by newDocumentStore that are not installed yet.
	 */
	public DocstoreInfo[] getDocumentStores() throws BridelinException
	{
		// This list is empty while the global schema is not installed, so before installation only
		// the pending docstores are returned.
		List l_result = readInstalledDocumentStores();
		for (int i = 0; i < m_newDocstores.size(); i++)
		{
			DocstoreInfo l_new = (DocstoreInfo) m_newDocstores.get(i);
			// Installed pending docstores are skipped because the database read already returns
			// them. contains compares with equals, so an equal entry read from the database also
			// hides the pending one.
			if (!l_new.isInstalled() && !l_result.contains(l_new))
				l_result.add(l_new);
		}
		return (DocstoreInfo[]) l_result.toArray(new DocstoreInfo[l_result.size()]);
	}

	public DocstoreInfo[] getInstalledDocumentStores() throws BridelinException
	{
		// Each call reads the database again through getDocumentStores, so the result includes
		// installs made since the last call.
		return filter(getDocumentStores(), true);
	}

	public DocstoreInfo[] getUninstalledDocumentStores() throws BridelinException
	{
		return filter(getDocumentStores(), false);
	}

	/**
	 * Forgets a document store made by newDocumentStore; installed ones stay registered in the
	 * global schema.
	 */
	public void removeDocumentStore(DocstoreInfo p_docstore) throws BridelinException
	{
		// Matching is by equals, and a docstore that is not in the pending list is ignored.
		m_newDocstores.remove(p_docstore);
	}

	public int[] getCodeVersion()
	{
		return new int[] { Version.getV1(), Version.getV2(), Version.getV3() };
	}

	public BundledServer getBundledServer()
	{
		return m_bundledServer;
	}

	public void configureBundledServer() throws BridelinException
	{
		m_bundledServer.applyChanges();
		m_bundledServer.update();
	}

	/**
	 * Drops the pending bundled server changes by reading its configuration again from the same
	 * home.
	 */
	public void discardBundledServerChanges() throws BridelinException
	{
		// The home is taken from the old object before it is replaced, and then set on the new one
		// so the configuration reloads from the same place.
		File l_home = m_bundledServer.getBridelinHome();
		m_bundledServer = new TomcatInfoImpl(this);
		// When no home was set there is nothing to reload, and the new instance keeps its initial
		// state.
		if (l_home != null)
		{
			try
			{
				m_bundledServer.setBridelinHome(l_home);
			}
			catch (FileNotFoundException l_fnfe)
			{
				throw new InstallModelException("InstallModelImpl:discardBundledServerChanges", l_fnfe);
			}
		}
	}

	public J2EEServer getJ2EEServer()
	{
		return m_j2eeServer;
	}

	public void configureJ2EEServer() throws BridelinException, IOException
	{
		m_j2eeServer.createEARFile();
	}

	public ObservableString getLicense()
	{
		return m_license;
	}

	public AdminServerInfo getAdminServerInfo()
	{
		return m_adminServerInfo;
	}

	/**
	 * Writes the licence key into the installed global schema.
	 */
	public void saveLicense() throws BridelinException
	{
		// The connection comes from the global schema, so this throws NotReadyException when no
		// type has been set.
		Connection l_conn = ((DatabaseInfoImpl) getGlobalSchema()).getConnection();
		try
		{
			new LicenseManager(l_conn).writeLicenceToDB(m_license.getValue());
			// Commit happens only after the write returns. On any failure, close in the finally
			// block rolls the write back.
			l_conn.commit();
		}
		catch (BridelinException l_xe)
		{
			// BridelinException is rethrown unchanged so the generic catch below does not wrap it.
			throw l_xe;
		}
		catch (Exception l_e)
		{
			throw new InstallModelException("InstallModelImpl:saveLicense", l_e);
		}
		finally
		{
			close(l_conn);
		}
	}

	public void generateBridelinPropertiesFile(String p_propertiesPath) throws IOException, BridelinException
	{
		BridelinPropertiesFile.writeToFileForRunning(this, p_propertiesPath);
	}

	/**
	 * Adds the reference constraints to every installed document store.
	 */
	public void addConstraints() throws BridelinException
	{
		// Each installed store gets its own connection, which is rolled back and closed before the
		// next store. The first exception stops the loop, and later stores are left unchanged.
		// Work that addConstraints does not commit is discarded by close.
		DocstoreInfo[] l_docstores = getInstalledDocumentStores();
		for (int i = 0; i < l_docstores.length; i++)
		{
			Connection l_conn = ((DatabaseInfoImpl) l_docstores[i]).getConnection();
			try
			{
				((DocstoreInstaller) ((DatabaseInfoImpl) l_docstores[i]).getInstaller()).addConstraints(l_conn);
			}
			finally
			{
				close(l_conn);
			}
		}
	}

	/**
	 * Drops the reference constraints of every installed document store.
	 */
	public void dropConstraints() throws BridelinException
	{
		// Works the same way as addConstraints: one connection per installed store, rolled back
		// and closed after each one, and the first failure stops the loop.
		DocstoreInfo[] l_docstores = getInstalledDocumentStores();
		for (int i = 0; i < l_docstores.length; i++)
		{
			Connection l_conn = ((DatabaseInfoImpl) l_docstores[i]).getConnection();
			try
			{
				((DocstoreInstaller) ((DatabaseInfoImpl) l_docstores[i]).getInstaller()).dropConstraints(l_conn);
			}
			finally
			{
				close(l_conn);
			}
		}
	}

	public void registerProgressListener(ProgressListener p_listener)
	{
		m_listeners.add(p_listener);
	}

	// ProgressAnnouncer: the callers pass the names first and the upgrade step ID last.

	public void announceTableInstalled(String p_tableName, String p_stepID)
	{
		fire(new TableCreatedEvent(p_tableName, p_stepID));
	}

	public void announceIndexInstalled(String p_tableName, String p_indexName, String p_stepID)
	{
		fire(new IndexCreatedEvent(p_tableName, p_indexName, p_stepID));
	}

	public void announcePercentDone(int p_percent)
	{
		fire(new PercentDoneEvent(p_percent));
	}

	public void announceUpdate(String p_updated, String p_stepID)
	{
		fire(new UpdateEvent(p_updated, p_stepID));
	}

	public void announceTableDropped(String p_tableName, String p_stepID)
	{
		fire(new TableDroppedEvent(p_tableName, p_stepID));
	}

	public void announceRowFilledIn(String p_row, String p_stepID)
	{
		// This form puts the text in the event's first slot with null in the second; the
		// three-argument form passes the table name first and then the row.
		fire(new RowInsertedEvent(p_row, null, p_stepID));
	}

	public void announceRowFilledIn(String p_tableName, String p_row, String p_stepID)
	{
		fire(new RowInsertedEvent(p_tableName, p_row, p_stepID));
	}

	public void announceShowMessage(String p_key, String p_stepID)
	{
		fire(new GenericMessageEvent(p_key, p_stepID, ProgressEvent.IMPORTANT));
	}

	public void announceShowMessage(String p_key, String[] p_args, String p_stepID)
	{
		fire(new GenericMessageEvent(p_key, p_args, p_stepID, ProgressEvent.IMPORTANT));
	}

	public void announceShowWarning(String p_key, String p_stepID)
	{
		fire(new GenericMessageEvent(p_key, p_stepID, ProgressEvent.WARNING));
	}

	public void announceShowWarning(String p_key, String[] p_args, String p_stepID)
	{
		fire(new GenericMessageEvent(p_key, p_args, p_stepID, ProgressEvent.WARNING));
	}

	public void announceStoredFunctionHeaderDropped(String p_function, String p_stepID)
	{
		fire(new StoredFunctionHeaderDroppedEvent(p_function, p_stepID));
	}

	public void announceStoredFunctionDropped(String p_function, String p_stepID)
	{
		fire(new StoredFunctionDroppedEvent(p_function, p_stepID));
	}

	private void fire(ProgressEvent p_event)
	{
		// Listeners are called on the announcing thread in registration order. An exception from
		// one listener stops delivery to the rest and reaches the caller.
		for (int i = 0; i < m_listeners.size(); i++)
			((ProgressListener) m_listeners.get(i)).progress(p_event);
	}

	/**
	 * Creates com.bridelin.installer.&lt;Vendor&gt;&lt;p_suffix&gt; for a type code. A docstore
	 * info gets the global schema as its second constructor argument.
	 */
	private Object newInfo(int p_type, String p_suffix, GlobalSchemaInfo p_globalSchema) throws BridelinException
	{
		// Codes outside 0 to 3 are rejected before either array is indexed. For example, type 2
		// with suffix DocstoreInfoImpl gives com.bridelin.installer.MSSQLDocstoreInfoImpl.
		if (p_type < 0 || p_type >= DB_TYPES.length)
			throw new InstallModelException("InstallModelImpl:newInfo", "Unknown database type " + p_type);
		String l_className = "com.bridelin.installer." + CLASS_PREFIXES[p_type] + p_suffix;
		try
		{
			// The class is loaded with this class's loader and initialized, so a vendor class
			// missing from that loader becomes InstallerClassNotFoundException naming the database
			// type.
			Class l_class = Class.forName(l_className, true, getClass().getClassLoader());
			// A null global schema selects the one-argument InstallModel constructor, and a
			// non-null one selects the two-argument constructor. Global schema info classes
			// therefore need the first constructor and docstore info classes need the second.
			if (p_globalSchema == null)
				return l_class.getConstructor(new Class[] { InstallModel.class }).newInstance(new Object[] { this });
			return l_class.getConstructor(new Class[] { InstallModel.class, GlobalSchemaInfo.class })
				.newInstance(new Object[] { this, p_globalSchema });
		}
		catch (ClassNotFoundException l_cnfe)
		{
			throw new InstallerClassNotFoundException("InstallModelImpl:newInfo", l_className, DB_TYPES[p_type], l_cnfe);
		}
		catch (NoClassDefFoundError l_ncdfe)
		{
			// NoClassDefFoundError means the class was found but something it depends on failed to
			// load. It is reported the same way as a missing class.
			throw new InstallerClassNotFoundException("InstallModelImpl:newInfo", l_className, DB_TYPES[p_type],
				new ClassNotFoundException(l_ncdfe.getMessage()));
		}
		catch (Exception l_e)
		{
			// Other reflection failures, such as a missing constructor or a constructor that
			// throws, are wrapped together with the class name.
			throw new InstallModelException("InstallModelImpl:newInfo", l_className, l_e);
		}
	}

	private static int typeOf(String p_dbType)
	{
		// The match ignores case, so "Oracle" read from the database maps to 1. An unknown name or
		// null gives -1.
		for (int i = 0; i < DB_TYPES.length; i++)
			if (DB_TYPES[i].equalsIgnoreCase(p_dbType))
				return i;
		return -1;
	}

	/**
	 * Reads the document stores registered in the global schema.
	 */
	private List readInstalledDocumentStores() throws BridelinException
	{
		List l_result = new ArrayList();
		DatabaseInfoImpl l_global = (DatabaseInfoImpl) getGlobalSchema();
		if (!l_global.isInstalled())
		{
			// isInstalled swallows a missing driver, so ask for it here to report it.
			try
			{
				l_global.ensureJDBCDriverLoads();
			}
			catch (JDBCDriverNotFoundException l_dnfe)
			{
				throw new NotReadyException("InstallModelImpl:getDocumentStores", "The global schema driver can not be loaded.", l_dnfe);
			}
			// Returns the empty list without opening a connection.
			return l_result;
		}
		Connection l_conn = l_global.getConnection();
		PreparedStatement l_stmt = null;
		try
		{
			l_stmt = l_conn.prepareStatement("SELECT NAME, DISPLAY_NAME, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, JDBC_CONNECTION_URL"
				+ " FROM XY_FILE_SYSTEMS WHERE TYPE = ? ORDER BY NAME");
			// Only rows of type DOCUMENT_STORE are read. ORDER BY NAME sorts the installed part of
			// getDocumentStores by the stored docstore id.
			l_stmt.setString(1, "DOCUMENT_STORE");
			ResultSet l_rset = l_stmt.executeQuery();
			while (l_rset.next())
			{
				// One row with an unknown DATABASE_TYPE aborts the whole read instead of being
				// skipped.
				int l_type = typeOf(l_rset.getString(5));
				if (l_type < 0)
					throw new InstallModelException("InstallModelImpl:getDocumentStores", "Unknown database type " + l_rset.getString(5));
				DatabaseInfoImpl l_docstore = (DatabaseInfoImpl) newInfo(l_type, "DocstoreInfoImpl", (GlobalSchemaInfo) l_global);
				((DocstoreInfo) l_docstore).getDocstoreId().setValue(l_rset.getString(1));
				// DISPLAY_NAME may be null, and in that case the info keeps the name it was
				// created with.
				if (l_rset.getString(2) != null)
					((DocstoreInfo) l_docstore).getDocstoreName().setValue(l_rset.getString(2));
				l_docstore.getUsername().setValue(l_rset.getString(3));
				// A null DB_PASSWORD is stored as an empty string.
				l_docstore.getPassword().setValue(l_rset.getString(4) == null ? "" : l_rset.getString(4));
				l_docstore.setJDBCURL(l_rset.getString(6));
				l_result.add(l_docstore);
			}
			l_rset.close();
		}
		catch (SQLException l_sqe)
		{
			throw new InstallModelException("InstallModelImpl:getDocumentStores", l_sqe);
		}
		finally
		{
			try
			{
				if (l_stmt != null)
					l_stmt.close();
			}
			catch (SQLException l_sqe) {}
			// The read ends with close, which rolls back first, so no transaction is left open on
			// the global schema.
			close(l_conn);
		}
		return l_result;
	}

	/**
	 * Keeps the input order, so installed and uninstalled lists follow the order of
	 * getDocumentStores.
	 */
	private static DocstoreInfo[] filter(DocstoreInfo[] p_docstores, boolean p_installed)
	{
		List l_result = new ArrayList();
		for (int i = 0; i < p_docstores.length; i++)
			if (p_docstores[i].isInstalled() == p_installed)
				l_result.add(p_docstores[i]);
		return (DocstoreInfo[]) l_result.toArray(new DocstoreInfo[l_result.size()]);
	}

	private static void close(Connection p_conn)
	{
		try
		{
			// Rolling back before closing discards uncommitted work. Errors from both steps are
			// ignored, so close never throws and never hides an exception already on its way out
			// of a finally block.
			p_conn.rollback();
		}
		catch (SQLException l_sqe) {}
		try
		{
			p_conn.close();
		}
		catch (SQLException l_sqe) {}
	}

	/**
	 * The address, netmask and group of the server this installation runs as.
	 */
	private static class AdminServerInfoImpl implements AdminServerInfo
	{
		/**
		 * Each value starts at the BridelinPropertiesFile default; callers change it through the
		 * returned ObservableString.
		 */
		private ObservableString m_ipAddress = new ObservableString(BridelinPropertiesFile.SERVER_IP_DEFAULT);
		private ObservableString m_netmask = new ObservableString(BridelinPropertiesFile.SERVER_NETMASK_DEFAULT);
		private ObservableString m_group = new ObservableString(BridelinPropertiesFile.SERVER_GROUP_DEFAULT);

		public ObservableString getServerIPAddress() { return m_ipAddress; }
		public ObservableString getServerNetmask() { return m_netmask; }
		public ObservableString getServerGroup() { return m_group; }
	}
}
