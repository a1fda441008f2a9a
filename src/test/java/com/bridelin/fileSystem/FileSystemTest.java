/*
 * Tests the FileSystem API end to end under the /fst top-level directory, whose trash can
 * /fst/trash is named in setUp and created right after /fst is committed. Each test builds its own
 * subdirectory with its own name, so the tests share only /fst and its trash can. The createFile
 * helper commits straight after creating, and content reads a file back as UTF-8 text. The tests
 * follow one pattern: change entries, commit, and check through lookups by path.
 */
package com.bridelin.fileSystem;

import static org.junit.Assert.*;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.*;
import com.bridelin.testbase.TestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Entry lookup, creation, the root, delete/move/copy with the trash can, and WebDAV locks. */
public class FileSystemTest
{
	private static VirtualServer s_vs;
	private static String s_me;

	@BeforeClass
	public static void setUp() throws Exception
	{
		TestBase.init();
		s_vs = VirtualServer.getDefaultVirtualServer();
		Context l_ctx = context();
		s_me = l_ctx.getContextUser().getPrincipalID();
		CreateTopLevelDirectoryData l_tld = new CreateTopLevelDirectoryData(s_vs, "/fst", "1", s_me);
		// The trash can is named before it exists; the directory is created inside /fst once /fst
		// itself is committed.
		l_tld.setTrashcan("/fst/trash");
		FileSystem.createTopLevelDirectory(l_tld, l_ctx);
		l_ctx.commitContext();
		FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/fst", "trash", s_me), l_ctx);
		l_ctx.commitContext();
	}

	static Context context() throws Exception
	{
		return AdminUtil.getContextForAdmin("FileSystemTest");
	}

	static FileSystemFile createFile(String p_dir, String p_name, String p_content, Context p_ctx) throws Exception
	{
		FileSystemFile l_file = FileSystem.createFile(new CreateFileData(s_vs, p_dir, p_name, "text/plain", s_me,
			new ByteArrayInputStream(p_content.getBytes("UTF-8"))), p_ctx);
		// Committing inside the helper makes each file visible to later lookups and to other
		// contexts straight away.
		p_ctx.commitContext();
		return l_file;
	}

	static String content(String p_path, Context p_ctx) throws Exception
	{
		ByteArrayOutputStream l_out = new ByteArrayOutputStream();
		((FileSystemFile) FileSystem.getEntry(s_vs, p_path, false, p_ctx)).getFileContent(l_out);
		// Decodes with the same UTF-8 used by createFile, so the comparisons are byte-exact.
		return l_out.toString("UTF-8");
	}

	@Test
	public void createAndFindEntries() throws Exception
	{
		Context l_ctx = context();
		FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/fst", "find", s_me), l_ctx);
		l_ctx.commitContext();
		FileSystemFile l_file = createFile("/fst/find", "a.txt", "hello", l_ctx);

		assertEquals("hello", content("/fst/find/a.txt", l_ctx));
		// A path with a trailing slash still resolves to the directory.
		assertTrue(FileSystem.getEntry(s_vs, "/fst/find/", false, l_ctx) instanceof Directory);
		// findEntry gives null for a missing path instead of an entry.
		assertNull(FileSystem.findEntry(s_vs, "/fst/find/none", false, l_ctx));
		// Looking up by the file's name ID returns an entry whose name is the full path.
		assertEquals("/fst/find/a.txt", FileSystem.getEntryFromID(l_file.getNameID(), l_ctx).getName());
		// a file can't be made under the root, only a top-level directory
		try
		{
			FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/", "x", s_me), l_ctx);
			fail();
		}
		catch (InvalidEntryNameException l_e)
		{
			// Rolling back clears the refused create from the context.
			l_ctx.rollbackContext();
		}
	}

	@Test
	public void rootListsTopLevelDirectoriesAndRefusesChanges() throws Exception
	{
		Context l_ctx = context();
		FileSystemEntry l_root = FileSystem.getEntry(s_vs, "/", false, l_ctx);
		assertTrue(l_root instanceof RootDirectory);
		// The root has no owner principal.
		assertNull(l_root.getEntryOwnerPrincipalID());
		boolean l_found = false;
		// Entry names are full paths, so the top-level directory appears as "/fst".
		FileSystemEntry[] l_kids = ((FileSystemDirectory) l_root).getReadableDirectoryContents(false);
		for (int i = 0; i < l_kids.length; i++)
			l_found |= l_kids[i].getName().equals("/fst");
		assertTrue(l_found);
		try
		{
			// Deleting the root must be refused with InvalidRequestException.
			l_root.delete();
			fail();
		}
		catch (InvalidRequestException l_e)
		{
			l_ctx.rollbackContext();
		}
	}

	@Test
	public void deleteGoesToTrashCanMoveAndCopy() throws Exception
	{
		Context l_ctx = context();
		FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/fst", "mv", s_me), l_ctx);
		l_ctx.commitContext();
		createFile("/fst/mv", "b.txt", "bee", l_ctx);

		// Moving to /fst under a new name must remove the old path and keep the content.
		FileSystem.getEntry(s_vs, "/fst/mv/b.txt", false, l_ctx).move("/fst", "b2.txt", false);
		l_ctx.commitContext();
		assertNull(FileSystem.findEntry(s_vs, "/fst/mv/b.txt", false, l_ctx));
		assertEquals("bee", content("/fst/b2.txt", l_ctx));

		// The copy must leave the source in place and create /fst/mv/c.txt with the same content.
		FileSystem.getEntry(s_vs, "/fst/b2.txt", false, l_ctx).copyToLocal(-1, s_vs, "/fst/mv", "c.txt", s_me, false);
		l_ctx.commitContext();
		assertEquals("bee", content("/fst/mv/c.txt", l_ctx));
		assertEquals("bee", content("/fst/b2.txt", l_ctx));

		// Because /fst has a trash can, delete is expected to put the file into /fst/trash under
		// its own name rather than drop its content.
		FileSystem.getEntry(s_vs, "/fst/b2.txt", false, l_ctx).delete();
		l_ctx.commitContext();
		assertNull(FileSystem.findEntry(s_vs, "/fst/b2.txt", false, l_ctx));
		assertEquals("bee", content("/fst/trash/b2.txt", l_ctx));
	}

	@Test
	public void subtreeMovesUpWithinItsQuotaDirectory() throws Exception
	{
		Context l_ctx = context();
		CreateDirectoryData l_quota = new CreateDirectoryData(s_vs, "/fst", "qm", s_me);
		// The quota is 10 bytes and the file below is 8, so counting that file a second time, 16
		// bytes, would exceed it.
		l_quota.setQuota(10);
		FileSystem.createDirectory(l_quota, l_ctx);
		FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/fst/qm", "sub", s_me), l_ctx);
		FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/fst/qm/sub", "deep", s_me), l_ctx);
		l_ctx.commitContext();
		createFile("/fst/qm/sub/deep", "d.txt", "12345678", l_ctx);

		// the subtree is already counted in /fst/qm, so moving it up there needs no new room
		FileSystem.getEntry(s_vs, "/fst/qm/sub/deep", false, l_ctx).move("/fst/qm", "deep", false);
		l_ctx.commitContext();
		// The file is found under the new path, so the whole subtree moved with its directory.
		assertEquals("12345678", content("/fst/qm/deep/d.txt", l_ctx));
	}

	@Test
	public void renamedTopLevelDirectoryKeepsItsTrashCan() throws Exception
	{
		Context l_ctx = context();
		CreateTopLevelDirectoryData l_tld = new CreateTopLevelDirectoryData(s_vs, "/fsr", "1", s_me);
		// /fsr is given the trash can of /fst.
		l_tld.setTrashcan("/fst/trash");
		FileSystem.createTopLevelDirectory(l_tld, l_ctx);
		l_ctx.commitContext();
		createFile("/fsr", "t.txt", "tee", l_ctx);

		// The top-level directory is renamed; the delete below checks that the trash can setting
		// came along with it.
		FileSystem.findTopLevelDirectoryEntry(s_vs, "/fsr", l_ctx).rename(s_vs, "/fsr2", l_ctx);
		l_ctx.commitContext();
		FileSystem.getEntry(s_vs, "/fsr2/t.txt", false, l_ctx).delete();
		l_ctx.commitContext();
		assertEquals("tee", content("/fst/trash/t.txt", l_ctx));
	}

	@Test
	public void depthInfinityLockCoversChildrenUntilDeleted() throws Exception
	{
		Context l_ctx = context();
		FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/fst", "lk", s_me), l_ctx);
		l_ctx.commitContext();
		createFile("/fst/lk", "x.txt", "x", l_ctx);

		FileSystemEntry l_dir = FileSystem.getEntry(s_vs, "/fst/lk", false, l_ctx);
		// An exclusive lock of infinite depth on the directory, with "me" as its WebDAV owner.
		LockEntry l_lock = l_dir.lock(LockEntry.EXCLUSIVE_LOCK, LockEntry.INFINITY_DEPTH, 600, "me");
		l_ctx.commitContext();
		// a file made later inside the locked directory joins the lock
		createFile("/fst/lk", "y.txt", "y", l_ctx);

		// A second context reads the stored lock: the child must report exactly one lock, with the
		// directory lock's ID, depth and owner.
		Context l_other = context();
		FileSystemEntry l_x = FileSystem.getEntry(s_vs, "/fst/lk/x.txt", false, l_other);
		LockEntry[] l_locks = l_x.getLocks();
		assertEquals(1, l_locks.length);
		assertEquals(l_lock.getID(), l_locks[0].getID());
		assertEquals(LockEntry.INFINITY_DEPTH, l_locks[0].getDepth());
		assertEquals("me", l_locks[0].getWebdavLockOwner());
		assertEquals(1, FileSystem.getEntry(s_vs, "/fst/lk/y.txt", false, l_other).getLocks().length);
		try
		{
			// Even a shared lock on the child is refused while the exclusive lock covers it.
			l_x.lock(LockEntry.SHARED_LOCK, 0, 600, "other");
			fail();
		}
		catch (EntryLockedException l_e)
		{
			// Rolling back clears the refused lock before l_other is used again below.
			l_other.rollbackContext();
		}

		l_dir = FileSystem.getEntry(s_vs, "/fst/lk", false, l_ctx);
		// Deleting the lock by ID on the directory is expected to free the children too, as the
		// next two checks show.
		l_dir.deleteLock(l_dir.getLock(l_lock.getID()));
		l_ctx.commitContext();
		assertFalse(FileSystem.getEntry(s_vs, "/fst/lk/x.txt", false, l_other).hasExistingLocks());
		assertFalse(FileSystem.getEntry(s_vs, "/fst/lk", false, l_other).hasExistingLocks());
		// shared locks may be stacked
		l_x = FileSystem.getEntry(s_vs, "/fst/lk/x.txt", false, l_other);
		l_x.lock(LockEntry.SHARED_LOCK, 0, 600, "a");
		l_x.lock(LockEntry.SHARED_LOCK, 0, 600, "b");
		// Committed in l_other and read through l_ctx, so both shared locks must have been stored.
		l_other.commitContext();
		assertEquals(2, FileSystem.getEntry(s_vs, "/fst/lk/x.txt", false, l_ctx).getLocks().length);
	}

	@Test
	public void daslQueryListsCollectionAndRootQueryAddsRoot() throws Exception
	{
		Context l_ctx = context();
		FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/fst", "q", s_me), l_ctx);
		l_ctx.commitContext();
		createFile("/fst/q", "1.txt", "1", l_ctx);
		createFile("/fst/q", "2.txt", "2", l_ctx);
		// as a depth-1 PROPFIND runs it
		com.bridelin.webdav.dasl.DaslResultSetImpl l_res = DaslQuery.executeQuery(s_vs, "/fst/q", 1, new java.util.Vector(0), l_ctx, true, -1, "ALLPROP", new java.util.Vector(), false, null);
		// Depth 1 returns the collection itself plus its two files: 1 + 2 = 3 results.
		assertEquals(3, l_res.getQueryResultSize());
		// At depth 0 on "/" the one result is the root directory itself.
		l_res = DaslQuery.executeQuery(s_vs, "/", 0, new java.util.Vector(0), l_ctx, true, -1, "ALLPROP", new java.util.Vector(), false, null);
		assertEquals(1, l_res.getQueryResultSize());
		assertTrue(l_res.getFirstFileSystemEntry() instanceof RootDirectory);
	}
}
