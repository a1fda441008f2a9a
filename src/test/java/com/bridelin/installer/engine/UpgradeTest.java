/*
 * Tests the PostgreSQL upgrade chain. The first test builds a global schema and a store at 4.1.23
 * from the table classes, seeds rows the upgrade must carry over, runs both upgrades and the drops
 * of old objects through the install model, and checks the data and the versions. The other tests
 * run single upgrade steps, or the version check, against small hand-made tables in a new
 * database. Each of them shows one rule: namespace references move once, the unescape leaves a
 * name it does not change, and the version check leaves no connection open.
 */
package com.bridelin.installer.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.PostgresDatabaseInfoImpl;
import com.bridelin.installer.PostgresDocstoreInfoImpl;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.upgrades.PostgresDocstoreUpgradeFrom41To42;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.testbase.TestBase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * The upgrade chain on PostgreSQL, from a global schema and a document store at 4.1.23 as the
 * table classes' DbVersion define them, up to the current version.
 */
public class UpgradeTest
{
	@Test
	public void upgradesFrom41ToCurrentVersion() throws Exception
	{
		// One base name gives the _g global database and the _f store database.
		String l_base = TestBase.newDatabaseName();
		TestBase.createDatabase(l_base + "_g");
		TestBase.createDatabase(l_base + "_f");
		InstallModel l_model = InstallModel.getCleanInstallModel();
		DatabaseInfoImpl l_global = (DatabaseInfoImpl) l_model.setGlobalSchemaType(DatabaseInfo.POSTGRES_TYPE);
		TestBase.setConnection((PostgresDatabaseInfoImpl) l_global, l_base + "_g");
		PostgresDocstoreInfoImpl l_files = new PostgresDocstoreInfoImpl(l_model, (com.bridelin.storageServer.api.installer.GlobalSchemaInfo) l_global);
		TestBase.setConnection(l_files, l_base + "_f");

		GlobalSchemaInstaller l_globalInstaller = (GlobalSchemaInstaller) l_global.getInstaller();
		try (Connection l_g = TestBase.connect(l_base + "_g"); Connection l_f = TestBase.connect(l_base + "_f");
			 Statement l_gs = l_g.createStatement(); Statement l_fs = l_f.createStatement())
		{
			// Tables and indexes exactly as DbVersion 4.1.23 defines them, built through each
			// side's table handler.
			create(l_gs, l_globalInstaller.getBridelinTables(4, 1, 23), l_global.getTableHandler());
			create(l_fs, ((DocstoreInstaller) l_files.getInstaller()).getFilesTables(4, 1, 23), l_files.getTableHandler());
			// The 4.1.23 version row plus the minimum global rows: the default group, the
			// file-system sequence, and a /home root directory whose bandwidth quota of 5000 the
			// store's usage row must take after the upgrade.
			l_gs.execute("INSERT INTO BRIDELIN_VERSION VALUES (4, 1, 23)");
			l_gs.execute("INSERT INTO XY_SERVER_GROUPS (GROUP_NAME) VALUES ('default')");
			l_gs.execute("INSERT INTO XY_SEQUENCES VALUES ('xy_file_systems', 1)");
			l_gs.execute("INSERT INTO XY_ROOT_DIRECTORIES (ROOT_DIRECTORY_NAME, ROOT_DIRECTORY_VIRTUAL_SERVER, CREATED_BY, CREATION_DATE,"
				+ " LAST_UPDATED_BY, LAST_UPDATE_DATE, FILE_LOCATION, BANDWIDTH_QUOTA) VALUES ('/home', 1, 'x', now(), 'x', now(), '1', 5000)");
			// The file-system row is inserted in a transaction and committed, so that other
			// connections can see the row that registers the store.
			l_g.setAutoCommit(false);
			l_globalInstaller.insertFileSystem("1", "files", TestBase.USER, TestBase.PASSWORD,
				TestBase.jdbcURL(l_base + "_f"), "postgresql", l_g);
			l_g.commit();
			// The store also starts at 4.1.23.
			l_fs.execute("INSERT INTO BRIDELIN_VERSION VALUES (4, 1, 23)");
			// the 4.1 namespace table, which no 4.2 table class describes any more
			l_fs.execute("CREATE TABLE XYF_NAMESPACES (NAMESPACE_ID INTEGER, NAMESPACE_NAME TEXT)");
			// Namespace 7, urn:test, must end up in the global XY_NAMESPACES.
			l_fs.execute("INSERT INTO XYF_NAMESPACES VALUES (7, 'urn:test')");
			// Usage for /home, keyed by ROOT_DIRECTORY, with a total of 20 bytes.
			l_fs.execute("INSERT INTO XYF_BANDWIDTH_USAGE (ROOT_DIRECTORY, ROOT_DIRECTORY_VIRTUAL_SERVER, PERIOD_START, BYTES_THIS_PERIOD,"
				+ " TOTAL_START, BYTES_TOTAL) VALUES ('/home', 1, now(), 10, now(), 20)");
		}

		// The global schema is upgraded first, then the store; the model lists the store from the
		// file-system row inserted above, so exactly one is expected.
		l_global.upgrade();
		DocstoreInfo[] l_docstores = l_model.getDocumentStores();
		assertEquals(1, l_docstores.length);
		l_docstores[0].upgrade();
		// The drops run last, after both upgrades; the renamed V410_ copies must be gone by the
		// checks below.
		l_global.dropOldObjects();
		l_docstores[0].dropOldObjects();

		try (Connection l_g = TestBase.connect(l_base + "_g"); Connection l_f = TestBase.connect(l_base + "_f");
			 Statement l_gs = l_g.createStatement(); Statement l_fs = l_f.createStatement())
		{
			assertTrue(InstallerUtil.isCurrentVersion(4, 2, 33, l_g));
			assertTrue(InstallerUtil.isCurrentVersion(4, 2, 33, l_f));
			ResultSet l_rs = l_gs.executeQuery("SELECT COUNT(*) FROM XY_NAMESPACES WHERE NAMESPACE_NAME = 'urn:test'");
			l_rs.next();
			assertEquals(1, l_rs.getInt(1));
			// After the upgrade the row is keyed by DIRECTORY and carries the root's quota of 5000
			// next to its kept total of 20.
			l_rs = l_fs.executeQuery("SELECT BANDWIDTH_QUOTA, BYTES_TOTAL FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY = '/home'");
			assertTrue(l_rs.next());
			assertEquals(5000, l_rs.getLong(1));
			assertEquals(20, l_rs.getLong(2));
			// a 4.2.31 column of the recreated global table; its renamed copy is dropped as old
			l_gs.executeQuery("SELECT STRING5 FROM XY_FILE_INDEXED_PROPS");
			// PostgreSQL lists unquoted names in lowercase, so the renamed V410_ tables show as
			// v410%; none may remain in either database.
			l_rs = l_gs.executeQuery("SELECT COUNT(*) FROM PG_TABLES WHERE TABLENAME LIKE 'v410%'");
			l_rs.next();
			assertEquals(0, l_rs.getInt(1));
			l_rs = l_fs.executeQuery("SELECT COUNT(*) FROM PG_TABLES WHERE TABLENAME LIKE 'v410%'");
			l_rs.next();
			assertEquals(0, l_rs.getInt(1));
		}
	}

	@Test
	public void namespaceMergeMovesEachReferenceOnce() throws Exception
	{
		String l_db = TestBase.newDatabaseName();
		TestBase.createDatabase(l_db);
		try (Connection l_c = TestBase.connect(l_db); Statement l_s = l_c.createStatement())
		{
			l_s.execute("CREATE TABLE V410_XYF_NAMESPACES (NAMESPACE_ID INTEGER, NAMESPACE_NAME TEXT)");
			// In the store, namespace 7 is urn:a and 8 is urn:b; globally urn:a is 8 and urn:b is
			// 9, so the ids overlap.
			l_s.execute("INSERT INTO V410_XYF_NAMESPACES VALUES (7, 'urn:a'), (8, 'urn:b')");
			l_s.execute("CREATE TABLE XY_NAMESPACES (NAMESPACE_ID INTEGER, NAMESPACE_NAME TEXT)");
			l_s.execute("INSERT INTO XY_NAMESPACES VALUES (8, 'urn:a'), (9, 'urn:b')");
			l_s.execute("CREATE TABLE XYF_FILE_PROPERTIES (PROPERTY_NAMESPACE_ID INTEGER)");
			// -4 has no namespace row in either table.
			l_s.execute("INSERT INTO XYF_FILE_PROPERTIES VALUES (7), (8), (-4)");
			l_s.execute("CREATE TABLE XYF_PROPERTY_NAMESPACES (PROPERTY_NAMESPACE_ID INTEGER, NAMESPACE_ID INTEGER)");
			l_c.setAutoCommit(false);
			// One connection serves as both the global and the store connection.
			new PostgresDocstoreUpgradeFrom41To42(null).stepNamespaceMoveContent(new DocstoreUpgradeContext(null, l_c, l_c, null, null, null, null));
			ResultSet l_rs = l_s.executeQuery("SELECT STRING_AGG(PROPERTY_NAMESPACE_ID::TEXT, ',' ORDER BY PROPERTY_NAMESPACE_ID) FROM XYF_FILE_PROPERTIES");
			l_rs.next();
			// 7 (urn:a) becomes 8 and 8 (urn:b) becomes 9, each only once; renumbering one id
			// after another would have turned 7 into 8 and then into 9. -4 stays as it is.
			assertEquals("-4,8,9", l_rs.getString(1));
		}
	}

	@Test
	public void unescapeKeepsANameItLeavesUnchanged() throws Exception
	{
		String l_db = TestBase.newDatabaseName();
		TestBase.createDatabase(l_db);
		try (Connection l_c = TestBase.connect(l_db); Statement l_s = l_c.createStatement())
		{
			l_s.execute("CREATE TABLE XY_PROPERTY_DEFINITIONS (PROPERTY_NAME TEXT)");
			// A name with underscores that the unescape step must not alter.
			l_s.execute("INSERT INTO XY_PROPERTY_DEFINITIONS VALUES ('my_xml_tag')");
			l_c.setAutoCommit(false);
			// The step gets a plain UpgradeContext with this connection in second place and the
			// rest null.
			new PostgresDocstoreUpgradeFrom41To42(null).stepUnescapeEncodedPropertyNames(new UpgradeContext(null, l_c, null, null));
			ResultSet l_rs = l_s.executeQuery("SELECT PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS");
			l_rs.next();
			assertEquals("my_xml_tag", l_rs.getString(1));
		}
	}

	@Test
	public void versionCheckClosesItsConnection() throws Exception
	{
		String l_db = TestBase.newDatabaseName();
		TestBase.createDatabase(l_db);
		DatabaseInfoImpl l_info = (DatabaseInfoImpl) InstallModel.getCleanInstallModel().setGlobalSchemaType(DatabaseInfo.POSTGRES_TYPE);
		TestBase.setConnection((PostgresDatabaseInfoImpl) l_info, l_db);
		try (Connection l_c = TestBase.connect(l_db); Statement l_s = l_c.createStatement())
		{
			// An empty version table, so getInstalledVersion finds no row to read.
			l_s.execute("CREATE TABLE BRIDELIN_VERSION (VERSION1 INTEGER, VERSION2 INTEGER, VERSION3 INTEGER)");
			l_info.getInstalledVersion();
			// Backends on this database; once the check's connection is closed, only this test's
			// own connection remains.
			String l_count = "SELECT COUNT(*) FROM PG_STAT_ACTIVITY WHERE DATNAME = '" + l_db + "'";
			// Polls up to 50 times, 100 ms apart (about 5 seconds at most), until the count
			// reaches 1.
			int l_open = 0;
			// a closed connection's server process may take a moment to leave the list
			for (int i = 0; i < 50 && l_open != 1; i++)
			{
				ResultSet l_rs = l_s.executeQuery(l_count);
				l_rs.next();
				l_open = l_rs.getInt(1);
				// There is no wait once the count is 1, and the loop ends then.
				Thread.sleep(l_open == 1 ? 0 : 100);
			}
			assertEquals(1, l_open);
		}
	}

	private static void create(Statement p_stmt, SqlTable[] p_tables, TableHandler p_handler) throws Exception
	{
		for (int i = 0; i < p_tables.length; i++)
		{
			// Each table is created at 4.1.23, followed by that version's indexes.
			p_stmt.execute(p_handler.getCreateStatement(p_tables[i], 4, 1, 23));
			Index[] l_indexes = p_tables[i].getIndexes(4, 1, 23);
			for (int j = 0; j < l_indexes.length; j++)
				p_stmt.execute(p_handler.getCreateIndexStatement(l_indexes[j], p_tables[i]));
		}
	}
}
