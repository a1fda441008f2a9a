/*
 * Admin parameter for the bandwidth limits mode, stored under the
 * Parameters.BANDWIDTH_LIMITS_ENABLED index and accepting off, read, write or read/write in any
 * letter case; getIntValue and checkValid both translate the text through getCode into the
 * matching Parameters code.
 */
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
    // A stored "Read/Write" matches READ_WRITE, not READ, because each comparison covers the whole
    // string, so this returns Parameters.BANDWIDTH_READ_WRITE.
    return(getCode(getValue()));
      }

      public String startupSetValue(String p_value)
      {
    return super.startupSetValue(p_value);
      }

      protected String checkValid(String p_value)
      {
    int l_tempValue = getCode(p_value);
    // Text getCode does not recognise gives -1 and produces the message key below, while null
    // means valid; p_value must not be null, since getCode calls a method on it.
    if (l_tempValue != Parameters.BANDWIDTH_READ_WRITE &&
        l_tempValue != Parameters.BANDWIDTH_READ &&
        l_tempValue != Parameters.BANDWIDTH_WRITE &&
            l_tempValue != Parameters.BANDWIDTH_OFF)
        return("MUST_BE_OFF_READ_WRITE");

    return null;
      }

      // Codes: 1 = read, 2 = write, 3 = read/write, 4 = off, -1 = unknown
      private int getCode(String p_value)
      {
    if (p_value.equalsIgnoreCase(OFF))
        return(Parameters.BANDWIDTH_OFF);
    if (p_value.equalsIgnoreCase(READ))
        return(Parameters.BANDWIDTH_READ);
    if (p_value.equalsIgnoreCase(WRITE))
        return(Parameters.BANDWIDTH_WRITE);
    if (p_value.equalsIgnoreCase(READ_WRITE))
        return(Parameters.BANDWIDTH_READ_WRITE);
    return(-1);
      }

    private static final String RCSVersion =
  ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/BandwidthLimitsEnabledParameter.java,v 42.0 2003/12/05 01:58:26 devuser Exp $");

}
