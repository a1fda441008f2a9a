/*
 * Parses a DeltaV CHECKOUT request body with SAX and records whether DAV:fork-ok and
 * DAV:apply-to-version appear under a DAV:checkout root. Callers construct it, call parse(), then
 * query the getters; both flags default to false. State moves from S_BEGIN to S_CHECKOUT on a DAV
 * checkout root, while m_iSkipCount and m_skipElement let the start and end callbacks pass over
 * unwanted subtrees.
 */
package com.bridelin.webdav.xml;

import com.bridelin.security.api.Context;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class CheckOutDocHandler extends org.xml.sax.helpers.DefaultHandler
{
	private static final int S_BEGIN = 1;

	private static final int S_CHECKOUT = 2;

	private static final int S_IGNORE = 0;

	private Locator m_locator;

	private int m_parseLocation = S_BEGIN;

	private InputStream m_in;

	private Context m_context;

	/**
	 * The nesting depth of same-named elements inside the subtree being skipped, where 0 means the
	 * handler is actively parsing.
	 */
	private int m_iSkipCount;

	private String m_skipElement;

	private int m_iNestCount;

	private boolean m_bForkOk;

	private boolean m_bApplyToVersion;

	public CheckOutDocHandler( InputStream p_in, Context p_context )
	{
		m_in = p_in;
		m_context = p_context;

		m_iSkipCount = 0;
		m_skipElement = null;
		m_iNestCount = 0;

		m_bForkOk = false;
		m_bApplyToVersion = false;
	}

	/**
	 * Meaningful only after parse() has returned normally.
	 */
	public boolean getForkOk() {
		return m_bForkOk;
	}

	public boolean getApplyToVersion() {
		return m_bApplyToVersion;
	}

	public void parse() throws com.bridelin.storageServer.api.StorageServerException,
	                   org.xml.sax.SAXException
	{
		// Registering this handler for errors too means recoverable parser errors are silently
		// ignored, while fatal ones throw.
		XMLReader l_parser = com.bridelin.util.XmlParserFactory.getSAXParser();
		l_parser.setContentHandler( this );
		l_parser.setErrorHandler( this );


		try {
			l_parser.parse( new InputSource( m_in ) );

		} catch (java.io.IOException l_ioe) {
			// The IOException becomes a storage-server exception carrying the context;
			// SAXExceptions propagate as they are.
			throw new com.bridelin.storageServer.api.StorageServerIOException(
				"CheckOutDocHandler:30", l_ioe, m_context);

		}
	} // parse

	public void ignorableWhitespace( char[] p_ch, int p_start, int p_length )
		throws org.xml.sax.SAXException
	{
		// Do nothing
	}

	public void startElement( String p_namespaceName, String p_localName, String p_qName, Attributes p_atts )
		throws org.xml.sax.SAXException
	{
		if( m_parseLocation == S_IGNORE )
			return;

		// Each nested start with the skipped name adds one, so that endElement closes the skip
		// only at the matching end tag.
		if( m_iSkipCount > 0 )	// skipping an undefined element
		{
			if( p_localName.equals( m_skipElement ))
				m_iSkipCount++;
			return;
		}

		boolean l_bDavNamespace;
		if( p_namespaceName != null && !p_namespaceName.equals("") && p_namespaceName.equals("DAV:") )
		{
			l_bDavNamespace = true;
		} else
		{
			l_bDavNamespace = false;
		}

		final int CHECKOUT	= 1;
		final int FORK_OK	= 2;
		final int APPLYVER	= 3;
		final int UNKNOWN	= 5;
		int l_iElement;

		if( p_localName.equals("checkout") )
		{
			l_iElement = CHECKOUT;
		} else if( p_localName.equals("fork-ok") )
		{
			l_iElement = FORK_OK;
		} else if( p_localName.equals("apply-to-version") )
		{
			l_iElement = APPLYVER;
		} else
		{
			l_iElement = UNKNOWN;
		}


		switch( m_parseLocation )
		{
			case S_BEGIN:	// global element
					// When the root is not named checkout, the whole document is skipped quietly
					// and the getters return false.
					if( l_iElement != CHECKOUT )
					{
						// Skip this element, continue
						m_iSkipCount=1;
						m_skipElement = p_localName;
						return;
					}

					if( l_bDavNamespace && l_iElement == CHECKOUT )
					{// root element is DAV:checkout
					} else
					{
						// A checkout root outside the DAV: namespace is treated as an error rather
						// than skipped.
						throw new SAXParseException( "DAV:checkout must begin with element checkout" +
							p_localName, m_locator );
					}

					m_parseLocation = S_CHECKOUT;
					break;
 			case S_CHECKOUT:
					// Any child outside DAV:, even one the handler does not know, raises an error
					// here instead of being skipped.
					if( !p_namespaceName.equals( "DAV:" ))
						throw new SAXParseException("DeltaV checkout must use DAV namespace",
							m_locator);

					switch( l_iElement )
						{
						// These elements are not skipped, so their own children are handled at the
						// checkout level.
						case FORK_OK:
								m_bForkOk = true;
								break;
						case APPLYVER:
								m_bApplyToVersion = true;
								break;
						case UNKNOWN:
						// A nested checkout or an unknown DAV child starts skipping its subtree.
						case CHECKOUT:	// skip subelements
								m_iSkipCount = 1;
								m_skipElement = p_localName;
								break;
						default:
								throw new SAXParseException( "Internal error, undefined state.", m_locator );
						}
						break;
			default:
					throw new SAXParseException( "Invalid Element to parser:" + p_localName, m_locator );
		}
	}

	public void endElement( String p_namespaceName, String p_localName, String p_name )
		 throws org.xml.sax.SAXException
	{
		// End tags are ignored unless a skip is in progress.
		if( m_iSkipCount != 0 )
		{
			if( p_localName.equals( m_skipElement ))
			{
				m_iSkipCount--;
				if( m_iSkipCount == 0 )
					m_skipElement = null;
			}
		}

	}


	public void setDocumentLocator( Locator p_locator )
	{
		m_locator = p_locator;
	}

	public void characters( char[] cbuf, int start, int len )
	{
	}


 	private static final String RCSVersion = (com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/CheckOutDocHandler.java,v 42.0 2003/12/05 01:58:39 jdoe Exp $"));


}
