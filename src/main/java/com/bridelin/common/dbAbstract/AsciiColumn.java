/*
 * Declares a string column that isUTF8 reports as not UTF-8; both constructors pass their
 * arguments straight to StringColumn.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class AsciiColumn extends StringColumn
{ 
  public AsciiColumn(Nullable p_canBeNull, int p_position, DbVersion p_version)
  {
    super(p_canBeNull,p_position,p_version);
  }

  public AsciiColumn(int p_position, DbVersion p_version)
  {
    super(p_position,p_version);
  }
  
  
  public boolean isUTF8() {
  	return false;
  }

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/AsciiColumn.java,v 42.1 2004/06/29 19:10:16 jdoe Exp $");
}
