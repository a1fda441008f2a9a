package com.bridelin.webdav.dasl;

import com.bridelin.common.api.ClassVersionCache;

/**
 * <p>Description: Case Insensative form of the BinaryTextSearchImpl. 
 *   Treats files as bytes ignoring case while performing full text search.</p>
 *
 */

public class CaseInsensitiveTextSearchImpl extends BinaryTextSearchImpl {
  /**
   * The only change from the parent: streams built in performSearch match either case of each
   * search character.
   */
  public CaseInsensitiveTextSearchImpl(){
    m_caseSensitive = false;
  }
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/CaseInsensitiveTextSearchImpl.java,v 42.0 2003/12/05 01:58:38 jsmith Exp $");

}
