/*
 * Drives the user-model wizard. The start page echoes the LDAP settings back into a form aimed at
 * the given target. Checking an unreachable LDAP server returns a page that states the failure,
 * leads back to the start page with the entered values, and leaves LDAP_TYPE at "0". The custom
 * model is refused both for the standard classes and for a class of the wrong type, and the user
 * lifecycle class keeps its standard value.
 */
package com.bridelin.storageServer.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.api.Parameters;

import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.Test;

/** The user model: wizard start, LDAP server checks with their confirm page, custom classes. */
public class UserModelAdminTest extends AdminTestSupport
{
	@Test
	public void wizardPassesSettingsAndConfirmsBadServer() throws Exception
	{
		int l_port;
		// Opening and closing a socket on port 0 yields a local port with nothing listening, so
		// the LDAP check cannot connect.
		try (ServerSocket l_socket = new ServerSocket(0)) {
			l_port = l_socket.getLocalPort();
		}
		Result l_r = run("action", "UserModelWizardStartPage", "target", "usermodel_wizard_otherldap.jsp",
			"ServerURL", "localhost", "ServerPort", Integer.toString(l_port), "AppUserDN", "cn=app");
		assertEquals("localhost", l_r.field("ServerURL"));
		assertTrue(l_r.body.toString().contains("action=\"usermodel_wizard_otherldap.jsp\""));

		l_r = run("action", "UserModelOtherLDAPServer", "ServerURL", "localhost", "ServerPort", Integer.toString(l_port),
			"AppUserDN", "cn=app", "AppPassword", "pw", "domainDN", "dc=example");
		String l_page = l_r.body.toString();
		assertTrue(l_page, l_page.contains("The LDAP server cannot be reached."));
		assertTrue(l_page, l_page.contains("action=\"usermodel_wizard_otherldap.jsp\""));
		// The action field is reset to the start page so the form resubmits there, carrying fields
		// such as domainDN along.
		assertEquals("UserModelWizardStartPage", l_r.field("action"));
		assertEquals("dc=example", l_r.field("domainDN"));
		assertEquals("0", Parameters.getGlobalParameter(Parameters.LDAP_TYPE).getValue());
	}

	@Test
	public void customUserModelChecksClasses() throws Exception
	{
		try {
			run("action", "UserModelCustom", "PrincipalManagerClass", "com.bridelin.security.DefaultPrincipalManager",
				"SessionManagerClass", "com.bridelin.security.api.SessionManagerBase", "UseLdap", "false");
			fail();
		}
		catch (AdminInputException l_aie) {
			assertEquals("These are the standard classes; choose the standard user model instead.", l_aie.getMessage(request(new HashMap())));
		}
		try {
			// java.lang.String is a real class but not of the required type, so the type check
			// itself must fail.
			run("action", "UserModelCustom", "PrincipalManagerClass", "java.lang.String",
				"SessionManagerClass", "com.bridelin.security.api.SessionManagerBase", "UseLdap", "false");
			fail();
		}
		catch (AdminInputException l_aie) {
			assertEquals("The value of Bridelin.Security.UserLifecycleClass must be the name of a Java class of the required type.",
				l_aie.getMessage(request(new HashMap())));
		}
		// Neither refused attempt may have changed the stored class.
		assertEquals("com.bridelin.security.DefaultPrincipalManager", Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS).getValue());
	}
}
