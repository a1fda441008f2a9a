/*
 * Lets a vetoer refuse a file system event while keeping that event, so whoever catches the
 * exception can read it back through getEvent.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/** An exception thrown by fsEventVetoer's. */

public class VetoEventException extends StorageServerException
{
	
   public VetoEventException(String p_s, FileSystemEvent p_event, Context p_context)
   {
       super(p_s, p_context);
       m_event = p_event;
   }
  
   public FileSystemEvent getEvent()
   {
       return m_event;
   }
   
   /**
    * Set only by the constructor.
    */
   private FileSystemEvent m_event;

   private static final String RCSVersion = 
    ClassVersionCache.addClass("$Header");
}
