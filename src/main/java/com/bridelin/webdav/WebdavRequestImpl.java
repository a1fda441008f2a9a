package com.bridelin.webdav;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.EncodingUtil;
import com.bridelin.util.QuirkyUserAgent;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.api.WebdavRequest;

import java.text.ParseException;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

//! Store WebDAV information for a request
public class WebdavRequestImpl implements WebdavRequest
    {
    protected VirtualServer m_virtualServer;
    protected String m_hrefStart;
    protected WebdavResource m_resource;

    private static final String HREF_ELEMENT_START = "<D:href>";
    private static final String HREF_ELEMENT_END = "</D:href>";
    private static final String MS_MINI_REDIR = "Microsoft-WebDAV-MiniRedir";
    private static final String MS_DATA_ACCESS = "Microsoft Data Access";

    private String m_direntName;
    private String m_serverName;
    private HttpServletRequest m_req; //!< HTTP Client request being processed
    private boolean m_finalSlash;
    private boolean m_badRequest;
    private boolean m_hasBody;
    private boolean m_principalRequest;
    private ServletContext m_servContext;
    private Exception m_resourceException;

    private boolean m_isMiniRedir;
    private boolean m_isMSDataAccess;

    //! Constructor to process a particular WebDAV request
    public WebdavRequestImpl(BridelinServletContext p_context, ServletContext p_servContext)
        {
	m_servContext = p_servContext;
	m_badRequest = false;
	m_principalRequest = false;

	// expect request body?
	m_hasBody = hasBody(p_context);

	// set static client part
	m_req = p_context.getHttpServletRequest();
	int l_port = m_req.getServerPort();
	// Port 80 is left off whatever the scheme, so https on 443 gives "host:443". getSchemeServer
	// instead compares against the scheme's default port.
	if (l_port > -1 && l_port != 80)
	    {
	    StringBuffer l_serverName = new StringBuffer(m_req.getServerName());
	    l_serverName.append(":");
	    l_serverName.append(l_port);
	    m_serverName = l_serverName.toString();
	    }
	else
	    m_serverName = m_req.getServerName();

	m_virtualServer = p_context.getVirtualServer();

	String l_fullName = "";
	String l_uri = m_req.getRequestURI();

	//check for User-Agent: "Microsoft-WebDAV-MiniRedir/5.0.2195" or "Microsoft Data Access Internet Publishing Provider Protocol Discovery"
	//for the Mini Redirector, collapse a repeated '/' in the URI
	String l_userAgent = m_req.getHeader("User-Agent");
	if(l_userAgent != null)
	    {
	    if(l_userAgent.indexOf(MS_MINI_REDIR) > -1)
		{
		// Only the last "//" is collapsed, so "/a//b//c" becomes "/a//b/c".
		l_uri = fixReceivedURI(l_uri); //make the last repeating // into /
		m_isMiniRedir = true;
		}
	    else if(l_userAgent.indexOf(MS_DATA_ACCESS) > -1)
		{
		m_isMSDataAccess = true;
		}
	    }

	// A server-wide OPTIONS skips prefix stripping, so it is never marked as a principal request.
	if (m_req.getMethod().equals("OPTIONS") && (l_uri.equals("*") || l_uri.equals("/")))
	    l_fullName = "/";  // overall server options request
	else   // else valid full path home request returned
	    {
	    try
		{
		// strip WebDAV servlet prefix from URI
		l_fullName = WebdavUtil.stripWebdavInPrefixFromURI(l_uri);
		// handle principal servlet requests started the same place in the tree as this servlet
		String l_principalIn = Parameters.getPrincipalServletInPrefix();
		String l_webdavIn = Parameters.getWebdavServletInPrefix();
		// The full name has already lost the WebDAV prefix, so the principal prefix is made
		// relative to it first. For example, "/webdav" and "/webdav/principals" give
		// "/principals".
		if (l_principalIn.startsWith(l_webdavIn))
		    l_principalIn = l_principalIn.substring(l_webdavIn.length());
		if (l_fullName.startsWith(l_principalIn))
		    {
		    l_fullName = l_fullName.substring(l_principalIn.length());
	            m_principalRequest = true;
		    }
		}
	    catch (ParseException l_pe)
		{
		m_badRequest = true;
		// Returning here leaves the path, resource and href start unset, so callers must check
		// isBadRequest before using anything else from this object.
		return;
		}
	    }

	if (l_fullName.endsWith("/"))
	    {
	    m_finalSlash = true;
	    m_direntName = FileSystemUtil.stripTrailingSlash(l_fullName);
	    }
	else
	    {
	    m_finalSlash = false;
	    m_direntName = l_fullName;
	    }
  
	// retrieve resource here, if possible, for request information
	try
	    {
	    // This has to come after the slash handling, because getRequestFullPath reads the path set
	    // above. On failure the error is logged and the resource stays null.
	    m_resource = WebdavResource.getWebdavResource(m_virtualServer, getRequestFullPath(), m_req.getMethod().equals("GET"), p_context);
	    if (XSSLog.m_bWebDavTrace)
	        XSSLog.log(XSSLog.WEBDAV_TRACE, "WebdavRequestImpl:90", "URL handled: " + m_resource);
	    }
	catch (Exception l_e)
	    {
	    XSSLog.logException(XSSLog.WEBDAV_ERROR, "WebdavRequestImpl:91", l_e);
	    m_resourceException = l_e;
	    }

	// construct start of hrefs
	m_hrefStart = getSchemeServer(p_context) + Parameters.getWebdavServletOutPrefix();
	// With this trailing slash and the leading slash removed from entry names below, a join never
	// produces "//".
	if(!m_hrefStart.endsWith("/"))
	    m_hrefStart = m_hrefStart + "/";

        }

    //! Returns resource associated with this request
    public WebdavResource getWebdavResource() { return m_resource; }

    //! Returns the exception that stopped the resource lookup, null if there was none
    public Exception getResourceException() { return m_resourceException; }

    //! Return user agent info
    public QuirkyUserAgent getUserAgent()
	{
	// A new wrapper is built on every call.
	return new QuirkyUserAgent(m_req);
	}
	
    //! Return whether Gzip was requested by the client
    public boolean wasGzipRequested() { return EncodingUtil.isGzipRequested(m_req); }
        
    //! Get the servlet context associated with the request
    public ServletContext getServletContext()
	{
	return m_servContext;
	}

    //! Get the full request path, without a trailing slash
    public String getRequestFullPath()
        {
	return m_direntName;
	}

    //! Returns whether this request ended with a trailing slash
    public boolean isRequestSlashTerminated()
	{
	return m_finalSlash;
	}

    //! Returns request server name (with port if not 80) without http:// or a final slash
    public String getRequestServerName()
	{
	return m_serverName;
	}

    //! Returns exact virtual server that this directory is under
    public VirtualServer getRequestVirtualServer()
        {
	return m_virtualServer;
	}

    //! Returns server name (scheme, name and port, if not default)
    public String getSchemeServer(BridelinServletContext p_context)
	{
	// retrieve values to WebDAV address this server as
	HttpServletRequest l_req = p_context.getHttpServletRequest();
	StringBuffer l_strBuf = new StringBuffer(l_req.getScheme() + "://" + l_req.getServerName());
    	int l_port = l_req.getServerPort();
    	if (l_port != -1 && URL.ProtocolToPort(l_req.getScheme()) != l_port)
	    {
            l_strBuf.append(":");
            l_strBuf.append(l_port);
	    }
	return new String(l_strBuf.toString());
	}

    //! Returns whether the client request was properly formatted
    public boolean isBadRequest() { return m_badRequest; }

    //! Returns whether request contained a body
    public boolean hasBody() { return m_hasBody; }

    //! Returns whether request was a principal servlet request
    public boolean isPrincipalRequest() { return m_principalRequest; }

    //! Calculate the href string for a particular resource
    public String getResourceHref(FileSystemEntry p_entry)
	{
	StringBuffer l_return = new StringBuffer(m_hrefStart);
	String l_entryName = p_entry.getName();
	if(l_entryName.startsWith("/"))
	    l_entryName = l_entryName.substring(1);
	// Only the entry name is escaped; the href start is used as it stands.
	l_return.append(ServletUtil.string2HttpSafe(l_entryName));
	// A directory gets exactly one trailing slash, even if its escaped name already ends in one.
	if (p_entry instanceof FileSystemDirectory && !l_return.toString().endsWith("/"))
	    l_return.append("/");
	return getHrefElement(l_return.toString());
	}

    public String getConstructedHref(WebdavResource p_resource) throws StorageServerException
	{
	String l_path = p_resource.getConstructedUrl();
	// The length check keeps an empty constructed URL from failing on charAt.
	if(l_path.length() > 0 && l_path.charAt(0) == '/')
	    l_path = l_path.substring(1);
	return getHrefElement(m_hrefStart + l_path);
	}	 

    public String getResourceHref(String p_entryName)
	{
	if(p_entryName.length() > 0 && p_entryName.charAt(0) == '/')
	    p_entryName = p_entryName.substring(1);
	return getHrefElement(m_hrefStart + ServletUtil.string2HttpSafe(p_entryName));
	}

    //! Return if client allowed chunking for large sends
    public boolean isChunkedAllowed() { return EncodingUtil.isChunkedAllowed(m_req); }

    //! Get version number requested by user, else -1 for not provided
    public int getVersionRequested()
	{
	return ServletUtil.getIntParameter(m_req, "version", -1);
	}

    //! Returns whether OPTIONS should be provided for all directories. This is true for specific MS HTTP tools
    public boolean isRootOptionsRequired()
	{
	return (m_isMiniRedir || m_isMSDataAccess);
	}

    ////////////////////////////////////////
    //
    // PRIVATE METHODS
    //

    //! Constructor for subclasses
    protected WebdavRequestImpl() {}

    //! Helper method to collapse the last '//' in a URI into '/'
    private static String fixReceivedURI(String p_uri)
	{
	// A URI without "//" is returned unchanged.
	if (p_uri.lastIndexOf("//") != -1)
	    {
	    StringBuffer l_url2 = new StringBuffer(p_uri.length());
	    l_url2.append(p_uri.substring(0, p_uri.lastIndexOf("//")));
	    l_url2.append("/");
	    l_url2.append(p_uri.substring(p_uri.lastIndexOf("//")+2));
	    return l_url2.toString();
	    }
	else
	    return(p_uri);
	}

    //! Return a full href section
    private static String getHrefElement(String p_fullSafeUrl)
	{
	// The URL is inserted without further escaping, so callers pass an already HTTP-safe string.
	return new StringBuffer(HREF_ELEMENT_START).append(p_fullSafeUrl).append(HREF_ELEMENT_END).toString();
	}

    //! Return whether particular HTTP request has a body
    private static boolean hasBody(BridelinServletContext p_context)
	{
	HttpServletRequest l_req = p_context.getHttpServletRequest();
	String l_transferEncoding = l_req.getHeader("Transfer-Encoding") ;
	if( l_transferEncoding == null || l_transferEncoding.length() == 0)
	    return (l_req.getContentLength() > 0);
	else
	    return (l_transferEncoding.equalsIgnoreCase("chunked") && (l_req.getContentLength() != 0) );
	}

    //////////////////////////////////////
    //
    // STATIC VARIABLES
    //

    private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/WebdavRequestImpl.java,v 42.11 2004/11/03 22:01:10 devuser Exp $");
    }
