package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Maintains a running minimum, maximum and average of some samples.
 */
public class RunningAverage
{
     /**
      * Adds a sample, updating the minimum, maximum and running average.
      */
     synchronized public void addSample(double p_sample)
     {
          // The first sample sets all three values. m_sampleNum still becomes 1 below, so the
          // later division never uses 0.
          if (m_noSamples)
          {
               m_avg         = p_sample;
               m_min         = p_sample;
               m_max         = p_sample;
	       m_noSamples = false;
          }
          else
          {
	       if (p_sample < m_min)
		    m_min = p_sample;
	       if (p_sample > m_max)
		    m_max = p_sample;
               if (m_sampleNum == Long.MAX_VALUE)
               {
                    m_avg       /= 2;
		    m_sampleNum /= 2;
               }

               // m_avg becomes (n * m_avg + p_sample) / (n + 1),
               // with n the current number of samples.
               //
	       double l_denominator = 1.0/((double)m_sampleNum);
	       // With 2 samples averaging 4 and a new sample of 7: 4 + 7/2 = 7.5, and 7.5 divided by
	       // 3/2 gives 5.
	       m_avg += (p_sample * l_denominator);
	       m_avg /= ((m_sampleNum+1) * (l_denominator));
          }
	  m_sampleNum++;
     }

     /**
      * Takes a long instead of a double. 
      */
     public void addSample(long p_sample)
     {
	 // Values beyond 2^53 in magnitude may lose precision when converted to double.
	 addSample((double)p_sample);
     }

     public synchronized double getAverage()
     {
          // Each getter throws until the first sample arrives.
          if (m_noSamples)
               throw new IllegalStateException("RunningAverage:64");

	  return(m_avg);
     }

     public synchronized double getMinimum()
     {
          if (m_noSamples)
               throw new IllegalStateException("RunningAverage:67");

	  return(m_min);
     }

     public synchronized double getMaximum()
     {
          if (m_noSamples)
               throw new IllegalStateException("RunningAverage:78");

	  return(m_max);
     }

     /**
      * Warning: if the number of samples is
      * greater than the maximum for a long, 
      * then this returns an incorrect value.
      * @return number of samples
      */
     public synchronized long getApproximateSampleSize()
     {
	 return(m_sampleNum);
     }

     private long m_sampleNum = 0;
     private double m_avg     = 0;
     private double m_max     = 0;
     private double m_min     = 0;
     private boolean m_noSamples = true;
     private static final String RCSVersion = ClassVersionCache.addClass(
          "$Header: /usr/cvs/wfs42/com/bridelin/common/RunningAverage.java,v 42.0 2003/12/05 01:58:13 jdoe Exp $");

}
