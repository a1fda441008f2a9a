/*
 * SAX handler that reads a REPORT request body, picks a report implementation from the first
 * recognised DAV: root element, and hands nested elements and text to a matching body parser.
 * Callers construct it with the request stream and context, call parse(), then fetch getReport()
 * and getParser(). Parsing moves from S_BEGIN to S_REPORT_TAG to S_END. An element that is not
 * understood where it appears is skipped with its whole subtree by counting nested start tags of
 * the same local name. All report generators except the property-set one receive this handler when
 * they are constructed.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.ReportNotSupportedException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.XmlParserFactory;
import com.bridelin.webdav.xml.report.AclPrincipalPropsReportImpl;
import com.bridelin.webdav.xml.report.AllpropElementParserImpl;
import com.bridelin.webdav.xml.report.ExpandPropertyParserImpl;
import com.bridelin.webdav.xml.report.ExpandPropertyReportImpl;
import com.bridelin.webdav.xml.report.Parser;
import com.bridelin.webdav.xml.report.PrincipalMatchParserImpl;
import com.bridelin.webdav.xml.report.PrincipalMatchReportImpl;
import com.bridelin.webdav.xml.report.PrincipalPropertySearchParserImpl;
import com.bridelin.webdav.xml.report.PrincipalPropertySearchReportImpl;
import com.bridelin.webdav.xml.report.PrincipalSearchPropertySetReportImpl;
import com.bridelin.webdav.xml.report.Report;
import com.bridelin.webdav.xml.report.SinglePropElementParserImpl;
import com.bridelin.webdav.xml.report.VTreeReportImpl;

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
 * A SAX Parser handler to handle REPORT requests.
 *
 * <p>
 *   This class is a model for all other request parsing classes.
 * </p>
 *
 */
public class ReportDocHandler extends DefaultHandler {

    //These are the constants used for entering the report request
    private static final int UNKNOWN = 0;
    /**
     * Report kinds returned by getReport(boolean, String); UNKNOWN (0) means the element is not a
     * supported report root.
     */
    private static final int V_TREE = 1;
    private static final int ACL_PRINCIPAL_PROPS_SET = 2;
    private static final int PRINCIPAL_MATCH = 3;
    private static final int PSP_SET = 4;
    private static final int PROP_SEARCH = 5;
    private static final int EXPAND_PROP = 6;

    // These are the constants used for the request parsing
    private static final int S_IGNORE = 0;
    /**
     * S_BEGIN waits for the report root, S_REPORT_TAG forwards the root's children to the report
     * parser, and S_END skips everything after the root closes.
     */
    private static final int S_BEGIN = 1;
    private static final int S_REPORT_TAG = 2;
    private static final int S_END = 3;

    /** retain some "historical" names to maintain compatibility with prior clients */
    private static final boolean SUPPORT_LEGACY_NAME_FOR_CLIENT = true;

    /**
     * Current parse position, one of the S_ constants; it starts at S_BEGIN and only moves
     * forward.
     */
    private int m_parseLocation;
    private InputStream m_in;
    private Context m_context;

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
     * Only stores the stream and context; nothing is read until parse() is called.
     */
    public ReportDocHandler(InputStream p_in, Context p_context) {
        m_parseLocation = S_BEGIN;
        m_in = p_in;
        m_context = p_context;
        m_iSkipCount = 0;
        m_skipElement = null;
    }

    /**
     * This object is both the content handler and the error handler. An I/O failure is rethrown as
     * StorageServerIOException carrying the request context, and a SAXException raised by the
     * callbacks propagates unchanged.
     */
    public void parse() throws StorageServerException, SAXException {
        XMLReader l_parser = XmlParserFactory.getSAXParser();

        l_parser.setContentHandler(this);
        l_parser.setErrorHandler(this);

        try {
            l_parser.parse(new InputSource(m_in));
        } catch (IOException l_ioe) {
            throw new StorageServerIOException("ReportDocHandler:30", l_ioe, m_context);
        }
    }

    /**
     * If the document's root was not a recognised report, the root was skipped and no generator
     * was ever set, so this throws ReportNotSupportedException; it also throws if parse() was not
     * run.
     */
    public Report getReport() throws ReportNotSupportedException {
        if (m_ReportGenerator == null) {
            throw new ReportNotSupportedException(m_context);
        }
        return m_ReportGenerator;
    }


    /**
     * May return null: no parser exists before a report root is seen, and none is created for
     * principal-search-property-set.
     */
    public Parser getParser() {
        return m_ReportParser;
    }

    // we don't do any formatting of the XML file
    public void ignorableWhitespace(char[] p_ch, int p_start, int p_length) throws SAXException {}

    /**
     * Two early exits come before the dispatch on parse position: an ignored document, and a start
     * tag inside a skipped subtree.
     */
    public void startElement(String p_namespaceName, String p_localName, String p_qName, Attributes p_atts) throws SAXException {
        int l_iElement = 0;
        if (m_parseLocation == S_IGNORE) {
            return;
        }

        // Inside a skipped subtree, only tags with the skipped local name are counted so that
        // endElement knows when the outermost one closes. For example, skipping <a><a/></a> takes
        // the count 1, then 2, then back to 1 and 0.
        if (m_iSkipCount > 0) {
            if (p_localName.equals(m_skipElement)) {
                m_iSkipCount++;
            }
            return;
        }

        boolean l_bDavNamespace;

        
        // Only the exact namespace URI DAV: counts; a null or empty namespace, as for elements
        // with no namespace, is treated as non-DAV.
        if ( (p_namespaceName!=null) && ( ! p_namespaceName.equals("") ) 
							&& (p_namespaceName.equals( "DAV:" )) ) {
            l_bDavNamespace = true;
        } else {
            l_bDavNamespace = false;
        }
        
        // The element is classified once, and that result drives both the choice of root here and
        // the S_END check in endElement.
        l_iElement = getReport(l_bDavNamespace, p_localName);

        // First, are we at the right location?
        switch (m_parseLocation) {
        case S_BEGIN:
        	// An unrecognised root is skipped with its entire subtree and the position stays
        	// S_BEGIN. No generator is set, so getReport() throws later.
        	if (l_iElement == UNKNOWN) {
                m_iSkipCount = 1;
                m_skipElement = p_localName;
                return;
            }

           // Each report kind pairs a parser for the request body with a generator for the
           // response; the parser and generator are always replaced together.
           if (l_bDavNamespace) {
                switch (l_iElement) {
                case V_TREE:
                    m_ReportParser = new AllpropElementParserImpl();
                    m_ReportGenerator = new VTreeReportImpl(this);
                    break;
               case ACL_PRINCIPAL_PROPS_SET:
					m_ReportParser = new SinglePropElementParserImpl();
            		m_ReportGenerator = new AclPrincipalPropsReportImpl(this);
            		break;
            	case PRINCIPAL_MATCH:
            		m_ReportParser = new PrincipalMatchParserImpl(m_locator);
                    m_ReportGenerator = new PrincipalMatchReportImpl(this);
                	break;
               // This report takes no body, so it has no parser: every child will be skipped in
               // S_REPORT_TAG, and characters() forwards nothing.
               case PSP_SET:
                    m_ReportParser = null;
                    m_ReportGenerator = new PrincipalSearchPropertySetReportImpl();
                    break;
                case PROP_SEARCH:
                	m_ReportParser = new PrincipalPropertySearchParserImpl(m_locator);
                    m_ReportGenerator = new PrincipalPropertySearchReportImpl(this);
                    break;
                case EXPAND_PROP:
                    m_ReportParser = new ExpandPropertyParserImpl(m_locator);
                    m_ReportGenerator = new ExpandPropertyReportImpl(this);
                    break;
                }
            }
            // Aborts parsing with the document position if a recognised kind produced no
            // generator.
            if (m_ReportGenerator == null) {
                throw new SAXParseException("REPORT not implemented: " + p_localName, m_locator);
            }
            // From here on, child elements go to the report parser.
            m_parseLocation = S_REPORT_TAG;
            break;

        case S_REPORT_TAG:
            // A child is skipped with its subtree when there is no parser or when the parser's
            // startElement returns false to reject it.
            if (m_ReportParser==null || (!m_ReportParser.startElement(p_namespaceName, p_localName, p_atts, l_bDavNamespace))) {
                m_iSkipCount =1;
                m_skipElement = p_localName;
                return;
            }
            break;  // we're ok we're doing the right thing.

        // Any element after the report root has closed is skipped.
        case S_END:
            m_iSkipCount =1;
            m_skipElement = p_localName;
            return;
        default:
            throw new SAXParseException("Invalid Element to parser:" + p_localName, m_locator);

        }
    }

    /**
     * Ends a skipped subtree, or at S_REPORT_TAG forwards the end tag to the report parser before
     * checking whether the report root has closed.
     */
    public void endElement(String p_namespaceName, String p_localName, String p_qName) throws SAXException {
    	boolean l_bDavNamespace;

        if ((p_namespaceName != null) && ( ! p_namespaceName.equals("")) && (p_namespaceName.equals( "DAV:"))) {
            l_bDavNamespace = true;
        } else {
            l_bDavNamespace = false;
        }

        int l_iElement = getReport( l_bDavNamespace, p_localName );
        if (m_iSkipCount == 0) {

            switch (m_parseLocation) {
                case S_REPORT_TAG:
                    if (m_ReportParser!=null) {
                        m_ReportParser.endElement(p_namespaceName, p_localName, l_bDavNamespace);
                    }
                    // Any closing DAV: element whose name is a report kind moves the position to
                    // S_END, after the parser has already seen that end tag.
                    if (l_bDavNamespace && (l_iElement != UNKNOWN)) {
                        m_parseLocation = S_END;
                    }
                    break;
            }
        } else {
            // Only end tags with the skipped local name count down; the skip ends and the name is
            // cleared when the count reaches zero.
            if (p_localName.equals(m_skipElement)) {
                m_iSkipCount--;
                if (m_iSkipCount == 0) {
                    m_skipElement = null;
                }
            }
        }
    }

    /**
     * This member ( m_locator ) allows us to do better error reporting.
     */
    public void setDocumentLocator( Locator p_locator ) {
        m_locator = p_locator;
    }

    /**
     * Forwards text to the report parser whenever one exists, without checking the skip count or
     * the parse position.
     */
    public void characters( char[] cbuf, int start, int len  ) throws SAXParseException {
        if( m_ReportParser != null ) {
            m_ReportParser.characters( cbuf, start, len );
        }
    }

    /**
     * Maps a local name to a report kind. Only DAV: names match, so any other namespace yields
     * UNKNOWN. While the legacy flag is true, three names map to ACL_PRINCIPAL_PROPS_SET.
     */
    private int getReport(boolean p_isDav, String p_localName) {
        if (p_isDav) {
            if (p_localName.equals("version-tree"))
                return V_TREE;
            if (p_localName.equals("acl-principal-props-set"))
                return ACL_PRINCIPAL_PROPS_SET;
            if (SUPPORT_LEGACY_NAME_FOR_CLIENT && p_localName.equals("acl-principal-props"))
                return ACL_PRINCIPAL_PROPS_SET;
            if (SUPPORT_LEGACY_NAME_FOR_CLIENT && p_localName.equals("acl-principal-prop-set"))
                return ACL_PRINCIPAL_PROPS_SET;
            if (p_localName.equals("principal-match"))
                return PRINCIPAL_MATCH;
            if (p_localName.equals("principal-search-property-set"))
                return PSP_SET;
            if (p_localName.equals("principal-property-search"))
                return PROP_SEARCH;
            if (p_localName.equals("expand-property"))
                return EXPAND_PROP;
        }
        return UNKNOWN;
    }

    /**
     * Both are set together in startElement when the report root is seen, and both stay null until
     * then.
     */
    private Parser m_ReportParser=null;
    private Report m_ReportGenerator=null;
    /**
     * Supplied by the SAX parser before the first callback. It is passed to some report parsers
     * and to every SAXParseException thrown here so errors carry a position.
     */
    private Locator m_locator;

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/ReportDocHandler.java,v 42.4 2004/10/13 14:55:56 devuser1 Exp $");
}
