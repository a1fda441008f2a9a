package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyID;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/**
 * The SinglePropElementParserImpl is a class that parses any elements po-
 * tentially containing a single DAV:prop element.
 *
 */
public class SinglePropElementParserImpl implements Parser {

	/* the current parse location (i.e. "state" of the parser) within
	 * the current branch of the parse tree for a request
	 */
	protected int m_parseLocation = S_BEGIN;

	/* nesting depth of DAV:prop elements currently open */
	protected int m_numPropElements = 0;

	/* a list of the properties (represented by the PropertyID class) in
	 * the D:prop subtree
	 */
	protected Vector m_propList = null;

	/** IGNORE value for parse location; used to specify that an element should be ignored */
	protected static final int S_IGNORE = 0;

	/** BEGIN value for parse location; begin specifies the beginning of an application
	 * dependent branch of the parse tree
	 */
	protected static final int S_BEGIN = 1;

	/* specifies that the parser is inside a DAV:prop element */
	protected static final int S_PROP = 2;

	/**
	 * The default constructor for SinglePropElementParserImpl
	 */
	public SinglePropElementParserImpl() {
		// No implementation
	}

	/** Parses the start of an element.
	 * <p>
	 * The method checks to see if the parser has hit the D:prop element
	 * or another element.   It keeps incrementing the
	 * number of D:prop elements that it encounters in  case of nested
	 * D:prop elements within the propertylist of D:prop (in theory there
	 * should not be any such structure, but we cannot prevent such an
	 * occurrence).
	 * At the same time the parser keeps adding the properties encompassed
	 * by the D:prop tags to the list of properties.
	 * </p>
	 * @param p_namespaceName the namespace URI of the start element
	 * @param p_locName the local name of the start element
	 * @param p_atts the attribute list of the start element
	 * @param p_davNS <b>true</b> if the element belongs to the DAV: namespace
	 * @see Attributes
	 */
	public boolean startElement(String p_namespaceName,
								   String p_locName,
								   Attributes p_atts,
								   boolean p_davNS)
			throws SAXParseException {

			// Parse states: S_BEGIN waits for the first DAV:prop. S_PROP records properties.
			// S_IGNORE is set once the outermost prop closes, and it declines everything after
			// that. So only the first top-level DAV:prop is ever read.
			switch(m_parseLocation){
				case S_BEGIN:
					// Returning false signals no interest in an element that comes before the
					// first DAV:prop.
					if (p_davNS && p_locName.equals("prop")) {
						m_parseLocation = S_PROP;
						// The counter starts at 1 for the outermost prop. Nested DAV:prop elements
						// raise it, and endElement lowers it.
						m_numPropElements = 1;
					} else
						return false;
					break;
				case S_PROP:
					if (p_davNS && p_locName.equals("prop")) {
						// A nested DAV:prop only deepens the nesting. It is never recorded as a
						// property.
						m_numPropElements++;
					} else {    //the current element is a property of the prop element so store
								// the information and return parse interest
								if (m_propList == null)
									m_propList = new Vector();
								//a temporary namespace object is required because we really
								//have no idea what this namespace looks like and the namespace
								//has to get added to the namespace list before we can use it
								//(when the request is finally fulfilled).
								Namespace l_tempNamespace = Namespace.getTemporaryNamespace(p_namespaceName);

								// Every non-prop element at any depth inside prop is recorded,
								// children of a property included. Duplicates are kept in order.
								PropertyID l_prop = new PropertyID(l_tempNamespace, p_locName);
								m_propList.addElement(l_prop);
								return true;
					}
					break;
				default:
					return false;
			}

			return true;

	}

	/**
	 * Parses the end of an element.
	 * <p>
	 * The number of open <DAV:prop> elements is decremented on </DAV:prop>;
	 * when it reaches zero, further elements are ignored.
	 * </p>
	 * @param p_namespaceName the namespace URI of the end element
	 * @param p_locName the local name of the end element
	 * @param p_davNS <b>true</b> if the element belongs to the DAV: namespace
	 */
	public void endElement(String p_namespaceName,
								 String p_locName,
								 boolean p_davNS)
			throws SAXParseException {
		// Only DAV:prop end tags seen while in S_PROP change state. Closing a property element
		// leaves the state unchanged.
		if ((m_parseLocation == S_PROP) && p_davNS && p_locName.equals("prop")) {
			m_numPropElements--;
			if(m_numPropElements == 0)
				m_parseLocation = S_IGNORE;
		}
	}

	/**
	 * This parser is not interested in the characters inside the tags.
	 * @param p_ch the string of characters passed in
	 * @param p_start the starting position of the characters
	 * @param p_length the length of the character string in question
	 */
	public void characters(char[] p_ch, int p_start, int p_length) {

	}

	/**
	 * Returns the list of properties obtained during parsing
	 * @return list of properties as an object of type vector
	 */
	public Vector getPropList(){
		// This is null when no property was seen, for example with an empty or absent DAV:prop.
		// Callers must handle null.
		return m_propList;
	}

static private final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/report/SinglePropElementParserImpl.java,v 42.2 2004/10/13 14:55:56 jdoe Exp $");
}
