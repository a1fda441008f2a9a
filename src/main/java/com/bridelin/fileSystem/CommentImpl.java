/*
 * Creates, lists, deletes and copies comments attached to a DirectoryEntry, storing them through a
 * CommentImplSql object that the entry's JDBC connection returns for this class's name. The write
 * paths create, delete and deleteAllComments first reload the entry with DirectoryEntry.find so
 * that current permissions are checked, then run the SQL, then queue a CommentEvent on the
 * ContextImpl. Author principal IDs are mapped to docstore-internal IDs through PrincipalIDCache
 * on write and mapped back on read. A comment's ID comes from a sequence, and its name is that
 * number as a string. Copies within one docstore use a single SQL copy, while cross-docstore
 * copies re-insert each comment through copyTo.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.sql.CommentImplSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.Comment;
import com.bridelin.storageServer.api.CommentEvent;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;

import java.sql.Timestamp;
import java.util.Vector;

/**
 * Fields are set only by the private constructor, and delete() later replaces m_entry with a
 * freshly loaded entry.
 */
public class CommentImpl implements Comment {

  /**
   * Holds the generated name, for example "1057" for sequence value 1057, and deleteComment
   * matches on it.
   */
  private String m_commentID; //Name of the comment
  private int m_serverID; //ID of the virtual storage server this comment is stored on
  private int m_entryID; //Pointer to the parent Comments DirectoryEntry
  private String m_authorPrincipalID; //PrincipalID of the author of this comment
  private Timestamp m_creationDate; //Date this comment was created
  private String m_commentText; //The text of the comment itself

  /**
   * Used by delete() for its permission check and its event; create passes the caller's context
   * and find passes the entry's ContextImpl.
   */
  private ContextImpl m_context;
  private DirectoryEntry m_entry;


  /**
   * Key passed to sqlClassLookup to obtain the CommentImplSql for a given connection.
   */
  private static final String m_className="com.bridelin.fileSystem.CommentImpl";

  /**
   *  Creates a new comment on the given entry and fires a create event.
   *  The comment's name is its generated ID as a string.
   */
  public static CommentImpl create(DirectoryEntry p_entry, String p_authorPrincipalID, String p_commentText, Context p_context)
      throws StorageServerException, EntryReadException
  {
    if (XSSLog.m_bFileSysEntryTrace)
      XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE,"CommentImpl:68","Creating a  comment: "+p_commentText);

	// This check must come before the refresh below, which dereferences p_entry.
	if( p_entry == null )
		throw new StorageServerException("CommentImpl:68 - The DirectoryEntry passed in is null.", p_context );

	//Refresh the entry from the database in order to make sure any permissions that have
	//been changed will be respected.
	p_entry = DirectoryEntry.find( p_entry.getVirtualServer(), p_entry.getName(), true, p_entry.getContextImpl() );

	//Revalidate the permissions on this collection, through the hierarchy
	if(!((ContextImpl)p_context).isEntryReadable(p_entry)){
		// Adding a comment needs only read permission on the entry, not write permission.
		throw new EntryReadException(p_entry.getVirtualServer(), p_entry.getName(), p_context);
	}

	String l_commentName = null;
	int l_commentID = -1;

	try {
		// The ID is drawn before the insert so that the same value names both the database row and
		// the returned object.
		l_commentID = generateCommentID();
		l_commentName = generateCommentName(l_commentID);
	} catch(InternalException p_ie) {
		throw new StorageServerException("CommentImpl:86 - Exception while generating unique ID for comment.", p_ie, p_context);
	}

	VirtualServer l_server = p_entry.getVirtualServer();
	// The cast assumes the entry's server is a VirtualServerImpl; any other implementation raises
	// ClassCastException.
	int l_serverID = ((VirtualServerImpl)l_server).getID();
	int l_entryID = p_entry.getID();

	JDBCConnection l_dbcon = p_entry.getConnection();
	try {
		CommentImplSql l_commentImplSql = (CommentImplSql)l_dbcon.sqlClassLookup(m_className);

		int l_authorInternalID;
		try{
			//map the author's principal ID to its docstore-internal ID
			l_authorInternalID = PrincipalIDCache.getInternalPrincipalID(
      p_entry.getDocstoreName(), p_authorPrincipalID, p_context);
		} catch(BridelinException l_xe){
			// A StorageServerException from the lookup is rethrown unchanged; any other
			// BridelinException is wrapped.
			if( l_xe instanceof StorageServerException ) throw (StorageServerException)l_xe;
			// Other lookup failures are wrapped, so callers only ever see a StorageServerException
			// from this step.
			throw new StorageServerException("CommentImpl:104", l_xe, p_context);
		}

	    // The creation time comes from this JVM's clock, not from the database.
	    Timestamp l_creationDate = new Timestamp (System.currentTimeMillis());

		// The row stores the internal author ID, while the returned object keeps the external
		// principal ID the caller passed.
		l_commentImplSql.addComment(l_dbcon, l_commentID, l_commentName, l_entryID, l_serverID,
		                            l_authorInternalID, l_creationDate, p_commentText);

		CommentImpl l_comment=new CommentImpl( p_entry, l_commentName, l_serverID, l_entryID,
		                                       p_authorPrincipalID, l_creationDate,
		                                       p_commentText, (ContextImpl)p_context);

		((ContextImpl)p_context).addEvent(new CommentEvent((Comment)l_comment, p_entry,
		                                                   p_authorPrincipalID,
		                                                   1),true);

		return l_comment;
	} catch(InternalException l_ie) {
		// Covers failures from both the SQL lookup and the insert; the event is queued only if the
		// insert returned normally.
		throw new StorageServerException("CommentImpl:117", l_ie, p_context);
	}

  }

  /**
   * Finds the comments associated with this DirectoryEntry
   */
  public static Comment[] find(DirectoryEntry p_entry)
  throws StorageServerException, InternalException, EntryReadException {

	// A missing ContextImpl is treated the same as a null entry and raises the same
	// InternalException.
	if( p_entry != null && p_entry.getContextImpl() != null ){
		if(!p_entry.getContextImpl().isEntryReadable(p_entry)){
			throw new EntryReadException(p_entry.getVirtualServer(), p_entry.getName(), p_entry.getContext());
		}
	}
	else
	{
		throw new InternalException("CommentImpl:125 - The DirectoryEntry passed in is null.");
	}

    // Declared outside the loop and overwritten for each row.
    String l_authorPrincipalID = null;

    // Rows accumulate here because their count is unknown until the result set is exhausted.
    Vector l_commentVector = new Vector();
    Comment[] l_comments;

    VirtualServer l_server = p_entry.getVirtualServer();
    int l_serverID = ((VirtualServerImpl)l_server).getID();
    int l_entryID=p_entry.getID();

    try {

	  JDBCConnection l_dbcon = p_entry.getConnection();

	  CommentImplSql l_commentImplSql =
		(CommentImplSql)l_dbcon.sqlClassLookup(m_className);

	  JDBCResultSet l_rset = null;

	  CommentImpl l_comment = null;

	  try{
	      // Rows are selected by both the entry ID and the virtual server ID.
	      l_rset = l_commentImplSql.find(l_dbcon, l_entryID, l_serverID);

	      while(l_rset.next()){

	        // Column 5 holds the internal author ID, so listing n comments performs n reverse
	        // lookups through PrincipalIDCache.
	        int l_authorInternalID = l_rset.getInt(5);
	        l_authorPrincipalID = PrincipalIDCache.getPrincipalID(p_entry.getDocstoreName(),
	        l_authorInternalID, p_entry.getContext());

	        // Column 2 is the comment name, 3 the server ID, 4 the entry ID, 6 the creation time
	        // and 7 the text, read as UTF-8.
	        l_comment = new CommentImpl( p_entry, l_rset.getString(2), l_rset.getInt(3),
		                                 l_rset.getInt(4), l_authorPrincipalID,
		                                 l_rset.getTimestamp(6), l_rset.getUTF8String(7),
		                                 p_entry.getContextImpl());

	        l_commentVector.addElement(l_comment);
	      }
        }finally{
	      // Closes the result set even when a principal lookup throws; l_rset is still null if the
	      // query itself failed.
	      if(l_rset != null) l_rset.close();
		}
    } catch(InternalException l_ie) {
		throw new StorageServerException("CommentImpl:172", l_ie, p_entry.getContext());
    }

    // With no rows, the result is a zero-length array, not null.
    l_comments = new Comment[l_commentVector.size()];
    l_commentVector.copyInto(l_comments);

    return l_comments;
  }

  public void delete()
       throws StorageServerException, EntryDeleteException {

	if( XSSLog.m_bFileSysEntryTrace )
		XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE,"CommentImpl:184","Deleting comment #"+m_commentID);

	//Refresh the entry from the database in order to make sure any permissions that have
	//been changed will be respected.
	m_entry = DirectoryEntry.find( m_entry.getVirtualServer(), m_entry.getName(), true, m_entry.getContextImpl() );

	//Revalidate the permissions on this collection, through the hierarchy
	if(!m_context.isEntryDeleteable(m_entry) && !m_authorPrincipalID.equals(m_context.getContextUser().getPrincipalID())){
		// The exception is raised only when the context may not delete the entry and the current
		// user is also not the comment's author.
		throw new EntryDeleteException(m_entry.getVirtualServer(), m_entry.getName(), m_context);
	}

    VirtualServer l_server = m_entry.getVirtualServer();
    int l_serverID = ((VirtualServerImpl)l_server).getID();
    // Uses the refreshed entry's ID rather than the stored m_entryID.
    int l_entryID=m_entry.getID();

    try {

	  JDBCConnection l_dbcon = m_entry.getConnection();

	  CommentImplSql l_commentImplSql =
		(CommentImplSql)l_dbcon.sqlClassLookup(m_className);

	  // Deletion is keyed by comment name together with the entry and server IDs.
	  l_commentImplSql.deleteComment(l_dbcon, m_commentID, l_entryID, l_serverID);

    } catch(InternalException l_ie) {
		throw new StorageServerException("CommentImpl:201", l_ie, m_context);
    }

    // The event names the deleting user rather than the author and is queued only after the SQL
    // delete returns.
    m_context.addEvent(new CommentEvent((Comment)this, m_entry,
                                      m_context.getContextUser().getPrincipalID(),
                                      0),true);
  }



  public static void deleteAllComments(DirectoryEntry p_entry)
    throws StorageServerException, InternalException,
    EntryPermissionDeniedException {

	if( XSSLog.m_bFileSysEntryTrace )
		XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE,"CommentImpl:213","Deleting all the comments from "+p_entry.getName());

	// The trace call above already reads p_entry's name, so this check only protects the steps
	// after it when tracing is off.
	if( p_entry == null )
		throw new InternalException("CommentImpl:213 - The DirectoryEntry passed in is null.");

	//Refresh the entry from the database in order to make sure any permissions that have
	//been changed will be respected.
	p_entry = DirectoryEntry.find( p_entry.getVirtualServer(), p_entry.getName(), true, p_entry.getContextImpl() );

	//Revalidate the permissions on this collection, through the hierarchy
    ContextImpl l_contextImpl = (ContextImpl)p_entry.getContext();
	// Unlike delete(), there is no exemption for authors here; entry-level delete permission is
	// required.
	if(!l_contextImpl.isEntryDeleteable(p_entry)){
		throw new EntryDeleteException(p_entry.getVirtualServer(), p_entry.getName(), p_entry.getContext());
	}

	//Retrieve the list of comments before we start deleting
	Comment[] l_comments = p_entry.getComments();

    //Delete all the comments from p_entry
    try {
      // The comment list is read first because the rows are gone after the bulk delete, and each
      // removed comment still needs its own event.
      JDBCConnection l_dbcon = p_entry.getConnection();

      CommentImplSql l_commentImplSql =
        (CommentImplSql)l_dbcon.sqlClassLookup(m_className);

      // All of the entry's comments are removed in one SQL call keyed by the entry ID and the
      // server ID.
      l_commentImplSql.deleteAllComments(l_dbcon, p_entry.getID(),
          ((VirtualServerImpl)p_entry.getVirtualServer()).getID());
    } catch(InternalException l_ie) {
      // The listed events follow only when this call returns without an exception.
      throw new StorageServerException("CommentImpl: 233", l_ie, p_entry.getContext());
    }

    //Only throw the events once the delete has actually succeeded
    for(int i = 0; i < l_comments.length; i++){
      (l_contextImpl).addEvent(new CommentEvent(l_comments[i], p_entry,
                                                 p_entry.getContext().getContextUser().getPrincipalID(),
                                                 0), true);
    }
  }

  /**
   * Return the String ID, which is also the name of this comment
   *
   * @return the String ID, which is also the name of this comment
   */
  public String getID() {
    return m_commentID;
  }

  /**
   * Return the authorPrincipalID
   *
   * @return the authorPrincipalID
   */
  public String getAuthorPrincipalID() {
    return m_authorPrincipalID;
  }

  /**
   * Return the commentText
   *
   * @return the commentText
   */
  public String getCommentText() {
    return m_commentText;
  }

  /**
   * Return the creation date
   *
   * @return the date (as a Timestamp)
   */
  public Timestamp getCreationDate() {
    return m_creationDate;
  }

  /**
   * Performs no permission check and queues no events; the callers are expected to handle both.
   */
  protected static void localDocstoreCopyComments(DirectoryEntry p_from, DirectoryEntry p_to)
  throws StorageServerException {

    if( XSSLog.m_bFileSysEntryTrace ){
       XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE,"CommentImpl:262","Copying all the comments from "+p_from.getName()
       +" to "+p_to.getName());
    }
    try {
      // The copy runs on the target's connection, and the IDs of both the source and the target
      // are passed to the SQL.
      JDBCConnection l_dbcon = p_to.getConnection();
      CommentImplSql l_commentImplSql =
      (CommentImplSql)l_dbcon.sqlClassLookup(m_className);
      l_commentImplSql.copyAllComments(l_dbcon, p_from.getID(),
      ((VirtualServerImpl)p_from.getVirtualServer()).getID(),
      p_to.getID(),
      ((VirtualServerImpl)p_to.getVirtualServer()).getID());
    } catch(InternalException l_ie) {
      // Unlike the connection, the error context is taken from the source entry.
      throw new StorageServerException("CommentImpl: 267", l_ie, p_from.getContext());
    }
  }

  /**
   * Each comment is re-inserted through copyTo on the target side, so its ID and its internal
   * author ID are resolved in the target docstore.
   */
  protected static void crossDocstoreCopyComments(DirectoryEntry p_from, DirectoryEntry p_to)
  throws StorageServerException {

    if( XSSLog.m_bFileSysEntryTrace ){
       XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE,"CommentImpl:275","Copying all the comments cross-docstore from "+p_from.getName()
       +" to "+p_to.getName());
    }
    try {
      Comment[] l_comments = p_from.getComments();
      for(int i = 0; i < l_comments.length; i++){
            ((CommentImpl)(l_comments[i])).copyTo(p_to);
      }
    } catch (EntryPermissionDeniedException p_epde) {
      // A permission denial while reading the source's comments is reported as a
      // StorageServerException carrying the target's context.
      throw new StorageServerException("CommentImpl:279", p_epde, p_to.getContext());
    }
  }

  /**
   * Creates a new comment on p_target with a fresh ID but the same author, date and text, and
   * fires no event, unlike create.
   */
  public Comment copyTo(DirectoryEntry p_target) throws StorageServerException {
    Context l_context = p_target.getContext();
    String l_commentName = null;
    int l_commentID = -1;

    try {
      l_commentID = generateCommentID();
      l_commentName = generateCommentName(l_commentID);
    } catch(InternalException p_ie) {
      throw new StorageServerException("CommentImpl:291 - Exception while generating unique ID for comment.", p_ie, l_context);
    }

    VirtualServer l_server = p_target.getVirtualServer();
    int l_serverID = ((VirtualServerImpl)l_server).getID();
    int l_entryID = p_target.getID();

    // The external principal ID is kept so that it can be mapped again for the target's docstore
    // below.
    String l_authorPrincipalID = this.getAuthorPrincipalID();
    JDBCConnection l_dbcon = p_target.getConnection();
    try {
      CommentImplSql l_commentImplSql = (CommentImplSql)l_dbcon.sqlClassLookup(m_className);

      int l_authorInternalID;
      try{
        //map the author's principal ID to its docstore-internal ID
        l_authorInternalID = PrincipalIDCache.getInternalPrincipalID(
        p_target.getDocstoreName(), l_authorPrincipalID, l_context);
      } catch(BridelinException l_xe){
        if( l_xe instanceof StorageServerException ) throw (StorageServerException)l_xe;
        throw new StorageServerException("CommentImpl:297", l_xe, l_context);
      }

      // The original creation time is preserved rather than being stamped with the copy time.
      Timestamp l_creationDate = this.getCreationDate();
      String l_commentText = this.getCommentText();

      l_commentImplSql.addComment(l_dbcon, l_commentID, l_commentName, l_entryID, l_serverID,
      l_authorInternalID, l_creationDate, l_commentText);

      CommentImpl l_comment=new CommentImpl( p_target, l_commentName, l_serverID, l_entryID,
      l_authorPrincipalID, l_creationDate,
      l_commentText, (ContextImpl)l_context);

      return l_comment;
    } catch(InternalException l_ie) {
      // Any InternalException from the SQL lookup or the insert is wrapped with the target's
      // context.
      throw new StorageServerException("CommentImpl:117", l_ie, l_context);
    }
  }

  /**
   * Being private, this constructor is reached only through create, find and copyTo, which have
   * already stored or read the row.
   */
  private CommentImpl(DirectoryEntry p_entry, String p_commentID, int p_serverID, int p_entryID,
                     String p_authorPrincipalID, Timestamp p_creationDate, String p_commentText,
                     ContextImpl p_context) {
    m_entry = p_entry;
    m_commentID = p_commentID;
    m_serverID = p_serverID;
    m_entryID=p_entryID;
    m_authorPrincipalID=p_authorPrincipalID;
    m_creationDate=p_creationDate;
    m_commentText=p_commentText;
    m_context=p_context;
  }

  /**
   * Uniqueness of comment IDs rests entirely on this named database sequence.
   */
  private static int generateCommentID()
       throws InternalException {
    return SequenceGenerator.getNextval("xyf_comments");
  }

  /**
   * For example, ID 1057 yields the name "1057"; the name is always the decimal form of the ID.
   */
  private static String generateCommentName(int p_commentID) {
    return Integer.toString(p_commentID);
  }

  /**
   * Registers this class's header string with ClassVersionCache when the class is initialized.
   */
  private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/CommentImpl.java,v 42.0 2003/12/05 01:58:17 devuser Exp $");
}
