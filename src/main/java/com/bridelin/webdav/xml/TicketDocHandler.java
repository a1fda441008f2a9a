/*
 * SAX handler that reads a ticket request body: a ticketinfo root holding timeout, visits and
 * privilege elements, in either the DAV: namespace or the second namespace supplied by Namespace.
 * The state moves from S_BEGIN to S_TICKET_INFO, then into one child state per recognised element,
 * and returns on that element's end tag. characters() parses text only in the timeout and visits
 * states. Unknown elements are skipped with their subtree by counting nested start tags of the
 * same qualified name. Callers construct the handler, call parse(), then read the getters, which
 * keep defaults for anything absent.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XmlParserFactory;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the XML for a Ticket request.
 *
 * <p>
 *   Instances of this class are not thread safe.
 * </p>
 *
 *
 */
public class TicketDocHandler extends DefaultHandler {

	// These are the constants used for the request parsing
	private static final int S_BEGIN = 1;
    private static final int S_TICKET_INFO = 2;
    private static final int S_TICKET_DURATION = 3;
    private static final int S_TICKET_VISITS = 4;
    private static final int S_TICKET_PERMS = 5;
    private static final int S_END = 6;

    /**
     * Visits text meaning no limit; it is matched without regard to case and stored as -1.
     */
    private static final String INFINITY = "infinity";


    /**
     * Keep track of how many 'skip' level element tags we've seen.
     * For example, if the element foobar is of a totally unknown type,
     * then increment this count. if we see a start tag with the same name
     * again, increment this value.
     */
    private int m_iSkipCount;

    /**
     * The name of the element tag we're skipping.
     */
    private String m_skipElement;

    /**
     * Current parse state, one of the S_ constants.
     */
    private int m_state = S_BEGIN;
    
    private Locator m_locator;

    private String m_id;
    /**
     * Holds the result of WebdavUtil.parseTimeoutHeader and defaults to DEFAULT_TICKET_DURATION,
     * which is 86400.
     */
    private int m_duration;
    /**
     * Visit limit, where -1 (the default) means unlimited.
     */
    private int m_visits;

    private boolean m_read;
    private boolean m_write;
    
    private InputStream m_in;
    private Context m_context;

    /**
     * Default duration will be 24 hours.
     */
    private static final int DEFAULT_TICKET_DURATION = 24*60*60;

    /**
     * Defaults are no read or write privilege, unlimited visits and an 86400-second duration; a
     * body that omits an element leaves its default in place.
     */
    public TicketDocHandler(InputStream p_in, Context p_context) {
        m_in = p_in;
        m_context = p_context;

        m_iSkipCount = 0;
        m_skipElement = null;

        m_read = false;
        m_write = false;
        m_visits = -1;
        m_duration = DEFAULT_TICKET_DURATION;
    }

    /**
     * An I/O failure becomes StorageServerIOException with the request context; a
     * SAXParseException from the callbacks propagates unchanged.
     */
    public void parse() throws StorageServerException, SAXException {
        XMLReader l_parser = com.bridelin.util.XmlParserFactory.getSAXParser();
        l_parser.setContentHandler(this);
        l_parser.setErrorHandler(this);
        try {
            l_parser.parse(new InputSource(m_in));
        } catch (IOException l_ioe) {
            throw new StorageServerIOException("TicketDocHandler:74", l_ioe, m_context);
        }
    }

    public int getDuration() {
        return m_duration;
    }

    public int getVisits() {
        return m_visits;
    }

    public boolean getRead() {
        return m_read;
    }

    public boolean getWrite() {
        return m_write;
    }

    public String getID() {
        return m_id;
    }

    /**
     * Rejects a root other than ticketinfo, any child inside timeout or visits, and any element
     * after ticketinfo closes; children it does not recognise elsewhere are skipped.
     */
    public void startElement(String p_namespaceName, String p_localName, String p_qName, Attributes p_atts) throws SAXException {
        if (m_iSkipCount > 0) {
            // Skip counting here uses the qualified name: a skipped D:x nested inside another D:x
            // raises the count to 2, but a nested x with a different prefix does not.
            if (p_qName.equals(m_skipElement)) {
                m_iSkipCount++;
            }
            return;
        }

        // Check our namespaces
        boolean l_bCorrectNamespace = p_namespaceName.equals(Namespace.findBridelinNamespace().getName()) ||
									  p_namespaceName.equals(Namespace.findDavNamespace().getName());

        // Set for unknown names or foreign namespaces and applied after the switch, so that the
        // skip starts at this element.
        boolean l_bSetIgnore = false;
        
        switch (m_state) {
        
        case S_BEGIN:
        	if(l_bCorrectNamespace){
        		if(p_localName.equals("ticketinfo")){
        			m_state = S_TICKET_INFO;
        			break;
        		}
        	}
        	// Reached only when the root is not ticketinfo in an accepted namespace, because the
        	// break above leaves the switch otherwise.
        	throw new SAXParseException("Ticket request must begin with element ticketinfo", m_locator);

        // A repeated timeout or visits element re-enters its state, and its text overwrites the
        // earlier value.
        case S_TICKET_INFO:
        	if (l_bCorrectNamespace) {
            	if (p_localName.equals("timeout")) {
            		m_state = S_TICKET_DURATION;
            	} else if (p_localName.equals("visits")) {
                    m_state = S_TICKET_VISITS;
            	} else if (p_localName.equals("privilege")) {
            		m_state = S_TICKET_PERMS;
                } else {
                	l_bSetIgnore = true;
                }
            } else {
            	l_bSetIgnore = true;
            }
        	break;
            
        case S_TICKET_DURATION:
            throw new SAXParseException("Children not allowed for duration tag: " + p_localName, m_locator);

        case S_TICKET_VISITS:
            throw new SAXParseException("Children not allowed for visits tag: " + p_localName, m_locator);
            
        case S_TICKET_PERMS:
        	// Each read or write child only turns its flag on and nothing turns it off, so
        	// duplicate privileges are harmless.
        	if (l_bCorrectNamespace) {
            	if (p_localName.equals("read")) {
            		m_read = true;
                } else if (p_localName.equals("write")) {
                    m_write = true;
                } else {
                	l_bSetIgnore = true;
                }
            } else {
            	l_bSetIgnore = true;
            }
        	break;
        	
        // Content after ticketinfo has closed is an error rather than being skipped.
        case S_END:
        	throw new SAXParseException("Illegal state: " + p_localName, m_locator);
        }

        if (l_bSetIgnore) {
        	m_iSkipCount = 1;
	    	m_skipElement = p_qName;
	    }
    }

    /**
     * On the end tag of timeout, visits or privilege the state returns to S_TICKET_INFO, and it
     * becomes S_END when ticketinfo closes; other end tags leave the state unchanged.
     */
    public void endElement(String p_namespaceName, String p_localName, String p_qName) throws SAXException {
        if (m_iSkipCount == 0) {
            if (p_namespaceName.equals(Namespace.findBridelinNamespace().getName())
                    || p_namespaceName.equals(Namespace.findDavNamespace().getName())) {
                if(p_localName.equals("privilege")){
                    m_state = S_TICKET_INFO;

                }else if(p_localName.equals("visits")){
                    m_state = S_TICKET_INFO;

                }else if(p_localName.equals("timeout")){
                    m_state = S_TICKET_INFO;

                }else if(p_localName.equals("ticketinfo")){
                    m_state = S_END;
                }
            }

        } else if (p_qName.equals(m_skipElement)) {
            // Only end tags with the skipped qualified name count down; skipping stops when the
            // count reaches zero.
            m_iSkipCount--;
            if (m_iSkipCount == 0) {
                m_skipElement = null;
            }
        }
    }

    /**
     * This member ( m_locator ) allows us to do better error reporting.
     */
    public void setDocumentLocator(Locator p_locator) {
        m_locator = p_locator;
    }

    // we don't do any formatting of the XML file
    public void ignorableWhitespace(char[] p_ch, int p_start, int p_length) throws SAXException {}

    /**
     * Text is parsed only in the timeout and visits states; text anywhere else, including inside
     * privilege, is ignored.
     */
    public void characters(char[] cbuf, int start, int len) throws SAXException {
    	String l_duration, l_visits;
    	switch (m_state) {
    	case S_TICKET_DURATION:
    		{
    			l_duration = new String(cbuf, start, len);
    			try {
    				// Any exception from parsing becomes a SAXParseException that quotes the text
    				// and carries the document position.
    				m_duration = WebdavUtil.parseTimeoutHeader(l_duration, 0, Integer.MAX_VALUE);
    			} catch (Exception l_e) {
					throw new SAXParseException(new StringBuffer().append("Could not parse duration: ").append(l_duration).toString(), m_locator);
    			}
    		}
    		break;

    	case S_TICKET_VISITS:
    		{
    			l_visits = new String(cbuf, start, len);
    			if (l_visits.equalsIgnoreCase(INFINITY)) {
    				m_visits = -1;
    			} else {
    				try {
    					// Non-numeric text, including surrounding whitespace, makes
    					// Integer.parseInt throw and aborts parsing. For example, "5" gives 5 and
    					// "Infinity" gives -1.
    					m_visits = Integer.parseInt(l_visits);
					} catch (Exception l_e) {
						throw new SAXParseException(new StringBuffer().append("Could not parse visits: ").append(l_visits).toString(), m_locator);
					}
    			}
    		}
    		break;
    	}
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/TicketDocHandler.java,v 42.1 2004/08/12 23:07:52 devuser3 Exp $");
}
