/*
 * Checks the storage admin actions. A custom connection pool is created, an invalid one rejected
 * and the first deleted. An external storage location is added, a storage check writes its report
 * into it and recovery is started. A document store is migrated, and a modification naming the
 * same storage location twice is rejected. Each rejection surfaces as an AdminInputException
 * thrown out of run.
 */
package com.bridelin.storageServer.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.common.InternalException;
import com.bridelin.testbase.TestBase;
import com.bridelin.util.api.ConnectionPool;

import java.io.File;

import org.junit.Test;

/** Connection pools, storage locations and the storage check, document store settings. */
public class StorageAdminTest extends AdminTestSupport
{
	@Test
	public void connectionPoolCreateAndDelete() throws Exception
	{
		// The pool points at the test global database with a minimum of 1 and a maximum of 3
		// connections.
		run("action", "CreateConnectionPool", "CPNAME", "adminpool", "USERNAME", TestBase.USER, "PASSWORD", TestBase.PASSWORD,
			"CONNECTIONURL", TestBase.jdbcURL(TestBase.getGlobalDatabaseName()), "DBTYPE", "postgresql",
			"EXPIRE", "10", "MAX", "3", "MIN", "1", "DEAD", "60");
		assertNotNull(ConnectionPool.findConnectionPoolByDisplayName("adminpool", TestBase.getUnauthenticatedContext(), ConnectionPool.CUSTOM_POOL));
		try {
			// MIN 3 is above MAX 1, which must be refused before any pool is made.
			run("action", "CreateConnectionPool", "CPNAME", "badpool", "USERNAME", "u", "CONNECTIONURL", "jdbc:x",
				"EXPIRE", "10", "MAX", "1", "MIN", "3", "DEAD", "60");
			fail("minimum above maximum");
		}
		catch (AdminInputException l_expected) {
		}
		run("action", "DeleteConnectionPool", "name", "adminpool");
		try {
			// After deletion the lookup throws InternalException rather than returning null, so
			// the test expects the throw.
			ConnectionPool.findConnectionPoolByDisplayName("adminpool", TestBase.getUnauthenticatedContext(), ConnectionPool.CUSTOM_POOL);
			fail("pool deleted");
		}
		catch (InternalException l_expected) {
		}
	}

	@Test
	public void storageLocationAndStorageCheck() throws Exception
	{
		// The nanoTime suffix gives each run a fresh directory, so mkdirs returns true only when
		// it really creates one.
		File l_dir = new File(System.getProperty("java.io.tmpdir"), "admstore" + System.nanoTime());
		assertTrue(l_dir.mkdirs());
		run("action", "AddStorageLocation", "windowsStorageLocation", l_dir.getPath(), "unixStorageLocation", l_dir.getPath());
		ExternalStorageLocation[] l_all = ExternalStorageLocation.getAllExternalStorageLocations(TestBase.getUnauthenticatedContext());
		// Only a lower bound is checked, so locations already present do not fail the test.
		assertTrue(l_all.length >= 1);

		File l_report = new File(l_dir, "report.txt");
		Result l_r = run("action", "ExternalStorageCheck", "logfile", l_report.getPath(), "Clean", "Cleanup",
			"ExternalStorageURL", l_dir.getPath(), "chbExtStorage0", "on", "target", "index.html");
		// The returned message must name the report file path.
		assertTrue(l_r.field("msg"), l_r.field("msg").contains(l_report.getPath()));
		l_r = run("action", "RecoverExternalStorage", "target", "index.html");
		// recovery of what other tests deleted from external storage, if any
		assertTrue(l_r.field("msg"), l_r.field("msg").matches("(No recovery of the external storage is needed|Recovery of the external storage has been started)\\."));
		try {
			// A report file in a directory that does not exist is refused with
			// AdminInputException.
			run("action", "ExternalStorageCheck", "logfile", "/no/such/dir/report.txt", "Clean", "Cleanup");
			fail("report file in a missing directory");
		}
		catch (AdminInputException l_expected) {
		}
	}

	@Test
	public void documentStoreSettingsAndMigration() throws Exception
	{
		Result l_r = run("action", "MigrateDocStore", "name", "1", "target", "index.html");
		assertNotNull(l_r.field("msg"));
		// The same name goes into both STORAGENAME and TEMPORARYSTORAGENAME, which the action must
		// refuse.
		String l_storage = "DATABASE";
		try {
			run("action", "ModifyDocStore", "name", "1", "DISPLAYNAME", "Files", "STORAGENAME", l_storage, "TEMPORARYSTORAGENAME", l_storage,
				"USERNAME", TestBase.USER, "CONNECTIONURL", TestBase.jdbcURL(TestBase.getDocstoreDatabaseName()),
				"EXPIRE", "10", "MAX", "5", "MIN", "1", "DEAD", "60", "DATABASEDELETEDAYS", "30");
			fail("same storage locations");
		}
		catch (AdminInputException l_aie) {
			assertEquals("The source and target storage locations must differ.", l_aie.getMessage(request(new java.util.HashMap())));
		}
	}
}
