/*
 * Integration tests for the background storage jobs, all on the file /stj/a.txt created in setUp.
 * setUp points document store "1" at two new external directories, a primary and a temporary one,
 * reloads the connection pool and starts the data mover. It then polls until the file's blob
 * reports the primary location. The later tests rely on that move having finished and on the blob
 * being a file under s_primary; tearDown sets the document store back to database storage.
 */
package com.bridelin.fileSystem;

import static org.junit.Assert.*;

import com.bridelin.common.CacheMaster;
import com.bridelin.common.DatabaseStorageLocationImpl;
import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.RecoveryManager;
import com.bridelin.storageServer.api.*;
import com.bridelin.testbase.TestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The storage jobs: the maintenance thread, the data mover (database to external storage),
 * recovery of primary files from their temporary copies, and the external storage check.
 */
public class StorageJobsTest
{
	/**
	 * Temporary directory used as primary storage; the blob's stored file name is resolved against
	 * it.
	 */
	private static VirtualServer s_vs;
	private static File s_primary;
	/**
	 * Compared with the blob's reported location to tell when the move has finished.
	 */
	private static ExternalStorageLocationImpl s_primaryLoc;

	@BeforeClass
	public static void setUp() throws Exception
	{
		TestBase.init();
		s_vs = VirtualServer.getDefaultVirtualServer();
		Context l_ctx = context();
		String l_me = l_ctx.getContextUser().getPrincipalID();
		FileSystem.createTopLevelDirectory(new CreateTopLevelDirectoryData(s_vs, "/stj", "1", l_me), l_ctx);
		l_ctx.commitContext();
		FileSystem.createFile(new CreateFileData(s_vs, "/stj", "a.txt", "text/plain", l_me, new ByteArrayInputStream("hello".getBytes())), l_ctx);
		l_ctx.commitContext();

		// data mover: the document store moves to external storage and its blobs follow
		s_primary = Files.createTempDirectory("primary").toFile();
		File l_temporary = Files.createTempDirectory("temporary").toFile();
		s_primaryLoc = (ExternalStorageLocationImpl) ExternalStorageLocation.create(s_primary.getPath(), s_primary.getPath(), l_ctx);
		ExternalStorageLocation l_tempLoc = ExternalStorageLocation.create(l_temporary.getPath(), l_temporary.getPath(), l_ctx);
		DocumentStore l_ds = DocumentStore.findDocumentStore("1", l_ctx);
		l_ds.setStorageLocations(l_ctx, s_primaryLoc, l_tempLoc);
		// The pool reload is requested in the same context and committed together with the new
		// locations.
		CacheMaster.setReloadConnectionPool(l_ctx);
		l_ctx.commitContext();
		// Migration starts on a freshly looked-up document store after the commit; the loop below
		// waits for it to finish.
		DocumentStore.findDocumentStore("1", l_ctx).migrateDataToNewStorageLocations();
		// Up to 300 checks 100 ms apart, about 30 seconds, ending early once the blob reports
		// s_primaryLoc; if it never does, dataMoverPutsBlobInExternalFile fails on its first
		// assertion.
		for (int i = 0; i < 300 && !s_primaryLoc.equals(location()); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		Context l_ctx = context();
		// Restores database storage with no temporary location, again committing the pool reload
		// together with the change.
		DocumentStore.findDocumentStore("1", l_ctx).setStorageLocations(l_ctx, DatabaseStorageLocationImpl.getInstance(), null);
		CacheMaster.setReloadConnectionPool(l_ctx);
		l_ctx.commitContext();
	}

	static Context context() throws Exception
	{
		return AdminUtil.getContextForAdmin("StorageJobsTest");
	}

	static FileSystemFile file(Context p_ctx) throws Exception
	{
		return (FileSystemFile) FileSystem.getEntry(s_vs, "/stj/a.txt", false, p_ctx);
	}

	/** The blob's current storage location and file name, read in a context of their own. */
	static Object location() throws Exception
	{
		Context l_ctx = context();
		try
		{
			// The context is only read from, so it is rolled back in finally, even when the lookup
			// throws.
			return file(l_ctx).getFileVersionStorageLocation();
		}
		finally
		{
			l_ctx.rollbackContext();
		}
	}

	static File primaryFile() throws Exception
	{
		Context l_ctx = context();
		try
		{
			// The stored file name is taken relative to s_primary, which holds only while the blob
			// sits in the primary location.
			return new File(s_primary, file(l_ctx).getFileVersionStorageFileName());
		}
		finally
		{
			l_ctx.rollbackContext();
		}
	}

	static String content() throws Exception
	{
		Context l_ctx = context();
		ByteArrayOutputStream l_out = new ByteArrayOutputStream();
		file(l_ctx).getFileContent(l_out);
		l_ctx.rollbackContext();
		return l_out.toString();
	}

	static int storageState(String p_fileName) throws Exception
	{
		// Queries the document-store database directly and matches the blob row by the end of
		// STORAGE_FILENAME, so only the last path part is needed; the assertion fails if no row
		// matches.
		try (Connection l_conn = TestBase.connect(TestBase.getDocstoreDatabaseName()); Statement l_stmt = l_conn.createStatement();
			 ResultSet l_rs = l_stmt.executeQuery("SELECT STORAGE_STATE FROM XYF_BLOBS WHERE STORAGE_FILENAME LIKE '%/" + p_fileName + "'"))
		{
			assertTrue(l_rs.next());
			return l_rs.getInt(1);
		}
	}

	@Test
	public void dataMoverPutsBlobInExternalFile() throws Exception
	{
		assertEquals(s_primaryLoc, location());
		assertTrue(primaryFile().isFile());
		assertEquals("hello", content());
	}

	@Test
	public void storageThreadChecksNewBlobs() throws Exception
	{
		// The thread must already be running; performAction runs one pass right away.
		assertTrue(StorageThread.getInstance().isRunning());
		StorageThread.getInstance().performAction();
		// Any state at or past BO_CHK_DUPLICATE_COMPLETE passes, however far beyond the duplicate
		// check the pass got.
		assertTrue(storageState(primaryFile().getName()) >= BinaryObject.BO_CHK_DUPLICATE_COMPLETE);
	}

	@Test
	public void recoveryRewritesLostPrimaryFromTemporaryCopy() throws Exception
	{
		Context l_ctx = context();
		// The primary copy is deleted by hand; recovery must report a positive count and should
		// rewrite the file from the temporary copy.
		assertTrue(primaryFile().delete());
		assertTrue(RecoveryManager.startRecovery(l_ctx, s_primaryLoc) > 0);
		l_ctx.rollbackContext();
		// Recovery is waited for by polling up to about 30 seconds for the file to reappear.
		for (int i = 0; i < 300 && !primaryFile().isFile(); i++)
			Thread.sleep(100);
		assertTrue(primaryFile().isFile());
		assertEquals("hello", content());
	}

	@Test
	public void storageCheckLogsAndMovesOrphans() throws Exception
	{
		// An orphan is a file under the primary location that no blob row names.
		File l_orphan = new File(s_primary, "2001/orphan.1");
		l_orphan.getParentFile().mkdirs();
		Files.write(l_orphan.toPath(), new byte[] { 1 });
		File l_log = File.createTempFile("check", ".log");
		Context l_ctx = context();
		// Runs the check over s_primary with its report written to l_log; with the last argument
		// true, the test expects orphans to be moved.
		RecoveryManager.ExternalStorageCheck(new String[] { s_primary.getPath() }, l_ctx, l_log.getPath(), true);
		l_ctx.rollbackContext();
		String l_text = "";
		// The log is reread every 100 ms until it contains "check finished", for at most about 30
		// seconds.
		for (int i = 0; i < 300 && !l_text.contains("check finished"); i++)
		{
			Thread.sleep(100);
			l_text = new String(Files.readAllBytes(l_log.toPath()));
		}
		assertTrue(l_text, l_text.contains("ORPHANED FILE: " + l_orphan.getPath()));
		// The real blob file must not show up in the report.
		assertFalse(l_text, l_text.contains(primaryFile().getName()));
		assertFalse(l_orphan.exists());
		// The orphan keeps its relative path 2001/orphan.1 under ORPHAN_DIRECTORY.
		assertTrue(new File(s_primary, ExternalStorageCheckThread.ORPHAN_DIRECTORY + "/2001/orphan.1").isFile());
	}
}
