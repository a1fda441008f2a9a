/*
 * Adds an SMB share for the root directory of the test virtual server and checks that a share name
 * containing a slash is rejected. It then deletes the share and checks that it is gone.
 */
package com.bridelin.storageServer.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.SMBShare;
import com.bridelin.testbase.TestBase;

import java.util.HashMap;

import org.junit.Test;

/** SMB shares and SMB parameters. */
public class SmbAdminTest extends AdminTestSupport
{
	static final String VS = TestBase.HOST;

	@Test
	public void shareAddAndDelete() throws Exception
	{
		// Here the name parameter is the virtual server, and sharename names the share.
		run("action", "AddSMBShare", "name", VS, "sharename", "rootshare", "dirname", "/", "comment", "all");
		VirtualServer l_vs = VirtualServer.find(VS);
		assertNotNull(SMBShare.findShare(TestBase.getUnauthenticatedContext(), "rootshare", l_vs));
		try {
			run("action", "AddSMBShare", "name", VS, "sharename", "a/b", "dirname", "/");
			fail();
		}
		catch (AdminInputException l_aie) {
			// The message is rendered for a request built from an empty parameter map.
			assertEquals("The share name must not contain slashes.", l_aie.getMessage(request(new HashMap())));
		}
		run("action", "DeleteSMBShare", "name", VS, "sharename", "rootshare");
		assertNull(SMBShare.findShare(TestBase.getUnauthenticatedContext(), "rootshare", l_vs));
	}
}
