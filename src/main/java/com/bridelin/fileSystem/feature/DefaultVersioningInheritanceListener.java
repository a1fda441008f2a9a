/*
 * Reacts to entry-created and entry-moved events by copying the versioning settings of the entry's
 * parent directory onto the entry. processEvent finds the parent from the entry's full name and
 * reads its default-versioning and default-versioning-writeable properties. For a directory it
 * copies each property through inheritPropertyFromParent, or deletes it through removeProperty
 * when the parent lacks it. For a file it sets the revisionable flag from the parent's
 * default-versioning value. All property work runs with the administrative security manager
 * swapped into the context, and the caller's manager is put back in a finally block.
 */
package com.bridelin.fileSystem.feature;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.events.FileSystemAsynchronousEntryEventImpl;
import com.bridelin.fileSystem.events.StorageServerEventListener;
import com.bridelin.fileSystem.properties.DeadPropertyDefinition;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.PropertyImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager2;
import com.bridelin.util.XSSLog;

//CLASS: DefaultVersioningInheritanceListener
//------------------------------------------------------------------------------------

 /**
  * This class listens for entries created or moved under a Directory.
  * If entry is a Directory, set the default-versioning property from its parent.
  * If entry is a File, then set file-revisionable = default-versioning
  * if property defined on parent Directory.
  * Set the default-versioning-writeable property
  * on a Directory to mirror policy on parent Directory.
  *
  */

public class DefaultVersioningInheritanceListener implements StorageServerEventListener
{
   //-------------------------------------------------------------------------------
   // StorageServerEventListener interface

   public Class[] listensFor()
   {
      // Returns the shared static array of the created and moved event classes, built once when
      // the class initializes.
      return(m_listensFor);
   }

   /**
    * Expects an event that is a FileSystemAsynchronousEntryEventImpl; an event of any other type
    * fails the cast below with ClassCastException.
    */
   public void processEvent(Context p_context, FileSystemEvent p_event) throws Exception
   {

      // Saved before the swap so the finally block can restore the caller's security manager;
      // every exit from the try, including the early return and any exception, goes through that
      // restore.
      FileSystemSecurityManager2 l_secmgr = p_context.getContextFileSystemSecurityManager();

      //Use the System's Admin SM to manipulate properties
      p_context.setFileSystemSecurityManager(FileSystemAdminSecurityManager.getInstance());

      try
      {
         FileSystemAsynchronousEntryEventImpl l_event = (FileSystemAsynchronousEntryEventImpl)p_event;

         FileSystemEntry l_entry = l_event.getSource();

         VirtualServer l_virtualServer = l_event.getVirtualServer();

        //should find parent property
         String l_entryName = l_entry.getName();
         // The parent is worked out from the entry's full name rather than taken from the event.
         String l_parentName = FileSystemUtil.getParentFullName(l_entryName);

         DirectoryEntry l_parent =
            DirectoryEntry.find(l_virtualServer, l_parentName, false,
            (ContextImpl)p_context);

         // With no parent found, nothing is inherited or removed; the finally block still restores
         // the security manager.
         if (l_parent==null)
         {
            return;
         }

         // findExistingProperty gives null when the parent lacks the property, and that null
         // decides below whether the entry's copy is set or deleted.
         PropertyImpl l_parentDefaultVersioningProperty =
               (PropertyImpl)l_parent.findExistingProperty(
               PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(),
               PropertyInfos.DEFAULT_VERSIONING.getPropertyName());

         PropertyImpl l_parentDefaultVersioningWriteableProperty =
               (PropertyImpl)l_parent.findExistingProperty(
               PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(),
               PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName());


         //if it's a Directory, then we inherit the property (default-versioning) and
         //(default-versioning-writeable)
          if (l_entry instanceof Directory)
         {
            //---------------------------
            //default-versioning property

            //null if does not exist

            //if parent property exist, inherit it
            if (l_parentDefaultVersioningProperty!=null)
            {
               inheritPropertyFromParent(l_entry,l_parentDefaultVersioningProperty);
            }
            //else remove default-versioning from the entry
            else
            {
               // Deleting the entry's own value when the parent has none leaves the directory's
               // settings the same as its parent's.
               removeProperty(l_entry,
                  PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(),
                  PropertyInfos.DEFAULT_VERSIONING.getPropertyName());
            }

            //-------------------------------------
            //default-versioning-writeable property

            //if parent property exist, inherit it
            if (l_parentDefaultVersioningWriteableProperty!=null)
            {
               inheritPropertyFromParent(l_entry,l_parentDefaultVersioningWriteableProperty);
            }
            //else remove default-versioning-writeable from the entry
            else
            {
               removeProperty(l_entry,
                  PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(),
                  PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName());
            }
         }
         //it's a file... set file-revisionable to mirror policy
         //if parent handles versioning
         else if (l_parentDefaultVersioningProperty!=null)
         {
            // Only the exact string "true" makes the file revisionable. For example, "true" sets
            // it to true, while "false" or "TRUE" sets it to false. A file is left unchanged when
            // the parent has no default-versioning property.
            boolean l_revisionable = (l_parentDefaultVersioningProperty.getValue().equals("true"));
            ((File)l_entry).setFileRevisionable(l_revisionable);
            // The trace message is built only when property tracing is on.
            if (XSSLog.m_bPropertyTrace)
            {
               XSSLog.log(XSSLog.PROPERTY_TRACE, "DefaultVersioningInheritanceListener:165",
                  "Set revisionable to '"+l_revisionable+"' on "+l_entry.getName());
            }
         }
       }
      finally
      {
         p_context.setFileSystemSecurityManager(l_secmgr);
      }
   }

   //-------------------------------------------------------------------------------

   /**
    * inherit Property from parent
    *
    */

   private void inheritPropertyFromParent(
      FileSystemEntry p_entry,
      PropertyImpl p_parentProperty)
      throws Exception
   {
      //find this property on the entry if already exist
      PropertyID l_propertyID =
         ((PropertyDefinitionImpl)p_parentProperty.getPropertyDefinition()).
            getPropertyID();

      // The lookup uses the parent's property ID, so the entry's property shares the parent's
      // definition.
      Property l_prop = ((DirectoryEntry)p_entry).findProperty(l_propertyID,false);
      String l_value = p_parentProperty.getValue();

      // An existing property is overwritten in place. Otherwise a new one is added with the
      // parent's definition, value language and value namespaces, so the copy matches the parent's
      // property.
      if (l_prop!=null)
      {
         //modify the value
         l_prop.setPropertyValue(l_value,false);
      }
      else
      {
         //add Property
         ((DirectoryEntry)p_entry).addProperty(
            (DeadPropertyDefinition)p_parentProperty.getPropertyDefinition(),
            l_value,
            p_parentProperty.getValueLang(),
            p_parentProperty.getPropertyValueNamespaces(),
            false);

      }
      if (XSSLog.m_bPropertyTrace)
      {
         XSSLog.log(XSSLog.PROPERTY_TRACE, "DefaultVersioningInheritanceListener:122",
            "Set "+l_propertyID+" to '"+l_value+"' on "+p_entry.getName());
      }
   }

   /**
    * Deletes the named property from the entry if it has one; a missing property is not an error,
    * so the call can be repeated.
    */
   private void removeProperty(
      FileSystemEntry p_entry,
      String p_namespace,
      String p_property)
      throws Exception
   {
      //remove this property on the directory if already exist
      Property l_prop = ((DirectoryEntry)p_entry).findExistingProperty(p_namespace,p_property);
      if (l_prop!=null)
      {
            //remove property
         p_entry.deleteProperty(l_prop,false);
      }

   }

   //-------------------------------------------------------------------------------

   static Class m_entryCreatedEventClass;
   static Class m_entryMovedEventClass;

   /**
    * Filled once at class initialization. Both static fields start null, so each ternary loads its
    * class by name and stores it in the field as the array is built.
    */
   private static final Class[] m_listensFor =
      {
      m_entryCreatedEventClass == null ?
         m_entryCreatedEventClass = loadClass("com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl")
         : m_entryCreatedEventClass,
      m_entryMovedEventClass == null ?
         m_entryMovedEventClass = loadClass("com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl")
         : m_entryMovedEventClass
      };

    /**
     * Evaluated at class initialization, which registers this class with ClassVersionCache.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/feature/DefaultVersioningInheritanceListener.java,v 1.18 2004/11/23 22:08:41 jsmith Exp $");

   //-------------------------------------------------------------------------------

   static private Class loadClass(String className)
   {
      try
      {
         // A ClassNotFoundException becomes a NoClassDefFoundError. Because that is an Error, a
         // missing event class fails class initialization, and the static array initializer needs
         // no checked exception.
         return(Class.forName(className));
      }
      catch (ClassNotFoundException e)
      {
         throw(new NoClassDefFoundError(e.getMessage()));
      }
   }
} // class DefaultVersioningInheritanceListener
