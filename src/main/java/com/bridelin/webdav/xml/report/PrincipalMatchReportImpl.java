/*
 * Answers a WebDAV principal-match REPORT for the context user. doReport first checks the depth
 * and the parsed principal-property, then takes one of three paths. On a principal URL it tests
 * the user itself, or the global groups that contain the user, against the request path and writes
 * a multistatus through doPrincipalUrlResponse. A self match outside principal space gets an empty
 * multistatus. Any other request becomes a DASL basicsearch built by getDaslQueryString and
 * printed by PropfindResponse. getURLPath makes principal URLs comparable with request paths by
 * stripping the principal-servlet prefix that the constructor reads once.
 */
package com.bridelin.webdav.xml.report;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.api.GlobalGroup;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavResponse;
import com.bridelin.webdav.WebdavStatusImpl;
import com.bridelin.webdav.dasl.DaslResultSetImpl;
import com.bridelin.webdav.dasl.api.DaslStatement;
import com.bridelin.webdav.xml.PropfindResponse;
import com.bridelin.webdav.xml.ReportDocHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrincipalMatchReportImpl implements Report
{

    private ReportDocHandler m_docHandler;
    /**
     * Set by a cast in the constructor, so a doc handler holding any other parser type fails there
     * with a ClassCastException.
     */
    private PrincipalMatchParserImpl m_parser;
    /**
     * Read once per instance; getURLPath strips it from principal URL paths before they are
     * compared with the request path.
     */
    private String m_principalUrlPrefix;

    /**
     * Local names of the two principal properties that are handled in memory; both are compared
     * only together with the "DAV:" namespace.
     */
    private static final String PRINCIPAL_URL="principal-URL";
    private static final String GROUP_MEMBER_SET="group-member-set";

    // constructor
    public PrincipalMatchReportImpl(ReportDocHandler p_docHandler)
    {
        m_docHandler=p_docHandler;
        // The parser has already consumed the request body, so the select list, the self flag and
        // the principal-property list are ready here.
        m_parser=(PrincipalMatchParserImpl)m_docHandler.getParser();
        m_principalUrlPrefix=Parameters.getPrincipalServletOutPrefix();
    }

    public String getName()
    {
        return"principal-match";
    }

    public void doReport(BridelinServletContext p_context,
                         WebdavRequestImpl p_wdReq,
                         WebdavStatusImpl p_status,
                         String p_depthHeader)throws BridelinException
    {
        HttpServletRequest l_req=p_context.getHttpServletRequest();

        // The principal whose identity is matched on every branch below.
        UserBase l_user=p_context.getContextUser();

        // Properties to return for each match; an empty Vector stands in when there is no parser.
        Vector l_requestedProps=(m_parser!=null?m_parser.getPropList():new Vector());

        // depth must either be unspecified or 0
        if(!p_depthHeader.equals("0"))
        {
            // Any depth value other than "0" is rejected with 400 before the principal-property
            // rules are checked.
            p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
                             "The depth header must be unspecified or 0.");
            return;
        }

        PropertyID l_principalProperty=null;
        // Outside self mode exactly one principal-property must be given: a null or empty list and
        // a list of two or more both end in 400, so l_principalProperty is non-null past this
        // block whenever isSelf is false.
        if(!m_parser.isSelf())
        {
            Vector l_pps=m_parser.getPrincipalPropList();
            if((l_pps==null)||(l_pps.size()==0))
            {
                p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
                                 "<DAV:principal-property> was not specified");
                return;
            }
            else if(l_pps.size()!=1)
            {
                p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
                                 "<DAV:principal-property> was specified, but did not contain exactly one property.");
                return;
            }
            else
            {
                // Elements of the principal-property list are PropertyID objects and are cast
                // directly.
                l_principalProperty=(PropertyID)l_pps.elementAt(0);
            }
        }

        // Requests into principal URL space are matched in memory against principals; all other
        // requests go to the DASL search below.
        if(p_wdReq.isPrincipalRequest())
        {
            // Collects the user and/or matching groups; converted to an array for the response.
            Collection l_match=new ArrayList();
            // Matching is a plain string-prefix test against this full path, so request "/users"
            // matches a principal path "/users/bob" while request "/groups" does not.
            String l_requestURI=p_wdReq.getRequestFullPath();

            if(m_parser.isSelf())
            {
                // find the current user's principal URL

                if(getURLPath(l_user,p_context).startsWith(l_requestURI))
                {
                    // In self mode the user matches only when its own principal path lies at or
                    // below the request path.
                    l_match.add(l_user);
                }
            }
            else if(l_principalProperty.getNamespaceName().equals("DAV:")&&
               l_principalProperty.getPropertyName().equals(PRINCIPAL_URL))
            {
                // <DAV:principal-property><DAV:principal-URL/></DAV:principal-property>
                if (getURLPath(l_user,p_context).startsWith(l_requestURI))
                {
                    // DAV:principal-URL uses the same prefix test as self mode, so both yield at
                    // most the user.
                    l_match.add(l_user);
                }

            }
            else if(l_principalProperty.getNamespaceName().equals("DAV:")&&
               l_principalProperty.getPropertyName().equals(GROUP_MEMBER_SET))
            {
                // <DAV:principal-property><DAV:group-member-set/></DAV:principal-property>
                String[] l_groups=l_user.getGroupMembership();
                // A null membership array is tolerated and simply yields no matches.
                for(int i=0;(l_groups!=null)&&(i<l_groups.length);i++)
                {
                    Principal l_groupPrincipal=PrincipalManager.findGroup(l_groups[i]);
                    // Only GlobalGroup principals are checked, because the member list used below
                    // comes from GlobalGroup.getMembers.
                    if((l_groupPrincipal!=null)&&(l_groupPrincipal instanceof GlobalGroup))
                    {
                        String l_groupPath=getURLPath(l_groupPrincipal,p_context);
                        // Groups whose path lies outside the request path are skipped without
                        // reading their members.
                        if(l_groupPath.startsWith(l_requestURI))
                        {
                            // search the group for the user
                            Principal[] l_members=((GlobalGroup)l_groupPrincipal).getMembers();
                            for(int j=0;(l_members!=null)&&(j<l_members.length);j++)
                            {
                                // The break stops at the first hit, so each group is added at most
                                // once per membership entry.
                                if(l_members[j].equals(l_user))
                                {
                                    l_match.add(l_groupPrincipal);
                                    break;
                                }
                            }
                        }
                    }
                }
            }   
            // A property name other than the two handled ones leaves the list empty and gives a
            // multistatus with no responses.
            Principal[] l_prs=(Principal[])l_match.toArray(new Principal[0]);
            doPrincipalUrlResponse(l_prs,l_requestedProps,p_context,p_wdReq,p_status);
        }
        else if(m_parser.isSelf())
        {
            // A self match outside principal URL space can hit no resource, so the multistatus is
            // written empty and without properties.
            doPrincipalUrlResponse(null,new Vector(),p_context,p_wdReq,p_status);
        }
        else
        {
            // search below the request URL for resources whose principal
            // property matches the current user's principal id

            URL l_reqUrl=null;
            try
            {
                // The DASL scope href needs an absolute URL, built from the context and the raw
                // request URI; a malformed one is answered with 500.
                l_reqUrl=new URL(p_context,l_req.getRequestURI());
            }
            catch(MalformedURLException l_mue)
            {
                p_status.doError(p_context, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                 "Error constructing DASL query.");
                return;
            }
   
            String l_url=l_reqUrl.toString();
            // Searches below the request URL for resources whose principal property equals the
            // user's principal ID.
            String l_query=getDaslQueryString(l_url,
                                              l_requestedProps,
                                              l_principalProperty,
                                              l_user.getPrincipalID());
            DaslStatement l_daslStatement=new DaslStatement(l_query,p_context);
            // The result is cast to the concrete DaslResultSetImpl that PropfindResponse.print
            // takes.
            DaslResultSetImpl l_daslRes=(DaslResultSetImpl)
                l_daslStatement.executeDaslQuery();

            WebdavResponse l_wdRes=new WebdavResponse(p_status,p_wdReq,
                            p_context);
    
            // Results go out in the same multistatus form as a PROPFIND.
            PropfindResponse.print(p_wdReq,l_wdRes,l_daslRes,false);
        }
    }

    /**
     * Builds a DASL basicsearch document whose where clause is a case-insensitive D:eq on
     * p_whereProp. The property is written with prefix S, which the root element binds to the
     * property's escaped namespace name, and p_value goes inside CDATA after escapeCData. For
     * example, the value bob gives <D:literal><![CDATA[bob]]></D:literal>.
     */
    private String getDaslQueryString(String p_path,
                                     Vector p_requestedProps,
                                     PropertyID p_whereProp,
                                     String p_value)
        throws InternalException
    {
        String l_spec=new StringBuffer().append("<D:eq casesensitive=\"0\">\n<D:prop><S:")
            .append(p_whereProp.getPropertyName()).append("/></D:prop>\n")
            .append("<D:literal>").append("<![CDATA[").append(escapeCData(p_value))
            .append("]]></D:literal>\n")
            .append("</D:eq>\n").toString();

        // selection used when no properties were requested

        String l_select="    <D:prop><D:getcontentlength/></D:prop>\n";
        // Collects extra xmlns declarations for requested properties, each followed by a space,
        // and is inserted into the root element.
        String l_nsdecl="";

        // With no requested properties the select falls back to DAV:getcontentlength, so the
        // select clause is never empty.
        if(p_requestedProps.size()>0)
        {
            l_select="   <D:prop>";
    
            for(int i=0;i<p_requestedProps.size();i++)
            {
                PropertyID l_prop=(PropertyID)p_requestedProps.elementAt(i);
                Namespace l_ns=l_prop.getNamespace();
    
                // A namespace whose ID is 0 or -1 adds no declaration; every other namespace adds
                // one for each property that uses it.
                if((l_ns.getID()!=0)&&
                   (l_ns.getID()!=-1))
                {
                    l_nsdecl=new StringBuffer().append(l_nsdecl)
                        .append(WebdavUtil.getNamespaceDeclaration(l_ns))
                        .append(" ").toString();
                }
                // Each requested property becomes an empty element named by its namespace prefix
                // plus its local name.
                l_select=new StringBuffer().append(l_select).append("<")
                    .append(WebdavUtil.getNamespacePrefix(l_ns))
                    .append(l_prop.getPropertyName()).append("/>")
                    .toString();
            }
            l_select=new StringBuffer().append(l_select)
                   .append("</D:prop>\n").toString();
        }

        // restrict the search by the principal property we are searching for

        String l_query=new StringBuffer()
            .append("<?xml version=\"1.0\"?>\n")
            .append("<D:searchrequest xmlns:D=\"DAV:\" xmlns:S=\"")
            .append(escapeXml(p_whereProp.getNamespaceName()))
            .append("\" xmlns:X=\"")
            .append("http://storage.example/namespaces/StorageServer")
            .append("\" ").append(l_nsdecl).append(">\n")
            .append("<D:basicsearch>\n")
            .append("  <D:select>\n")
                .append(l_select)
            .append("  </D:select>\n")
            .append("  <D:from>\n")
            .append("    <D:scope>\n")
            .append("      <D:href>").append(escapeXml(p_path)).append("</D:href>\n")
            .append("      <D:depth>Infinity</D:depth>\n")
            .append("    </D:scope>\n")
            .append("  </D:from>\n")
            .append("  <D:where>\n")
            .append("  <D:and>\n")
                .append(l_spec)
            .append("  </D:and>\n")
            .append("  </D:where>\n")
            .append("</D:basicsearch>\n")
            .append("</D:searchrequest>\n").toString();
        // The scope href is the escaped request URL with Infinity depth, so the whole subtree is
        // searched, and the single eq test sits inside D:and.
        return l_query;
    }

    /**
     * Returns "" for null and otherwise replaces the five XML-special characters with entities;
     * for example a&b"c becomes a&amp;b&quot;c.
     */
    private static String escapeXml(String p_text)
    {
        if(p_text==null)
            return "";
        StringBuffer l_buf=new StringBuffer(p_text.length());
        for(int i=0;i<p_text.length();i++)
        {
            char l_c=p_text.charAt(i);
            switch(l_c)
            {
              case '&': l_buf.append("&amp;"); break;
              case '<': l_buf.append("&lt;"); break;
              case '>': l_buf.append("&gt;"); break;
              case '"': l_buf.append("&quot;"); break;
              case '\'': l_buf.append("&apos;"); break;
              default: l_buf.append(l_c);
            }
        }
        return l_buf.toString();
    }

    /**
     * Splits each "]]>" across two CDATA sections so the value cannot end the enclosing section
     * early. For example, a]]>b becomes a]]]]><![CDATA[>b, which inside the wrapper parses back to
     * a]]>b. A null value gives "".
     */
    private static String escapeCData(String p_text)
    {
        if(p_text==null)
            return "";
        StringBuffer l_buf=new StringBuffer(p_text.length());
        int l_start=0;
        int l_idx;
        while((l_idx=p_text.indexOf("]]>",l_start))>=0)
        {
            l_buf.append(p_text.substring(l_start,l_idx)).append("]]]]><![CDATA[>");
            // Resumes after the three matched characters, so overlapping occurrences are not
            // rescanned.
            l_start=l_idx+3;
        }
        // Appends the tail after the last match, or the whole text when there was none.
        l_buf.append(p_text.substring(l_start));
        return l_buf.toString();
    }

    /**
     * Writes a 207 multistatus with one response per principal in p_match; a null or empty array
     * gives a multistatus with no responses. The whole body is buffered in memory so that
     * Content-Length can be set before any byte reaches the servlet response.
     */
    private void doPrincipalUrlResponse(Principal[] p_match,Vector p_requestedProps,
        BridelinServletContext p_context,WebdavRequestImpl p_wdReq,WebdavStatusImpl p_status)
            throws BridelinException
    {
        HttpServletResponse l_res=p_context.getHttpServletResponse();
        l_res.setContentType(Xml.XML_CONTENT_TYPE);

        ByteArrayOutputStream l_bytes=
            new ByteArrayOutputStream(1024);
        PrintWriter l_out=WebdavUtil.getBufferedPrintWriter(l_bytes);
        l_out.println(Xml.XML_HEADER);

        // The 207 is recorded on both the status object and the servlet response.
        p_status.setStatusCode(207);
        l_res.setStatus(207);

        l_out.println("<D:multistatus xmlns:D=\"DAV:\">");

        // Reused for every principal and cleared at the top of each pass, so propstats never carry
        // entries over.
        Vector l_successProps=new Vector();
        Vector l_failedProps=new Vector();

        for(int i=0;((p_match!=null)&&(i<p_match.length));i++)
        {
            l_successProps.clear();
            l_failedProps.clear();
            // Each principal's properties are fetched once and then searched linearly for every
            // requested property.
            Property[] l_props=p_match[i].getProperties(p_context);
 
            for(int j=0;(p_requestedProps!=null)&&(j<p_requestedProps.size());j++)
            {
                PropertyID l_requestedProp=(PropertyID)p_requestedProps.elementAt(j);
                Property l_prop=null;
                for(int k=0;(l_props!=null)&&(k<l_props.length);k++)
                {
                    // Matches on namespace name and local name; the first match wins.
                    if(l_props[k].getNamespaceName().equals(l_requestedProp.getNamespaceName())&&
                       l_props[k].getName().equals(l_requestedProp.getPropertyName()))
                    {
                        l_prop=l_props[k];
                        break;
                    }
                }
                if(l_prop!=null)
                {
                    // Entries are [PropertyID, value] pairs for genPropstatElement; a found
                    // property counts as success even when its value is null.
                    l_successProps.add(new Object[]{l_requestedProp,l_prop.getValue()});
                }
                else
                {
                    // A requested property the principal lacks goes into the 404 propstat with a
                    // null value.
                    l_failedProps.add(new Object[]{l_requestedProp,null});
                }
            }

            l_out.println("  <D:response>");

            l_out.println(new StringBuffer()
                .append("    <D:href>")
                .append(p_match[i].getPrincipalURL(p_context))
                .append("</D:href>").toString());

            // When no properties were requested, a bare 200 status replaces the propstat elements.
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
            // The length is the buffered byte count, so the header matches what writeTo sends.
            l_res.setContentLength(l_bytes.size());
            l_bytes.writeTo(l_res.getOutputStream());
        }
        catch(IOException l_ioe)
        {
            // A write failure is passed to the status object as an exception response.
            p_status.doException(p_context,p_wdReq,l_ioe);
        }
    }

    /**
     * Returns the path part of a principal's URL with the configured prefix removed; for example,
     * with prefix "/principals" the path "/principals/users/bob" becomes "/users/bob". A malformed
     * URL or a BridelinException gives "", and "" passes the callers' startsWith test only when
     * the request path is also "".
     */
    private String getURLPath(Principal p_principal,BridelinServletContext p_context)
    {
        String l_file="";
        try
        {
            URL l_url=new URL(p_principal.getPrincipalURL(p_context));
            l_file=l_url.getFile();
            if(l_file.startsWith(m_principalUrlPrefix))
                l_file=l_file.substring(m_principalUrlPrefix.length());
        }
        catch (java.net.MalformedURLException l_mue){}
        catch (BridelinException l_xe) {}
        return l_file;
    }

    /**
     * Keeps instances from being built without a doc handler.
     */
    private PrincipalMatchReportImpl()
    {
    }

    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/report/PrincipalMatchReportImpl.java,v 42.5 2004/10/08 14:42:07 devuser Exp $");
}
