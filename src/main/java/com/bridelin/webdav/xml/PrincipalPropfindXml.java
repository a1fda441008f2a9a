/*
 * Writes a WebDAV 207 multistatus XML reply listing properties of a set of principal URL maps.
 * print sets the content type and Date header and picks an in-memory byte buffer, wrapped in gzip
 * when the client asks for it. It then writes the root element and one response per map through
 * printResponseElement. Before each response the buffer is handed to an EncodingUtil writer if it
 * exceeds 200000 bytes, and the rest is sent at the end. Found properties go into a 200 propstat
 * and missing ones into a 404 propstat.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.PropertyName;
import com.bridelin.security.api.URLMap;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.EncodingUtil;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.api.WebdavStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrincipalPropfindXml
{

    /**
     * p_mode is compared with "PROP" and, in printResponseElement, with "PROPNAME"; any other
     * value lists every property of each map with its value. p_selectProps is read only in PROP
     * mode.
     */
    public static void print( BridelinServletContext p_context, URLMap[] p_maps, WebdavStatus p_status, PropertyName[] p_selectProps, String p_mode ) throws BridelinException
    {

        HttpServletRequest l_req = p_context.getHttpServletRequest();
        HttpServletResponse l_res = p_context.getHttpServletResponse();

        // Gzip is used only when the request asks for it; otherwise bytes go straight into
        // l_bytes.
        boolean l_bUseGzip = EncodingUtil.isGzipRequested( l_req );

        l_res.setContentType( Xml.XML_CONTENT_TYPE ); 

        l_res.setHeader( "Date", WebdavUtil.formatHTTPDate( ServletUtil.getGMT() ) );

        // Setup the output streams if we are using gzip
        ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
        GZIPOutputStream      l_gzip  = null;
        OutputStream          l_osBuffered = null;

        if( l_bUseGzip )
        {
            try
            {
                // The gzip stream writes into l_bytes, so under gzip the size check in the loop
                // counts compressed bytes, not XML characters.
                l_gzip = new GZIPOutputStream( l_bytes, 1024 );

                // Must be set before the headers are necessarily sent to client
                l_res.setHeader( "Content-Encoding", "gzip" );

                l_osBuffered = l_gzip;
            }
            catch( IOException l_ioe )
            {
                throw new StorageServerIOException( "PrincipalPropfindXml:107", l_ioe, p_context );
            }
        }
        else
        {
            l_osBuffered = l_bytes;
        }

        PrintWriter l_out = null;
        EncodingUtil l_chunk = null;

        try
        {
            l_out = WebdavUtil.getBufferedPrintWriter( l_osBuffered );
        }
        catch( InternalException l_ie )
        {
            throw new StorageServerException( "PropfindXml:5", l_ie, p_context );
        }

        try
        {
            // isChunkedAllowed tells the writer whether this request may receive a chunked reply;
            // the writer sends whatever has collected in l_bytes on flush and finish.
            l_chunk = new EncodingUtil( l_res, EncodingUtil.isChunkedAllowed( l_req ) );
        }
        catch( IOException l_ioe )
        {
            throw new StorageServerIOException( "PropfindXml:118", l_ioe, p_context );
        }

        // Threshold is checked only between responses, so one large response can push the buffer
        // well past it before the next check.
        final int l_maxSizeBuffer = 200000;

        l_out.println( Xml.XML_HEADER );

        l_out.print( "<D:multistatus xmlns:D=\"DAV:\"" );

        Hashtable l_namespacesInScope = null;
        // With no maps the root element is closed at once and no namespaces are declared, giving
        // an empty multistatus.
        if( p_maps.length > 0 )
        {
            // In PROP mode the namespaces of the selected properties are declared once on the
            // multistatus element; in other modes each response declares its own namespaces.
            if( p_mode.equals( "PROP" ) )
            {
                // Every selected property's namespace is declared once here, and the same table
                // supplies the prefixes used inside each response.
                l_namespacesInScope = getNamespacesInScope(p_selectProps);
                printNamespacesInScope( l_namespacesInScope, l_out );
            }

            l_out.println( ">" );

            for( int i=0; i<p_maps.length; i++ )
            {
                // Example: if the buffer holds 210000 bytes before the third map, it is flushed
                // and the third response starts in an emptied buffer; bytes left after the last
                // map wait for finish.
                if( l_bytes.size() > l_maxSizeBuffer )
                {
                    try
                    {
                        l_chunk.flush( l_bytes );
                    }
                    catch( IOException l_ioe )
                    {
                        throw new StorageServerIOException( "PrincipalPropfindXml:163", l_ioe, p_context );
                    }
                }

                // l_namespacesInScope is null outside PROP mode; printResponseElement then builds
                // its own table.
                printResponseElement( p_context, l_out, p_maps[i], p_mode, p_selectProps, l_namespacesInScope );
            }
        }
        else
        {
          l_out.println( ">" );
        }

        l_out.println( "</D:multistatus>" );

        // Status is recorded both on the WebdAV status object and on the servlet response after
        // the whole body has been written.
        p_status.setStatusCode( 207 );
        l_res.setStatus( 207 );

        try
        {
            if( l_bUseGzip )
            {
                // Finishing gzip first puts the trailer bytes into l_bytes, so the final chunk
                // send includes a complete gzip stream.
                l_gzip.finish();
            }

            l_chunk.finish( l_bytes );
        }
        catch( IOException l_ioe )
        {
            throw new StorageServerIOException( "PropfindXml:220", l_ioe, p_context );
        }
    }

    /**
     * In PROP mode p_namespacesInScope must hold an entry for each selected property's namespace
     * name, since the prefix lookup below reads it directly.
     */
    public static void printResponseElement( BridelinServletContext p_context, PrintWriter p_out, URLMap p_map, String p_mode, PropertyName[] p_selectProps, Hashtable p_namespacesInScope ) throws BridelinException
    {
        PropertyName[] l_props = null;

        if( p_mode.equals( "PROP" ) )
        {
            l_props = p_selectProps;
            p_out.println( "<D:response>" );
        }
        else // Other modes show all properties of the map
        {
            l_props = p_map.getProperties();
            // Reassigning the parameter affects only this call; the caller's table is unchanged.
            p_namespacesInScope = getNamespacesInScope(l_props);

            p_out.print( "<D:response" );
            printNamespacesInScope( p_namespacesInScope, p_out );
            p_out.println( ">" );
        }

        String ret = "    "+Xml.DavElement("href",p_map.getURL());

        p_out.println( ret );

        boolean l_anyPropsFound = false;
        Vector l_notFound = new Vector();

        for( int i=0; i<l_props.length; i++ )
        {
            // A property counts as found only if the map returns non-null for its namespace name
            // and local name.
            Property l_found = p_map.getProperty( l_props[i].getNamespaceName(), l_props[i].getName() );

            if( l_found != null )
            {
                // The 200 propstat is opened lazily on the first found property, so a map with no
                // found properties emits no empty 200 block.
                if( !l_anyPropsFound )
                {
                    p_out.println( "    <D:propstat>" );
                    p_out.println( "        <D:prop>" );

                    l_anyPropsFound = true;
                }

                // Use the prefix of the namespace declared in scope for this property
                Namespace l_ns = (Namespace)p_namespacesInScope.get( l_props[i].getNamespaceName() );
                // Tag is the prefix for the namespace followed by the local name, matching the
                // declarations printed on the root or response element.
                String l_tag = WebdavUtil.getNamespacePrefix(l_ns) + l_props[i].getName();

                p_out.print( "<" + l_tag );

                // PROPNAME mode reports names only, so every found property prints as an empty
                // element.
                String l_value = p_mode.equals( "PROPNAME" ) ? null : l_found.getValue();

                // Null and empty values both print as a self-closing element.
                if( l_value == null || l_value.length() == 0 )
                {
                    p_out.print( "/>" );
                }
                else
                {
                    p_out.print( ">" + l_value );
                    p_out.print( "</" + l_tag + ">" );
                }
            }
            else
            {
                l_notFound.add( l_props[i] );
            }
        }

        if( l_anyPropsFound )
        {
            p_out.println();
            p_out.println( "       </D:prop>" );
            p_out.println( "     <D:status>HTTP/1.1 200 OK</D:status>" );
            p_out.println( "     </D:propstat>" );
        }

        // Missing properties are collected during the loop and written together as empty elements
        // under a 404 status.
        if( l_notFound.size() > 0 )
        {
            p_out.println( "   <D:propstat>" );
            p_out.println( "      <D:prop>" );

            for( int i=0; i<l_notFound.size(); i++ )
            {
                PropertyName l_prop = (PropertyName)l_notFound.elementAt( i );

                // Use the prefix of the namespace declared in scope for this property
                p_out.print( Xml.Element(WebdavUtil.getNamespacePrefix((Namespace)p_namespacesInScope.get(l_prop.getNamespaceName())),l_prop.getName(), null, null) );
            }

            p_out.println();
            p_out.println( "       </D:prop>" );
            p_out.println( "     <D:status>HTTP/1.1 404 Not Found</D:status>" );
            p_out.println( "   </D:propstat>" );

        }

        p_out.println( "</D:response>" );
    }

    /**
     * Given a set of propertyNames from a select statement or from a match, determine which namespaces are involved
     **/
    private static Hashtable getNamespacesInScope(PropertyName[] p_props) throws InternalException
    {
        // DAV: is always entered first under the key "DAV:", so DAV properties never trigger a
        // lookup.
        Hashtable l_namespacesInScope = new Hashtable(10);
        l_namespacesInScope.put("DAV:",Namespace.findDavNamespace());
        for (int i = 0; i < p_props.length; i++)
        {
            // Each namespace name is looked up once; repeated names in p_props are skipped.
            if (!l_namespacesInScope.containsKey(p_props[i].getNamespaceName()))
            {
                Namespace l_ns = Namespace.find(p_props[i].getNamespaceName());
                if (l_ns == null)
                    l_ns = Namespace.getTemporaryNamespace(p_props[i].getNamespaceName());
                l_namespacesInScope.put(l_ns.getName(), l_ns);
            }
        }
        return l_namespacesInScope;
    }

    /**
     * Declarations print in Hashtable enumeration order, not insertion order.
     */
    private static void printNamespacesInScope(Hashtable p_namespacesInScope, PrintWriter p_out)
    {
        if (p_namespacesInScope != null)
        {
            Enumeration l_e = p_namespacesInScope.elements();
            while (l_e.hasMoreElements())
            {
                Namespace l_ns = (Namespace)l_e.nextElement();
            
                // DAV: is skipped because the root already declares it as xmlns:D, and empty names
                // are skipped because they have nothing to declare.
                if (!l_ns.getName().equals("DAV:") && (l_ns.getName().length() > 0))
                    p_out.print(" "+WebdavUtil.getNamespaceDeclaration(l_ns));
            }
        }
        else
        {
            // A null table writes no declarations and only logs when WebDAV tracing is on.
            if (XSSLog.m_bWebDavTrace) XSSLog.log(XSSLog.WEBDAV_TRACE, "PrincipalPropfindXml:253", "Warning: no namespaces passed into printNamespacesInScope");
        }
    }

    private static final String RCSVersion = ClassVersionCache.addClass( "$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/PrincipalPropfindXml.java,v 42.3 2004/04/13 23:03:05 jdoe Exp $" );
}
