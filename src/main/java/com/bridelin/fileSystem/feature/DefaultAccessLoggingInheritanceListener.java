/*
 * Applies a parent directory's access-logging defaults to an entry after it is created or moved.
 * processEvent swaps the context's security manager for the admin one while it works, then finds
 * the parent from the entry's full name. A directory gets the two default properties through
 * inherit, and a file has its logging switched to match the parent. The finally block restores the
 * previous manager, even when the work throws or the parent is missing.
 */
package com.bridelin.fileSystem.feature;

import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.events.FileSystemAsynchronousEntryEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl;
import com.bridelin.fileSystem.events.StorageServerEventListener;
import com.bridelin.fileSystem.properties.DeadPropertyDefinition;
import com.bridelin.fileSystem.properties.PropertyImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyInfo;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager2;

/**
 * Listens for entries created or moved under a directory, as DefaultVersioningInheritanceListener
 * does for versioning: a directory gets default-access-logging and
 * default-access-logging-writeable copied from its parent (or removed when the parent lacks
 * them); a file gets access logging on or off as the parent's default-access-logging is "true"
 * or not, and keeps its setting when the parent has no such property.
 */
public class DefaultAccessLoggingInheritanceListener implements StorageServerEventListener
{
   public Class[] listensFor()
   {
      return(m_listensFor);
   }

   public void processEvent(Context p_context, FileSystemEvent p_event) throws Exception
   {
      // The caller's manager is saved first so that the finally block can put it back; without
      // this, the context would keep admin rights after the listener returns.
      FileSystemSecurityManager2 l_secmgr = p_context.getContextFileSystemSecurityManager();
      //Use the System's Admin SM to manipulate properties
      p_context.setFileSystemSecurityManager(FileSystemAdminSecurityManager.getInstance());
      try
      {
         // The source entry comes from the asynchronous entry event, so the cast requires that
         // event type.
         FileSystemAsynchronousEntryEventImpl l_event = (FileSystemAsynchronousEntryEventImpl) p_event;
         FileSystemEntry l_entry = l_event.getSource();
         // The parent is looked up by its full name without locking its row.
         DirectoryEntry l_parent = DirectoryEntry.find(l_event.getVirtualServer(),
            FileSystemUtil.getParentFullName(l_entry.getName()), false, (ContextImpl) p_context);
         if (l_parent == null)
         {
            // When find returns null there is nothing to inherit from; the finally block still
            // restores the manager.
            return;
         }

         // A directory stores the defaults itself, so entries later created under it can read them
         // from this directory. Any entry that is not a Directory is cast to File.
         if (l_entry instanceof Directory)
         {
            inherit((DirectoryEntry) l_entry, l_parent, PropertyInfos.DEFAULT_ACCESS_LOGGING);
            inherit((DirectoryEntry) l_entry, l_parent, PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE);
         }
         else
         {
            Property l_default = find(l_parent, PropertyInfos.DEFAULT_ACCESS_LOGGING);
            if (l_default != null)
            {
               // Only the exact string "true" turns logging on; any other value, such as "yes",
               // turns it off.
               boolean l_logging = l_default.getValue().equals("true");
               File l_file = (File) l_entry;
               // Logging is set only when it differs, so a file already in the right state is left
               // untouched.
               if (l_file.isLogging() != l_logging)
               {
                  l_file.setFileLogging(l_logging);
               }
            }
         }
      }
      finally
      {
         p_context.setFileSystemSecurityManager(l_secmgr);
      }
   }

   /** Makes the entry's property match the parent's: copied, or removed when the parent lacks it. */
   private void inherit(DirectoryEntry p_entry, DirectoryEntry p_parent, PropertyInfo p_info) throws Exception
   {
      // The parent's property is cast to PropertyImpl to reach its definition, language and value
      // namespaces. There are three outcomes: delete the entry's property, overwrite its value, or
      // add a copy.
      PropertyImpl l_parentProperty = (PropertyImpl) find(p_parent, p_info);
      Property l_prop = find(p_entry, p_info);
      if (l_parentProperty == null)
      {
         if (l_prop != null)
         {
            // The parent lacks the property, so the entry's copy is removed; a directory moved
            // under a parent without defaults loses them.
            p_entry.deleteProperty(l_prop, false);
         }
      }
      else if (l_prop != null)
      {
         // Both have the property, so only the value is copied; the language and value namespaces
         // of the entry's property stay as they were.
         l_prop.setPropertyValue(l_parentProperty.getValue(), false);
      }
      else
      {
         // Only the parent has the property, so a copy is added with the parent's definition,
         // value, language and namespaces. The cast requires a dead property definition.
         p_entry.addProperty((DeadPropertyDefinition) l_parentProperty.getPropertyDefinition(), l_parentProperty.getValue(),
            l_parentProperty.getValueLang(), l_parentProperty.getPropertyValueNamespaces(), false);
      }
   }

   private static Property find(DirectoryEntry p_entry, PropertyInfo p_info) throws Exception
   {
      return(p_entry.findExistingProperty(p_info.getPropertyNamespaceName(), p_info.getPropertyName()));
   }

   /**
    * Property events are not in this list, so this listener does not apply later changes to a
    * parent's defaults to children that already exist.
    */
   private static final Class[] m_listensFor = { FileSystemEntryCreatedEventImpl.class, FileSystemEntryMovedEventImpl.class };
}
