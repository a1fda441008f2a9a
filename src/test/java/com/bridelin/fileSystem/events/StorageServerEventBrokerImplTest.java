/*
 * Tests the storage server event broker, using a recording listener registered directly on
 * StorageServerEventBrokerImpl and, in the last test, a typed listener registered through
 * StorageServerEventBroker. A synchronous listener runs inside commitContext and can stop it by
 * throwing VetoEventException, which then reaches the caller. An asynchronous listener is called
 * later, so its test polls. Each test unregisters its listener in finally, because registrations
 * are static and would otherwise hear later tests' events.
 */
package com.bridelin.fileSystem.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntryCreatedEvent;
import com.bridelin.storageServer.api.FileSystemEntryCreatedListener;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.StorageServerEventBroker;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.testbase.TestBase;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The event broker: synchronous listeners before the commit (with veto), asynchronous ones after it. */
public class StorageServerEventBrokerImplTest
{
	private static VirtualServer s_vs;
	/**
	 * Owner of the /ev entries: the unauthenticated principal, not the admin whose contexts do the
	 * work.
	 */
	private static String s_owner;

	/** Records the names of entries created in /ev; vetoes those ending in "veto". */
	private static class Recorder implements StorageServerEventListener
	{
		/**
		 * Vector's synchronized methods let the listener add names while the test reads them.
		 */
		final Vector m_names = new Vector();

		public Class[] listensFor()
		{
			// Only entry-created events are requested.
			return new Class[] { FileSystemEntryCreatedEventImpl.class };
		}

		public void processEvent(Context p_context, FileSystemEvent p_event) throws Exception
		{
			String l_name = ((FileSystemAsynchronousEntryEventImpl) p_event).getSource().getName();
			// Events for entries outside /ev, such as those from setUp or other tests, are
			// ignored.
			if (!l_name.startsWith("/ev/"))
				return;
			m_names.add(l_name);
			// The name is recorded before the veto, so a vetoed entry still shows up in m_names.
			if (l_name.endsWith("veto"))
				throw new VetoEventException("test veto", p_event, p_context);
		}
	}

	@BeforeClass
	public static void setUp() throws Exception
	{
		TestBase.init();
		s_vs = VirtualServer.getDefaultVirtualServer();
		s_owner = PrincipalManager.getUnauthenticatedPrincipal().getPrincipalID();
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		FileSystem.createTopLevelDirectory(new CreateTopLevelDirectoryData(s_vs, "/ev", "1", s_owner), l_ctx);
		l_ctx.commitContext();
	}

	@Test
	public void syncListenerCanVetoTheCommit() throws Exception
	{
		Recorder l_listener = new Recorder();
		StorageServerEventBrokerImpl.addSyncListener(l_listener);
		try
		{
			Context l_ctx = AdminUtil.getContextForAdmin("test");
			FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/ev", "veto", s_owner), l_ctx);
			try
			{
				// The veto is expected to surface from commitContext as VetoEventException.
				l_ctx.commitContext();
				fail("vetoed");
			}
			catch (VetoEventException l_expected)
			{
			}
			l_ctx = AdminUtil.getContextForAdmin("test");
			FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/ev", "ok", s_owner), l_ctx);
			l_ctx.commitContext();
			// Both names are recorded in order, even though /ev/veto was never committed.
			assertEquals("[/ev/veto, /ev/ok]", l_listener.m_names.toString());
		}
		finally
		{
			StorageServerEventBrokerImpl.removeSyncListener(l_listener);
		}
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		// After the veto, /ev/veto must not exist, while /ev/ok does.
		assertNull(FileSystem.findEntry(s_vs, "/ev/veto", false, l_ctx));
		assertTrue(FileSystem.findEntry(s_vs, "/ev/ok", false, l_ctx) != null);
		l_ctx.rollbackContext();
	}

	@Test
	public void asyncListenerHearsOnlyCommittedEvents() throws Exception
	{
		Recorder l_listener = new Recorder();
		StorageServerEventBrokerImpl.addAsyncListener(l_listener);
		try
		{
			Context l_ctx = AdminUtil.getContextForAdmin("test");
			FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/ev", "dropped", s_owner), l_ctx);
			// The rolled-back create must never reach the async listener; the same context is then
			// reused for a committed one.
			l_ctx.rollbackContext();
			FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/ev", "async", s_owner), l_ctx);
			l_ctx.commitContext();
			// Waits for asynchronous delivery, up to 100 checks 100 ms apart.
			for (int i = 0; i < 100 && !l_listener.m_names.contains("/ev/async"); i++)
				Thread.sleep(100);
			assertTrue(l_listener.m_names.contains("/ev/async"));
			// The rolled-back directory is checked only after the committed one has arrived.
			assertFalse(l_listener.m_names.contains("/ev/dropped"));
		}
		finally
		{
			StorageServerEventBrokerImpl.removeAsyncListener(l_listener);
		}
	}

	@Test
	public void listenerAddedSyncAndAsyncIsRemovedFromBoth() throws Exception
	{
		final Vector l_heard = new Vector();
		FileSystemEntryCreatedListener l_listener = new FileSystemEntryCreatedListener()
		{
			public void fileSystemEntryCreated(Context p_context, FileSystemEntryCreatedEvent p_event)
			{
				l_heard.add(p_event);
			}
		};
		// The same listener is registered once with each flag value and then removed once with
		// each, in the opposite order.
		StorageServerEventBroker.addFileSystemEntryCreatedListener(l_listener, false);
		StorageServerEventBroker.addFileSystemEntryCreatedListener(l_listener, true);
		StorageServerEventBroker.removeFileSystemEntryCreatedListener(l_listener, true);
		StorageServerEventBroker.removeFileSystemEntryCreatedListener(l_listener, false);
		Context l_ctx = AdminUtil.getContextForAdmin("test");
		FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/ev", "unheard", s_owner), l_ctx);
		l_ctx.commitContext();
		// With both registrations removed, no event for the committed /ev/unheard reaches the
		// listener.
		assertTrue(l_heard.isEmpty());
	}
}
