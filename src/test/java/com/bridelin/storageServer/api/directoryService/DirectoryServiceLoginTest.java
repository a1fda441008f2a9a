/*
 * Starts an in-memory LDAP directory holding one domain entry and one user with a password. Setup
 * then points the server's LDAP parameters, default LDAP server and a new domain at that
 * directory, and commits before reloading the LDAP server state. The test checks that the
 * directory-service principal manager finds the user by ID and that the session manager logs in
 * only with the right password. Teardown stops the directory and reloads again.
 */
package com.bridelin.storageServer.api.directoryService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.ParameterMaster;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.directoryService.DomainImpl;
import com.bridelin.storageServer.directoryService.LdapServerUtil;
import com.bridelin.testbase.TestBase;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The LDAP user model against an in-memory directory on loopback: a user found by user ID in a
 * domain, and logged in by binding with the given password.
 */
public class DirectoryServiceLoginTest
{
	/**
	 * Shared by setup and teardown, and started once per class.
	 */
	private static InMemoryDirectoryServer s_ldap;
	private static LdapServer s_server;

	@BeforeClass
	public static void start() throws Exception
	{
		TestBase.init();
		// The base DN matches the domain created below; cn=app with its password is the
		// application bind account that the parameters name.
		InMemoryDirectoryServerConfig l_config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		l_config.addAdditionalBindCredentials("cn=app", "apppw");
		// Listening on port 0 of the test host picks a free port, read back later with
		// getListenPort.
		l_config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(TestBase.HOST), 0, null));
		s_ldap = new InMemoryDirectoryServer(l_config);
		s_ldap.add("dn: dc=example,dc=org", "objectClass: top", "objectClass: domain", "dc: example");
		// employeeNumber is the attribute the parameters use as the unique ID, and userPassword is
		// what a bind with "hankpw" is checked against.
		s_ldap.add("dn: uid=hank,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: hank", "cn: Hank Hill", "sn: Hill",
			"mail: hank@example.org", "employeeNumber: 4711", "userPassword: hankpw");
		s_ldap.startListening();

		Context l_ctx = AdminUtil.getContextForAdmin("DirectoryServiceLoginTest");
		String[][] l_params = { { "LDAP_APP_USER_DN", "cn=app" }, { "LDAP_APP_PASSWORD", "apppw" },
			{ "LDAP_USER_OBJECT_CLASS_ATTR_VAL", "inetOrgPerson" }, { "LDAP_USERID_ATTRIBUTE_NAME", "uid" },
			{ "LDAP_USER_DISPLAYNAME_ATTRIBUTE_NAME", "cn" }, { "LDAP_USER_EMAIL_ATTRIBUTE_NAME", "mail" },
			{ "LDAP_UNIQUEID_ATTRIBUTE_NAME", "employeeNumber" }, { "LDAP_GROUP_OBJECT_CLASS_ATTR_VAL", "groupOfNames" },
			{ "LDAP_GROUP_MEMBER_ATTR_NAME", "member" }, { "LDAP_GROUP_DISPLAY_NAME_ATTR_NAME", "cn" } };
		// Each name is a public static field of ParameterMaster, read by reflection and cast to
		// ParameterImpl to set its value in the admin context. A wrong name throws
		// NoSuchFieldException.
		for (int i = 0; i < l_params.length; i++)
			((com.bridelin.storageServer.admin.ParameterImpl) ParameterMaster.class.getField(l_params[i][0]).get(null))
				.setParameterValue(l_params[i][1], l_ctx);
		// The server is registered with the listener's actual port and made the default for the
		// current server group.
		s_server = LdapServerManager.addServer(TestBase.HOST, s_ldap.getListenPort(), false, l_ctx);
		LdapServerManager.setDefaultServer(s_server, ServerGroup.getCurrentServerGroup(), l_ctx);
		DomainImpl.internalCreateDomain("exampleorg", "test users", "dc=example,dc=org", "DEFAULT_USER_DOMAIN", l_ctx);
		l_ctx.commitContext();
		// The reload follows the commit so that it reads the committed settings.
		LdapServerUtil.reload();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		s_ldap.shutDown(true);
		LdapServerUtil.reload();
	}

	@Test
	public void findUserAndBindLogin() throws Exception
	{
		// The lookup takes the user ID and the name of the domain created in setup.
		DirectoryServiceUser l_user = (DirectoryServiceUser) new DirectoryServicePrincipalManager().findUser("hank", "exampleorg");
		assertEquals("uid=hank,dc=example,dc=org", l_user.getDN());
		assertEquals("Hank Hill", l_user.getDisplayName());
		assertEquals("hank@example.org", l_user.getEmailAddress());
		assertNull(new DirectoryServicePrincipalManager().findUser("nobody", "exampleorg"));

		DirectoryServiceSessionManager l_sessions = new DirectoryServiceSessionManager();
		// A bind with the user's password succeeds, and a wrong password returns false rather than
		// throwing.
		assertTrue(l_sessions.authenticateUser(l_user, "hankpw"));
		assertFalse(l_sessions.authenticateUser(l_user, "wrong"));
	}
}
