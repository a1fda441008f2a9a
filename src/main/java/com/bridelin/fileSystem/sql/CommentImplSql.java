package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.common.dbConnect.JDBCUtil;
import com.bridelin.webdav.api.BadRequestException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Vector;

public class CommentImplSql {

  /**
   * Add a comment row to database.
   */
  public void addComment(JDBCConnection p_dbcon, int p_commentID, String p_commentName, int p_fileID, int p_serverID, int p_authorInternalID, Timestamp p_creationDate, String p_commentText) throws InternalException {
    
    PreparedStatement l_stmt = null;

    try {

      try {
                
        String l_query = "INSERT INTO XYF_COMMENTS(COMMENT_ID, COMMENT_NAME, FILE_ID, SERVER_ID, AUTHOR_ID, CREATION_DATE, COMMENT_TEXT) "
                       + "VALUES  (?, ?, ?, ?, ?, ?, ?)";
        // Nothing in this class commits; the insert stays part of the caller's transaction.
        l_stmt = p_dbcon.prepareStatement(l_query);
        l_stmt.setInt(1, p_commentID);
        // The name is bound with setString, as in deleteComment, so deletes match the stored
        // names; the text uses setUTF8String.
        l_stmt.setString(2, p_commentName);
        l_stmt.setInt(3, p_fileID);
        l_stmt.setInt(4, p_serverID);
        l_stmt.setInt(5, p_authorInternalID);
        l_stmt.setTimestamp(6, p_creationDate);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(7, p_commentText);
        l_stmt.execute();
        
      }
      finally {
        if(l_stmt != null) {
          l_stmt.close();
          l_stmt = null;
        }
      }

    }
    catch (SQLException l_sqe) {
      throw new InternalException("CommentImplSql:75", l_sqe);
    }

  }

  
  /**
  * Find all the comments for one file in one virtual server.
  */
  public JDBCResultSet find(JDBCConnection p_dbcon, int p_fileID, int p_serverID) throws InternalException {
    
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    
    try { 

      String l_query = "SELECT COMMENT_ID, COMMENT_NAME, FILE_ID, SERVER_ID, AUTHOR_ID, CREATION_DATE, COMMENT_TEXT "
                     + "FROM XYF_COMMENTS "
                     + "WHERE FILE_ID = ? AND SERVER_ID = ?  "
                     + "ORDER BY CREATION_DATE ASC";
      l_stmt = p_dbcon.prepareStatement(l_query);
      l_stmt.setInt(1, p_fileID);
      l_stmt.setInt(2, p_serverID);
      l_rset = l_stmt.executeQuery();

      // On success the statement and result set stay open and are handed to the returned wrapper.
      // The rows come back oldest first.
      return p_dbcon.getJDBCResultSet(l_stmt, l_rset);

    }
    catch (SQLException l_sqe) {
      // Close whatever was opened before rethrowing.
      try{
        if(l_rset != null) l_rset.close();
        if(l_stmt != null) l_stmt.close();
      }
      catch(SQLException l_sqe2) {}
      throw new InternalException("CommentImplSql:109", l_sqe);
    }

  }

  
  /**
  * Delete one comment in one file in one virtual server.
  */
  public void deleteComment(JDBCConnection p_dbcon, String p_commentName, int p_fileID, int p_serverID) throws InternalException {

    PreparedStatement l_stmt = null;

    try {

      try {

        //Create the SQL
        String l_query = "DELETE FROM XYF_COMMENTS "
                       + "WHERE COMMENT_NAME = ?  "
                       + "AND FILE_ID = ?  "
                       + "AND SERVER_ID = ? ";
        l_stmt = p_dbcon.prepareStatement(l_query);
        
        //Bind args and execute
        l_stmt.setString(1, p_commentName);
        l_stmt.setInt(2, p_fileID);
        l_stmt.setInt(3, p_serverID);
        int l_rowCount = l_stmt.executeUpdate();

        //Check to make sure that we deleted one and only one comment.
        if(l_rowCount != 1) {
            // Both zero and several deleted rows raise this. The deletion is not rolled back here,
            // so undoing it is left to the caller's transaction.
            throw new InternalException("CommentImplSql:126 - Deleting one comment should delete one row in DB.");
        }

      }
      finally {
        if(l_stmt != null) {
          l_stmt.close();
          l_stmt = null;
        }
      }

    }
    catch (SQLException l_sqe) {
      throw new InternalException("CommentImplSql:135", l_sqe);
    }

  } 
  
  
  /**
  * Delete all comments for a file.
  */
  public void deleteAllComments(JDBCConnection p_dbcon, int p_fileID, int p_serverID) throws InternalException {

    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try {

      try {

        //Create the SQL
        String l_query = "DELETE FROM XYF_COMMENTS "
                       + "WHERE FILE_ID = ? AND SERVER_ID = ?";
        l_stmt = p_dbcon.prepareStatement(l_query);
        
        //Bind args and execute
        l_stmt.setInt(1, p_fileID);
        l_stmt.setInt(2, p_serverID);

        //Execute. Not checking how many rows were deleted.
        l_stmt.execute();

      }
      finally {
        if(l_stmt != null) {
          l_stmt.close();
          l_stmt = null;
        }
      }

    }
    catch (SQLException l_sqe) {
      throw new InternalException("CommentImplSql:158", l_sqe);
    }

  }


  /**
  * Copy all comments in one file in one virtual server to a different file in a different or same virtual server.
  */
  /* Copy steps:
  | 1) Find out how many rows need to be copied (i.e. number of rows that FROM file has
  | 2) Get that many sequence numbers at once and start relative numbering at 1.
  | 3) Go ahead and copy!
  */  
  public void copyAllComments(JDBCConnection p_dbcon, int p_fromFileID, int p_fromServerID, int p_toFileID, int p_toServerID) throws InternalException {

    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    // Step 1, Find out how many rows need to be copied    
    int l_commentCount = 0;
    try {
      try
      {
	l_stmt = p_dbcon.prepareStatement("SELECT COUNT(-1) FROM XYF_COMMENTS WHERE FILE_ID=? AND SERVER_ID=?");
	l_stmt.setInt(1,p_fromFileID);
	l_stmt.setInt(2,p_fromServerID);
	l_rset = l_stmt.executeQuery();
	// COUNT always returns one row, so this check only guards the read; without a row the count
	// stays 0 and nothing is copied.
	if(l_rset.next())
	{
	  //our SQL will always generate one row (table COUNT don't lie)
	  l_commentCount = l_rset.getInt(1);
	}
      }
      finally
      {
	if(l_rset != null)
	{
	  l_rset.close();
	  l_rset = null;
	}

	if(l_stmt != null)
	{
	  l_stmt.close();
	  l_stmt = null;
	}
      }
    }
    catch(SQLException l_sqe)
    {
      throw new InternalException("CommentImplSql:198", l_sqe);
    }
    
    //Step 2/3) Allocate sequences and copy comments over.
    if(l_commentCount > 0)
    {
      // The range holds l_commentCount consecutive ids starting at l_nextSequenceNum. When there
      // are no comments, no ids are reserved and no insert runs.
      int l_nextSequenceNum = SequenceGenerator.getRangeBegin("xyf_comments", l_commentCount);
    
      try {

	try {
	  //Create the SQL
	  String l_query = "INSERT INTO XYF_COMMENTS(COMMENT_ID, COMMENT_NAME, FILE_ID, SERVER_ID, AUTHOR_ID, CREATION_DATE, COMMENT_TEXT) " 
			  + " SELECT COUNT(*) - 1 + ?, C1.COMMENT_NAME, ?, ?, C1.AUTHOR_ID, C1.CREATION_DATE, C1.COMMENT_TEXT " 
			  + " FROM XYF_COMMENTS C1, XYF_COMMENTS C2 " 
			  + " WHERE C1.COMMENT_ID >= C2.COMMENT_ID AND C1.FILE_ID = C2.FILE_ID " 
			  + " AND C1.SERVER_ID = C2.SERVER_ID " 
			  + " AND C1.FILE_ID = ? AND C1.SERVER_ID = ? " 
			  + " GROUP BY C1.COMMENT_ID, C1.COMMENT_NAME, C1.COMMENT_TEXT, C1.AUTHOR_ID, C1.CREATION_DATE, C1.FILE_ID, C1.SERVER_ID " 
			  + " ORDER BY 1 ";
	  // The self-join ranks each source comment by the number of comments of the same file whose
	  // id is at or below its own, so the reserved ids are handed out in source id order. With
	  // source ids 7, 12 and 30 and a range starting at 100, the copies get 100, 101 and 102.
	  l_stmt = p_dbcon.prepareStatement(l_query);
	  // The bind order follows the placeholders: range start, then target file and server in the
	  // select list, then source file and server in the WHERE clause.
	  l_stmt.setInt(1, l_nextSequenceNum);
	  l_stmt.setInt(2, p_toFileID);
	  l_stmt.setInt(3, p_toServerID);
	  l_stmt.setInt(4, p_fromFileID);
	  l_stmt.setInt(5, p_fromServerID);
	  
	  l_stmt.execute();

	}
	finally
	{
	  if(l_stmt != null) {
	    l_stmt.close();
	    l_stmt = null;
	  }
	}
      }
      catch (SQLException l_sqe) {
	throw new InternalException("CommentImplSql:243", l_sqe);
      }
    }
  }


 /**
  * Where clause for comment text queries by searchengine
  */
  public void whereSql(StringBuffer p_from, StringBuffer p_where, Vector p_whereBinds, String p_value, boolean p_isCaseSensitive) throws ParseException, BadRequestException {

    // The value is escaped and wrapped in % wildcards, so "abc" matches any comment text that
    // contains abc. When the search is case-insensitive, both sides are upper-cased. p_from is
    // left unchanged.
    p_where.append(" EXISTS (SELECT ");
    p_where.append("XC.FILE_ID FROM XYF_COMMENTS XC WHERE");

    // Handle case sensitive/insensitive issues...
    if(!p_isCaseSensitive)
      p_where.append(" UPPER(");

    p_where.append(" XC.COMMENT_TEXT");

    if(!p_isCaseSensitive)
      p_where.append(") ");
    else
      p_where.append(" ");

    p_where.append(" LIKE"); 
    
    if(!p_isCaseSensitive)
      p_where.append(" UPPER(");
      
    p_where.append(" ? ");

    if(!p_isCaseSensitive)
      p_where.append(")");

    // XF must be an alias in the enclosing query; the subquery is correlated with it on FILE_ID
    // only.
    p_where.append(" AND XC.FILE_ID = XF.FILE_ID)");

    //We'll treat our SQL operation as a LIKE
    p_whereBinds.addElement("%" + JDBCUtil.escapeDavLikeString(p_value) + "%");

  }


  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/CommentImplSql.java,v 42.2 2004/04/06 11:02:37 blind Exp $");
  
}
