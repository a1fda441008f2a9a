package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Interface to be implemented by any class/program that needs to be notified when
 * <code>FileSystemEntry</code> or <code>FileSystemDirectory</code> objects get read.
 *
 * Add your application code to the <code>fileSystemEntryRead</code> method.
 *
 */
public interface FileSystemEntryReadListener extends EventListener
{

    /**
    * This method executes application code whenever a FileSystemEntry is read.
    */
    public void fileSystemEntryRead(Context p_context,FileSystemEntryReadEvent p_event) throws Exception,VetoEventException;
}
