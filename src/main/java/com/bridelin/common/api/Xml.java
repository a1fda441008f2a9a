package com.bridelin.common.api;

import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XmlParserFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Xml provides several well-formed xml composing utilities that are useful
 * for this package.
 */
public class Xml
{
    protected Xml()
    {}
    
    /**
     * Wraps p_element in the DAV namespace prefix and always yields an empty element such as
     * <prefix:name/>.
     */
    public static String DavElement(String p_element)
    {
        return Element( WebdavUtil.getNamespacePrefix(Namespace.findDavNamespace()),
                            p_element,
                            null,
                            null);
    }
    
    /**
     * p_child is inserted verbatim as content. A null or empty child gives an empty element
     * instead of an open/close pair.
     */
    public static String DavElement(String p_element, String p_child)
    {
        return Element( WebdavUtil.getNamespacePrefix(Namespace.findDavNamespace()),
                            p_element,
                            null,
                            p_child);
    }
    
    
    /**
     * p_attributes is copied verbatim into the start tag, so it must already be well-formed
     * attribute text.
     */
    public static String DavElement(String p_element, String p_child, String p_attributes)
    {
        return Element( WebdavUtil.getNamespacePrefix(Namespace.findDavNamespace()),
                            p_element,
                            p_attributes,
                            p_child);
    }
    
    /**
     * Escapes all non-letter, non-digit characters in an xml element name, with the exception of
     * underscore and dash, both of which are allowable chars in an xml element name.
     * The first character is kept only if it is a letter or an underscore.
     * Characters are escaped as follows:
     *
     *  produces _x + (four-digit hexcode for the unicode char) + _
     */
    public static String escapeStringForXmlElementName (String p_propName)
    {
        // p_propName must be non-empty, because charAt(0) throws on "". Example: "1a b" becomes
        // "_x0031_a_x0020_b". A leading digit is escaped, but later digits are kept.
        StringBuffer l_newName = new StringBuffer();
        
        //first deal with first char
        char l_first = p_propName.charAt(0);
        if (!Character.isLetter(l_first) && (l_first != '_') )
            l_newName.append(getEscapedChar(l_first));
        else
            l_newName.append(l_first);

        //then loop through the rest of the input string
        for (int i=1; i<p_propName.length(); i++)
        {
            if(!Character.isLetterOrDigit(p_propName.charAt(i)) && (p_propName.charAt(i) != '_')
                                                                    && (p_propName.charAt(i) != '-'))
                l_newName.append(getEscapedChar(p_propName.charAt(i)));
            else
                l_newName.append(p_propName.charAt(i));
        }
        return l_newName.toString();
    }
    
    /** The inverse of escapeStringForXmlElementName - take an escaped name and unescapes it */
    public static String unescapeStringForXmlElementName (String p_propName)
    {
        // Every _xHHHH_ run is decoded, whether or not the escaper produced it. Any other "_x" is
        // copied as-is.
        StringBuffer l_unescapedName = new StringBuffer();

        int l_index1 = 0;
        int l_index2 = 0;
 	int l_underscoreIndex = 0;
            
        while (l_index2 != -1)
        {
            // An escape needs seven chars: "_x", four hex digits, then "_" at offset 6. Example:
            // "_x0031_a" has '_' at index 6, so it decodes to "1a".
            l_index2 = p_propName.indexOf("_x", l_index1);
            if (l_index2 == -1)
            {
                l_unescapedName.append(p_propName.substring(l_index1));
            } else {
		l_underscoreIndex = l_index2+6;
        	    if ((p_propName.length()>l_underscoreIndex) && (p_propName.charAt(l_underscoreIndex)=='_'))
            	    {	
			//we have a "_x", possibly escaped char
			l_unescapedName.append(p_propName.substring(l_index1,l_index2));
			String l_escapedChar = p_propName.substring(l_index2, l_index2+7);
                	try {
                    	    l_unescapedName.append(getUnescapedChar(l_escapedChar));
                	} catch (Exception l_e) {
                    	    // A seven-char run whose digits fail to decode is kept unchanged, and
                    	    // scanning resumes after it.
                    	    l_unescapedName.append(l_escapedChar); 
                    	//String isn't a validly escaped char, copy thru and continue.
                	}
                	l_index1 = l_index2+7;;
            	} else {
                	// This is not an escape. Copy just the "_x" and resume two chars later, so a
                	// later "_x" inside it is still examined.
                	l_unescapedName.append(p_propName.substring(l_index1, l_index2+2));
                    		l_index1 = l_index2+2;
           	 }
       	  }
        }
        return l_unescapedName.toString();
    }
    
    /**
     * Returns the value of the first child node of the first element named p_element. It returns
     * "" when there is no match, when that child is an element (its value is null), or when
     * parsing fails. Only the first text node is read, so text split by a comment comes back
     * truncated.
     */
    public static String parseElement(String p_element, String p_xml)
    {
	try {
	    DocumentBuilder l_parser = XmlParserFactory.getDOMParser();
            ByteArrayInputStream l_is = new ByteArrayInputStream(p_xml.getBytes("UTF8"));
	    Document l_doc = l_parser.parse(l_is);
	    NodeList l_list = l_doc.getElementsByTagName(p_element);

	    if (l_list.getLength()>0)
	    {
		Node l_node = l_list.item(0).getFirstChild();
		if (l_node!=null)
		{
		    String l_value = l_node.getNodeValue();
		    if (l_value!=null)
			return l_value;
		}
	    }
	} catch (ParserConfigurationException l_pce){
            
	} catch (IOException l_ioe) {
            
	} catch (SAXException l_se) {
	    
	}
	return "";
    }
    
    public static Element[] getChildElements(Node p_node)
    {
	// Only direct children are returned; text and comment nodes are dropped. The result is never
	// null.
	NodeList p_kids = p_node.getChildNodes();
	if (p_kids!=null && p_kids.getLength()!=0)
	{
	    ArrayList l_ret = new ArrayList();
	    for (int i=0;i<p_kids.getLength();i++)
	    {
		if (p_kids.item(i) instanceof Element)
		{
		    l_ret.add( (Element) p_kids.item(i));
		}
	    }
	    return (Element[]) l_ret.toArray(new Element[0]);
	}
	return new Element[0];
    }
	
    /**
     * A "]]>" in the content would close the section early, so each one is written as "]]&gt;".
     * Readers get that literal text back. Example: "a]]>b" becomes "<![CDATA[a]]&gt;b]]>". Null in
     * gives null out.
     */
    public static String wrapInCDATA(String p_wrapMe)
    {
	if (p_wrapMe==null)
	    return null;
	int l_escapeIndex = p_wrapMe.indexOf("]]>");
	String l_leftToPrint = p_wrapMe;
	StringBuffer l_return = new StringBuffer("<![CDATA[");

	while (l_escapeIndex!=-1)
	{
	    l_return.append(l_leftToPrint.substring(0,l_escapeIndex));
	    l_return.append("]]&gt;");
	    l_leftToPrint = l_leftToPrint.substring(l_escapeIndex+3); //skip the ]]>
	    l_escapeIndex = l_leftToPrint.indexOf("]]>");
	}
	l_return.append(l_leftToPrint);
	l_return.append("]]>");
	    
	return l_return.toString();
    }
	
    /**
     * p_prefix is joined directly to the name, so it must carry its own separator. Example: ("D:",
     * "href", null, "x") gives "<D:href>x</D:href>".
     */
    public static String Element(String p_prefix, String p_element, String p_attribute, String p_child)
    {
        String l_xml;
        
        if(p_child != null && p_child.length() > 0 )
            l_xml = SingleElement(p_prefix, ELEM_OPEN, p_element, p_attribute) + p_child + SingleElement(p_prefix, ELEM_CLOSE, p_element, null);
        else
            l_xml = SingleElement(p_prefix, ELEM_EMPTY, p_element, p_attribute);
        
        return l_xml;
    }
    
    private static String SingleElement(String p_prefix, int p_type, String p_element, String p_attribute)
    {
        StringBuffer l_xmlBuffer = new StringBuffer("<");
        
        // Any type other than ELEM_CLOSE or ELEM_EMPTY produces a plain start tag.
        if (p_type == ELEM_CLOSE)
            l_xmlBuffer.append( "/" );
        l_xmlBuffer.append( p_prefix ).append( p_element );
        if ( p_attribute != null && p_attribute.length() > 0 )
            l_xmlBuffer.append( " " ).append( p_attribute );
        if (p_type == ELEM_EMPTY)
            l_xmlBuffer.append( "/" );
        l_xmlBuffer.append( ">" );
        
        return l_xmlBuffer.toString();
    }
    
    /**
     * Type codes for SingleElement. These values are also what callers of DavSingleElement must
     * pass.
     */
    private static int ELEM_OPEN = 0;
    private static int ELEM_CLOSE = 1;
    private static int ELEM_EMPTY = 2;
    
    public static String DavSingleElement(int p_type, String p_element)
    {
	return SingleElement(WebdavUtil.getNamespacePrefix(Namespace.findDavNamespace()), p_type, p_element, null);
    }
    
    /**
        Returns the escaped form of a character: _x + four-digit hexcode + _
    */
    private static String getEscapedChar(char l_char)
    {
        // A char is 16 bits, so the hex form never exceeds four digits. Example: '1' is 0x31,
        // giving "31", padded to "_x0031_".
        String l_stringValue = Integer.toHexString((int)l_char);
            if (l_stringValue.length()<4)
            {
                for (int i=l_stringValue.length(); i<4; i++)
                    l_stringValue = "0" + l_stringValue;
            }
        
        return "_x" + l_stringValue + "_";
    }
    
    /**
        Decodes an escaped character of the form _xHHHH_ back to the character.
    */
    private static char getUnescapedChar(String p_escaped)
        throws Exception
    {
        // Reads the four digits at offsets 2 to 5. Skipping leading zeros leaves the value
        // unchanged, and "0000" yields char 0.
        String l_hexString = p_escaped.substring(2, 6);
        
        char[] l_hexChars = l_hexString.toCharArray();
        
	//skip the leading zeros
        boolean l_notBeginningZero = false;
	
	int l_int = 0;
	for (int i=0; i< l_hexChars.length; i++)
        {
            if (l_notBeginningZero || l_hexChars[i]!='0')
            {
                l_notBeginningZero = true;
                l_int = l_int*16 + Hex.toInt(l_hexChars[i]);
            }
        }
        return (char) l_int;
    }
    
    /**
     * The declared utf-8 matches the charset in XML_CONTENT_TYPE.
     */
    public static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
    public static String XML_CONTENT_TYPE = "text/xml; charset=UTF-8";
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/Xml.java,v 42.7 2004/12/07 21:53:17 devuser1 Exp $");
}
