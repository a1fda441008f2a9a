package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.XmlParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.xml.sax.Locator;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Main SAX parser that parses the starting PROPFIND tag of the document.
 */
public class PropfindDocHandler extends DefaultHandler
{
    // Constants
    private static final int S_BEGIN     = 1;
    private static final int S_PROPFIND  = 2;
    private static final int S_ALLPROP   = 3;
    private static final int S_PROPNAME  = 4;
    private static final int S_PROP      = 5;

    private static final int S_IGNORE = 0; // Skip elements we don't know about

    // Members
    private Locator  m_locator;
    private String   m_propFindType = "ALLPROP";
    private Vector   m_propList = null;
    private int      m_parseLocation = S_BEGIN;
    private InputStream m_in;
    private Context m_context;

    /**
     * We skip all unknown xml elements for future compatibility. So we keep the skip element name
     * and a skip count which indicates how any children has been skipped.
     */
    private int      m_iSkipCount;
    private String   m_skipElement;

    // Number of nested <prop> elements inside <prop>
    private int      m_iNestCount;

    // Constructor
    public PropfindDocHandler( InputStream p_in, Context p_context )
    {
        m_in = p_in;
        m_context = p_context;

        // Init parsing vars
        m_iSkipCount = 0;
        m_skipElement = null;

        m_iNestCount = 0;
    }

    public void parse() throws StorageServerException, org.xml.sax.SAXException
    {

        XMLReader l_parser = XmlParserFactory.getSAXParser();
        l_parser.setContentHandler( this );
        l_parser.setErrorHandler( this );

        try
        {
            l_parser.parse( new org.xml.sax.InputSource( m_in ) );
        }
        catch( IOException l_ioe )
        {
            throw new StorageServerIOException( "PropfindDocHandler:30", l_ioe, m_context );
        }
    }

    // Getters
    public String getPropfindType() { return m_propFindType; }
    public Vector getPropList() { return m_propList; }


    // Utility functions

    public void ignorableWhitespace( char[] p_ch, int p_start, int p_length ) throws org.xml.sax.SAXException { }

    // Error handling methods
    public void error( org.xml.sax.SAXParseException p_spe ) throws org.xml.sax.SAXException
    {
        String p_msg = p_spe.getMessage();

        // Ignore namespace problems so we can implement 'future compatibility'
        if( p_msg != null && p_msg.indexOf( "The namespace name for prefix" ) != -1 )
        {
            if( p_msg.indexOf( "is empty" ) != -1 )
            {
                throw p_spe;
            }

        }
        // IMPORTANT not to throw exception on anything other than 'empty'
    }

    // Handle the parsing callbacks.
    public void startElement( java.lang.String p_namespaceName, java.lang.String p_localName, java.lang.String raw, org.xml.sax.Attributes p_atts ) throws org.xml.sax.SAXException
    {

        // If you get a previous error, ignore remaining input and always return
        if( m_parseLocation == S_IGNORE )
        {
            return;

        }// If we are in skip element, keep track of the skip elements
        else if( m_iSkipCount > 0 )
        {
            // Keep track of any elements with the same skipped name
            if( p_localName.equals( m_skipElement ) )
            {
                ++m_iSkipCount;
            }

            // Just return if you are skipping
            return;
        }
        else
        {
            boolean l_bDavNamespace = false;
            if( p_namespaceName != null )
            {
                if( !p_namespaceName.equals( "" ) && p_namespaceName.equals( "DAV:" ) )
                    l_bDavNamespace = true;
            }

            int l_iElement = UNKNOWN;

            if( p_localName.equals( "propfind" ) )
            {
                l_iElement = PROPFIND;
            }
            else if( p_localName.equals( "allprop" ) )
            {
                l_iElement = ALLPROP;
            }
            else if( p_localName.equals( "propname" ) )
            {
                l_iElement = PROPNAME;
            }
            else if( p_localName.equals( "prop" ) )
            {
                l_iElement = PROP;
            }

            switch( m_parseLocation )
            {
                case S_BEGIN:
                    if( l_iElement != PROPFIND )
                    {
                        // If this is not propfind, skip this element, but leave
                        // it in state BEGIN so we stay out of PROPFIND in the future
                        m_iSkipCount = 1;
                        m_skipElement = p_localName;
                    }
                    else
                    {
                        // We must find D: propfind first so it can MUST exist
                        if( l_bDavNamespace && l_iElement == PROPFIND )
                        {
                            m_parseLocation = S_PROPFIND;
                        }
                        else
                        {
                            throw new org.xml.sax.SAXParseException( "DAV:Propfind must begin with element propfind " + p_localName, m_locator );
                        }
                    }
                    break;

                case S_PROPFIND:
                    // If this is a different namespace from the propfind (DAV:), we ignore it.
                    if( !p_namespaceName.equals( "DAV:" ) )
                    {
                        ++m_iSkipCount;
                        m_skipElement = p_localName;
                    }
                    else
                    {
                        // Found DAV:
                        switch( l_iElement )
                        {
                            case ALLPROP:
                                if( !l_bDavNamespace )
                                    throw new org.xml.sax.SAXParseException( "allprop -- must specify DAV: ", m_locator );

                                m_parseLocation = S_ALLPROP;
                                m_propFindType = "ALLPROP";
                                break;

                            case PROPNAME:
                                if( !l_bDavNamespace )
                                    throw new org.xml.sax.SAXParseException( "propname -- must specify DAV: ", m_locator );

                                m_parseLocation = S_PROPNAME;
                                m_propFindType = "PROPNAME";
                                break;

                            case PROP:
                                if( !l_bDavNamespace )
                                    throw new org.xml.sax.SAXParseException( "prop -- must specify DAV: ", m_locator );

                                m_parseLocation = S_PROP;
                                m_propFindType = "PROP";
                                break;

                            // Skip unknown elements instead of throwing an exception
                            case PROPFIND:
                            case UNKNOWN:
                                m_iSkipCount = 1;
                                m_skipElement = p_localName;
                                break;

                            default:
                                throw new org.xml.sax.SAXParseException( "Propfind must begin with element propfind", m_locator );
                        }
                    }

                    break;

                case S_ALLPROP:
                case S_PROPNAME:
                case S_PROP:

                    // If we have a nested <prop> inside <prop>, just increment the nested count
                    if( l_iElement == PROP )
                    {
                        m_iNestCount++;
                    }

                    if( m_propList == null )
                    {
                        m_propList = new Vector();

                    }

                    try
                    {
                        // Store the property by its namespace, not by its declared prefix
                        Namespace l_ns = Namespace.find( p_namespaceName );
                        if( l_ns == null )
                            l_ns = Namespace.getTemporaryNamespace( p_namespaceName );
                        PropertyID l_prop = new PropertyID( l_ns, Xml.unescapeStringForXmlElementName( p_localName ) );
                        m_propList.addElement( l_prop );
                    }
                    catch( com.bridelin.common.InternalException l_ie )
                    {
                        throw new org.xml.sax.SAXParseException( "PropfindDocHandler:239", m_locator );
                    }

                    break;

                default:
                    throw new org.xml.sax.SAXParseException( "Invalid Element to parser:" + p_localName, m_locator );

            }
        }
    }

    public void endElement( java.lang.String p_namespaceName, java.lang.String p_localName, java.lang.String raw ) throws org.xml.sax.SAXException
    {
        if( m_iSkipCount == 0 )
        {
            switch( m_parseLocation )
            {
                case S_ALLPROP:
                case S_PROPNAME:
                    m_parseLocation = S_IGNORE;
                    break;

                case S_PROP:
                    // If this is the same name as the prop -- and we have no open nested prop
                    if( p_localName.equals( "prop" ) )
                    {
                        if( m_iNestCount == 0 )
                        {
                            m_parseLocation = S_IGNORE;
                        }
                        else
                        {
                            m_iNestCount--;
                        }
                    }

                    break;

                default:
                    break;
            }
        }
        else
        {
            // Decrease skipCount if this is an end of the skipElement
            if( p_localName.equals( m_skipElement ) )
            {
                --m_iSkipCount;
                if( m_iSkipCount == 0 )
                {
                    m_skipElement = null;
                }
            }
        }

}

    // Set the locator so we can generate correct SAX exception handling
    public void setDocumentLocator( Locator p_locator )
    { m_locator = p_locator; }

    public void characters( char[] cbuf, int start, int len )
    {
    }



    // Element kinds
    private static final int PROPFIND = 1;
    private static final int ALLPROP = 2;
    private static final int PROPNAME = 3;
    private static final int PROP = 4;
    private static final int UNKNOWN = 5;

 private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/PropfindDocHandler.java,v 42.2 2004/07/12 21:41:46 asmith Exp $");

}
