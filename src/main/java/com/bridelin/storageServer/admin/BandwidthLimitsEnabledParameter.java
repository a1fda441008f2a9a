package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.Parameters;

public class BandwidthLimitsEnabledParameter extends ParameterImpl
{


    public static final String OFF = "off";
    public static final String READ_WRITE = "read/write";
    public static final String READ = "read";
    public static final String WRITE = "write";


        public BandwidthLimitsEnabledParameter( String p_name, String p_defaultValue, boolean p_isGlobal)
      {
    super(Parameters.BANDWIDTH_LIMITS_ENABLED, p_name, p_defaultValue, p_isGlobal);
      }

        public int getIntValue()
      {
    return(getCode(getValue()));
      }

      public String startupSetValue(String p_value)
      {
    return super.startupSetValue(p_value);
      }

      protected String checkValid(String p_value)
      {
    int l_tempValue = getCode(p_value);
    if (l_tempValue != 3 &&
        l_tempValue != 1 &&
        l_tempValue != 2 &&
            l_tempValue != 4)
        return("MUST_BE_OFF_READ_WRITE");

    return null;
      }

      // Codes: 1 = read, 2 = write, 3 = read/write, 4 = off, -1 = unknown
      private int getCode(String p_value)
      {
    if (p_value.equalsIgnoreCase(OFF))
        return(4);
    if (p_value.equalsIgnoreCase(READ))
        return(1);
    if (p_value.equalsIgnoreCase(WRITE))
        return(2);
    if (p_value.equalsIgnoreCase(READ_WRITE))
        return(3);
    return(-1);
      }

    private static final String RCSVersion =
  ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/BandwidthLimitsEnabledParameter.java,v 42.0 2003/12/05 01:58:26 devuser Exp $");

}
