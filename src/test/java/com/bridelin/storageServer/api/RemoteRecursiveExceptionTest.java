/*
 * Checks how a RemoteRecursiveException absorbs another one. An inner set holding one remote and
 * one local failure is added to an empty outer set. The outer set then lists the remote failure
 * among its remote elements and the local one in its file-system recursive exception, each exactly
 * once.
 */
package com.bridelin.storageServer.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.testbase.TestBase;

public class RemoteRecursiveExceptionTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        // Initialises the test environment once for the class, before the default virtual server
        // is looked up.
        TestBase.init();
    }

    /** A nested remote failure set merges into the outer one, remote and local failures alike. */
    @Test
    public void nestedRemoteExceptionsMerge() throws Exception
    {
        RemoteRecursiveException l_inner = new RemoteRecursiveException(null, new RecursiveDeleteException(null));
        RemoteServerException l_remote = new RemoteServerException("gone", new URL("http://remote.invalid/a"), null);
        FileSystemEntryException l_local = new EntryDeleteException(VirtualServer.getDefaultVirtualServer(), "/docs/a.txt", null);
        l_inner.addNewException(l_remote);
        l_inner.addNewException(l_local);

        RemoteRecursiveException l_outer = new RemoteRecursiveException(null, new RecursiveDeleteException(null));
        // Adding the inner exception moves its contents into the outer one; it is not kept as a
        // single element.
        l_outer.addNewException(l_inner);

        Enumeration l_remotes = l_outer.remoteElements();
        assertSame(l_remote, l_remotes.nextElement());
        assertFalse(l_remotes.hasMoreElements());
        Enumeration l_locals = l_outer.getFileSystemRecursiveException().elements();
        assertSame(l_local, l_locals.nextElement());
        assertFalse(l_locals.hasMoreElements());
        assertTrue(l_outer.hasExceptions());
    }
}
