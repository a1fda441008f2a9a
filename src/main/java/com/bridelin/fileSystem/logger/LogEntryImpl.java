package com.bridelin.fileSystem.logger;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.PrincipalIDCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.LogEntry;
import com.bridelin.storageServer.api.StorageServerException;

import java.sql.Timestamp;
import java.util.Date;

/**
 * One read-only access log row. User columns hold internal integer IDs, resolved to principal IDs
 * only when asked, using the stored schema name and context.
 */
public class LogEntryImpl implements LogEntry
  {
/**
 * The path of the logged file.
 */
public String getEntryName()
  { return m_fullName; }

public String getEntryDomain()
  { return m_virtualServer.getName(); }

public VirtualServer getEntryVirtualServer()
  { return m_virtualServer; }

/**
 * The version number of the logged file at the time of the log. return -1 indicates NONE or UNKNOWN
 */
public int getEntryVersion()
  { return m_version; }

/**
 * The principalID of the accessing user.
 */
public String getAccessingUserPrincipalID() throws BridelinException
  {
  // Each lookup goes through PrincipalIDCache; its internal errors are rethrown as
  // StorageServerException.
  try
    { return PrincipalIDCache.getPrincipalID(m_schemaName, m_accessPrincipalID, m_context); }
  catch(InternalException l_ie)
    { throw new StorageServerException("LogEntryImpl:10", l_ie, m_context); }
  }

/**
 * The action taken.
 */
public String getAction()
  { return m_action; }

/**
 * The date and time the entry was accessed.
 */
public Timestamp getAccessTimestamp()
  { return m_accessDate; }

/**
 * The IP address from which the access occurred.
 */
public String getAccessIPAddress()
  { return m_ipAddress; }

/**
 * The extra information available regarding this log.
 *
 * This is null in most cases.
 *
 * WRITE: (null)
 * DELETE: (null)
 * MOVE_TO: the old path of the file
 * MOVE_FROM: the new path of the file
 * READ: (null)
 * COPY_TO: the path of the new file
 */
public String getExtraInfo()
  { return m_extraInfo; }

/**
 * The narrowing cast keeps only the low 32 bits, so sizes of 2^31 bytes or more do not come
 * through intact; getEntrySize returns the full long.
 */
public int getFileSize()
  { return (int) m_fileSize; }

public long getEntrySize()
  { return m_fileSize; }

/**
 * At the time of the action, who the owner was.
 */
public String getEntryOwnerPrincipalID() throws BridelinException
  {
  // The owner is the one recorded when the action happened, not the entry's current owner.
  try
    { return PrincipalIDCache.getPrincipalID(m_schemaName, m_ownerPrincipalID, m_context); }
  catch(InternalException l_ie)
    { throw new StorageServerException("LogEntryImpl:20", l_ie, m_context); }
  }

  //CONSTRUCTOR
  //protected constructor
  protected LogEntryImpl(VirtualServer p_virtualServer, String p_fullName, int p_version, int p_accessPrincipalID, String p_action, Date p_accessDate, String p_ipAddress, String p_extraInfo, long p_fileSize, int p_ownerID, String p_schemaName, Context p_context)
    {
    m_fullName = p_fullName;
    m_virtualServer = p_virtualServer;
    m_version = p_version;
    m_accessPrincipalID = p_accessPrincipalID;
    m_action = p_action;
    // Stored as a fresh Timestamp built from the millisecond value, so later changes to the
    // caller's Date do not reach this entry.
    m_accessDate = new java.sql.Timestamp(p_accessDate.getTime());
    m_ipAddress = p_ipAddress;
    m_extraInfo = p_extraInfo;
    m_fileSize = p_fileSize;
    m_ownerPrincipalID = p_ownerID;
    m_schemaName = p_schemaName;
    m_context = p_context;
    }


  //   ********************************************************
  //   **                                                    **
  //   **                 STATIC VARIABLES                   **
  //   **                                                    **
  //   ********************************************************

  private static final String RCSVersion= ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/logger/LogEntryImpl.java,v 42.0 2003/12/05 01:58:18 rroe Exp $");

  //   ********************************************************
  //   **                                                    **
  //   **                   MEMBER VARIABLES                 **
  //   **                                                    **
  //   ********************************************************

private String m_fullName;
private VirtualServer m_virtualServer;
private int m_version;
private int m_accessPrincipalID;
private String m_action;
private java.sql.Timestamp m_accessDate;
private String m_ipAddress;
private String m_extraInfo;
private long m_fileSize;
private int m_ownerPrincipalID;
private String m_schemaName;
private Context m_context;
  }
