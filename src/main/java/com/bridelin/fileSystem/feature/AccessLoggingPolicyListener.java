/*
 * Checks each property added, changed or removed event before the change takes effect.
 * processEvent picks the entry whose default-access-logging-writeable property governs the change.
 * isWriteable reads that property, and a failed check throws VetoEventException to stop the
 * change. Properties that are not part of the access-logging policy pass unchecked.
 */
package com.bridelin.fileSystem.feature;

import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.events.FileSystemAsynchronousEntryEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyAddedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyChangedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyRemovedEventImpl;
import com.bridelin.fileSystem.events.StorageServerEventListener;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryPropertyEvent;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyInfo;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.webdav.properties.AccessLoggingProperty;

/**
 * Vetoes changes of the access-logging policy that the user may not make, as the two versioning
 * policy listeners do for versioning: the live access-logging property needs the parent
 * directory's default-access-logging-writeable (absent or "true"); default-access-logging and
 * default-access-logging-writeable need the entry's own default-access-logging-writeable. Both
 * also need write access to the entry; the admin security manager passes always.
 */
public class AccessLoggingPolicyListener implements StorageServerEventListener
{
   public Class[] listensFor()
   {
      // Returns the shared static array itself, not a copy, so callers must not change it.
      return(m_listensFor);
   }

   public void processEvent(Context p_context, FileSystemEvent p_event) throws Exception, VetoEventException
   {
      // Both casts need the event to be a property event and an asynchronous entry event; any
      // other event type throws ClassCastException.
      FileSystemEntryPropertyEvent l_event = (FileSystemEntryPropertyEvent) p_event;
      String l_name = l_event.getPropertyName();
      String l_namespace = l_event.getPropertyNamespace();
      FileSystemEntry l_entry = ((FileSystemAsynchronousEntryEventImpl) p_event).getSource();

      DirectoryEntry l_policyHolder;
      // The name and the namespace must both match. For example, a property with the
      // access-logging name in another namespace falls through to the next test.
      if (l_name.equals(AccessLoggingProperty.ACCESS_LOGGING.getPropertyName()) &&
          l_namespace.equals(AccessLoggingProperty.ACCESS_LOGGING.getPropertyNamespaceName()))
      {
         //policy comes from the parent directory
         l_policyHolder = DirectoryEntry.find(l_entry.getVirtualServer(), FileSystemUtil.getParentFullName(l_entry.getName()), false, (ContextImpl) p_context);
      }
      else if (is(PropertyInfos.DEFAULT_ACCESS_LOGGING, l_name, l_namespace) || is(PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE, l_name, l_namespace))
      {
         //policy comes from the entry itself
         l_policyHolder = (DirectoryEntry) l_entry;
      }
      else
      {
         // Any other property is outside the access-logging policy, so the event passes without a
         // check.
         return;
      }

      // A veto needs a non-admin security manager and a failed check. isWriteable is evaluated
      // first, and when it is false the entry write check is skipped. A parent that find cannot
      // resolve is null here, which isWriteable treats as writeable.
      if (!p_context.isAdminSecurityManager() && !(isWriteable(l_policyHolder) && p_context.isEntryWriteable(l_entry)))
      {
         throw new VetoEventException("EVENT_VETO_ACCESS_LOGGING", p_event, p_context);
      }
   }

   private static boolean is(PropertyInfo p_info, String p_name, String p_namespace)
   {
      // Both the name and the namespace must equal those of the PropertyInfo.
      return(p_name.equals(p_info.getPropertyName()) && p_namespace.equals(p_info.getPropertyNamespaceName()));
   }

   private static boolean isWriteable(DirectoryEntry p_entry) throws BridelinException
   {
      // A null entry gives a null property and so counts as writeable. Only the exact string
      // "true" allows the change, so "TRUE" or "false" blocks it.
      Property l_property = (p_entry == null) ? null : p_entry.findExistingProperty(
         PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(),
         PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName());
      //no policy set: writeable
      return(l_property == null || l_property.getValue().equals("true"));
   }

   private static final Class[] m_listensFor = { FileSystemEntryPropertyAddedEventImpl.class,
      FileSystemEntryPropertyChangedEventImpl.class, FileSystemEntryPropertyRemovedEventImpl.class };
}
