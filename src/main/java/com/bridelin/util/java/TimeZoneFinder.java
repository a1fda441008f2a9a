package com.bridelin.util.java;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Timezone;
import com.bridelin.security.api.UserBase;
import com.bridelin.util.TimezoneFinder;

import java.util.TimeZone;

/**
 * Adapts the product Timezone for a user to a java.util.TimeZone. The class holds only static
 * helpers.
 */
public abstract class TimeZoneFinder
{
	/**
	 * Return the java.util.TimeZone for the given User.
	 * @return TimeZone for the given User.
	 */
	public static TimeZone getTimeZone(UserBase l_user)
	{
		// Use the Bridelin Timezone class to get the User's timezone.
		Timezone l_tz = TimezoneFinder.getTimezone(l_user);

		// Now that we have a Timezone, we can get a java.util.TimeZone.
		TimeZone l_javaTZ = l_tz.getJavaTimeZone();

		return l_javaTZ;
	}

	/**
	 * Private so the helper is never instantiated.
	 */
	private TimeZoneFinder()
	{
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/java/TimeZoneFinder.java,v 42.0 2003/12/05 01:58:37 jdoe Exp $");
}
