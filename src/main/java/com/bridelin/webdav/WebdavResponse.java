package com.bridelin.webdav;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.Xml;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.EncodingUtil;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * This class encapsulates an output stream for sending back chunks, and keeps
 * track of the http status code to send back in the headers.
 */
public class WebdavResponse {

  private WebdavRequestImpl m_webdavReq;
  private HttpServletResponse m_res;
  private WebdavStatusImpl m_status;
  private BridelinServletContext m_context;

  private PrintWriter m_printWriter;
  private EncodingUtil m_encoder;
  private ByteArrayOutputStream m_bytes;  // used in all cases
  private GZIPOutputStream m_gzip;  // used in zip case

  // buffered bytes beyond this size are flushed to the encoder
  private static final int MAX_SIZE_BUFFER = 200000;

  /**
   * Creates a new WebdavResponse object.
   *
   * @param p_status 
   * @param p_webdavReq 
   * @param p_context 
   */
  public WebdavResponse( WebdavStatusImpl p_status, WebdavRequestImpl p_webdavReq,
        BridelinServletContext p_context) {

    m_res = p_context.getHttpServletResponse();
    m_status = p_status;
    m_webdavReq = p_webdavReq;
    m_context = p_context;

    // XML is the default content type for every response.
    m_res.setContentType(Xml.XML_CONTENT_TYPE);

    // spec says to set date header anytime we sent a msg body back
    java.sql.Timestamp GMTDate = ServletUtil.getGMT();
    String HTTPDate = WebdavUtil.formatHTTPDate( GMTDate );
    m_res.setHeader( "Date", HTTPDate );
  }

  /**
   * Convenience method for saying whether at this point in handling we have produced a
   * success.
   *
   * @param p_statusCode - must be 2**something
   */
  public void setSuccess(int p_statusCode) {
    // Keeps the servlet status and the WebDAV status object in agreement.
    m_res.setStatus(p_statusCode);
    m_status.setStatusCodeNoError(p_statusCode);
  }

  /**
   * set the printwriter for xml responses. Do this only once, or an exception will be thrown
   *
   * @return PrintWriter
   * @exception StorageServerException 
   */
  public PrintWriter selectPrintWriter() throws StorageServerException {
    // Only one print writer may be selected per response; a second call fails here.
    if(m_printWriter != null) {
      throw new StorageServerException("WebdavResponse:92", m_context);
    }

    try {
      if(m_webdavReq.wasGzipRequested()) {
        m_printWriter = getGzipPrintWriter();
        return m_printWriter;
      }
      else {
        return getNormalPrintWriter();
      }
    }
    catch(InternalException l_ie) {
      throw new StorageServerException("WebdavResponse:82", l_ie, m_context);
    }
  }

  /**
   * Method defined for clients who wish to not gzip, or who have not yet decided which Response
   * encoding to use
   *
   * @return PrintWriter
   * @exception StorageServerException 
   * @exception StorageServerIOException 
   */
  public PrintWriter getNormalPrintWriter() throws StorageServerException {

    //convience check to prevent buggy clients from doing this...
    if(m_printWriter != null) {
      throw new StorageServerException("WebdavResponse:92", m_context);
    }

    try {
      // The writer fills an in-memory buffer; nothing reaches the servlet until flush() or
      // finish() passes the bytes to the encoder.
      m_bytes = new ByteArrayOutputStream( 1024 );
      m_printWriter = WebdavUtil.getBufferedPrintWriter( m_bytes );
      // The encoder uses chunking only if the request allows it.
      m_encoder = new EncodingUtil(m_res, m_webdavReq.isChunkedAllowed());
      return m_printWriter;
    }
    catch(InternalException l_ie) {
      throw new StorageServerException("WebdavResponse:93", l_ie, m_context);
    }
    catch( IOException l_ie ) {
      throw new StorageServerIOException("WebdavResponse:104", l_ie, m_context);
    }
  }

  /**
   * If the internal buffer is bigger than acceptable, flush it to the output stream.
   *
   * @exception StorageServerIOException 
   */
  public void flush()
  throws StorageServerIOException {
    try {
      // Output below this threshold stays buffered in memory. Call only after a print writer has
      // been selected, since m_bytes is null until then.
      if( m_bytes.size() > MAX_SIZE_BUFFER ) {
        m_encoder.flush(m_bytes);
      }
    }
    catch( IOException l_ioe ) {
      throw new StorageServerIOException("WebdavResponse:111", l_ioe, m_context);
    }
  }

  /**
   * write the buffered output to the servlet output stream
   *
   * @exception StorageServerIOException 
   */
  public void finish()
  throws StorageServerIOException {

    try {
      // The gzip trailer must be written into m_bytes before the encoder sends them, or the client
      // gets a truncated gzip stream.
      if( m_gzip != null ) {
        m_gzip.finish();
      }
      m_encoder.finish(m_bytes);
    }
    catch( IOException l_ioe ) {
      throw new StorageServerIOException("WebdavResponse:125", l_ioe, m_context);
    }
  }

  /**
   * Constructor for testing
   *
   * @param p_webdavReq 
   */
  public WebdavResponse(WebdavRequestImpl p_webdavReq) {
    // Only the request is set; the servlet response, status and context stay null.
    m_webdavReq = p_webdavReq;
  }


  private PrintWriter getGzipPrintWriter()
  throws InternalException, StorageServerIOException {

    m_bytes = new ByteArrayOutputStream( 1024 );
    try {
      // GZIPOutputStream writes the gzip header into m_bytes when it is created, so the buffer is
      // never empty at this point. The Content-Encoding header is set only once that has
      // succeeded.
      m_gzip = new GZIPOutputStream( m_bytes, 1024 );
      m_res.setHeader( "Content-Encoding", "gzip" );
      m_encoder = new EncodingUtil(m_res, m_webdavReq.isChunkedAllowed());
    }
    catch( IOException l_ioe ) {
      throw new StorageServerIOException("WebdavResponse:137", l_ioe, m_context);
    }

    return WebdavUtil.getBufferedPrintWriter( m_gzip );
  }

}
