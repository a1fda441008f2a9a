/*
 * Covers virtual servers and their network addresses, languages, time zones and server groups
 * through admin actions, checking each change with the matching lookup. Adding a virtual server
 * with no address first returns a confirm response and creates nothing; resubmitting with force=T
 * creates it. A server group starts with an inherited parameter and gets its own value through
 * ModifySGParameters without changing the default group.
 */
package com.bridelin.storageServer.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridelin.common.api.Language;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.Timezone;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.testbase.TestBase;

import org.junit.Test;

/** Virtual servers and network addresses, languages, time zones and server groups. */
public class VirtualServerAdminTest extends AdminTestSupport
{
	@Test
	public void addVirtualServerAsksForConfirmationWithoutAddress() throws Exception
	{
		// With no host, port or protocol the action stops for confirmation: the Result holds
		// force=T and the action name so the form can resend it.
		Result l_r = run("action", "AddVirtualServer", "name", "vsconfirm");
		assertEquals("T", l_r.field("force"));
		assertEquals("AddVirtualServer", l_r.field("action"));
		assertNull(VirtualServer.find("vsconfirm"));

		// The second request adds force=T, so the server is created and the message names it.
		l_r = run("action", "AddVirtualServer", "name", "vsconfirm", "force", "T", "target", "virtualservers.jsp");
		assertNotNull(VirtualServer.find("vsconfirm"));
		assertTrue(l_r.field("msg"), l_r.field("msg").contains("vsconfirm"));
	}

	@Test
	public void networkAddressAddAndDelete() throws Exception
	{
		// The first address is given along with the server itself and can then be resolved by host
		// and port.
		run("action", "AddVirtualServer", "name", "vsaddr", "host", "vsaddr.example.com", "port", "8081", "protocol", "0");
		assertEquals("vsaddr", NetworkAddress.findVirtualServer("vsaddr.example.com", 8081).getName());
		run("action", "AddNetworkAddress", "name", "vsaddr", "host", "alias.example.com", "port", "8082", "protocol", "0");
		// An added alias gives two addresses; deleting it by the same host, port and protocol
		// leaves one.
		assertEquals(2, VirtualServer.find("vsaddr").findAllNetworkAddresses().length);
		run("action", "DeleteNetworkAddress", "name", "vsaddr", "host", "alias.example.com", "port", "8082", "protocol", "0");
		assertEquals(1, VirtualServer.find("vsaddr").findAllNetworkAddresses().length);
		try {
			// Reusing the server's own first address is refused as already in use.
			run("action", "AddNetworkAddress", "name", "vsaddr", "host", "vsaddr.example.com", "port", "8081", "protocol", "0");
			fail("address in use");
		}
		catch (AdminInputException l_expected) {
		}
	}

	@Test
	public void languagesAndTimezones() throws Exception
	{
		run("action", "AddLanguage", "name", "xq");
		assertNotNull(Language.find("xq", TestBase.getUnauthenticatedContext()));
		run("action", "DeleteLanguage", "name", "xq");
		assertNull(Language.find("xq", TestBase.getUnauthenticatedContext()));

		run("action", "AddTimezone", "name", "Test/Zone", "OFFSET", "3600000");
		assertNotNull(Timezone.findTimezone("Test/Zone"));
		run("action", "DeleteTimezone", "name", "Test/Zone");
		assertNull(Timezone.findTimezone("Test/Zone"));
	}

	@Test
	public void serverGroupAddOverrideDelete() throws Exception
	{
		// A new group starts out inheriting the SMB debug level.
		run("action", "AddServerGroup", "name", "sgtest");
		ServerGroup l_sg = ServerGroup.find("sgtest", TestBase.getUnauthenticatedContext());
		assertNotNull(l_sg);
		assertTrue(l_sg.getServerGroupParameter(Parameters.SMB_DEBUG_LEVEL).isInherited());

		// a group value of its own: no longer inherited, and the default group keeps its value
		Result l_r = run("action", "ModifySGParameters", "name", "sgtest", "Bridelin.SMB.DebugLevel", "10");
		assertTrue(l_r.field("msg"), l_r.field("msg").contains("sgtest"));
		l_sg = ServerGroup.find("sgtest", TestBase.getUnauthenticatedContext());
		assertEquals("10", l_sg.getServerGroupParameter(Parameters.SMB_DEBUG_LEVEL).getValue());
		assertTrue(!l_sg.getServerGroupParameter(Parameters.SMB_DEBUG_LEVEL).isInherited());
		// The default group still reports "0", so the change stays on sgtest.
		assertEquals("0", ServerGroup.findDefault(TestBase.getUnauthenticatedContext()).getServerGroupParameter(Parameters.SMB_DEBUG_LEVEL).getValue());

		run("action", "DeleteServerGroup", "name", "sgtest");
		// After deletion, find returns null.
		assertNull(ServerGroup.find("sgtest", TestBase.getUnauthenticatedContext()));
	}
}
