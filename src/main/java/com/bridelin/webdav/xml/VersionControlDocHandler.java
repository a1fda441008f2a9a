package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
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

/** Parses the body of a version-control request.
 * The body must begin with a DAV:version-control element; a Bridelin
 * unversion child element marks the object to be made unversioned.
 * Unknown child elements are skipped.
 */
public class VersionControlDocHandler extends DefaultHandler {

    /** Track our state */
    private int        m_state = S_BEGIN;
    /** Begin state */
    private static final int S_BEGIN          = 1;
    /** Inside the version-control element */
    private static final int S_VERSION_ACTION = 2;
    /** Inside the unversion element */
    private static final int S_UN_VERSION     = 3;
    /** End state */
    private static final int S_END            = 4;

    /**
     * Depth of nested elements with the same qualified name as m_skipElement while skipping; zero
     * means not skipping. For example, <x:a><x:a/></x:a> takes it 1, 2, 1, 0.
     */
    private int        m_iSkipCount;
    private String     m_skipElement;

    /**
     * Passed to every SAXParseException so errors report their position; it stays null if the
     * parser never supplies a locator.
     */
    private Locator      m_locator;


    private Context      m_context;

    /** Make the object unversioned */
    private boolean      m_makeUnversioned;

    /** Input Stream */
    private InputStream m_in;

    /**
     * VersionControlDocHandler Constructor
     * @param p_in Inputstream containing the XML payload
     * @param p_context Context
     * @see Context
     */
    public VersionControlDocHandler(InputStream p_in, Context p_context) {
        m_in               = p_in;
        m_makeUnversioned  = false;
        m_context          = p_context;
        m_iSkipCount       = 0;
        m_skipElement      = null;
    }

    /** Should we make the object unversioned
     * @return boolean true is object is to be made unversioned, false otherwise
     */
    public boolean getMakeUnversioned() {
        // Only meaningful after parse() has returned without throwing.
        return m_makeUnversioned;
    }

    /** Parse the version-control document
     */
    public void parse() throws StorageServerException, SAXException {
        XMLReader l_parser = XmlParserFactory.getSAXParser();
        //Set the handlers
        l_parser.setContentHandler(this);
        // DefaultHandler ignores warnings and recoverable errors and throws on fatal errors, so
        // only fatal errors stop the parse.
        l_parser.setErrorHandler(this);
        try {
            l_parser.parse(new InputSource(m_in));
        } catch (IOException l_ioe){
            // IO failures on the stream are rethrown as storage errors carrying the context, while
            // SAX errors propagate unchanged.
            throw new StorageServerIOException("VersionControlDocHandler:74", l_ioe, m_context);
        }
    }


    public void startElement(String p_namespaceName, String p_localName, String p_qName,
    Attributes p_atts) throws SAXException {
        boolean l_isDavNamespace    = false;
        boolean l_isBridelinNamespace = false;

        // While skipping, only a nested element with the same qualified name changes the count;
        // everything else inside is dropped without reaching the state machine.
        if (m_iSkipCount > 0) {
            if (p_qName.equals(m_skipElement)) {
                m_iSkipCount++;
            }
            return;
        }

        // Matching uses the namespace URI, so any prefix bound to it is accepted.
        l_isDavNamespace    = p_namespaceName.equals("DAV:");
        l_isBridelinNamespace = p_namespaceName.equals(Namespace.findBridelinNamespace().getName());

        boolean l_bSetIgnore = false;
        switch (m_state) {
            case S_BEGIN:
                // The root element must be DAV:version-control; any other root fails the parse at
                // once.
                if (l_isDavNamespace && p_localName.equals("version-control")) {
                    m_state = S_VERSION_ACTION;
                } else {
                    throw new SAXParseException("Version Control body must begin with element version-control ", m_locator);
                }
                break;

            case S_VERSION_ACTION:
                // Get this because currently this is all we support.
                if (l_isBridelinNamespace) {
                    // Once set, m_makeUnversioned is never reset, so a later sibling cannot undo
                    // it.
                    if (p_localName.equals("unversion")) {
                        m_state = S_UN_VERSION;
                        m_makeUnversioned = true;
                    } else {
                        // Skip unknown element.
                        l_bSetIgnore = true;
                    }
                } else {
                    // Skip unknown namespaces now for forwards compatibility.
                    l_bSetIgnore = true;
                }
                break;

            case S_UN_VERSION:
                // unversion must be empty; any child element fails the parse.
                throw new SAXParseException("Children not allowed for unversion tag: "+p_localName, m_locator);
            case S_END:
                throw new SAXParseException("Illegal state: " + p_localName, m_locator);
        }

        // Skipping unknown ones for forwards compatibility.
        if (l_bSetIgnore) {
            // Counting starts at 1 for the skipped element itself, so its matching end tag brings
            // the count back to zero.
            m_iSkipCount = 1;
            m_skipElement = p_qName;
        }
    }

    public void endElement(String p_namespaceName, String p_localName, String p_qName)
    throws SAXException {
        if (m_iSkipCount == 0) {
            if (p_namespaceName.equals(Namespace.findBridelinNamespace().getName())) {
                // Get this because currently this is all we support.
                if (p_localName.equals("unversion")) {
                    // Returning to S_VERSION_ACTION lets further sibling elements be parsed or
                    // skipped.
                    m_state = S_VERSION_ACTION;
                }
            } else if (p_namespaceName.equals("DAV:")) {
                if (p_localName.equals("version-control")) {
                    m_state = S_END;
                }
            }

        } else {
            if (p_qName.equals(m_skipElement)) {
                m_iSkipCount--;
                if (m_iSkipCount == 0) {
                    m_skipElement = null;
                }
            }
        }
    }

    /**
     * Method called by main parser with the document locator. The Location will
     * be passed to parse exceptions.
     */
    public void setDocumentLocator(Locator p_locator) {
        m_locator = p_locator;
    }

    /**
     * Ignorable whitespace is discarded.
     */
    public void ignorableWhitespace(char[] p_ch, int p_start, int p_length) throws SAXException {
        // ignore this.
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/VersionControlDocHandler.java,v 42.0 2003/12/05 01:58:39 jdoe Exp $");
}
