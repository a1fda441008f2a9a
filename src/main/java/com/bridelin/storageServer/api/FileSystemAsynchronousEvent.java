package com.bridelin.storageServer.api;

/** Empty interface that FileSystemEvent's implementing Asynchronous events will implement */

public interface FileSystemAsynchronousEvent extends FileSystemEvent
{
}
