/*
 * Runs the bulk loader on small input files written to fresh temporary directories. Each test
 * checks both the report file the loader writes and the principals, groups and directories it
 * leaves behind. The user and group loads go through the command-line entry point
 * BridelinBulkLoader.main, and the run mode system property is saved and restored around each
 * call. The directory load calls BulkDirectoryLoader directly with an admin context.
 */
package com.bridelin.storageServer.admin.bulkload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.api.Language;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.GlobalGroup;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.AdminTestSupport;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.testbase.TestBase;
import com.bridelin.util.MessageBundleImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.BridelinBulkLoader;

/** The bulk loader: users and groups loaded from input files, failing records reported. */
public class BulkLoaderTest extends AdminTestSupport
{
	static final String VS = TestBase.HOST;

	@Test
	public void loadsUsersAndGroupsAndReportsBadRecords() throws Exception
	{
		File l_dir = Files.createTempDirectory("bulk").toFile();
		// Line one is a comment, line two a full record for blk1, and line three a blk2 record
		// with every field after the location empty. Each line starts with an empty field; the
		// action comes from "-a add" on the command line instead.
		File l_users = write(l_dir, "users.txt", "# userid,location,password,displayname,email,homedir,homevserver\n"
			+ ",blk1," + VS + ",pw1,Bulk One,blk1@example.com,/homeblk1," + VS + "\n"
			+ ",blk2," + VS + ",,,,,\n");
		File l_groups = write(l_dir, "groups.txt", "add,blkgroup," + VS + ",bulk group,,\n"
			+ "addmember,blkgroup," + VS + ",,blk1," + VS + "\n");
		File l_out = new File(l_dir, "out.txt");
		// The finally block puts the property back as it was, clearing it if it was unset, so a
		// change made during the load does not reach other tests.
		String l_runMode = System.getProperty("Bridelin.RunMode");
		try {
			BridelinBulkLoader.main(new String[] { "users", "-i", l_users.getPath(), "-o", l_out.getPath(), "-a", "add", "-v", "all" });
			String l_report = new String(Files.readAllBytes(l_out.toPath()), StandardCharsets.UTF_8);
			// "2 OK" and "3 ERROR" match the second and third input lines: the full blk1 record is
			// accepted and the nearly empty blk2 record refused.
			assertTrue(l_report, l_report.contains("2 OK"));
			assertTrue(l_report, l_report.contains("3 ERROR"));
			assertNotNull(PrincipalManager.findUser("blk1", VS));

			BridelinBulkLoader.main(new String[] { "groups", "-i", l_groups.getPath(), "-o", l_out.getPath() });
			l_report = new String(Files.readAllBytes(l_out.toPath()), StandardCharsets.UTF_8);
			// An empty report means no group record failed, so both the add and the addmember went
			// through.
			assertEquals("", l_report);
			assertEquals(1, PrincipalManager.searchForGroups("blkgroup", null, VS, -1).getGroups().length);
			GlobalGroup l_group = (GlobalGroup) PrincipalManager.searchForGroups("blkgroup", null, VS, -1).getGroups()[0];
			// The group's first member is blk1, matched by principal ID.
			assertEquals(PrincipalManager.findUser("blk1", VS).getPrincipalID(), l_group.getMembers()[0].getPrincipalID());
		}
		finally {
			if (l_runMode == null)
				System.clearProperty("Bridelin.RunMode");
			else
				System.setProperty("Bridelin.RunMode", l_runMode);
		}
	}

	@Test
	public void modifiesTheGivenFieldsOfAUser() throws Exception
	{
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		// Language "de" must exist before the load because the modify record sets it; the context
		// is committed so the loader can see it.
		if (Language.find("de", l_ctx) == null)
			Language.add("de", l_ctx);
		l_ctx.commitContext();
		File l_dir = Files.createTempDirectory("bulk").toFile();
		// The first record adds blkm. The second changes its password, display name, email, home
		// directory, language and time zone, leaving the home virtual server field empty. The
		// third modifies blknone, a user that is never added.
		File l_users = write(l_dir, "users.txt", "add,blkm," + VS + ",pw1,Bulk M,m@example.com,/homeblkm," + VS + "\n"
			+ "modify,blkm," + VS + ",pw2,Bulk Em,Em@Example.com,/homeblkm2,,de,Europe/Berlin\n"
			+ "modify,blknone," + VS + ",pw2\n");
		File l_out = new File(l_dir, "out.txt");
		String l_runMode = System.getProperty("Bridelin.RunMode");
		try {
			BridelinBulkLoader.main(new String[] { "users", "-i", l_users.getPath(), "-o", l_out.getPath(), "-v", "all" });
		}
		finally {
			if (l_runMode == null)
				System.clearProperty("Bridelin.RunMode");
			else
				System.setProperty("Bridelin.RunMode", l_runMode);
		}
		String l_report = new String(Files.readAllBytes(l_out.toPath()), StandardCharsets.UTF_8);
		assertTrue(l_report, l_report.contains("2 OK"));
		assertTrue(l_report, l_report.contains("3 ERROR"));
		UserBase l_user = PrincipalManager.findUser("blkm", VS);
		assertEquals("Bulk Em", l_user.getDisplayName());
		assertEquals("em@example.com", l_user.getEmailAddress());
		assertEquals("/homeblkm2", l_user.getHomeDirectoryName());
		// The empty home virtual server field leaves the earlier value in place.
		assertEquals(VS, l_user.getHomeDirectoryVirtualServer().getName());
		assertEquals("de", l_user.getLanguageCode());
		assertEquals("Europe/Berlin", l_user.getTimezoneCode());
		// No assertion follows; the test relies on the new password being accepted without an
		// exception.
		l_user.validateAuthenticator("pw2".getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void addsARegularDirectoryWithUnlimitedBandwidth() throws Exception
	{
		// The first record creates /blkbw as the parent. The second record puts -1 in its last
		// field, which the test expects back as the assigned bandwidth quota of /blkbw/sub.
		File l_dirs = write(Files.createTempDirectory("bulk").toFile(), "dirs.txt", "add,/blkbw," + VS + "\nadd,/blkbw/sub," + VS + ",,,,,,-1\n");
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		// The loader gets null for its other inputs and must return 0 for this file.
		assertEquals(0, new BulkDirectoryLoader().load(null, l_dirs.getPath(), null, null, null, l_ctx, MessageBundleImpl.getDefaultAdminMessageBundle()));
		FileSystemDirectory l_sub = (FileSystemDirectory) FileSystem.findEntry(VirtualServer.find(VS), "/blkbw/sub", false, l_ctx);
		assertEquals(-1, BandwidthAdministrator.getAssignedBandwidthQuota(l_sub, l_ctx));
	}

	/**
	 * Writes the text as UTF-8 to a file of the given name in the directory and returns that file.
	 */
	private static File write(File p_dir, String p_name, String p_text) throws Exception
	{
		File l_file = new File(p_dir, p_name);
		Files.write(l_file.toPath(), p_text.getBytes(StandardCharsets.UTF_8));
		return l_file;
	}
}
