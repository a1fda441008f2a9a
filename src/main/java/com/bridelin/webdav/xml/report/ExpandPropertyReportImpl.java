/*
 * Produces the WebDAV expand-property report as a 207 multistatus. For the request URL and the
 * property tree built by the parser, it writes a response holding each requested property. Where a
 * property has child requests, each embedded D:href in its value is replaced by a nested response
 * for that URL, recursing up to a fixed depth. doReport stores the servlet context in a field that
 * the lookup helpers read later, so it must run before them. A property is looked up first on a
 * principal matching the URL, otherwise on the WebDAV resource at that URL, and the whole document
 * is buffered in memory and sent only once complete.
 */
package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.PropertyImpl;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.util.Tree;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.NoBridelinResource;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.WebdavStatusImpl;
import com.bridelin.webdav.xml.PropfindResponse;
import com.bridelin.webdav.xml.ReportDocHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

public class ExpandPropertyReportImpl
    implements Report
{
    /**
     * The handler's parser is cast to ExpandPropertyParserImpl, so a handler built with any other
     * parser type fails here with ClassCastException.
     */
    public ExpandPropertyReportImpl( ReportDocHandler p_docHandler )
    {
        m_docHandler  = p_docHandler;
        m_parser     = ( ExpandPropertyParserImpl ) m_docHandler.getParser();
    }

    public String getName() { return "expand-property"; }
    
    public void doReport( BridelinServletContext p_context,
                          WebdavRequestImpl p_wdReq,
                          WebdavStatusImpl p_status,
                          String p_depthHeader )
        throws BridelinException
    {
        // Stored first because getRequestedProperties and getWebdavResourceFromUrl read m_context
        // during expansion.
        m_context = p_context;
        
        // The body is built in memory so its exact byte count can be set as Content-Length before
        // anything is written to the response.
        ByteArrayOutputStream l_bytes = new ByteArrayOutputStream( 1024 );
        PrintWriter l_out = WebdavUtil.getBufferedPrintWriter( l_bytes );

        l_out.println( Xml.XML_HEADER );
        l_out.print( "<D:multistatus " +
                     WebdavUtil.getNamespaceDeclaration( Namespace.findDavNamespace() ) );
        l_out.println( ">\n" );

        // If the request path cannot form a URL, a 404 error is issued and the partly built buffer
        // is discarded unsent.
        String l_url = null;
        try
        {
            l_url = new URL( m_context, p_wdReq.getRequestFullPath() ).toString();
        }
        catch( MalformedURLException l_mfe )
        {
            p_status.doError( m_context, HttpServletResponse.SC_NOT_FOUND, "Could not construct URL" );
            return;
        }
        // The top call starts at depth 0 with the children of the parser's root node, which are
        // the properties requested for the request URL itself.
        expand( l_out, l_url, 0, m_parser.getPropertyTree().getChildren() );

        l_out.println( "</D:multistatus>" );

        // send the response
        HttpServletResponse l_res = m_context.getHttpServletResponse();
        // 207 Multi-Status is recorded on the status object as well as set on the HTTP response.
        p_status.setStatusCode( 207 );

        l_res.setContentType( Xml.XML_CONTENT_TYPE );
        l_res.setStatus( 207 );
        
        try
        {
            l_res.setContentLength( l_bytes.size() );
            
            l_bytes.writeTo( l_res.getOutputStream() );
        }
        catch( IOException ioe )
        {
            p_status.doException( m_context, p_wdReq, ioe );
        }
    }
    
    private ExpandPropertyReportImpl() { }
    
    /**
     * Writes one D:response for p_url. The depth is incremented on entry and that incremented
     * value is passed to nested calls, so the top call runs at 1 and each href level adds one. At
     * RECURSION_LIMIT the response carries only a 403 status. A null property array, meaning the
     * URL matched neither a principal nor a resource, yields a 502 status instead.
     */
    private void expand( PrintWriter p_out, 
                         String p_url, 
                         int p_depth,
                         Tree[] p_requestedPropertyTree )
        throws BridelinException
    {
        p_out.println( "<D:response>" );
        p_out.println( "<D:href>" + p_url + "</D:href>" );

        if( ++p_depth >= RECURSION_LIMIT )
        {
            p_out.println( Xml.DavElement( "status", FORBIDDEN_STATUS ) );
        }
        else
        {
            RequestedProperty[] l_props = getRequestedProperties( p_url, p_requestedPropertyTree );

            if( l_props != null )
            {
                Vector l_notFoundProperties = new Vector();
                Vector l_foundProperties = new Vector();

                // Found properties that have child requests and a non-empty value are written
                // inline in their own propstat, because their hrefs must be expanded in place.
                // Other found properties are collected and written together after the loop.
                for( int i = 0; i < l_props.length; )
                {
                    if( ! l_props[ i ].isFound() )
                    {
                        // Missing properties carry a null value and are grouped under a single 404
                        // propstat.
                        l_notFoundProperties.add( new Object[] { l_props[ i ].getPropertyID(), null } );
                    }
                    else
                    {
                        Tree[] l_propsToExpand = l_props[ i ].getPropertiesToExpand();
                        String l_value = l_props[ i ].getValue();

                        if( l_propsToExpand != null && l_propsToExpand.length > 0 &&
                            l_value != null && l_value.length() > 0 )
                        {
                            p_out.print( "<D:propstat>" );
                            p_out.print( "    <D:prop" );

                            // write the namespace declaration of this property
                            Namespace l_ns = l_props[ i ].getPropertyID().getNamespace();
                            // A declaration is written only for a namespace with a non-zero ID and
                            // a non-empty name; otherwise the element is opened without one.
                            if( l_ns.getID() != 0 && l_ns.getName().length() > 0 )
                            {
                                p_out.print( " " + WebdavUtil.getNamespaceDeclaration( l_ns ) );
                            }

                            p_out.print( "><" +
                                         WebdavUtil.getNamespacePrefix( l_ns ) +
                                         l_props[ i ].getPropertyID().getPropertyName() + " " );

                            // write namespace declarations for namespaces used in value
                            PropertyImpl l_prop = l_props[ i ].getPropertyImpl();
                            // Only resource-backed properties carry a PropertyImpl, so values
                            // taken from a principal get no extra namespace declarations.
                            if( l_prop != null )
                            {
                                Namespace[] l_nss = ( Namespace[] ) l_prop.getPropertyValueNamespaces().toArray( new Namespace[ 0 ] );
                                for( int j = 0; j < l_nss.length; j++ )
                                {
                                    p_out.print( WebdavUtil.getNamespaceDeclaration( l_nss[ j ] ) + " " );
                                }
                            }

                            p_out.print( ">" );

                            // print the value of the property and expand the hrefs if necessary
                            int indexOf;
                            int l_hrefEnd;
                            // Each pass prints the text before the next <D:href>, recurses on the
                            // URL between it and the following </D:href>, then drops everything
                            // through that end tag. The offsets 8 and 9 are the lengths of
                            // "<D:href>" and "</D:href>". For the value "<D:href>/a</D:href>x",
                            // one pass recurses on "/a" and leaves "x", which is printed after the
                            // loop.
                            while( ( indexOf = l_value.indexOf( "<D:href>" ) ) > -1 )
                            {                                
                                p_out.print( l_value.substring( 0, indexOf ) );

                                // recursively call expand for each embedded <href> element
                                l_hrefEnd = l_value.indexOf( HREF_END );
                                expand( p_out, 
                                        l_value.substring( indexOf + 8, l_hrefEnd ), 
                                        p_depth, 
                                        l_propsToExpand );

                                l_value = l_value.substring( l_hrefEnd + 9 );
                            }

                            p_out.print( l_value );
                            
                            p_out.print( "</" + WebdavUtil.getNamespacePrefix( l_props[ i ].getPropertyID().getNamespace() ) +
                                         l_props[ i ].getPropertyID().getPropertyName() + ">" );
                            
                            p_out.println( "</D:prop>" );
                            p_out.println( "<D:status>" + FOUND_STATUS + "</D:status>" );
                            p_out.println( "</D:propstat>" );
                        }
                        else
                        {
                            // The value stored here is written as is, with no href expansion.
                            l_foundProperties.add( new Object[] { l_props[ i ].getPropertyID(), l_props[ i ].getValue() } );
                        }
                    }
                    i++;
                }

                // These grouped propstats follow any inline propstats written in the loop, found
                // before not found.
                PropfindResponse.genPropstatElement( p_out, l_foundProperties, FOUND_STATUS );
                PropfindResponse.genPropstatElement( p_out, l_notFoundProperties, NOTFOUND_STATUS );
            }
            else
            {
                p_out.println( Xml.DavElement( "status", BADGATEWAY_STATUS ) );
            }
        }
        p_out.println( "</D:response>" );
    }

    /**
     * Outcome of looking up one requested property. The one-argument constructor marks it not
     * found, and the string form holds a principal's property value. The PropertyImpl form also
     * keeps the property, so expand can declare the namespaces its value uses. m_expand is the
     * child subtree listing which properties to report for URLs found in the value.
     */
    private class RequestedProperty
    {
        private RequestedProperty( PropertyID p_id )
        {
            m_id    = p_id;
            m_found = false;
        }
        private RequestedProperty( PropertyID p_id, String p_value, Tree[] p_expand )
        {
            m_id     = p_id;
            m_value  = p_value;
            m_found  = true;
            m_expand = p_expand;
        }
        private RequestedProperty( PropertyID p_id, PropertyImpl p_prop, Tree[] p_expand )
        {
            m_id     = p_id;
            m_value  = p_prop.getValueForXML();
            m_prop   = p_prop;
            m_found  = true;
            m_expand = p_expand;
        }
        private boolean isFound() { return m_found; }
        private PropertyID getPropertyID() { return m_id; }
        private Tree[] getPropertiesToExpand() { return m_expand; }
        private String getValue() { return m_value; }
        private PropertyImpl getPropertyImpl() { return m_prop; }
        private PropertyID m_id;
        private PropertyImpl m_prop;
        private boolean m_found;
        private String m_value;
        private Tree[] m_expand;
    }
    
    /**
     * Returns one RequestedProperty for each child of p_requestedPropertyTree, in the same order;
     * each child's node must be a PropertyID. Returns null only when the URL names no principal
     * and no usable resource.
     */
    private RequestedProperty[] getRequestedProperties( String p_url,
                                                        Tree[] p_requestedPropertyTree )
        throws BridelinException
    {
        ArrayList l_return = new ArrayList();

        PropertyID[] l_requestedProps = new PropertyID[ p_requestedPropertyTree.length ];
        for( int i = 0; i < p_requestedPropertyTree.length; i++ )
        {
            l_requestedProps[ i ] = ( PropertyID ) p_requestedPropertyTree[ i ].getNode();
        }

        // first, see if the resource is a principal
        Principal l_principal = PrincipalManager.findPrincipalByURL( p_url );
        
        if( l_principal == null )
        {
            WebdavResource l_resource = getWebdavResourceFromUrl( p_url );

            // A NoBridelinResource is treated the same as a failed lookup.
            if( l_resource == null || l_resource instanceof NoBridelinResource ) 
            {
                return null;
            }

            for( int i = 0; i < l_requestedProps.length; i++ )
            {
                PropertyImpl l_prop = l_resource.findProperty( l_requestedProps[ i ] );
                if( l_prop == null )
                {
                    l_return.add( new RequestedProperty( l_requestedProps[ i ] ) );
                }
                else
                {
                    l_return.add( new RequestedProperty( l_requestedProps[ i ], l_prop, p_requestedPropertyTree[ i ].getChildren() ) );
                }
            }
        }
        else
        {
            Property[] l_props = l_principal.getProperties( m_context );

            for( int i = 0; i < l_requestedProps.length; i++ )
            {
                boolean l_found = false;
                // A principal property matches on namespace name and local name together; the
                // first match is used and the inner loop stops there.
                for( int j = 0; ! l_found && j < l_props.length; j++ )
                {
                    if( l_requestedProps[ i ].getNamespaceName().equals( l_props[ j ].getNamespaceName() ) &&
                        l_requestedProps[ i ].getPropertyName().equals( l_props[ j ].getName() ) )
                    {
                        l_return.add( new RequestedProperty( l_requestedProps[ i ], 
                                                             l_props[ j ].getValue(),
                                                             p_requestedPropertyTree[ i ].getChildren() ) );
                        l_found = true;
                    }
                }
                if( ! l_found )
                {
                    l_return.add( new RequestedProperty( l_requestedProps[ i ] ) );
                }
            }
        }

        return ( RequestedProperty[] ) l_return.toArray( new RequestedProperty[ 0 ] );
    }
    
    /**
     * This returns null for a malformed URL or for any BridelinException during lookup. The caller
     * reports either case as 502.
     */
    private WebdavResource getWebdavResourceFromUrl( String p_url )
    {
        VirtualServer l_vs = null;

        try
        {
            l_vs = VirtualServer.find( new URL( p_url ) );
        }
        catch( MalformedURLException l_mue )
        {
            return null;
        }

        try
        {
            return WebdavResource.getWebdavResource( l_vs, p_url, true, m_context );
        }
        catch( BridelinException l_xe )
        {
            return null;
        }
    }
    
    private ReportDocHandler m_docHandler;
    private ExpandPropertyParserImpl m_parser;
    private BridelinServletContext m_context;

    private static final String FOUND_STATUS      = "HTTP/1.1 200 OK";
    private static final String FORBIDDEN_STATUS  = "HTTP/1.1 403 Forbidden";
    private static final String NOTFOUND_STATUS   = "HTTP/1.1 404 Not Found";
    private static final String BADGATEWAY_STATUS = "HTTP/1.1 502 Bad Gateway";

    private static final String HREF_END          = "</D:href>";
    
    /**
     * With the top call at depth 1, the request URL and up to eight nested href levels report
     * properties, and the ninth nested level gets 403.
     */
    private static final int RECURSION_LIMIT = 10;

    private static final String RCSVersion= ClassVersionCache.addClass( "$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/report/ExpandPropertyReportImpl.java,v 42.2 2004/10/07 21:16:46 devuser1 Exp $" );
}
