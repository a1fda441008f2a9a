/*
 * Checks the internal virus scan through several paths: the main entry point, rescanAll, the admin
 * VirusRescanThread, single VirusScanThread runs, and the periodic scan with the copying
 * command-line scanner. Each test creates a file under /vscan with the file helper, forces its
 * blob's STORAGE_STATE with plain SQL, runs one scan path and reads the state back with state or
 * query. The static fields m_scannerClass and m_blobsBeingScanned are reached by reflection to
 * reset or await the scanner's shared state. The periodic test changes global parameters and the
 * document store's storage location, and its finally block restores the location and the scanner
 * class.
 */
package com.bridelin.fileSystem.virusScan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bridelin.common.CacheMaster;
import com.bridelin.common.DatabaseStorageLocationImpl;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirusScan2;
import com.bridelin.common.api.VirusScanFile;
import com.bridelin.common.api.VirusScanResult;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.fileSystem.BinaryObject;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.AdminTestSupport;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.testbase.TestBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The batch virus scan and rescan: blob states, infected files and the scan slots. */
public class VirusScanInternalTest
{
	private static VirtualServer s_vs;
	private static String s_owner;

	/** Answers by the file's content: VIRUS unfixable, FIXED fixed in place, FAIL an error, else clean. */
	public static class ContentScanner implements VirusScan2
	{
		/**
		 * Always fails, so a scan that reaches this File overload instead of the VirusScanFile one
		 * shows up as a PlugInException.
		 */
		public VirusScanResult scan(File p_file) throws PlugInException
		{
			throw new PlugInException("VirusScan2 expected");
		}

		public VirusScanResult scan(VirusScanFile p_file) throws PlugInException
		{
			String l_content;
			try
			{
				// Reads the whole copy with the platform charset; the markers are plain ASCII.
				l_content = new String(Files.readAllBytes(p_file.toPath()));
			}
			catch (java.io.IOException l_ioe)
			{
				throw new PlugInException("unreadable", l_ioe);
			}
			// FAIL is checked first and thrown unchecked, not as a PlugInException, so content
			// holding both FAIL and VIRUS ends as an error.
			if (l_content.contains("FAIL"))
				throw new IllegalStateException("scanner down");
			if (l_content.contains("VIRUS"))
				return VirusScanResult.fileWasUnfixable("marker");
			// FIXED gives a fixed result with a null second argument; content with none of the
			// markers is clean.
			return l_content.contains("FIXED") ? VirusScanResult.fileWasFixed("fixed", null) : VirusScanResult.fileWasClean();
		}
	}

	@BeforeClass
	public static void setUp() throws Exception
	{
		TestBase.init();
		s_vs = VirtualServer.getDefaultVirtualServer();
		s_owner = PrincipalManager.getUnauthenticatedPrincipal().getPrincipalID();
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		FileSystem.createTopLevelDirectory(new CreateTopLevelDirectoryData(s_vs, "/vscan", "1", s_owner), l_ctx);
		l_ctx.commitContext();
	}

	@Test
	public void mainScansWithTheNamedScanner() throws Exception
	{
		// The blob is put at state 40 before main runs.
		int l_blob = file("main.txt", "text", 40);
		// main gets the scanner class name as its only argument.
		VirusScanInternal.main(new String[] { NoVirusScanner.class.getName() });
		assertEquals(48, state(l_blob));
	}

	@Test
	public void rescanWithoutEarlierScanEndsInScannedStates() throws Exception
	{
		int l_scanned = file("old.txt", "old", 48);
		int l_deleted = file("gone.txt", "deleted", 60);
		// Clearing the scan date of both blobs makes them due for a rescan; the test expects their
		// states to stay 48 and 60.
		sql("UPDATE XYF_BLOBS SET VIRUSSCAN_DATE = NULL WHERE BLOB_ID IN (" + l_scanned + "," + l_deleted + ")");
		// as in a JVM where no first scan ran
		Field l_class = VirusScanInternal.class.getDeclaredField("m_scannerClass");
		l_class.setAccessible(true);
		l_class.set(null, null);
		VirusScanInternal.rescanAll(ContentScanner.class);
		assertEquals(48, state(l_scanned));
		assertEquals(60, state(l_deleted));
	}

	@Test
	public void adminRescanRunsWithTheConfiguredScanner() throws Exception
	{
		int l_blob = file("admin.txt", "text", 48);
		sql("UPDATE XYF_BLOBS SET VIRUSSCAN_DATE = NULL WHERE BLOB_ID = " + l_blob);
		VirusRescanThread l_thread = new VirusRescanThread();
		// join waits at most 60 seconds; if the thread is still running, the count below finds no
		// match and fails.
		l_thread.start();
		l_thread.join(60000);
		// The count is 1 only if the blob is at 48 and now has a scan date set.
		assertEquals(1, query("SELECT COUNT(*) FROM XYF_BLOBS WHERE STORAGE_STATE = 48 AND VIRUSSCAN_DATE IS NOT NULL AND BLOB_ID = " + l_blob));
	}

	@Test
	public void scanThreadReportsEachOutcomeAndFreesItsSlot() throws Exception
	{
		// Clean content and fixed content both end at 48.
		assertEquals(48, scanInThread("clean.txt", "hello"));
		assertEquals(48, scanInThread("fixed.txt", "FIXED"));
		// A scanner error puts the blob back to 40.
		assertEquals(40, scanInThread("fail.txt", "FAIL"));
		// Unfixable content also ends at 48, but the file itself is removed, so find returns null.
		assertEquals(48, scanInThread("bad.txt", "a VIRUS here"));
		assertNull(find("/vscan/bad.txt"));
	}

	@Test
	public void periodicScanWithTheCopyingScannerDeletesWhatTheCommandFinds() throws Exception
	{
		File l_dir = Files.createTempDirectory("vscmd").toFile();
		File l_script = new File(l_dir, "scan.sh");
		// The script exits 1 when the file named by its first argument contains MARKER, and 0
		// otherwise.
		Files.write(l_script.toPath(), "grep -q MARKER \"$1\" && exit 1\nexit 0\n".getBytes());
		File l_store = new File(l_dir, "store");
		l_store.mkdir();
		Parameter l_class = Parameters.getGlobalParameter(Parameters.VIRUSSCAN_CLASS);
		// The current scanner class is saved so the finally block can restore it.
		String l_oldClass = l_class.getValue();
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		// the content has to be in a file system to be scanned
		ExternalStorageLocation l_loc = ExternalStorageLocation.create(l_store.getPath(), l_store.getPath(), l_ctx);
		// New files are stored in the temporary store directory instead of the database, since the
		// copying scanner needs content on disk.
		DocumentStore.findDocumentStore("1", l_ctx).setStorageLocations(l_ctx, l_loc, null);
		Parameters.getGlobalParameter(Parameters.VIRUSSCAN_COPYING_COMMAND_LINE_TEMPLATE).setParameterValue("/bin/sh " + l_script.getPath() + " {0}", l_ctx);
		Parameters.getGlobalParameter(Parameters.VIRUSSCAN_COPYING_COMMAND_LINE_DIRECTORY).setParameterValue(new File(l_dir, "copies").getPath(), l_ctx);
		// Selects the copying scanner by its class name.
		l_class.setParameterValue("com.bridelin.fileSystem.virusScan.CopyingCommandLineVirusScanner", l_ctx);
		l_ctx.commitContext();
		// Reloads so that the changed location and parameters take effect in this JVM.
		reloadStorage();
		try
		{
			int l_clean = file("cmdclean.txt", "hello", 40);
			// Its blob ID is not needed; the check is only that the file is gone afterwards.
			file("cmdbad.txt", "a MARKER here", 40);
			// as the server's StorageThread does: the class named by the parameter
			VirusScanInternal.performScan();
			Field l_count = VirusScanInternal.class.getDeclaredField("m_blobsBeingScanned");
			l_count.setAccessible(true);
			// Waits up to 200 times 100 ms, about 20 seconds, for the count of blobs being scanned
			// to fall to 0.
			for (int i = 0; i < 200 && l_count.getInt(null) > 0; i++)
				Thread.sleep(100);
			assertEquals(48, state(l_clean));
			assertNull(find("/vscan/cmdbad.txt"));
			// The copies directory must be empty afterwards: the scanner removes each copy it
			// made.
			assertEquals(0, new File(l_dir, "copies").list().length);
		}
		finally
		{
			l_ctx = AdminUtil.getContextForAdmin("test");
			// Runs even when an assertion fails; the template and directory parameters keep the
			// test's values.
			DocumentStore.findDocumentStore("1", l_ctx).setStorageLocations(l_ctx, DatabaseStorageLocationImpl.getInstance(), null);
			l_class.setParameterValue(l_oldClass, l_ctx);
			l_ctx.commitContext();
			reloadStorage();
		}
	}

	/**
	 * The document store's storage locations, reloaded as a reload message does it; the parameter
	 * change's reload ran the licence check, so the parameters are loaded again past it.
	 */
	private static void reloadStorage() throws Exception
	{
		Properties l_reload = new Properties();
		l_reload.setProperty("reloadExternalStorageLocations", "Y");
		l_reload.setProperty("reloadConnectionPool", "Y");
		CacheMaster.reloadLocal(l_reload);
		AdminTestSupport.reloadParametersIfNeeded();
	}

	/**
	 * Takes the file's blob for scanning as the batch scan does (40, then 45), runs a scan thread
	 * on a copy of the content and returns the blob's state afterwards.
	 */
	private static int scanInThread(String p_name, String p_content) throws Exception
	{
		// A batch scan first takes any blobs left at state 40 by earlier files, so that the lookup
		// below picks this file's blob; the assertion checks that it does.
		VirusScanInternal.performScan(NoVirusScanner.class);
		int l_blobID = file(p_name, p_content, 40);
		JDBCConnection l_dbcon = JDBCConnectionPool.borrowConnection("1");
		BinaryObject l_blob;
		try
		{
			// Set before the state change so that the commit below writes it.
			l_dbcon.setNeedToCommit(true);
			l_blob = BinaryObject.getBinaryObjectForVirusScan(l_dbcon);
			assertEquals(l_blobID, l_blob.getBlobID());
			// Moves the blob to 45, as the batch scan does after taking it.
			l_blob.setNewVirusScanState(45, l_dbcon);
			l_dbcon.commit();
		}
		finally
		{
			JDBCConnectionPool.returnConnection(l_dbcon);
		}
		// The thread scans a temporary copy with the same content, not the stored blob.
		File l_copy = File.createTempFile("scan", ".txt");
		Files.write(l_copy.toPath(), p_content.getBytes());
		Field l_count = VirusScanInternal.class.getDeclaredField("m_blobsBeingScanned");
		l_count.setAccessible(true);
		// Set to 1 as if the batch scan had counted this blob; the thread must bring it back to 0.
		l_count.setInt(null, 1);
		VirusScanThread l_thread = new VirusScanThread(new ContentScanner(), new VirusScanFile(l_copy.getPath(), null), "1", l_blob);
		l_thread.start();
		l_thread.join(20000);
		// 0 shows the thread freed its slot, including when the scanner threw.
		assertEquals(0, l_count.getInt(null));
		return state(l_blobID);
	}

	/** Creates /vscan/<name> and sets its blob's storage state; returns the blob ID. */
	private static int file(String p_name, String p_content, int p_state) throws Exception
	{
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		DirectoryEntry l_file = (DirectoryEntry) FileSystem.createFile(new CreateFileData(s_vs, "/vscan", p_name, "text/plain", s_owner, new ByteArrayInputStream(p_content.getBytes())), l_ctx);
		l_ctx.commitContext();
		// Reads the blob ID from the first version row of the new file.
		try (Connection l_con = TestBase.connect(TestBase.getDocstoreDatabaseName()); Statement l_stmt = l_con.createStatement();
			 ResultSet l_rs = l_stmt.executeQuery("SELECT BLOB_ID FROM XYF_FILE_VERSIONS WHERE FILE_ID = " + l_file.getID()))
		{
			l_rs.next();
			int l_blob = l_rs.getInt(1);
			// Overwrites the state directly in the database, bypassing the API, so each test
			// starts its scan from a known state.
			l_stmt.executeUpdate("UPDATE XYF_BLOBS SET STORAGE_STATE = " + p_state + " WHERE BLOB_ID = " + l_blob);
			return l_blob;
		}
	}

	private static int state(int p_blob) throws Exception
	{
		return query("SELECT STORAGE_STATE FROM XYF_BLOBS WHERE BLOB_ID = " + p_blob);
	}

	private static int query(String p_sql) throws Exception
	{
		try (Connection l_con = TestBase.connect(TestBase.getDocstoreDatabaseName()); Statement l_stmt = l_con.createStatement();
			 ResultSet l_rs = l_stmt.executeQuery(p_sql))
		{
			// Returns -1 when the query yields no row, for example an unknown blob ID.
			return l_rs.next() ? l_rs.getInt(1) : -1;
		}
	}

	private static void sql(String p_sql) throws Exception
	{
		try (Connection l_con = TestBase.connect(TestBase.getDocstoreDatabaseName()); Statement l_stmt = l_con.createStatement())
		{
			l_stmt.executeUpdate(p_sql);
		}
	}

	private static Object find(String p_path) throws Exception
	{
		// Returns the entry, or the null the tests expect for a deleted file; the context is
		// always rolled back because it only reads.
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		try
		{
			return FileSystem.findEntry(s_vs, p_path, false, l_ctx);
		}
		finally
		{
			l_ctx.rollbackContext();
		}
	}
}
