/*
 * Orders access control entries for display. The three built-in principals come first, in this
 * order: OWNER@PUBLIC, then AUTHENTICATED@PUBLIC, then ALL_PRINCIPALS@PUBLIC. Every other entry
 * follows, sorted by its principal's display name in the language given to the constructor. Each
 * comparison looks up both principals through PrincipalManager.
 */
package com.bridelin.common.comparators.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.comparators.AbstractComparator;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;

public class AccessControlEntryComparator extends AbstractComparator
{
  private String m_languageCode = "";

  public AccessControlEntryComparator(String p_languageCode)
  {
    // Resolves the entry Class by name only on the first construction, and reuses the cached
    // static field after that.
    super(AccessControlEntryComparator.accessControlEntryClass == null ? (AccessControlEntryComparator.accessControlEntryClass = 
      classForName("com.bridelin.storageServer.permissions.api.AccessControlEntry")) : AccessControlEntryComparator.accessControlEntryClass);
    m_languageCode = p_languageCode;
  }

  public int compare(AccessControlEntry p_left, AccessControlEntry p_right)
    throws BridelinException
  {
    String l_left = p_left.getPrincipalID();
    String l_right = p_right.getPrincipalID();

    // Equal IDs return 0 before any special case, so two OWNER@PUBLIC entries tie instead of each
    // claiming first place.
    if (l_left.equals(l_right)) {
      return 0;
    }
    if (l_left.equals("OWNER@PUBLIC")) {
      return -1;
    }

    // Example: with left AUTHENTICATED@PUBLIC and right OWNER@PUBLIC, the check above misses and
    // this one returns 1, which puts the owner first.
    if (l_right.equals("OWNER@PUBLIC")) {
      return 1;
    }

    if (l_left.equals("AUTHENTICATED@PUBLIC")) {
      return -1;
    }

    if (l_right.equals("AUTHENTICATED@PUBLIC")) {
      return 1;
    }

    if (l_left.equals("ALL_PRINCIPALS@PUBLIC")) {
      return -1;
    }

    if (l_right.equals("ALL_PRINCIPALS@PUBLIC")) {
      return 1;
    }

    Principal l_leftPrincipal = PrincipalManager.findPrincipal(l_left);
    Principal l_rightPrincipal = PrincipalManager.findPrincipal(l_right);
    // A principal that cannot be found sorts as an empty name, ahead of any named one, and two
    // unfound IDs compare as 0.
    String l_leftDisplay = l_leftPrincipal == null ? "" : l_leftPrincipal.getTranslatedDisplayName(this.m_languageCode);
    String l_rightDisplay = l_rightPrincipal == null ? "" : l_rightPrincipal.getTranslatedDisplayName(this.m_languageCode);
    return l_leftDisplay.compareTo(l_rightDisplay);
  }

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/comparators/api/AccessControlEntryComparator.java,v 1.4 2004/10/29 00:22:27 jdoe2 Exp $");
  static Class accessControlEntryClass;

  static Class classForName(String className) 
  { 
    try 
    { 
      return Class.forName(className); 
    } 
    catch (ClassNotFoundException e) 
    { 
      // Wraps the checked exception in an Error, so the constructor's super call needs no try
      // block.
      throw new NoClassDefFoundError(e.getMessage()); 
    } 
  }

}
