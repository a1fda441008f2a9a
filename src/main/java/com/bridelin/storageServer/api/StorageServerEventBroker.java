package com.bridelin.storageServer.api;

import com.bridelin.fileSystem.events.ListenerShim;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.fileSystem.events.StorageServerEventListener;

import java.util.EventListener;

/**
 * The StorageServerEventBroker provides access for adding and removing listeners for managing 
 * events inside of Bridelin.
 *
 *
 * @see CommentEvent
 *
 * @see FileSystemBandwidthListener
 * @see FileSystemEntryACLChangedListener
 * @see FileSystemEntryChangedListener
 * @see FileSystemEntryCopiedListener
 * @see FileSystemEntryCreatedListener
 * @see FileSystemEntryDeletedListener
 * @see FileSystemEntryLoggingDisabledListener
 * @see FileSystemEntryLoggingEnabledListener
 * @see FileSystemEntryMovedListener
 * @see FileSystemEntryReadListener
 * @see CommentListener
 */
public class StorageServerEventBroker {

	/**
	 * The header string is registered with ClassVersionCache once, when this class is first
	 * initialized. The field only keeps the returned value.
	 */
	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/StorageServerEventBroker.java,v 42.2 2004/04/10 00:45:25 devuser Exp $");

	/**
    * Adds a listener for an event that is sent when the ACL on a 
    * file system entry is changed.
    *
	* @param p_listen the listener to add
    * @param p_asynchronous <code>true</code> if the listener should receive events 
    * in an asynchronous manner, <code>false</code> if it should receive events 
    * in a synchronous manner.
    * @see FileSystemEntryACLChangedListener 
    */
	public static void addFileSystemEntryACLChangedListener(FileSystemEntryACLChangedListener p_listen, boolean p_asynchronous) {
		// This is the lazy-cache pattern every add and remove method uses. The Class is looked up
		// on first use and kept in the static field. There is no synchronization, so two threads
		// may both call classForName. Both then store the Class that Class.forName returns for the
		// same name and loader, so the extra lookup is the only cost. If the lookup throws, the
		// assignment never happens and the field stays null, so the next call tries again.
		addListener(p_listen, aclChangedEventImplClass == null ? (aclChangedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryACLChangedEventImpl")):aclChangedEventImplClass, p_asynchronous);
	}

	/**
    * Removes a listener to the event that is sent when the ACL on a 
    * file system entry is changed.
    *
	* @param p_listen the listener to remove
    * @param p_asynchronous <code>true</code> if the listener is registered 
    * to receive events in an asynchronous manner, <code>false</code> if it 
    * is registered to receive events in a synchronous manner.
    */
	public static void removeFileSystemEntryACLChangedListener(FileSystemEntryACLChangedListener p_listen, boolean p_asynchronous) {
		// Removal must resolve the same event class that was used when adding, because the shim is
		// looked up by the pair of listener and event class. The flag must also match the one
		// given when adding: removeListener picks the sync or async list from this flag alone.
		removeListener(p_listen, aclChangedEventImplClass == null ? (aclChangedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryACLChangedEventImpl")):aclChangedEventImplClass, p_asynchronous);
	}

	/**
    * Adds a listener for an event that is sent when a file system entry 
    * is changed.
    *
	* @param p_listen the listener to add
    * @param p_asynchronous <code>true</code> if the listener should receive events 
    * in an asynchronous manner, <code>false</code> if it should receive events 
    * in a synchronous manner.
    * @see FileSystemEntryChangedListener
    */
	public static void addFileSystemEntryChangedListener(FileSystemEntryChangedListener p_listen, boolean p_asynchronous) {
		// The changed-event listener is keyed on its Impl class. Its add and remove methods must
		// name the same class string, or removal will not find the shim.
		addListener(p_listen, changedEventImplClass == null ? (changedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryChangedEventImpl")):changedEventImplClass, p_asynchronous);
	}

	/**
    * Removes a listener to the event that is sent when a file system entry 
    * is changed.
    *
	* @param p_listen the listener to remove
    * @param p_asynchronous <code>true</code> if the listener is registered 
    * to receive events in an asynchronous manner, <code>false</code> if it 
    * is registered to receive events in a synchronous manner.
    */
	public static void removeFileSystemEntryChangedListener(FileSystemEntryChangedListener p_listen, boolean p_asynchronous) {
		// A listener registered with p_asynchronous set to false must be removed with false here,
		// and the reverse also holds.
		removeListener(p_listen, changedEventImplClass == null ? (changedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryChangedEventImpl")):changedEventImplClass, p_asynchronous);
	}

	/**
    * Adds a listener for an event that is sent when a file system entry 
    * is copied.
    *
	* @param p_listen the listener to add
    * @param p_asynchronous <code>true</code> if the listener should receive events 
    * in an asynchronous manner, <code>false</code> if it should receive events 
    * in a synchronous manner.
    * @see FileSystemEntryCopiedListener
    */
	public static void addFileSystemEntryCopiedListener(FileSystemEntryCopiedListener p_listen, boolean p_asynchronous) {
		// The copy, create, delete, logging, move, read and bandwidth methods below all follow the
		// same pattern. Each event kind has one cached Class field shared by its add and remove
		// overloads.
		addListener(p_listen, copiedEventImplClass == null ? (copiedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryCopiedEventImpl")):copiedEventImplClass, p_asynchronous);
	}

	/**
    * Removes a listener to the event that is sent when a file system entry 
    * is copied.
    *
	* @param p_listen the listener to remove
    * @param p_asynchronous <code>true</code> if the listener is registered 
    * to receive events in an asynchronous manner, <code>false</code> if it 
    * is registered to receive events in a synchronous manner.
    */
	public static void removeFileSystemEntryCopiedListener(FileSystemEntryCopiedListener p_listen, boolean p_asynchronous) {
		removeListener(p_listen, copiedEventImplClass == null ? (copiedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryCopiedEventImpl")):copiedEventImplClass, p_asynchronous);
	}
	
	/**
    * Adds a listener for an event that is sent when a file system entry 
    * is created.
    *
	* @param p_listen the listener to add
    * @param p_asynchronous <code>true</code> if the listener should receive events 
    * in an asynchronous manner, <code>false</code> if it should receive events 
    * in a synchronous manner.
    * @see FileSystemEntryCreatedListener 
    */
	public static void addFileSystemEntryCreatedListener(FileSystemEntryCreatedListener p_listen, boolean p_asynchronous) {
		addListener(p_listen, createdEventImplClass == null ? (createdEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl")):createdEventImplClass, p_asynchronous);
	}

	/**
    * Removes a listener to the event that is sent when a file system entry 
    * is created.
    *
	* @param p_listen the listener to remove
    * @param p_asynchronous <code>true</code> if the listener is registered 
    * to receive events in an asynchronous manner, <code>false</code> if it 
    * is registered to receive events in a synchronous manner.
    */
	public static void removeFileSystemEntryCreatedListener(FileSystemEntryCreatedListener p_listen, boolean p_asynchronous) {
		removeListener(p_listen, createdEventImplClass == null ? (createdEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl")):createdEventImplClass, p_asynchronous);
	}
	
	/**
    * Adds a listener for an event that is sent when a file system entry 
    * is deleted.
    *
	* @param p_listen the listener to add
    * @param p_asynchronous <code>true</code> if the listener should receive events 
    * in an asynchronous manner, <code>false</code> if it should receive events 
    * in a synchronous manner.
    * @see FileSystemEntryDeletedListener 
    */
	public static void addFileSystemEntryDeletedListener(FileSystemEntryDeletedListener p_listen, boolean p_asynchronous) {
		addListener(p_listen, deletedEventImplClass == null ? (deletedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryDeletedEventImpl")):deletedEventImplClass, p_asynchronous);
	}

	/**
    * Removes a listener to the event that is sent when a file system entry 
    * is deleted.
    *
	* @param p_listen the listener to remove
    * @param p_asynchronous <code>true</code> if the listener is registered 
    * to receive events in an asynchronous manner, <code>false</code> if it 
    * is registered to receive events in a synchronous manner.
    */
	public static void removeFileSystemEntryDeletedListener(FileSystemEntryDeletedListener p_listen, boolean p_asynchronous) {
		removeListener(p_listen, deletedEventImplClass == null ? (deletedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryDeletedEventImpl")):deletedEventImplClass, p_asynchronous);
	}
	
	/**
    * Adds a listener for an event that is sent when logging for a 
    * file system entry is disabled.
    *
	* @param p_listen the listener to add
    * @param p_asynchronous <code>true</code> if the listener should receive events 
    * in an asynchronous manner, <code>false</code> if it should receive events 
    * in a synchronous manner.
    * @see FileSystemEntryLoggingDisabledListener 
    */
	public static void addFileSystemEntryLoggingDisabledListener(FileSystemEntryLoggingDisabledListener p_listen, boolean p_asynchronous) {
		addListener(p_listen, loggingDisabledEventImplClass == null ? (loggingDisabledEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryLoggingDisabledEventImpl")):loggingDisabledEventImplClass, p_asynchronous);
	}

	/**
    * Removes a listener to the event that is sent when logging for a 
    * file system entry is disabled.
    *
	* @param p_listen the listener to remove
    * @param p_asynchronous <code>true</code> if the listener is registered 
    * to receive events in an asynchronous manner, <code>false</code> if it 
    * is registered to receive events in a synchronous manner.
    */
	public static void removeFileSystemEntryLoggingDisabledListener(FileSystemEntryLoggingDisabledListener p_listen, boolean p_asynchronous) {
		removeListener(p_listen, loggingDisabledEventImplClass == null ? (loggingDisabledEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryLoggingDisabledEventImpl")):loggingDisabledEventImplClass, p_asynchronous);
	}

	/**
    * Adds a listener for an event that is sent when logging for a 
    * file system entry is enabled.
    *
	* @param p_listen the listener to add
    * @param p_asynchronous <code>true</code> if the listener should receive events 
    * in an asynchronous manner, <code>false</code> if it should receive events 
    * in a synchronous manner.
    * @see FileSystemEntryLoggingEnabledListener 
    */
	public static void addFileSystemEntryLoggingEnabledListener(FileSystemEntryLoggingEnabledListener p_listen, boolean p_asynchronous) {
		addListener(p_listen, loggingEnabledEventImplClass == null ? (loggingEnabledEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryLoggingEnabledEventImpl")):loggingEnabledEventImplClass, p_asynchronous);
	}

	/**
    * Removes a listener to the event that is sent when logging for a 
    * file system entry is enabled.
    *
	* @param p_listen the listener to remove
    * @param p_asynchronous <code>true</code> if the listener is registered 
    * to receive events in an asynchronous manner, <code>false</code> if it 
    * is registered to receive events in a synchronous manner.
    */
	public static void removeFileSystemEntryLoggingEnabledListener(FileSystemEntryLoggingEnabledListener p_listen, boolean p_asynchronous) {
		removeListener(p_listen, loggingEnabledEventImplClass == null ? (loggingEnabledEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryLoggingEnabledEventImpl")):loggingEnabledEventImplClass, p_asynchronous);
	}
	
	/**
    * Adds a listener for an event that is sent when a file system entry 
    * is moved.
    *
	* @param p_listen the listener to add
    * @param p_asynchronous <code>true</code> if the listener should receive events 
    * in an asynchronous manner, <code>false</code> if it should receive events 
    * in a synchronous manner.
    * @see FileSystemEntryMovedListener 
    */
	public static void addFileSystemEntryMovedListener(FileSystemEntryMovedListener p_listen, boolean p_asynchronous) {
		addListener(p_listen, movedEventImplClass == null ? (movedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl")):movedEventImplClass, p_asynchronous);
	}

	/**
    * Removes a listener to the event that is sent when a file system entry 
    * is moved.
    *
	* @param p_listen the listener to remove
    * @param p_asynchronous <code>true</code> if the listener is registered 
    * to receive events in an asynchronous manner, <code>false</code> if it 
    * is registered to receive events in a synchronous manner.
    */
	public static void removeFileSystemEntryMovedListener(FileSystemEntryMovedListener p_listen, boolean p_asynchronous) {
		removeListener(p_listen, movedEventImplClass == null ? (movedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl")):movedEventImplClass, p_asynchronous);
	}
	
	/**
    * Adds a listener for an event that is sent when a file system entry 
    * is read.
    *
	* @param p_listen the listener to add
    * @param p_asynchronous <code>true</code> if the listener should receive events 
    * in an asynchronous manner, <code>false</code> if it should receive events 
    * in a synchronous manner.
    * @see FileSystemEntryReadListener 
    */
	public static void addFileSystemEntryReadListener(FileSystemEntryReadListener p_listen, boolean p_asynchronous) {
		addListener(p_listen, readEventImplClass == null ? (readEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryReadEventImpl")):readEventImplClass, p_asynchronous);
	}

	/**
    * Removes a listener to the event that is sent when a file system entry 
    * is read.
    *
	* @param p_listen the listener to remove
    * @param p_asynchronous <code>true</code> if the listener is registered 
    * to receive events in an asynchronous manner, <code>false</code> if it 
    * is registered to receive events in a synchronous manner.
    */
	public static void removeFileSystemEntryReadListener(FileSystemEntryReadListener p_listen, boolean p_asynchronous) {
		removeListener(p_listen, readEventImplClass == null ? (readEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryReadEventImpl")):readEventImplClass, p_asynchronous);
	}
	
	/**
    * Adds a listener for file system bandwidth events.
    *
	* @param p_listen the listener to add
    * @param p_asynchronous <code>true</code> if the listener should receive events 
    * in an asynchronous manner, <code>false</code> if it should receive events 
    * in a synchronous manner.
    * @see FileSystemBandwidthListener 
    */
	public static void addFileSystemBandwidthListener(FileSystemBandwidthListener p_listen, boolean p_asynchronous) {
		// Bandwidth events are keyed on FileSystemBandwidthEventImpl. The same class name must
		// appear in both bandwidth remove overloads.
		addListener(p_listen, bandwidthEventImplClass == null ? (bandwidthEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemBandwidthEventImpl")):bandwidthEventImplClass, p_asynchronous);
	}

	/**
    * Removes a listener for file system bandwidth events.
    *
	* @param p_listen the listener to remove
    * @param p_asynchronous <code>true</code> if the listener is registered 
    * to receive events in an asynchronous manner, <code>false</code> if it 
    * is registered to receive events in a synchronous manner.
    */
	public static void removeFileSystemBandwidthListener(FileSystemBandwidthListener p_listen, boolean p_asynchronous) {
		removeListener(p_listen, bandwidthEventImplClass == null ? (bandwidthEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemBandwidthEventImpl")):bandwidthEventImplClass, p_asynchronous);
	}
	
	/**
    * Adds a listener for comment events.
    *
	* @param p_listen the listener to add
    * @param p_asynchronous <code>true</code> if the listener should receive events 
    * in an asynchronous manner, <code>false</code> if it should receive events 
    * in a synchronous manner.
    * @see CommentListener 
    */
	public static void addCommentListener(CommentListener p_listen, boolean p_asynchronous) {
		// Comment listeners are keyed on CommentEvent in this package rather than on an Impl class
		// in the events package. Shim matching therefore compares against CommentEvent.
		addListener(p_listen, commentEventClass == null ? (commentEventClass = classForName("com.bridelin.storageServer.api.CommentEvent")):commentEventClass, p_asynchronous);
	}

	/**
    * Removes a listener for comment events.
    *
	* @param p_listen the listener to remove
    * @param p_asynchronous <code>true</code> if the listener is registered 
    * to receive events in an asynchronous manner, <code>false</code> if it 
    * is registered to receive events in a synchronous manner.
    */
	public static void removeCommentListener(CommentListener p_listen, boolean p_asynchronous) {
		removeListener(p_listen, commentEventClass == null ? (commentEventClass = classForName("com.bridelin.storageServer.api.CommentEvent")):commentEventClass, p_asynchronous);
	}

	
	/**
    * Adds a listener for an event that is sent when the ACL on a 
    * file system entry is changed. Events are received asynchronously.
    *
	* @param p_listen the listener to add
    * @see FileSystemEntryACLChangedListener 
    */
	public static void addFileSystemEntryACLChangedListener(FileSystemEntryACLChangedListener p_listen) {
		// The one-argument overloads always register asynchronously. This is the same as calling
		// the two-argument form with true.
		addListener(p_listen,aclChangedEventImplClass == null ? (aclChangedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryACLChangedEventImpl")): aclChangedEventImplClass, true);
	}

	/**
    * Removes an asynchronous listener to the event that is sent when the ACL on a 
    * file system entry is changed.
    *
	* @param p_listen the listener to remove
    */
	public static void removeFileSystemEntryACLChangedListener(FileSystemEntryACLChangedListener p_listen) {
		// The one-argument remove always targets the asynchronous list. A listener added with
		// p_asynchronous set to false must be removed with the two-argument form and false.
		removeListener(p_listen,aclChangedEventImplClass == null ? (aclChangedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryACLChangedEventImpl")) : aclChangedEventImplClass, true);
	}

	/**
    * Adds a listener for an event that is sent when a file system entry 
    * is changed. Events are received asynchronously.
    *
	* @param p_listen the listener to add
    * @see FileSystemEntryChangedListener
    */
	public static void addFileSystemEntryChangedListener(FileSystemEntryChangedListener p_listen) {
		addListener(p_listen,changedEventImplClass == null ? (changedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryChangedEventImpl")) : changedEventImplClass, true);
	}

	/**
    * Removes an asynchronous listener to the event that is sent when a file system entry 
    * is changed.
    *
	* @param p_listen the listener to remove
    */
	public static void removeFileSystemEntryChangedListener(FileSystemEntryChangedListener p_listen) {
		removeListener(p_listen, changedEventImplClass == null ? (changedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryChangedEventImpl")) : changedEventImplClass, true);
	}

	/**
    * Adds a listener for an event that is sent when a file system entry 
    * is copied. Events are received asynchronously.
    *
	* @param p_listen the listener to add
    * @see FileSystemEntryCopiedListener
    */
	public static void addFileSystemEntryCopiedListener(FileSystemEntryCopiedListener p_listen) {
		addListener(p_listen,copiedEventImplClass == null ? (copiedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryCopiedEventImpl")) : copiedEventImplClass, true);
	}

	/**
    * Removes an asynchronous listener to the event that is sent when a file system entry 
    * is copied.
    *
	* @param p_listen the listener to remove
    */
	public static void removeFileSystemEntryCopiedListener(FileSystemEntryCopiedListener p_listen) {
		removeListener(p_listen, copiedEventImplClass == null ? (copiedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryCopiedEventImpl")) : copiedEventImplClass, true);
	}
	
	/**
    * Adds a listener for an event that is sent when a file system entry 
    * is created. Events are received asynchronously.
    *
	* @param p_listen the listener to add
    * @see FileSystemEntryCreatedListener 
    */
	public static void addFileSystemEntryCreatedListener(FileSystemEntryCreatedListener p_listen) {
		addListener(p_listen, createdEventImplClass == null ? (createdEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl")) : createdEventImplClass, true);
	}

	/**
    * Removes an asynchronous listener to the event that is sent when a file system entry 
    * is created.
    *
	* @param p_listen the listener to remove
    */
	public static void removeFileSystemEntryCreatedListener(FileSystemEntryCreatedListener p_listen) {
		removeListener(p_listen, createdEventImplClass == null ? (createdEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl")) : createdEventImplClass, true);
	}
	
	/**
    * Adds a listener for an event that is sent when a file system entry 
    * is deleted. Events are received asynchronously.
    *
	* @param p_listen the listener to add
    * @see FileSystemEntryDeletedListener 
    */
	public static void addFileSystemEntryDeletedListener(FileSystemEntryDeletedListener p_listen) {
		addListener(p_listen, deletedEventImplClass == null ? (deletedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryDeletedEventImpl")) : deletedEventImplClass, true);
	}

	/**
    * Removes an asynchronous listener to the event that is sent when a file system entry 
    * is deleted.
    *
	* @param p_listen the listener to remove
    */
	public static void removeFileSystemEntryDeletedListener(FileSystemEntryDeletedListener p_listen) {
		removeListener(p_listen, deletedEventImplClass == null ? (deletedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryDeletedEventImpl")) : deletedEventImplClass, true);
	}
	
	/**
    * Adds a listener for an event that is sent when logging for a 
    * file system entry is disabled. Events are received asynchronously.
    *
	* @param p_listen the listener to add
    * @see FileSystemEntryLoggingDisabledListener 
    */
	public static void addFileSystemEntryLoggingDisabledListener(FileSystemEntryLoggingDisabledListener p_listen) {
		addListener(p_listen, loggingDisabledEventImplClass == null ? (loggingDisabledEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryLoggingDisabledEventImpl")) : loggingDisabledEventImplClass, true);
	}

	/**
    * Removes an asynchronous listener to the event that is sent when logging for a 
    * file system entry is disabled.
    *
	* @param p_listen the listener to remove
    */
	public static void removeFileSystemEntryLoggingDisabledListener(FileSystemEntryLoggingDisabledListener p_listen) {
		removeListener(p_listen, loggingDisabledEventImplClass == null ? (loggingDisabledEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryLoggingDisabledEventImpl")) : loggingDisabledEventImplClass, true);
	}

	/**
    * Adds a listener for an event that is sent when logging for a 
    * file system entry is enabled. Events are received asynchronously.
    *
	* @param p_listen the listener to add
    * @see FileSystemEntryLoggingEnabledListener 
    */
	public static void addFileSystemEntryLoggingEnabledListener(FileSystemEntryLoggingEnabledListener p_listen) {
		addListener(p_listen, loggingEnabledEventImplClass == null ? (loggingEnabledEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryLoggingEnabledEventImpl")) : loggingEnabledEventImplClass, true);
	}

	/**
    * Removes an asynchronous listener to the event that is sent when logging for a 
    * file system entry is enabled.
    *
	* @param p_listen the listener to remove
    */
	public static void removeFileSystemEntryLoggingEnabledListener(FileSystemEntryLoggingEnabledListener p_listen) {
		removeListener(p_listen, loggingEnabledEventImplClass == null ? (loggingEnabledEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryLoggingEnabledEventImpl")) : loggingEnabledEventImplClass, true);
	}
	
	/**
    * Adds a listener for an event that is sent when a file system entry 
    * is moved. Events are received asynchronously.
    *
	* @param p_listen the listener to add
    * @see FileSystemEntryMovedListener 
    */
	public static void addFileSystemEntryMovedListener(FileSystemEntryMovedListener p_listen) {
		addListener(p_listen, movedEventImplClass == null ? (movedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl")) : movedEventImplClass, true);
	}

	/**
    * Removes an asynchronous listener to the event that is sent when a file system entry 
    * is moved.
    *
	* @param p_listen the listener to remove
    */
	public static void removeFileSystemEntryMovedListener(FileSystemEntryMovedListener p_listen) {
		removeListener(p_listen, movedEventImplClass == null ? (movedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl")) : movedEventImplClass, true);
	}
	
	/**
    * Adds a listener for an event that is sent when a file system entry 
    * is read. Events are received asynchronously.
    *
	* @param p_listen the listener to add
    * @see FileSystemEntryReadListener 
    */
	public static void addFileSystemEntryReadListener(FileSystemEntryReadListener p_listen) {
		addListener(p_listen, readEventImplClass == null ? (readEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryReadEventImpl")) : readEventImplClass, true);
	}

	/**
    * Removes an asynchronous listener to the event that is sent when a file system entry 
    * is read.
    *
	* @param p_listen the listener to remove
    */
	public static void removeFileSystemEntryReadListener(FileSystemEntryReadListener p_listen) {
		removeListener(p_listen, readEventImplClass == null ? (readEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryReadEventImpl")) : readEventImplClass, true);
	}
	
	/**
    * Adds a listener for file system bandwidth events. Events are received
    * asynchronously.
    *
	* @param p_listen the listener to add
    * @see FileSystemBandwidthListener 
    */
	public static void addFileSystemBandwidthListener(FileSystemBandwidthListener p_listen) {
		addListener(p_listen, bandwidthEventImplClass == null ? (bandwidthEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemBandwidthEventImpl")) : bandwidthEventImplClass, true);
	}

	/**
    * Removes an asynchronous listener for file system bandwidth events.
    *
	* @param p_listen the listener to remove
    */
	public static void removeFileSystemBandwidthListener(FileSystemBandwidthListener p_listen) {
		removeListener(p_listen, bandwidthEventImplClass == null ? (bandwidthEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemBandwidthEventImpl")) : bandwidthEventImplClass, true);
	}
	
	/**
    * Adds a listener for comment events. Events are received asynchronously.
    *
	* @param p_listen the listener to add
    * @see CommentListener 
    */
	public static void addCommentListener(CommentListener p_listen) {
		// The one-argument comment overload registers asynchronously, like the other one-argument
		// add methods.
		addListener(p_listen, commentEventClass == null ? (commentEventClass = classForName("com.bridelin.storageServer.api.CommentEvent")) : commentEventClass, true);
	}



	/**
	 * Each field is null until the first add or remove for its event kind resolves it through
	 * classForName. After that, every overload for that event kind reuses the same Class object.
	 */
	static Class aclChangedEventImplClass;
	static Class changedEventImplClass;
	static Class copiedEventImplClass;
	static Class createdEventImplClass;
	static Class deletedEventImplClass;
	static Class loggingDisabledEventImplClass;
	static Class loggingEnabledEventImplClass;
	static Class movedEventImplClass;
	static Class readEventImplClass;
	static Class bandwidthEventImplClass;

	/**
	 * This field is filled lazily like the others, from the public CommentEvent class name.
	 */
	static Class commentEventClass;

	/**
	 * All entry points are static, so no instance is ever created.
	 */
	private StorageServerEventBroker() {
	}

	/**
    * Worker function for adding listeners. The listener is wrapped in a shim,
    * reusing an existing shim for the same listener and event class.
    *
	* @param p_listen the listener to add to the broker that will be wrapped
    * @param p_listensFor the event class the listener listens for.
    * @param p_asynchronous <code>true</code> if the listener is to receive events
    * in an asynchronous manner, <code>false</code> if it is to receive events 
    * in a synchronous manner.
    */
	private static void addListener(EventListener p_listen, Class p_listensFor, boolean p_asynchronous) {
		// One shim is shared per pair of listener and event class. Adding the same listener for
		// the same event class again, whether sync or async, reuses the existing shim instead of
		// wrapping the listener a second time.
		StorageServerEventListener l_listener = null;
		l_listener = ListenerShim.findListenerShim(p_listen, p_listensFor);
		
		if (l_listener == null) {
			// The new shim is registered with ListenerShim before it is handed to the broker. That
			// way a later findListenerShim call, including the one in removeListener, can locate
			// it.
			l_listener = new ListenerShim(p_listen, p_listensFor);
			ListenerShim.addListenerShim(l_listener);
		}

		// The same shim object is given to the async or sync list, depending only on the flag.
		if (p_asynchronous) {
			StorageServerEventBrokerImpl.addAsyncListener(l_listener);
		} else {
			StorageServerEventBrokerImpl.addSyncListener(l_listener);
		}

	}

	/**
    * Worker function for removing listeners.
    *
	* @param p_listen the listener to remove from the broker
    * @param p_listensFor the event class the listener listens for.
    * @param p_asynchronous <code>true</code> if the listener is registered to receive 
    * events in an asynchronous manner, <code>false</code> if it is registered to 
    * receive events in a synchronous manner.
    */
	private static void removeListener(EventListener p_listen, Class p_listensFor, boolean p_asynchronous) {
		StorageServerEventListener l_listener = null;
		// If no shim exists for this pair, the listener was never added for this event class. The
		// method then does nothing and throws nothing.
		l_listener = ListenerShim.findListenerShim(p_listen, p_listensFor);
		
		if (l_listener != null) {		
			// The list is chosen only from the flag passed in, not from how the shim was
			// originally added.
			if (p_asynchronous) {
				StorageServerEventBrokerImpl.removeAsyncListener(l_listener);
			} else {
				StorageServerEventBrokerImpl.removeSyncListener(l_listener);
			}
			
			// The shim is dropped from the ListenerShim registry only once neither the sync nor the
			// async list holds it, since a listener added both ways shares one shim. A later add for
			// the same listener and event class then creates a fresh shim.
			if (!StorageServerEventBrokerImpl.isListenerRegistered(l_listener))
				ListenerShim.removeListenerShim(l_listener);
		}

	}
	
	/**
	 * This turns the checked ClassNotFoundException into a NoClassDefFoundError. As a result, none
	 * of the public add and remove methods declare a checked exception. A missing event class
	 * shows up as an Error at the first add or remove for that event kind, not when this class
	 * loads.
	 */
	static Class classForName(String className) {
		try {
			   // Class.forName with one argument uses the loader that defined this class and
			   // initializes the named class if it has not been initialized yet.
			   return java.lang.Class.forName(className);
			 } catch (ClassNotFoundException e) {
				 // We should never get here, what else can we do?
			   throw new NoClassDefFoundError (e.getMessage());
			 }
		}


}
