package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.ClassVersionCache;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/** Parser that also accepts an allprop element.
 *  Handles an element of the following format:
 *  <pre>
 *
 *  &#60D:propfind
 *  xmlns:D="DAV:">
 *    <D:allprop/>
 *  &#60/D:propfind&#62
 * </pre>
 */

public class AllpropElementParserImpl extends SinglePropElementParserImpl {


    /** For &lt;D:allprop&gt;, check for the <code>allprop</code> for the particular parser.
     * Any other parsing is handle by the base class SinglePropElementParserImpl
     * @exception SAXParseException When an unexpected element is encountered
     */
    public boolean startElement(String p_namespaceName, String p_localName, Attributes p_atts, boolean p_davNS)
    throws SAXParseException {
        // check for the allprop 
        if (p_davNS && p_localName.equals("allprop")) {
            // The allprop element is consumed here and never reaches the base class; the type
            // stays ALLPROP for the rest of the parse.
            m_propfindType = "ALLPROP";
            return true;
        }

        // Every other element, including prop and its children, is handled by
        // SinglePropElementParserImpl.
        return super.startElement(p_namespaceName, p_localName, p_atts, p_davNS);
    }

    /** Return the PROPFIND type.
     * @return String The PROPFIND type
     */
    public String getPropfindType() {
        // This is "PROP" unless an allprop element was seen.
        return m_propfindType;
    }


    /** This object's PROPFIND type. */
    private String m_propfindType = "PROP";

    /** RCS Version ID */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/report/AllpropElementParserImpl.java,v 42.2 2004/07/08 22:28:40 mlee Exp $");
}
