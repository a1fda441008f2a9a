/*
 * Declares a big-integer column that adds nothing to Column; both constructors hand position,
 * version and optional nullability to init.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class BigIntColumn extends Column
{ 
  public BigIntColumn(int p_position, DbVersion p_version)
  {
    init(p_position,p_version);
  }
  
  public BigIntColumn(Nullable p_canBeNull, int p_position, DbVersion p_version)
  {
    init(p_canBeNull,p_position,p_version);
  }

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/BigIntColumn.java,v 42.1 2004/06/29 19:10:16 jdoe Exp $");
}
