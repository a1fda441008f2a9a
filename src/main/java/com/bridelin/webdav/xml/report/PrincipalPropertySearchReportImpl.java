/*
 * Answers a principal-property-search REPORT. doReport reads the search properties, values and
 * select list from the parser and then calls PrincipalManager.searchPrincipalURLSpace. It searches
 * from the request path for a principal URL, or from "/" when apply-to-principal-collection-set
 * was given. Results are capped by Parameters.getMaxPrincipalSearchResults, and a search stopped
 * at that cap raises MatchQuotaExceededException. Each found principal then gets a response with a
 * 200 and a 404 propstat for the select list, and the multistatus is buffered so Content-Length
 * can be set.
 */
package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.api.MatchQuotaExceededException;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalArray;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.PropertyName;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.Parameters;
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

public class PrincipalPropertySearchReportImpl implements Report
{
    private ReportDocHandler m_docHandler;
    /**
     * Left null when the handler is null; doReport then searches with empty arrays and selects
     * nothing.
     */
    private PrincipalPropertySearchParserImpl m_parser;

    // constructor
    public PrincipalPropertySearchReportImpl(ReportDocHandler p_docHandler)
    {
        m_docHandler=p_docHandler;
        if(m_docHandler!=null)
            m_parser=(PrincipalPropertySearchParserImpl)m_docHandler.getParser();
    }

    public String getName()
    {
        return"principal-property-search";
    }

    public void doReport(BridelinServletContext p_context,
                         WebdavRequestImpl p_wdReq,
                         WebdavStatusImpl p_status,
                         String p_depthHeader)throws BridelinException
    {
        // Any depth other than "0" gets a 400 before anything is written.
        if(!p_depthHeader.equals("0"))
        {
            p_status.doError(p_context,HttpServletResponse.SC_BAD_REQUEST,
                             "Depth must be 0");
            return;
        }

        // Empty defaults keep the search call valid when there is no parser.
        String[] l_searchValues=new String[0];
        PropertyName[] l_searchProps=new PropertyName[0];
        Vector l_selectProps;

        if(m_parser!=null)
        {
            l_searchProps=m_parser.getSearchProps();
            l_searchValues=m_parser.getSearchValues();
            l_selectProps=m_parser.getSelectProps();
        }
        else
        {
            l_selectProps=new Vector();
        }

        HttpServletResponse l_res=p_context.getHttpServletResponse();
        l_res.setContentType(Xml.XML_CONTENT_TYPE);

        ByteArrayOutputStream l_bytes=
            new ByteArrayOutputStream(1024);
        PrintWriter l_out=WebdavUtil.getBufferedPrintWriter(l_bytes);
        l_out.println(Xml.XML_HEADER);
        
        PrincipalArray l_pr=null;
        // When neither scope applies, l_pr stays null and the reply is an empty multistatus.
        if(p_wdReq.isPrincipalRequest())
        {
            l_pr=PrincipalManager.searchPrincipalURLSpace(p_wdReq.getRequestFullPath(),
                                             l_searchProps,
                                             l_searchValues,
                                             Parameters.getMaxPrincipalSearchResults(),
                                             p_context);
        }
        else if((m_parser!=null)&&m_parser.getApplyToPrincipalCollectionSet())
        {
            // apply-to-principal-collection-set widens the search to the whole principal space
            // from the root.
            l_pr=PrincipalManager.searchPrincipalURLSpace("/",
                                             l_searchProps,
                                             l_searchValues,
                                             Parameters.getMaxPrincipalSearchResults(),
                                             p_context);
        }

        Principal[] l_prs=null;

        if(l_pr!=null)
        {
            // Hitting the result limit aborts with an exception before the 207 status is set or
            // any body is sent.
            if(l_pr.wasQueryStopped())
                throw new MatchQuotaExceededException();
            l_prs=l_pr.getPrincipals();
        }

        p_status.setStatusCode(207);
        l_res.setStatus(207);

        // The root element declares the DAV namespace through the shared namespace helper, not a
        // fixed string.
        l_out.println(new StringBuffer().append("<D:multistatus ")
            .append(WebdavUtil.getNamespaceDeclaration(Namespace.findDavNamespace()))
            .append(">").toString());

        for(int i=0;((l_prs!=null)&&(i<l_prs.length));i++)
        {
            Vector l_successProps=new Vector();
            Vector l_failedProps=new Vector();

            // Properties are fetched once per principal and searched again for each select
            // property.
            Property[] l_props=l_prs[i].getProperties(p_context);
            for(int j=0;(l_selectProps!=null)&&(j<l_selectProps.size());j++)
            {
                PropertyID l_selectProp=(PropertyID)l_selectProps.elementAt(j);
                Property l_prop=
                    findProperty(l_props,
                                 l_selectProp.getNamespaceName(),
                                 l_selectProp.getPropertyName());
                // A property that is missing or has a null value goes into the 404 propstat.
                if((l_prop!=null)&&(l_prop.getValue()!=null))
                    l_successProps.add(new Object[]{l_selectProp,l_prop.getValue()});
                else
                    l_failedProps.add(new Object[]{l_selectProp,null});
            }

            l_out.println("  <D:response>");
            l_out.println(Xml.DavElement("href",
                          l_prs[i].getPrincipalURL(p_context)));

            // With no select list each principal gets a bare 200 status.
            if((l_successProps.size()+l_failedProps.size())>0)
            {
                PropfindResponse.genPropstatElement(l_out,l_successProps,
                    "HTTP/1.1 200 OK");
                PropfindResponse.genPropstatElement(l_out,l_failedProps,
                    "HTTP/1.1 404 Not Found");
            }
            else
            {
                l_out.println("    <D:status>HTTP/1.1 200 OK</D:status>");
            }

            l_out.println("  </D:response>");
        }
        l_out.println("</D:multistatus>");

        try
        {
            // Content-Length comes from the buffered byte count before the body is copied to the
            // response stream.
            l_res.setContentLength(l_bytes.size());
            l_bytes.writeTo(l_res.getOutputStream());
        }
        catch(IOException l_ioe)
        {
            p_status.doException(p_context,p_wdReq,l_ioe);
        }
    }

    private PrincipalPropertySearchReportImpl()
    {
    }

    /**
     * Linear search by namespace name and local name that returns the first match or null; it
     * expects a non-null array.
     */
    private Property findProperty(Property[] props,String p_ns,String p_name)
    {
        for(int i=0;i<props.length;i++)
        {
            if(props[i].getNamespaceName().equals(p_ns)&&
               props[i].getName().equals(p_name))
            {
                return props[i];
            }
        }
        return null;
    }

    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/report/PrincipalPropertySearchReportImpl.java,v 42.4 2004/09/23 15:26:08 devuser Exp $");
}
