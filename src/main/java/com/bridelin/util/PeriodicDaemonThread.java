package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Iterator;
import java.util.Vector;

/**
 * This is the class to extend if you need to run something periodically.
 * The class manages a thread and calls your code at specified intervals.
 */
public abstract class PeriodicDaemonThread extends Thread {
   /**
    * m_alive false ends the run loop for good, while m_run false only parks it until startRunning.
    * The synchronized methods change both under this object's monitor.
    */
   private boolean m_alive = true;
   private boolean m_run   = false;
   private PeriodicDaemonThread m_thread  = null;
   private String m_name;
   private long RUN_INTERVAL_IN_MILLISECONDS;
   /**
    * Every constructed thread stays here until its run() finishes, which keeps it reachable.
    * stopAll walks this list.
    */
   private static Vector m_threads = new Vector();

  /* (non-javadoc)
   * Supplies the interval (in milliseconds) between two runs of the action.
   */
   protected abstract long getInitialPeriodicRunIntervalMillis();

   /* (non-javadoc)
    * Implement this method
    */
   protected abstract void logError(String p_source,String p_message,Throwable p_tracables);
   protected abstract void logError(String p_source,String p_message);
   protected abstract void logTrace(String p_source, String p_message);
   protected abstract void logInfo(String p_source, String p_message);

   protected abstract void performAction();

   /**
    * Creates and starts the daemon thread with the given name.
    */
   protected PeriodicDaemonThread(String p_name) { super(p_name); init(p_name); }

   /**
    * Creates and starts the daemon thread with the given name in the given thread group.
    */
   protected PeriodicDaemonThread(ThreadGroup p_group,String p_name) { super(p_group,p_name); init(p_name); }

   /**
    * We should only be finalized (garbage collected) if we have been
    * removed from the threads vector.  The only way that happens is when
    * we stop running, which means the thread is dead.  That is, when the thread
    * is not alive, it is not in the vector.  If it is in the vector, it will not get
    * GCed, even if we don't have any references to it.
    */
   protected void finalize() throws Throwable {
      try {
         if(m_run) stopRunning();
      }
      finally {
         super.finalize();
      }
   }

   private void init(String p_name) {
      // This runs from the superclass constructor, so the interval and start() happen before any
      // subclass constructor body or field initializer.
      RUN_INTERVAL_IN_MILLISECONDS = getInitialPeriodicRunIntervalMillis();
      m_name = p_name;
      m_threads.addElement(this);
      m_thread = this;
      m_thread.setDaemon(true);
      // The thread starts parked because m_run is still false, so performAction never runs before
      // startRunning.
      m_thread.start();
   }

   public static void stopAll() {
      Iterator l_i = new Vector(m_threads).iterator();
      while(l_i.hasNext()){
         PeriodicDaemonThread l_pdt = (PeriodicDaemonThread)l_i.next();
         if(l_pdt.isRunning()){
            l_pdt.stopRunning();
         }
      }
   }

   /**
    * This wakes the parked loop. A second call while running only logs an error, and a call after
    * the loop has ended does nothing.
    */
   public synchronized void startRunning() {
      if(m_thread != null && m_alive){
         if(!m_run){
            logTrace("PeriodicDaemonThread:5","Starting "+m_name);
            m_run = true;
            m_thread.notifyAll();
         }else{
            logError("PeriodicDaemonThread:10",m_name+" already running");
         }
      }else{
         logError("PeriodicDaemonThread:10",m_name+" already terminated");
      }
   }

   public synchronized void stopRunning() {
      if(m_thread != null && m_alive){
         if(m_run){
            logTrace("PeriodicDaemonThread:15","Stopping "+m_name);
            m_run = false;
            m_thread.notifyAll();
         }else{
            if(XSSLog.m_bInfo) logInfo("PeriodicDaemonThread:20",m_name+" not running");
         }
      }else{
         if(XSSLog.m_bInfo) logInfo("PeriodicDaemonThread:10",m_name+" already terminated");
      }
   }

   public synchronized void kill() {
      // The interrupt also breaks a timed wait. The catch in run then clears m_alive, so the loop
      // exits at its next check.
      logTrace("PeriodicDaemonThread:25","Terminating "+m_name);
      m_alive = false;
      m_run = false;
      if(m_thread != null) { 
         m_thread.notifyAll();
         m_thread.interrupt();
      }
   }

   public boolean isRunning(){ return m_alive && m_run; }

   public void run() {
      // After the loop ends m_thread is null, so any later direct call to run() returns here.
      if(this != m_thread){
         logError("PeriodicDaemonThread:38",m_name+" cannot be run by another thread");
         return;
      }

      try {

         long l_sleepTime = 0;

         while(m_alive) {

            /* We wait, if:
             * m_run is false indicating that the thread is supposed to be stopped
             * OR
             * l_sleepTime indicates we have to take a little nap
             */
            if(l_sleepTime > 0 || !m_run){
               // m_thread is this, so this is the same monitor the synchronized methods notify on.
               synchronized(m_thread) {
                  try {
                     if(m_run) {
                        if(l_sleepTime > 0){
                           this.wait(l_sleepTime);
                        }
                     }else{
                        // The loop re-checks the flags after every wakeup and leaves only on
                        // startRunning or kill.
                        while(m_alive && !m_run){
                           this.wait(0);
                        }
                     }
                  }catch (InterruptedException l_e) {
                     // if we receive an interrupt we kill the thread
                     m_alive = false;
                  }
               }// END SYNCHRONIZED
            }// END IF WAIT

            // kill or an interrupt may have ended the wait, so the flag is checked before running
            // the action.
            if(!m_alive){
               break;
            }
            if(!m_run){
               continue;
            }

            // Run action.
            long l_startTime = System.currentTimeMillis();
            try {
               logTrace("PeriodicDaemonThread:48","Running "+m_name);
               performAction();
               logTrace("PeriodicDaemonThread:52","Done running "+m_name);
            }catch(Exception l_e){
               logError("PeriodicDaemonThread:54","Exception occured while running "+m_name,l_e);
            }catch(Error l_e){
               logError("PeriodicDaemonThread:56","Error occured while running "+m_name,l_e);
               // Exceptions are only logged and the loop goes on. Errors end the thread, and the
               // finally block still cleans up.
               throw l_e; // after logging rethrow the error
            }
            long l_endTime = System.currentTimeMillis();
            long l_runTime = l_endTime - l_startTime;

            // For example, a 60000 ms interval and a 15000 ms run give a 45000 ms wait. A run
            // longer than the interval gives a value of zero or less, so the next run starts
            // without waiting.
            l_sleepTime = RUN_INTERVAL_IN_MILLISECONDS - l_runTime;

         }// END WHILE ALIVE
      }finally {
         // Removing the thread from the registry lets it be collected; isRunning is false from
         // here on.
         m_run = false;
         m_alive = false;
         m_thread = null;
         m_threads.remove(this);
      }
   }

   public long getPeriodicRunIntervalMillis() {
      return RUN_INTERVAL_IN_MILLISECONDS;
   }

   public void setPeriodicRunIntervalMillis(long p_runInternalMillis) {
      // The new interval takes effect when the next wait is computed; a wait already in progress
      // keeps its length.
      RUN_INTERVAL_IN_MILLISECONDS = p_runInternalMillis;
   }

   private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/PeriodicDaemonThread.java,v 42.4 2004/05/10 17:58:38 devuser2 Exp $");
}
