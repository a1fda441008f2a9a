/*
 * Collects every plain file entry (FILE_TYPE_CODE 'F') under a path down to the given depth, with
 * no result-size limit and no row locking.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.FileSystem;

import java.util.Vector;

public class BinaryTextSearchQuery
{
    public static Vector executeSearchFilesQuery(VirtualServer p_virtualServer, String p_entryName, int p_depth, ContextImpl p_context, String p_docStore) throws BridelinException
    {
        Vector l_return = new Vector();
        // The document store is read from the entry found for the starting path; if findEntry
        // returns null, the next line fails.
        DirectoryEntry l_de = (DirectoryEntry)FileSystem.findEntry(p_virtualServer, p_entryName, false, p_context);
        String l_docStore = l_de.getDocstoreName();
        // The results are added to l_return, which is passed in as the output collection.
        DirectoryEntry.getDirectoryEntriesFromDepthAndFullPath(l_docStore, p_virtualServer, p_entryName, p_depth,"", " AND XF.FILE_TYPE_CODE = 'F'",
        "", null, null, null,DirectoryEntry.QUERY_SIZE_NO_LIMIT, DirectoryEntry.DB_ROW_LOCK_NO, true, p_context, l_return);
        return l_return;
    }
    
    private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/BinaryTextSearchQuery.java,v 42.3 2004/10/06 23:48:53 devuser4 Exp $");
}
