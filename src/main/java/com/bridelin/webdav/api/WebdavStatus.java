package com.bridelin.webdav.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.BridelinServletContext;

import java.util.Properties;

/**
 *
 * <p>Description: 
 * Encapsulates a WebDAV status and message, and provdes utilities for the client.
 *
 */
public interface WebdavStatus
{
  /**
   * WebDAV-specific status codes, for use with setStatusCode or setStatusCodeMessage.
   */
  static final	int			SC_UNPROCESSABLE_ENTITY		= 422;
  static final	int			SC_LOCKED			= 423;
  static final	int			SC_INSUFFICIENT_STORAGE		= 507;

  /**
   * Values returned by getStatusMessageType. They select how the status is rendered: as an HTML or
   * XML message, as an HTML or XML body, with no body, or as an XML precondition. Implementations
   * and callers must agree on these numbers.
   */
  static final	int			HTML_MESSAGE			= 0;
  static final	int			XML_MESSAGE			= 1;
  static final	int			HTML_BODY			= 2;
  static final	int			XML_BODY			= 3;
  static final	int			NO_BODY				= 4;
  static final	int			XML_PRECONDITION		= 5;

  /**
   * Send this status object through the provided context.
   */
  public void send(BridelinServletContext xssc) throws BridelinException;

  /**
   * Returns the status code to send
   * @return the status code associated with this object
   */
  public int getStatusCode();

  /**
  *  
  * Sets the current status code.
  */
  public void setStatusCode(int l_statusCode);

  /**
   * Returns the status message to send
   * @return the status message associated with this object
   */
  public String getStatusCodeMessage();

  /**
   * Returns the type of status to send
   * @return the type of the status message associated with this object
   */
   public int getStatusMessageType();

  /**
   * Returns the headers to send. This set could be empty.
   * @return the headers associated with this object.
   */
  public Properties getHeaders();

  /**
   * Sets the status code and the status message to be displayed. 
   */
   public void setStatusCodeMessage(int l_statusCode, String l_statusMessage);

  /**
   * Adds a field/value pair to the set of headers of the message.
   */
  public void setHeader(String l_field, String l_value);

  /**
   * Is this status an error status?
   * @return true if the status represents an error, false otherwise
   */
  public boolean isError();
}
