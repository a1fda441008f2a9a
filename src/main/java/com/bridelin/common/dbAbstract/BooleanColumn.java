/*
 * Declares a one-character ASCII column for boolean values, reusing AsciiColumn and overriding its
 * size to 1.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class BooleanColumn extends AsciiColumn
{ 
  private static final int BOOLEAN_COLUMN_SIZE = 1;
  
  public BooleanColumn(int p_position, DbVersion p_version)
  {
    super(p_position,p_version);
    // Assigned after super so that the width of 1 replaces any size the parent constructor set.
    m_size = BOOLEAN_COLUMN_SIZE;
  }

  public BooleanColumn(Nullable p_canBeNull, int p_position, DbVersion p_version)
  {
    super(p_canBeNull,p_position,p_version);
    m_size = BOOLEAN_COLUMN_SIZE;
  }
  
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/BooleanColumn.java,v 42.1 2004/06/29 19:10:16 jdoe Exp $");
}
