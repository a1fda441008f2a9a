/*
 * Loads a Tomcat server.xml into a DOM and keeps lists of its Connector and Context elements. It
 * edits them to change the main HTTP port, or to add and remove both the port 2223 connector and
 * the remote-admin context. As an Observer of the parent's auto-reload and HTTP port settings, it
 * only records which setting fired. applyChanges later turns each recorded change into DOM edits
 * through setRemoteAdminEnabled and changePrimaryHttpPort. Edits stay in memory until update()
 * writes the whole document back over the same file.
 */
package com.bridelin.installer.util;

import com.bridelin.installer.TomcatInfoImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * ServerXmlFile provides support for viewing and making changes to the
 * Tomcat server.xml file.  Changes made to this file are reflected in the
 * document immediately and written to disk by update().
 * 
 */
public class ServerXmlFile implements java.util.Observer {

	/**
	 * Registers with both observables before parsing; any parse, I/O or parser-configuration error
	 * is rethrown as FileNotFoundException carrying the original exception's toString.
	 */
	public ServerXmlFile(File p_file, TomcatInfoImpl p_parent) throws FileNotFoundException{
		m_file = p_file;
		m_parent = p_parent;
		p_parent.getAutoReloadOfChanges().addObserver(this);
		p_parent.getHTTPPort().addObserver(this);
		try {
			parse();
		}
		catch (Exception l_e) {
			throw(new FileNotFoundException(l_e.toString()));
		} 
	}

	/**
	 * Only remembers which observable fired; the set collapses repeats, so three port changes
	 * before applyChanges still lead to a single port edit.
	 */
	public void update(java.util.Observable o, Object arg) {
		m_changesObserved.add(o);
	}

	/**
	 * Reads each setting's value now, not at notification time, and the HashSet gives no fixed
	 * order between the two settings. A setting with no value throws NoValueException and is
	 * skipped, but its entry is still cleared below.
	 */
	public void applyChanges() {
		java.util.Iterator l_iter = m_changesObserved.iterator();
		while (l_iter.hasNext()) {
			java.util.Observable o = (java.util.Observable) l_iter.next();
			try {
				if (o == m_parent.getAutoReloadOfChanges()) {
					setRemoteAdminEnabled(m_parent.getAutoReloadOfChanges().getValue());
				}
				if (o == m_parent.getHTTPPort()) {
					int l_currentPort = getPrimaryHttpPort();
					int l_newPort = m_parent.getHTTPPort().getValue();
					// The connector is rewritten only when the port really differs, so an
					// unchanged value leaves m_changed as it was.
					if (l_currentPort != l_newPort) {
						changePrimaryHttpPort(l_currentPort, l_newPort);
					}
				}
			} catch (com.bridelin.common.api.NoValueException l_nve) {
				//values that are not set are skipped
			}
		}
		m_changesObserved.clear();
	}

	/**
	 * The first connector on 80 or 8080 wins at once, and 2223 and 8009 are passed over; otherwise
	 * the last HTTP connector on any other port is kept. Example: 8443 (HTTP), 8009, 9090 (HTTP)
	 * gives 9090, and adding 8080 anywhere gives 8080. Returns -1 when nothing qualifies.
	 */
	public int getPrimaryHttpPort() {
		if (m_connectors.size() == 0) {
			return(-1);
		}
		int l_bestCanidate = -1;
		for (int i=0; i<m_connectors.size(); i++) {
			ConnectorNode l_conn = (ConnectorNode) m_connectors.elementAt(i);
			int l_port;
			switch (l_port = l_conn.getPort()) {
				case 8080:
				case 80:
					return(l_port); //return if default port - it's canonical
				case 2223:
				case 8009: //skip specials
					break;
				default:
					if (l_conn.isHttp()) {
						l_bestCanidate = l_port;
					}
					break;
			}
		}
		return(l_bestCanidate);
	}

	/**
	 * Change the primary port number for the server from p_currentPort to
	 * p_newPort.  If no connector uses p_currentPort, a new HTTP/1.1
	 * connector is added for p_newPort.
	 * @param p_currentPort the port currently being used for main HTTP requests
	 * @param p_newPort the port to switch to
	 */
	public void changePrimaryHttpPort(int p_currentPort, int p_newPort) {
		// A current port of -1, as getPrimaryHttpPort returns with no candidate, normally matches
		// no connector, so a new HTTP/1.1 connector is added instead.
		ConnectorNode l_conn = findConnector(p_currentPort);
		if (l_conn != null) {
			l_conn.setPort(m_doc, p_newPort);
		} else {
			org.w3c.dom.Node l_node = ConnectorNode.getHttp11ConnectorNode(p_newPort, m_doc);
			addElement("Service", l_node);
			// addElement leaves the node detached when there is no Service element, so it is
			// tracked only if actually inserted, while m_changed is set either way.
			if (l_node.getParentNode() != null) {
				m_connectors.add(new ConnectorNode(l_node));
			}
		}
		m_changed = true;
	}

	/**
	 * Has the file been changed?
	 */
	public boolean hasChanged() {
		return(m_changed);
	}

	public boolean isRemoteAdminEnabled() {
		return(m_isRemoteAdminEnabled);
	}

	/**
	 * When the requested state equals the current one neither branch runs and m_changed is
	 * untouched. Enabling adds each missing part on its own, so a half-present setup is completed
	 * rather than duplicated.
	 */
	public void setRemoteAdminEnabled(boolean p_newValue) {
		if (!isRemoteAdminEnabled() && p_newValue) { //enabling
			if (findConnector(2223) == null) {
				org.w3c.dom.Node l_connNode = ConnectorNode.getHttp10ConnectorNode(2223, m_doc);
				addElement("Service", l_connNode);
				if (l_connNode.getParentNode() != null) {
					m_connectors.add(new ConnectorNode(l_connNode));
				}
			}
			if (findRemoteAdminContext() == null) {
				org.w3c.dom.Node l_ctxNode = ContextNode.getRemoteAdminContextNode(m_doc);
				addElement("Host", l_ctxNode);
				if (l_ctxNode.getParentNode() != null) {
					m_contexts.add(new ContextNode(l_ctxNode));
				}
			}
			m_changed = true;
		} else if (isRemoteAdminEnabled() && !p_newValue) {
			//disable Connector/Context
			ConnectorNode l_conn = findConnector(2223);
			if (l_conn != null) {
				// Removes from the DOM and then from the tracking list so both stay in step.
				l_conn.getNode().getParentNode().removeChild(l_conn.getNode());
				m_connectors.remove(l_conn);
			}
			ContextNode l_ctx = findRemoteAdminContext();
			if (l_ctx != null) {
				l_ctx.getNode().getParentNode().removeChild(l_ctx.getNode());
				m_contexts.remove(l_ctx);
			}
			m_changed = true;
		}
		m_isRemoteAdminEnabled = p_newValue;

	}

	/**
	 * Write this file and its contents to disk.
	 */
	public void update() throws java.io.IOException {
		OutputFormat l_format = new OutputFormat( m_doc );
		l_format.setOmitXMLDeclaration(true);
		l_format.setIndenting(true);
		l_format.setLineWidth(80);
		l_format.setPreserveSpace(true);
		// FileWriter truncates the file and uses the platform default encoding; the writer is
		// closed in finally even if serialization throws, and m_changed is not reset.
		java.io.FileWriter l_writer = new java.io.FileWriter(m_file);
		try {
			XMLSerializer l_serializer = new XMLSerializer(l_writer, l_format);
			//as a DOM Serializer
			((org.apache.xml.serialize.BaseMarkupSerializer)l_serializer).asDOMSerializer();
			((org.apache.xml.serialize.BaseMarkupSerializer)l_serializer).serialize( m_doc );
		} finally {
			l_writer.close();
		}
	}

	private void parse() throws java.io.IOException, org.xml.sax.SAXException, javax.xml.parsers.ParserConfigurationException {
		DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
		l_dbf.setNamespaceAware(true);
		l_dbf.setValidating(false);
		DocumentBuilder l_db = l_dbf.newDocumentBuilder();
		// Every external entity, such as a DTD reference, resolves to an empty stream, so parsing
		// reads nothing beyond this file.
		l_db.setEntityResolver(new EntityResolver() { //external entities resolve to empty input
			public InputSource resolveEntity(String p_publicID, String p_systemID) {
				return(new InputSource(new ByteArrayInputStream(new byte[0])));
			}
		});
		m_doc = l_db.parse(m_file);
		// Built only after m_doc is set, since the find methods read it.
		m_connectors = findConnectors();
		m_contexts = findContexts();
		// Remote admin counts as enabled only when both the 2223 connector and the remote-admin
		// context are present.
		m_isRemoteAdminEnabled = findConnector(2223) != null && findRemoteAdminContext() != null;
	}

	private Vector findConnectors() {
		// Searches the whole document, so Connector elements under any parent are collected in
		// document order.
		NodeList l_nl = m_doc.getElementsByTagName("Connector");
		if (l_nl == null) {
			return(new Vector());
		}
		Vector l_conns = new Vector(l_nl.getLength());
		for (int i=0; l_nl != null && i<l_nl.getLength(); i++) {
			l_conns.add(new ConnectorNode(l_nl.item(i)));
		}
		return(l_conns);
	}

	/**
	 * Returns the first tracked connector with that port in list order, or null.
	 */
	private ConnectorNode findConnector(int p_port) {
		Enumeration l_enum = m_connectors.elements();
		ConnectorNode l_conn = null;
		while (l_enum.hasMoreElements()) {
			l_conn = (ConnectorNode) l_enum.nextElement();
			if (l_conn.getPort() == p_port) {
				return(l_conn);
			}
		}
		return(null);
	}

	private Vector findContexts() {
		NodeList l_nl = m_doc.getElementsByTagName("Context");
		if (l_nl == null) {
			return(new Vector());
		}
		Vector l_ctxs = new Vector(l_nl.getLength());
		for (int i=0; l_nl != null && i<l_nl.getLength(); i++) {
			l_ctxs.add(new ContextNode(l_nl.item(i)));
		}
		return(l_ctxs);
	}

	private ContextNode findRemoteAdminContext() {
		Enumeration l_enum = m_contexts.elements();
		ContextNode l_ctx = null;
		while(l_enum.hasMoreElements()) {
			l_ctx = (ContextNode) l_enum.nextElement();
			if (l_ctx.isRemoteAdmin()) {
				return(l_ctx);
			}
		}
		return(null);
	}

	/**
	 * Inserts only into the first element named p_parent; with none it returns and the node stays
	 * detached.
	 */
	private void addElement(String p_parent, org.w3c.dom.Node p_element) {
		org.w3c.dom.Text l_cr = m_doc.createTextNode("\n");
		NodeList l_serviceList = m_doc.getElementsByTagName(p_parent);
		if (l_serviceList == null || l_serviceList.getLength() <= 0) {
			return;
		}
		org.w3c.dom.Node l_service = l_serviceList.item(0);
		org.w3c.dom.Node l_firstChild = l_service.getFirstChild();
		// Skips leading text nodes so the new node lands before the first non-text child; if all
		// children are text, l_firstChild ends null and both inserts append.
		while (l_firstChild != null && l_firstChild.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
			l_firstChild = l_firstChild.getNextSibling();
		}
		// Both inserts use the same reference node, giving: new element, newline, then the old
		// first child.
		l_service.insertBefore(p_element, l_firstChild);
		l_service.insertBefore(l_cr, l_firstChild);
	}

	private java.io.File m_file;
	private boolean m_isRemoteAdminEnabled;
	/**
	 * Each add or remove in this class updates both this list and the DOM.
	 */
	private Vector m_connectors;
	private Vector m_contexts;
	private Document m_doc;
	private boolean m_changed = false;
	private TomcatInfoImpl m_parent;
	private HashSet m_changesObserved = new HashSet();

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/ServerXmlFile.java,v 42.7 2004/08/03 00:21:52 asmith Exp $");
}
