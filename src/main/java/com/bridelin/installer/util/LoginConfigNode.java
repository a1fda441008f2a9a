/*
 * Wraps an existing login-config DOM node and gives read and write access to the text of its
 * realm-name child. It can also build a new login-config element that uses DIGEST authentication.
 * The constructor finds the realm text node once and caches it. getRealm and setRealm then work on
 * that cached node, so setRealm changes the owning document in place.
 */
package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class LoginConfigNode
{
	private Node m_loginConfigNode;
	private Node m_realmNode;
    
    /**
     * Searches only direct children, and the first element named realm-name wins. Its first child
     * is kept; when the element has no children this is null, so getRealm returns "" and setRealm
     * does nothing.
     */
    protected LoginConfigNode(Node p_node)
	{
		m_loginConfigNode = p_node;
		m_realmNode = null;
				
		NodeList l_nl = p_node.getChildNodes();
		for (int i=0; l_nl != null && i < l_nl.getLength(); i++)
		{
			if (l_nl.item(i).getNodeName() != null && 
			    l_nl.item(i).getNodeName().equals("realm-name"))
			{
				m_realmNode = l_nl.item(i).getFirstChild();
				break;
			}
		}					
	}
	
	protected String getRealm()
	{
		return (m_realmNode == null)?"":m_realmNode.getNodeValue();		
	}
	
	protected void setRealm(String p_realm)
	{
		if (m_realmNode != null)
		{
			m_realmNode.setNodeValue(p_realm);
		}
	}
    
    /**
     * Builds a login-config element holding an auth-method element with the text DIGEST, then a
     * realm-name element with p_realm, then a newline text node. The element belongs to p_doc but
     * is not inserted anywhere, so the caller must append it.
     */
    protected static Node getLoginConfig(Document p_doc, String p_realm)
    {
        Text l_cr = p_doc.createTextNode("\n");
        Element l_lc = p_doc.createElement("login-config");
        Element l_methodtag = p_doc.createElement("auth-method");
        Text l_digest = p_doc.createTextNode("DIGEST");
        Element l_realmtag = p_doc.createElement("realm-name");
        Text l_realm = p_doc.createTextNode(p_realm);
        l_methodtag.appendChild(l_digest);
        l_realmtag.appendChild(l_realm);
        l_lc.appendChild(l_methodtag);
        l_lc.appendChild(l_realmtag);
        l_lc.appendChild(l_cr);
        return l_lc;
    }
		
	/**
	 * Registers this class's version header with ClassVersionCache when the class is loaded.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/LoginConfigNode.java,v 42.0 2003/12/05 01:58:23 jsmith Exp $");
}
