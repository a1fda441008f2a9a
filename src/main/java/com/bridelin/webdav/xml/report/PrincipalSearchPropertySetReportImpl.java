/*
 * Answers the DAV:principal-search-property-set report. doReport rejects any Depth other than 0
 * and builds the XML body in memory. It then calls genPrincipalSearch once for each searchable
 * property from PrincipalManager, using descriptions localized by the request's Accept-Language.
 * Finally it sets the content length and copies the buffer to the response.
 */
package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PropertyName;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavStatusImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>PrincipalSearchPropertySetReportImpl</code> Report provides
 * handling for the DAV:principal-search-property-set report.
 * The <code>name</code> and MessageBundle/description returned correspond
 * to the searchable properties returned by
 * <code>PrincipalManager.getSearchableProperties</code>
 *
 */
public class PrincipalSearchPropertySetReportImpl implements Report {

public PrincipalSearchPropertySetReportImpl() {
	// no implementation
}

public String getName() {
	return "principal-search-property-set";
}

public void doReport(	BridelinServletContext p_context,
						WebdavRequestImpl p_wdReq,
						WebdavStatusImpl p_status,
						String p_depthHeader)
		throws BridelinException {
	// A missing Depth header is accepted like "0"; any other value, such as "1", gets a 400 before
	// any header or body is written.
	if (p_depthHeader != null && !p_depthHeader.equals("0")) {
		p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, "Depth must be 0 or unspecificed");
		return;
	}
	HttpServletResponse l_res = p_context.getHttpServletResponse();
	l_res.setContentType(Xml.XML_CONTENT_TYPE);
	// Buffering the whole document lets the exact byte count be sent as Content-Length before
	// anything reaches the client.
	ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
	PrintWriter l_out = WebdavUtil.getBufferedPrintWriter(l_bytes);
	l_out.println(Xml.XML_HEADER);
	// The status is set before the body is written; an IOException while copying the buffer goes
	// to doException instead.
	p_status.setStatusCode(HttpServletResponse.SC_OK);	// assume success
	l_out.println("<D:principal-search-property-set " +
			WebdavUtil.getNamespaceDeclaration(Namespace.findDavNamespace()) +
            ">");
	PropertyName[] l_searchableProps = PrincipalManager.getSearchableProperties();
	// A null array produces an element holding only its namespace declaration.
	if (l_searchableProps != null) {
		// One bundle serves every property, and its locale is echoed as xml:lang on each
		// description.
		MessageBundle mb =
			PrincipalManager.getPropertyMessageBundle(p_context.getHttpServletRequest().getHeader("Accept-Language"));
		for (int i = 0; i < l_searchableProps.length; i++) {
			genPrincipalSearch(l_out, l_searchableProps[i], mb);
		}
	}
	l_out.println("</D:principal-search-property-set>");

	try {
		l_res.setContentLength(l_bytes.size());
		l_bytes.writeTo(l_res.getOutputStream());
	}
	catch(IOException l_ioe) {
		p_status.doException(p_context, p_wdReq, l_ioe);
	}
}

protected void genPrincipalSearch(PrintWriter p_out, PropertyName p_prop, MessageBundle p_bundle) {
	p_out.println("  <D:principal-search-property>");
	p_out.print("    <D:prop>");

	// DAV: properties reuse the D: prefix declared on the root element, while others declare a
	// default namespace on themselves, e.g. name "foo" in "urn:x" gives <foo xmlns="urn:x" />.
	if (p_prop.getNamespaceName().equals("DAV:")) {
		p_out.print("<D:" + p_prop.getName() + "/>");
	} else {
		p_out.print("<" + p_prop.getName() + " xmlns=\"" + p_prop.getNamespaceName() + "\" />");
	}
	p_out.println("</D:prop>");
	p_out.print("    <D:description xml:lang=\"" + p_bundle.getLocale() + "\" >");
	// The description is the bundle entry keyed by the property's message name.
	p_out.print(p_bundle.getString(p_prop.getMessageName()));
	p_out.println("</D:description>");
	p_out.println("  </D:principal-search-property>");
}

/**
 * Registers this class's version header with ClassVersionCache when the class loads.
 */
static private final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/report/PrincipalSearchPropertySetReportImpl.java,v 42.4 2004/09/23 15:26:08 jdoe Exp $");
}
