package com.bridelin.webdav.dasl;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.webdav.dasl.api.DaslResultSet;

import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * <p>Description: The result of a DASL search </p>
 */

public class DaslResultSetImpl implements DaslResultSet
{
  //element-type
  public static final int EQUAL = 0;
  public static final int LESS_THAN = 1;
  public static final int LESS_THAN_OR_EQUAL = 2;
  public static final int GREATER_THAN = 3;
  public static final int GREATER_THAN_OR_EQUAL = 4;
  public static final int LIKE = 5;
  public static final int CONTAINS = 6;
  public static final int SOME_EQUAL = 7;
  public static final int SOME_LESS_THAN = 8;
  public static final int SOME_LESS_THAN_OR_EQUAL = 9;
  public static final int SOME_GREATER_THAN = 10;
  public static final int SOME_GREATER_THAN_OR_EQUAL = 11;
  public static final int SOME_LIKE = 12;
  public static final int SOME_NOT_EQUAL = 13;
  public static final int IS_DEFINED = 14;
  public static final int IS_COLLECTION = 15;
  public static final int COMMENT_CONTAINS = 16;

//-------------------------------------------------------------------
// Private Members
//-------------------------------------------------------------------
  private String m_rootOfQuery;

  private Vector m_dirEntries;

  private Vector m_selectProperties;

  private Vector m_scores;

  private Enumeration m_enum;

  private Enumeration m_enumScores;

  private DirectoryEntry m_currentEntry;

  private Integer m_currentScore;

  private Context m_context;

  private boolean m_queryStopped;

  private String m_mode;

//-------------------------------------------------------------------
// DaslResultSet implementation
//-------------------------------------------------------------------
  public void dropUnreadableEntries() throws StorageServerException{
    // Replaces the entry list with the findable entries and restarts iteration from the first
    // entry.
    m_dirEntries = Directory.getFindableEntriesOnly(m_rootOfQuery, true, m_dirEntries);
    m_enum = m_dirEntries.elements();
  }

  public int getNumEntries(){
    if(m_dirEntries == null) {
      return 0;
    }
    return m_dirEntries.size();
  }

  /**
   * Entries and scores advance together, so m_scores must be parallel to m_dirEntries when it is
   * non-empty. At the end, the current entry becomes null.
   */
  public boolean nextEntry() throws BridelinException {
    if(m_enum.hasMoreElements()){
      m_currentEntry = (DirectoryEntry)m_enum.nextElement();
      if(m_scores.size()>0){
        m_currentScore = (Integer)m_enumScores.nextElement();
      }
      return true;
    }
    else {
      m_currentEntry = null;
      return false;
    }
  }

  public FileSystemEntry getCurrentEntry() throws BridelinException {
    return m_currentEntry;
  }

  /**
   * Vector.elementAt(0) throws if the result set is empty.
   */
  public FileSystemEntry getFirstFileSystemEntry() throws BridelinException {
    return (FileSystemEntry)m_dirEntries.elementAt(0);
  }

  /**
   * Valid only after nextEntry has moved to an entry while scores are present; until then
   * m_currentScore is null.
   */
  public int getCurrentScore(){
    return m_currentScore.intValue();
  }

  public boolean wasQueryStopped(){
    return m_queryStopped;
  }

  public Vector getSelectProperties(){
    return m_selectProperties;
  }
  /**
   * returns the select mode
   **/
  public String getSelectMode(){
    return m_mode;
  }

  public int getQueryResultSize(){
    return m_dirEntries.size();
  }
  /**
   * An empty root becomes "/". p_dirEntries and p_scores must be non-null. Both Vectors are held,
   * not copied, so add() appends into the caller's lists.
   */
  public DaslResultSetImpl(Vector p_dirEntries, String p_rootOfQuery, String p_mode, Vector p_selectProperties,
    Vector p_scores, Context p_context, boolean p_queryStopped){
    m_rootOfQuery = p_rootOfQuery;
    if(m_rootOfQuery.equals(""))
      m_rootOfQuery = "/";
    m_dirEntries = p_dirEntries;
    m_selectProperties = p_selectProperties;
    m_mode = p_mode;
    m_scores = p_scores;
    m_enum = m_dirEntries.elements();
    if(p_scores.size()>0)
      m_enumScores = m_scores.elements();
    m_context = p_context;
    m_queryStopped = p_queryStopped;
  }
//-------------------------------------------------------------------
// DaslResultSetImpl specific
//-------------------------------------------------------------------
  public void add(DaslResultSet p_more){
    // p_more must be a DaslResultSetImpl. Iteration restarts from the first entry after merging.
    // The stopped flag only ever turns on here, so a merge is stopped if either part was.
    DaslResultSetImpl l_more = (DaslResultSetImpl) p_more;
    m_dirEntries.addAll(l_more.m_dirEntries);
    m_scores.addAll(l_more.m_scores);
    m_enum = m_dirEntries.elements();
    if(m_scores.size() > 0){
      m_enumScores = m_scores.elements();
    }
    if(!m_queryStopped){
      m_queryStopped = l_more.m_queryStopped;
    }
  }
  /**
   * Same rule as the constructor: "" means "/".
   */
  public void setRootOfQuery(String p_rootOfQuery){
    m_rootOfQuery = p_rootOfQuery;
    if(m_rootOfQuery.equals(""))
      m_rootOfQuery = "/";
  }
  public void setWasQueryStopped(boolean p_stopped){
    m_queryStopped = p_stopped;
  }
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/DaslResultSetImpl.java,v 42.3 2004/09/24 04:45:17 tbrown Exp $");
}
