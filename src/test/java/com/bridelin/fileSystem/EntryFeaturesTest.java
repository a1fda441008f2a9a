/*
 * Tests per-entry features under the /eft top-level directory created once in setUp: comments,
 * dead properties, file revisions, directory quota, null resources made by LOCK, the principal ID
 * cache, directory sizes, the blob read cache and tickets. Every test takes a fresh admin context
 * from context(). The write helper commits after each file, so later reads in the same or another
 * context see it. Several tests read back through a second context to show that the data was
 * stored and not just held in the first context's objects.
 */
package com.bridelin.fileSystem;

import static org.junit.Assert.*;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.*;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.testbase.TestBase;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Comments, dead properties, revisions, quota, null resources and the principal-ID cache. */
public class EntryFeaturesTest
{
	private static VirtualServer s_vs;
	/**
	 * Principal ID of the admin user, used as the owner of every entry made here.
	 */
	private static String s_me;

	@BeforeClass
	public static void setUp() throws Exception
	{
		TestBase.init();
		s_vs = VirtualServer.getDefaultVirtualServer();
		Context l_ctx = AdminUtil.getContextForAdmin("EntryFeaturesTest");
		s_me = l_ctx.getContextUser().getPrincipalID();
		FileSystem.createTopLevelDirectory(new CreateTopLevelDirectoryData(s_vs, "/eft", "1", s_me), l_ctx);
		l_ctx.commitContext();
	}

	/**
	 * Returns a new admin context on each call; its changes are seen by other contexts only after
	 * commitContext.
	 */
	static Context context() throws Exception
	{
		return AdminUtil.getContextForAdmin("EntryFeaturesTest");
	}

	static FileSystemFile write(String p_name, String p_content, boolean p_overwrite, Context p_ctx) throws Exception
	{
		CreateFileData l_data = new CreateFileData(s_vs, "/eft", p_name, "text/plain", s_me, new ByteArrayInputStream(p_content.getBytes()));
		// With the overwrite flag set, a second write to the same name replaces the file, which
		// the revision and null-resource tests rely on.
		l_data.setOverwriteFlag(p_overwrite);
		FileSystemFile l_file = FileSystem.createFile(l_data, p_ctx);
		p_ctx.commitContext();
		return l_file;
	}

	@Test
	public void commentsAndPropertiesAreKept() throws Exception
	{
		Context l_ctx = context();
		write("c.txt", "c", false, l_ctx);
		FileSystemEntry l_file = FileSystem.getEntry(s_vs, "/eft/c.txt", false, l_ctx);
		// The comment and the property are both added on the entry object and saved by the single
		// commit below.
		l_file.createComment(s_me, "first");
		((DirectoryEntry) l_file).addNewProperty("urn:test:", "colour", "blue");
		l_ctx.commitContext();

		// A second context reads the entry back, so the checks prove that the comment and the
		// property reached storage.
		Context l_other = context();
		DirectoryEntry l_read = (DirectoryEntry) FileSystem.getEntry(s_vs, "/eft/c.txt", false, l_other);
		Comment[] l_comments = l_read.getComments();
		assertEquals(1, l_comments.length);
		assertEquals("first", l_comments[0].getCommentText());
		Property l_prop = l_read.findExistingProperty("urn:test:", "colour");
		assertEquals("blue", l_prop.getValue());
		// The property under the urn:test: namespace is expected to be reported as a dead
		// property.
		assertTrue(l_read.hasDeadProperties());
	}

	@Test
	public void overwritingARevisionableFileAddsAVersion() throws Exception
	{
		Context l_ctx = context();
		FileSystemFile l_file = write("r.txt", "one", false, l_ctx);
		// Revisioning is switched on and committed before the second write, so the overwrite keeps
		// the earlier content as a version.
		l_file.setFileRevisionable(true);
		l_ctx.commitContext();
		write("r.txt", "two", true, l_ctx);
		FileSystemFile l_read = (FileSystemFile) FileSystem.getEntry(s_vs, "/eft/r.txt", false, l_ctx);
		// One overwrite gives two versions, for "one" and "two"; the version size 3 is the byte
		// length of either content.
		assertEquals(2, l_read.getFileVersionIDs().length);
		assertEquals(3, l_read.getSizeOfFileVersion());
	}

	@Test
	public void quotaRefusesAFileTooBig() throws Exception
	{
		Context l_ctx = context();
		CreateDirectoryData l_dir = new CreateDirectoryData(s_vs, "/eft", "q", s_me);
		// The quota is 10 and protected; the 100-byte file below is ten times that.
		l_dir.setQuota(10);
		l_dir.setQuotaProtectedFlag(true);
		FileSystem.createDirectory(l_dir, l_ctx);
		l_ctx.commitContext();
		try
		{
			FileSystem.createFile(new CreateFileData(s_vs, "/eft/q", "big", "text/plain", s_me,
				new ByteArrayInputStream(new byte[100])), l_ctx);
			// Both the create and the commit are inside the try, so the test passes whichever of
			// them raises QuotaExceededException.
			l_ctx.commitContext();
			fail();
		}
		catch (QuotaExceededException l_e)
		{
			// Rolling back discards the refused create, so the lookup below finds no entry.
			l_ctx.rollbackContext();
		}
		assertNull(FileSystem.findEntry(s_vs, "/eft/q/big", false, l_ctx));
	}

	@Test
	public void nullResourceBecomesAFile() throws Exception
	{
		Context l_ctx = context();
		// as a LOCK on an unmapped URL does
		NullResource.create(s_vs, "/eft", "n.txt", s_me, (ContextImpl) l_ctx).lock(LockEntry.EXCLUSIVE_LOCK, 0);
		l_ctx.commitContext();
		// Until it is written, the path resolves to a NullResource; writing with overwrite set
		// turns it into a File.
		assertTrue(FileSystem.getEntry(s_vs, "/eft/n.txt", false, l_ctx) instanceof NullResource);
		write("n.txt", "now", true, l_ctx);
		assertTrue(FileSystem.getEntry(s_vs, "/eft/n.txt", false, l_ctx) instanceof File);
	}

	@Test
	public void principalIDCacheMapsBothWays() throws Exception
	{
		Context l_ctx = context();
		// The same external principal ID must give the same internal number across a commit, and
		// the reverse lookup must return the original string.
		int l_id = PrincipalIDCache.getInternalPrincipalID("1", "someone@test", l_ctx);
		l_ctx.commitContext();
		assertEquals(l_id, PrincipalIDCache.getInternalPrincipalID("1", "someone@test", l_ctx));
		assertEquals("someone@test", PrincipalIDCache.getPrincipalID("1", l_id, l_ctx));
		// A different principal in the same server must map to a different number.
		assertNotEquals(l_id, PrincipalIDCache.getInternalPrincipalID("1", s_me, l_ctx));
		// The context is rolled back only to end it; the mapping for someone@test was already
		// committed above.
		l_ctx.rollbackContext();
	}

	@Test
	public void directorySizeManagerAppliesSizeChanges() throws Exception
	{
		Context l_ctx = context();
		FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/eft", "sz", s_me), l_ctx);
		l_ctx.commitContext();
		FileSystem.createFile(new CreateFileData(s_vs, "/eft/sz", "five", "text/plain", s_me, new ByteArrayInputStream(new byte[5])), l_ctx);
		l_ctx.commitContext();
		// The directory already reports 5 bytes right after the file is created, before the size
		// manager has run.
		assertEquals(5, FileSystem.getEntry(s_vs, "/eft/sz", false, l_ctx).getEntrySize());
		l_ctx.rollbackContext();

		// The size manager works on a connection borrowed from the pool with ID "1", and its work
		// is committed explicitly before the connection goes back.
		com.bridelin.common.dbConnect.JDBCConnection l_dbcon = com.bridelin.common.dbConnect.JDBCConnectionPool.borrowConnection("1");
		try
		{
			DirectorySizeManagerThread.getInstance().performDocstoreAction(l_dbcon);
			l_dbcon.commit();
		}
		finally
		{
			com.bridelin.common.dbConnect.JDBCConnectionPool.returnConnection(l_dbcon);
		}
		// Reads the directory row's stored FILE_SIZE with plain JDBC on the document-store
		// database, outside the file-system layer, to check what the manager wrote.
		try (java.sql.Connection l_conn = TestBase.connect(TestBase.getDocstoreDatabaseName());
			 java.sql.ResultSet l_rs = l_conn.createStatement().executeQuery(
				 "SELECT FILE_SIZE FROM XYF_FILES WHERE FILE_ID = " + ((DirectoryEntry) FileSystem.getEntry(s_vs, "/eft/sz", false, l_ctx)).getID()))
		{
			assertTrue(l_rs.next());
			assertEquals(5, l_rs.getLong(1));
		}
		// The entry still reports 5 afterwards, so applying the changes did not count the file
		// twice.
		assertEquals(5, FileSystem.getEntry(s_vs, "/eft/sz", false, l_ctx).getEntrySize());
		l_ctx.rollbackContext();
	}

	@Test
	public void blobReadCacheServesRepeatedReads() throws Exception
	{
		Context l_ctx = context();
		write("cache.txt", "cached", false, l_ctx);
		// The hit count is sampled after the write; two reads of the same content must raise it.
		int l_hits = BinaryObjectCache.getCacheHits();
		for (int i = 0; i < 2; i++)
		{
			java.io.ByteArrayOutputStream l_out = new java.io.ByteArrayOutputStream();
			((FileSystemFile) FileSystem.getEntry(s_vs, "/eft/cache.txt", false, l_ctx)).getFileContent(l_out);
			assertEquals("cached", l_out.toString());
		}
		assertTrue(BinaryObjectCache.getCacheHits() > l_hits);
		l_ctx.rollbackContext();
	}

	@Test
	public void ticketGivesReadAccessToTheFile() throws Exception
	{
		Context l_ctx = context();
		write("t.txt", "t", false, l_ctx);
		DirectoryEntry l_file = (DirectoryEntry) FileSystem.getEntry(s_vs, "/eft/t.txt", false, l_ctx);
		// The first two arguments give read access without write access, as the checks below
		// expect.
		com.bridelin.storageServer.permissions.api.Ticket l_ticket = l_file.createTicket(true, false, 600, 5);
		l_ctx.commitContext();

		// The ticket is looked up from a second context to prove it was stored; that context
		// changes nothing, so it is rolled back.
		Context l_other = context();
		DirectoryEntry l_read = (DirectoryEntry) FileSystem.getEntry(s_vs, "/eft/t.txt", false, l_other);
		com.bridelin.storageServer.permissions.api.Ticket[] l_tickets = l_read.getTickets();
		assertEquals(1, l_tickets.length);
		assertEquals(l_ticket.getTicketID(), l_tickets[0].getTicketID());
		assertTrue(l_tickets[0].isReadTicket());
		assertFalse(l_tickets[0].isWriteTicket());
		l_other.rollbackContext();
	}
}
