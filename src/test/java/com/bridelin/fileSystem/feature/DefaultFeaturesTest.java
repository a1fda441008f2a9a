/*
 * Checks how a directory's default access-logging and default versioning properties reach entries
 * created under it, and what a move and the writeable flag change. Each test creates its own
 * directory under /feat, which setUp made once. It sets properties through add, commits, and then
 * reads the values back through a fresh admin context with findEntry and value. Property changes
 * reach the store only at commitContext, so every step that the next step reads from is committed
 * first. The directory names differ per test (on, off, no, locked, open), so the tests don't see
 * each other's entries in any run order.
 */
package com.bridelin.fileSystem.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.properties.api.PropertyInfo;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.testbase.TestBase;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Default versioning and default access logging: what new and moved entries inherit. */
public class DefaultFeaturesTest
{
	/**
	 * Shared by every test and set once in setUp; s_owner is the unauthenticated principal's ID,
	 * so that principal owns every entry created here.
	 */
	private static VirtualServer s_vs;
	private static String s_owner;

	@BeforeClass
	public static void setUp() throws Exception
	{
		TestBase.init();
		s_vs = VirtualServer.getDefaultVirtualServer();
		s_owner = PrincipalManager.getUnauthenticatedPrincipal().getPrincipalID();
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		FileSystem.createTopLevelDirectory(new CreateTopLevelDirectoryData(s_vs, "/feat", "1", s_owner), l_ctx);
		l_ctx.commitContext();
	}

	@Test
	public void newEntriesInheritTheParentsDefaults() throws Exception
	{
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		FileSystemDirectory l_dir = FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/feat", "on", s_owner), l_ctx);
		l_ctx.commitContext();
		// The three defaults are added before the directory has any child and are committed on the
		// next line, so the children created afterwards can see them.
		add(l_dir, PropertyInfos.DEFAULT_ACCESS_LOGGING, "true");
		add(l_dir, PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE, "false");
		add(l_dir, PropertyInfos.DEFAULT_VERSIONING, "true");
		l_ctx.commitContext();
		// The child directory and the file are created after that commit; sub should get each of
		// the three values set on its parent.
		FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/feat/on", "sub", s_owner), l_ctx);
		file("/feat/on", "f.txt", l_ctx);
		l_ctx.commitContext();

		l_ctx = AdminUtil.getContextForAdmin("test");
		FileSystemDirectory l_sub = (FileSystemDirectory) FileSystem.findEntry(s_vs, "/feat/on/sub", false, l_ctx);
		assertEquals("true", value(l_sub, PropertyInfos.DEFAULT_ACCESS_LOGGING));
		assertEquals("false", value(l_sub, PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE));
		assertEquals("true", value(l_sub, PropertyInfos.DEFAULT_VERSIONING));
		// Only properties set on the parent are carried over: the versioning writeable flag was
		// never set, so the child has none.
		assertNull(value(l_sub, PropertyInfos.DEFAULT_VERSIONING_WRITEABLE));
		FileSystemFile l_file = (FileSystemFile) FileSystem.findEntry(s_vs, "/feat/on/f.txt", false, l_ctx);
		// The file shows the defaults as its own flags rather than as properties: logging comes
		// from DEFAULT_ACCESS_LOGGING and revisions from DEFAULT_VERSIONING.
		assertTrue(l_file.isLogging());
		assertTrue(l_file.isRevisionable());

		// moved under a parent without the defaults: the directory drops them, the file keeps its settings
		FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/feat", "off", s_owner), l_ctx);
		l_ctx.commitContext();
		// The move runs on the directory object read through l_ctx and is committed through that
		// same context on the next line.
		l_sub.move("/feat/off", "sub", false);
		l_ctx.commitContext();
		// A new context reads the moved directory from the store instead of reusing the object
		// that was just moved.
		l_ctx = AdminUtil.getContextForAdmin("test");
		l_sub = (FileSystemDirectory) FileSystem.findEntry(s_vs, "/feat/off/sub", false, l_ctx);
		assertNull(value(l_sub, PropertyInfos.DEFAULT_ACCESS_LOGGING));
		assertNull(value(l_sub, PropertyInfos.DEFAULT_VERSIONING));
		// Only reads happened since the last commit, so the rollback just ends the context.
		l_ctx.rollbackContext();
	}

	@Test
	public void defaultOffTurnsLoggingOffOnlyWhereSet() throws Exception
	{
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		FileSystemDirectory l_dir = FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/feat", "no", s_owner), l_ctx);
		l_ctx.commitContext();
		add(l_dir, PropertyInfos.DEFAULT_ACCESS_LOGGING, "false");
		l_ctx.commitContext();
		CreateFileData l_data = new CreateFileData(s_vs, "/feat/no", "f.txt", "text/plain", s_owner, new ByteArrayInputStream("x".getBytes()));
		// The creator explicitly asks for logging on this file.
		l_data.setLoggingFlag(true);
		FileSystem.createFile(l_data, l_ctx);
		l_ctx.commitContext();
		l_ctx = AdminUtil.getContextForAdmin("test");
		// The parent's DEFAULT_ACCESS_LOGGING of "false" wins over the flag set on the create
		// data, so the stored file is not logged.
		assertFalse(((FileSystemFile) FileSystem.findEntry(s_vs, "/feat/no/f.txt", false, l_ctx)).isLogging());
		l_ctx.rollbackContext();
	}

	@Test
	public void usersMayChangeTheLoggingPolicyOnlyWhereItIsWriteable() throws Exception
	{
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		FileSystemDirectory l_locked = FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/feat", "locked", s_owner), l_ctx);
		FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/feat", "open", s_owner), l_ctx);
		l_ctx.commitContext();
		// Only the locked directory gets the writeable flag "false"; the open directory has no
		// flag at all.
		add(l_locked, PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE, "false");
		l_ctx.commitContext();

		// The unauthenticated principal is also the owner of both directories, so ownership is the
		// same in both cases and only the writeable flag differs.
		Context l_user = TestBase.getUnauthenticatedContext();
		// Accepted because the open directory carries no writeable flag.
		add((FileSystemDirectory) FileSystem.findEntry(s_vs, "/feat/open", false, l_user), PropertyInfos.DEFAULT_ACCESS_LOGGING, "true");
		l_user.commitContext();
		// A new context is needed because the previous one was committed.
		l_user = TestBase.getUnauthenticatedContext();
		add((FileSystemDirectory) FileSystem.findEntry(s_vs, "/feat/locked", false, l_user), PropertyInfos.DEFAULT_ACCESS_LOGGING, "true");
		try
		{
			// The veto comes at commit, not when the property is added; if the commit succeeds,
			// the test fails.
			l_user.commitContext();
			fail("vetoed");
		}
		catch (VetoEventException l_expected)
		{
		}
	}

	private static void file(String p_parent, String p_name, Context p_ctx) throws Exception
	{
		// Creates a one-byte text file owned by s_owner; the caller decides when to commit.
		FileSystem.createFile(new CreateFileData(s_vs, p_parent, p_name, "text/plain", s_owner, new ByteArrayInputStream("x".getBytes())), p_ctx);
	}

	private static void add(FileSystemDirectory p_dir, PropertyInfo p_info, String p_value) throws Exception
	{
		// addNewProperty takes the namespace and the name separately, so the PropertyInfo is split
		// into both.
		p_dir.addNewProperty(p_info.getPropertyNamespaceName(), p_info.getPropertyName(), p_value);
	}

	private static String value(FileSystemDirectory p_dir, PropertyInfo p_info) throws Exception
	{
		// Yields null when the property is absent, which lets tests use assertNull on defaults
		// that were never set or were dropped.
		com.bridelin.storageServer.properties.api.Property l_p = p_dir.findExistingProperty(p_info.getPropertyNamespaceName(), p_info.getPropertyName());
		return l_p == null ? null : l_p.getValue();
	}
}

