package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.webdav.WebdavResource;

/**
 * This property describes the access control list that is set on a resource.
 */
public class AclProperty extends WebdavPropertyImpl
{
    /**
     * One shared definition for DAV:acl; the value is always computed from the resource's ACEs.
     */
    public static final PropertyDefinitionImpl ACL = new AclPropertyDefinition();

    public AclProperty(WebdavResource p_resource)
    {
        super(ACL, p_resource);
        // The ACL namespace is added to the namespaces used by this property's value.
        m_valueNamespaces.add(Namespace.findAclNamespace());
    }

    /**
     * Builds one DAV ace element per listed ACE. An ACE that grants nothing is left out unless its
     * principal is ALL_PRINCIPALS or AUTHENTICATED. The owner ACE is written as a protected ace
     * plus an optional second ace. If any BridelinException occurs, it is thrown wrapped in a
     * RuntimeException.
     */
    public String getValue()
    {
      StringBuffer l_return = new StringBuffer();
      try
      {
        AccessControlEntry[] l_aces = m_resource.getAllPrincipalAccessControlEntryies();

        //the ID of the resource owner principal
        String l_ownerID = "OWNER@PUBLIC";

        //OWNER ACEs must be specially coded, so they're split out and handed
        //to their own method
        boolean l_required;
        String l_principalID;
        for(int i=0; i < l_aces.length; i++)
        {
           l_principalID = l_aces[i].getPrincipalID();

           //the all and authenticated principals are always listed
           l_required = ( (l_principalID.equals("ALL_PRINCIPALS@PUBLIC")) ||
                          (l_principalID.equals("AUTHENTICATED@PUBLIC")) );

           //if there are 0 or negative permissions, the principal has no value to the user and can be left out
           if (l_aces[i] instanceof DirectoryAccessControlEntry)
           {
              DirectoryAccessControlEntry l_dace = (DirectoryAccessControlEntry)l_aces[i];
              // Directory ACEs also count child-inherit grants, so an ACE that grants only
              // inherited rights is still listed.
              if ((l_dace.isDeleteable() == false) && (l_dace.isPermissionable() == false) &&
                  (l_dace.isReadable() == false) && (l_dace.isWriteable() == false) &&
                  (l_dace.isChildInheritDeleteable() == false) && (l_dace.isChildInheritPermissionable() == false) &&
                  (l_dace.isChildInheritReadable() == false) && (l_dace.isChildInheritWriteable() == false) &&
                  (l_required == false) )

              {
                  continue;
              }
           }
           else
           {
              if ((l_aces[i].isDeleteable() == false) && (l_aces[i].isPermissionable() == false) &&
                  (l_aces[i].isReadable() == false) && (l_aces[i].isWriteable() == false) &&
                  (l_required == false) )
              {
                  continue;
              }
           }

           // Owner ACEs need the fixed protected grant, so they take their own path.
           if (l_principalID.equals(l_ownerID))
           {
              l_return.append(constructOwnerAces(l_aces[i]));
           }
           else
           {
              l_return.append(constructAce(l_aces[i]));
           }
        }
      }
      catch (BridelinException l_sse)
      {
         throw new RuntimeException("AclProperty:getValue", l_sse);
      }

      return l_return.toString();
    }

    /**
     * Returns an empty string when the principal cannot be resolved, so the caller simply appends
     * nothing.
     */
    protected String constructAce(AccessControlEntry p_ace)
            throws StorageServerException, InternalException
    {
        String l_principalID = null;
        try
        {
          l_principalID = p_ace.getPrincipalID();
        }
        catch (BridelinException l_xe)
        {
           // A StorageServerException is rethrown as it is; any other BridelinException is wrapped
           // in InternalException.
           if (l_xe instanceof StorageServerException)
           {
              throw (StorageServerException)l_xe;
           }
           throw new InternalException("AclProperty:143", l_xe);
        }
        String l_principalElement = constructPrincipalElement(l_principalID);

        //constructPrincipalElement returns empty if the principal can't be found,
        //such an ACE is left out
        if (l_principalElement.length() == 0)
        {
           return "";
        }

        //allowed attributes
        String l_ace = "\n  " + Xml.DavElement("principal", l_principalElement);
        boolean l_read = p_ace.isReadable();
        boolean l_write = p_ace.isWriteable();
        boolean l_delete = p_ace.isDeleteable();
        boolean l_permissions = p_ace.isPermissionable();

        if (p_ace instanceof DirectoryAccessControlEntry)
        {
          DirectoryAccessControlEntry l_dace = (DirectoryAccessControlEntry)p_ace;
          boolean l_inheritRead = l_dace.isChildInheritReadable();
          boolean l_inheritWrite = l_dace.isChildInheritWriteable();
          boolean l_inheritDelete = l_dace.isChildInheritDeleteable();
          boolean l_inheritPermissions = l_dace.isChildInheritPermissionable();

          // Directory ACEs pass eight flags: read, write, delete, permissions, then the four
          // child-inherit flags in the same order.
          l_ace += "\n  " +
             Xml.DavElement("grant",
                CurrentUserPrivilegeSetProperty.genPrivileges(l_read, l_write, l_delete, l_permissions, l_inheritRead, l_inheritWrite, l_inheritDelete, l_inheritPermissions)) + "\n";
        }
        else
        {
          l_ace += "\n  " +
            Xml.DavElement("grant",
                 CurrentUserPrivilegeSetProperty.genPrivileges(l_read, l_write, l_delete, l_permissions)) + "\n";
        }
        return "\n" + Xml.DavElement("ace", l_ace);
    }

    /**
     * The owner always gets read and permissions in an ace marked protected, whatever the ACE's
     * own flags say. Write and delete go into a second, unprotected ace, and only when at least
     * one of them is granted.
     */
    protected String constructOwnerAces(AccessControlEntry p_ace)
            throws StorageServerException, InternalException
    {
        String l_owner = Xml.DavElement("property",
                                        Xml.DavElement("owner"));
        String l_protectedPrivs = "";
        String l_otherPrivs = "";

        if (p_ace instanceof DirectoryAccessControlEntry)
        {
           DirectoryAccessControlEntry l_dace = (DirectoryAccessControlEntry)p_ace;
           // For example, flags (true,false,false,true,true,false,false,true) grant read,
           // permissions, inherit-read and inherit-permissions.
           l_protectedPrivs = CurrentUserPrivilegeSetProperty.genPrivileges(true, false, false, true, true, false, false, true);
           if (l_dace.isDeleteable() || l_dace.isWriteable() || l_dace.isChildInheritDeleteable() || l_dace.isChildInheritWriteable())
           {
              l_otherPrivs = "\n" + Xml.DavElement("ace",
                  Xml.DavElement("principal", l_owner) + "\n" +
                  Xml.DavElement("grant",
                     CurrentUserPrivilegeSetProperty.genPrivileges(false, l_dace.isWriteable(), l_dace.isDeleteable(), false, false, l_dace.isChildInheritWriteable(), l_dace.isChildInheritDeleteable(), false)));
           }
        }
        else
        {
           l_protectedPrivs = CurrentUserPrivilegeSetProperty.genPrivileges(true, false, false, true);

           if (p_ace.isDeleteable() || p_ace.isWriteable())
           {
              l_otherPrivs = "\n" + Xml.DavElement("ace",
                 Xml.DavElement("principal", l_owner) + "\n" +
                 Xml.DavElement("grant",
                    CurrentUserPrivilegeSetProperty.genPrivileges(false, p_ace.isWriteable(), p_ace.isDeleteable(), false)));
           }
        }

        return "\n" + Xml.DavElement("ace",
            Xml.DavElement("principal", l_owner) + "\n" +
            Xml.DavElement("grant", l_protectedPrivs) + "\n" +
            Xml.DavElement("protected")) + l_otherPrivs;
    }

    /**
     * Maps the fixed public principal IDs to DAV all, authenticated or unauthenticated. Any other
     * ID is looked up and written as an href. The result is empty for an unknown principal; a
     * BridelinException is rethrown.
     */
    protected String constructPrincipalElement(String p_principalID)
            throws StorageServerException, InternalException
    {
      //what should we do for PrincipalIDs starting APPLICATION or BRIDELIN?  Should we just leave them out?
      String l_userElement = "";

      if (p_principalID.equals("ALL_PRINCIPALS@PUBLIC"))
      {
          l_userElement = PRINCIPAL_ALL;
      }
      else if (p_principalID.equals("AUTHENTICATED@PUBLIC"))
      {
          l_userElement = PRINCIPAL_AUTH;
      }
      else if (p_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
      {
         l_userElement = PRINCIPAL_UNAUTH;
      }
      else
      {
          try
          {
            // This requires the resource context to be a ContextImpl; any other context type
            // throws ClassCastException.
            Principal l_principal = ((ContextImpl)m_resource.getContext()).findPrincipal(p_principalID);

            //Context.findPrincipal will return null if a principal deleted in the identity management
            //system still has aces applying to files that exist, clean those up and return an empty
            //string indicating that this principal has no ACE
            if (l_principal == null)
            {
               // The lookup has a side effect: the ACE of a principal that can no longer be found
               // is deleted from the resource, where the reader may change permissions.
               try
               {
                  m_resource.deleteAccessControlEntry(p_principalID);
               }
               catch (BridelinException l_de)
               {
                  // without permission rights it stays; it is left out of the value all the same
               }
               l_userElement = "";
            }
            else
            {
              BridelinServletContext l_context;
              // When the context is not a servlet context, null is passed when building the
              // principal URL.
              if (m_resource.getContext() instanceof com.bridelin.security.api.BridelinServletContext)
                 l_context = (com.bridelin.security.api.BridelinServletContext)m_resource.getContext();
              else
                l_context = null;

              l_userElement = Xml.DavElement("href", l_principal.getPrincipalURL(l_context));
            }
          }
          catch (BridelinException l_xe)
          {
             if (l_xe instanceof StorageServerException)
             {
                throw (StorageServerException)l_xe;
             }
             throw new InternalException("AclProperty:constructPrincipalElement", l_xe);
          }
      }

      return l_userElement;
    }

    protected String PRINCIPAL_ALL = Xml.DavElement("all");
    protected String PRINCIPAL_AUTH = Xml.DavElement("authenticated");
    protected String PRINCIPAL_UNAUTH = Xml.DavElement("unauthenticated");
    protected String PRINCIPAL_PROP = Xml.DavElement("property");
    protected String PRINCIPAL_SELF = Xml.DavElement("self");

    private static class AclPropertyDefinition extends PropertyDefinitionImpl
    {
        public AclPropertyDefinition()
        {
            super(new PropertyID(Namespace.findDavNamespace(), "acl"),
                  0,
                  true,     //auto-calculated property
                  false,    //property can be set with PROPPATCH
                  false);   //property does not accept modifiers
        }
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/AclProperty.java,v 1.6 2004/10/13 14:45:47 devtwo Exp $");
}
