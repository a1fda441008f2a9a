/*
 * Reads and writes an XML admin message made of one action string, a set of name/value pairs and
 * an encrypted copy of the base database password. parse builds a DOM in which external entities
 * resolve to empty input. It rejects the XML unless its security element decrypts to the
 * configured password, then fills a new instance from the action and valuepair elements.
 * writeMessage emits the same element layout and encrypts through the same Parameters routine, so
 * one side's output can be parsed by another sharing that routine and password. The local flag
 * lives only in memory and is neither written nor parsed.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.security.api.EncryptionRoutine;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.XmlParserFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Data structure that parses and represents an admin message
 */
public class AdminMessage
{

    /**
     * Parse a message from an input source
     */
    public static AdminMessage parse(InputSource p_in)
        throws IOException
    {
    // Malformed XML, a parser configuration failure or any InternalException raised here (missing
    // security tag, wrong password, missing or repeated action) is logged and turns into a null
    // return; IOException still reaches the caller.
    try
        {
        DocumentBuilder l_parser = XmlParserFactory.getDOMParser();
        // Every external entity or DTD reference is answered with empty input, so parsing never
        // reads from the system identifiers named in the XML.
        l_parser.setEntityResolver(new EntityResolver()
            {
                public InputSource resolveEntity(String p_publicId, String p_systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
        Document l_doc = l_parser.parse(p_in);
        Element l_top = l_doc.getDocumentElement();
        // getElementsByTagName searches all descendants, so exactly one security element anywhere
        // in the XML is required; zero or two end the parse.
        NodeList l_nl = l_top.getElementsByTagName("security");
        if( l_nl.getLength() != 1 )
            throw new InternalException("AdminMessage:73 no security tag");
        Element l_action = (Element)l_nl.item(0);
        l_nl = l_action.getChildNodes();
        StringBuffer l_literalValue = new StringBuffer();
        // Only Text children (CDATA sections are Text too) are concatenated; text inside nested
        // elements is ignored, and surrounding whitespace is trimmed below.
        for (int i = 0; i < l_nl.getLength(); i++)
        {
            Node l_node = l_nl.item( i );
            if( l_node instanceof Text )
            {
                l_literalValue.append( l_node.getNodeValue() );
            }
        }
        EncryptionRoutine l_enc = Parameters.getEncryptionRoutine();
        // The trimmed text becomes UTF-8 bytes, is decrypted and decoded as UTF-8, and must equal
        // the configured password exactly; a mismatch ends the parse before the action or any pair
        // is read.
        byte l_remoteBytes[] = l_literalValue.toString().trim().getBytes("UTF-8");
        String l_remoteStr = new String(l_enc.decrypt(l_remoteBytes), "UTF-8");

        if( !ParameterMaster.getBaseDBPassword().equals(l_remoteStr) )
        {
            throw new InternalException("AdminMessage:87 wrong password");
        }

        l_nl = l_top.getElementsByTagName("action");
        if( l_nl.getLength() != 1 )
        {
            throw new InternalException("AdminMessage:10");
        }
        l_action = (Element)l_nl.item(0);
        l_nl = l_action.getChildNodes();
        l_literalValue = new StringBuffer();
        for (int i = 0; i < l_nl.getLength(); i++)
        {
            Node l_node = l_nl.item( i );
            if( l_node instanceof Text )
            {
                l_literalValue.append( l_node.getNodeValue() );
            }
        }
        AdminMessage l_response = new AdminMessage();
        l_response.setAction
            ( l_literalValue.toString().trim() );

        // Each valuepair takes its first name and first value descendant; a pair missing either
        // leaves a null element, and the next call throws NullPointerException, which none of the
        // catch blocks below handles.
        l_nl = l_top.getElementsByTagName("valuepair");
        for (int i = 0; i < l_nl.getLength(); i++)
        {
            StringBuffer l_nameValue = new StringBuffer();
            StringBuffer l_valueValue = new StringBuffer();
            Element l_pair = (Element)l_nl.item(i);
            NodeList l_name = l_pair.getElementsByTagName("name");
            Element l_nameElement = (Element)l_name.item(0);
            l_name = l_nameElement.getChildNodes();
            for (int j = 0; j < l_name.getLength(); j++)
            {
                Node l_node = l_name.item( j );
                if( l_node instanceof Text )
                {
                    l_nameValue.append( l_node.getNodeValue() );
                }
            }
            l_name = l_pair.getElementsByTagName("value");
            l_nameElement = (Element)l_name.item(0);
            l_name = l_nameElement.getChildNodes();
            for (int j = 0; j < l_name.getLength(); j++)
            {
                Node l_node = l_name.item( j );
                if( l_node instanceof Text )
                {
                    l_valueValue.append( l_node.getNodeValue() );
                }
            }
            // setProperty replaces an earlier entry, so when two pairs share a name the later one
            // in document order wins.
            l_response.setNameValuePair
                ( l_nameValue.toString().trim(),
                  l_valueValue.toString().trim() );
        }
        return l_response;
    } catch( SAXException l_saxe ) {
        XSSLog.logException(XSSLog.ADMIN_ERROR, "AdminMessage:146", l_saxe);
    } catch( InternalException l_ie ) {
        XSSLog.logException(XSSLog.ADMIN_ERROR, "AdminMessage:151", l_ie);
    } catch( ParserConfigurationException l_pce ) {
        XSSLog.logException(XSSLog.ADMIN_ERROR, "AdminMessage:152", l_pce);
    }
    return null;
    }

    /**
     * Create an empty message.
     */
    public AdminMessage()
    {
    m_isLocal = false;
    }

    /**
     * Create with an action
     */
    public AdminMessage( String p_action )
    {
    m_isLocal = false;
    m_action = p_action;
    }

    /**
     * Get the action string
     */
    public String getAction()
    {
    return( m_action );
    }

    /**
     * Set the action string
     */
    public void setAction( String p_action )
    {
    m_action = p_action;
    }

    /**
     * Get the properties message as a list of name/value pairs
     */
    public Properties getNameValuePairs()
    {
    // Returns the live Properties object, so the caller's changes alter the pairs this message
    // will write.
    return( m_nameValuePairs );
    }

    /**
     * Set a name/value pair
     */
    public void setNameValuePair( String p_name, String p_value )
    {
    m_nameValuePairs.setProperty( p_name, p_value );
    }

    /**
     * Set a flag that this message is local to the host
     */
    public void setIsLocal( boolean p_isLocal )
    {
    m_isLocal = p_isLocal;
    }

    /**
     * Get the flag that this message is local to the host
     */
    public boolean getIsLocal()
    {
    return( m_isLocal );
    }

    /**
     * Write the message to the output stream
     */
    public void writeMessage( OutputStream p_out )
       throws InternalException
    {
    try
        {
        // With autoflush every println pushes output through to p_out; the message ends with
        // println, so all of it reaches the stream even though the writer is never closed and
        // p_out stays open for the caller.
        PrintWriter l_out
            = new PrintWriter
                ( new OutputStreamWriter(p_out, "UTF8"), true );
        l_out.println(Xml.XML_HEADER);
        l_out.println
            ( "<adminMessage>"
              + "<action>" + WebdavUtil.escapeXmlCharacters( m_action ) + "</action>"
              + "<security>" );
        EncryptionRoutine l_enRoutine
            = Parameters.getEncryptionRoutine();
        // The cipher bytes are emitted as a UTF-8 string, the inverse of the decode path in parse.
        byte[] l_cipher
            = l_enRoutine.encrypt
            (ParameterMaster.getBaseDBPassword().getBytes("UTF-8"));
        l_out.print( new String( l_cipher,"UTF-8" ));
        l_out.println( "</security>" );
        // Keys come from the Properties hash table, so pair order follows hashing, not the order
        // of setNameValuePair calls.
        Enumeration l_e = m_nameValuePairs.keys();
        while( l_e.hasMoreElements() ) {
            String l_key = (String)l_e.nextElement();
            l_out.println
            ( "<valuepair>"
              + "<name>" + WebdavUtil.escapeXmlCharacters( l_key ) + "</name>"
              + "<value>" + WebdavUtil.escapeXmlCharacters( m_nameValuePairs.getProperty( l_key ) ) + "</value>"
              + "</valuepair>" );
        }
        l_out.println( "</adminMessage>" );
    } catch( Exception l_uee ) {
        // Any failure, including encoding or encryption errors, is wrapped in InternalException;
        // whatever was already flushed stays on the stream.
        throw new InternalException("AdminMessage:100", l_uee);
    }
    }

    /**
     * Neither parse nor writeMessage touches this flag, so a parsed message reports false until
     * setIsLocal is called.
     */
    private boolean m_isLocal;
    private String m_action;
    private Properties m_nameValuePairs = new Properties();

    /**
     * RCS version information
     */
    static private final String RCSVersion =
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/AdminMessage.java,v 42.0 2003/12/05 01:58:26 devuser Exp $");
}
