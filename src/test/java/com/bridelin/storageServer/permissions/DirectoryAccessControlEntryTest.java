/*
 * Creates /acl, /acl/d and /acl/d/sub once for the class, all owned by the unauthenticated
 * principal. setsStoresAndCascades sets the authenticated principal's entry on /acl/d with
 * cascading and checks both levels. It then changes /acl/d without cascading and checks that
 * /acl/d/sub kept its earlier value. ownerInheritFlagsStayOnTheEntry flips two of the owner's
 * inherit flags on /acl. Every check reads through a fresh context so it sees committed data.
 */
package com.bridelin.storageServer.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.testbase.TestBase;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Directory access control entries: the eight flags stored, kept where null, pushed down the tree
 * on request, and the owner's inherit flags kept on the entry itself.
 */
public class DirectoryAccessControlEntryTest
{
	private static VirtualServer s_vs;

	@BeforeClass
	public static void setUp() throws Exception
	{
		TestBase.init();
		s_vs = VirtualServer.getDefaultVirtualServer();
		Context l_ctx = AdminUtil.getContextForAdmin("DirectoryAccessControlEntryTest");
		String l_owner = PrincipalManager.getUnauthenticatedPrincipal().getPrincipalID();
		FileSystem.createTopLevelDirectory(new CreateTopLevelDirectoryData(s_vs, "/acl", "1", l_owner), l_ctx);
		// The top-level directory is committed before any child is created under it.
		l_ctx.commitContext();
		FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/acl", "d", l_owner), l_ctx);
		FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/acl/d", "sub", l_owner), l_ctx);
		l_ctx.commitContext();
	}

	private static DirectoryAccessControlEntry ace(String p_path, String p_principal, Context p_ctx) throws Exception
	{
		// The cast to the directory form means the path must name a directory.
		return (DirectoryAccessControlEntry) FileSystem.findEntry(s_vs, p_path, false, p_ctx).getAccessControlEntry(p_principal);
	}

	@Test
	public void setsStoresAndCascades() throws Exception
	{
		Context l_ctx = AdminUtil.getContextForAdmin("DirectoryAccessControlEntryTest");
		// The first argument turns cascading on. The eight flags follow in the order read, write,
		// delete, permission, then child-inherit read, write, delete, permission. Here read,
		// write, child-inherit read and child-inherit delete become true, and the four nulls are
		// left as they were, which the assertions below expect to be false.
		FileSystemEntry[] l_failed = ace("/acl/d", PrincipalManager.AUTHENTICATED_PRINCIPAL_ID, l_ctx).setAccessControlEntry(true,
			Boolean.TRUE, Boolean.TRUE, null, null, Boolean.TRUE, null, Boolean.TRUE, null);
		assertEquals(0, l_failed.length);
		l_ctx.commitContext();

		Context l_read = AdminUtil.getContextForAdmin("DirectoryAccessControlEntryTest");
		for (String l_path : new String[] { "/acl/d", "/acl/d/sub" })
		{
			DirectoryAccessControlEntry l_ace = ace(l_path, PrincipalManager.AUTHENTICATED_PRINCIPAL_ID, l_read);
			assertTrue(l_path, l_ace.isReadable() && l_ace.isWriteable() && l_ace.isChildInheritReadable() && l_ace.isChildInheritDeleteable());
			assertFalse(l_path, l_ace.isDeleteable() || l_ace.isPermissionable() || l_ace.isChildInheritWriteable() || l_ace.isChildInheritPermissionable());
		}
		// without cascading only the entry itself changes
		ace("/acl/d", PrincipalManager.AUTHENTICATED_PRINCIPAL_ID, l_read).setAccessControlEntry(false, Boolean.FALSE, null, null, null, null, null, null, Boolean.TRUE);
		l_read.commitContext();
		Context l_again = AdminUtil.getContextForAdmin("DirectoryAccessControlEntryTest");
		assertFalse(ace("/acl/d", PrincipalManager.AUTHENTICATED_PRINCIPAL_ID, l_again).isReadable());
		assertTrue(ace("/acl/d", PrincipalManager.AUTHENTICATED_PRINCIPAL_ID, l_again).isChildInheritPermissionable());
		assertTrue(ace("/acl/d/sub", PrincipalManager.AUTHENTICATED_PRINCIPAL_ID, l_again).isReadable());
		// Nothing is written in this context, so it is rolled back.
		l_again.rollbackContext();
	}

	@Test
	public void ownerInheritFlagsStayOnTheEntry() throws Exception
	{
		Context l_ctx = AdminUtil.getContextForAdmin("DirectoryAccessControlEntryTest");
		DirectoryAccessControlEntry l_owner = ace("/acl", PrincipalManager.OWNER_PRINCIPAL_ID, l_ctx);
		// The write inheritance flag is set to the opposite of what it was, so the test holds for
		// either starting value.
		boolean l_was = l_owner.isChildInheritWriteable();
		l_owner.setChildInheritWriteable(!l_was);
		// Read inheritance is flipped as well, to show the owner's entry will not let it be turned
		// off.
		l_owner.setChildInheritReadable(!l_owner.isChildInheritReadable());
		l_ctx.commitContext();

		Context l_read = AdminUtil.getContextForAdmin("DirectoryAccessControlEntryTest");
		DirectoryAccessControlEntry l_after = ace("/acl", PrincipalManager.OWNER_PRINCIPAL_ID, l_read);
		assertEquals(!l_was, l_after.isChildInheritWriteable());
		// the owner always keeps read inheritance
		assertTrue(l_after.isChildInheritReadable());
		l_read.rollbackContext();
	}
}
