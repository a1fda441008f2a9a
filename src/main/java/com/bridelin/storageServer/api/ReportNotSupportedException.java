/*
 * Precondition failure raised when a report is requested on a resource that does not support it,
 * giving a status code and a precondition element.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.security.api.Context;

/**
 *
 * Exception thrown when a report is not supported for a resource.
 *
 */

public class ReportNotSupportedException extends ContextException implements PreconditionException
{
	public ReportNotSupportedException(Context p_context)
	{
		super(p_context);
	}

  public int getStatusCode()
  {
  // Fixed status 403 (Forbidden) for this failure.
  return 403;
  }

  public String getPrecondition()
  {
  // Element built by Xml.DavElement from the name supported-report.
  return Xml.DavElement("supported-report");
  }
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/ReportNotSupportedException.java,v 42.1 2004/09/22 20:00:23 kwannamaker Exp $");
}
