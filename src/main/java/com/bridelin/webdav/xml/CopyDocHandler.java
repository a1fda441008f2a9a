package com.bridelin.webdav.xml;

import com.bridelin.security.api.Context;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
* Provides a SAX parser interface into the COPY request XML document.
*/
public class CopyDocHandler extends org.xml.sax.helpers.DefaultHandler
{
	/** Initial location, expecting the DAV:propertybehavior root element. */
	private static final int S_BEGIN = 1;

	/** Inside the DAV:propertybehavior element. */
	private static final int S_PROPERTYBEHAVIOR = 2;

	/**
	 * Inside DAV:keepalive, where either DAV:href children or the text '*' is expected.
	 */
	private static final int S_KEEPALIVE = 3;

	/**
	 * Inside DAV:href; its text accumulates in m_url until the end tag.
	 */
	private static final int S_HREF = 4;

	/**
	 * Reached when keepalive, omit or propertybehavior ends; every later start tag is ignored.
	 */
	private static final int S_END = 5;

	private Locator m_locator;

	private int m_parseLocation = S_BEGIN;

	private InputStream m_in;

	private Context m_context;

	private boolean m_omit = false;

	// instructions to search for a subelement, then return (ignore) the parse
	// to the state indicated by m_oldParseLocation when m_iSkipCount=0;
	private int m_oldParseLocation;

	/**
	 * A skipped element is identified by both local name and namespace; both must match for a
	 * nested element to count.
	 */
	private String m_ignoreName;

	private String m_ignoreNS;

	private int m_iSkipCount;


  	/**
  	* Set up to parse the copy request.
  	*/
	public CopyDocHandler( InputStream p_in, Context p_context )
	{
		m_in = p_in;
		m_context = p_context;


		m_iSkipCount = 0;
		m_oldParseLocation = S_BEGIN;
		m_ignoreName = null;
		m_ignoreNS = null;
	}

  	/**
  	* Parses the copy request.
  	*/
	public void parse() throws com.bridelin.storageServer.api.StorageServerException,
		org.xml.sax.SAXException
	{
		XMLReader l_parser = com.bridelin.util.XmlParserFactory.getSAXParser();
		l_parser.setContentHandler( this );
		l_parser.setErrorHandler( this );

		try {
			l_parser.parse( new InputSource( m_in ) );

		} catch (java.io.IOException l_ioe) {
			throw new com.bridelin.storageServer.api.StorageServerIOException(
				"CopyDocHandler:99", l_ioe, m_context);

		}
	} // parse


  	/**
  	* Does the client request keep alive.
  	*/
	public boolean isKeepalive()
	{
		// True when keepalive held '*' or at least one href was collected.
		return m_keepaliveAll || (m_keepaliveURLs != null && m_keepaliveURLs.size() > 0);
	}


  	/**
  	* Does the client request keep alive for all properties.
  	*/
	public boolean getKeepaliveAll()
	{
		return m_keepaliveAll;
	}


  	/**
  	* Returns the keepalive URLs, or null if none were given.
  	*/
	public java.util.Vector getKeepaliveURLs()
	{
		return m_keepaliveURLs;
	}

  	/**
  	* Does the client request omit.
  	*/
	public boolean isOmit()
	{
		return m_omit;
	}


   /**
	*  Ignore white space;
	*/
	public void ignorableWhitespace( char[] p_ch, int p_start, int p_length )
		throws org.xml.sax.SAXException
	{
		// Do nothing
	}


   /**
 	*  Starts skipping the given element and its children, returning to
 	*  p_Loc once it ends.
  */
	private void setSkip( int p_Loc, String p_Local, String p_NS)
	{
		m_iSkipCount = 1;
		m_oldParseLocation = p_Loc;
		m_ignoreName = p_Local;
		m_ignoreNS = p_NS;
	}

  	/**
  	* Determines if we are interested in this www element.
  	*/
	public void startElement( String p_namespaceName,
														String p_localName, 
														String p_qName	, 
														Attributes p_atts			)
		throws org.xml.sax.SAXException
	{
		// Once S_END is reached, later siblings are also ignored, for example a keepalive that
		// follows omit.
		if( m_parseLocation == S_END )
			return;
		
		if( m_iSkipCount > 0 )	// skipping an undefined element
		{
			// Unlike the check-in and check-out handlers, nesting counts only when the namespace
			// matches as well as the name.
			if( p_localName.equals( m_ignoreName ) && p_namespaceName.equals( m_ignoreNS ) )
				m_iSkipCount++;
			return;
		}

		boolean l_bSetSkip = false;

		boolean l_bDavNamespace;
		if( p_namespaceName != null && !p_namespaceName.equals("") && p_namespaceName.equals( "DAV:" ) )
		{
			l_bDavNamespace = true;
		} else
		{
			l_bDavNamespace = false;
		}


		switch( m_parseLocation )
		{
			case S_BEGIN:	// global element
				// A root other than DAV:propertybehavior throws here, whereas the check-in and
				// check-out handlers skip it.
				if( l_bDavNamespace && p_localName.equals("propertybehavior") )
				{
					m_parseLocation = S_PROPERTYBEHAVIOR;
				} else
				{
					throw new SAXParseException( "DAV:propertybehavior required" + p_localName, m_locator );
				}
				break;

			case S_PROPERTYBEHAVIOR:
				// Non-DAV children and unknown DAV children are skipped, and parsing returns to
				// S_PROPERTYBEHAVIOR when they end.
				if( !l_bDavNamespace )
				{
					l_bSetSkip = true;
				} else 
				{
					if( p_localName.equals("keepalive") )
					{
						m_parseLocation = S_KEEPALIVE;
					} else if( p_localName.equals("omit") )
					{
						// The state is unchanged here; the end tag of omit moves the parse to
						// S_END.
						m_omit = true;
					} else
					{
						l_bSetSkip = true;
					}
				}
 				break;
 			case S_KEEPALIVE:
				// Non-DAV children of keepalive are skipped. DAV children other than href neither
				// change the state nor start a skip.
				if( !l_bDavNamespace )
				{
					l_bSetSkip = true;
				} else if( p_localName.equals("href") )
				{
					m_parseLocation = S_HREF;
					break;
				}
				break;
			case S_HREF:	
				if( m_keepaliveURLs == null )
					m_keepaliveURLs = new java.util.Vector(3);
				m_keepaliveURLs.add( p_localName );
				break;
			case S_END:
				break;// not accessible to here
			default:
				throw new SAXParseException("Invalid parse state in copy properties", m_locator );
		}

		if( l_bSetSkip )
		{
			// m_parseLocation is still the state in which the skipped element started, so the
			// parse resumes there when it ends.
			setSkip( m_parseLocation, p_localName, p_namespaceName );
		}
	}


  	/**
  	* Notification of the end of a www element
  	*/
	public void endElement( String p_namespaceName, String p_localName, String p_name )
		 throws org.xml.sax.SAXException
	{
		// End tags change the state only when nothing is being skipped.
		if( m_iSkipCount == 0 )
		{
			if( p_namespaceName.equals( "DAV:" ) )
			{
				if( p_localName.equals("href") )
				{
					if( m_keepaliveURLs == null )
						m_keepaliveURLs  = new java.util.Vector(3);
					// Each href adds its collected text untrimmed, then clears the buffer so the
					// next href starts empty. The state returns to S_KEEPALIVE so further hrefs
					// can follow.
					m_keepaliveURLs.add( m_url.toString() );
					m_url.delete( 0, m_url.length() );
					m_parseLocation = S_KEEPALIVE;
				} else if( p_localName.equals("keepalive") )
				{
					m_parseLocation = S_END;
				} else if( p_localName.equals("propertybehavior") )
				{
					m_parseLocation = S_END;
				} else if( p_localName.equals("omit") )
				{
					m_parseLocation = S_END;
				}
			}
		} else
		{
			if( p_localName.equals( m_ignoreName ) && p_namespaceName.equals( m_ignoreNS ) )
			{
				m_iSkipCount--;
				if( m_iSkipCount == 0 )
				{
					m_parseLocation = m_oldParseLocation;
					m_ignoreName = null;
					m_ignoreNS = null;
					return;
				}
			}
		}
	}



  	/**
  	* Stores the document's locator for error reporting.
  	*/
	public void setDocumentLocator( Locator p_locator )
	{
		m_locator = p_locator;
	}


  	/**
  	* Collects the text of an href, and checks that keepalive text is '*'.
  	*/
	public void characters( char[] cbuf, int start, int len )
		throws SAXException
	{
		// The parser may deliver one text node in several chunks, so href text is appended rather
		// than assigned.
		if( m_parseLocation == S_HREF )
		{
			m_url.append( new String(cbuf, start, len) );
		} else if( m_parseLocation == S_KEEPALIVE )
		{
			// Every non-blank text chunk directly inside keepalive must trim to exactly '*';
			// anything else throws.
			String l_str = new String(cbuf, start, len );
			l_str = l_str.trim();
			if( l_str.length() == 0 )
				return;

			if( !l_str.equals("*") )
			{
				throw new org.xml.sax.SAXParseException("keepalive, #PCDATA *MUST* be '*' not: " + l_str, m_locator);
			}
			m_keepaliveAll = true;
		}
	}

	private java.util.Vector m_keepaliveURLs = null;

	private boolean m_keepaliveAll = false;

	private StringBuffer  m_url = new StringBuffer();

 	private static final String RCSVersion = (com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/CopyDocHandler.java,v 42.0 2003/12/05 01:58:39 jdoe Exp $"));


}
