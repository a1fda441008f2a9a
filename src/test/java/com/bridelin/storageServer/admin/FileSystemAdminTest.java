/*
 * Runs admin actions through AdminTestSupport.run against the virtual server named by
 * TestBase.HOST and checks the storage server afterwards with FileSystem.findEntry. Each test
 * creates its own top-level directory (fstop, fsperm, fsimport), so no entries are shared between
 * tests. The written page's hidden msg field carries the confirmation the assertions read.
 */
package com.bridelin.storageServer.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.testbase.TestBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Top-level and regular directories, entry deletes, permissions. */
public class FileSystemAdminTest extends AdminTestSupport
{
	static final String VS = TestBase.HOST;

	@Test
	public void directoriesAddAndDelete() throws Exception
	{
		// The action answers with a page whose msg field names the new directory, e.g. "/fstop".
		Result l_r = run("action", "AddTopLevelDirectory", "dirname", "fstop", "vserver", VS, "docStore", "1", "target", "index.html");
		assertTrue(l_r.field("msg"), l_r.field("msg").contains("/fstop"));
		run("action", "AddRegularDirectory", "name", "/fstop", "dirname", "sub", "vserver", VS);
		VirtualServer l_vs = VirtualServer.find(VS);
		assertNotNull(FileSystem.findEntry(l_vs, "/fstop/sub", false, TestBase.getUnauthenticatedContext()));

		// After the delete the same lookup must return null.
		run("action", "DeleteEntry", "toDeleteEntry", "/fstop/sub", "vserver", VS);
		assertNull(FileSystem.findEntry(l_vs, "/fstop/sub", false, TestBase.getUnauthenticatedContext()));
	}

	@Test
	public void directoryPermissions() throws Exception
	{
		run("action", "AddTopLevelDirectory", "dirname", "fsperm", "vserver", VS, "docStore", "1");
		// The ACE is named by newaces; YesChanged on its RF field and NoChanged on its WF field
		// must leave it readable and not writeable, as asserted below.
		Result l_r = run("action", "ModifyTopDirectoryPermissions", "name", "/fsperm", "vserver", VS,
			"newaces", "AUTHENTICATED@PUBLIC", "AUTHENTICATED@PUBLIC@RF", "YesChanged", "AUTHENTICATED@PUBLIC@WF", "NoChanged", "target", "index.html");
		assertTrue(l_r.field("msg"), l_r.field("msg").contains("/fsperm"));
		FileSystemEntry l_dir = FileSystem.findEntry(VirtualServer.find(VS), "/fsperm", false, AdminUtil.getContextForAdmin("test"));
		assertTrue(l_dir.getAccessControlEntry("AUTHENTICATED@PUBLIC").isReadable());
		assertFalse(l_dir.getAccessControlEntry("AUTHENTICATED@PUBLIC").isWriteable());
	}

	@Test
	public void contentImportWithoutLogFile() throws Exception
	{
		// Builds a local tree with a.txt and sub/b.txt to import.
		File l_root = Files.createTempDirectory("import").toFile();
		new File(l_root, "sub").mkdir();
		Files.write(new File(l_root, "a.txt").toPath(), "alpha".getBytes("UTF-8"));
		Files.write(new File(l_root, "sub/b.txt").toPath(), "beta".getBytes("UTF-8"));
		run("action", "AddTopLevelDirectory", "dirname", "fsimport", "vserver", VS, "docStore", "1");

		// An empty log file name runs the import with no log; although the message says started,
		// the lookups that follow require both files to exist once run returns.
		Result l_r = run("action", "Migrate", "localroot", l_root.getPath(), "remoteroot", "/fsimport", "vserver", VS,
			"logfile", new String(""), "lastmodified", "retainlastmodified", "day", "notset", "month", "notset", "year", "notset", "target", "index.html");
		assertEquals("The content import has been started.", l_r.field("msg"));
		Context l_ctx = TestBase.getUnauthenticatedContext();
		assertNotNull(FileSystem.findEntry(VirtualServer.find(VS), "/fsimport/a.txt", false, l_ctx));
		assertNotNull(FileSystem.findEntry(VirtualServer.find(VS), "/fsimport/sub/b.txt", false, l_ctx));

		// file edit: the owner given by name and location
		String l_owner = PrincipalAdminTest.addUser("fsowner");
		run("action", "ModifyFile", "name", "/fsimport/a.txt", "vserver", VS, "owner", "fsowner", "ownerlocation", VS, "contenttype", "text/plain");
		FileSystemFile l_file = (FileSystemFile) FileSystem.findEntry(VirtualServer.find(VS), "/fsimport/a.txt", false, AdminUtil.getContextForAdmin("test"));
		assertEquals(l_owner, l_file.getEntryOwnerPrincipalID());
	}
}
