/*
 * Resolves a user's timezone from the user's stored code, falling back to the default timezone
 * code when that lookup throws.
 */
package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Timezone;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.UserBase;

public abstract class TimezoneFinder {
   /**
    * Returns null only when both the user's code and the default code fail to resolve.
    */
   public static Timezone getTimezone(UserBase l_user) {
      Timezone l_tz = null;
      try {
         l_tz = Timezone.findTimezone(l_user.getTimezoneCode());
      }catch(BridelinException l_xe) {
         try {
            l_tz= Timezone.findTimezone(Timezone.DEFAULT_TIMEZONE_CODE);
         }catch(BridelinException l_xe2) {
            // No default timezone available
         }
      }
      return(l_tz);
   }
   private TimezoneFinder() {}
   private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/TimezoneFinder.java,v 42.0 2003/12/05 01:58:36 devuser1 Exp $");
}
