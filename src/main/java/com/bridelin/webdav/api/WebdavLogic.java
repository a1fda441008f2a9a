/*
 * Turns one WebDAV or HTTP request into a file-system operation and records the outcome on a
 * WebdavStatusImpl that the caller returns. doWebdavMethod and doGetWithCommit first reject
 * malformed request URIs, failed authentication and failed resource lookups, then hand off to one
 * private handler chosen by method name. Each handler reads the request through the
 * HTTPContextImpl and WebdavRequestImpl it is given and checks existence, permissions and If-style
 * conditions on the target entry. It then performs the change and maps each expected exception to
 * an HTTP status, sending anything else to doException. MOVE, LOCK and DELETE call rollbackContext
 * on the shared context before writing per-entry errors for a recursive failure, and PROPPATCH
 * does so on a body parse error.
 */
package com.bridelin.webdav.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.AclException;
import com.bridelin.fileSystem.DaslQuery;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.Lock;
import com.bridelin.fileSystem.NullResource;
import com.bridelin.fileSystem.RootDirectory;
import com.bridelin.fileSystem.VersionException;
import com.bridelin.fileSystem.events.FileSystemEntryCopiedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryDeletedEventImpl;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.HTTPContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.BandwidthExceededException;
import com.bridelin.storageServer.api.ContentEncodingException;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveLockException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.permissions.api.Ticket;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.NoBridelinResource;
import com.bridelin.webdav.VCR;
import com.bridelin.webdav.VHR;
import com.bridelin.webdav.Version;
import com.bridelin.webdav.WebdavNullResource;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.WebdavResponse;
import com.bridelin.webdav.WebdavStatusImpl;
import com.bridelin.webdav.dasl.DaslResultSetImpl;
import com.bridelin.webdav.dasl.api.DaslStatement;
import com.bridelin.webdav.dasl.api.QuerySchemaException;
import com.bridelin.webdav.xml.AclDocHandler;
import com.bridelin.webdav.xml.CheckInDocHandler;
import com.bridelin.webdav.xml.CheckOutDocHandler;
import com.bridelin.webdav.xml.CopyDocHandler;
import com.bridelin.webdav.xml.LockDocHandler;
import com.bridelin.webdav.xml.OptionDocHandler;
import com.bridelin.webdav.xml.PropfindDocHandler;
import com.bridelin.webdav.xml.PropfindResponse;
import com.bridelin.webdav.xml.ProppatchDocHandler;
import com.bridelin.webdav.xml.ReportDocHandler;
import com.bridelin.webdav.xml.TicketDocHandler;
import com.bridelin.webdav.xml.VersionControlDocHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

/**
 * This is intended to provide a "web services" layer to WebDAV. In practice, it
 * is the heart of WebDAV processing.
 */
public class WebdavLogic {
  /**
   * Numeric namespace IDs that pair by name with the namespace strings declared after them, with
   * DAV: at 0 and every other namespace below zero.
   */
  public static final int DAVID = 0;

  public static final int WFSID = -1;

  public static final int NULLID = -2;

  public static final int WFS_ACLID = -3;

  public static final int SOAP_ENCID = -5;

  public static final int XML_SCHEMAID = -6;

  public static final int XML_SCHEMA_INSTANCEID = -7;

  /**
   * Namespace URIs matching the IDs above by name: DAVNS with DAVID, WFSNS with WFSID, and so on
   * for the ACL, SOAP encoding and XML Schema namespaces.
   */
  public static final String DAVNS = "DAV:";

  public static final String WFSNS = "http://www.bridelin.com/namespaces/StorageServer"; // namespace for Bridelin defined properties

  public static final String WFS_ACLNS = "http://www.bridelin.com/namespaces/StorageServer/acl/"; // namespace for Bridelin acl defined properties

  public static final String SOAP_ENCNS = "http://schemas.xmlsoap.org/soap/encoding/"; // namespace for SOAP datatypes

  public static final String XML_SCHEMANS = "http://www.w3.org/2001/XMLSchema"; // namespace for XML Schema datatypes

  public static final String XML_SCHEMA_INSTANCENS = "http://www.w3.org/2001/XMLSchema-instance"; // namespace for XML Schema instances
  
  /**
   * Returns a <CODE>WebdavStatus</CODE>
   */
  public static WebdavStatus doWebdavMethod(HTTPContext p_context,
      WebdavRequest p_wdReq, String p_methodName, Properties p_headers) {
    // Collects status, headers and body for the whole request; every early return below hands it
    // back with its error already recorded.
    WebdavStatusImpl l_response = new WebdavStatusImpl(p_headers);
    // The cast means callers must pass the servlet implementation of HTTPContext; any other
    // implementation fails here with ClassCastException before any check runs.
    HTTPContextImpl l_context = (HTTPContextImpl) p_context;
    p_wdReq.getRequestVirtualServer();
    // Checks run in a fixed order: malformed URI gives 400, failed authentication gives a
    // challenge, a failed resource lookup gives that exception's status. Conditional headers are
    // evaluated only after all three pass.
    if (p_wdReq.isBadRequest()) {
      l_response.doError(l_context, HttpServletResponse.SC_BAD_REQUEST,
          "WebdavLogic:183 Parse error in request URI");
      return l_response;
    }
    if (l_context.getAuthFailed()) {
      try {
        // Writes the authentication challenge; if building it throws, the client gets 500 instead
        // of a challenge.
        l_response.doMustAuthenticateResponse(l_context);
      } catch (BridelinException l_e) {
        l_response.doError(l_context, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
            "Error trying to authenticate user");
      }
      return l_response;
    }
    // A resource lookup that failed is answered with the status of its exception.
    if (((WebdavRequestImpl) p_wdReq).getResourceException() != null) {
      l_response.doException(l_context, (WebdavRequestImpl) p_wdReq,
          ((WebdavRequestImpl) p_wdReq).getResourceException());
      return l_response;
    }
    if (!l_response.isError()) {
      try {
        // the authentication module had already run at this point. Now see if the request
        // contains any If- headers and, if it does, that the conditions of the headers
        // are satisifed. If not, we simply fail here.
        String l_httpIfResult = l_context.checkHTTPConditionHeaders();
        // CONDITIONS_FAILED gives 412 for every method. An If-Range or not-modified result is
        // accepted only on GET and gives 400 otherwise. Any other result falls through to
        // dispatch. The test is on the method name, so a HEAD whose If-Range fails is answered 400
        // here even though HEAD is served by doGet.
        if (l_httpIfResult.equals("CONDITIONS_FAILED")) {
          l_response.doError(l_context, HttpServletResponse.SC_PRECONDITION_FAILED,
              "Conditions failed with code " + l_httpIfResult);
          return l_response;
        } else if (l_httpIfResult.equals("CONDITIONS_HTTP_IF_RANGE_FAILED")
            && !p_methodName.equals("GET")) {
          l_response.doError(l_context, HttpServletResponse.SC_BAD_REQUEST,
              "Server does not support If-Range header on requests other than GET method.");
          return l_response;
        } else if (l_httpIfResult.equals("CONDITIONS_HTTP_NOT_MODIFIED")
            && !p_methodName.equals("GET")) {
          l_response.doError(l_context, HttpServletResponse.SC_BAD_REQUEST,
              "Server does not support If-Modified header on requests other than GET method.");
          return l_response;
        }
        if (!l_response.isError()) {
          // Every handler takes the implementation type, so the cast is made once for all of them.
          WebdavRequestImpl l_wdReqImpl = (WebdavRequestImpl) p_wdReq;
          if (p_methodName.equals("GET")) {
            doGet(l_context, l_wdReqImpl, l_response, false);
          } else if (p_methodName.equals("PROPFIND")) {
            doPropfind(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("HEAD")) {
            // HEAD shares the GET handler with commit false; doGet reads the servlet request
            // method to mark HEAD responses as having no body.
            doGet(l_context, l_wdReqImpl, l_response, false);
          } else if (p_methodName.equals("PUT")) {
            doPut(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("PROPPATCH")) {
            doProppatch(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("MKCOL")) {
            doMkcol(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("OPTIONS")) {
            doOptions(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("MOVE")) {
            doMove(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("COPY")) {
            doCopy(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("LOCK")) {
            doLock(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("UNLOCK")) {
            doUnlock(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("SEARCH")) {
            doSearch(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("VERSION-CONTROL")) {
            doVersionControl(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("CHECKIN")) {
            doCheckIn(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("CHECKOUT")) {
            doCheckOut(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("UNCHECKOUT")) {
            doUnCheckOut(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("REPORT")) {
            doReport(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("ACL")) {
            doAcl(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("MKTICKET")) {
            doMakeTicket(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("DELTICKET")) {
            doDelTicket(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("DELETE")) {
            doDelete(l_context, l_wdReqImpl, l_response);
          } else if (p_methodName.equals("POST")) {
            // POST is recognised but refused with 405, while any method name not listed falls to
            // 501.
            l_response.doError(l_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                "Method Not Allowed");
          } else
            l_response.doError(l_context, HttpServletResponse.SC_NOT_IMPLEMENTED,
                "Method Not Implemented");
        }
      } catch (Exception l_e) {
        // Any exception a handler lets escape, checked or runtime, becomes a status through
        // doException instead of propagating to the servlet.
        l_response.doException(l_context, (WebdavRequestImpl) p_wdReq, l_e);
      }
    }
    return l_response;
  }

  /**
   * Returns a <CODE>WebdavStatus</CODE>
   */
  public static WebdavStatus doGetWithCommit(HTTPContext p_context, WebdavRequest p_wdReq,
      Properties p_headers) throws IOException {
    // Repeats the URI, authentication and lookup checks of doWebdavMethod but skips its If-header
    // evaluation. It then serves GET with commit true, which doGet forwards to printFile.
    WebdavStatusImpl l_response = new WebdavStatusImpl(p_headers);
    if (p_wdReq.isBadRequest()) {
      l_response.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
          "Parse error in request URI");
      return l_response;
    }
    if (p_context.getAuthFailed()) {
      try {
        l_response.doMustAuthenticateResponse(p_context);
      } catch (BridelinException l_e) {
        l_response.doError(p_context, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
            "Error trying to authenticate user");
      }
      return l_response;
    }
    WebdavResource l_resource = null;
    if (((WebdavRequestImpl) p_wdReq).getResourceException() != null) {
      l_response.doException(p_context, (WebdavRequestImpl) p_wdReq,
          ((WebdavRequestImpl) p_wdReq).getResourceException());
      return l_response;
    }
    if (!l_response.isError())
      doGet((HTTPContextImpl) p_context, (WebdavRequestImpl) p_wdReq, l_response, true);
    return l_response;
  }

  /**
   * Builds the version path of the file's current version. The cast to File means any other
   * FileSystemFile implementation throws ClassCastException.
   */
  public static String getVersioningPath(FileSystemFile p_file)
      throws BridelinException {
    return Version.getConstructedVersionPath((File) p_file, p_file.getFileVersion());
  }

  /**
   * File.WORKING_VERSION is the version number this class uses for the working resource. doCheckOut builds its
   * Location header with the same value, and saveFileBody writes to the working version when it
   * receives it, so all three must agree.
   */
  public static String getWorkingResourcePath(FileSystemFile p_file)
      throws BridelinException {
    return Version.getConstructedVersionPath((File) p_file, File.WORKING_VERSION);
  }

  public static Property[] getWebDavProperties(VirtualServer p_vs, String p_url,
      Context p_context) throws BridelinException {
    // Resolves the URL on the given virtual server to a WebDAV resource and returns all properties
    // it exposes; lookup failures propagate as BridelinException.
    WebdavResource l_resource = WebdavResource.getWebdavResource(p_vs, p_url, false,
        p_context);
    return l_resource.getAllWebdavProperties();
  }

  public static Property getWebDavProperty(VirtualServer p_vs, String p_url,
      String p_propertyName, String p_namespace, Context p_context) throws BridelinException {
    try {
      // An unregistered namespace short-circuits to null before any resource lookup is made.
      Namespace l_ns = Namespace.find(p_namespace);
      if (l_ns == null)
        return null;
      WebdavResource l_resource = WebdavResource.getWebdavResource(p_vs, p_url, false,
          p_context);
      return l_resource.findWebdavProperty(new PropertyID(l_ns, p_propertyName));
    } catch (InternalException l_ie) {
      // InternalException from the namespace or resource lookup is rewrapped as
      // StorageServerException, so only the declared exception type leaves this method.
      throw new StorageServerException("WebdavLogic:395", p_context);
    }
  }

  /**
   * Serves GET and HEAD. Redirects are decided first, then existence, read permission, conditions
   * and bandwidth are checked, and finally the entry is streamed as a file or shown as a
   * directory. Any BridelinException from these steps becomes a status through doException;
   * IOException propagates to the caller.
   */
  private static void doGet(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq,
      WebdavStatusImpl p_status, boolean p_commit) throws IOException {
    try {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      // Any value of the bridelin-download parameter, even an empty one, forces a download.
      if (l_req.getParameter("bridelin-download") != null)
        p_status.doForceDownload();
      p_wdReq.getWebdavResource();
      // The entry is null when nothing exists at the path. Every use before the explicit null
      // check below is an instanceof test, which is false for null.
      DirectoryEntry l_dirent = (DirectoryEntry) p_wdReq.getWebdavResource()
          .getEntry();
      // With the web UI enabled, a request for the server root is redirected to the UI prefix with
      // the query string kept, e.g. query x=1 becomes prefix?x=1. This happens before the null and
      // permission checks, so it applies even without read access.
      if (Parameters.isWebUIEnabled()
          && ((p_wdReq.getRequestFullPath().equals("")) || (p_wdReq.getRequestFullPath()
              .equals("/")))) {
        String l_redirectTo = Parameters.getServletOutPrefix();
        if (l_req.getQueryString() != null)
          l_redirectTo += "?" + l_req.getQueryString();
        if (XSSLog.m_bWebDavTrace)
          XSSLog.log(XSSLog.WEBDAV_TRACE, "WebdavLogic:427", "Redirect to "
              + l_redirectTo);
        p_status.doRedirect(p_context, l_redirectTo);
        return;
      } else if (l_dirent instanceof Directory
          && !p_wdReq.isRequestSlashTerminated()) {
        // A directory addressed without a trailing slash is redirected to the WebDAV prefix plus
        // the entry name plus '/', passed through string2HttpSafe before it is sent.
        String l_redirectUrl = Parameters.getWebdavServletOutPrefix()
            + l_dirent.getName() + "/";
        p_status.doRedirect(p_context, ServletUtil.string2HttpSafe(l_redirectUrl));
        return;
      }
      if (l_dirent == null) {
        // For HEAD the status is first marked NO_BODY so the 404 carries no body; GET gets an
        // ordinary 404.
        if (p_context.getHttpServletRequest().getMethod().equals("HEAD"))
          p_status.setStatusCodeMessage(WebdavStatus.NO_BODY, null);
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
        return;
      } else if (l_dirent instanceof NullResource) {
        // A lock-null resource only holds a lock and has no content, so GET on it is refused with
        // 405.
        p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
            "GET not allowed on lock-null resource");
        return;
      }
      // Read permission is checked before conditions, so an unreadable entry reports a read error
      // even when its If headers would also fail.
      if (!p_context.isEntryReadable(l_dirent))
        throw new EntryReadException(l_dirent.getVirtualServer(), l_dirent.getName(),
            p_context);
      // check against HTTP conditions
      if (!p_context.verifyConditions(l_dirent))
        // return to a conditions failed exception
        throw new EntryConditionsException(l_dirent.getVirtualServer(),
            l_dirent.getName(), p_context);
      // Check that the download does not place the user's bandwidth quota
      // at max before we do a DOWNLOAD, GET or HEAD
      boolean l_bandwidthAvail = true;
      // The root path is exempt from the bandwidth check. Any other path must still have bandwidth
      // quota for this entry, or BandwidthExceededException is thrown before any byte is sent.
      if (!(p_wdReq.getRequestFullPath().equals("/")
          || p_wdReq.getRequestFullPath().equals(""))) {
        l_bandwidthAvail = p_context.verifyBandwidth(l_dirent.getVirtualServer(),
            l_dirent.getName(), p_context);
        if (!l_bandwidthAvail)
          throw new BandwidthExceededException("WebdavLogic:33", p_context);
      }
      if ((l_dirent instanceof RootDirectory)
          && !p_context.isEntryReadable(l_dirent))
        throw new EntryReadException(l_dirent.getVirtualServer(),
            p_wdReq.getRequestFullPath(), p_context);
      // Files are streamed and directories go through index-file lookup or a listing. Any other
      // entry type gives 404, with NO_BODY set first when the method is not GET.
      if (l_dirent instanceof File) {
        doFileGet((File) l_dirent, p_context, p_wdReq, p_status, p_commit);
      } else if (l_dirent instanceof Directory) {
        doDirectoryGet((Directory) l_dirent, p_context, p_wdReq, p_status, p_commit);
      } else if (p_context.getHttpServletRequest().getMethod().equals("GET")) {
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
      } else {
        p_status.setStatusCodeMessage(WebdavStatus.NO_BODY, null);
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
      }
    } catch (BridelinException l_e) {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Tries each configured index file name in order under the request path and serves the first one
   * that exists, is a File and is readable. A directory or an unreadable file with an index name
   * is skipped, and with no match the directory listing is produced. The index file is printed
   * with commit true whatever p_commit holds.
   */
  private static void doDirectoryGet(Directory p_dir, HTTPContextImpl p_context,
      WebdavRequestImpl p_wdReq, WebdavStatusImpl p_response, boolean p_commit)
      throws BridelinException {
    String[] l_indexFiles = Parameters.getDirectoryIndexFiles();
    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    for (int i = 0; i < l_indexFiles.length; i++) {
      // The candidate path is the request path plus '/' plus the index name, so a root request
      // whose path is empty looks up '/' followed by the name.
      DirectoryEntry l_indexFile = DirectoryEntry.find(l_vServer, p_wdReq
          .getRequestFullPath()
          + "/" + l_indexFiles[i], false, p_context);
      if (l_indexFile != null && l_indexFile instanceof File
          && p_context.isEntryReadable(l_indexFile)) {
        doFileGet((File) l_indexFile, p_context, p_wdReq, p_response, true);
        return;
      }
    }
    p_response.doDirectoryListing(p_context, p_dir);
  }

  /**
   * Re-evaluates the HTTP condition headers for this file to choose between a normal response, a
   * full response that ignores Range, 304 and 412. It then streams the revision of the file's
   * current version.
   */
  private static void doFileGet(File p_file, HTTPContext p_context,
      WebdavRequestImpl p_wdReq, WebdavStatusImpl p_response, boolean p_commit)
      throws BridelinException {
    boolean l_ignoreRangeHeaders = false;
    // check against HTTP conditions
    // check for ifrange to determine if the downloads should be done.
    String l_conditionsCode = p_context.checkHTTPConditionHeaders();
    if (!l_conditionsCode.equals("CONDITIONS_OK")) {
      // If the If-Range header is invalid, just return the full file
      // as per the RFC document
      if (l_conditionsCode.equals("CONDITIONS_HTTP_IF_RANGE_FAILED")) {
        l_ignoreRangeHeaders = true;
      } else if (l_conditionsCode.equals("CONDITIONS_HTTP_NOT_MODIFIED")) {
        // Not-modified is sent as a 304 success, not as an error, so no error body is written.
        p_response.doSuccess(p_context, HttpServletResponse.SC_NOT_MODIFIED);
        return;
      } else {
        // Any other non-OK code, CONDITIONS_FAILED among them, is answered 412.
        p_response.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED,
            "A HTTP condition header failed");
        return;
      }
    }
    // The revision is looked up by the file's current version number. p_commit and the range flag
    // are forwarded unchanged to printFile.
    p_response.printFile(p_context, p_file, p_file.getRevision(p_file
        .getFileVersion()), p_commit, l_ignoreRangeHeaders);
  }

  /**
   * Creates one collection at the request path. Request bodies are not supported, so any non-empty
   * Content-Type is refused with 415 before the file system is touched. Creation errors map to 403
   * for quota, 405 for an existing entry and 409 for a bad name. Permission problems go through
   * doAuthOrForbidden.
   */
  private static void doMkcol(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq,
      WebdavStatusImpl p_status) throws IOException {
    String l_contentType = p_context.getHttpServletRequest().getContentType();
    if (l_contentType != null && l_contentType.length() > 0) {
      p_status.doError(p_context,
          HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, null);
      return;
    }
    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    try {
      // The entry is looked up only so its conditions can be checked; when nothing exists yet it
      // is null and verifyConditions receives that null.
      DirectoryEntry l_dirent = DirectoryEntry.find(l_vServer, p_wdReq
          .getRequestFullPath(), false, p_context);
      if (!p_context.verifyConditions(l_dirent)) {
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        return;
      }
      try {
        // Parent and name of the new directory are split from the request path, and it is created
        // for the current principal with the remaining arguments fixed.
        Directory.create(l_vServer, FileSystemUtil.getParentFullName(p_wdReq
            .getRequestFullPath()), FileSystemUtil.getBaseName(p_wdReq
            .getRequestFullPath()), p_context, null, false, false, null, null, false,
            true, false, p_context.getContextUser().getPrincipalID(), null, 0L);
        p_status.doSuccess(p_context, HttpServletResponse.SC_CREATED);
      } catch (QuotaExceededException l_uqee) {
        p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, null);
      } catch (DuplicateEntryException l_dfe) {
        p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
            null);
      } catch (EntryDeleteException l_opde) {
        p_status.doAuthOrForbidden(p_context, l_opde);
      } catch (InvalidEntryNameException l_ine) {
        p_status.doError(p_context, HttpServletResponse.SC_CONFLICT, null);
      } catch (RecursiveDeleteException l_rde) {
        // RecursiveDeleteException is rewrapped as StorageServerException and reaches doException
        // through the outer catch.
        throw new StorageServerException("WebdavLogic:10", l_rde, p_context);
      }
    } catch (BridelinException l_e) {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  // Authenticated OPTIONS requests against the root URI skip the read check
  // when root OPTIONS are required
  private static void doOptions(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq,
      WebdavStatusImpl p_status) throws IOException {
    // Holds the Allow header value. One of three helpers fills it, depending on whether the entry
    // exists and whether the root was requested.
    StringBuffer l_allow = new StringBuffer();
    try {
      DirectoryEntry l_dirent = (DirectoryEntry) p_wdReq.getWebdavResource()
          .getEntry();
      // The read check is waived only when all three hold: the user is not the unauthenticated
      // principal, the request targets the root ('/' or an empty path ending in a slash), and the
      // request is marked as requiring root OPTIONS.
      boolean l_isAuthenticated = !p_context.getContextUser().equals(
          PrincipalManager.getUnauthenticatedPrincipal());
      boolean l_isRequestToRoot = ((p_wdReq.getRequestFullPath().equals("/")) || (p_wdReq
          .getRequestFullPath().equals("") && p_wdReq.isRequestSlashTerminated()));
      boolean l_overrideException = l_isAuthenticated && l_isRequestToRoot
          && p_wdReq.isRootOptionsRequired();
      // A missing entry also skips the read check, so the exception below is built only when an
      // entry exists to name.
      if (!(l_overrideException || (l_dirent == null))
          && !p_context.isEntryReadable(l_dirent))
        throw new EntryReadException(l_dirent.getVirtualServer(), l_dirent.getName(),
            p_context);
      if (!p_context.verifyConditions(l_dirent)) {
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        return;
      }
      // With no entry, a requested name of '/' gets the root list and anything else the list for
      // an empty path. An existing entry gets the methods its resource type allows.
      if (l_dirent == null)
        if (p_context.getRequestedResourceName().equals("/"))
          rootEntryOptions(l_allow);
        else
          nonExistentEntryOptions(l_allow);
      else
        existentEntryOptions(l_allow, p_wdReq.getWebdavResource());
      HttpServletResponse l_res = p_context.getHttpServletResponse();
      l_res.setContentType("text/html");
      // Advertises classes 1 and 2 plus access-control, ticket and version-control support.
      // MS-Author-Via: DAV tells clients that honour it to author through WebDAV.
      l_res.setHeader("DAV", "1,2, access-control, ticket, version-control");
      l_res.setHeader("MS-Author-Via", "DAV");
      l_res.setHeader("Allow", l_allow.toString());
      l_res.setHeader("DASL", "<DAV:basicsearch>"); // the only DASL grammar we support
      l_res.setHeader("Accept-Ranges", "bytes");
      getWfsVersion(l_res);
      // Handle the options form
      OptionDocHandler l_docHandler = null;
      // An OPTIONS body is parsed only when present. With no body, or when the parsed body needs
      // no reply, the response is sent with Content-Length 0.
      if (p_wdReq.hasBody()) {
        l_docHandler = new OptionDocHandler(p_context.getHttpServletRequest()
            .getInputStream(), p_context);
        l_docHandler.parse();
      }
      if ((l_docHandler == null) || (!l_docHandler.requiresResponseBody())) {
        l_res.setContentLength(0);
      } else {
        p_status.doOptionsBody(p_context, p_wdReq, l_docHandler);
      }
    } catch (BridelinException l_e) {
      p_status.doException(p_context, p_wdReq, l_e);
    } catch (SAXException l_se) {
      p_status.doException(p_context, p_wdReq, l_se);
    }
  }

  /**
   * Turns versioning on or off for a file. The entry must exist (404) and be writable, conditions
   * are checked with areConditionsValid, and non-file entries get 403.
   */
  private static void doVersionControl(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq,
      WebdavStatusImpl p_status) throws IOException {
    try {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      DirectoryEntry l_dirent = (DirectoryEntry) p_wdReq.getWebdavResource()
          .getEntry();
      if (l_dirent == null) {
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
        return;
      } else if (!p_context.isEntryWriteable(l_dirent)) {
        throw new EntryWriteException(l_dirent.getVirtualServer(), l_dirent
            .getName(), p_context);
      }
      // Unlike most handlers here, this one uses areConditionsValid rather than verifyConditions;
      // a failure gives 412 and skips the change.
      if (!p_context.areConditionsValid(l_dirent))
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
      else if (l_dirent instanceof File) {
        boolean l_makeRevisionable = true;
        if (p_wdReq.hasBody()) {
          // Handle the VERSION-CONTROL request body (if there is one, which
          // there probably won't be). If the body contains the XML tag
          // <make-unversioned></make-unversioned>, that is a flag to
          // turn off versioning. Otherwise, we just use the default,
          // which is to turn it on.
          VersionControlDocHandler l_docHandler = new VersionControlDocHandler(l_req
              .getInputStream(), p_context);
          l_docHandler.parse();
          l_makeRevisionable = !l_docHandler.getMakeUnversioned();
        }
        ((File) l_dirent).setFileRevisionable(l_makeRevisionable);
        p_status.doSuccess(p_context, HttpServletResponse.SC_OK);
      } else {
        p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, "");
      }
    } catch (Exception l_e) {
      // Any exception, a SAX parse failure of the body included, becomes a status via doException.
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Checks out a file either in place or, when the body asks for apply-to-version, to its working
   * resource, answering 204 either way. The body is parsed before the entry is looked up, so a
   * malformed body fails even for a missing resource. Version resources and non-file entries get
   * 403.
   */
  private static void doCheckOut(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq,
      WebdavStatusImpl p_status) throws IOException {
    try {
      boolean l_bForkOk = false;
      boolean l_bApplyTo = false;
      if (p_wdReq.hasBody()) {
        // parse the CHECKOUT request body so we know what to do
        CheckOutDocHandler l_docHandler = new CheckOutDocHandler(p_context
            .getHttpServletRequest().getInputStream(), p_context);
        l_docHandler.parse();
        l_bForkOk = l_docHandler.getForkOk();
        l_bApplyTo = l_docHandler.getApplyToVersion();
      }
      HttpServletResponse l_res = p_context.getHttpServletResponse();
      DirectoryEntry l_dirent = (DirectoryEntry) p_wdReq.getWebdavResource()
          .getEntry();
      if (l_dirent == null) {
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
      } else if (p_wdReq.getWebdavResource() instanceof Version) {
        p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN,
            "You may not check out a " + "Version");
      } else if (!p_context.verifyConditions(l_dirent))
        p_status
            .doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
      else if (l_dirent instanceof File) {
        File l_File = (File) l_dirent;
        // When the body requests apply-to-version, the checkout goes to the working resource. The
        // Location header is then base URL + WebDAV prefix + the path built with File.WORKING_VERSION, the
        // same path getWorkingResourcePath returns.
        if (l_bApplyTo) {
          // Check out to the working resource, then return a Location:
          // header pointing at the Working Resource.
          l_File.doCheckOutWorking();
          String l_conPath = Version.getConstructedVersionPath(l_File, File.WORKING_VERSION);
          String l_working = p_context.getBaseResourceURL()
              + Parameters.getWebdavServletOutPrefix() + l_conPath;
          l_res.setHeader("Location", l_working);
        } else {
          l_File.doCheckOutInPlace();
        }
        // Both checkout kinds answer 204; only the apply-to-version branch adds a Location header.
        p_status.doSuccess(p_context, HttpServletResponse.SC_NO_CONTENT);
      } else {
        p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, "");
      }
    } catch (Exception l_e) {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Checks in a file and answers 201 with a Location header for the file's version after check-in.
   * A body may ask to keep the file checked out, which is honoured only when the checkout was in
   * place. VersionException and EntryLockedException become 403 with a message, and other errors
   * go to doException.
   */
  private static void doCheckIn(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq,
      WebdavStatusImpl p_status) throws IOException {
    try {
      boolean l_bKeepCheckOut = false;
      if (p_wdReq.hasBody()) {
        // parse the CHECKIN request body so we know what to do
        CheckInDocHandler l_docHandler = new CheckInDocHandler(p_context
            .getHttpServletRequest().getInputStream(), p_context);
        l_docHandler.parse();
        l_bKeepCheckOut = l_docHandler.getKeepCheckedOut();
      }
      DirectoryEntry l_dirent = (DirectoryEntry) p_wdReq.getWebdavResource()
          .getEntry();
      if (l_dirent == null) {
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
      } else if (!(l_dirent instanceof File)) {
        p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, null);
      } else if (!p_context.verifyConditions(l_dirent)) {
        p_status
            .doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
      } else {
        File l_file = (File) l_dirent;
        // Read before checkIn, because whether to check out again depends on how the file was
        // checked out before this check-in.
        boolean l_bInPlace = l_file.isCheckedOutInPlace();
        l_file.checkIn();
        // Built after checkIn, so the path uses the version number the file reports once the
        // check-in is done.
        String l_conPath = Version.getConstructedVersionPath(l_file,
            l_file.getFileVersion());
        String l_newVersion = p_context.getBaseResourceURL()
            + Parameters.getWebdavServletOutPrefix() + l_conPath;
        // If it was checked out in place and we've asked to keep it checked
        // out, then redo the in-place checkout.
        if (l_bInPlace && l_bKeepCheckOut)
          l_file.doCheckOutInPlace();
        HttpServletResponse l_res = p_context.getHttpServletResponse();
        l_res.setHeader("Location", l_newVersion);
        p_status.doSuccess(p_context, HttpServletResponse.SC_CREATED);
      }
    } catch (BridelinException l_e) {
      // VersionException is tested first and keeps its own message. EntryLockedException gets a
      // fixed message, and both are answered 403.
      if (l_e instanceof VersionException)
        p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, l_e
            .getMessage());
      else if (l_e instanceof EntryLockedException)
        p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN,
            "Error writing file");
      else
        p_status.doException(p_context, p_wdReq, l_e);
    } catch (SAXException l_se) {
      p_status.doException(p_context, p_wdReq, l_se);
    }
  }

  /**
   * Cancels a checkout on a file and answers 204; other entry types get 405. Conditions are
   * checked with areConditionsValid, as in VERSION-CONTROL and UNLOCK.
   */
  private static void doUnCheckOut(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq,
      WebdavStatusImpl p_status) throws IOException {
    try {
      DirectoryEntry l_dirent = (DirectoryEntry) p_wdReq.getWebdavResource()
          .getEntry();
      if (l_dirent == null) {
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
      } else if (!p_context.areConditionsValid(l_dirent)) {
        p_status
            .doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
      } else {
        p_context.getHttpServletResponse();
        if (l_dirent instanceof File) {
          File l_file = (File) l_dirent;
          l_file.unCheckOut();
          p_status.doSuccess(p_context, HttpServletResponse.SC_NO_CONTENT);
        } else {
          p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
              "Cannot do " + "UNCHECKOUT method on this type of resource.");
        }
      }
    } catch (BridelinException l_e) {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Moves the request's entry to the path in the Destination header, within the same virtual
   * server only. The destination and Overwrite are validated first, cross-server moves are
   * rejected, and the source is checked. Conditions are verified on both ends. When overwriting, a
   * target of the other kind is deleted, then moveNode runs. 201 is sent when no target existed
   * and 204 when one was replaced.
   */
  private static void doMove(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq,
      WebdavStatusImpl p_status) throws IOException {
    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    try {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      String l_destinationURL = l_req.getHeader("Destination");
      if (l_destinationURL == null) {
        // try new-uri header instead
        String l_uri = l_req.getHeader("New-uri");
        if (l_uri == null) {
          p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, null);
          return;
        }
        l_destinationURL = WebdavUtil.getScheme(l_req) + "://"
            + p_wdReq.getRequestServerName() + l_uri;
      }
      URL l_destURL;
      try {
        l_destURL = new URL(l_destinationURL);
      } catch (MalformedURLException l_mue) {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, null);
        return;
      }
      // get the destination, minus the servlet out prefix
      String l_destinationPath;
      try {
        // The WebDAV servlet prefix is removed from the URL's path. If stripping fails through
        // either exception, the answer is 409 rather than the 400 used for a malformed URL.
        l_destinationPath = WebdavUtil.stripWebdavOutPrefixFromURI(l_destURL
            .getFile());
      } catch (IllegalArgumentException l_iae) {
        p_status.doError(p_context, HttpServletResponse.SC_CONFLICT,
            "Invalid destination URL");
        return;
      } catch (ParseException l_pe) {
        p_status.doError(p_context, HttpServletResponse.SC_CONFLICT,
            "Invalid destination URL");
        return;
      }
      // a trailing slash on the destination gets stripped off and the
      // method should still succeed
      l_destinationPath = FileSystemUtil.stripTrailingSlash(l_destinationPath);
      // Overwrite is compared case-sensitively: absent or 'T' means true, 'F' means false, and
      // anything else, 't' or 'f' included, is 400.
      String l_overwriteHeader = l_req.getHeader("Overwrite");
      boolean l_overwrite = true;
      if (!(l_overwriteHeader == null || l_overwriteHeader.equals("T"))) {
        if (l_overwriteHeader.equals("F"))
          l_overwrite = false;
        else {
          p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
              "Overwrite header must be T or F");
          return;
        }
      }
      // The destination's virtual server is found from its URL. A null result or a server other
      // than the request's is refused with 403 before the source is examined.
      VirtualServer l_toServer = NetworkAddress.findVirtualServer(l_destURL);
      try {
        if (l_toServer == null || !l_toServer.equals(l_vServer)) {
          // cross server moves are not supported
          p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, null);
          return;
        }
        // Get the FROM entry and, if it's a nullresource, pitch a fit.
        DirectoryEntry l_from = (DirectoryEntry) p_wdReq.getWebdavResource()
            .getEntry();
        // A missing source is 404, and a lock-null source is 405 because it has nothing to move.
        if (l_from == null) {
          p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
          return;
        } else if (l_from instanceof NullResource) {
          p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
              "MOVE not allowed on lock-null resource");
          return;
        }
        // verify the conditions on the FROM file, now
        if (!p_context.verifyConditions(l_from)) {
          p_status
              .doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
          return;
        }
        // Look up the TO entry on the destination virtual server.
        DirectoryEntry l_to = DirectoryEntry.find(l_toServer, l_destinationPath,
            true, p_context);
        // now, verify the conditions on the TO entry; there may or may
        // not be a TO entry.
        if (!p_context.verifyConditions(l_to)) {
          // A failing If condition on the destination stops the move even when the source passed.
          // When nothing exists at the destination, verifyConditions is given null.
          p_status
              .doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
          return;
        }
        // If necessary, remove a TO object that has the same name,
        // but is the "wrong" type.
        if (l_overwrite && l_to != null)
          if ((l_to instanceof Directory && !(l_from instanceof Directory))
              || (l_to instanceof File && !(l_from instanceof File))) {
            // Overwriting an object with a different "kind" is
            // known as an error. We solve this by getting rid of
            // the TO object.
            l_to.delete();
          }
        // Do the move with the FROM entry and the path to the TO entry.
        l_from.moveNode(FileSystemUtil.getParentFullName(l_destinationPath),
            FileSystemUtil.getBaseName(l_destinationPath), l_overwrite, false,
            true);
        // and we're done
        p_status.doSuccess(p_context, ((l_to == null)
            ? HttpServletResponse.SC_CREATED
            : HttpServletResponse.SC_NO_CONTENT));
      } catch (DuplicateEntryException l_dfe) {
        // A DuplicateEntryException is answered 412, moving into one's own subtree 403, and a bad
        // target name 400.
        p_status
            .doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
      } catch (MoveCopyToSubdirectoryException l_mctse) {
        p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, null);
      } catch (InvalidEntryNameException l_ine) {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, null);
      } catch (RecursiveDeleteException l_rde) {
        // For recursive delete and move failures, the context is rolled back before the per-entry
        // errors carried by the exception are written.
        p_context.rollbackContext();
        p_status.doDeleteError(p_context, p_wdReq, l_rde.elements());
      } catch (RecursiveMoveException l_rme) {
        p_context.rollbackContext();
        p_status.doMultipleMoveError(p_context, p_wdReq, l_rme.elements());
      }
    } catch (BridelinException l_e) {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Creates a new lock when the request has a body, or refreshes the caller's existing lock when
   * it has none but carries an If header. Depth 1 is refused, and a missing Depth means infinity.
   * When nothing exists at the path, a lock-null resource is created to carry the lock. Version
   * history resources cannot be locked, and a version resource only when it is the working
   * resource.
   */
  private static void doLock(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq,
      WebdavStatusImpl p_status) throws IOException {
    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    try {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      // The Timeout header is parsed with the configured minimum and maximum lock seconds as
      // bounds; the result serves both new and refreshed locks.
      int l_timeout = WebdavUtil.parseTimeoutHeader(l_req.getHeader("Timeout"),
          Parameters.getMinLockSeconds(), Parameters.getMaxLockSeconds());
      int l_depth;
      try {
        l_depth = getDepthCodeFromHeader(l_req);
      } catch (InternalException l_ie) {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
            "WebdavLogic:840 - invalid Depth value");
        return;
      }
      if (l_depth == 1) {
        // we don't support depth one locking
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
            "WebdavLogic:844 - invalid Depth value for Lock");
        return;
      }
      try {
        DirectoryEntry l_dirent = (DirectoryEntry) p_wdReq.getWebdavResource()
            .getEntry();
        WebdavResource l_resource = p_wdReq.getWebdavResource();
        // Conditions are checked before a lock-null resource is created, so a failed If header
        // leaves nothing behind at the path.
        if (!p_context.verifyConditions(l_dirent)) {
          p_status
              .doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
          return;
        }
        if (l_dirent == null) {
          // The lock-null resource is created under the path's parent for the current principal.
          // The resource wrapper is then replaced so the write check and the response refer to
          // this new resource.
          l_dirent = NullResource.create(l_vServer, FileSystemUtil
              .getParentFullName(p_wdReq.getRequestFullPath()), FileSystemUtil
              .getBaseName(p_wdReq.getRequestFullPath()), p_context.getContextUser()
              .getPrincipalID(), p_context);
          l_resource = WebdavNullResource.getWebdavNullResource((NullResource) l_dirent);
        }
        if (!p_context.isEntryWriteable(l_dirent))
          throw new EntryWriteException(l_vServer, p_wdReq.getRequestFullPath(),
              p_context);
        if (l_resource instanceof VHR) {
          // cannot lock and unlock VHR
          throw new VersionException(VersionException.METHOD_NOT_SUPPORTED, p_context);
        }
        if (l_resource instanceof Version) {
          // A version resource wraps a File entry; only its working resource may be locked, and
          // any other version gives VersionException.
          File l_file = (File) l_dirent;
          if (!l_file.isWorkingResource()) {
            // only the working resource of a version can be locked
            throw new VersionException(VersionException.METHOD_NOT_SUPPORTED, p_context);
          }
        }
        String l_action = "REFRESH";
        // first get the lock scope from the body, if it's there, or
        // assume it's exclusive.
        String l_lockType = "WRITE";
        int l_lockScope = LockEntry.EXCLUSIVE_LOCK;
        String l_owner = "NONE";
        l_req.getContentLength();
        if (p_wdReq.hasBody()) {
          // If there's a body, then parse it, get the lock scope, the
          // lock type, and the owner, and call the method that
          // explicitly creates a new lock.
          LockDocHandler l_lockHandler = new LockDocHandler(l_req.getInputStream(),
              p_context);
          l_lockHandler.parse();
          String l_lockScopeString = l_lockHandler.getLockScope();
          // Only "SHARED" (in any case) selects SHARED_LOCK. Any other value falls back to
          // EXCLUSIVE_LOCK, the default.
          if (l_lockScopeString.equalsIgnoreCase("SHARED"))
            l_lockScope = LockEntry.SHARED_LOCK;
          else
            l_lockScope = LockEntry.EXCLUSIVE_LOCK;
          l_lockType = l_lockHandler.getLockType();
          l_owner = l_lockHandler.getOwner();
          l_action = "NEW";
          try {
            // The new lock gets the parsed scope and owner, the depth code and the timeout. Its ID
            // goes to doLockSuccess for the response.
            LockEntry l_lock = l_dirent.createLock(l_lockScope, l_owner, l_depth,
                l_timeout);
            p_status.doLockSuccess(p_context, l_resource, l_lock.getID());
          } catch (EntryLockedException l_ole) {
            // createLock throwing EntryLockedException is answered 423 with an empty message.
            p_status.doError(p_context, WebdavStatus.SC_LOCKED, "");
          } catch (RecursiveLockException l_rle) {
            // unroll the lock
            p_context.rollbackContext();
            p_status.doLockErrors(p_context, p_wdReq, l_resource, l_rle.elements());
          }
        } else {
          // A bodiless LOCK is a refresh and must name the lock through the If header; without
          // that header it is 400.
          if (p_context.getHttpServletRequest().getHeader("If") == null) {
            p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
                "LOCK request must either have a body or the 'If' header.");
          } else if (l_dirent.hasExistingLocks()) {
            Lock l_lock = null;
            try {
              // the entry must be unlocked for the current user before
              // any of its locks can be refreshed
              if (!p_context.isEntryUnlocked(l_dirent))
                throw new EntryLockedException(l_dirent.getVirtualServer(),
                    l_dirent.getName(), p_context);
              // The first lock in the table's enumeration that the current user owns is renewed
              // with the new timeout. Hashtable order is unspecified, so with several owned locks
              // which one gets renewed is not fixed. With no owned lock, the
              // StorageServerException thrown below reaches the outer catch.
              Hashtable l_locks = l_dirent.internalGetLocks();
              Enumeration l_enum = l_locks.elements();
              while (l_enum.hasMoreElements()) {
                l_lock = (Lock) l_enum.nextElement();
                if (l_lock.isCurrentUserLockOwner(p_context)) {
                  l_dirent.renewLock(l_lock, l_timeout);
                  p_status.doLockSuccess(p_context, l_resource, null);
                  return;
                }
              }
              throw new StorageServerException("WebdavLogic:20", p_context);
            } catch (EntryLockedException l_ele) {
              // If the lock is locked an exception is thrown and a
              // failed condition is returned
              String l_error = "Could not refresh lock.  ";
              // l_lock is still null when the isEntryUnlocked check threw, which gives the
              // lock-owner message. When renewLock threw, l_lock is set and the user owns it,
              // which gives the lock-token message.
              if ((l_lock != null) && l_lock.isCurrentUserLockOwner(p_context))
                l_error += "Must have correct lock token.";
              else
                l_error += "You must be the lock owner to refresh a lock.";
              p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED,
                  l_error);
            }
          } else
            p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED,
                "That lock does not exist.");
        }
      } catch (InvalidEntryNameException l_ine) {
        // An invalid name for the lock-null resource is 409. A duplicate is rewrapped as
        // StorageServerException and reported by the outer catch.
        p_status.doError(p_context, HttpServletResponse.SC_CONFLICT, null);
      } catch (DuplicateEntryException l_dfe) {
        throw new StorageServerException("WebdavLogic:30", p_context);
      }
    } catch (Exception l_e) {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Removes the lock named by the Lock-Token header from the request's entry and answers 204. A
   * missing or unparsable token, or one not found on this entry, is 412. The entry must exist,
   * pass areConditionsValid and be writable.
   */
  private static void doUnlock(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq,
      WebdavStatusImpl p_status) throws IOException {
    try {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      String l_lockToken = WebdavUtil.parseLockToken(l_req.getHeader("Lock-Token"));
      if (l_lockToken == null)
        p_status
            .doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED,
                "No lock token provided");
      else {
        DirectoryEntry l_dirent = (DirectoryEntry) p_wdReq.getWebdavResource()
            .getEntry();
        if (l_dirent == null) {
          p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
          return;
        }
        // Check the conditions on the entry, first.
        if (!p_context.areConditionsValid(l_dirent)) {
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED,
              "If header failed");
          return;
        }
        if (!p_context.isEntryWriteable(l_dirent))
          throw new EntryWriteException(l_dirent.getVirtualServer(), l_dirent
              .getName(), p_context);
        // The token is looked up only among this entry's locks, so a token belonging to another
        // entry is not found and gives 412.
        LockEntry l_le = l_dirent.getLock(l_lockToken);
        if (l_le == null)
          p_status
              .doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED,
                  "No lock found");
        else {
          l_dirent.deleteLock(l_le);
          // Once its lock is deleted, a lock-null resource is removed as well.
          if (l_dirent instanceof NullResource)
            ((NullResource) l_dirent).removeNullResource();
          p_status.doSuccess(p_context, HttpServletResponse.SC_NO_CONTENT);
        }
      }
    } catch (BridelinException l_e) {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Copies between two paths on the server. Exactly one of Destination or Source must be present.
   * With Destination the request URI is the source, and with Source the request URI is the target.
   * Depth 1 is refused and a missing Depth means infinity. The answer is 204 when the target
   * already existed and 201 otherwise, and a copied event is queued on the context.
   */
  private static void doCopy(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq,
      WebdavStatusImpl p_status) throws IOException {
    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    try {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      String l_destinationHeader = l_req.getHeader("Destination");
      String l_sourceHeader = l_req.getHeader("Source");
      boolean l_destinationEmpty = l_destinationHeader == null;
      boolean l_sourceEmpty = l_sourceHeader == null;
      // Equal emptiness means both headers or neither are present; both cases are 400.
      if (l_destinationEmpty == l_sourceEmpty) {
        p_status
            .doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
                "Must have either source or destination header.");
        return;
      }
      // A malformed URL throws MalformedURLException here, which the final catch passes to
      // doException.
      URL l_headerURL = new URL(l_destinationHeader == null ? l_sourceHeader
          : l_destinationHeader);
      // Only http and https URLs are accepted, so for example an ftp URL is 400.
      if (!l_headerURL.getProtocol().equals("http")
          && !l_headerURL.getProtocol().equals("https")) {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
            "WebdavLogic:1175 - Invalid request URL");
        return;
      }
      // now check the depth value
      int l_depth;
      try {
        l_depth = getDepthCodeFromHeader(l_req);
      } catch (InternalException l_ie) {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
            "WebdavLogic:1183 - Invalid depth header value");
        return;
      }
      if (l_depth == 1) {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
            "WebdavLogic:1187 - Invalid depth header value for Copy");
        return;
      }
      // look out for the Overwrite header
      String l_overwriteHeader = l_req.getHeader("Overwrite");
      boolean l_overwrite = true; // we assume overwrite.
      // Same Overwrite rule as MOVE: absent or 'T' is true, 'F' is false, and anything else is
      // 400, here with no message.
      if (!(l_overwriteHeader == null || l_overwriteHeader.equals("T"))) {
        if (l_overwriteHeader.equals("F"))
          l_overwrite = false;
        else {
          p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, null);
          return;
        }
      }
      // Also, parse the body of the request, if there is one.
      CopyDocHandler l_copyHandler = null;
      // The body is parsed when present, so a malformed body aborts the copy through the final
      // catch.
      if (p_wdReq.hasBody()) {
        l_copyHandler = new CopyDocHandler(l_req.getInputStream(), p_context);
        l_copyHandler.parse();
      }
      // The header URL's scheme and host must equal the request's scheme and server; otherwise 502
      // is sent before any entry is looked up.
      if (!p_wdReq.getSchemeServer(p_context).equals(l_headerURL.getMethodAndHost())) {
        // cross server copies are not supported
        p_status.doError(p_context, HttpServletResponse.SC_BAD_GATEWAY,
            "Cross-server operations not supported.");
        return;
      }
      // The virtual server of the header URL. In Source mode the source lives there, and in
      // Destination mode the copy goes there.
      VirtualServer l_headerVirtualServer = NetworkAddress
          .findVirtualServer(l_headerURL);
      boolean l_alreadyExists = false;
      FileSystemEntry l_created = null;
      // Source mode: the request path is the target. It must not be a lock-null resource and must
      // pass conditions, and whether it exists only decides 204 versus 201.
      if (l_destinationHeader == null) {
        DirectoryEntry l_dest = DirectoryEntry.find(l_vServer, p_wdReq
            .getRequestFullPath(), true, p_context);
        if ((l_dest != null) && (l_dest instanceof NullResource)) {
          p_status.doError(p_context,
              HttpServletResponse.SC_METHOD_NOT_ALLOWED,
              "COPY not allowed on lock-null resource");
          return;
        }
        if (!p_context.verifyConditions(l_dest)) {
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED,
              "WebDAV If header failed.");
          return;
        }
        if (l_dest != null) {
          l_alreadyExists = true;
        }
        DirectoryEntry l_from = DirectoryEntry.find(l_headerVirtualServer, l_headerURL,
            p_context);
        if (l_from == null) {
          p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
          return;
        } else if ((l_from != null) && (l_from instanceof NullResource)) {
          p_status.doError(p_context,
              HttpServletResponse.SC_METHOD_NOT_ALLOWED,
              "COPY not allowed on lock-null resource");
          return;
        }
        // A file is copied at its current version; any other entry passes -1.
        int l_version = (l_from instanceof File) ? ((File) l_from).getFileVersion()
            : -1;
        // The copy lands at the parent and base name of the request path on the request's virtual
        // server and is owned by the current principal.
        l_created = l_from.copyNode(l_version, l_vServer, FileSystemUtil
            .getParentFullName(p_wdReq.getRequestFullPath()), FileSystemUtil
            .getBaseName(p_wdReq.getRequestFullPath()), p_context.getContextUser()
            .getPrincipalID(), l_depth, l_overwrite, false);
        // Queued only after copyNode returns, with the source, the version copied and the target
        // path and server name.
        p_context.addEvent(new FileSystemEntryCopiedEventImpl(l_from, l_version,
            p_wdReq.getRequestFullPath(), p_wdReq.getRequestServerName()), true);
      } else {
        // Destination mode: the request path is the source and must exist (404). Conditions are
        // checked on the destination entry, which is null when nothing is there yet.
        DirectoryEntry l_entry = DirectoryEntry.find(l_vServer, p_wdReq
            .getRequestFullPath(), false, p_context);
        int l_entryVersion = (l_entry instanceof File) ? ((File) l_entry)
            .getFileVersion() : -1;
        if (l_entry == null) {
          p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
          return;
        }
        DirectoryEntry l_destEntry = DirectoryEntry.find(l_headerVirtualServer,
            l_headerURL, p_context);
        if (!p_context.verifyConditions(l_destEntry)) {
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED,
              "WebDAV If header failed");
          return;
        }
        if (l_destEntry != null) {
          l_alreadyExists = true;
        }
        String l_headerUri;
        try {
          // A ParseException while stripping the prefix is wrapped as StorageServerException. An
          // IllegalArgumentException reaches the final catch directly.
          l_headerUri = WebdavUtil
              .stripWebdavOutPrefixFromURI(l_headerURL.getFile());
        } catch (ParseException l_iae) {
          throw new StorageServerException("Remote:45", l_iae, p_context);
        }
        l_headerUri = FileSystemUtil.stripTrailingSlash(l_headerUri);
        // Only this mode deletes a target of the other kind before copying. For example, copying a
        // file over a directory with Overwrite T first removes the directory.
        if (l_overwrite && l_alreadyExists) {
          if ((l_destEntry instanceof Directory && !(l_entry instanceof Directory))
              || (l_destEntry instanceof File && !(l_entry instanceof File)))
            // Overwriting an object with a different "kind" is
            // known as an error. We solve this by getting rid of
            // the TO object.
            l_destEntry.delete();
        }
        l_created = l_entry.copyNode(l_entryVersion, l_headerVirtualServer,
            FileSystemUtil.getParentFullName(l_headerUri), FileSystemUtil
                .getBaseName(l_headerUri), p_context.getContextUser().getPrincipalID(),
            l_depth, l_overwrite, false);
        p_context.addEvent(new FileSystemEntryCopiedEventImpl(l_entry, l_entryVersion,
            l_headerUri, l_headerVirtualServer.getName()), true);
      }
      // l_alreadyExists comes from the target lookup made before the copy, not from the copy's
      // result.
      p_status.doSuccess(p_context, ((l_alreadyExists)
          ? HttpServletResponse.SC_NO_CONTENT
          : HttpServletResponse.SC_CREATED));
    } catch (Exception l_e) {
      // Errors are mapped by type: bad name 400, copy into its own subtree 403, duplicate 412,
      // quota 507, recursive delete or failed conditions 412. The mapping has its own try, so an
      // exception thrown while writing one of these errors still goes to doException.
      try {
        if (l_e instanceof InvalidEntryNameException) {
          p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, "");
        } else if (l_e instanceof MoveCopyToSubdirectoryException)
          p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, null);
        else if (l_e instanceof DuplicateEntryException)
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED,
              null);
        else if (l_e instanceof QuotaExceededException)
          p_status.doError(p_context, WebdavStatus.SC_INSUFFICIENT_STORAGE, null);
        else if (l_e instanceof RecursiveDeleteException
            || l_e instanceof EntryConditionsException)
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED,
              null);
        else
          p_status.doException(p_context, p_wdReq, l_e);
      } catch (Exception l_newE) {
        p_status.doException(p_context, p_wdReq, l_newE);
      }
    }
  }

  /**
   * Answers PROPFIND for a single resource, or for a tree through a DASL query when the depth code
   * is non-zero and the resource is a plain collection. A missing Depth means infinity. Without a
   * body all properties are reported, and a PROP body that lists none yields an empty list rather
   * than null.
   */
  private static void doPropfind(HTTPContextImpl p_context,
      WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status) throws IOException {
    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    try {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      // now check the depth value
      int l_depth;
      try {
        l_depth = getDepthCodeFromHeader(l_req);
      } catch (InternalException l_ie) {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
            "Bad Depth Header Value");
        return;
      }
      String l_propFindType = "ALLPROP";
      Vector l_propList = null;
      if (p_wdReq.hasBody()) {
        PropfindDocHandler l_docHandler = new PropfindDocHandler(l_req
            .getInputStream(), p_context);
        l_docHandler.parse();
        l_propFindType = l_docHandler.getPropfindType();
        if (l_propFindType.equals("PROP")) {
          l_propList = l_docHandler.getPropList();
          if (l_propList == null)
            l_propList = new Vector(0, 0);
        }
      }
      WebdavResponse l_wdRes = new WebdavResponse(p_status, p_wdReq, p_context);
      WebdavResource l_resource = p_wdReq.getWebdavResource();
      // The single-resource path is taken when depth is 0, when the resource is constructed, or
      // when it is not a Collection.
      if (l_depth == 0 || l_resource.isConstructed()
          || !(l_resource instanceof Collection)) { // single resource
        // This resource type is answered 404 before any read check.
        if (l_resource instanceof NoBridelinResource)
          p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
        else {
          // Any PROPFIND request MUST contain read permissions.
          if (!p_context.isEntryReadable(l_resource.getEntry()))
            p_status.doAuthOrNotFound(p_context);
          else {
            PropfindResponse.print(p_wdReq, // request
                l_wdRes, // response
                l_propList, // prop list
                l_propFindType, // propfind type
                false
                );
          }
        }
      } else { // multiple resources
        // A query with an empty condition list walks the tree from the request path to the
        // requested depth and gathers the requested properties.
        DaslResultSetImpl l_daslRes = DaslQuery.executeQuery(l_vServer, p_wdReq
            .getRequestFullPath(), l_depth, new Vector(0), p_context, true, -1,
            l_propFindType, l_propList, false, p_wdReq.getWebdavResource());
        // An empty result gives 404 when nothing exists and a read error when the root entry is
        // unreadable. Otherwise the same query is run once more, and a second empty result is a
        // read error too.
        if (l_daslRes.getQueryResultSize() == 0) { // empty query
          DirectoryEntry l_dirent = (DirectoryEntry) p_wdReq.getWebdavResource()
              .getEntry();
          if (l_dirent == null) {
            p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
            return;
          } else if (!p_context.isEntryReadable(l_dirent)) {
            throw new EntryReadException(l_vServer, p_wdReq.getRequestFullPath(),
                p_context);
          } else {
            l_daslRes = DaslQuery.executeQuery(l_vServer, p_wdReq.getRequestFullPath(),
                l_depth, new Vector(0), p_context, true, -1, l_propFindType,
                l_propList, false, p_wdReq.getWebdavResource());
            if (l_daslRes.getQueryResultSize() == 0) // Entry exists, but still got
                                                     // nothing back
              throw new EntryReadException(l_vServer, p_wdReq.getRequestFullPath(),
                  p_context);
            PropfindResponse.print(p_wdReq, l_wdRes, l_daslRes, false);
          }
        } else { // successful query
          // Remove the unreadable entries.
          l_daslRes.dropUnreadableEntries();
          // After removing the unreadables we need to determine is there are
          // any readable entries left, if not jump out
          if (l_daslRes.getNumEntries() == 0)
            throw new EntryReadException(l_vServer, p_wdReq.getRequestFullPath(),
                p_context);
          // Printed only after unreadable entries are dropped, so entries the user cannot read are
          // left out of the listing instead of failing it.
          PropfindResponse.print(p_wdReq, l_wdRes, l_daslRes, false);
          if (XSSLog.m_bWebDavTrace)
            XSSLog.log(XSSLog.WEBDAV_TRACE, "WebdavLogic:1319",
                "Successful PROPFIND 207 response to user = "
                    + p_context.getContextUser().getPrincipalID());
        }
      }
    } catch (Exception l_e) {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Runs a REPORT whose kind comes from the parsed body. The resource must exist (404) and a body
   * is required (400). The Depth header is passed on as text and defaults to '0', whereas
   * PROPFIND, LOCK and COPY treat a missing Depth as infinity.
   */
  private static void doReport(HTTPContext p_context, WebdavRequestImpl p_wdReq,
      WebdavStatusImpl p_status) throws IOException {
    try {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      // no command, so just verify that the file exists
      FileSystemEntry l_file = p_wdReq.getWebdavResource().getEntry();
      if (l_file == null) { // specified file does not exist
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
        return;
      }
      l_req.getContentLength();
      if (!p_wdReq.hasBody()) {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
            "REPORT method must have body");
        return;
      }
      ReportDocHandler l_docHandler = new ReportDocHandler(l_req.getInputStream(),
          p_context);
      try {
        // On a parse failure, the exception wrapped inside the SAXException is reported when there
        // is one, otherwise the SAXException itself.
        l_docHandler.parse();
      } catch (SAXException l_se) {
        Exception l_e = l_se.getException();
        p_status.doException(p_context, p_wdReq, (l_e == null ? l_se : l_e));
        return;
      }
      String l_depth = l_req.getHeader("Depth");
      l_docHandler.getReport().doReport(p_context, p_wdReq, p_status,
          (l_depth == null ? "0" : l_depth)); // depth
    } catch (BridelinException l_e) {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Parses the whole request body as a DASL statement, runs it and prints the result set. A
   * malformed request is 400 and a QuerySchemaException is 501 with its message.
   */
  private static void doSearch(HTTPContext p_context, WebdavRequestImpl p_wdReq,
      WebdavStatusImpl p_status) throws IOException {
    try {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      WebdavResponse l_wdRes = new WebdavResponse(p_status, p_wdReq, p_context);
      DaslStatement l_ds = new DaslStatement(l_req.getInputStream(), p_context);
      DaslResultSetImpl l_drs = (DaslResultSetImpl) l_ds.executeDaslQuery(true);
      PropfindResponse.print(p_wdReq, l_wdRes, l_drs, false);
    } catch (InvalidRequestException l_ire) {
      p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, l_ire
          .getMessage());
    } catch (QuerySchemaException l_qse) {
      p_status.doError(p_context, HttpServletResponse.SC_NOT_IMPLEMENTED, l_qse
          .getMessage());
    } catch (BridelinException l_e) {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Deletes the request's entry and answers 204. A query string that is empty or contains '?' is
   * 400, e.g. 'x?y' is refused while 'x' passes. Version history and version resources do not
   * delete the file: the first turns revisioning off and the second deletes one version.
   */
  private static void doDelete(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq,
      WebdavStatusImpl p_status) throws IOException {
    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    try {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      String l_query = l_req.getQueryString();
      if (l_query != null && (l_query.equals("") || l_query.indexOf('?') != -1)) {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, null);
        return;
      }
      p_context.getHttpServletResponse();
      DirectoryEntry l_dirent = (DirectoryEntry) p_wdReq.getWebdavResource()
          .getEntry();
      if (l_dirent == null) {
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
        return;
      } else if (l_dirent instanceof NullResource) {
        p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
            "DELETE not allowed on lock-null resource");
        return;
      } else if (!p_context.verifyConditions(l_dirent)) {
        p_status
            .doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        return;
      }
      // The deleted event is queued before the deletion runs; a recursive failure afterwards leads
      // to rollbackContext below.
      p_context.addEvent(new FileSystemEntryDeletedEventImpl(l_dirent, l_vServer,
          p_wdReq.getRequestFullPath()), true);
      try {
        if (l_dirent instanceof NullResource) {
          p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, null);
          return;
        }
        WebdavResource l_resource = p_wdReq.getWebdavResource();
        // A constructed resource is taken to be backed by a File. For a version history resource
        // revisioning is switched off, and for a version resource that version is deleted.
        if (l_resource.isConstructed()) {
          File l_file = (File) l_dirent;
          if (l_resource instanceof VHR) {
            l_file.setFileRevisionable(false);
          } else if (l_resource instanceof Version) {
            l_file.deleteFileVersion();
          } else {
            // ugh. Shouldn't happen.
            l_dirent.deleteNode(false, true);
          }
        } else {
          // Ordinary entries are removed with deleteNode; a failure on part of a tree arrives as
          // RecursiveDeleteException.
          l_dirent.deleteNode(false, true);
        }
        p_status.doSuccess(p_context, HttpServletResponse.SC_NO_CONTENT);
      } catch (QuotaExceededException l_uqee) {
        // Quota errors are answered 507 with a message that points at the trash can.
        p_status
            .doError(p_context, WebdavStatus.SC_INSUFFICIENT_STORAGE,
                "Insufficient storage on DELETE might indicate a " + "full trash can.");
      } catch (RecursiveDeleteException l_rde) {
        p_context.rollbackContext();
        p_status.doDeleteError(p_context, p_wdReq, l_rde.elements());
      }
    } catch (BridelinException l_e) {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Stores the request body as file content, either as the file itself or as its working resource
   * when p_versionNum is File.WORKING_VERSION. The body is decoded according to Content-Encoding,
   * and the content type is taken from the request or guessed from the file name. Content-Language
   * is stored once the file exists, and the created or updated File is returned.
   */
  private static File saveFileBody(WebdavRequestImpl p_wdReq, String p_parentPath,
      String p_fileName, int p_versionNum, HTTPContextImpl p_context)
      throws ContentEncodingException, IOException, DuplicateEntryException,
      StorageServerException, QuotaExceededException, // user quota exceeded
      RecursiveDeleteException, EntryLockedException, NoSuchParentDirectoryException,
      EntryConditionsException, InvalidEntryNameException, EntryWriteException,
      BandwidthExceededException, EntryDeleteException, VersionException,
      InvalidRequestException, EntryPermissionDeniedException, InvalidTrashCanException {
    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    ServletContext l_servContext = p_wdReq.getServletContext();
    HttpServletRequest l_req = p_context.getHttpServletRequest();
    InputStream l_requestIn = l_req.getInputStream();
    String l_contentType = null;
    // Content-Encoding is matched ignoring case. gzip and x-gzip wrap the stream in
    // GZIPInputStream, compress and x-compress use ZipInputStream, and any other value raises
    // ContentEncodingException. With no header the raw stream is used.
    String l_contentEncoding = l_req.getHeader("Content-Encoding");
    if (!(l_contentEncoding == null)) {
      if (l_contentEncoding.equalsIgnoreCase("gzip")
          || l_contentEncoding.equalsIgnoreCase("x-gzip")) {
        l_requestIn = new GZIPInputStream(l_requestIn);
      } else if (l_contentEncoding.equalsIgnoreCase("compress")
          || l_contentEncoding.equalsIgnoreCase("x-compress")) {
        ZipInputStream l_zipIn = new ZipInputStream(l_requestIn);
        // getNextEntry must run before reading, or the ZipInputStream returns no data; only this
        // first entry's bytes are stored.
        l_zipIn.getNextEntry();
        l_requestIn = l_zipIn;
      } else {
        throw new ContentEncodingException("WebdavServlet:33", p_context);
      }
    }
    // First get the content type. If it's null or the generic
    // binary type, we need to get the MIME type from the servlet
    // context.
    l_contentType = l_req.getContentType();
    // A missing type, or the generic binary type, is replaced by the servlet container's MIME
    // mapping for the file name, e.g. a '.html' name may map to text/html.
    // application/octet-stream is used when the container knows no mapping.
    if ((l_contentType == null)
        || (l_contentType.equals("application/octet-stream"))) {
      l_contentType = ServletUtil.getMimeType(l_servContext, p_fileName);
      if (l_contentType == null) { // give up
        l_contentType = "application/octet-stream";
      }
    }
    // Now that we have a content type, we can save the file. The
    // call is slightly different, depending on whether we're saving
    // it OK for real or saving it to the Working Resource.
    File l_file = null;
    // File.WORKING_VERSION means the body goes to the working resource. Every other value creates or
    // replaces the file itself.
    if (p_versionNum == File.WORKING_VERSION) {
      l_file = File.createForWorkingVersion(l_vServer, p_parentPath, p_fileName,
          p_context, l_contentType, // content type
          null, // original file name
          true, // create any parent directories
          l_contentEncoding == null ? l_req.getContentLength() : -1, // number of bytes in file, unknown when encoded
          p_context.getContextUser().getPrincipalID(), // principal ID of user who does this
          true, // in binary mode
          l_requestIn // input stream for file contents
          );
    } else {
      // The length is passed only for unencoded bodies, because with an encoding Content-Length
      // counts compressed bytes, not the bytes stored.
      l_file = File.create(l_vServer, p_parentPath, p_fileName, p_context,
          l_contentType, null, // original file name
          null, // language
          true, // create any parent directories
          l_contentEncoding == null ? l_req.getContentLength() : -1, // number of bytes in file, unknown when encoded
          p_context.getContextUser().getPrincipalID(), // who does this
          true, // in binary mode
          l_requestIn // input stream for file contents
          );
    }
    // Content-Language is applied after the body is stored, as a separate update on the returned
    // file.
    if (l_req.getHeader("Content-Language") != null) {
      l_file.setFileContentLanguage(l_req.getHeader("Content-Language"));
    }
    return l_file;
  }

  /**
   * Saves the request body as a file.
   */
  private static void doPut(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq,
      WebdavStatusImpl p_status) throws IOException {
    p_wdReq.getServletContext();
    try {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      p_context.getHttpServletResponse();
      // Reject the request if it carries a Content-* header we don't handle.
      for (Enumeration l_headers = l_req.getHeaderNames(); l_headers != null
          && l_headers.hasMoreElements();) {
        String l_header = (String) l_headers.nextElement();
        // Header names are compared upper-cased, so 'content-range' and 'Content-Range' both give
        // 501. Only Content-Length, -Type, -Language and -Encoding pass, the four saveFileBody
        // reads.
        if (!l_header.toUpperCase().startsWith("CONTENT-")) {
          continue;
        }
        if (l_header.toUpperCase().equals("CONTENT-LENGTH")) {
          continue;
        }
        if (l_header.toUpperCase().equals("CONTENT-TYPE")) {
          continue;
        }
        if (l_header.toUpperCase().equals("CONTENT-LANGUAGE")) {
          continue;
        }
        if (l_header.toUpperCase().equals("CONTENT-ENCODING")) {
          continue;
        }
        p_status.doError(p_context, HttpServletResponse.SC_NOT_IMPLEMENTED, null);
        return;
      }
      DirectoryEntry l_tempDirEnt = (DirectoryEntry) p_wdReq.getWebdavResource()
          .getEntry();
      // Whether an entry existed before the write decides 204 versus 201 at the end.
      boolean l_alreadyExists = l_tempDirEnt != null;
      // check if unless-modified or if-not-modified conditions fail
      if (!p_context.verifyConditions(l_tempDirEnt)) {
        p_status
            .doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        return;
      }
      // Name and parent are taken from the resource's real URL rather than from the request path.
      String l_fileName = FileSystemUtil.getBaseName(p_wdReq.getWebdavResource()
          .getRealUrl());
      String l_parentPath = FileSystemUtil.getParentFullName(p_wdReq
          .getWebdavResource().getRealUrl());
      int l_versionNum = -1;
      // For a version resource, the version ID is mapped to a version number. When that number is
      // File.WORKING_VERSION, saveFileBody writes to the working resource. Any other resource keeps -1.
      if (p_wdReq.getWebdavResource() instanceof Version) {
        int l_versionID = ((Version) p_wdReq.getWebdavResource()).getVersionID();
        // The entry at the real URL translates the version ID into a version number. The cast
        // means that entry must be a File.
        File l_fileCheckVersion = (File) FileSystem.findEntry(p_wdReq
            .getRequestVirtualServer(), p_wdReq.getWebdavResource().getRealUrl(),
            false, p_context);
        l_versionNum = l_fileCheckVersion.getVersionFromVersionID(l_versionID);
      }
      try {
        File l_file = saveFileBody(p_wdReq, l_parentPath, l_fileName, l_versionNum,
            p_context);
        // The ETag is the current revision's value wrapped in double quotes, e.g. abc is sent as
        // "abc".
        p_status.setHeader("ETag", '\"' + l_file
            .getRevision(l_file.getFileVersion()).getETagValue() + '\"');
        if (l_alreadyExists) {
          p_status.doSuccess(p_context, HttpServletResponse.SC_NO_CONTENT);
        } else {
          p_status.doSuccess(p_context, HttpServletResponse.SC_CREATED);
        }
      } catch (DuplicateEntryException l_dfe) {
        // A duplicate or invalid name is 409 and a storage I/O failure 400. An
        // IllegalArgumentException anywhere in the handler is also 400.
        p_status.doError(p_context, HttpServletResponse.SC_CONFLICT,
            "WebdavLogic:1735 Duplicate entry");
      } catch (InvalidEntryNameException l_ine) {
        p_status.doError(p_context, HttpServletResponse.SC_CONFLICT,
            "WebdavLogic:1737 Invalid entry name");
      } catch (StorageServerIOException l_ssioe) {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
            "WebdavLogic:1739 IO exception");
      }
    } catch (BridelinException l_e) {
      p_status.doException(p_context, p_wdReq, l_e);
    } catch (IllegalArgumentException l_iae) {
      p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
          "WebdavLogic:1746 illegal argument");
    }
  }

  /**
   * Applies the property changes in the body to an existing entry and answers through
   * doProppatchResponse. For a revisionable file, versionWriteStart is called before parsing and
   * versionWriteEnd after. A body that reports a parse error still gets a response, with the error
   * flag set.
   */
  private static void doProppatch(HTTPContextImpl p_context,
      WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status) throws IOException {
    p_wdReq.getRequestVirtualServer();
    HttpServletRequest l_req = p_context.getHttpServletRequest();
    p_context.getHttpServletResponse();
    File l_file = null;
    try {
      // Returns without writing anything when an error is already recorded on this status.
      if (p_status.isError())
        return;
      DirectoryEntry l_dirent = (DirectoryEntry) p_wdReq.getWebdavResource()
          .getEntry();
      if (l_dirent == null) {
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
        return;
      } else if (l_dirent instanceof NullResource) {
        p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
            "PROPPATCH not allowed on lock-null resource");
        return;
      } else if (!p_context.verifyConditions(l_dirent)) {
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        return;
      }
      // you can't PROPPATCH a null resource
      if (l_dirent instanceof NullResource) {
        throw new PropertyWriteException(null, p_context);
      }
      // Check to see if the file is a revisionable file.
      // If it is then a version should be created.
      if (l_dirent instanceof File) {
        // l_file stays non-null only for revisionable files and marks whether versionWriteEnd must
        // be called after parsing.
        l_file = (File) l_dirent;
        if (l_file.isRevisionable()) {
          l_file.versionWriteStart();
        } else {
          l_file = null;
        }
      }
      // now do the work on all the properties in the file
      Vector l_propertyList = null;
      Hashtable l_namespaceList = null;
      if (p_wdReq.hasBody()) {
        ProppatchDocHandler l_docHandler = new ProppatchDocHandler(l_req
            .getInputStream(), p_wdReq.getWebdavResource(), p_context);
        l_docHandler.parse();
        l_propertyList = l_docHandler.getPropertyList();
        l_namespaceList = l_docHandler.getNamespaceList();
        // On a parse error the context is rolled back first; versionWriteEnd and the response
        // still follow in that order.
        if (l_docHandler.hadError()) // if there was an error in the parsing
          p_context.rollbackContext();
        // If a new version was started, finish it.
        if (l_file != null) {
          l_file.versionWriteEnd();
        }
        p_status.doProppatchResponse(l_dirent, // directory entry for resource
            l_propertyList, // list of the updated properties
            l_namespaceList, // namespaces used
            p_wdReq, // request for location decode
            p_context,
            l_docHandler.hadError());
      } else {
        // PROPPATCH without a body is 400.
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, null);
      }
    } catch (PropertyWriteException l_pwe) {
      // PropertyWriteException is answered 405 with no message.
      p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED, null);
    } catch (Exception l_e) {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Applies the ACL in the body to an existing entry through AclDocHandler and answers 200. The
   * user must be allowed to change permissions on the entry, and a body is required. A locked
   * entry gives 423 without an If header and 412 with one, and failed conditions give 412.
   */
  private static void doAcl(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq,
      WebdavStatusImpl p_status) throws IOException {
    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    try {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      p_context.getHttpServletResponse();
      DirectoryEntry l_dirent = (DirectoryEntry) p_wdReq.getWebdavResource()
          .getEntry();
      if (l_dirent == null) {
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
        return;
      } else if (!p_context.isEntryPermissionable(l_dirent)) {
        throw new EntryPermissionException(l_vServer, l_dirent.getName(), p_context);
      } else if (!p_wdReq.hasBody()) {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, null);
        return;
      } else if (!p_context.isEntryUnlocked(l_dirent)) {
        // The entry is locked for this user. Without an If header no token was offered and the
        // answer is 423. With one, the offered conditions did not unlock it and the answer is 412.
        if (l_req.getHeader("If") == null)
          p_status.doError(p_context, WebdavStatus.SC_LOCKED, null);
        else
          // locked, but no matching conditions
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED,
              null);
      } else if (!p_context.verifyConditions(l_dirent)) {
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
      } else {
        // handle the xml body request in AclDocHandler
        AclDocHandler l_docHandler = null;
        // you can't do ACL on a null resource
        try {
          if (l_dirent instanceof NullResource) {
            throw new PropertyWriteException(null, p_context);
          }
          // The handler receives the entry and does its work during parse, so 200 is sent only
          // after parse returns without throwing.
          l_docHandler = new AclDocHandler(l_req.getInputStream(), l_dirent, p_context);
          l_docHandler.parse();
          p_status.doSuccess(p_context, HttpServletResponse.SC_OK);
        } catch (PropertyWriteException l_pwe) {
          p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
              null);
        } catch (SAXException l_se) {
          p_status.doException(p_context, p_wdReq, l_se);
        } catch (AclException l_ae) {
          p_status.doException(p_context, p_wdReq, l_ae);
        } catch (EntryPermissionDeniedException l_epde) {
          p_status.doException(p_context, p_wdReq, l_epde);
        }
      }
    } catch (BridelinException l_e) {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Handles the MKTICKET operation.
   */
  private static void doMakeTicket(HTTPContextImpl p_context,
      WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status) throws IOException {
    p_wdReq.getRequestVirtualServer();
    int l_returnCode = HttpServletResponse.SC_OK;
    try {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      p_context.getHttpServletResponse();
      WebdavResource l_resource = p_wdReq.getWebdavResource();
      DirectoryEntry l_dirent = (DirectoryEntry) l_resource.getEntry();
      if (l_dirent == null) {
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
        return;
      }
      else if (!p_context.verifyConditions(l_dirent)) {
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        return;
      } else if (!p_wdReq.hasBody()) {
        // if there is no body, this isn't going to work.
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
            "MKTICKET method must " + "have body");
        return;
      }
      TicketDocHandler l_docHandler = null;
      l_docHandler = new TicketDocHandler(l_req.getInputStream(), p_context);
      l_docHandler.parse();
      boolean l_read = l_docHandler.getRead();
      boolean l_write = l_docHandler.getWrite();
      int l_duration = l_docHandler.getDuration();
      int l_visits = l_docHandler.getVisits();
      // A usable ticket needs read or write access and a visit count that is positive or -1, e.g.
      // 3 or -1 pass while 0 or -2 are 400. The duration is not checked here.
      if (!(l_read || l_write) || l_visits == 0 || l_visits < -1) {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
            "MKTICKET method defined does not create useable ticket."
                + " Read and/or Write privileges and a positive value"
                + " for number of visits (or 'infinity') required.");
        return;
      }
      // create the ticket
      Ticket l_ticket = l_dirent.createTicket(l_read, l_write, l_duration, l_visits);
      // The new ticket and the resource go to doTicketSuccess for the response.
      p_status.doTicketSuccess(p_context, l_ticket, l_resource);
    } catch (Exception l_e) {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Handles the DELTICKET operation.
   */
  private static void doDelTicket(HTTPContextImpl p_context,
      WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status) throws IOException {
    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    try {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      // first, get the ticket ID
      String l_ticketID = l_req.getHeader("Ticket");
      // Without a Ticket header the request is answered 412, not 400.
      if (l_ticketID != null) {
        // get the respective item
        DirectoryEntry l_dirent = DirectoryEntry.find(l_vServer, p_wdReq
            .getRequestFullPath(), true, p_context);
        if (l_dirent == null) {
          p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
          return;
        }
        // do a general conditions check for this item
        else if (!p_context.verifyConditions(l_dirent)) {
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED,
              null);
          return;
        }
        // now, get a list of tickets that this object has
        Ticket[] l_tickets = l_dirent.getTickets();
        // stroll through the tickets
        for (int i = 0; i < l_tickets.length; i++) {
          Ticket l_ticket = l_tickets[i];
          // IDs are compared with equals, so case matters. The matching ticket may be deleted if
          // the user owns the ticket, the entry reports isUserPermissionable, or the user owns the
          // entry; otherwise the answer is 403.
          if (l_ticket.getTicketID().equals(l_ticketID)) {
            // this is the ticket; may the current user delete it?
            if (!l_ticket.getTicketOwnerPrincipalID().equals(
                p_context.getContextUser().getPrincipalID())
                && !l_dirent.isUserPermissionable()
                && !p_context.isEntryOwner(l_dirent)) {
              p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, null);
              return;
            }
            l_ticket.delete();
            p_status.doSuccess(p_context, HttpServletResponse.SC_NO_CONTENT);
            return;
          }
        }
        // the ticket that was asked for was not deleted
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        return;
      } else {
        // well, no ticket header was sent in
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
      }
    } catch (BridelinException l_e) {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Adds the version header only when the server header is enabled in Parameters.
   */
  private static void getWfsVersion(HttpServletResponse p_res) {
    if (Parameters.isServerHeaderEnabled())
      p_res.setHeader("Bridelin-WFS-Version", "Bridelin WebFile Server "
          + Parameters.getBridelinPatchVersionNumber());
  }

  /**
   * Private constructor; every member is static, so no instance is created outside the class.
   */
  private WebdavLogic() {}

  /**
   * Allow list for a path with no entry: MKCOL, PUT and LOCK, which create something there, plus
   * HEAD, OPTIONS and TRACE.
   */
  private static void nonExistentEntryOptions(StringBuffer p_allow) {
    p_allow.append("HEAD, OPTIONS, TRACE, LOCK, MKCOL, PUT");
  }

  /**
   * Allow list used when OPTIONS names '/' and no entry is found: the creation methods plus
   * PROPFIND, PROPPATCH, GET and SEARCH.
   */
  private static void rootEntryOptions(StringBuffer p_allow) {
    p_allow.append("HEAD, OPTIONS, TRACE, LOCK, MKCOL, PUT, "
        + "PROPFIND, PROPPATCH, GET, SEARCH");
  }

  /**
   * Joins the resource's allowable methods with ', ', e.g. GET and PUT become 'GET, PUT'. For a
   * version-controlled resource the two checkout tokens are appended.
   */
  private static void existentEntryOptions(StringBuffer p_allow,
      WebdavResource p_resource) throws BridelinException {
    // We use the WebdavUtil routine to substitute all the right
    // methods for this resource. Then, we simply blurt them out.
    Enumeration e = WebdavUtil.allowableMethods(p_resource).elements();
    if (e.hasMoreElements())
      p_allow.append((String) e.nextElement());
    while (e.hasMoreElements())
      p_allow.append(", ").append((String) e.nextElement());
    if (p_resource instanceof VCR)
      p_allow.append(", CHECKOUT-IN-PLACE, WORKING-RESOURCE");
  }

  /**
   * Get the depth from the header, validate it and return an int value
   * representing it.
   */
  private static int getDepthCodeFromHeader(HttpServletRequest p_req)
      throws InternalException {
    // A missing Depth defaults to INFINITY. getDepthCode converts the text to a code and throws
    // InternalException for an unknown value, which every caller answers with 400.
    String l_depthHeader = p_req.getHeader("Depth");
    if (l_depthHeader == null) {
      l_depthHeader = "INFINITY";
    }
    return WebdavUtil.getDepthCode(l_depthHeader);
  }

  /**
   * Registers the class's revision string with ClassVersionCache when the class is initialised.
   */
  private static final String RCSVersion = ClassVersionCache
      .addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/api/WebdavLogic.java,v 42.24 2005/03/21 17:33:28 devuser Exp $");
}
