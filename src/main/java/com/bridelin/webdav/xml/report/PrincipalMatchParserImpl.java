/*
 * Collects the contents of a principal-match report body from SAX callbacks through a state
 * machine held in m_parseLocation. Starting in the principal-match state, it accepts either a DAV
 * self element or a DAV principal-property element, and throws if both appear. It records each
 * element inside principal-property as a PropertyID. A DAV prop element is then accepted only once
 * exactly one of the two has been seen, and its contents become the requested properties. After
 * the outer prop closes, every element is rejected; callers read the results through the getters.
 */
package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyID;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

public class PrincipalMatchParserImpl
    implements Parser
{

    public PrincipalMatchParserImpl( Locator p_locator )
    {
        m_locator = p_locator;
    }
    
    public boolean startElement( String p_namespaceName,
                                 String p_localName,
                                 Attributes p_atts,
                                 boolean p_davNS )
        throws SAXParseException
    {
        PropertyID l_propID = null;
        Namespace l_tempNamespace;

        // Returning true means the element was accepted; a false return in any state leaves the
        // state unchanged.
        switch ( m_parseLocation )
        {
            case S_PRINCIPAL_MATCH:
                if ( p_davNS && p_localName.equals( "principal-property" ) )
                {
                    if ( m_seenSelf )
                        throw new SAXParseException( AMBIGUOUS, m_locator );

                    m_seenPrincipalProperty = true;
                    m_parseLocation = S_PRINCIPAL_PROPERTY;

                    break;
                }
                else if ( p_davNS && p_localName.equals( "self" ) )
                {
                    if ( m_seenPrincipalProperty )
                        throw new SAXParseException( AMBIGUOUS, m_locator );

                    m_seenSelf = true;
                    m_parseLocation = S_SELF;

                    break;
                }
                else if ( p_davNS && p_localName.equals( "prop" ) &&
                          m_seenSelf ^ m_seenPrincipalProperty )
                {
                    m_parseLocation = S_PROP;
                    // Counts open DAV prop elements so that only the closing tag of the outer prop
                    // leaves this state.
                    m_numPropElements = 1;

                    break;
                }

                return false;

            case S_PROP:
                // Nested DAV prop elements are counted but not recorded; every other element at
                // any depth is recorded with a temporary namespace built from its namespace name.
                if ( p_davNS && p_localName.equals( "prop" ) )
                {
                    m_numPropElements++;
                }
                else
                {
                    if ( m_propList == null )
                        m_propList = new Vector();
                    
                    l_tempNamespace = Namespace.getTemporaryNamespace( p_namespaceName );
                    l_propID = new PropertyID( l_tempNamespace, p_localName );
                    m_propList.addElement( l_propID );
                }
                
                break;

            case S_PRINCIPAL_PROPERTY:
                // Every element inside principal-property is recorded, nested ones included, until
                // its closing tag.
                if ( m_principalPropList == null )
                    m_principalPropList = new Vector();

                l_tempNamespace = Namespace.getTemporaryNamespace( p_namespaceName );
                l_propID = new PropertyID( l_tempNamespace, p_localName );
                m_principalPropList.add( l_propID );

                break;
                
            // Elements inside self are accepted but nothing is recorded.
            case S_SELF:
                break;
                
            // Reached in S_IGNORE once the outer prop has closed, so later elements are all
            // rejected.
            default:
                return false;
        }
        
        return true;  
    }

    
    public void endElement( String p_namespaceName,
                            String p_localName,
                            boolean p_davNS )
        throws SAXParseException
    {
        switch ( m_parseLocation )
        {
            // For <prop><prop/></prop> the counter goes 1, 2, 1, 0, and only the last closing tag
            // switches to S_IGNORE.
            case S_PROP:
                
                // if this </prop> tag does close the top-level <prop>, set parsing
                // location to the default location
                if ( p_davNS && p_localName.equals( "prop" ) && --m_numPropElements == 0 )
                    m_parseLocation = S_IGNORE;
                
                break;
                
            case S_PRINCIPAL_PROPERTY:
                
                // Returning to the principal-match state lets a following prop element be
                // accepted.
                if ( p_davNS && p_localName.equals( "principal-property" ) )
                    m_parseLocation = S_PRINCIPAL_MATCH;

                break;

            case S_SELF:

                if ( p_davNS && p_localName.equals( "self" ) )
                    m_parseLocation = S_PRINCIPAL_MATCH;

                break;
        }
    }

    public void characters( char cbuf[], int start, int len )
    {
    }

    /**
     * Stays null when principal-property held no child elements or never appeared.
     */
    public Vector getPrincipalPropList()
    {
        return m_principalPropList;
    }

    /**
     * Stays null when no prop element was accepted or it held only nested prop elements.
     */
    public Vector getPropList()
    {
        return m_propList;
    }

    public boolean isSelf()
    {
        return m_seenSelf;
    }

    protected static final int S_IGNORE             = 0;
    protected static final int S_PRINCIPAL_MATCH    = 1;
    protected static final int S_PROP               = 2;
    protected static final int S_PRINCIPAL_PROPERTY = 3;
    protected static final int S_SELF               = 4;

    /**
     * Parsing starts in the principal-match state, so the first accepted element must be self,
     * principal-property or a qualifying prop.
     */
    protected int m_parseLocation = S_PRINCIPAL_MATCH;
    protected int m_numPropElements = 0;
    protected static final String AMBIGUOUS = "principal-match report must not contain both a <D:principal-property> element and also a <D:self> element";

    protected Vector m_propList = null;
    protected Vector m_principalPropList = null;
    protected Locator m_locator = null;

    protected boolean m_seenSelf = false;
    protected boolean m_seenPrincipalProperty = false;

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/report/PrincipalMatchParserImpl.java,v 42.1 2004/07/08 22:28:40 devuser2 Exp $");

}
