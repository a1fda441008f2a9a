/*
 * Adapts a plain EventListener to the StorageServerEventListener interface and keeps a shared
 * registry of these adapters. getListensFor works out, from the listener interfaces an object
 * implements, which event classes it should receive. A ListenerShim is built around one listener
 * and one such class, registered with addListenerShim, then looked up with findListenerShim or
 * dropped with removeListenerShim. Those three methods share one static table keyed by the pair of
 * listener and event class, and they run under the class lock. processEvent routes each event to
 * the listener method that matches the event's type.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.CommentEvent;
import com.bridelin.storageServer.api.CommentListener;
import com.bridelin.storageServer.api.FileSystemBandwidthEvent;
import com.bridelin.storageServer.api.FileSystemBandwidthListener;
import com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryACLChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryCopiedEvent;
import com.bridelin.storageServer.api.FileSystemEntryCopiedListener;
import com.bridelin.storageServer.api.FileSystemEntryCreatedEvent;
import com.bridelin.storageServer.api.FileSystemEntryCreatedListener;
import com.bridelin.storageServer.api.FileSystemEntryDeletedEvent;
import com.bridelin.storageServer.api.FileSystemEntryDeletedListener;
import com.bridelin.storageServer.api.FileSystemEntryLoggingDisabledEvent;
import com.bridelin.storageServer.api.FileSystemEntryLoggingDisabledListener;
import com.bridelin.storageServer.api.FileSystemEntryLoggingEnabledEvent;
import com.bridelin.storageServer.api.FileSystemEntryLoggingEnabledListener;
import com.bridelin.storageServer.api.FileSystemEntryMovedEvent;
import com.bridelin.storageServer.api.FileSystemEntryMovedListener;
import com.bridelin.storageServer.api.FileSystemEntryReadEvent;
import com.bridelin.storageServer.api.FileSystemEntryReadListener;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.VetoEventException;

import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class wraps an EventListener as a StorageServerEventListener and
 * dispatches each event to the matching listener method.
 */
public final class ListenerShim
implements StorageServerEventListener
{
    /**
     * The wrapped listener; processEvent casts it to the listener interface for each event, so it
     * must implement that interface for every event type it is handed, or the cast throws
     * ClassCastException.
     */
    private EventListener m_listen;
    /**
     * Holds exactly one class when built by the constructor; addListenerShim and
     * removeListenerShim make one registry key per element.
     */
    private Class[] m_listensFor;
    /**
     * Shared registry mapping a ShimsKey (listener plus event class) to its ListenerShim; the 1000
     * only sizes the table at first and is not a limit.
     */
    private static Hashtable m_shims = new Hashtable(1000);

    /**
     * Builds an unregistered shim; it enters the shared table only when passed to addListenerShim.
     */
    public ListenerShim( EventListener p_listen, Class p_listensFor )
    {
	m_listen=p_listen;
	m_listensFor = new Class[] { p_listensFor };
    }
    
    /**
     * Checks the listener against eleven listener interfaces in a fixed order and collects one
     * event class per interface it implements. For example, an object implementing both the
     * created and deleted listener interfaces yields the created then the deleted event class, and
     * one implementing none yields an empty array. Each class is loaded by name on first need and
     * kept in its static field for later calls.
     */
    public static Class[] getListensFor( EventListener p_listen )
    {
	Vector l_listensFor = new Vector();
	// Comment listeners are keyed by the CommentEvent interface, while each other listener type
	// below is keyed by a concrete event implementation class.
	if( p_listen instanceof CommentListener )
	    l_listensFor.add( commentEventClass==null ? (commentEventClass=classForName("com.bridelin.storageServer.api.CommentEvent")) : commentEventClass );
	if( p_listen instanceof FileSystemBandwidthListener )
	    l_listensFor.add(bandwidthEventImplClass==null ? (bandwidthEventImplClass=classForName("com.bridelin.fileSystem.events.FileSystemBandwidthEventImpl"))  : bandwidthEventImplClass );
	if( p_listen instanceof FileSystemEntryACLChangedListener )
	    l_listensFor.add(aclChangedEventImplClass==null ? (aclChangedEventImplClass=classForName("com.bridelin.fileSystem.events.FileSystemEntryACLChangedEventImpl") ) : aclChangedEventImplClass);
	if( p_listen instanceof FileSystemEntryChangedListener )
	    l_listensFor.add(entryChangedEventImplClass==null ? (entryChangedEventImplClass=classForName("com.bridelin.fileSystem.events.FileSystemEntryChangedEventImpl"))  : entryChangedEventImplClass);
	if( p_listen instanceof FileSystemEntryCopiedListener )
	    l_listensFor.add(entryCopiedEventImplClass==null ? (entryCopiedEventImplClass=classForName("com.bridelin.fileSystem.events.FileSystemEntryCopiedEventImpl")) : entryCopiedEventImplClass);
	if( p_listen instanceof FileSystemEntryCreatedListener )
	    l_listensFor.add(entryCreatedEventImplClass==null ? (entryCreatedEventImplClass=classForName("com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl"))  : entryCreatedEventImplClass);
	if( p_listen instanceof FileSystemEntryDeletedListener )
	    l_listensFor.add(entryDeletedEventImplClass==null ? (entryDeletedEventImplClass=classForName("com.bridelin.fileSystem.events.FileSystemEntryDeletedEventImpl"))  : entryDeletedEventImplClass);
	if( p_listen instanceof FileSystemEntryLoggingDisabledListener )
	    l_listensFor.add(loggingDisabledEventImplClass==null ? (loggingDisabledEventImplClass=classForName("com.bridelin.fileSystem.events.FileSystemEntryLoggingDisabledEventImpl"))  : loggingDisabledEventImplClass);
	if( p_listen instanceof FileSystemEntryLoggingEnabledListener )
	    l_listensFor.add(loggingEnabledEventImplClass==null ? (loggingEnabledEventImplClass=classForName("com.bridelin.fileSystem.events.FileSystemEntryLoggingEnabledEventImpl"))  : loggingEnabledEventImplClass);
	if( p_listen instanceof FileSystemEntryMovedListener )
	    l_listensFor.add(entryMovedEventImplClass==null ? (entryMovedEventImplClass=classForName("com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl"))  : entryMovedEventImplClass);
	if( p_listen instanceof FileSystemEntryReadListener )
	    l_listensFor.add(entryReadEventImplClass==null ? (entryReadEventImplClass=classForName("com.bridelin.fileSystem.events.FileSystemEntryReadEventImpl")) : entryReadEventImplClass);
	return (Class[])l_listensFor.toArray(new Class[0]);
    }

        /**
         * Caches of the loaded event classes, null until first use; fileSystemEventClass is used
         * only by findListenerShim.
         */
        static Class commentEventClass;
        static Class bandwidthEventImplClass;
        static Class aclChangedEventImplClass;
        static Class entryChangedEventImplClass;
        static Class entryCopiedEventImplClass;
        static Class entryCreatedEventImplClass;
        static Class entryDeletedEventImplClass;
        static Class loggingDisabledEventImplClass;
        static Class loggingEnabledEventImplClass;
        static Class entryMovedEventImplClass;
        static Class entryReadEventImplClass;
        static Class fileSystemEventClass;

    /**
     * Registry key combining a listener with one event class, so one listener can hold a separate
     * entry per event type.
     */
    private static class ShimsKey
    {
	public EventListener m_listen;
	public Class m_listensFor;
	ShimsKey( EventListener p_listen, Class p_listensFor )
	{
	    m_listen = p_listen;
	    m_listensFor = p_listensFor;
	}
	/**
	 * Two keys match when both the listener and the event class are equal; a null or non-ShimsKey
	 * argument raises an exception inside the try and yields false instead.
	 */
	public boolean equals( Object obj )
	{
        try {
		ShimsKey sk2=(ShimsKey)obj;
		return( m_listen.equals( sk2.m_listen ) && m_listensFor.equals(sk2.m_listensFor ) );
        } catch( Exception e ) {
        return( false );
        }
	}
	/**
	 * Sums both hashes, which agrees with equals because equal keys have equal parts; a null
	 * listener or class makes this throw NullPointerException.
	 */
	public int hashCode()
	{
	    return( m_listen.hashCode()+m_listensFor.hashCode() );
	}
    }

    /**
     * Stores the shim once for each class in its listensFor array, replacing any entry already
     * held for the same listener and class. The argument must be a ListenerShim, or the cast
     * throws ClassCastException.
     */
    public static synchronized void addListenerShim( StorageServerEventListener p_listener )
    {
	ListenerShim l_listener = (ListenerShim)p_listener;
	Class l_listenClasses[] = l_listener.listensFor();
	for(int l_index=0; l_index<l_listenClasses.length; l_index++ )
	{
	    ShimsKey l_shimsKey = new ShimsKey(l_listener.m_listen,l_listenClasses[l_index]);
	    m_shims.put( l_shimsKey, l_listener );
	}
    }

    /**
     * Rebuilds the same keys addListenerShim made and removes them, so whatever shim is stored
     * under each listener and class pair is dropped; Hashtable.remove ignores keys that are
     * absent.
     */
    public static synchronized void removeListenerShim( StorageServerEventListener p_listener )
    {
	ListenerShim l_listener = (ListenerShim)p_listener;
	Class l_listenClasses[] = l_listener.listensFor();
	for(int l_index=0; l_index<l_listenClasses.length; l_index++ )
	{
	    ShimsKey l_shimsKey = new ShimsKey(l_listener.m_listen,l_listenClasses[l_index]);
	    m_shims.remove( l_shimsKey );
	}
    }

    public static synchronized StorageServerEventListener findListenerShim( EventListener p_listen, Class p_listensFor )
    {
    // A listener that already implements StorageServerEventListener needs no wrapping and is
    // returned as is, before the event class is checked.
    if( p_listen instanceof StorageServerEventListener )
    {
        return( (StorageServerEventListener)p_listen );
    }

        // The event class must be FileSystemEvent or a subtype of it; any other class raises
        // IllegalArgumentException.
        if( (fileSystemEventClass==null ? (fileSystemEventClass=classForName("com.bridelin.storageServer.api.FileSystemEvent")) :  fileSystemEventClass).isAssignableFrom( p_listensFor )!=true )
            throw new IllegalArgumentException( "ListenerShim:76" );//listensFor is not a FileSystemEvent class
            
            ShimsKey l_shimsKey = new ShimsKey(p_listen,p_listensFor);
            // Yields null when no shim was registered for this exact listener and event class.
            ListenerShim l_listener = (ListenerShim)m_shims.get( l_shimsKey );
        return( l_listener );
    }

    /**
     * Tests the event against each type in a fixed order and calls only the first matching
     * listener method, passing the caller's context through. Exceptions and vetoes thrown by the
     * listener propagate unchanged. A null event, or any type not listed, reaches the final else
     * and raises IllegalArgumentException.
     */
    public void processEvent( Context p_context,  FileSystemEvent p_event )
	throws Exception, VetoEventException
    {
	// CommentEvent is tested first, and as an interface, so an event that is a CommentEvent goes
	// to commentsChanged even if it also matches a later type.
	if( p_event instanceof CommentEvent)
	{
	    ((CommentListener)m_listen).commentsChanged( p_context, (CommentEvent)p_event );
	}
	else if( p_event instanceof FileSystemBandwidthEventImpl)
	{
	    ((FileSystemBandwidthListener)m_listen).fileSystemBandwidth( p_context, (FileSystemBandwidthEvent)p_event );
	}
	else if( p_event instanceof FileSystemEntryACLChangedEventImpl)
	{
	    ((FileSystemEntryACLChangedListener)m_listen).fileSystemEntryACLChanged( p_context, (FileSystemEntryACLChangedEvent)p_event );
	}
	else if( p_event instanceof FileSystemEntryChangedEventImpl)
	{
	    ((FileSystemEntryChangedListener)m_listen).fileSystemEntryChanged( p_context, (FileSystemEntryChangedEvent)p_event );
	}
	else if( p_event instanceof FileSystemEntryCopiedEventImpl)
	{
	    ((FileSystemEntryCopiedListener)m_listen).fileSystemEntryCopied( p_context, (FileSystemEntryCopiedEvent)p_event );
	}
	else if( p_event instanceof FileSystemEntryCreatedEventImpl)
	{
	    ((FileSystemEntryCreatedListener)m_listen).fileSystemEntryCreated( p_context, (FileSystemEntryCreatedEvent)p_event );
	}
	else if( p_event instanceof FileSystemEntryDeletedEventImpl)
	{
	    ((FileSystemEntryDeletedListener)m_listen).fileSystemEntryDeleted( p_context, (FileSystemEntryDeletedEvent)p_event );
	}
	else if( p_event instanceof FileSystemEntryLoggingDisabledEventImpl)
	{
	    ((FileSystemEntryLoggingDisabledListener)m_listen).fileSystemEntryLoggingDisabled( p_context, (FileSystemEntryLoggingDisabledEvent)p_event );
	}
	else if( p_event instanceof FileSystemEntryLoggingEnabledEventImpl)
	{
	    ((FileSystemEntryLoggingEnabledListener)m_listen).fileSystemEntryLoggingEnabled( p_context, ((FileSystemEntryLoggingEnabledEvent)p_event) );
	}
	else if( p_event instanceof FileSystemEntryMovedEventImpl)
	{
	    ((FileSystemEntryMovedListener)m_listen).fileSystemEntryMoved( p_context, (FileSystemEntryMovedEvent)p_event );
	}
	else if( p_event instanceof FileSystemEntryReadEventImpl)
	{
	    ((FileSystemEntryReadListener)m_listen).fileSystemEntryRead( p_context, (FileSystemEntryReadEvent)p_event );
	}
	else
            throw new IllegalArgumentException( "ListenerShim:102" );//Unsupported event type
    }

    /**
     * Returns the shim's own array rather than a copy.
     */
    public Class[] listensFor() { return( m_listensFor ); }
    public EventListener getEventListener()
    {
        return( m_listen );
    }

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so the lazy
	 * loaders above can call it inside expressions without a throws clause.
	 */
	static Class classForName( String className )
	{
		try{ return( Class.forName( className ) );  }
		catch( ClassNotFoundException e ) { throw new NoClassDefFoundError( e.getMessage() ); }
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/events/ListenerShim.java,v 42.2 2004/04/10 00:45:25 jdoe Exp $");
}
