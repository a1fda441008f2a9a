package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;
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
* LockDocHandler - The LockDocHandler is the xml parser to parse messages send to us by DAV
* clients. It expects the root element of the XML document to be a lockinfo element.
* It processes the following sub elements :
* <ul>
* <li> locktype - must be write
* <li> lockscope - must be exclusive or shared
* <li> owner	
* </ul>
* Other elements and their sub elements are ignored
*/
public class LockDocHandler
	extends DefaultHandler
	{
	// states in the parse process
	private static final int S_BEGIN = 1;
	private static final int S_LOCKINFO = 2;
	private static final int S_LOCKTYPE = 3;
	private static final int S_LOCKSCOPE = 4;
	private static final int S_OWNER = 5;
	/**
	 * S_END is reached when DAV:lockinfo closes; any start element after that falls to the default
	 * case and throws.
	 */
	private static final int S_END = 6;

	// number of elements to skip because of unrecognized elements
	private int m_iSkipCount;

	// the element to end processing a skip count for in parsing
	private String m_skipElement;

	private Locator m_locator;

	private Context m_context;
	
	/**
	 * Both stay "ERROR" unless a DAV:write, DAV:shared or DAV:exclusive element is seen, so
	 * callers must test for that value.
	 */
	private String m_lockType = "ERROR";
	private String m_lockScope = "ERROR";

	// where we are in the parsing process
	private int m_parseLocation = S_BEGIN;

	/**
	* LockDocHandler instance using the inputstream
	*/
	public LockDocHandler( InputStream p_in, Context p_context )
		{
		m_in = p_in;
		m_context = p_context;
		m_iSkipCount = 0;
		m_skipElement = null;
		}

	/**
	* Uses the parser set in XmlParserFactory
	* to parse the xml document. Exposes the public
	* methods to allow people to get the required info
	* about the Lock Document
	*/
	public void parse( ) throws StorageServerException, SAXException
		{
		// The handler is also the error handler; DefaultHandler ignores recoverable errors, while
		// fatal errors and the SAXParseExceptions thrown below end the parse.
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
			// Read failures are wrapped as StorageServerIOException; SAXExceptions, including the
			// ones raised in startElement, reach the caller unchanged.
			l_parser.parse( new InputSource( m_in ) );
			}
		catch( IOException l_ioe )
			{
			throw new StorageServerIOException( "LockDocHandler:30", l_ioe, m_context );
			}
		}

	public String getLockType( )
		{
		return m_lockType;
		}

	public String getLockScope( )
		{
		return m_lockScope;
		}

	public String getOwner( )
		{
		return m_owner.toString();
		}

	/**
	* ignorableWhitespace - implementation of inherited abstract
	* @param p_ch 
	* @param p_start
	* @param p_length
	* @exception SAXException
	*/
	public void ignorableWhitespace( char[] p_ch, int p_start, int p_length )
		throws SAXException
		{
		// no need to do anything with whitespace, the elements
		// we care about don't have whitespace
		}

	/**
	* startElement - implementation of inherited abstract
	* @param p_namespaceName 
	* @param p_localName
	* @param p_qName
	* @param p_atts
	* @exception SAXException
	*/
	public void startElement( String p_namespaceName, String p_localName, String p_qName, Attributes p_atts )
		throws SAXException
		{
		// While skipping, only nested starts with the same qualified name as the skipped element
		// raise the count, so the matching end tag brings it back to zero; other names inside are
		// dropped.
		if( m_iSkipCount > 0 )
			{
			if( p_qName.equals( m_skipElement ) )
				{
				m_iSkipCount++;
				}
			return;
			}

		boolean l_bDavNamespace = p_namespaceName.equals( "DAV:" );
		boolean l_bSetIgnore = false;
		switch ( m_parseLocation )
			{
			case S_BEGIN:
				if ( l_bDavNamespace && p_localName.equals("lockinfo"))
					m_parseLocation = S_LOCKINFO;
				else
					throw new SAXParseException("Lockinfo must begin with element DAV:lockinfo " + p_localName, m_locator);
				break;
			// Unknown or non-DAV children of lockinfo are skipped together with everything inside
			// them.
			case S_LOCKINFO:
				if ( l_bDavNamespace ) {
					if ( p_localName.equals("locktype"))
						m_parseLocation = S_LOCKTYPE;
					else if ( p_localName.equals("lockscope"))
						m_parseLocation = S_LOCKSCOPE;
					else if ( p_localName.equals("owner"))
						m_parseLocation = S_OWNER;
					else
						l_bSetIgnore = true;
				} else {
					l_bSetIgnore = true;
				}
				break;
			// Anything but DAV:write is skipped and leaves m_lockType unchanged.
			case S_LOCKTYPE:
				if ( l_bDavNamespace && p_localName.equals("write"))
					m_lockType = "WRITE";
				else
					l_bSetIgnore = true;
				break;
			// If both DAV:shared and DAV:exclusive appear, the later one wins.
			case S_LOCKSCOPE:
				if ( l_bDavNamespace ) {
					if ( p_localName.equals("shared"))
						m_lockScope = "SHARED";
					else if ( p_localName.equals("exclusive"))
						m_lockScope = "EXCLUSIVE";
					else
						l_bSetIgnore = true;
				} else {
					l_bSetIgnore = true;
				}
				break;
			// Inside owner, start tags are copied back as text under their qualified name without
			// attributes, and nothing is skipped.
			case S_OWNER:
				{
				m_owner.append("<"+p_qName+">");
				break;
				}
			default:
				throw new SAXParseException("Lockinfo: internal error, illegal state  " + p_localName, m_locator );
			}
		// Skipping starts here, so the element that triggered it counts as the first level.
		if ( l_bSetIgnore) {
			m_iSkipCount = 1;
			m_skipElement = p_qName;
		}
		}

	/**
	* endElement - implementation of inherited abstract
	* @param p_namespaceName
	* @param p_localName
	* @param p_qName
	* @exception SAXException
	*/
	public void endElement( String p_namespaceName, String p_localName, String p_qName )
		throws SAXException
		{
		// An end tag for DAV:owner, DAV:lockscope or DAV:locktype returns to S_LOCKINFO whatever
		// the current state.
		if( m_iSkipCount == 0 )
			{
			if( p_namespaceName.equals( "DAV:" ) )
				{
				if( p_localName.equals( "owner" ))
					m_parseLocation = S_LOCKINFO;
				else if( p_localName.equals( "lockscope" ))
					m_parseLocation = S_LOCKINFO;
				else if( p_localName.equals( "locktype" ))
					m_parseLocation = S_LOCKINFO;
				else if( p_localName.equals( "lockinfo" ))
					m_parseLocation = S_END;
				else if( m_parseLocation == S_OWNER )
					m_owner.append("</"+p_qName+">");
				}
			else if( m_parseLocation == S_OWNER )
				m_owner.append("</"+p_qName+">");
			}
		else if( p_qName.equals( m_skipElement ) )
			{
			// Reaching zero clears the name, so the next start element is processed normally
			// again.
			m_iSkipCount--;
			if( m_iSkipCount == 0 )
				m_skipElement = null;
			}
		}

	/**
	* setDocumentLocator - implementation of inherited abstract
	* @param p_locator
	*/
	public void setDocumentLocator( Locator p_locator )
		{
		m_locator = p_locator;
		}

	public void characters(char[] cbuf, int start, int len)
		{
		// Text outside owner, including whitespace between elements, is dropped.
		if( m_parseLocation == S_OWNER )
			m_owner.append( WebdavUtil.escapeXmlCharacters( new String( cbuf, start, len) ) );
		}
	/**
	 * Stays empty when the document has no owner element, so getOwner then returns "".
	 */
	private StringBuffer m_owner = new StringBuffer("");
    private InputStream m_in;

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/LockDocHandler.java,v 42.0 2003/12/05 01:58:39 devone Exp $");
	}
