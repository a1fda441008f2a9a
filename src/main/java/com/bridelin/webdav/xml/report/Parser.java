package com.bridelin.webdav.xml.report;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/**
 * A parser receives the callbacks made by the DefaultHandler class in
 * ReportDocHandler. Each parser implementation should be able to parse a
 * specific type of report. All parsers should implement this interface.
 */
public interface Parser
{

    /**
     * Called by {@link ReportDocHandler#startElement}.
     * @param p_namespaceName Namespace name of the element
     * @param p_localName Local name of the element
     * @param p_atts The list of available attributes of the element
     * @param p_davNS Set to true if the element is in the DAV namespace.
     * @return true if the element was accepted
     * @exception SAXParseException Thrown if the document is not a valid report
     */
    public boolean startElement( String p_namespaceName, 
                                 String p_localName,
                                 Attributes p_atts,
                                 boolean p_davNS )
        throws SAXParseException;

    
    /**
     * Called by {@link ReportDocHandler#endElement}.
     * @param p_namespaceName Namespace name of the element
     * @param p_localName Local name of the element
     * @param p_davNS Set to true if the element is in the DAV namespace.
     */
    public void endElement( String p_namespaceName,
                            String p_localName,
                            boolean p_davNS )
        throws SAXParseException;
    
    
    /**
     * Called by {@link ReportDocHandler#characters}. Report parsers should not
     * expect to parse element values.
     * @param cbuf The input char array
     * @param start The start position in the array
     * @param len The number of characters to use 
     */
    public void characters( char cbuf[], int start, int len )
        throws SAXParseException;
    
}
