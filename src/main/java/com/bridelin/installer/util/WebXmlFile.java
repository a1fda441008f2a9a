/*
 * Loads a web.xml deployment descriptor into a DOM tree, lets callers read and change the realm of
 * its login-config element, and writes the tree back to the same file. Construction parses at
 * once. If no login-config exists, one is built with the host name as realm, placed after a
 * security-constraint element when one is present, and the document is flagged as changed.
 * setAuthRealm sets the same flag only when the realm really differs, so callers can check
 * hasChanged before calling update to rewrite the file.
 */
package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WebXmlFile
{
    private File           m_file;
    private Document       m_doc;
    private LoginConfigNode m_loginConfig;

    public WebXmlFile(File p_file) throws FileNotFoundException
    {
        m_file = p_file;

        try
        {
            parse();
        }
        catch(Exception l_e)
        {
            // Any parse failure, including SAX or parser configuration errors, reaches the caller
            // as a FileNotFoundException carrying the original exception's text.
            throw new FileNotFoundException(l_e.toString());
        }
    }

    public String getAuthRealm()
    {
        return( m_loginConfig.getRealm() );
    }

    public void setAuthRealm(String p_realm)
    {
        // p_realm must be non-null; comparing first keeps the changed flag false when the current
        // realm is set again.
        if( !p_realm.equals(m_loginConfig.getRealm()) )
        {
            m_loginConfig.setRealm(p_realm);
            m_changed = true;
        }
    }

    public boolean hasChanged()
    {
        return m_changed;
    }



    public void update() throws IOException
    {
        OutputFormat    l_format;

        //record changes (if any)
        l_format = new OutputFormat( m_doc );
        // No XML declaration is written; output is indented, wrapped at 80 columns and keeps
        // existing whitespace.
        l_format.setOmitXMLDeclaration( true );
        l_format.setIndenting( true );
        l_format.setLineWidth( 80 );
        l_format.setPreserveSpace( true );

        // Opening the FileWriter truncates the file before anything is serialized; the finally
        // block closes it even when serialization throws.
        FileWriter l_writer = new FileWriter(m_file);
        try
        {
            XMLSerializer l_serializer = new XMLSerializer( l_writer, l_format );
            l_serializer.asDOMSerializer();
            l_serializer.serialize( m_doc );
        }
        finally
        {
            l_writer.close();
        }
    }

    private void parse() throws IOException, SAXException, ParserConfigurationException
    {
        DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
        l_dbf.setNamespaceAware( true );
        l_dbf.setValidating( false );

        DocumentBuilder l_db = l_dbf.newDocumentBuilder();
        // external entities (e.g. the DTD) resolve to empty input
        l_db.setEntityResolver( new EntityResolver()
                {
                    public InputSource resolveEntity(String p_publicID, String p_systemID)
                    {
                        // Every external entity, including the DTD, resolves to empty input, so
                        // parsing needs no network or local DTD copy.
                        return( new InputSource( new ByteArrayInputStream(new byte[0]) ) );
                    }
                });

        //parse
        m_doc = l_db.parse( m_file );
        m_loginConfig = findLoginConfig();
    }

    private LoginConfigNode findLoginConfig()
    {
        Node        l_lc;
        NodeList    l_nl = m_doc.getElementsByTagName("login-config");
        // The host name serves as the realm only for a newly created login-config.
        String      l_defaultRealm = InstallerUtil.getHostName();
        if( l_nl==null || l_nl.getLength()<1 )
        {
            l_lc = LoginConfigNode.getLoginConfig( m_doc, l_defaultRealm );
            addElement( "security-constraint", l_lc );
            m_changed = true;
            return new LoginConfigNode( l_lc );
        }
        else
            return new LoginConfigNode( l_nl.item(0) );
    }

    private void addElement(String p_priorSibling, Node p_element)
    {
        Text        l_cr = m_doc.createTextNode( "\n" );
        NodeList    l_sibList = m_doc.getElementsByTagName( p_priorSibling );

        // Without an anchor element the new node is not inserted anywhere.
        if( l_sibList==null || l_sibList.getLength()<=0 )
            return;

        Node l_sibling = l_sibList.item( 0 );
        Node l_parent = l_sibling.getParentNode();
        Node l_insertPoint;

        // add as next sibling

        l_insertPoint = l_sibling.getNextSibling();

        // but skip any comment or text nodes
        while( (l_insertPoint.getNodeType()==Node.COMMENT_NODE || l_insertPoint.getNodeType()==Node.TEXT_NODE)
                && l_insertPoint.getNextSibling()!=null )
            l_insertPoint = l_insertPoint.getNextSibling();

        // Example: security-constraint, newline text, comment, servlet gives insertion before
        // servlet, followed by a newline text node.
        l_parent.insertBefore(p_element,l_insertPoint);
        l_parent.insertBefore(l_cr,l_insertPoint);
    }

    /**
     * Instance initializers run before the constructor body, so a true set while parsing is not
     * reset here.
     */
    private boolean m_changed = false;

    /**
     * Registers the class's revision header with ClassVersionCache when the class is initialized.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/WebXmlFile.java,v 42.1 2004/08/03 00:21:52 devuser Exp $");
}
