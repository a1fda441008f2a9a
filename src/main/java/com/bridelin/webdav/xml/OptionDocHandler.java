package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;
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

/**
* The OptionDocHandler handles the xml parsing of a DAV options request
*/
public class OptionDocHandler
extends DefaultHandler
{
    // states in the parse process
    private static final int S_BEGIN = 1;
    private static final int S_OPTIONS = 2;
    /**
     * In S_IGNORE, startElement returns at once and every element is dropped.
     */
    private static final int S_IGNORE = 0;

    private Locator m_locator;

    // where we are in the parsing process
    private int m_parseLocation = S_BEGIN;

    private InputStream m_in;
    private Context m_context;

    // number of elements to skip because of unrecognized elements
    private int m_iSkipCount;

    // the element to end processing a skip count for in parsing
    private String m_skipElement;

    // flags for the pending options request
    private int m_iNestCount;
    /**
     * Each flag is set once its query element is seen anywhere below options and is never cleared.
     */
    private boolean m_bVHistCollSet;
    private boolean m_requestsUserHome;
    private boolean m_requestsWebuiLinks;

    public OptionDocHandler( InputStream p_in, Context p_context )
    {
        m_in = p_in;
        m_context = p_context;
        m_iSkipCount = 0;
        m_skipElement = null;
        m_iNestCount = 0;
        m_bVHistCollSet = false;
        m_requestsUserHome = false;
        m_requestsWebuiLinks = false;
    }

    /**
        * Returns true if a response body needs to be returned to the client, false otherwise.
        *
        * @return boolean.
        */
    public boolean requiresResponseBody() {
        // A body is needed as soon as any one of the three queries appears in the request.
        return isVHistCollSet() || requestsUserHome() || requestsWebuiLinks();
    }

    /**
        * Returns true if the client specified they wanted the version-history-collection-set
        * property, false otherwise.
        *
        * @return boolean
        */
    public boolean isVHistCollSet() {
        return m_bVHistCollSet;
    }

    /**
        * Returns true if the request includes a query to return the user's home directory, false otherwise.
        *
        * @return boolean
        */
    public boolean requestsUserHome() {
        return m_requestsUserHome;
    }

    /**
        * Returns true if the request includes a query to return the user's webuilinks, false otherwise.
        *
        * @return boolean
        */
    public boolean requestsWebuiLinks() {
        return m_requestsWebuiLinks;
    }

    /**
    * parses the options document in the input stream passed in the
    * constructor. Exposes the public methods to allow people to get
    * the required info about the options doc
    */
    public void parse()
    throws StorageServerException, SAXException
    {
        XMLReader l_parser = XmlParserFactory.getSAXParser();

        l_parser.setContentHandler( this );
        l_parser.setErrorHandler( this );

        // the document comes from the client, so external entities are not resolved
        try
        {
            l_parser.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            l_parser.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        }
        catch( SAXException l_se )
        {
            // the parser does not support these features, keep its defaults
        }

        try
        {
            // Read failures become StorageServerIOException; parse errors, including a wrong root
            // element, propagate as SAXException.
            l_parser.parse( new InputSource( m_in ) );
        }
        catch( IOException l_ioe )
        {
            throw new StorageServerIOException( "OptionDocHandler:30", l_ioe, m_context );
        }
    }

    public void ignorableWhitespace( char[] p_ch, int p_start, int p_length )
    throws SAXException
    {
        // no need to do anything with whitespace, the elements
        // we care about don't have whitespace
    }

    public void startElement( String p_namespaceName, String p_localName, String p_qName, Attributes p_atts )
    throws SAXException
    {
        if( m_parseLocation == S_IGNORE )
            return;
        if( m_iSkipCount > 0 )
        {
            // Unlike LockDocHandler, skipping matches on local name only, so a nested element with
            // the same local name in any namespace also raises the count.
            if( p_localName.equals( m_skipElement ) )
                m_iSkipCount++;
            return;
        }

        switch ( m_parseLocation )
        {
            case S_BEGIN:
                // The root must be options in the DAV namespace, otherwise the whole request is
                // rejected.
                if (isDavOptions(p_namespaceName, p_localName)) {
                    m_parseLocation = S_OPTIONS;
                } else {
                    throw new SAXParseException("DAV:options must begin with element DAV:options, not " + p_namespaceName + p_localName, m_locator);
                }
                break;
            // Recognised query elements are not skipped, so their own children are also matched
            // against the same names.
            case S_OPTIONS:
                if (isDavVersionCollSet(p_namespaceName, p_localName)) {
                    m_bVHistCollSet = true;
                } else if (isBridelinUserHomeRequest(p_namespaceName, p_localName)) {
                    m_requestsUserHome = true;
                } else if (isWebuiLinksRequest(p_namespaceName, p_localName)) {
                    m_requestsWebuiLinks = true;
                } else {
                    m_iSkipCount = 1;
                    m_skipElement = p_localName;
                }
                break;
            default:
                throw new SAXParseException("Invalid Element to parser:" + p_localName, m_locator);
        }
    }

    /**
    * endElement - part of the methods inherited from DefaultHandler
    * @param p_namespaceName see startElement
    * @param p_localName see startElement
    * @param p_qName see startElement
    * @exception SAXException the method should throw an exception, simply printing to error does not stop the parsing
    */
    public void endElement( String p_namespaceName, String p_localName, String p_qName )
    throws SAXException
    {
        // End tags only unwind the skip count; closing options does not change m_parseLocation.
        if(m_iSkipCount != 0 && p_localName.equals( m_skipElement )) {
            m_iSkipCount--;
            if( m_iSkipCount == 0 ) {
                m_skipElement = null;
            }
        }
    }

    /**
    * setDocumentLocator - method inherited from DefaultHandler
    * @param p_locator see DefaultHandler
    */
    public void setDocumentLocator( Locator p_locator )
    {
        m_locator = p_locator;
    }

    /**
    * characters - method inherited from DefaultHandler
    * @param cbuf
    * @param start
    * @param len
    */
    public void characters(char[] cbuf, int start, int len)
    {
    }

    /////////////////////////////////////////////////////////
    ////// Private methods.
    /////////////////////////////////////////////////////////

    private boolean isDavOptions(String p_namespaceName, String p_localName) {
        return isDav(p_namespaceName) && p_localName.equals("options");
    }

    private boolean isDavVersionCollSet(String p_namespaceName, String p_localName) {
        return isDav(p_namespaceName) && p_localName.equals("version-history-collection-set");
    }

    private boolean isDav(String p_namespaceName) {
        // A null namespace never matches, so elements without a namespace are skipped.
        return p_namespaceName != null && p_namespaceName.equals("DAV:");
    }

    private boolean isBridelinUserHomeRequest(String p_namespaceName, String p_localName) {
        return isBridelin(p_namespaceName) && p_localName.equals("userhomequery");
    }

    private boolean isBridelin(String p_namespaceName) {
        // The storage-server queries match only on this exact namespace URI.
        return p_namespaceName != null && p_namespaceName.equals("http://www.bridelin.com/namespaces/StorageServer");
    }

    private boolean isWebuiLinksRequest(String p_namespaceName, String p_localName) {
        return isBridelin(p_namespaceName) && p_localName.equals("webuilinksquery");
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/OptionDocHandler.java,v 42.0 2003/12/05 01:58:39 devone Exp $");
}
