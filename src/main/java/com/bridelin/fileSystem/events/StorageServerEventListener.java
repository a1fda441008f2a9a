package com.bridelin.fileSystem.events;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEvent;

import java.util.EventListener;

/**
 * A listener registered with the StorageServerEventBrokerImpl. It names the FileSystemEvent
 * classes it listens for and is handed each such event; a synchronous listener vetoes an event
 * by throwing VetoEventException.
 */
public interface StorageServerEventListener extends EventListener
{
	/** The FileSystemEvent classes (or interfaces) this listener listens for. */
	public Class[] listensFor();

	/** Processes one event raised in the given context. */
	public void processEvent(Context p_context, FileSystemEvent p_event) throws Exception;
}
