/*
 * AccessLogger records file system and comment events as rows in an access log table, and reads
 * and purges those rows, with all SQL going through an AccessLogSql object looked up from a JDBC
 * connection. Each listener callback turns its event into an action word, a version, a size and
 * optional extra info, then hands them to the private addEntry. addEntry writes only when the
 * event's access log flag is set or the action is LOGOFF, finds the docstore from the entry's
 * top-level directory, and converts principal IDs to that docstore's internal IDs. Reading goes
 * through the private getLogEntries, which checks permission on an existing entry, or last
 * ownership of a deleted one, before building LogEntryImpl objects. One instance is created when
 * the class loads and getInstance returns it.
 */
package com.bridelin.fileSystem.logger;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.PrincipalIDCache;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.fileSystem.logger.sql.AccessLogSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.CommentEvent;
import com.bridelin.storageServer.api.CommentListener;
import com.bridelin.storageServer.api.EntryOwnerException;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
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
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.Properties;
import java.util.Vector;

/**
 * The nine listener interfaces share one pattern: every callback delegates to addEntry, so the
 * enable check, ID conversion and error handling happen in a single place.
 */
public class AccessLogger implements FileSystemEntryChangedListener, FileSystemEntryCopiedListener, FileSystemEntryCreatedListener, FileSystemEntryDeletedListener, FileSystemEntryLoggingDisabledListener, FileSystemEntryLoggingEnabledListener, FileSystemEntryMovedListener, FileSystemEntryReadListener, CommentListener
  {
  public static AccessLogger getInstance()
    {
    // m_singleton is assigned by the last static initializer in the class, so it can only be null
    // if getInstance runs while this class's static initialization is still in progress, which is
    // what the message refers to.
    if(m_singleton==null)
      throw new NullPointerException("probable circular dependency");

    return m_singleton;
    }

  /**
   * A change is logged as WRITE with the event's version and size and no extra info.
   */
  public void fileSystemEntryChanged(Context p_context, FileSystemEntryChangedEvent p_event)
    { addEntry( p_event.getVirtualServer(),
                p_event.getFileSystemEntryName(),
                p_event.isAccessLogEnabled(),
                p_context,
                p_event.getVersion(),
                "WRITE",
                null,
                p_event.getSize(),
                p_event.getOwnerPrincipalID() ); }

  /**
   * Deletion has no meaningful version or size, so -1 and 0 are stored.
   */
  public void fileSystemEntryDeleted(Context p_context, FileSystemEntryDeletedEvent p_event)
    { addEntry( p_event.getVirtualServer(),
                p_event.getFileSystemEntryName(),
                p_event.isAccessLogEnabled(),
                p_context,
                -1,
                "DELETE",
                null,
                0,
                p_event.getOwnerPrincipalID() ); }

  /**
   * The MOVE_TO row is keyed on the new path and carries the old path as extra info, and the
   * MOVE_FROM row is the reverse, so the move shows up in the history of both paths.
   */
  public void fileSystemEntryMoved(Context p_context, FileSystemEntryMovedEvent p_event)
    {
    //need to log this two times. first for "move to", then for "move from"

    //MOVE_TO
    addEntry( p_event.getVirtualServer(),
              p_event.getToName(),
              p_event.isAccessLogEnabled(),
              p_context,
              -1,
              "MOVE_TO",
              p_event.getFileSystemEntryName(),
              0,
              p_event.getOwnerPrincipalID() );

    //MOVE_FROM
    addEntry( p_event.getVirtualServer(),
              p_event.getFileSystemEntryName(),
              p_event.isAccessLogEnabled(),
              p_context,
              -1,
              "MOVE_FROM",
              p_event.getToName(),
              0,
              p_event.getOwnerPrincipalID() );
    }

  /**
   * Creation is logged as a WRITE rather than a separate action, so it reads as the first version.
   */
  public void fileSystemEntryCreated(Context p_context, FileSystemEntryCreatedEvent p_event)
    { addEntry( p_event.getVirtualServer(),
                p_event.getFileSystemEntryName(),
                p_event.isAccessLogEnabled(),
                p_context,
                1,  //always version 1
                "WRITE",
                null,
                p_event.getSize(),
                p_event.getOwnerPrincipalID() ); }

  public void fileSystemEntryRead (Context p_context, FileSystemEntryReadEvent p_event)
    { addEntry( p_event.getVirtualServer(),
                p_event.getFileSystemEntryName(),
                p_event.isAccessLogEnabled(),
                p_context,
                p_event.getVersion(),
                "READ",
                null,
                p_event.getSize(),
                p_event.getOwnerPrincipalID()); }

  /**
   * The copy is logged against the source entry only, with the destination in the extra info.
   */
  public void fileSystemEntryCopied(Context p_context, FileSystemEntryCopiedEvent p_event)
    {
    String l_extraInfo = null;
    // On the same server the extra info is just the target path; otherwise the server name is
    // prefixed, e.g. server "docs2" and path "/a/b" give " (docs2): /a/b". A null target server
    // fails the equals and takes the prefixed branch.
    if(p_event.getVirtualServer().getName().equals(p_event.getTargetServer())==true)
      l_extraInfo=p_event.getTargetPath();
    else
      l_extraInfo = (new StringBuffer()).append(" (").append(p_event.getTargetServer()).append("): ").append(p_event.getTargetPath()).toString();

    addEntry( p_event.getVirtualServer(),
              p_event.getFileSystemEntryName(),
              p_event.isAccessLogEnabled(),
              p_context,
              p_event.getVersion(),
              "COPY_TO",
              l_extraInfo,
              p_event.getSize(),
              p_event.getOwnerPrincipalID() ); }

  /**
   * LOGON is only written when the event reports logging as enabled, because addEntry checks that
   * flag.
   */
  public void fileSystemEntryLoggingEnabled(Context p_context, FileSystemEntryLoggingEnabledEvent p_event)
    { addEntry( p_event.getVirtualServer(),
                p_event.getFileSystemEntryName(),
                p_event.isAccessLogEnabled(),
                p_context,
                -1,
                "LOGON",
                null,
                0,
                p_event.getOwnerPrincipalID()); }

  /**
   * LOGOFF is written even though the flag is now off, because addEntry exempts this action;
   * without that, the moment logging was switched off would never be recorded.
   */
  public void fileSystemEntryLoggingDisabled(Context p_context, FileSystemEntryLoggingDisabledEvent p_event)
    { addEntry( p_event.getVirtualServer(),
                p_event.getFileSystemEntryName(),
                p_event.isAccessLogEnabled(),
                p_context,
                -1,
                "LOGOFF",
                null,
                0,
                p_event.getOwnerPrincipalID()); }

  public void commentsChanged(Context p_context, CommentEvent p_event)
    {
    // Action 1 is treated as a new comment and every other value as a deletion, and the actor is
    // passed in the owner position, so the owner column of these rows holds who commented.
    if(p_event.getAction()==1)
      {
      addEntry( p_event.getVirtualServer(),
                p_event.getFileSystemEntryName(),
                p_event.isAccessLogEnabled(),
                p_context,
                -1,
                "NEWCOMMENT",
                null,
                0,
                p_event.getActor() );
      }
    else
      {    
      addEntry( p_event.getVirtualServer(),
                p_event.getFileSystemEntryName(),
                p_event.isAccessLogEnabled(),
                p_context,
                -1,
                "DELCOMMENT",
                null,
                0,
                p_event.getActor() ); 
      }
    }

/**
 * Gets a Vector of all the LogEntry's for the given directory entry.
 *
 * @param p_dirEnt             the directory entry to fetch the logs for
 * @exception StorageServerException
 * @exception EntryOwnerException
 * @exception EntryPermissionException
 * @exception InvalidRequestException
 */
public static Vector getLogEntries(DirectoryEntry p_dirEnt) throws StorageServerException,
                                                                   EntryOwnerException,
                                                                   EntryPermissionException,
                                                                   InvalidRequestException
  { return getLogEntries(p_dirEnt.getVirtualServer(), p_dirEnt.getName(), p_dirEnt.getContext(), p_dirEnt.getConnection()); }
      
/**
 * The connection is derived from the entry's top-level directory, so the context must be a
 * ContextImpl or the cast below throws ClassCastException.
 */
public static Vector getLogEntries(VirtualServer p_virtualServer, String p_entry, Context p_context) throws StorageServerException, 
                                                                                                            EntryPermissionException,
                                                                                                            EntryOwnerException
  {
  //For most operations, the dir & target entry are the same.Allow the getLogEntries to always work with
  //the DB connection on the target entry.
  String l_topLevelDirectory = FileSystemUtil.getTopLevelDirectory(p_entry);
  JDBCConnection l_connection = ((ContextImpl)p_context).getFileSystemConnection(p_virtualServer, l_topLevelDirectory);

  return getLogEntries(p_virtualServer, p_entry, p_context, l_connection);
  }

    /**
     * Uses the connection already held by the directory entry and keys the delete on the entry
     * name and the virtual server's numeric ID; an InternalException is rethrown as
     * StorageServerException with code AccessLogger:10.
     */
    public static void deleteLogEntries(DirectoryEntry p_dirEnt) throws StorageServerException, InvalidRequestException {
        try {
            JDBCConnection l_dbcon = p_dirEnt.getConnection();
            VirtualServer l_vs = p_dirEnt.getVirtualServer();
            AccessLogSql l_logSql = (AccessLogSql) l_dbcon.sqlClassLookup("com.bridelin.fileSystem.logger.AccessLogger");
            l_logSql.deleteLogEntries(l_dbcon,p_dirEnt.getName(), ((VirtualServerImpl) l_vs).getID());
        }
        catch (InternalException l_ie) {
            throw new StorageServerException("AccessLogger:10", l_ie, p_dirEnt.getContext());
        }
    }

    public static void deleteAccessLogs(int p_daysOld, String p_docStore, Context p_context)
            throws StorageServerException
    {
        try {
            // The cutoff is now minus p_daysOld days in milliseconds; the L suffixes keep the
            // product in long, so 30 days gives 2,592,000,000 ms, which would overflow an int. A
            // p_daysOld of 0 puts the cutoff at the current time.
            Timestamp l_rightNow = ServletUtil.getGMT();

            //this gives the earliest entries that you won't delete.
            //the first one that is BEFORE this stamp, is deleted.
            Timestamp l_notBefore = new Timestamp(l_rightNow.getTime()                //NOW minus
                                                 -(p_daysOld*24L*60L*60L*1000L));    //the (num * milliseconds) in a day.

            // The purge picks its connection by docstore name instead of by entry, so it needs no
            // path or virtual server.
            JDBCConnection l_dbcon = ((ContextImpl) p_context).getDBConnection(p_docStore);
            AccessLogSql l_logSql = (AccessLogSql) l_dbcon.sqlClassLookup("com.bridelin.fileSystem.logger.AccessLogger");
            l_logSql.deleteEntries(l_dbcon, l_notBefore);
        }
        catch (InternalException l_ie) {
            throw new StorageServerException("AccessLogger:20", l_ie, p_context);
        }
    }

  //CONSTRUCTOR
  //make this a singleton
  private AccessLogger() { }

    /**
     * p_rev of -1 means no version applies, p_owner is an external principal ID converted below,
     * and p_extraInfo may be null.
     */
    private static void addEntry(VirtualServer p_virtualServer, String p_direntName, boolean p_accessLogEnabled, Context p_context, int p_rev, String p_action, String p_extraInfo, long p_fileSize, String p_owner)
  {
  try
    {
        // Events for entries with logging off are dropped silently, except LOGOFF as noted at its
        // callback.
        if(p_accessLogEnabled==true || p_action.equals("LOGOFF"))  //this means it was turned on, and is now off.
          {
          Timestamp l_rightNow = ServletUtil.getGMT();

          // A missing top-level directory raises AccessLogger:228, which is caught below, logged
          // and rolled back like any other failure.
          FileSystemTopLevelDirectory l_rootDir = TopLevelDirectory.find(p_virtualServer, FileSystemUtil.getTopLevelDirectory(p_direntName), p_context);

          if(l_rootDir==null)
            throw new StorageServerException("AccessLogger:228",p_context);

          String l_schemaName = l_rootDir.getDocumentStoreName();
          
          // The docstore name chooses both the database connection and the namespace in which
          // principal IDs are converted to internal integers.
          JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(l_schemaName);
	      AccessLogSql l_logSql = (AccessLogSql) l_dbcon.sqlClassLookup("com.bridelin.fileSystem.logger.AccessLogger");

          Properties l_prop = p_context.getProperties();
          // The IP address falls back to a single space when the context has no properties or the
          // property is absent.
          String l_value=" ";
          if(l_prop!=null)
            {
            l_value = l_prop.getProperty("Bridelin.Logger.IPAddress");
            if(l_value==null) l_value=" ";
            }

          // Both the accessing user and the owner are stored as internal integer IDs for this
          // docstore; LogEntryImpl converts them back when read.
          int l_accessPrincipalID = PrincipalIDCache.getInternalPrincipalID(l_schemaName, p_context.getContextUser().getPrincipalID(), p_context);

          int l_ownerPrincipalID = PrincipalIDCache.getInternalPrincipalID(l_schemaName, p_owner, p_context);

          l_logSql.addEntry(l_dbcon, p_direntName, ((VirtualServerImpl)p_virtualServer).getID(), p_rev, l_accessPrincipalID, p_action, l_rightNow, l_value, p_extraInfo, p_fileSize, l_ownerPrincipalID);
          }
    }
  catch (BridelinException l_xe)
    {
    // A BridelinException is logged and the context rolled back instead of being thrown, so the
    // event source never sees a logging failure; a failure of the rollback itself is ignored.
    XSSLog.logException(XSSLog.EVENT_ERROR, "AccessLogger:50", l_xe);
    try
      {
      p_context.rollbackContext();
      }
    catch(BridelinException l_xer){}
    }
  }

/**
 * Gets the log entries for a path without needing a DirectoryEntry object.
 * An existing entry requires the context to be able to permission it; for a deleted
 * entry only its last owner may read the log.
 *
 * @param p_virtualServer       vs with the path passed in
 * @param p_fileFullPath        the path to the entry
 * @param p_context             the caller
 * @param p_dbcon               the connection to use
 */
private static Vector getLogEntries(VirtualServer p_virtualServer, String p_fileFullPath, Context p_context, JDBCConnection p_dbcon) throws StorageServerException, EntryPermissionException, EntryOwnerException
  {
  // Any InternalException from the lookup, queries or row reading is wrapped as AccessLogger:70 at
  // the end.
  try
      {
      Vector l_vec = new Vector();
      AccessLogSql l_logSql = (AccessLogSql) p_dbcon.sqlClassLookup("com.bridelin.fileSystem.logger.AccessLogger");
      JDBCResultSet l_rset = null;
      FileSystemEntry l_entry = null;
      try
        {
        // A null result means no live entry exists at the path and moves the check to the
        // deleted-entry branch.
        l_entry = FileSystem.findEntry(p_virtualServer, p_fileFullPath, false, p_context);
        }
      catch(BridelinException l_xe)
        {
        // Non-storage failures from the lookup are wrapped so callers only see the declared
        // exception types.
        if(l_xe instanceof StorageServerException) throw (StorageServerException) l_xe;
        else throw new StorageServerException("FileSystemStandardSecurityManager:1131" ,l_xe, p_context);
        }
      if(l_entry!=null)
        {
        try
          {
          // A live entry's log is readable by anyone the context can permission it for, whoever
          // the owner is.
          if(p_context.isEntryPermissionable(l_entry)==false)
            throw new EntryPermissionException(l_entry.getVirtualServer(), l_entry.getName(), p_context);
          }
        catch(BridelinException l_xe)
          {
          if(l_xe instanceof EntryPermissionException) throw (EntryPermissionException) l_xe;
          else if(l_xe instanceof StorageServerException) throw (StorageServerException) l_xe;
          else throw new StorageServerException("AccessLogger:289" ,l_xe, p_context);
          }
        }
      else
        {
        //no such entry: only the last owner of the deleted entry may read its log
        String l_owner2 = l_logSql.getDeletedEntryLastOwner(p_dbcon, p_fileFullPath, ((VirtualServerImpl)p_virtualServer).getID());

        String l_user = null;
        if(l_user==null)
          l_user = p_context.getContextUser().getPrincipalID();

        // With no recorded last owner the path has no readable history, so an empty Vector is
        // returned rather than an error.
        if(l_owner2==null)
          return l_vec;

        // the row holds the owner's internal ID for this docstore
        if(PrincipalIDCache.getPrincipalID(p_dbcon.getPoolID(), Integer.parseInt(l_owner2), p_context).equals(l_user)==false)
          throw new EntryOwnerException(p_virtualServer, p_fileFullPath, p_context);
        }

      try
        {
          // Columns 1 to 8 map to version, accessing user's internal ID, action, timestamp, IP
          // address, extra info, size and owner's internal ID; the connection's pool ID is passed
          // as the schema name so each LogEntryImpl can convert its IDs later.
          l_rset = l_logSql.getLogEntries(p_dbcon, p_fileFullPath, ((VirtualServerImpl)p_virtualServer).getID());
          while(l_rset.next())
              l_vec.addElement(new LogEntryImpl(p_virtualServer, p_fileFullPath, l_rset.getInt(1), l_rset.getInt(2), l_rset.getString(3), l_rset.getTimestamp(4), l_rset.getString(5), l_rset.getString(6), l_rset.getLong(7), l_rset.getInt(8), p_dbcon.getPoolID(), p_context));
      }
      finally
        {
        // The result set is closed even when building a LogEntryImpl throws partway through the
        // rows.
        if(l_rset!=null)
          l_rset.close();
        }
      return l_vec;
      }
    catch (com.bridelin.common.InternalException l_xe)
      { throw new StorageServerException("AccessLogger:70",l_xe,p_context); }
  }

//   ********************************************************
//   **                                                    **
//   **                 STATIC VARIABLES                   **
//   **                                                    **
//   ********************************************************

    private static final String RCSVersion= ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/logger/AccessLogger.java,v 42.4 2004/08/25 22:31:06 jdoe Exp $");

    private static final String m_className="com.bridelin.fileSystem.logger.AccessLogger";

  //   ********************************************************
  //   **                                                    **
  //   **                   SINGLETON                        **
  //   **                                                    **
  //   ********************************************************
  private static AccessLogger m_singleton = new AccessLogger();
  }
