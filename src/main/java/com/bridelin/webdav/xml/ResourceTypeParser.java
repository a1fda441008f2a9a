/*
 * Walks a DOM multistatus document at construction and sorts each response's href into collections
 * or plain resources. The sort depends on whether a DAV: collection element sits under that
 * response's propstat/resourcetype. The recursion passes the enclosing container kind down, so
 * href, propstat, resourcetype and collection only count in the right nesting. The current href
 * and the collection flag are kept in fields shared across the walk. Once a response's children
 * have been visited, the href is made relative to the host and parent URL and stored.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceTypeParser {

	/**
	 * Parsing runs inside the constructor, so the getters are ready as soon as it returns.
	 */
	public ResourceTypeParser(Document p_doc, String p_host, String p_parentURL) {
		m_doc = p_doc;
        m_host = p_host;
        m_parentURL = p_parentURL;
		parse(m_doc, CONTAINER_MULTISTATUS);
	}

    public java.util.Vector getCollections(){
        return m_collections;
    }

    public java.util.Vector getResources(){
        return m_resources;
    }
    
    /**
     * DAV: elements and the document node are descended; other namespaces, and elements with no
     * local name or namespace (as a parser that is not namespace-aware produces), are dropped with
     * their subtree.
     */
    protected void parse(Node p_node, int p_container){
    	if(p_node==null){ 
    		return; 
    	}
    	
    	switch (p_node.getNodeType()){
			case org.w3c.dom.Node.ELEMENT_NODE :{
				String l_name = p_node.getLocalName();
				String l_ns = p_node.getNamespaceURI();
				if(l_name==null || l_ns==null){
					return;
				}
				if(!l_ns.equals("DAV:")){
					return;
				}
				
	      		if(l_name.equals("response")){
    				p_container = CONTAINER_RESPONSE;
    			}else if(l_name.equals("href") && p_container==CONTAINER_RESPONSE){
    				p_container = CONTAINER_HREF;
                    
                        // Takes the node value of the href's first child, normally its text; if
                        // the text is split over several nodes, only the first is kept.
                        if( p_node.hasChildNodes() ){
                            m_currentChild = p_node.getFirstChild().getNodeValue();
                        }
    			}else if(l_name.equals("propstat") && p_container==CONTAINER_RESPONSE){
    				p_container = CONTAINER_PROPSTAT;
    			}else if(l_name.equals("resourcetype") && p_container==CONTAINER_PROPSTAT){
    				p_container = CONTAINER_RESOURCETYPE;
    			}else if(l_name.equals("collection") && p_container==CONTAINER_RESOURCETYPE){
    				m_isCollection = true;
    			}
			}
			// elements fall through so their children get parsed as well
			case org.w3c.dom.Node.DOCUMENT_NODE : {
    			NodeList l_children = p_node.getChildNodes();
    			if (l_children != null){
    				for (int l_child=0; l_child<l_children.getLength(); ++l_child){
    					parse(l_children.item(l_child), p_container);
    				}
    				// After the children of an element in response context have been visited, a
    				// pending href is recorded and cleared.
    				if(p_container==CONTAINER_RESPONSE && m_currentChild!=null){
    					addCurrentChild();
    				}
    			}
    			break;                      
			}
    	}
    }

    /**
     * Strips the longest prefix that matches. For example, with host srv and parent /dir/, both
     * srv/dir/a.txt and /dir/a.txt become a.txt, and any other href is kept whole. It then resets
     * the flag and href for the next response.
     */
    protected void addCurrentChild(){
        if (m_currentChild.startsWith(m_host + m_parentURL)) {
            m_currentChild = m_currentChild.substring(m_host.length() + m_parentURL.length());
        } else if (m_currentChild.startsWith(m_parentURL)) {
            m_currentChild = m_currentChild.substring(m_parentURL.length());
        }

        if (m_isCollection) {
            m_collections.add(m_currentChild);
        } else {
            m_resources.add(m_currentChild);
        }
        m_isCollection = false;
        m_currentChild = null;
    }
    
    protected Document m_doc;
    protected String m_currentChild;

    protected String m_parentURL;
	protected String m_host;
	
	protected boolean m_isCollection;
	/**
	 * Filled as responses are parsed; the getters return these same lists, not copies.
	 */
	protected Vector m_resources = new Vector(3);
	protected Vector m_collections = new Vector(3);
	
	//these are state variables that keep track of which container we're in.
	private static final int CONTAINER_MULTISTATUS = 1;
	private static final int CONTAINER_RESPONSE = 2;
	private static final int CONTAINER_HREF = 3;
	private static final int CONTAINER_PROPSTAT = 4;
	private static final int CONTAINER_RESOURCETYPE = 5;
	
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/ResourceTypeParser.java,v 42.0 2003/12/05 01:58:39 devuser2 Exp $");
}
