package com.bridelin.webdav.xml.report;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.util.Tree;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

public class ExpandPropertyParserImpl implements Parser {

    protected static final int S_IGNORE = 0;
    protected static final int S_EXPAND_PROPERTY = 1;
    protected static final int S_PROPERTY = 2;

    protected int m_parseLocation = S_EXPAND_PROPERTY;
    /**
     * Number of property elements currently open; it returns to zero when the outermost one
     * closes, leaving the state in S_PROPERTY so sibling properties are still accepted.
     */
    protected int m_propertyDepth = 0;
    protected Locator m_locator;
    protected PropertyID m_parentProp;
    protected Tree m_tree = new Tree();

    protected static final String NAME_ATTRIBUTE = "name";
    protected static final String NAMESPACE_ATTRIBUTE = "namespace";

    /** Constructor */
    public ExpandPropertyParserImpl(Locator p_locator) {
        m_locator = p_locator;
    }

    /** The document locator. This is used to specify the location inside a document when an error occurs.
     *  @param p_locator The locator
     */
    public void setDocumentLocator(Locator p_locator) {
        m_locator = p_locator;
    }

    /** Begin parsing the specified element.
     * @param p_namespaceName The namespace uri of the element.
     * @param p_localName The element's name without the namespace
     * @param p_atts Element's attributes.
     * @param p_davNS True if the element is in the DAV: namespace.
     */
    public boolean startElement( String p_namespaceName, String p_localName, Attributes p_atts, boolean p_davNS )
    throws SAXParseException {

        switch (m_parseLocation) {
            case S_EXPAND_PROPERTY:
            case S_PROPERTY:
                // The attribute is looked up with an empty namespace URI, so it must be
                // unprefixed.
                String l_name = p_atts.getValue("", NAME_ATTRIBUTE);
                // only a DAV:property element with a name attribute is handled here
                if ( !p_davNS || !p_localName.equals("property") || l_name == null) {
                    // this element is not for us
                    return false;
                }

                String l_ns = p_atts.getValue("", NAMESPACE_ATTRIBUTE);

                // A property without a namespace attribute defaults to DAV:.
                if (l_ns == null)
                    l_ns = "DAV:";

                try {
                    Namespace l_namespace = Namespace.find(l_ns);
                    // add this namespace as a temporary namespace
                    if (l_namespace == null) {
                        // An unknown namespace is registered as temporary instead of being
                        // rejected.
                        l_namespace = Namespace.getTemporaryNamespace(l_ns);
                    }

                    m_propertyDepth++;
                    // m_tree follows the current node: each property start moves it to the new
                    // child, and each matching end moves it back to the parent, so nesting in the
                    // document becomes nesting in the tree.
                    m_tree = m_tree.addChild(new PropertyID(l_namespace, l_name));
                    m_parseLocation = S_PROPERTY;
                } catch (InternalException l_ie) {
                    // A namespace lookup failure becomes a parse error at the current position.
                    throw new SAXParseException( "ExpandedPropertyPareserImpl:80", m_locator );
                }
                return true;
            case S_IGNORE:
                // Once ignoring, every element is left to the caller.
                return false;
        }
        return false;
    }

    /** Process character data for the element.
     * @param ch The character array.
     * @param start The start position in the character array.
     * @param length The number of characters to use from the character array.
     */
    public void characters(char ch[], int start, int length) {
    }

    /** Finish parsing this element.
     * @param p_namespaceName The element's namespace name.
     * @param p_localName The element's local name.
     * @param p_davNS True if the element is in the DAV: namespace.
     */
    public void endElement( String p_namespaceName, String p_localName, boolean p_davNS )
    throws SAXParseException {

        switch (m_parseLocation) {
            case S_PROPERTY:
                if (p_davNS && p_localName.equals("property")) {
                    m_tree = m_tree.getParent();
                    if (--m_propertyDepth < 0) {
                        m_parseLocation = S_IGNORE;
                    }
                }
                break;
        }
    }

    public Tree getPropertyTree() {
        return m_tree;
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/report/ExpandPropertyParserImpl.java,v 42.3 2004/10/07 03:25:02 asmith Exp $");
}
