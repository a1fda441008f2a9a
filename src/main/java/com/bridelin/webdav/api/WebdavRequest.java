package com.bridelin.webdav.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.BridelinServletContext;

import javax.servlet.ServletContext;

/**
 * A limited view of the incoming request, so that the inputted data can be
 * adjusted in one place.
 * It should be noted that Bridelin methods here (functions beginning with getRequest)
 * are expected to return paths of the following forms for the incoming URL:
 * From '/' (for root directory),   '//'
 * From '/dir1' (for dir1),         '//dir1'
 * From '/dir1/' (for dir1),        '//dir1/'
 * From '/dir1/file1.txt'           '//dir1/file1.txt'
 */
public interface WebdavRequest
{
  /**
   * It is expected that this will be implemented using HttpServletRequest's getServletContext
   */
  public ServletContext getServletContext();

  /**
   * @return      String containing Bridelin path (complete path) for the request.  For example
   *              '/dir1/file1.txt', or for directory, '/dir1/'
   */
  public String getRequestFullPath();
  

  /**
   * If the String returned by getRequestFullPath ends with a slash, it will return true,
   * otherwise false
   * @return 	boolean specifying whether the request was slash terminated
   */
  public boolean isRequestSlashTerminated();

  /**
   * Returns the schemeServer in the form:
   * scheme://servername:port
   */
  public String getSchemeServer(BridelinServletContext xssc);

  /**
   * Gets the server name as was inputted from the request
   * @return	String containing virtual server, or null if there is an issue
   */
  public String getRequestServerName();

  /**
   * @return	VirtualServer for the request
   */
  public VirtualServer getRequestVirtualServer();

  /**
   * @return Returns true if the request had something which makes us return a
   *		400 bad request error.
   */
  public boolean isBadRequest();

  /**
   * @return Returns true if the request has a body
   */
  public boolean hasBody();

  /**
   * Returns true if the path of the request points to the principal's directory.
   */
  public boolean isPrincipalRequest();
}
