/*
 * Vetoes adds, changes and removals of the default-versioning and default-versioning-writeable
 * properties unless the caller may make them. processEvent gathers the event's property name,
 * namespace and entry into a Details object. The change is allowed when the context uses the
 * administrative security manager, or when the entry's own default-versioning-writeable property
 * permits it and the user may write the entry. Changes to any other property pass untouched, and a
 * refusal is signalled by throwing VetoEventException.
 */
package com.bridelin.fileSystem.feature;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.events.FileSystemAsynchronousEntryEventImpl;
import com.bridelin.fileSystem.events.StorageServerEventListener;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryPropertyEvent;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyInfos;

//CLASS: DefaultVersioningPolicyListener
//------------------------------------------------------------------------------------

/**
 * This class listens for a default-versioning or default-versioning-writeable property.
 * check that only the system can write these properties or that
 * the entry grants the write via default-versioning-writeable property.
 *
 */

public class DefaultVersioningPolicyListener implements StorageServerEventListener
{
   //-------------------------------------------------------------------------------
   // StorageServerEventListener interface

   public Class[] listensFor()
   {
      // The property-added, property-changed and property-removed event classes, so the broker
      // sends only property events here.
      return(m_listensFor);
   }

   public void processEvent(Context p_context, FileSystemEvent p_event)
      throws Exception, VetoEventException
   {
      // Starts as prohibited, so that only the explicit grants below clear it.
      boolean l_isActionProhibited = true;

      //configure details
      Details l_d = configureEventDetails(p_context, p_event);

      // For example, a non-admin user sets default-versioning on an entry whose
      // default-versioning-writeable is "false". isDefaultVersioningWriteable returns false, the
      // flag stays true and the change is vetoed. With no writeable property on the entry and
      // write access for the user, the same change is allowed.
      if (isDefaultVersioningProperty(l_d)||
         isDefaultVersioningWriteableProperty(l_d))
      {
         //prohibit unless system or explicitly granted
         if (p_context.isAdminSecurityManager()||
            (isDefaultVersioningWriteable(l_d) && isEntryWriteableByUser(l_d)))
         {
            l_isActionProhibited = false;
         }
      }
      else
      {
         l_isActionProhibited = false;
      }

      if (l_isActionProhibited)
      {
         // Refusal is reported only by this exception, which carries the event and the context;
         // returning normally lets the change stand.
         throw new VetoEventException("EVENT_VETO_VERSIONING", p_event, p_context);
      }
   }

   //-------------------------------------------------------------------------------

   private Details configureEventDetails(Context p_context, FileSystemEvent p_event)
   {
      // Casts the event twice: to FileSystemEntryPropertyEvent for the property name and
      // namespace, and to FileSystemAsynchronousEntryEventImpl for the source entry. An event of
      // another type fails with ClassCastException.
      Details l_d = new Details();
      l_d.m_context = p_context;
      l_d.m_event = (FileSystemEntryPropertyEvent) p_event;
      l_d.m_propertyName = l_d.m_event.getPropertyName();
      l_d.m_propertyNamespace = l_d.m_event.getPropertyNamespace();
      l_d.m_entry = ((FileSystemAsynchronousEntryEventImpl)l_d.m_event).getSource();
      return(l_d);
   }

   private boolean isDefaultVersioningProperty(Details p_d)
   {
      // Both name and namespace must match, so a property with the same name in another namespace
      // is not guarded.
      return(p_d.m_propertyName.equals(PropertyInfos.DEFAULT_VERSIONING.getPropertyName()) &&
               p_d.m_propertyNamespace.equals(PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName()));
   }

   private boolean isDefaultVersioningWriteableProperty(Details p_d)
   {
      return(p_d.m_propertyName.equals(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName()) &&
               p_d.m_propertyNamespace.equals(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName()));
   }

   private boolean isDefaultVersioningWriteable(Details p_d)
      throws BridelinException
   {
      // The policy is read from the entry being changed itself, not from its parent, and the entry
      // must be a DirectoryEntry for the cast to succeed.
      Property l_property = ((DirectoryEntry)p_d.m_entry).findExistingProperty(
         PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(),
         PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName());

      // A missing property counts as writeable, the same as DefaultVersioningWriteableProperty's
      // default of "true".
      if (l_property==null)
      {
         //no policy set: writeable
         return(true);
      }
      else
      {
         // Only the exact string "true" grants write; "false" or any other text denies it.
         return l_property.getValue().equals("true");
      }
   }

   /**
    * Delegates to the context, which decides with whichever security manager it holds at the time
    * of the call.
    */
   private boolean isEntryWriteableByUser(Details p_d)
      throws BridelinException
   {
      //can user write to the entry given current SM
      return(p_d.m_context.isEntryWriteable(p_d.m_entry));
   }

   //-------------------------------------------------------------------------------

   private class Details
   {
      /**
       * Holder for one event's pieces, built fresh for each processEvent call so no state is
       * shared between calls.
       */
      public Context m_context;
      public FileSystemEntryPropertyEvent m_event;
      public String m_propertyName;
      public String m_propertyNamespace;
      public FileSystemEntry m_entry;

   }

   //-------------------------------------------------------------------------------

   static Class m_propertyAddedEventClass;
   static Class m_propertyChangedEventClass;
   static Class m_propertyRemovedEventClass;

   /**
    * Filled once at class initialization; each null static field is loaded by name and stored as
    * the array is built.
    */
   private static final Class[] m_listensFor =
         {
         m_propertyAddedEventClass == null ?
               m_propertyAddedEventClass = loadClass("com.bridelin.fileSystem.events.FileSystemEntryPropertyAddedEventImpl")
               : m_propertyAddedEventClass,
         m_propertyChangedEventClass == null ?
               m_propertyChangedEventClass = loadClass("com.bridelin.fileSystem.events.FileSystemEntryPropertyChangedEventImpl")
               : m_propertyChangedEventClass,
         m_propertyRemovedEventClass == null ?
               m_propertyRemovedEventClass = loadClass("com.bridelin.fileSystem.events.FileSystemEntryPropertyRemovedEventImpl")
               : m_propertyRemovedEventClass
         };

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/feature/DefaultVersioningPolicyListener.java,v 1.8 2004/05/16 06:08:06 mbrown Exp $");

   //-------------------------------------------------------------------------------

   static private Class loadClass(String className)
   {
      try
      {
         // Turns a missing class into NoClassDefFoundError so the static initializer needs no
         // checked exception.
         return(Class.forName(className));
      }
      catch (ClassNotFoundException e)
      {
         throw(new NoClassDefFoundError(e.getMessage()));
      }
   }
} // class DefaultVersioningPolicyListener
