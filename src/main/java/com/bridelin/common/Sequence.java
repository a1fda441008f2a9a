package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

/**
 * A thread-safe source of increasing int values, starting from 0 or from
 * a given value.
 **/
public class Sequence
{
     public Sequence()
     {
          m_sequence = 0;
     }

     public Sequence(int p_startingFrom)
     {
          m_sequence = p_startingFrom;
     }

     synchronized public int nextValue()
     {
          // This returns the value before incrementing, so the first call yields the starting
          // value. After Integer.MAX_VALUE the next value wraps to Integer.MIN_VALUE.
          return(m_sequence++);
     }

     private int m_sequence;

     private static final String RCSVersion = ClassVersionCache.addClass(
          "$Header: /usr/cvs/wfs42/com/bridelin/common/Sequence.java,v 42.0 2003/12/05 01:58:13 jdoe Exp $");
}
