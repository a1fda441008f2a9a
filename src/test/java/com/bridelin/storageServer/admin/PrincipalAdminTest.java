/*
 * Exercises the user and global-group admin actions end to end. Each step sends an action with its
 * name/value parameters through run, then checks the stored state through PrincipalManager,
 * FileSystem or the returned Result fields. addUser is shared by the tests here and returns the
 * new user's principal ID, which later actions take as their name parameter. Each test uses fixed
 * principal names that no other test here reuses.
 */
package com.bridelin.storageServer.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.comparators.api.PrincipalComparator;
import com.bridelin.security.api.GlobalGroup;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.testbase.TestBase;

import java.util.Arrays;

import org.junit.Test;

/** Users (add, modify, home directory, delete) and global groups. */
public class PrincipalAdminTest extends AdminTestSupport
{
	/**
	 * All principals and directories here live on the test host's virtual server, which serves
	 * both as the user location and as the home virtual server.
	 */
	static final String VS = TestBase.HOST;

	/**
	 * Adds a user with matching passwords and a home of "/home" plus the name, so "adm1" gets
	 * "/homeadm1". It then looks the user up by name and virtual server, fails the test if nothing
	 * is found, and returns the principal ID.
	 */
	static String addUser(String p_name) throws Exception
	{
		run("action", "AddUser", "name", p_name, "password", "secret1", "password2", "secret1", "userlocation", VS,
			"homevserver", VS, "homedir", "/home" + p_name, "newUserTemplate", "**dontCreateHomeDir**", "email", p_name + "@example.com");
		UserBase l_user = PrincipalManager.findUser(p_name, VS);
		assertNotNull(l_user);
		return l_user.getPrincipalID();
	}

	@Test
	public void userAddModifyHomeRenameDelete() throws Exception
	{
		String l_pid = addUser("adm1");

		// ModifyUser takes the principal ID, not the user name, yet the returned message is
		// expected to mention the user name.
		Result l_r = run("action", "ModifyUser", "name", l_pid, "fullname", "Admin One", "email", "one@example.com", "target", "modifyuser.jsp");
		assertTrue(l_r.field("msg"), l_r.field("msg").contains("adm1"));
		assertEquals("Admin One", PrincipalManager.findUser(l_pid).getDisplayName());

		// Creates the top-level directory the new home will sit under, backed by document store 1.
		run("action", "AddTopLevelDirectory", "dirname", "homes1", "vserver", VS, "docStore", "1");
		// the user has no rights on /homes1: the administrator is asked to confirm
		Result l_confirm = run("action", "ModifyUserHomeDir", "name", l_pid, "newhomedir", "/homes1/adm1", "newhomevserver", VS, "createnewhome", "T");
		// The confirm response carries force=T and repeats the action so it can be resubmitted;
		// until then the home directory stays unchanged.
		assertEquals("T", l_confirm.field("force"));
		assertEquals("ModifyUserHomeDir", l_confirm.field("action"));
		assertEquals("/homeadm1", PrincipalManager.findUser(l_pid).getHomeDirectoryName());
		// Resubmitting with force=T moves the home, and with createnewhome=T the new directory is
		// then expected to exist.
		run("action", "ModifyUserHomeDir", "name", l_pid, "newhomedir", "/homes1/adm1", "newhomevserver", VS, "createnewhome", "T", "force", "T");
		assertEquals("/homes1/adm1", PrincipalManager.findUser(l_pid).getHomeDirectoryName());
		assertNotNull(FileSystem.findEntry(VirtualServer.find(VS), "/homes1/adm1", false, TestBase.getUnauthenticatedContext()));

		// Renaming keeps the principal ID; the user is then found under the new name.
		run("action", "ModifyUserName", "name", l_pid, "newusername", "adm1b", "newhomedir", "/homes1/adm1", "newhomevserver", VS);
		assertNotNull(PrincipalManager.findUser("adm1b", VS));

		// The principal ID is fetched again by the new name before deletion.
		run("action", "DeleteUser", "name", PrincipalManager.findUser("adm1b", VS).getPrincipalID());
		assertNull(PrincipalManager.findUser("adm1b", VS));
	}

	@Test
	public void userAddRejectsUnmatchedPasswords() throws Exception
	{
		try {
			run("action", "AddUser", "name", "adm2", "password", "a1", "password2", "b2", "userlocation", VS,
				"homevserver", VS, "homedir", "/homeadm2");
			fail();
		}
		catch (AdminInputException l_aie) {
			// The exception message is rendered for a request built from an empty parameter map.
			assertEquals("The passwords do not match.", l_aie.getMessage(request(new java.util.HashMap())));
		}
		// A rejected add must leave no user behind.
		assertNull(PrincipalManager.findUser("adm2", VS));
	}

	@Test
	public void globalGroupAddMembersDelete() throws Exception
	{
		addUser("adm3");
		Result l_r = run("action", "AddGlobalGroup", "name", "admgroup", "vserver", VS, "description", "d",
			"numusers", "1", "username0", "adm3", "uservserver0", VS, "target", "creategroup.jsp");
		// The search by name on this virtual server, with -1 as the last argument, must yield
		// exactly the one new group.
		GlobalGroup[] l_groups = (GlobalGroup[]) PrincipalManager.searchForGroups("admgroup", null, VS, -1).getGroups();
		assertEquals(1, l_groups.length);
		assertTrue(l_r.field("msg"), l_r.field("msg").contains("admgroup"));
		String l_gid = l_groups[0].getPrincipalID();

		// Removal names the group both by principal ID and by name, and the member by user name
		// and virtual server.
		l_r = run("action", "DeleteSingleUserFromGlobalGroup", "principalid", l_gid, "name", "admgroup", "username", "adm3",
			"uservserver", VS, "target", "creategroup.jsp");
		assertEquals("User adm3 was removed from the group.", l_r.field("msg"));

		run("action", "DeleteGlobalGroup", "principalid", l_gid);
		assertNull(PrincipalManager.findGlobalGroup(l_gid));
	}

	@Test
	public void principalComparatorSortsAscending() throws Exception
	{
		// "cmpb" is added before "cmpa", so the array starts out in descending order, and only an
		// ascending sort on ID puts "cmpa" first.
		Principal[] l_principals = { PrincipalManager.findUser(addUser("cmpb")), PrincipalManager.findUser(addUser("cmpa")) };
		Arrays.sort(l_principals, new PrincipalComparator("en", PrincipalComparator.ID, PrincipalComparator.ASCENDING));
		assertEquals("cmpa", l_principals[0].getID());
	}
}
