/*
 * Calls the static LdapAdminHandler helpers directly with fake requests built by
 * AdminTestSupport.request, then reads the results back through LdapServerManager, Parameters and
 * NewUserTemplate.
 */
package com.bridelin.storageServer.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.directoryService.LdapServer;
import com.bridelin.storageServer.api.directoryService.LdapServerManager;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.testbase.TestBase;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The LDAP admin helpers of the pages: LDAP servers, fail-over settings, new user templates. */
public class LdapAdminTest extends AdminTestSupport
{
	/**
	 * Pairs the arguments as name, value; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map params(String... p_nameValues)
	{
		Map l_params = new HashMap();
		for (int i = 0; i < p_nameValues.length; i += 2)
			l_params.put(p_nameValues[i], p_nameValues[i + 1]);
		return l_params;
	}

	@Test
	public void serversAndFailover() throws Exception
	{
		LdapAdminHandler.addLdapServer(request(params("ldapServerNameIp", "ldap1.example.com", "ldapServerPort", "389")));
		LdapServer[] l_servers = LdapServerManager.getServers(TestBase.getUnauthenticatedContext());
		// The newly added server is expected last in the returned array.
		assertEquals("ldap1.example.com", l_servers[l_servers.length - 1].getServer());
		try {
			// Adding the same host and port again must throw AdminInputException, whose text is
			// resolved against a request with no parameters.
			LdapAdminHandler.addLdapServer(request(params("ldapServerNameIp", "ldap1.example.com", "ldapServerPort", "389")));
			fail("server exists");
		}
		catch (AdminInputException l_aie) {
			assertEquals("The LDAP server already exists.", l_aie.getMessage(request(params())));
		}

		LdapAdminHandler.updateFailoverParams(request(params("failoverMaxAttempts", "7", "failoverSleepInterval", "9")));
		// Changing parameters can leave them not ready, so they are reloaded before being read.
		reloadParametersIfNeeded();
		assertEquals(7, Parameters.getLdapMaxAttempts());
		assertEquals(9, Parameters.getLdapSleepSeconds());
	}

	@Test
	public void newUserTemplate() throws Exception
	{
		// The helper returns the confirmation text instead of writing a page.
		String l_msg = LdapAdminHandler.doProcessNewUserTemplate(request(params("action", "addNewUserTemplate", "name", "tmpl1", "desc", "a template")));
		assertEquals("The new user template was created.", l_msg);
		assertNotNull(NewUserTemplate.find("tmpl1", TestBase.getUnauthenticatedContext()));
	}
}
