/*
 * Registers users through a helper, builds directories owned by one of them in an admin context,
 * and asks permission questions of contexts opened for each user. The first test shows the owner
 * with full rights, a second user with none until the owner grants read to all authenticated
 * users, and the administrator with every right. The second test grants a user full rights and
 * then deletes that user's entry in the user's own context. The rights must be gone at once,
 * before any commit, and the change is rolled back.
 */
package com.bridelin.storageServer.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.testbase.TestBase;

import org.junit.Test;

/**
 * A context's permission checks through the configured file-system security manager: the owner,
 * other users by the entry's access control entries, the administrator everywhere.
 */
public class EntryPermissionsTest
{
	private static UserBase user(String p_id) throws Exception
	{
		// Every user gets the same password and an address built from its ID, and is registered at
		// once with its own token.
		UserBase l_user = PrincipalManager.createUnregisteredUser(p_id, TestBase.HOST, InternalUser.encryptPassword("secret5"),
			p_id, null, null, null, null, "en", p_id + "@example.com", null);
		PrincipalManager.registerUser(l_user.getPrincipalID(), l_user.getRegisterUserToken());
		return l_user;
	}

	@Test
	public void ownerOthersAndAdministrator() throws Exception
	{
		TestBase.init();
		VirtualServer l_vs = VirtualServer.getDefaultVirtualServer();
		UserBase l_frank = user("frank");
		UserBase l_gina = user("gina");
		Context l_admin = AdminUtil.getContextForAdmin("EntryPermissionsTest");
		FileSystem.createTopLevelDirectory(new CreateTopLevelDirectoryData(l_vs, "/perm", "1", l_frank.getPrincipalID()), l_admin);
		l_admin.commitContext();
		// The child directory is created only after the top-level directory has been committed.
		FileSystem.createDirectory(new CreateDirectoryData(l_vs, "/perm", "d", l_frank.getPrincipalID()), l_admin);
		l_admin.commitContext();

		Context l_owner = TestBase.getContext(l_frank);
		FileSystemEntry l_dir = FileSystem.findEntry(l_vs, "/perm/d", false, l_owner);
		assertTrue(l_owner.isEntryReadable(l_dir) && l_owner.isEntryWriteable(l_dir) && l_owner.isEntryPermissionable(l_dir));
		Context l_other = TestBase.getContext(l_gina);
		assertFalse(l_other.isEntryReadable(FileSystem.findEntry(l_vs, "/perm/d", false, l_other)));

		// Only the first flag, read, is granted to all authenticated users; the nulls leave the
		// others alone, and the checks below expect write and permission still refused.
		l_dir.getAccessControlEntry(PrincipalManager.AUTHENTICATED_PRINCIPAL_ID).setAccessControlEntry(Boolean.TRUE, null, null, null);
		l_owner.commitContext();
		// The second user's old context is dropped, and a new one is opened so the check sees the
		// grant the owner just committed.
		l_other.rollbackContext();
		Context l_after = TestBase.getContext(l_gina);
		FileSystemEntry l_seen = FileSystem.findEntry(l_vs, "/perm/d", false, l_after);
		assertTrue(l_after.isEntryReadable(l_seen));
		assertFalse(l_after.isEntryWriteable(l_seen) || l_after.isEntryPermissionable(l_seen));
		l_after.rollbackContext();

		Context l_admin2 = AdminUtil.getContextForAdmin("EntryPermissionsTest");
		FileSystemEntry l_any = FileSystem.findEntry(l_vs, "/perm/d", false, l_admin2);
		assertTrue(l_admin2.isEntryWriteable(l_any) && l_admin2.isEntryDeleteable(l_any) && l_admin2.isEntryPermissionable(l_any));
		l_admin2.rollbackContext();
	}

	@Test
	public void deletedEntryTakesItsRightsAway() throws Exception
	{
		TestBase.init();
		VirtualServer l_vs = VirtualServer.getDefaultVirtualServer();
		UserBase l_hank = user("hank");
		UserBase l_ivy = user("ivy");
		Context l_admin = AdminUtil.getContextForAdmin("EntryPermissionsTest");
		FileSystem.createTopLevelDirectory(new CreateTopLevelDirectoryData(l_vs, "/gone", "1", l_hank.getPrincipalID()), l_admin);
		l_admin.commitContext();
		Context l_owner = TestBase.getContext(l_hank);
		FileSystem.findEntry(l_vs, "/gone", false, l_owner).getAccessControlEntry(l_ivy.getPrincipalID())
			.setAccessControlEntry(Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
		l_owner.commitContext();

		Context l_ctx = TestBase.getContext(l_ivy);
		FileSystemEntry l_dir = FileSystem.findEntry(l_vs, "/gone", false, l_ctx);
		assertTrue(l_ctx.isEntryWriteable(l_dir));
		l_dir.deleteAccessControlEntry(l_ivy.getPrincipalID());
		// The check runs in the same context that deleted the entry, so the removal takes effect
		// before any commit.
		assertFalse(l_ctx.isEntryReadable(l_dir) || l_ctx.isEntryWriteable(l_dir));
		// The rollback undoes the deletion, so the stored grant is kept.
		l_ctx.rollbackContext();
	}
}
