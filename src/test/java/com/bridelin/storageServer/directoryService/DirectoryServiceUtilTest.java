/*
 * Starts an in-memory LDAP server on loopback with one user entry and an extra bind identity for
 * the application account. It then registers two LDAP servers: one on a port that was opened and
 * closed again so nothing listens there, and the live one. The unreachable server is made the
 * group's default, so after a reload a bind tries it first and must move on to the live server.
 * All tests share this static state, and the tests that need the live server set it as active
 * themselves.
 */
package com.bridelin.storageServer.directoryService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.ParameterMaster;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.directoryService.LdapServer;
import com.bridelin.storageServer.api.directoryService.LdapServerManager;
import com.bridelin.testbase.TestBase;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LDAP through an in-memory directory on loopback: the configured servers in sequence, bind login,
 * fail-over from a server that does not answer, and search with the application user.
 */
public class DirectoryServiceUtilTest
{
	private static InMemoryDirectoryServer s_ldap;
	private static LdapServer s_dead;
	private static LdapServer s_live;

	@BeforeClass
	public static void start() throws Exception
	{
		TestBase.init();
		InMemoryDirectoryServerConfig l_config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		l_config.addAdditionalBindCredentials("cn=app", "apppw");
		// Port 0 lets the in-memory server choose a free port; the real port is read later with
		// getListenPort.
		l_config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(TestBase.HOST), 0, null));
		s_ldap = new InMemoryDirectoryServer(l_config);
		s_ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		s_ldap.add("dn: uid=alice,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A", "userPassword: alicepw");
		s_ldap.startListening();

		int l_deadPort;
		// The socket is closed as soon as its port is read, leaving a local port with no listener,
		// so connections to the dead server are refused.
		try (ServerSocket l_socket = new ServerSocket(0, 1, InetAddress.getByName(TestBase.HOST)))
		{
			l_deadPort = l_socket.getLocalPort();
		}
		Context l_ctx = AdminUtil.getContextForAdmin("DirectoryServiceUtilTest");
		// These application credentials match the extra bind identity given to the in-memory
		// server; searchWithApplicationUser binds with the same pair.
		ParameterMaster.LDAP_APP_USER_DN.setParameterValue("cn=app", l_ctx);
		ParameterMaster.LDAP_APP_PASSWORD.setParameterValue("apppw", l_ctx);
		s_dead = LdapServerManager.addServer(TestBase.HOST, l_deadPort, false, l_ctx);
		s_live = LdapServerManager.addServer(TestBase.HOST, s_ldap.getListenPort(), false, l_ctx);
		// With the unreachable server as default, the fail-over path is what
		// bindFailsOverToTheNextServer exercises.
		LdapServerManager.setDefaultServer(s_dead, ServerGroup.getCurrentServerGroup(), l_ctx);
		l_ctx.commitContext();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		Context l_ctx = AdminUtil.getContextForAdmin("DirectoryServiceUtilTest");
		// the last server cannot be deleted; the default moves to it
		LdapServerManager.deleteServer(s_dead, l_ctx);
		l_ctx.commitContext();
		// The reload runs after the commit, so it reads the server list with the dead server
		// already removed.
		LdapServerUtil.reload();
		// The true argument also closes connections that are still open to the in-memory server.
		s_ldap.shutDown(true);
	}

	@Test
	public void bindFailsOverToTheNextServer() throws Exception
	{
		// the group's default server is the first one tried
		LdapServerUtil.reload();
		assertEquals(s_dead, LdapServerManager.getActiveServer());
		assertTrue(DirectoryServiceUtil.authenticateUser("uid=alice,dc=example,dc=com", "alicepw"));
		// A successful bind through the second server leaves that server as the active one.
		assertEquals(s_live, LdapServerManager.getActiveServer());
		assertFalse(DirectoryServiceUtil.authenticateUser("uid=alice,dc=example,dc=com", "wrong"));
	}

	@Test
	public void emptyPasswordIsRefused() throws Exception
	{
		LdapServerUtil.setActiveServer(s_live);
		// An LDAP simple bind with a name and an empty password is an unauthenticated bind that
		// servers may accept, so an empty password must be refused rather than counted as a login.
		assertFalse(DirectoryServiceUtil.authenticateUser("uid=alice,dc=example,dc=com", ""));
	}

	@Test
	public void searchWithApplicationUser() throws Exception
	{
		LdapServerUtil.setActiveServer(s_live);
		// The filter matches exactly one entry under the base; the application user's credentials
		// are passed explicitly for the search bind.
		NamingEnumeration l_found = DirectoryServiceUtil.searchDirSvc("cn=app", "apppw", "(uid=alice)", "dc=example,dc=com",
			DirectoryServiceUtil.getDefaultSearchControls());
		assertTrue(l_found.hasMore());
		// The DN built from the search result must be the full DN, with the base appended.
		assertEquals("uid=alice,dc=example,dc=com", DirectoryServiceUtil.getDNFromSearchResult((SearchResult) l_found.next(), "dc=example,dc=com"));
		assertFalse(l_found.hasMore());
	}
}
