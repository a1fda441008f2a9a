/*
 * Static facade that looks up, creates and queries file system entries by handing each call to
 * DirectoryEntry, File, Directory, TopLevelDirectory, AccessLogger or SubscriptionImpl. getEntry
 * and findEntry both resolve a name through DirectoryEntry.find, but only getEntry then applies
 * the context's read and condition checks. emptyTrashcan builds on findEntry, and getEntryFromID
 * uses a separate path-ID lookup. Several methods cast the Context to ContextImpl before
 * delegating. Depending on the method, exceptions from the lower layer either propagate unchanged
 * or are wrapped in StorageServerException.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.fileSystem.logger.AccessLogger;
import com.bridelin.fileSystem.subscriptions.SubscriptionImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.util.XSSLog;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static entry points to the file system; every method hands off to the com.bridelin.fileSystem
 * classes. Not instantiable.
 */
public class FileSystem
{
        
    // get a fileSystemEntry from the virtualServer & the name of the file/directory
    public static FileSystemEntry getEntry(VirtualServer p_virtualServer, String p_entryName, boolean p_lockForUpdate, Context p_context) throws BridelinException
    {
	// A null name is rejected before any lookup; unlike findEntry, no null check is made here on
	// the context or the virtual server.
	if(p_entryName==null)	throw new StorageServerException("FileSystem:93  Null entry name passed in", p_context);

	// The cast means the context must be a ContextImpl; any other Context implementation throws
	// ClassCastException here.
	FileSystemEntry l_return = DirectoryEntry.find(p_virtualServer, p_entryName, p_lockForUpdate, (ContextImpl)p_context);

	// When nothing is found, null is returned without running either check, so callers must handle
	// a null result.
	if(l_return != null)
	{
		// Readability is tested first, so an entry that is unreadable and also fails its
		// conditions reports EntryReadException.
		try
		{
			// check for read permission on the entry
			if(!p_context.isEntryReadable(l_return))
			{
				throw new EntryReadException(l_return.getVirtualServer(), l_return.getName(), p_context);
			}

			// check for valid conditions on the entry
			if(!p_context.verifyConditions(l_return))
			{
				throw new EntryConditionsException(l_return.getVirtualServer(), l_return.getName(), p_context);
			}
		}
		catch(BridelinException l_xe)
		{
			// The three known types are rethrown unchanged; any other BridelinException from the
			// checks is wrapped in a StorageServerException.
			if (l_xe instanceof StorageServerException)
				throw (StorageServerException)l_xe;
			else if(l_xe instanceof EntryReadException)
				throw (EntryReadException)l_xe;
			else if(l_xe instanceof EntryConditionsException)
				throw (EntryConditionsException)l_xe;
			else
				throw new StorageServerException("FileSystem: 142", l_xe, p_context);
		}
	}

	return l_return;
    }

    /**
     *	Get a fileSystemEntry from the virtualServer & the name of the file/directory
     *	The difference between this function and getEntry is that no read permission
     *	or condition checks are done here
     */

    public static FileSystemEntry findEntry(VirtualServer p_virtualServer, String p_entryName, boolean p_lockForUpdate, Context p_context) throws BridelinException
    {
	// Arguments are checked in the order context, name, server, so the first null in that order
	// picks the message; a null context is still handed to the exception.
	if(p_context==null)	throw new StorageServerException("FileSystem:147  Must pass non-null context", p_context);
	if(p_entryName==null)	throw new StorageServerException("FileSystem:149  Must pass non-null entry name", p_context);
	if(p_virtualServer==null)   throw new StorageServerException("FileSystem:152  Must pass non-null virtual server", p_context);

	// Same lookup as getEntry, returned as is, including null when nothing matches.
	return DirectoryEntry.find(p_virtualServer, p_entryName, p_lockForUpdate, (ContextImpl)p_context);
    }

    // the id has the form <pathID>_<docStoreID>
    public static FileSystemEntry getEntryFromID(String p_id, Context p_context)
    {
        // Splitting on '_' skips empty tokens, so '42__store1' still yields two tokens, while a
        // doc store id that itself contains '_' gives three and the method returns null. A null id
        // throws NullPointerException from the StringTokenizer constructor.
        StringTokenizer l_strTok = new StringTokenizer(p_id, "_");
        if (l_strTok.countTokens() != 2)
            return null;
        // Example: '42_store1' gives the path part '42' and the doc store id 'store1'.
        String l_strPathID = l_strTok.nextToken();
        String l_dbID = l_strTok.nextToken();
    
        // Parsing sits outside the try, so a non-numeric path part such as 'ab_store1' throws
        // NumberFormatException to the caller instead of returning null.
        int l_pathID = new Integer(l_strPathID).intValue();
        FileSystemEntry l_entry = null;
        try
        {
            // No read or condition checks are applied here, matching findEntry rather than
            // getEntry.
            l_entry = DirectoryEntry.findFromPathID(l_pathID, l_dbID, (ContextImpl)p_context);
            // The trace message is built only when the file-entry trace flag is set.
            if (XSSLog.m_bFileSysEntryTrace)
                XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "FileSystem:170", "Finding file from pathID " + l_pathID + " and doc store id " + l_dbID + ((l_entry==null)?" (not found)":" (found)"));
            return l_entry;
        }
        catch(StorageServerException l_sse)
        {
            // A StorageServerException from the lookup becomes a null result, indistinguishable
            // from not found.
            return null;
        }        
    }

    public static void emptyTrashcan(FileSystemDirectory p_dir) throws BridelinException
    {
	// The cast requires p_dir to be a Directory; other FileSystemDirectory implementations throw
	// ClassCastException.
	String l_trashCanPath = ((Directory)p_dir).getTrashcanPath();
	// A null or empty trashcan path means there is nothing to empty.
	if(l_trashCanPath == null || l_trashCanPath.equals("")) return;
	// The lookup goes through findEntry, so no read or condition checks are made; it passes the
	// update-lock flag and the directory's own server and context.
	FileSystemEntry l_trashDir = findEntry(p_dir.getVirtualServer(), l_trashCanPath, true, p_dir.getContext());
	// If the path is missing or names a file, the call ends quietly.
	if(l_trashDir==null || !(l_trashDir instanceof FileSystemDirectory)) return;
	// Children are listed with loadRecursively false, and each one is then deleted separately.
	FileSystemEntry[] l_children = ((FileSystemDirectory)l_trashDir).getReadableDirectoryContents(false);
	// Per-child failures are swallowed, so one child that cannot be deleted does not stop the
	// rest; the caller gets no sign of which deletions failed.
	for(int i=0;i<l_children.length;i++)
		try { l_children[i].delete(); } catch(BridelinException uqee) {}
    }


    public static FileSystemFile createFile(CreateFileData p_data, Context p_context) throws BridelinException
    {
	// Passes each CreateFileData value straight through in File.create's argument order, with a
	// fixed 0L after the overwrite flag; nothing is validated or wrapped here.
	return File.create(p_data.getVirtualServer(), p_data.getParentEntryName(), p_data.getName(), (ContextImpl)p_context, p_data.getContentType(), p_data.getRevisionableFlag(), p_data.getLoggingFlag(), p_data.getOverwriteFlag(), 0L, p_data.getOwnerPrincipalID(), p_data.getBandwidthUsedFlag(), p_data.getInStream());
    }


    public static FileSystemTopLevelDirectory createTopLevelDirectory(CreateTopLevelDirectoryData p_data, Context p_context) throws BridelinException
    {
	// Reads the data object's fields directly and passes the Context uncast, unlike the file and
	// directory creators.
	return TopLevelDirectory.create(p_data.m_virtualServer, p_data.m_tlDirectoryName, p_data.m_documentStoreName, p_data.m_bandwidthQuota, p_data.m_quota, p_data.m_quotaProtected, p_data.m_ownerPrincipalID, p_data.m_trashcan, p_data.m_childInheritOnCreate, p_context);
    }


    public static FileSystemTopLevelDirectory findTopLevelDirectoryEntry(VirtualServer p_virtualServer, String p_topLevelDirectoryName, Context p_context) throws BridelinException
    {
	// Delegates directly, so exceptions from TopLevelDirectory propagate unchanged.
	return TopLevelDirectory.find(p_virtualServer, p_topLevelDirectoryName, p_context);
    }

    /**
     *  Retrieves all top level directories associated with the given VirtualServer
     */

    public static String[] findTopLevelDirectoryEntries(VirtualServer p_virtualServer, Context p_context) throws BridelinException
    {
	// Returns strings rather than entry objects; findTopLevelDirectoryEntry loads a single entry.
	return TopLevelDirectory.getTopLevelDirectories(p_virtualServer, p_context);
    }

    public static FileSystemTopLevelDirectory[] queryTopLevelDirectoryEntries(String p_name, String p_virtualServer, Context p_context) throws BridelinException
    {
        // Unlike the other top-level lookups, this one takes the virtual server by name as a
        // String.
        return TopLevelDirectory.query(p_name, p_virtualServer, p_context);
    }

    public static FileSystemDirectory createDirectory(CreateDirectoryData p_data, Context p_context) throws BridelinException
    {
	try
	{
		// Only the caller-settable fields come from p_data; the remaining arguments are fixed at
		// null, false, false, false and 0L.
		FileSystemDirectory l_directory = Directory.create(p_data.m_virtualServer, p_data.m_parentEntryName, p_data.m_name, (ContextImpl)p_context, p_data.m_quota, p_data.m_quotaProtected, p_data.m_overwrite, null, p_data.m_trashcan, false, false, false, p_data.m_ownerPrincipalID, p_data.m_childInheritOnCreate, 0L);
		return l_directory;
        }
	catch(RecursiveDeleteException l_rde)
	{
		// RecursiveDeleteException is the only type converted here; any other BridelinException
		// from Directory.create propagates unchanged.
		throw new StorageServerException("FileSystem:358", l_rde, p_context);
	}
    }


    /**
     *  Retrieves all access logs associated with the filesystem entry passed in
     */

    public static LogEntry[] getAccessLogs(VirtualServer p_virtualServer, String p_entry, Context p_context) throws BridelinException
    {
	Vector l_logEntries = AccessLogger.getLogEntries(p_virtualServer, p_entry, p_context);
	// The array is sized from the Vector, so no log entries give a zero-length array rather than
	// null; copyInto throws ArrayStoreException if an element is not a LogEntry.
	LogEntry[] l_return = new LogEntry[l_logEntries.size()];
	l_logEntries.copyInto(l_return);
	return l_return;
    }

    /**
     *  Deletes access logs older than the given number of days in the given document store
     */

    public static void deleteOldAccessLogs(int p_daysOld, String p_docStore, Context p_context) throws BridelinException
    {
	AccessLogger.deleteAccessLogs(p_daysOld, p_docStore, p_context);	
    }

    public static Subscription[] getSubscriptions(String p_principalID, Context p_context) throws BridelinException
    {
        try
        {
            return SubscriptionImpl.getSubscriptions(p_context, p_principalID);
        }
        catch (BridelinException l_xe)
        {             
            // Every BridelinException is wrapped, a StorageServerException included, so callers
            // always see this message with the original exception passed along.
            throw new StorageServerException("FileSystem:488 - Unable to get subscriptions", l_xe, p_context);
        }
    }

    private FileSystem()
    {

     }

     /**
      * Holds the value ClassVersionCache.addClass returns for this class's version header; the
      * call runs once, when the class initializes.
      */
     private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/FileSystem.java,v 42.4 2004/07/21 04:22:54 jsmith Exp $");
}
