/*
 * Wraps one Connector element of a server configuration DOM and also builds new Connector
 * elements. The constructor reads the port, className and handler attributes once into fields, and
 * isHttp classifies the connector from those cached strings. setPort writes the new port both into
 * the DOM attribute and into the cached field, so getPort stays in step with the document. The
 * static factories create detached Connector elements from fixed attribute tables, and the caller
 * must insert them into the document.
 */
package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * containes the node information for a Connector node in server.xml
 */
public class ConnectorNode {

	/**
	 * to help
	 */
	public String toString() {
		return "Connector: class="+m_className+"; port="+m_port+"; handler="+m_handler;
	}

	/**
	 * reads the port, class name and protocol handler from the node
	 */
	protected ConnectorNode(Node p_node) {
		m_node      = p_node;
		// -1 marks a port attribute that is missing or not a valid integer, since a parse failure
		// is swallowed and leaves this value.
		m_port      = -1;
		m_className = "";
		m_handler   = "";
		m_portAttr  = null;

		NamedNodeMap l_atts = p_node.getAttributes();

		if ( l_atts != null ) {
			// The Attr node itself is kept so setPort can change the existing attribute in place
			// instead of adding a second one.
			m_portAttr = (Attr) l_atts.getNamedItem("port");
			if ( m_portAttr != null ) {
				try {
					m_port = Integer.parseInt(m_portAttr.getValue());
				}
				catch (NumberFormatException l_nfe) { }
			}

			Attr l_att = (Attr) l_atts.getNamedItem("className");
			if ( l_att != null )
				m_className = l_att.getValue();

			// Tomcat 9 names the handler by the protocol attribute, e.g. "HTTP/1.1" or "AJP/1.3".
			l_att = (Attr) l_atts.getNamedItem("protocolHandlerClassName");
			// Falls back to "protocol" only when "protocolHandlerClassName" is absent; if neither
			// exists the handler stays "".
			if ( l_att == null )
				l_att = (Attr) l_atts.getNamedItem("protocol");
			if ( l_att != null )
				m_handler = l_att.getValue();

		}
	}

	protected int getPort() {
		return m_port;
	}

	protected Node getNode() { return m_node; }

	/**
	 * sets the port of this connector node
	 */
	protected void setPort(Document p_doc, int p_port) {

		// A node read without a port attribute gets one created and attached here, so later calls
		// reuse it.
		if ( m_portAttr == null ) {
			m_portAttr = p_doc.createAttribute("port");
			((Element) m_node).setAttributeNode(m_portAttr);
		}

		// Example: port 8080 becomes the string "8080".
		m_portAttr.setValue("" + p_port);

		m_port = p_port;
	}

	/**
	 * gets the class name associated with this connector
	 */
	protected String getClassName() {
		return m_className;
	}

	protected String getHandler() {
		return m_handler;
	}
	
	//
	//  checks if this is an http type connector
	//
	protected boolean isHttp() {
		// Example: className "org.apache.coyote.tomcat4.CoyoteConnector" with no handler is HTTP
		// through the third test, but the same class with handler "AJP/1.3" is not, since neither
		// string contains "HTTP".
		return getClassName().toUpperCase().indexOf("HTTP") > -1 ||
		       getHandler().toUpperCase().indexOf("HTTP") > -1 ||
		       (getClassName().toUpperCase().indexOf("COYOTE") > -1 && getHandler().length() == 0);
	}

	/**
	 * gets a connector node to use for an http 1.1 connection
	 */
	protected static Node getHttp11ConnectorNode(int p_port, Document p_doc) {

		// Uses the m_http11Conn table, so the result names the Coyote connector class with its
		// processor and timeout values.
		return getHttpConnector(p_port, m_http11Conn, p_doc);
	}

	/**
	 * gets a regular http 1.0 connector node
	 */
	protected static Node getHttp10ConnectorNode(int p_port, Document p_doc) {

		return getHttpConnector(p_port, m_http10Conn, p_doc);
	}

	private static Node getHttpConnector(int p_port, String [][] p_atts, Document p_doc) {

		// The element is only created here, not inserted; the caller adds it to the tree.
		Element l_conn = p_doc.createElement("Connector");

		Attr l_att = p_doc.createAttribute("port");

		l_att.setValue("" + p_port);

		l_conn.setAttributeNode(l_att);

		// Attributes are added after port in table order; a name repeated in the table would
		// replace the earlier attribute.
		for (int i = 0; i < p_atts.length; i++) {

			l_att = p_doc.createAttribute(p_atts[i][0]);

			l_att.setValue(p_atts[i][1]);

			l_conn.setAttributeNode(l_att);
		}

		return l_conn;
	}

	/**
	 * Each row is {attribute name, attribute value}, copied verbatim onto the new element.
	 */
	private static final String [][] m_http11Conn = {
		{ "className",                  "org.apache.coyote.tomcat4.CoyoteConnector" },
		{ "minProcessors",              "5"                                       },
		{ "maxProcessors",              "75"                                      },
		{ "enableLookups",              "false"                                   },
		{ "redirectPort",               "443"                                     },
		{ "acceptCount",				"100"                                     },
		{ "debug",                      "0"                                       },
		{ "connectionTimeout",          "15000"                                   },
		{ "useURIValidationHack",       "false"                                   },
		{ "disableUploadTimeout",		"false"									  }};

	private static final String [][] m_http10Conn = {
		{ "className",                  "org.apache.catalina.connector.http10.HttpConnector" },
		{ "minProcessors",              "1"                                                  },
		{ "maxProcessors",              "5"                                                  },
		{ "enableLookups",              "false"                                              },
		{ "redirectPort",               "443"                                                },
		{ "acceptCount",                "10"                                                 },
		{ "debug",                      "0"                                                  }};


	private String m_className;
	private int    m_port;
	private Node   m_node;
	private String m_handler;
	/**
	 * Stays null until the constructor finds a port attribute or setPort creates one.
	 */
	private Attr   m_portAttr;

	/** for version control... Do not remove or modify */
	private final static String RCSVersion =
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/ConnectorNode.java,v 42.1 2004/07/21 04:22:53 bjones Exp $");
}
