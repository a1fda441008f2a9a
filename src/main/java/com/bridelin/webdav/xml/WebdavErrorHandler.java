package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * This class contain error handler needed for webdav
 */
public class WebdavErrorHandler implements ErrorHandler {


    /**
     * Set by error() or fatalError() and never cleared, so a fresh handler is needed for each
     * parse.
     */
    private boolean m_parseError = false;

    /**
     * Callback to handle Warning messages
     *
     * @param l_parseException the parse exception
     */
    public void warning(SAXParseException l_parseException) {
        //Does not need to handle warnings.
    }



    /**
     * Callback to handle error messages.
     *
     * @param l_parseException the parse exception
     */
    public void error(SAXParseException l_parseException) {
        XSSLog.log(XSSLog.WEBDAV_ERROR,"WebDavErrorHandler:1010",
                   "WebDav XML Parsing error", l_parseException.toString());
       // Logging and returning lets the parser go on after a recoverable error; callers must check
       // hasError() afterwards.
       m_parseError = true;
    }


    /**
     * Callback to handle fatal error messages.
     *
     * @param l_parseException the parse exception
     */
    public void fatalError(SAXParseException l_parseException) {
        XSSLog.log(XSSLog.WEBDAV_ERROR,"WebDavErrorHandler:1020",
                   "WebDav XML Parsing Fatal error", l_parseException.toString());
       // Nothing is thrown here, so this flag is the only record of the fatal error.
       m_parseError = true;
    }


    /**
    * Whether an error or fatal error was reported during parsing
    */
    public boolean hasError() {
        return m_parseError;
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/WebdavErrorHandler.java,v 42.0 2003/12/05 01:58:39 jdoe Exp $");
}
