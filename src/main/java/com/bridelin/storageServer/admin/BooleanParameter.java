package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * A parameter holding a TRUE or FALSE value.
 */
public class BooleanParameter extends ParameterImpl
{
  public  BooleanParameter( int p_index, String p_name, boolean p_defaultValue, boolean p_isGlobal)
   {
    super(p_index, p_name, p_defaultValue ? "TRUE" : "FALSE", p_isGlobal);
   }

    public boolean getBooleanValue()
   {
    return(getValue().equalsIgnoreCase("true"));
   }

    /**
     * Changes the value of the current parameter, mapping T/1 to TRUE and F/0 to FALSE
     * @param p_value The value to set
     * @param p_context Context of transaction
     */
      public void setParameterValue(String p_value, Context p_context)
            throws NumberFormatException, BridelinException
      {
    String l_value = p_value;
    if (l_value.equals("T")) l_value = "TRUE";
    else if (l_value.equals("F")) l_value = "FALSE";
    else if (l_value.equals("0")) l_value = "FALSE";
    else if (l_value.equals("1")) l_value = "TRUE";
    super.setParameterValue(l_value, p_context);
      }

      protected String checkValid(String p_value)
      {
    if (p_value.equalsIgnoreCase("TRUE") || p_value.equalsIgnoreCase("FALSE"))
        return null;
    return ("PARAM_MUST_BE_BOOLEAN");
      }


    private static final String RCSVersion =
  ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/BooleanParameter.java,v 42.0 2003/12/05 01:58:26 devuser Exp $");

}
