/*
 * Renders the ticket discovery property by concatenating the discovery text of every ticket
 * attached to the wrapped resource. Each ticket is cast to TicketImpl and formats itself against
 * the resource's context. If any ticket fails, the partial text is dropped, the error is logged
 * and the property value becomes empty.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.permissions.TicketImpl;
import com.bridelin.storageServer.permissions.api.Ticket;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.WebdavResource;

public class TicketDiscoveryProperty extends WebdavPropertyImpl
	{
	public static final PropertyDefinitionImpl TICKET_DISCOVERY = new TicketDiscoveryDefinition();

	public TicketDiscoveryProperty(WebdavResource p_resource )
		{
		super(TICKET_DISCOVERY,p_resource);
		}

	public String getValue()
		{
		// A resource with no tickets yields an empty string.
		Ticket [] l_tickets=m_resource.getTickets();
		try
			{
			StringBuffer l_returnValue = new StringBuffer("");
			for (int i=0; i<l_tickets.length; i++)
				{
				// Every ticket returned by the resource must be a TicketImpl, or the cast fails.
				l_returnValue.append(((TicketImpl)l_tickets[i]).getTicketDiscoveryValue(m_resource.getContext()));
				}

			return l_returnValue.toString();
			}
		catch (BridelinException l_sse)
			{
			((ContextImpl)m_resource.getContext()).popException();
			// Returning "" instead of rethrowing lets the property still appear with an empty
			// value, after popException has been called on the context above.
			XSSLog.logException(XSSLog.ERROR, "TicketDiscoveryProperty:266", l_sse);
			return("");
			}
		}

	//
	//	Private classes
	//

	private static class TicketDiscoveryDefinition extends PropertyDefinitionImpl
		{
		public TicketDiscoveryDefinition()
			{
			super(new PropertyID(Namespace.findBridelinNamespace(),"ticketdiscovery"),0,true,false,false);
			}
		}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/TicketDiscoveryProperty.java,v 1.4 2004/06/05 01:40:09 bjones Exp $");

	}
