package com.bridelin.fileSystem.events;

import com.bridelin.common.ThreadPool;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;

import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Delivers file system events to listeners. Sync listeners run on the raiser's thread and can
 * veto; async events are queued and delivered by pooled workers.
 */
public class StorageServerEventBrokerImpl extends PeriodicDaemonThread
{

	////// CONSTANTS
	private static final int APPROXIMATE_NUMBER_OF_CPUS  	= 4;
	private static final int APPROXIMATE_NUMBER_OF_LISTENERS_PER_EVENT_CLASS	= 10;
	private static final int APPROXIMATE_NUMBER_OF_EVENT_CLASSES = 10;
	
	/**
	 * Maps an event class name to a Vector of listeners, in registration order.
	 */
	private static Hashtable m_asyncEventClasses = null;
	private static Hashtable m_syncEventClasses  = null;

	private static Vector m_asyncEventQueue = new Vector(0);
	
	/**
	 * Bounds how many workers deliver async events at once.
	 */
	private static ThreadPool m_threadPool = new ThreadPool("TellListeners", APPROXIMATE_NUMBER_OF_CPUS);

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/events/StorageServerEventBrokerImpl.java,v 42.5 2004/07/27 20:15:01 jdoe Exp $");

	/**
	 * Created after the fields above on purpose, because static initializers run in textual order.
	 * The constructor fills the two listener tables; if this line came before them, their "= null"
	 * initializers would run afterwards and wipe the tables.
	 */
	private static StorageServerEventBrokerImpl m_singleton = new StorageServerEventBrokerImpl();

	public static StorageServerEventBrokerImpl getInstance()
	{
		// Null only while this class's static initialization is still running, when code reached
		// from that initialization calls back in before the field above is set.
		if (m_singleton == null)
			throw new NullPointerException("probable circular dependency");
		
		return m_singleton;
	}


	/**
	 * Adds a listener to be called after an event has happened.
	 *	@exception  IllegalArgumentException  if the listener corresponds to an event class
	 *	that does not subclass FileSystemEvent.
	 */
	public static void addAsyncListener(StorageServerEventListener p_listener)
	{
		addListener(m_asyncEventClasses, p_listener);
	}

	/**
	 * Adds a listener to be called synchronously: that is, this broker will
	 * wait for the listener to finish running before it continues in 
	 * the flow.
	 *
	 *	@exception  IllegalArgumentException  if the listener corresponds to an event class
	 *	that does not subclass FileSystemEvent.
	 */
	
	public static void addSyncListener(StorageServerEventListener p_listener)
	{
		addListener(m_syncEventClasses, p_listener);
	}

	/**
	 * Adds an AsyncListener
	 */
	public static void addAsyncListener(EventListener p_listen)
	{
		StorageServerEventListener l_listener;
		// A plain EventListener is wrapped in one ListenerShim per class it listens for. An
		// existing shim is reused, so registering again replaces the earlier entry instead of
		// duplicating it.
		if (!(p_listen instanceof StorageServerEventListener))
		{
			Class[] l_listensFor = ListenerShim.getListensFor(p_listen);
			for (int i=0; i<l_listensFor.length; i++)
			{
				l_listener = ListenerShim.findListenerShim(p_listen, l_listensFor[i]);
				if (l_listener == null)
				{
					l_listener = new ListenerShim(p_listen, l_listensFor[i]);
					ListenerShim.addListenerShim(l_listener);
				}
				
				addAsyncListener(l_listener);
			}
		
		}
		else
		{
			l_listener = (StorageServerEventListener)p_listen;
			addAsyncListener(l_listener);
		}
	}
	
	/**
	 * Adds a Sync Listener
	 */
	public static void addSyncListener(EventListener p_listen)
	{
		StorageServerEventListener l_listener;
		if (!(p_listen instanceof StorageServerEventListener))
		{
			Class[] l_listensFor = ListenerShim.getListensFor(p_listen);
			for (int i=0; i<l_listensFor.length; i++)
			{
				l_listener = ListenerShim.findListenerShim(p_listen, l_listensFor[i]);
				if (l_listener == null)
				{
					l_listener = new ListenerShim(p_listen, l_listensFor[i]);
					ListenerShim.addListenerShim(l_listener);
				}
				
				addSyncListener(l_listener);
			}
		
		}
		else
		{
			l_listener = (StorageServerEventListener)p_listen;
			addSyncListener(l_listener);
		}
	}
	

	/**
	 * Removes an async listener
	 * @param p_listener
	 *
	 */
	public static void removeAsyncListener(StorageServerEventListener p_listener)
	{
		removeListener(m_asyncEventClasses, p_listener);
	}


	/**
	 * Removes a sync listener
	 * @param p_listener
	 *
	 */
	public static void removeSyncListener(StorageServerEventListener p_listener)
	{
		removeListener(m_syncEventClasses, p_listener);
	}
	
	/**
	 * Whether the sync or the async table still holds the listener for a class it listens for.
	 */
	public static synchronized boolean isListenerRegistered(StorageServerEventListener p_listener)
	{
		Class [] l_eventClass = p_listener.listensFor();
		for (int i=0; i<l_eventClass.length; i++)
		{
			Vector l_async = (Vector) m_asyncEventClasses.get(l_eventClass[i].getName());
			Vector l_sync = (Vector) m_syncEventClasses.get(l_eventClass[i].getName());
			if ((l_async != null && l_async.contains(p_listener)) || (l_sync != null && l_sync.contains(p_listener)))
				return true;
		}
		return false;
	}

	/**
	 * Clears all listeners
	 *
	 */
	public static void clearListeners()
	{
		// Replaces both tables; events already queued stay queued.
		m_asyncEventClasses = new Hashtable(APPROXIMATE_NUMBER_OF_EVENT_CLASSES);
		m_syncEventClasses = new Hashtable(APPROXIMATE_NUMBER_OF_EVENT_CLASSES);

		return;
	}
	
	/**
	 * Adds a set of async events to the queue to be
	 * processed by the thread pool.
	 * @param p_events
	 * @param p_context
	 */
	public static void raiseSetOfAsyncEvents(Vector p_events, Context p_context)
	{
		synchronized(p_events)
		{
			for (int i=0; i<p_events.size(); i++)
			{		
				raiseAsyncEvent((FileSystemEvent)p_events.get(i), p_context);
			}
		}
	}

	/**
	 * Raise an event so it gets placed on the queue to be processed
	 * by the thread pool.
	 * @param p_event
	 * @param p_context
	 */
	public static void raiseAsyncEvent(FileSystemEvent p_event, Context p_context)
	{
		StorageServerEvent l_sse = new StorageServerEvent(p_event, p_context);
		addAsyncEvent(l_sse);
	}
	

	/**
	 * Passes a set of sync events to listeners
	 * @param p_events
	 * @param p_context
	 * @throws Exception
	 * @throws VetoEventException
	 */
	public static void raiseSetOfSyncEvents(Vector p_events, Context p_context)
	throws Exception, VetoEventException
	{
		// The vector stays locked for the whole loop, including while sync listeners run. The
		// first failing event stops the rest of the set.
		synchronized(p_events)
		{
			for (int i=0; i<p_events.size(); i++)
			{		
				raiseSyncEvent((FileSystemEvent)p_events.get(i), p_context);
			}
		}
	}

	/**
	 * Call this method to synchronously raise an event so that
	 * any listeners get notified.
	 */
	public static void raiseSyncEvent(FileSystemEvent p_event, Context p_context)
	throws Exception, VetoEventException
	{
		StorageServerEvent l_sse = new StorageServerEvent(p_event, p_context);
		processSyncEvent(l_sse);
	}

	
	/**
	 * This gets called periodically so we can send a
	 * new Runnable to the ThreadPool with the events 
	 * up to that point.  If there are events in the queue,
	 * and we have room in the thread pool, the TellListenersRunnable
	 * will get launched and will process events.
	 */
	protected void performAction()
	{
		startTellListenerThreads();
	}
		
	protected long getInitialPeriodicRunIntervalMillis()
	{
		// The broker checks the queue every second.
		return 1000;
	}
		
	protected void logError(String p_strLoc, String p_strMsg)
	{
		XSSLog.log(XSSLog.ERROR, p_strLoc, p_strMsg);
	}

	protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
	{
		XSSLog.logException(XSSLog.ERROR, p_strLoc, p_strMsg, p_e);
	}

	protected void logInfo(String p_strLoc, String p_strMsg)
	{
		if (XSSLog.m_bInfo)
			XSSLog.log(XSSLog.INFO, p_strLoc, p_strMsg);
	}
	
	protected void logTrace(String p_strLoc, String p_strMsg)
	{
		if (XSSLog.m_bMiscTrace)
			XSSLog.log(XSSLog.MISC_TRACE, p_strLoc, p_strMsg);
	}
	
	//---------------------------------------------------------------------
	//// PRIVATES
	//---------------------------------------------------------------------
	
	//--- init
	
	private StorageServerEventBrokerImpl()
	{
		super("StorageServerEventBrokerImpl");
		clearListeners();
	}
	

	//--- listeners
	
	private static void addListener(Hashtable p_eventClasses, StorageServerEventListener p_listener)
	{
		Class [] l_eventClass = p_listener.listensFor();
		for (int i=0; i<l_eventClass.length; i++)
		{
			if (!FileSystemEvent.class.isAssignableFrom(l_eventClass[i]))
				throw new IllegalArgumentException("StorageServerEventBrokerImpl:62 - "+l_eventClass[i].getName());
		}
		// Every class has been checked above, so a bad class leaves the table unchanged.
		for (int i=0; i<l_eventClass.length; i++)
			addListener(p_eventClasses, l_eventClass[i], p_listener);
	}
	

	private static synchronized void addListener(Hashtable p_eventClasses, Class p_eventClass, StorageServerEventListener p_listener)
	{
		if (!FileSystemEvent.class.isAssignableFrom(p_eventClass))
			throw new IllegalArgumentException("StorageServerEventBrokerImpl:62");
			
		// make sure *not* already in here
		removeListener(p_eventClasses, p_eventClass, p_listener);
		
		Vector l_listeners = (Vector) p_eventClasses.get(p_eventClass.getName());
		if (l_listeners == null)
		{
			l_listeners = new Vector(APPROXIMATE_NUMBER_OF_LISTENERS_PER_EVENT_CLASS);
			p_eventClasses.put(p_eventClass.getName(), l_listeners);
		}
		l_listeners.add(p_listener);
		
		if (XSSLog.m_bMiscTrace)
			XSSLog.log(XSSLog.MISC_TRACE, "StorageServerEventBrokerImpl:179", "Added listener "+p_listener+" to event "+p_eventClass.getName());
	}
	
	private static void removeListener(Hashtable p_eventClasses, StorageServerEventListener p_listener)
	{
		Class [] l_eventClass = p_listener.listensFor();
		for (int i=0; i<l_eventClass.length; i++)
			removeListener(p_eventClasses, l_eventClass[i], p_listener);
	}
	

	private static synchronized void removeListener(Hashtable p_eventClasses, Class p_eventClass, StorageServerEventListener p_listener)
	{
		Vector l_listeners = (Vector) p_eventClasses.get(p_eventClass.getName());
		if (l_listeners != null)
			l_listeners.removeElement(p_listener);
	}
	
	
	//--- queue
	
	private static void addAsyncEvent(StorageServerEvent p_see)
	{
		m_asyncEventQueue.add(p_see);
	}

	private static int getNumberOfEvents()
	{
		return m_asyncEventQueue.size();
	}
	
	private StorageServerEvent getNextEvent()
	{
		// Checking the size and removing the head must be one step, because several workers can
		// drain the queue at once.
		synchronized (m_asyncEventQueue)
		{
			if (m_asyncEventQueue.size()<1)
				return null;
			else
				return (StorageServerEvent)m_asyncEventQueue.remove(0);
		}
	}
	
	private StorageServerEventListener[] getAsyncListeners(FileSystemEvent p_event)
	{
		return getListeners(m_asyncEventClasses, p_event);
	}
	
	private StorageServerEventListener[] getSyncListeners(FileSystemEvent p_event)
	{
		return getListeners(m_syncEventClasses, p_event);
	}
	
	private StorageServerEventListener[] getListeners(Hashtable p_eventClasses, FileSystemEvent p_event)
	{
		Object[] l_return = null;
		// Looks up the exact runtime class name, so a listener registered for a superclass does
		// not receive events of its subclasses.
		String l_listenerClass = p_event.getClass().getName();
		Vector l_listeners = (Vector)p_eventClasses.get(l_listenerClass);
		if (l_listeners!=null)
			l_return = l_listeners.toArray(new StorageServerEventListener[0]);
		// Null when no listener was ever registered for this class; callers check for it.
		return (StorageServerEventListener[]) l_return;
	}
	
	//--- threads
	
	private void startTellListenerThreads()
	{
		try
		{
			if (getNumberOfEvents()<1)
				return;

			// Locked so that checking the pool and launching a worker happen as one step for
			// callers of this method.
			synchronized (m_threadPool)
			{
				// Start a worker when none is busy, or when a worker is free and more than 10
				// events are waiting. With 5 queued and one busy worker, nothing starts; with 11
				// queued, a second worker starts.
				if ( (m_threadPool.getInUse()<1) ||
					 (m_threadPool.isThreadAvailable() && getNumberOfEvents()>10) )
				{
					Runnable l_tellListeners = new TellListenersRunnable();
					m_threadPool.runPooledThread(l_tellListeners);
				}
			}
		}
		catch (Exception l_e)
		{
			XSSLog.logException(XSSLog.ERROR, "StorageServerEventBrokerImpl:219", "Failed to start listeners ", l_e);
		}
	}
	
	
	// ---- SYNC / ASYNC 
	private static void processSyncEvent(StorageServerEvent p_sse)
		throws Exception, VetoEventException
	{
		StorageServerEventBrokerImpl l_eventBroker = StorageServerEventBrokerImpl.getInstance();
		FileSystemEvent l_event = p_sse.getEvent();
		Context l_eventContext = p_sse.getContext();

		// Go through all listeners, sync.....
	
		StorageServerEventListener[] l_listeners = l_eventBroker.getSyncListeners(l_event);
		if (XSSLog.m_bMiscTrace)
		{
			int l_numListeners = l_listeners == null ? 0 : l_listeners.length;
			XSSLog.log(XSSLog.MISC_TRACE, "StorageServerEventBrokerImpl:63", "Found "+l_numListeners+" listeners for event "+l_event);
		}
	
		if ((l_listeners != null) && (l_listeners.length > 0))
		{
			// Casts to FileSystemAsynchronousEntryEventImpl and ContextImpl. A sync event that has
			// listeners must be of those types, otherwise a ClassCastException is thrown.
			cacheSourceOfEvent(l_event, l_eventContext);
			// An exception from any listener, including a veto, stops the remaining listeners and
			// reaches the raiser.
			for (int i=0; i<l_listeners.length; i++)
			{
				// VetoEventException will be thrown by the listener.processEvent() if the event should be blocked.
				l_listeners[i].processEvent(l_eventContext, l_event);
			}
		}
	}
	
	private static void cacheSourceOfEvent(FileSystemEvent p_event, Context p_context)
	{
		FileSystemAsynchronousEntryEventImpl l_event = (FileSystemAsynchronousEntryEventImpl) p_event;
		VirtualServer l_virtualServer = l_event.getVirtualServer();
		DirectoryEntry l_entry = (DirectoryEntry) l_event.getSource();
		((ContextImpl)p_context).putDirectoryEntryIntoCache(l_virtualServer, l_entry.getName(), l_entry);
	}


	
	//----------------------------------
	//// INNER CLASSES
	//----------------------------------

	/**
	 * This class is run in a thread..it looks to see if there is 
	 * an event and if so, gets the listeners that are listening for
	 * and then calls their processEvent method.  The thread then
	 * returns to the ThreadPool.
	 */
	private static class TellListenersRunnable implements Runnable
	{
	

		public TellListenersRunnable()
		{
		
		}
		
		public void run()
		{
			try
			{
				processEvents();
			}
			catch (Exception l_e)
			{
				XSSLog.logException(XSSLog.ERROR, "StorageServerEventBrokerImpl:283", "Failed to process events due to ", l_e);
			}
		}
		
		private void processEvents()
		{
			StorageServerEventBrokerImpl l_eventBroker = StorageServerEventBrokerImpl.getInstance();			
			StorageServerEvent l_sse = l_eventBroker.getNextEvent();
			// Each worker drains the queue until it is empty. When more than one worker runs,
			// async events for different raises may reach listeners concurrently and out of order.
			while (l_sse != null)
			{
				FileSystemEvent l_event = l_sse.getEvent();
				Context l_eventContext = l_sse.getContext();

				StorageServerEventListener[] l_listeners = l_eventBroker.getAsyncListeners(l_event);
				if (XSSLog.m_bMiscTrace)
				{
					int l_numListeners = l_listeners == null ? 0 : l_listeners.length;
					XSSLog.log(XSSLog.MISC_TRACE, "StorageServerEventBrokerImpl:203", "Found "+l_numListeners+" listeners for event "+l_event);
				}
			
				if ((l_listeners != null) && (l_listeners.length > 0))
				{
					tellListeners(l_listeners, l_eventContext, l_event);
				}
				l_sse = l_eventBroker.getNextEvent();
			}
		}
		
		private void tellListeners(StorageServerEventListener[] p_listeners, Context p_eventContext, FileSystemEvent p_event)
		{
			Context l_context = null;
			try
			{
				try
				{
					// One new context per event, built from the raiser's user and properties. Each
					// listener's work is committed or rolled back on its own, so one failure does
					// not stop the others.
					l_context = ContextFactory.create(p_eventContext.getContextUser(), p_eventContext.getProperties());
					for (int i=0; i<p_listeners.length; i++)
					{
						try
						{
							// VetoEventException will be ignored.					
							p_listeners[i].processEvent(l_context, p_event);
							l_context.commitContext();
						}
						catch (Exception l_e)
						{
							if (l_context!=null)
								l_context.rollbackContext();
							XSSLog.logException(XSSLog.ERROR, "StorageServerEventBrokerImpl:280", "Listener failed to process event due to ", l_e);
						}
					}
				}
				finally
				{
					// The context is rolled back on every exit path.
					if (l_context!=null)
						l_context.rollbackContext();
				}
			}
			catch (BridelinException l_xe)
			{
				XSSLog.logException(XSSLog.ERROR, "StorageServerEventBrokerImpl:306", "Failed to process events due to ", l_xe);
			}	
		}
					
	}
}
