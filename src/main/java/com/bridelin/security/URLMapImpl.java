/*
 * Holds a URL together with its property list, either for a principal or for a plain collection.
 * The first constructor asks the principal for both the URL and the properties. The second takes
 * the URL from the caller. The third builds a collection entry with a DAV resourcetype and a
 * displayname and no principal. getProperty searches whichever list was stored.
 */
package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.URLMap;
import com.bridelin.security.api.BridelinServletContext;

/**
 * Contains the information necessary to map a URL in WFS.
 * 
 *
 */
 
public class URLMapImpl implements URLMap {

    /** 
     * Constructors 
     */
    public URLMapImpl(BridelinServletContext p_context, Principal p_principal) throws BridelinException {
        m_context=p_context;
        m_principal=p_principal;
        // Both principal calls may throw BridelinException; PrivateGroupUser rejects both, so it
        // cannot be mapped through this constructor.
        m_URL=p_principal.getPrincipalURL(p_context);
        m_props=p_principal.getProperties(p_context);
    }

    public URLMapImpl(BridelinServletContext p_context, Principal p_principal, String p_URL) throws BridelinException {    
        m_URL=p_URL;
        m_context=p_context;
        m_principal=p_principal;
        m_props=p_principal.getProperties(p_context);
    }

    /** 
     * Constructors
     */
    public URLMapImpl(BridelinServletContext p_context, String p_URL, String p_displayName) {    
        m_URL=p_URL;
        m_context=p_context;
        // m_principal stays null for entries built this way.
        m_props= new Property[] {
            new PropertyImpl(m_resourceTypePropID, "<D:collection/>"),
            new PropertyImpl(m_displayNamePropID, p_displayName)
        };
    }
        
    public String getURL() { return m_URL; }    
    
    public Property[] getProperties() {return m_props; } 
        
    /**
     * Linear scan that returns the first property matching both namespace and name, or null when
     * none match or the list is null; a property whose namespace name is null makes the scan
     * throw.
     */
    public Property getProperty(String p_namespaceName, String p_propertyName) {
        Property[] l_props = getProperties();
        for(int i = 0; (l_props != null && i < l_props.length); i++) {
            if(l_props[i].getNamespaceName().equals(p_namespaceName) &&
               l_props[i].getName().equals(p_propertyName))     
                return l_props[i];
        }
        return null;
    }
    
    private String m_URL;
    private Property[] m_props;
    private Principal m_principal;
    private BridelinServletContext m_context;
    
    /**
     * Built once at class load from the DAV namespace and shared by every collection entry.
     */
    private static PropertyID m_resourceTypePropID = new PropertyID(Namespace.findDavNamespace(), "resourcetype");
    private static PropertyID m_displayNamePropID = new PropertyID(Namespace.findDavNamespace(), "displayname");
    private static final String RCSVersion = ClassVersionCache.addClass ("$Header: /usr/cvs/wfs42/com/bridelin/security/URLMapImpl.java,v 42.1 2004/04/13 20:19:50 devuser4 Exp $");
}
