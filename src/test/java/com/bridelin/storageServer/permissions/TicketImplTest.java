/*
 * Creates /tix and a file in it, then two tickets on the file. The first is a read ticket for 3600
 * seconds and one visit; the second has a zero-second lifetime and five visits. After a commit and
 * a short sleep, a second context finds both tickets by ID, checks their flags, visit count and
 * expiry, and uses the first ticket once. A third context sees one visit recorded and the
 * single-visit ticket expired.
 */
package com.bridelin.storageServer.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.permissions.api.Ticket;
import com.bridelin.testbase.TestBase;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Tickets on an entry: created for a time and a number of visits, found again by ID, used up by
 * visits, expired by time.
 */
public class TicketImplTest
{
	@Test
	public void createFindUseExpire() throws Exception
	{
		TestBase.init();
		VirtualServer l_vs = VirtualServer.getDefaultVirtualServer();
		Context l_ctx = AdminUtil.getContextForAdmin("TicketImplTest");
		FileSystem.createTopLevelDirectory(new CreateTopLevelDirectoryData(l_vs, "/tix", "1",
			PrincipalManager.getUnauthenticatedPrincipal().getPrincipalID()), l_ctx);
		l_ctx.commitContext();
		FileSystemEntry l_file = FileSystem.createFile(new CreateFileData(l_vs, "/tix", "f.txt", "text/plain",
			PrincipalManager.getUnauthenticatedPrincipal().getPrincipalID(), new ByteArrayInputStream("x".getBytes())), l_ctx);
		Ticket l_ticket = l_file.createTicket(true, false, 3600, 1);
		Ticket l_old = l_file.createTicket(true, false, 0, 5);
		l_ctx.commitContext();
		// The 10 ms sleep puts the zero-second ticket's expiry time behind the clock before it is
		// checked.
		Thread.sleep(10);

		Context l_read = AdminUtil.getContextForAdmin("TicketImplTest");
		DirectoryEntry l_entry = (DirectoryEntry) FileSystem.findEntry(l_vs, "/tix/f.txt", false, l_read);
		TicketImpl l_found = TicketImpl.find(l_ticket.getTicketID(), l_entry, l_read);
		assertTrue(l_found.isReadTicket());
		assertFalse(l_found.isWriteTicket());
		assertEquals(0, l_found.getVisits());
		assertFalse(l_found.isExpired());
		// 3500 rather than 3600 seconds leaves room for the time that passed between creating the
		// ticket and this check.
		assertTrue(l_found.getExpiration().getTime() > System.currentTimeMillis() + 3500 * 1000L);
		assertTrue(TicketImpl.find(l_old.getTicketID(), l_entry, l_read).isExpired());
		l_found.useTicket();
		l_read.commitContext();

		Context l_again = AdminUtil.getContextForAdmin("TicketImplTest");
		TicketImpl l_used = TicketImpl.find(l_ticket.getTicketID(), (DirectoryEntry) FileSystem.findEntry(l_vs, "/tix/f.txt", false, l_again), l_again);
		assertEquals(1, l_used.getVisits());
		// The one allowed visit has been used, so the ticket counts as expired even though its
		// time has not run out.
		assertTrue(l_used.isExpired());
		l_again.rollbackContext();
	}
}
