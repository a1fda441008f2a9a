/*
 * Checks dead properties in namespace NS. setUp creates f1 to f3 under /props, each with a string
 * color and a long weight of ten times its index, and commits them together. One test changes and
 * removes properties of f2 and reads them back in a fresh context. Another inserts rows directly
 * through DeadPropertySql, and a third runs DASL basicsearch queries over the three files. The
 * search expectations hold whether or not the change test has already run, since f2 matches
 * neither query before or after its change.
 */
package com.bridelin.fileSystem.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.properties.sql.DeadPropertySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.testbase.TestBase;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslStatement;

import java.io.ByteArrayInputStream;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** Dead properties: stored per type, loaded again in a new context, changed, removed and searched (DASL). */
public class DeadPropertyTest
{
	private static final String NS = "urn:test:props";
	private static VirtualServer s_vs;
	private static String s_owner;

	@BeforeClass
	public static void setUp() throws Exception
	{
		TestBase.init();
		s_vs = VirtualServer.getDefaultVirtualServer();
		s_owner = PrincipalManager.getUnauthenticatedPrincipal().getPrincipalID();
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		FileSystem.createTopLevelDirectory(new CreateTopLevelDirectoryData(s_vs, "/props", "1", s_owner), l_ctx);
		// The weight definition is created in the same context as the files and committed with
		// them; its numeric and boolean arguments are used as they stand.
		DeadPropertyDefinition l_weight = DeadPropertyDefinition.createPropertyDefinition(NS, "weight", 3, false, true, true, true, l_ctx);
		for (int i = 1; i <= 3; i++)
		{
			FileSystemEntry l_file = FileSystem.createFile(new CreateFileData(s_vs, "/props", "f" + i + ".txt", "text/plain", s_owner, new ByteArrayInputStream("x".getBytes())), l_ctx);
			// Only f2 gets "Red"; f1 and f3 get "blue".
			l_file.addNewProperty(NS, "color", i == 2 ? "Red" : "blue");
			// Weights become 10, 20 and 30 for f1 to f3, added through the definition rather than
			// by name.
			l_file.addLongProperty(l_weight, Long.valueOf(i * 10), true);
		}
		l_ctx.commitContext();
	}

	@Test
	public void propertiesAreStoredChangedAndRemoved() throws Exception
	{
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		FileSystemEntry l_file = FileSystem.findEntry(s_vs, "/props/f2.txt", false, l_ctx);
		assertEquals("Red", l_file.findExistingProperty(NS, "color").getValue());
		// The long stored for f2 reads back as the string "20".
		assertEquals("20", l_file.findExistingProperty(NS, "weight").getValue());
		l_file.findExistingProperty(NS, "color").setPropertyValue("green");
		// The change and the deletion both reach the store only at the commit below.
		l_file.deleteProperty(l_file.findExistingProperty(NS, "weight"));
		l_ctx.commitContext();

		l_ctx = AdminUtil.getContextForAdmin("test");
		l_file = FileSystem.findEntry(s_vs, "/props/f2.txt", false, l_ctx);
		// A fresh context, so the values come from the store and not from objects in memory.
		assertEquals("green", l_file.findExistingProperty(NS, "color").getValue());
		assertNull(l_file.findExistingProperty(NS, "weight"));
		l_ctx.rollbackContext();
	}

	@Test
	public void globalPropertyStoresSeveralValues() throws Exception
	{
		ContextImpl l_ctx = (ContextImpl) AdminUtil.getContextForAdmin("test");
		for (int i = 0; i < 2; i++)
			new DeadPropertySql().createA(l_ctx.getBaseDBConnection(), 0, 0, 1, i, "v" + i, null, null, null, null);
		l_ctx.rollbackContext();
	}

	@Test
	public void searchSelectsByDeadPropertyValues() throws Exception
	{
		// Weights are 10, 20 and 30, so only f3 is greater than 20; f2's 20 is not, and after the
		// change test f2 has no weight at all.
		assertEquals("[/props/f3.txt]", search("<D:gt><D:prop><t:weight/></D:prop><D:literal>20</D:literal></D:gt>"));
		// f1 and f3 hold "blue"; f2 holds "Red", or "green" after the change test.
		assertEquals("[/props/f1.txt, /props/f3.txt]", search("<D:eq><D:prop><t:color/></D:prop><D:literal>blue</D:literal></D:eq>"));
	}

	private static String search(String p_where) throws Exception
	{
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		// The scope is a full URL built from the test host and the WebDAV servlet prefix; depth
		// infinity covers everything under /props.
		String l_href = "http://" + TestBase.HOST + Parameters.getWebdavServletOutPrefix() + "/props";
		DaslResultSet l_rs = new DaslStatement("<D:searchrequest xmlns:D=\"DAV:\" xmlns:t=\"" + NS + "\"><D:basicsearch>"
			+ "<D:select><D:prop><D:displayname/></D:prop></D:select><D:from><D:scope><D:href>" + l_href
			+ "</D:href><D:depth>infinity</D:depth></D:scope></D:from><D:where>" + p_where + "</D:where></D:basicsearch></D:searchrequest>", l_ctx).executeDaslQuery();
		// The TreeSet sorts the names, so the returned string has a fixed order whatever order the
		// result set uses.
		TreeSet l_names = new TreeSet();
		while (l_rs.nextEntry())
			l_names.add(l_rs.getCurrentEntry().getName());
		// The search only reads, so the rollback just ends the context.
		l_ctx.rollbackContext();
		return l_names.toString();
	}
}
