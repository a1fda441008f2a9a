/*
 * Vetoes adds, changes and removals of the versioning property unless the caller may make them.
 * processEvent packs the event's property name, namespace and entry into a Details object. A
 * change is allowed when the context uses the administrative security manager, or when the parent
 * directory's default-versioning-writeable property permits it and the user may write the entry.
 * Other properties pass untouched. A directory's writeable setting therefore governs the
 * versioning property of the entries inside it.
 */
package com.bridelin.fileSystem.feature;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.events.FileSystemAsynchronousEntryEventImpl;
import com.bridelin.fileSystem.events.StorageServerEventListener;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryPropertyEvent;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.webdav.properties.VersioningProperty;

//CLASS: VersioningPolicyListener
//------------------------------------------------------------------------------------

/**
 * This class listens for a versioning policy property.
 * The code checks that only the system can write these properties or that
 * the parent directory grants the ability for the user to set this property
 */

public class VersioningPolicyListener implements StorageServerEventListener
{
   //-------------------------------------------------------------------------------
   // StorageServerEventListener interface

   public Class[] listensFor()
   {
      // The property-added, property-changed and property-removed event classes.
      return(m_listensFor);
   }

   public void processEvent(Context p_context, FileSystemEvent p_event) throws Exception, VetoEventException
   {
      // Starts as prohibited, so that only the grants below clear it.
      boolean l_isActionProhibited = true;

      //configure details
      Details l_d = configureEventDetails(p_context, p_event);

      if (isVersioningProperty(l_d))
      {
        // An admin context is allowed without looking up the parent. The && short-circuits, so the
        // user's write access is checked only when the parent permits the change. For example, a
        // parent with default-versioning-writeable "false" vetoes a non-admin change whatever the
        // user's rights.
        if (p_context.isAdminSecurityManager() || (isVersioningWriteable(l_d) && isEntryWriteableByUser(l_d)))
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
         // Refusal is reported only by this exception, which carries the event and the context.
         throw new VetoEventException("EVENT_VETO_VERSIONING", p_event, p_context);
      }
   }

   //-------------------------------------------------------------------------------

   private Details configureEventDetails(Context p_context, FileSystemEvent p_event)
   {
      // Casts the event to FileSystemEntryPropertyEvent for the name and namespace, and to
      // FileSystemAsynchronousEntryEventImpl for the entry; any other event type fails with
      // ClassCastException.
      Details l_d = new Details();
      l_d.m_context = p_context;
      l_d.m_event = (FileSystemEntryPropertyEvent) p_event;
      l_d.m_propertyName = l_d.m_event.getPropertyName();
      l_d.m_propertyNamespace = l_d.m_event.getPropertyNamespace();
      l_d.m_entry = ((FileSystemAsynchronousEntryEventImpl) l_d.m_event).getSource();
      return(l_d);
   }

   private boolean isVersioningProperty(Details p_d)
   {
      // Both the name and the namespace must match VersioningProperty.VERSIONING.
      return(p_d.m_propertyName.equals(VersioningProperty.VERSIONING.getPropertyName()) &&
         p_d.m_propertyNamespace.equals(VersioningProperty.VERSIONING.getPropertyNamespaceName()));
   }

   private boolean isVersioningWriteable(Details p_d) throws BridelinException
   {
      //policy comes from the parent directory's default-versioning-writeable property
      VirtualServer l_virtualServer = p_d.m_entry.getVirtualServer();
      // The parent is derived from the entry's full name.
      String l_parentName = FileSystemUtil.getParentFullName(p_d.m_entry.getName());
      // The parent is found through the caller's context.
      DirectoryEntry l_parent = DirectoryEntry.find(l_virtualServer, l_parentName, false, (ContextImpl) p_d.m_context);
      Property l_property = l_parent.findExistingProperty(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(),PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName());
      // A missing property counts as writeable, matching the default "true" in
      // DefaultVersioningWriteableProperty.
      if (l_property == null)
      {
         //no policy set: writeable
         return(true);
      }
      else
      {
         // Only the exact string "true" lets the change through this check.
         return l_property.getValue().equals("true");
      }
    }

   /**
    * Delegates to the context, which decides with the security manager it currently holds.
    */
   private boolean isEntryWriteableByUser(Details p_d) throws BridelinException
   {
      //can user write to the entry given current SM
      return(p_d.m_context.isEntryWriteable(p_d.m_entry));
   }

   //-------------------------------------------------------------------------------

   private class Details
   {
      /**
       * Holder for one event's pieces, built fresh on each call.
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

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/feature/VersioningPolicyListener.java,v 1.10 2004/05/16 06:08:06 mbrown Exp $");

   //-------------------------------------------------------------------------------

   static private Class loadClass(String className)
   {
      try
      {
         // Turns a missing class into NoClassDefFoundError so class initialization fails without a
         // checked exception.
         return(Class.forName(className));
      }
      catch (ClassNotFoundException e)
      {
         throw(new NoClassDefFoundError(e.getMessage()));
      }
   }
} // class VersioningPolicyListener
