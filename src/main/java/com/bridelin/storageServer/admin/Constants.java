/*
 * Holds integer defaults for the subscription expiration and report-frequency admin parameters;
 * the private constructor keeps the class from being instantiated, so the values serve only as
 * static constants.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Default values for admin parameters.
 */
public class Constants
{
    public static final int SUBSCRIPTIONS_DEFAULT_EXPIRATION_DEFAULT = -1;
    public static final int SUBSCRIPTIONS_REPORT_FREQUENCY_DEFAULT = 1;

       private Constants()
      {
      }

      private static final String RCSVersion =
  ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/Constants.java,v 42.0 2003/12/05 01:58:26 devuser Exp $");

}
