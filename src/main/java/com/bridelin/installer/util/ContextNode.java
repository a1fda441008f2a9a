package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * containes the node information for a context node in server.xml
 */
public class ContextNode  {

	/**
	 * Used both as the docBase and, with a leading "/", as the context path. isRemoteAdmin
	 * compares it exactly and case-sensitively.
	 */
	private static final String REMOTEADMIN_DOCBASE = "xythosremoteadmin";

	/**
	 * to help
	 */
	public String toString() {
		return "Context: docBase="+m_docBase;
	}

	/**
	 * reads the docBase from the node
	 */
	protected ContextNode(Node p_node) {
		m_node      = p_node;
		// Stays empty when the node has no docBase, so isRemoteAdmin is then false.
		m_docBase   = "";

		NamedNodeMap l_atts = p_node.getAttributes();

		if ( l_atts != null ) {
			Attr l_att = (Attr) l_atts.getNamedItem("docBase");
			if ( l_att != null )
				m_docBase = l_att.getValue();
		}
	}

	/**
	 * tells if this context is a remote admin context
	 */
	protected boolean isRemoteAdmin() { return m_docBase.equals(REMOTEADMIN_DOCBASE); }

	protected Node getNode()          { return m_node; }


	/**
	 * gets the remoteAdmin context node
	 */
	protected static Node getRemoteAdminContextNode(Document p_doc) {

		// The new element is not inserted into p_doc; the caller must append it.
		Element l_conn = p_doc.createElement("Context");

		for (int i = 0; i < m_adminContext.length; i++) {

			Attr l_att = p_doc.createAttribute(m_adminContext[i][0]);

			l_att.setValue(m_adminContext[i][1]);

			l_conn.setAttributeNode(l_att);
		}

		return l_conn;
	}


	/**
	 * path is derived from the docBase: "/" + "xythosremoteadmin".
	 */
	private static final String [][] m_adminContext = {
		{ "path",                  "/"  + REMOTEADMIN_DOCBASE },
		{ "docBase",               REMOTEADMIN_DOCBASE       },
		{ "debug",                 "0"                       }};

	private String m_docBase;
	private Node   m_node;

	/** for version control... Do not remove or modify */
	private final static String RCSVersion =
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/ContextNode.java,v 42.0 2003/12/05 01:58:23 asmith Exp $");
}
