/*
 * Checks the access logger end to end: files created with the logging flag are read or deleted,
 * and their LogEntry rows are read back through getAccessLogs. setUp registers the single
 * AccessLogger instance for created, read and deleted events, and tearDown removes all three, so
 * the logger listens only while this class runs. The rows appear some time after the event, so
 * both tests poll with short sleeps instead of reading once after the commit.
 */
package com.bridelin.fileSystem.logger;

import static org.junit.Assert.assertEquals;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.LogEntry;
import com.bridelin.storageServer.api.StorageServerEventBroker;
import com.bridelin.testbase.TestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The access logger: one XYF_LOGS row per event of a logged file, read and deleted through the file. */
public class AccessLoggerTest
{
	private static VirtualServer s_vs;
	private static String s_owner;

	@BeforeClass
	public static void setUp() throws Exception
	{
		TestBase.init();
		s_vs = VirtualServer.getDefaultVirtualServer();
		s_owner = PrincipalManager.getUnauthenticatedPrincipal().getPrincipalID();
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		FileSystem.createTopLevelDirectory(new CreateTopLevelDirectoryData(s_vs, "/log", "1", s_owner), l_ctx);
		l_ctx.commitContext();
		// registered as the server start does when file-event logging is on
		StorageServerEventBroker.addFileSystemEntryCreatedListener(AccessLogger.getInstance(), true);
		// Each listener is registered with the flag true, and the same value is passed again on
		// removal in tearDown.
		StorageServerEventBroker.addFileSystemEntryReadListener(AccessLogger.getInstance(), true);
		StorageServerEventBroker.addFileSystemEntryDeletedListener(AccessLogger.getInstance(), true);
	}

	@AfterClass
	public static void tearDown()
	{
		// Removal uses the same instance and flag as registration, so later test classes don't run
		// with the logger attached.
		StorageServerEventBroker.removeFileSystemEntryCreatedListener(AccessLogger.getInstance(), true);
		StorageServerEventBroker.removeFileSystemEntryReadListener(AccessLogger.getInstance(), true);
		StorageServerEventBroker.removeFileSystemEntryDeletedListener(AccessLogger.getInstance(), true);
	}

	@Test
	public void loggedFileGetsOneRowPerEvent() throws Exception
	{
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		CreateFileData l_data = new CreateFileData(s_vs, "/log", "f.txt", "text/plain", s_owner, new ByteArrayInputStream("abc".getBytes()));
		// Only files with this flag are expected to get rows at all.
		l_data.setLoggingFlag(true);
		FileSystemFile l_file = FileSystem.createFile(l_data, l_ctx);
		l_ctx.commitContext();
		// Reading the content fires the read event; the bytes themselves are discarded.
		l_file.getFileContent(new ByteArrayOutputStream());
		l_ctx.commitContext();

		// Creation is logged as WRITE and the read as READ, in that order; actions waits until
		// both rows exist.
		assertEquals("[WRITE, READ]", actions(l_file, 2));
		// The recorded address is the "test" string given to getContextForAdmin, because that
		// context carried the events.
		assertEquals("test", l_file.getAccessLogs()[0].getAccessIPAddress());
		// The deletion takes effect at the commit; after it, the file has no rows left.
		l_file.deleteFileAccessLogEntries();
		l_ctx.commitContext();
		assertEquals(0, l_file.getAccessLogs().length);
		l_ctx.rollbackContext();
	}

	@Test
	public void lastOwnerReadsTheLogOfADeletedFile() throws Exception
	{
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		CreateFileData l_data = new CreateFileData(s_vs, "/log", "gone.txt", "text/plain", s_owner, new ByteArrayInputStream("abc".getBytes()));
		l_data.setLoggingFlag(true);
		FileSystemFile l_file = FileSystem.createFile(l_data, l_ctx);
		l_ctx.commitContext();
		// Waits for the creation row first, so the delete row that follows is the last one.
		actions(l_file, 1);
		l_file.delete();
		l_ctx.commitContext();
		LogEntry[] l_logs = new LogEntry[0];
		// Polls by path because the file object is deleted: up to 100 tries 100 ms apart, about 10
		// seconds, until the WRITE and DELETE rows both exist.
		for (int i = 0; i < 100 && l_logs.length < 2; i++, Thread.sleep(100))
			l_logs = FileSystem.getAccessLogs(s_vs, "/log/gone.txt", l_ctx);
		// The last row must be the deletion.
		assertEquals("DELETE", l_logs[l_logs.length - 1].getAction());
		l_ctx.rollbackContext();
	}

	/** Waits for the asynchronous logger to write p_count rows and returns their actions. */
	private static String actions(FileSystemFile p_file, int p_count) throws Exception
	{
		LogEntry[] l_logs = p_file.getAccessLogs();
		// If p_count rows never arrive within about 10 seconds, whatever exists is returned, so
		// the assertion shows the actual list.
		for (int i = 0; i < 100 && l_logs.length < p_count; i++, Thread.sleep(100))
			l_logs = p_file.getAccessLogs();
		StringBuffer l_actions = new StringBuffer();
		for (int i = 0; i < l_logs.length; i++)
			l_actions.append(i == 0 ? "" : ", ").append(l_logs[i].getAction());
		return "[" + l_actions + "]";
	}
}
