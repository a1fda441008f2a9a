/*
 * Checks subscriptions on file system entries: they are created on a directory and a file, listed
 * per entry and per subscriber through FileSystem.getSubscriptions, deleted, and removed by
 * SubscriptionExpirer once their expiry has passed. Every subscription belongs to the
 * unauthenticated principal, which also owns the entries. Each test creates and commits its
 * entries first, then subscribes in the same context and commits again. It then checks through a
 * fresh context, so the values come from the store.
 */
package com.bridelin.fileSystem.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.testbase.TestBase;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** Subscriptions: created per type, listed per entry and per subscriber, deleted and expired. */
public class SubscriptionImplTest
{
	private static VirtualServer s_vs;
	/**
	 * The same principal ID serves as both owner and subscriber throughout.
	 */
	private static String s_me;

	@BeforeClass
	public static void setUp() throws Exception
	{
		TestBase.init();
		s_vs = VirtualServer.getDefaultVirtualServer();
		s_me = PrincipalManager.getUnauthenticatedPrincipal().getPrincipalID();
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		FileSystem.createTopLevelDirectory(new CreateTopLevelDirectoryData(s_vs, "/subs", "1", s_me), l_ctx);
		l_ctx.commitContext();
	}

	@Test
	public void subscriptionsAreStoredListedAndDeleted() throws Exception
	{
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		FileSystemEntry l_dir = FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/subs", "d", s_me), l_ctx);
		FileSystemEntry l_file = FileSystem.createFile(new CreateFileData(s_vs, "/subs", "f.txt", "text/plain", s_me, new ByteArrayInputStream("x".getBytes())), l_ctx);
		l_ctx.commitContext();
		// A null last argument sets no expiry, unlike the expiry test, which passes timestamps
		// there; the returned object is kept to compare with what is read back.
		Subscription l_changed = l_dir.createSubscription(s_me, Subscription.RESOURCE_CHANGED_SUBSCRIPTION_TYPE, Subscription.RESOURCE_NOTIFICATION_TYPE, null);
		l_file.createSubscription(s_me, Subscription.RESOURCE_READ_SUBSCRIPTION_TYPE, Subscription.REPORT_NOTIFICATION_TYPE, null);
		// The file gets two subscriptions of different types, so listing by entry must return
		// both.
		l_file.createSubscription(s_me, Subscription.RESOURCE_CHANGED_SUBSCRIPTION_TYPE, Subscription.RESOURCE_NOTIFICATION_TYPE, null);
		l_ctx.commitContext();

		l_ctx = AdminUtil.getContextForAdmin("test");
		Subscription[] l_onDir = FileSystem.findEntry(s_vs, "/subs/d", false, l_ctx).getSubscriptions();
		assertEquals(1, l_onDir.length);
		// The object read in a new context must equal the one that was created.
		assertEquals(l_changed, l_onDir[0]);
		assertEquals(Subscription.RESOURCE_CHANGED_SUBSCRIPTION_TYPE, l_onDir[0].getSubscriptionType());
		// The cast to SubscriptionImpl reaches the items; 4 is the count the test expects for this
		// subscription.
		assertEquals(4, ((SubscriptionImpl) l_onDir[0]).getSubscriptionItems().length);
		assertEquals(s_me, l_onDir[0].getSubscriberPrincipalID());

		HashSet l_kinds = new HashSet();
		// Returns all subscriptions of the principal, including those from the other test; the
		// loop keeps only those on /subs/d and /subs/f.txt.
		Subscription[] l_mine = FileSystem.getSubscriptions(s_me, l_ctx);
		for (int i = 0; i < l_mine.length; i++)
			if (l_mine[i].getResource().getName().matches("/subs/[df].*"))
				l_kinds.add(l_mine[i].getResource().getName() + " " + l_mine[i].getSubscriptionType() + " " + l_mine[i].getNotificationType());
		// The set comparison ignores order, but any missing or extra combination fails.
		assertEquals(new HashSet(Arrays.asList("/subs/d 1 1", "/subs/f.txt 3 2", "/subs/f.txt 1 1")), l_kinds);

		FileSystemEntry l_dir2 = FileSystem.findEntry(s_vs, "/subs/d", false, l_ctx);
		((com.bridelin.fileSystem.DirectoryEntry) l_dir2).deleteSubscription(l_dir2.getSubscriptions()[0]);
		l_ctx.commitContext();
		l_ctx = AdminUtil.getContextForAdmin("test");
		assertEquals(0, FileSystem.findEntry(s_vs, "/subs/d", false, l_ctx).getSubscriptions().length);
		// The file's two subscriptions remain, because deletion affects only the entry it was
		// called on.
		assertEquals(2, FileSystem.findEntry(s_vs, "/subs/f.txt", false, l_ctx).getSubscriptions().length);
		l_ctx.rollbackContext();
	}

	@Test
	public void expirerDeletesOnlyExpiredSubscriptions() throws Exception
	{
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		FileSystemEntry l_dir = FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/subs", "e", s_me), l_ctx);
		l_ctx.commitContext();
		// Expires one day (86,400,000 ms) in the past, so the expirer must remove it.
		l_dir.createSubscription(s_me, Subscription.RESOURCE_COMMENT_CHANGED_SUBSCRIPTION_TYPE, Subscription.RESOURCE_NOTIFICATION_TYPE, new Timestamp(System.currentTimeMillis() - 86400000L));
		// Expires one day in the future, so it must survive.
		Subscription l_kept = l_dir.createSubscription(s_me, Subscription.RESOURCE_READ_SUBSCRIPTION_TYPE, Subscription.RESOURCE_NOTIFICATION_TYPE, new Timestamp(System.currentTimeMillis() + 86400000L));
		l_ctx.commitContext();

		// Runs the expirer's action directly instead of waiting for a schedule; the results are
		// read afterwards through a new context.
		SubscriptionExpirer.getInstance().performAction();

		l_ctx = AdminUtil.getContextForAdmin("test");
		Subscription[] l_left = SubscriptionImpl.getSubscriptions(l_ctx, (com.bridelin.fileSystem.DirectoryEntry) FileSystem.findEntry(s_vs, "/subs/e", false, l_ctx));
		assertEquals(1, l_left.length);
		assertEquals(l_kept.getID(), l_left[0].getID());
		// After the run, no expired subscription is reported for "1" at all, not just none of this
		// test's.
		assertTrue(SubscriptionImpl.getExpiredSubscriptions(l_ctx, "1").length == 0);
		l_ctx.rollbackContext();
	}
}
