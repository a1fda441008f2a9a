/*
 * Restricts a column to the values "Y" and "N" by passing that fixed list to ValueConstraint.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class BooleanConstraint extends ValueConstraint
{
  public BooleanConstraint(Column p_column)
  {
    super(p_column,new String[]{ "Y", "N" });
  }
  
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/BooleanConstraint.java,v 42.0 2003/12/05 01:58:15 asmith Exp $");
}
