package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * Boolean admin parameter for cross-server login that turns T and 1 into TRUE and F and 0 into
 * FALSE before handing the value to BooleanParameter.setParameterValue.
 */
public class CrossServerLoginParameter extends BooleanParameter
{
  public CrossServerLoginParameter(int p_index, String p_name, boolean p_defaultValue, boolean p_isGlobal)
   {
    super(p_index, p_name, p_defaultValue, p_isGlobal);
   }

    public void setParameterValue(String p_value, Context p_context)
        throws NumberFormatException, BridelinException
      {
    String l_value = p_value;
    // Matching is exact and case-sensitive, so "t" or "yes" reach the parent unchanged; the parent
    // repeats this mapping, which leaves TRUE and FALSE as they are.
    if (l_value.equals("T")) l_value = "TRUE";
    else if (l_value.equals("F")) l_value = "FALSE";
    else if (l_value.equals("0")) l_value = "FALSE";
    else if (l_value.equals("1")) l_value = "TRUE";
    super.setParameterValue(l_value, p_context);
      }

    private static final String RCSVersion =
  ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/CrossServerLoginParameter.java,v 42.0 2003/12/05 01:58:26 devuser Exp $");

}
