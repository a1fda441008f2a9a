/*
 * Creates a new-user template in one admin context and commits it together with an unregistered
 * user. The template has a home directory template with a "docs" sub-directory, and the
 * authenticated principal has read and read inheritance there. A second context checks that this
 * template is the default and builds the user's home at "/dave". A third context reads the result
 * back. The steps must commit in this order because each later context reads what the earlier one
 * stored, and the template is deleted at the end.
 */
package com.bridelin.storageServer.api.directoryService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.userTemplates.DirectoryTemplate;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.storageServer.api.userTemplates.PermissionsTemplate;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.testbase.TestBase;

import org.junit.Test;

/**
 * A new user's home built from the default new-user template: the home directory with its
 * sub-directory templates and permission templates, as a directory-service user's first login
 * builds it.
 */
public class NewUserHomeTest
{
	@Test
	public void homeFromDefaultTemplate() throws Exception
	{
		TestBase.init();
		VirtualServer l_vs = VirtualServer.getDefaultVirtualServer();
		Context l_ctx = AdminUtil.getContextForAdmin("NewUserHomeTest");
		NewUserTemplate l_template = NewUserTemplate.create("staff", "staff homes", true, l_ctx);
		DirectoryTemplate l_home = DirectoryTemplate.createHomeDirectoryTemplate("home", l_ctx);
		l_home.addDirectoryTemplate("docs", l_ctx);
		// a sub-directory template starts with its parent's permission templates
		PermissionsTemplate l_acl = l_home.getSubDirectoryTemplate("docs", l_ctx).getPermissionsTemplate(PrincipalManager.AUTHENTICATED_PRINCIPAL_ID, l_ctx);
		// Only read and read inheritance are switched on, so write is not granted here; the
		// assertFalse on isWriteable for /dave/docs depends on that.
		l_acl.setRead(true, l_ctx);
		l_acl.setChildInheritRead(true, l_ctx);
		// The home template is attached after its sub-directory and permission edits have been
		// made on it.
		l_template.setHomeDirectoryTemplate(l_home, l_ctx);
		UserBase l_user = PrincipalManager.createUnregisteredUser("dave", TestBase.HOST, InternalUser.encryptPassword("secret4"),
			"Dave", null, null, null, null, "en", "dave@example.com", null);
		// Committing here makes the template and the user visible to the separate build context
		// below.
		l_ctx.commitContext();

		Context l_build = AdminUtil.getContextForAdmin("NewUserHomeTest");
		assertEquals("staff", NewUserTemplate.getDefaultTemplate(l_build).getName());
		// The home is built in its own context; its entries can only be seen by the read context
		// after this build commits.
		DirectoryServiceSessionManager.createNewUserHome(l_vs, l_user, "/dave", l_build);
		l_build.commitContext();

		Context l_read = AdminUtil.getContextForAdmin("NewUserHomeTest");
		FileSystemEntry l_dir = FileSystem.findEntry(l_vs, "/dave", false, l_read);
		assertEquals(l_user.getPrincipalID(), l_dir.getEntryOwnerPrincipalID());
		// The home belongs to the new user, and the owner's access control entry on it must be
		// marked not deleteable.
		assertFalse(l_dir.getAccessControlEntry(PrincipalManager.OWNER_PRINCIPAL_ID).isDeleteable());
		DirectoryAccessControlEntry l_docs = (DirectoryAccessControlEntry) FileSystem.findEntry(l_vs, "/dave/docs", false, l_read)
			.getAccessControlEntry(PrincipalManager.AUTHENTICATED_PRINCIPAL_ID);
		assertTrue(l_docs.isReadable() && l_docs.isChildInheritReadable());
		assertFalse(l_docs.isWriteable());
		// The user is looked up again by principal ID, so the check sees the stored home directory
		// name rather than the object held in this test.
		assertEquals("/dave", PrincipalManager.findUser(l_user.getPrincipalID()).getHomeDirectoryName());
		// other tests in this JVM get the system's default template again
		NewUserTemplate.delete(NewUserTemplate.find("staff", l_read), l_read);
		l_read.commitContext();
	}
}
