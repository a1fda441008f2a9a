/*
 * Writes the 201 Created response for a ticket request: the Ticket and Date headers, then an XML
 * prop body whose ticketdiscovery element holds the resource's ticket discovery property value. If
 * that value does not already mention the new ticket's ID, the ticket's own discovery XML is
 * appended. The body is built in memory first, so the Content-Length header can be set before
 * anything is written to the response stream.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.PropertyImpl;
import com.bridelin.fileSystem.properties.UnsupportedPropertyException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.TicketImpl;
import com.bridelin.storageServer.permissions.api.Ticket;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.properties.TicketDiscoveryProperty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TicketXml {

    /**
     * This method prints out the XML for a successful Ticket request.
     *
     * <p>
     *    Here's an example of what we output:
     * <pre>
     *  &lt;?xml version="1.0"?&gt;
     *  &lt;D:prop xmlns:D="DAV:" xmlns:ns-1="http://www.bridelin.com/namespaces/StorageServer"&gt;
     *      &lt;ns-1:ticketdiscovery&gt;
     *      &lt;ns-1:ticketInfo&gt;
     *          &lt;ns-1:ticket id="2jmj7l5rbzu8l"&gt;
     *              &lt;ns-1:owner&gt;someuser&lt;/ns-1:owner&gt;
     *              &lt;ns-1:timeout&gt;Second-643&lt;/ns-1:timeout&gt;
     *              &lt;ns-1:visits&gt;4&lt;/ns-1:visits&gt;
     *          &lt;/ns-1:ticket&gt;
     *      &lt;/ns-1:ticketInfo&gt;
     *      &lt;/ns-1:ticketDiscovery&gt;
     *      &lt;ns-1:visits&gt;8&lt;/ns-1:visits&gt;
     *  &lt;/D:prop&gt;
     * </pre>
     *
     */
    public static int printSuccess(Ticket p_ticket, WebdavResource p_resource, HttpServletRequest p_req, HttpServletResponse p_res, Context p_context) throws StorageServerException{
        // Either failure of the property lookup is wrapped in StorageServerException with the same
        // code and the request context.
        PropertyImpl l_ticketDiscovery;
        try {
                l_ticketDiscovery = p_resource.findProperty(TicketDiscoveryProperty.TICKET_DISCOVERY.getPropertyID());
        } catch (UnsupportedPropertyException l_upe) {
            throw new StorageServerException("TicketXml:60", l_upe, p_context);
        } catch (InvalidRequestException l_ire) {
            throw new StorageServerException("TicketXml:60", l_ire, p_context);
        }
        // The Ticket header carries the ticket ID so a client can use the ticket without parsing
        // the body.
        p_res.setHeader("Ticket", p_ticket.getTicketID());

        p_res.setHeader("Date", WebdavUtil.formatHTTPDate(ServletUtil.getGMT()));

        // always a 201 Created with a ticket
        p_res.setStatus(java.net.HttpURLConnection.HTTP_CREATED);

        // begin constructing our XML file
        p_res.setContentType(Xml.XML_CONTENT_TYPE);
        // The body is buffered so its byte count is known before sending; 1024 is only the
        // starting capacity.
        ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
        PrintWriter l_out;

        try {
            l_out = WebdavUtil.getBufferedPrintWriter(l_bytes);
        } catch (InternalException l_ie) {
            throw new StorageServerException("TicketXml:5", l_ie, p_context);
        }
        l_out.println(Xml.XML_HEADER);
        l_out.println("<D:prop xmlns:D=\"DAV:\" xmlns:ns-1=\"http://www.bridelin.com/namespaces/StorageServer\">");
        l_out.println("<ns-1:ticketdiscovery>");
        // A missing property is treated as empty text, which cannot contain the ID, so the
        // ticket's own discovery value is used instead.
        String l_discovery = "";
        if (l_ticketDiscovery != null) {
            l_discovery = l_ticketDiscovery.getValue();
        }
        // This is a substring test, so the ID appearing anywhere in the property value counts as
        // already present.
        if (l_discovery.indexOf(p_ticket.getTicketID()) != -1) {
            // ticket discovery was defined on the resource correctly.
        } else{
            TicketImpl l_ticketImpl;
            try {
				// Requires the Ticket to be a TicketImpl; any other implementation raises
				// ClassCastException, which is not caught here.
				l_ticketImpl = (TicketImpl) p_ticket;
				l_discovery += l_ticketImpl.getTicketDiscoveryValue(p_context);
            } catch( BridelinException l_xe ) {
                // A StorageServerException keeps its own code; other BridelinExceptions are wrapped.
                if( l_xe instanceof StorageServerException ) {
                    throw (StorageServerException) l_xe;
                } else {
                    throw new StorageServerException("TicketXml:92", l_xe, p_context );
                }
            }
        }
        // The discovery value is printed exactly as it is, without escaping, so it must already be
        // well-formed XML.
        l_out.print(l_discovery);
        l_out.println("</ns-1:ticketdiscovery>");
        l_out.println("</D:prop>");


        // we're finished creating the file
        p_res.setContentLength(l_bytes.size());
        try{
            l_bytes.writeTo(p_res.getOutputStream());
        }catch(java.io.IOException l_ioe){
            throw new StorageServerException("TicketXml:10", l_ioe, p_context);
        }

        // Returns the same status that was already set on the response.
        return java.net.HttpURLConnection.HTTP_CREATED;
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/TicketXml.java,v 42.4 2004/05/06 01:38:18 devuser4 Exp $");

}
