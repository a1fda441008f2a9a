/*
 * Orders principals by one chosen field: ID, principal ID or translated display name. The
 * comparison ignores case unless two values differ only in case. Principals with the same
 * principal ID tie at 0 before any field is read. Sort mode, language and order are fixed at
 * construction, and compare calls getSortField to pick the value.
 */
package com.bridelin.common.comparators.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.comparators.AbstractComparator;
import com.bridelin.security.api.Principal;

public class PrincipalComparator extends AbstractComparator 
{
    public static final String DISPLAYNAME = "DISPLAYNAME";
    public static final String PRINCIPALID = "PRINCIPALID";
    public static final String ID = "ID";
    public static final String ASCENDING = "ASCENDING";
    public static final String DESCENDING = "DESCENDING";
    private String m_languageCode = "";
    private String m_sortMode = DISPLAYNAME;
    private String m_order = DESCENDING;
    
    public PrincipalComparator (String p_languageCode, 
				String p_sortMode,
				String p_order)
    {
	// Looks up the Principal Class once and caches it in principalClass for later constructions.
	super (principalClass == null ? (principalClass = classForName("com.bridelin.security.api.Principal")) : principalClass);
	
	m_languageCode = p_languageCode;
	m_sortMode = p_sortMode;
	m_order = p_order;
    }
	
    public int compare (Principal p_left, Principal p_right)
    {
	try
	{
	    // If reading either principal ID throws, the tie check is skipped and the sort field
	    // decides.
	    if (p_left.getPrincipalID().equals(p_right.getPrincipalID()))
	    {
		return 0;
	    }
	}
	catch (BridelinException l_xe) { /* fall through to the sort field comparison */ }
	    
	String l_left = getSortField (p_left);
	String l_right = getSortField (p_right);
	String l_caselessLeft = l_left.toLowerCase();
	String l_caselessRight = l_right.toLowerCase();
	// Example: "Bob" and "bob" lowercase to the same text, so the original case is compared. 'B'
	// (66) minus 'b' (98) gives -32, which DESCENDING turns into 32.
	if (!l_caselessLeft.equals (l_caselessRight))
	{
	    l_left = l_caselessLeft;
	    l_right = l_caselessRight;    
	}
	int l_return = l_left.compareTo (l_right);

	// DESCENDING negates the result; any other order value sorts ascending.
	return m_order.equals (DESCENDING) ? (-1 * l_return) : l_return;
	
    }
    
    private String getSortField (Principal p_principal)
    {
	// Any mode other than ID or PRINCIPALID, including DISPLAYNAME, uses the translated display
	// name. A failed read yields "", so that principal sorts as empty.
	if (m_sortMode.equals(ID))
	{
	     try { return p_principal.getID(); }
	     catch (BridelinException l_xe) { return ""; }
	}
	else if (m_sortMode.equals(PRINCIPALID))
	{
	    try { return p_principal.getPrincipalID(); }
	    catch (BridelinException l_xe) { return ""; }
	}
	
	try { return p_principal.getTranslatedDisplayName(m_languageCode); }
	catch (BridelinException l_xe) { return "";  }
    }
    
    private static final String RCSVersion = ClassVersionCache.addClass(
							    "$Header: /usr/cvs/wfs42/com/bridelin/common/comparators/api/PrincipalComparator.java,v 1.4 2004/07/05 19:13:11 jdoe Exp $");
	static Class principalClass;
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
