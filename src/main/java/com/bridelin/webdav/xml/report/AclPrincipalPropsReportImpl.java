package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.ReportNotSupportedException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavStatusImpl;
import com.bridelin.webdav.xml.PropfindResponse;
import com.bridelin.webdav.xml.ReportDocHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/** Find properties for the principal(s) in the ACL of the requested resource.
 * <p>
 * Here is an example of this request:
 * <pre>
 * REPORT /public/ HTTP/1.1
 * Accept: * xml
 * Content-Type: text/xml
 * Content-Length: 152
 * Connection: keep-alive
 * User-Agent: Squeak/1.2.4 DAV WebDAV Library
 * Depth: 0
 * &#63;xml version="1.0" encoding="UTF-8"&#63;
 * &#60;D:acl-principal-prop-set xmlns:D="DAV:"&#62;
 *   &#60;D:prop>
 *     &#60;D:displayname/&#62;
 *     &#60;D:group-membership/&#62;
 *   &#60;/D:prop&#62;
 * &#60;/D:acl-principal-prop-set&#62;
 * </pre>
 */
public class AclPrincipalPropsReportImpl implements Report {
    
    /** the parser which runs the report */
    private ReportDocHandler m_docHandler;
    /** The specialized parser to parse PROPFIND request (not allprop or propname) */
    private SinglePropElementParserImpl m_parser;

    /** Construct with specified docHandler */
    public AclPrincipalPropsReportImpl(ReportDocHandler p_docHandler) {
        m_docHandler = p_docHandler;
        // The handler's parser must be a SinglePropElementParserImpl or a subclass of it, or
        // construction fails with ClassCastException.
        m_parser = (SinglePropElementParserImpl)m_docHandler.getParser();
    }

    /**
     * Get the name of the Report <code>acl-principal-prop-set</code>
     */
    public String getName() {
        return "acl-principal-prop-set";
    }

    /** Process the principal property query and send the results to the client */
    public void doReport(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status, String p_depthHeader) throws BridelinException {
        if (m_docHandler == null) {
            p_status.doError(p_context, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null);
            return;
        }

        // verify that depth is 0 or unspecified
        if (!p_depthHeader.equals("0")) {
            p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, "Depth must be 0 or unspecificed");
            return;
        }

        // this report does not operate on Principals
        if (p_wdReq.isPrincipalRequest()) {
            throw new ReportNotSupportedException(p_context);
        }

        // get the list of requested properties from the document
        Vector l_propList = new Vector();
        // With no parser the list stays empty, so each principal gets a response holding only its
        // href.
        if (m_parser != null) {
            l_propList = m_parser.getPropList();
        }

        // get the list of principals
        Vector l_principals = getUniquePrincipals(p_context, p_wdReq);

        // prepare the response
        HttpServletResponse l_res = p_context.getHttpServletResponse();
        l_res.setContentType(Xml.XML_CONTENT_TYPE);

        // The whole body is built in memory so Content-Length can be set before anything is
        // written.
        ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
        PrintWriter l_out = WebdavUtil.getBufferedPrintWriter( l_bytes );
        l_out.println(Xml.XML_HEADER);

        // 207 Multi-Status
        p_status.setStatusCode(207);
        l_res.setStatus(207);
        l_out.println("<D:multistatus " + WebdavUtil.getNamespaceDeclaration(Namespace.findDavNamespace()) + ">");

        for (int i=0; i<l_principals.size(); i++) {
            Principal l_principal = (Principal) l_principals.elementAt(i);

            Vector l_successProps = new Vector();
            Vector l_failedProps = new Vector();

            for (int j=0; j<l_propList.size(); j++) {
                PropertyID l_requestedProp = (PropertyID)l_propList.elementAt(j);

                Property l_prop = findProperty(l_principal.getProperties(p_context), l_requestedProp.getPropertyName(), l_requestedProp.getNamespaceName());

                // A property that exists but has a null value is reported as 404, the same as a
                // missing one.
                if (l_prop != null && l_prop.getValue() != null) {
                    // Each entry is a {PropertyID, value} pair; failed entries carry a null value.
                    Object[] l_successArray = new Object[2];
                    l_successArray[0] = l_requestedProp;
                    l_successArray[1] = l_prop.getValue();
                    l_successProps.add(l_successArray);
                } else {
                    Object[] l_failedArray = new Object[2];
                    l_failedArray[0] = l_requestedProp;
                    l_failedArray[1] = null;
                    l_failedProps.add(l_failedArray);
                }
            }

            l_out.println("  <D:response>");
            l_out.println("    " + Xml.DavElement("href", l_principal.getPrincipalURL(p_context)));

            // add the propstats, if we have at least one property
            if (l_successProps.size() + l_failedProps.size() > 0) {
                PropfindResponse.genPropstatElement(l_out, l_successProps, "HTTP/1.1 200 OK");
                PropfindResponse.genPropstatElement(l_out, l_failedProps, "HTTP/1.1 404 Not Found");
            }


            l_out.println("  </D:response>");
        }

        l_out.println("</D:multistatus>");
        try {
            l_res.setContentLength(l_bytes.size());
            l_bytes.writeTo(l_res.getOutputStream());
        } catch ( IOException l_ioe ) {
            // The status has already been set to 207 when this runs, so the failure is passed to
            // doException.
            p_status.doException(p_context, p_wdReq, l_ioe);
        }
    }

    /** Get the list of unique principal for the specified request (file/folder) */
    protected Vector getUniquePrincipals(BridelinServletContext p_context, WebdavRequestImpl p_wdReq) throws StorageServerException, BridelinException {
        // Principals are kept in ACE order, and contains() removes duplicates by equals, so each
        // principal appears in the response only once.
        Vector l_principals = new Vector(10);
        
        // get all of the ace's for the entry, do not descend into children.
        FileSystemEntry l_fse = p_wdReq.getWebdavResource().getEntry();
        AccessControlEntry[] l_aces = l_fse.getPrincipalAccessControlEntries();
        
        for (int i=0; i<l_aces.length; i++) {
            String l_principalID = l_aces[i].getPrincipalID();

            // ignore a few of the special principals
            if (l_principalID.equals("ALL_PRINCIPALS@PUBLIC") ||
                    l_principalID.equals("AUTHENTICATED@PUBLIC")  ||
                    l_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
                continue;

            // OWNER@PUBLIC is resolved to the entry's actual owner, so it merges with any explicit
            // ACE for that same principal.
            if (l_principalID.equals("OWNER@PUBLIC")) {
                l_principalID = l_fse.getEntryOwnerPrincipalID();
            }

            // find the Principal object for this ID
            Principal l_principal;
            // The context's own lookup is used when available; otherwise the static
            // PrincipalManager lookup is used.
            if (p_context instanceof ContextImpl) {
                l_principal = ((ContextImpl)p_context).findPrincipal(l_principalID);
            } else {
                l_principal = PrincipalManager.findPrincipal(l_principalID);
            }

            // add the principal if necessary
            if (!l_principals.contains(l_principal)) {
                l_principals.add(l_principal);
            }
        }

        return l_principals;
    }

    /** Find the specified property in the property array */
    protected Property findProperty(Property[] p_props, String p_name, String p_namespace) {
        // A null property array is treated as empty, so null is returned.
        for (int i = 0; p_props != null && i < p_props.length; i++) {
            if (p_props[i].getName().equals(p_name) && p_props[i].getNamespaceName().equals(p_namespace)) {
                return p_props[i];
            }
        }
        return null;
    }

    // Disallow no argument construction
    private AclPrincipalPropsReportImpl() { }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/report/AclPrincipalPropsReportImpl.java,v 42.8 2004/10/13 14:55:56 asmith Exp $");
}
