package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.api.ServletUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * This class parses the User-Agent header once, at construction, into flags that decide how
 * downloads and uploaded filenames are handled.
 */
public class QuirkyUserAgent {
    
    //this is just a cheap way to make the It functions easier to write and read:
    protected String m_userAgent;
    protected Its m_its;

    /**
     * All tests are lowercase substring searches on the header. Versions that cannot be parsed
     * stay at 0.0.
     */
    private class Its {
        
        public int     m_major = 0;
        public int     m_minor = 0;
        
        public boolean m_compatible = false;
        public boolean m_ie         = false;
        public boolean m_linux      = false;
        public boolean m_mac        = false;
        public boolean m_mozilla    = false;
        public boolean m_nn         = false;
        public boolean m_win        = false;
        
        public boolean m_microsoft  = false;
        
        Its(String p_userAgent) {
            // The leading space makes every real match index at least 1, so "> 0" means "found".
            String l_ua = " " + p_userAgent.trim().toLowerCase();
            
            // Every Mozilla agent is first taken as m_nn; "compatible" clears it, so IE sets m_ie
            // and not m_nn.
            m_mozilla = m_nn = (l_ua.indexOf("mozilla") > 0);
            if (l_ua.indexOf("compatible") > 0) {
                m_nn = false;
                m_compatible = true;
            }
            
            m_ie = (l_ua.indexOf("msie") > 0);
            
            initUserAgentVersion(l_ua);
            
            // are we Mac OS?
            m_mac = (l_ua.indexOf("mac") > 0);
            
            // or Windows?
            m_win = (l_ua.indexOf("win") > 0);
            
            // or a microsoft product?
            m_microsoft = (l_ua.indexOf("microsoft") > 0);
            
            m_linux = (l_ua.indexOf("linux") > 0);
            
//KLUDGETAG: IE 5.0 M$ doesn't like to echo back the mac version number: it sends 4.0 back still
            if (m_ie && m_mac && m_major == 4 && m_minor == 0) {
                // This takes the three characters after "msie ", e.g. "5.0", and stores the
                // digit after the dot as the minor version.
                int l_actual_index = l_ua.indexOf("msie 5");
                if (l_actual_index > 0) {
                    m_major = 5;
                    String l_actual_major = l_ua.substring(l_actual_index + 5, l_actual_index + 8);
                    m_minor = Integer.parseInt(l_actual_major.substring(2));
                }
            }
            
            // "win" is a substring match, so Mozilla agents that also name linux are treated as
            // not Windows.
            if (m_mozilla && m_win && m_linux) {
                m_win = false;
            }
        }
            
        protected void initUserAgentVersion(String p_ua) {
            String l_version = parseUserAgentVersion(p_ua);
            
            if (l_version != null) {
                l_version = l_version.trim();
                int l_indexOfDot = l_version.indexOf('.');
                if (l_indexOfDot != -1) {
                    String l_major = l_version.substring(0, l_indexOfDot);
                    try {
                        m_major = Integer.parseInt(l_major);
                    } catch (Exception l_e) {
                        // laziness
                    }
                    
                    // The minor version is the run of digits right after the first dot. "5.50b"
                    // gives 50, and "0.9.3" gives major 0, minor 9.
                    int l_endOfMinor = 0;
                    for (l_endOfMinor = l_indexOfDot + 1; l_endOfMinor < l_version.length(); ++l_endOfMinor) {
                        int c = l_version.charAt(l_endOfMinor);
                        if (c > '9' || c < '0') {
                            // found a non-number, so we'll hit it next time
                            break;
                        }
                    }
                    String l_minor = l_version.substring(l_indexOfDot + 1, l_endOfMinor);
                    try {
                        m_minor = Integer.parseInt(l_minor);
                    } catch (Exception l_e) {
                        // more laziness
                    }
                } else {
                    // the whole version presumably is a number...
                    m_major = 0;
                    // With no dot the whole string is the major, e.g. "5" gives 5.0. Text that is
                    // not a number gives 0.0.
                    try {
                        m_major = Integer.parseInt(l_version);
                    } catch (Exception l_e) {
                        // still a lot of laziness
                    }
                    m_minor = 0;
                }
            }
        }
        
        /**
         * for an example of this:
         * User-Agent: Sendmail 8.9.3 (compatible; outbound)
         */
        protected String parseUserAgentVersion(String p_ua) {
            String l_version = null;
            
            int l_indexOfSlash = p_ua.indexOf('/');
            int l_lastIndexOfSlash = p_ua.lastIndexOf('/');
            int l_lastIndexOfParen = p_ua.lastIndexOf(')');
            
            // The new style applies when the last slash follows the last ')'. For "mozilla/5.0
            // (windows; ...) gecko/20010801" the version is "20010801", which gives major
            // 20010801, minor 0.
            if (l_lastIndexOfParen > 0 && l_lastIndexOfSlash > 0 && l_lastIndexOfParen < l_lastIndexOfSlash) {
                // New style:
                l_version = parseNewStyleUserAgentVersion(p_ua, l_lastIndexOfSlash);
            }  else if (m_mozilla && m_compatible) {
                // Patch for cases where last field has a space in it (ie, MSIE10.0)
                l_version = parseMozillaCompatUserAgentVersion(p_ua);
            } else if (l_indexOfSlash > 0) {
                // old style:
                l_version = parseOldStyleUserAgentVersion(p_ua, l_indexOfSlash);
            }
            return l_version;
        }
        
        /** 
         * for this form:
         * Mozilla/5.0 (Windows; U; Win98; en-US; rv:0.9.3) Gecko/20010801
         * Mozilla/5.0 (Macintosh; U; PPC Mac OS X Mach-O; en-US; rv:0.9.3) Gecko/20010814
         */
        protected String parseNewStyleUserAgentVersion(String p_ua, int p_lastIndexOfSlash) {
            return p_ua.substring(p_lastIndexOfSlash + 1);
        }
        
        /**
         * for this form:
         * Mozilla/4.0 (compatible; MSIE 5.0; Windows 98; DigExt; YComp 5.0.1.4; (R1 1.3))
         * Mozilla/4.0 (compatible; MSIE 5.5; Windows 98)
         */
        protected String parseMozillaCompatUserAgentVersion(String p_ua) {
            // For "mozilla/4.0 (compatible; msie 5.5; windows 98)" the second field is "msie 5.5",
            // which yields "5.5", so major 5, minor 5.
            int l_indexOfSemiColon1 = p_ua.indexOf(';');
            int l_indexOfSemiColon2 = p_ua.indexOf(';', l_indexOfSemiColon1 + 1);
            // With fewer than two ';' this returns null and the version stays 0.0.
            if (l_indexOfSemiColon2 == -1) {
                // no second field to take the version from
                return null;
            }
            String l_client = p_ua.substring(l_indexOfSemiColon1 + 1, l_indexOfSemiColon2).trim();
            int l_indexOfSlash = l_client.indexOf('/');
            if (l_indexOfSlash != -1) {
                return l_client.substring(l_indexOfSlash + 1);
            }
            
            int l_indexOfSpace = l_client.indexOf(' ');
            if (l_indexOfSpace != -1) {
                return l_client.substring(l_indexOfSpace + 1);
            }
            
            return null;
        }
        
        /**
         * for this form:
         * libwww-perl/5.50
         */
        protected String parseOldStyleUserAgentVersion(String p_ua, int p_indexOfSlash) {
            // For " libwww-perl/5.50" the result is "5.50", so major 5, minor 50. With no space
            // after the slash, the rest of the string is taken.
            int l_indexOfSpace = p_ua.indexOf(' ', p_indexOfSlash);
            if (l_indexOfSpace != -1) {
                return p_ua.substring(p_indexOfSlash + 1, l_indexOfSpace);
            } else {
                return p_ua.substring(p_indexOfSlash + 1);
            }
        }
    }
    
    /**
     * A missing header becomes "", so every flag is false and the defaults apply.
     */
    public QuirkyUserAgent(HttpServletRequest p_req) {
        // we assume that they're on some browser reading this message, no matter what weirdness happens.
        m_userAgent = p_req.getHeader("User-Agent");
        if (m_userAgent == null) {
            m_userAgent = "";
        }
        m_its = new Its(m_userAgent);
        initContentTypeAndDisposition();
    }
    
    public QuirkyUserAgent(String p_userAgentHeaderValue) {
        // The value must not be null, because Its trims it.
        m_userAgent = p_userAgentHeaderValue;
        m_its = new Its(m_userAgent);
        initContentTypeAndDisposition();
    }
    
    public boolean mayClientNeedShiftJIS() {
        return m_its.m_win;
    }

    /*
     * Methods that are useful for downloads
     */
    private String m_contentTypeToSend = "application/download";
    private boolean m_sendContentDisposition = false;
    private boolean m_contentTypeAndDispositionIsInited = false;
    /**
     * Defaults are application/download with no disposition. Mac Mozilla (non-compatible) 6+ gets
     * application/octet-stream with a disposition. Windows IE 5+ keeps the type and gets a
     * disposition. The guard makes repeated calls no-ops.
     */
    private void initContentTypeAndDisposition() {
        if (m_contentTypeAndDispositionIsInited) {
            return;
        }
        
        if (m_its.m_mac) {
            if (m_its.m_nn && m_its.m_major >= 6) {
                // Non-ie Metascape handle content-disposition.
                m_contentTypeToSend = "application/octet-stream";
                m_sendContentDisposition = true;
            }
            // else IE/mac not supported yet
        } else if (m_its.m_win) {
            if (m_its.m_ie && m_its.m_major >= 5) {
                m_sendContentDisposition = true;
            }
            // else not supported yet.
        }
        // else other platform.
        m_contentTypeAndDispositionIsInited = true;
    }
    
    /**
     * Returns the MIME type this user agent wants associated to the document.
     */
    public String downloadContentTypeToSend() {
        return m_contentTypeToSend;
    }

    /**
     * Returns whether this user agent wants a content-disposition on the form
     * <pre>
     * inline; filename="subdir/foo bar.txt"
     * </pre>
     * or not.
     * <p>Note that instead using <code>content-disposition</code> its possible by 
     * using the correct mime-type to trigger the corresponding associated application.
     * This depends on how the user agent (client side browser) is set up.
     */
    public boolean downloadSendContentDisposition() {
        return m_sendContentDisposition;
    }
    
    /**
     * Returns the filename that the host need to use for the MIME header, 
     * which is also assumed to be the same as the Content-Disposition header.
     */
    public String downloadContentTypeSafeFilenameToSend(String p_rawFilename) {
        // The filename is escaped and wrapped in double quotes; the disposition variant below is
        // not quoted.
        return "\"" + ServletUtil.string2HttpSafe(p_rawFilename)+ "\"";
    }
    
    /**
     * Returns the filename that the host need to use in the Content-Disposition
     * header. 
     */
    public String downloadContentDispositionSafeFilenameToSend(String p_rawFilename) {
        return ServletUtil.string2HttpSafe(p_rawFilename);
    }
    
    /*
     * Methods for uploaded files.
     */
    public String fixReceivedFilename(String p_filename) {
        // On Windows, "C:\dir\a.txt" and "\\server\share\a.txt" both become "a.txt". Other names
        // are returned unchanged.
        if (m_its.m_mac) {
            if (m_its.m_nn && m_its.m_major == 4) {
//KLUDGETAG: something is amiss with the conversion of this filename
//BUG: its just not supported for NS 4 mac:
                return ServletUtil.httpSafe2String(p_filename);
            }
            // else IE mac isn't supported.
        } else if (m_its.m_win) {
            if (isWindowsDrivePath(p_filename) || isWindowsUNCPath(p_filename)) {
                //IE: just use the filename
                int l_finalSlashOffset = p_filename.lastIndexOf('\\');
                String l_filename = p_filename.substring(l_finalSlashOffset+1);
                return l_filename;
            }
        }
        // else worry about that later
        
        return p_filename;
    }

    public boolean needsMSDatatypePropfindInfo() {
        return m_its.m_microsoft;
    }
    
    private boolean isWindowsDrivePath(String p_path) {
        // More than three characters are required, so a bare "C:\" is not treated as a drive path.
        return  p_path.length() > 3 && 
                p_path.charAt(0) >= 'A' && p_path.charAt(0) <= 'z' && // it would be nice to use isLetter()
                p_path.charAt(1) == ':' && 
                p_path.charAt(2) == '\\';                       // should we allow simple slashes?  In theory this is a conforming separator
    }
    private boolean isWindowsUNCPath(String p_path) {
        return p_path.startsWith("\\\\");
    }
        
    private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/QuirkyUserAgent.java,v 42.5 2004/09/18 00:25:09 devuser1 Exp $");
}
