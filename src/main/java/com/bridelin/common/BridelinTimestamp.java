/*
 * Wraps a java.sql.Timestamp so that, once it is built from a millisecond time, its value cannot
 * be changed through the inherited setters, because each overridden setter throws a
 * RuntimeException.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.Timestamp;

/**
 * A Timestamp class that does not allow set methods. Use this class
 * when passing Timestamp objects that should not be altered.
 */
public class BridelinTimestamp extends Timestamp
{
  public BridelinTimestamp(long time) {
    super(time);
  }

  /**
   * Throwing instead of ignoring the call makes a caller that tries to change a shared instance
   * fail at once, rather than quietly keep the old value.
   */
  public void setTime(long time) {
    throw new RuntimeException("BridelinTimestamp:29, set methods not allowed");
  }
  public void setYear(int year) {
    throw new RuntimeException("BridelinTimestamp:33, set methods not allowed");
  }
  public void setMonth(int month) {
    throw new RuntimeException("BridelinTimestamp:37, set methods not allowed");
  }
  public void setDate(int date) {
    throw new RuntimeException("BridelinTimestamp:41, set methods not allowed");
  }
  public void setHours(int hours) {
    throw new RuntimeException("BridelinTimestamp:45, set methods not allowed");
  }
  public void setMinutes(int minutes) {
    throw new RuntimeException("BridelinTimestamp:49, set methods not allowed");
  }
  public void setSeconds(int seconds) {
    throw new RuntimeException("BridelinTimestamp:53, set methods not allowed");
  }
  public void setNanos(int n) {
    throw new RuntimeException("BridelinTimestamp, set methods not allowed");
  }

  /**
   * Evaluated once when the class loads, registering this class's header string with
   * ClassVersionCache.
   */
  private static final String RCSVersion =
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/BridelinTimestamp.java,v 42.0 2003/12/05 01:58:13 rsmith Exp $");

}
