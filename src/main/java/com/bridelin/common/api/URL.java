package com.bridelin.common.api;

import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.util.WebdavUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import javax.servlet.http.HttpServletRequest;

import java.util.Base64;

/**
 * <p> This class is used by a number of the calls within the WVFS API.
 * The URL used by the WVFS API is slightly different then the standard
 * java.net.URL.  The URL used by the the API requires that characters
 * outside a permitted set be escaped in the path, and keeps the
 * original protocol (http/https) and any user/password given in the
 * URL string. </p>
 */


public final class URL
    {
    /*
     * Constructors
     */

    /**
     * Constructor that creates a <code>URL</code> from a string.
     * @param spec URL in string form
     * @exception MalformedURLException If a URL cannot be formed from <code>spec</code>
     */
    public URL( String spec ) throws MalformedURLException
        {
        // Records the protocol from the text before the first ':'. The match against "https" is
        // case-sensitive, and with no ':' at all m_protocol keeps its initial empty value.
        getProtocolFromURL( spec );
        spec = getAuthFromURL( spec );
        if ( m_protocol.equals( HTTPS )){
            spec = HTTP_SUBSTRING + spec.substring( HTTPS.length() );
        }

        m_url = new java.net.URL( spec );
        // Checks the stripped http form of the spec, not m_url.toString().
        validate( spec );
        }

    /**
     * Constructor that creates a <code>URL</code> from a protocol, host, port and file.
     * @param protocol protocol, e.g. "http"
     * @param host host
     * @param port port
     * @param file file
     * @exception MalformedURLException If a URL cannot be formed from the parts
     */
    public URL( String protocol, String host, int port, String file )
        throws MalformedURLException
        {
        // m_protocol keeps the caller's protocol. Only the wrapped URL is built with http in place
        // of https.
        m_protocol = protocol;
        if ( protocol.equals( HTTPS )) protocol = HTTP;
        m_url = new java.net.URL( protocol, host, port, file );
        validate( m_url.toString() );
        }

    /**
     * Constructor that creates a <code>URL</code> from a protocol, host and file.
     * @param protocol protocol, e.g. "http"
     * @param host host
     * @param file file
     * @exception MalformedURLException If a URL cannot be formed from the parts
     */
    public URL( String protocol, String host, String file )
        throws MalformedURLException
        {
        // Same https-to-http rule as the four-argument constructor.
        m_protocol = protocol;
        if ( protocol.equals( HTTPS )) protocol = HTTP;
        m_url = new java.net.URL( protocol, host, file );
        validate( m_url.toString() );
        }


    /**
     * <code>URL</code> that creates a <code>URL</code> from a another <code>URL</code>
     * and a string form.
     * @param base URL that is the context for the <code>spec</code>
     * @param spec URL in string form; this can be absolute,
     *             or where it can be partially specified with a missing
     *             context <code>base</code> param
     * @exception MalformedURLException If a URL cannot be formed from <code>spec</code>
     */
    public URL( java.net.URL base, String spec ) throws MalformedURLException
        {
        // Only a spec starting with "https:" is rewritten. A relative spec takes its protocol for
        // m_url from base.
        getProtocolFromURL( spec );
        if ( m_protocol.equals( HTTPS ))
            spec = HTTP_SUBSTRING + spec.substring( HTTPS.length() );
        m_url = new java.net.URL( base, spec );
        if ( m_protocol.length() == 0 ) m_protocol = m_url.getProtocol();
        validate( m_url.toString() );
        }

    public URL( java.net.URL base ) throws MalformedURLException
        {
        // No rewrite here. An https base is kept as it is, and getProtocol then returns the
        // wrapped URL's own protocol.
        m_protocol = base.getProtocol();
        m_url = base;
        validate( m_url.toString() );
        }

    /**
     * Constructor for an HTTPS/HTTP URL from a BridelinServletContext only.
     * It uses the protocol (http/https), server name and server port
     * of the request.
     */
    public URL( BridelinServletContext p_context, String p_spec )
        throws MalformedURLException
        {
        HttpServletRequest l_req = p_context.getHttpServletRequest();
        // The request's scheme becomes the reported protocol. Server name and port also come from
        // the request, so the URL names the same server and port as the request.
        m_protocol = WebdavUtil.getScheme( l_req );

        String l_protocol = m_protocol;
        if ( m_protocol.equals( HTTPS )) l_protocol = HTTP;
        m_url = new java.net.URL( l_protocol,
                                  l_req.getServerName(),
                                  l_req.getServerPort(),
                                  p_spec );
        validate( m_url.toString() );
        }


    /**
     * Local equals method used so that HTTP and HTTPS URLs can be
     * compared.
     *
     * This local method returns <code>true</code> if
     * both are equal.
     * @param obj object to compare against
     * @return true if equal
     *
     * @precon none
     */
    public boolean equals( Object obj )
        {
        boolean test = false;
        if ( obj instanceof URL ) {
            URL other = (URL)obj;
            // m_url holds http for both http and https, so the protocol comparison is what tells
            // them apart.
            test = other.m_url.equals( m_url ) &&
                other.getProtocol().equals( this.getProtocol() );
        }
        else if ( obj instanceof java.net.URL ) {
            java.net.URL other = (java.net.URL)obj;
            // A java.net.URL is compared only with the wrapped URL, which holds http in place of
            // https.
            test = other.equals( m_url );
        }
        return test;
        }

    /**
     * Method to compute a hashcode that can be used with this object.
     * It combines the hashcode of the internal java.net.URL with the
     * hashcode of the protocol, so that HTTP and HTTPS URLs differ.
     * @return hashcode
     */
    public int hashCode()
        {
        // Both parts that equals compares feed the hash, so equal objects hash alike.
        return m_url.hashCode() + this.getProtocol().hashCode();
        }


    /**
     * Get the file part of the URL.
     * @return name of file
     */
    public String getFile()
        {
        return m_url.getFile();
        }


    /**
     * Get the host for the URL.
     * @return name of host
     */
    public String getHost()
        {
        return m_url.getHost();
        }


    /**
     * Get the port for the URL.  This always returns the
     * actual port specified, not the default port corresponding
     * to the protocol.
     *
     * @return port
     */
    public int getPort()
        {
        // Returns -1 when no port was given.
        return m_url.getPort();
        }


    /**
     * Get the reference for the URL.
     * @return reference value, or <code>null</code> if none.
     */
    public String getRef()
        {
        return m_url.getRef();
        }

    /**
     * This returns the protocol or scheme for the URL.  If the
     * internal URL is http, the original protocol (which may be
     * https) is returned.
     *
     * @return protocol or scheme type.
     */
    public String getProtocol()
        {
        String l_protocol = m_url.getProtocol();
        // The wrapped URL reports http for both http and https. m_protocol tells which one was
        // given.
        if ( l_protocol.equals( HTTP )) {
            // reset the protocol to https if it was actually https
            return m_protocol;
        } else {
            return l_protocol;
        }
        }


    /**
     * Returns the <code>URL</code> as a string.
     * @return a string value.
     */
    public String toString()
        {
        // User, password and the reference part are left out. getFile keeps the query.
        return this.getMethodAndHost() + getFile();
        }


    /**
     * Returns the internal java.net.URL that this
     * class wraps.
     * @return java.net.URL internally in this class
     */
    public java.net.URL toNetURL()
        {
        return m_url;
        }


    /**
     * Unlike equals, this compares only the wrapped URLs. Protocol and user are ignored, so an
     * https URL matches its http counterpart with the same host, port and file.
     */
    boolean sameFile( Object other )
        {
        boolean test = false;
        if ( other instanceof URL ) {
            test = ((URL)other).m_url.sameFile( this.m_url );
            }
        else if ( other instanceof java.net.URL ) {
            test = ((java.net.URL)other).sameFile( this.m_url );
        }
        return test;
        }


    /**
     * Returns a url string with the method (https/http) as well
     * as the host.  If the port is the default port for the protocol,
     * it is not added.
     * @return method, ://, host, : (if a non-default port is available),
     *         and port string for the URL
     */
    public String getMethodAndHost()
        {
        String l_return = this.getProtocol() + "://" + this.getHost();
        if ( !isDefaultPort() ) {
            l_return += ":" + this.getPort();
        }
        return l_return;
        }


    /**
     * Returns a url string with the method (https/http), the user
     * and password (if set) as well as the host.  If the port is 80
     * or 443 for the matching protocol, it is not added.
     * @return method, ://, user:pass@ (if set), host, : (if a non-default
     *         port is available), and port string for the URL.
     */
    public String getMethodAuthAndHost()
        {
        String l_return = this.getProtocol() + "://";
        // Either part alone is enough. A null part is written empty, so a user with no password
        // gives "u:@host".
        if ( this.isAuth() ) {
            l_return += ( m_user == null ?  "" : m_user );
            l_return += ":";
            l_return += ( m_pass == null ?  "" : m_pass );
            l_return += "@";
        }
        l_return += this.getHost();
        if ( !isDefaultPort() ) {
            l_return += ":" + this.getPort();
        }
        return l_return;
        }


    /**
     * Builds an HTTP Basic Authorization value from "user:pass", with null parts as empty strings.
     * User "u" and password "p" give "Basic dTpw".
     */
    public String getBasicAuth()
        {
        String l_user = m_user == null ?  "" : m_user;
        String l_pass = m_pass == null ?  "" : m_pass;
        String l_auth = l_user + ":" + l_pass;

        String l_base64 = "";
        try {
            l_base64 = Base64.getEncoder().encodeToString( l_auth.getBytes( "UTF8" ) );
        } catch ( UnsupportedEncodingException l_uee ) {
            // Every Java platform must support UTF-8, so this is not expected to happen.
            throw new IllegalStateException( l_uee.toString() );
        }
        return "Basic " + l_base64 ;
        }


    public String getUser()
        {
        return m_user;
        }

    public void setUser( String p_user )
        {
        m_user = p_user;
        }

    public String getPass()
        {
        return m_pass;
        }

    public void setPass( String p_pass )
        {
        m_pass = p_pass;
        }

    /**
     * True when either value is set, even to an empty string.
     */
    public boolean isAuth()
        {
        if ( m_user == null && m_pass == null ) {
            return false;
        } else {
            return true;
        }
        }

    public boolean isDefaultPort()
        {
        final int l_port = getPort();
        // -1 means no port was given and counts as default. For any protocol other than http or
        // https, ProtocolToPort gives -1, so every explicit port there is non-default.
        return l_port == -1 || ProtocolToPort( getProtocol() ) == l_port;
        }

    public static int ProtocolToPort( String p_protocol )
        {
        if ( HTTP.equals( p_protocol )) return 80;
        if ( HTTPS.equals( p_protocol )) return 443;
        return -1;
        }


    /*
     * Internal methods
     */

    private void getProtocolFromURL( String p_spec )
        {
        // Only the first ':' is used.
        int l_colon = p_spec.indexOf( ":" );
        if ( l_colon !=-1 ) {
            if ( p_spec.substring( 0, l_colon ).equals( HTTPS )) {
                m_protocol = HTTPS;
            } else {
                m_protocol = p_spec.substring( 0, l_colon );
            }
        }
        }


    private String getAuthFromURL( String p_spec )
        {
        int l_authStart = p_spec.indexOf( "//" );
        if ( l_authStart ==-1 || l_authStart+2 > p_spec.length() ) {
            return p_spec;
        }
        l_authStart += 2;

        boolean l_noPass = false;
        int l_passStart = p_spec.indexOf( ":", l_authStart );
        int l_at = p_spec.indexOf( "@", l_authStart );
        if ( l_passStart ==-1 || l_passStart+1 > p_spec.length() || ( l_at != -1 && l_at < l_passStart ) ) {
            l_noPass = true;
        } else {
            l_passStart++;  // so isn't the ':' char
        }

        // Without a ':', the '@' is searched from the name start. The whole run before it becomes
        // the user, and m_pass stays null.
        int l_passEnd = p_spec.indexOf( "@", l_noPass ? l_authStart : l_passStart );
        if ( l_passEnd ==-1 ) {
            return p_spec;
        } else {
            m_user = p_spec.substring( l_authStart, l_noPass ? l_passEnd : l_passStart-1 );
            // A '/' in the candidate user means the '@' lies in the path. The spec is then
            // returned unchanged.
            if ( m_user.indexOf('/') != -1 ) {
                m_user = null;
                return p_spec;
            }

            m_pass = l_noPass ? null : p_spec.substring( l_passStart, l_passEnd );
            if ( m_pass != null && m_pass.indexOf('/') != -1 ) {
                m_user = null;
                m_pass = null;
                return p_spec;
            }

            // Keeps everything through "//" and everything after the '@'.
            return p_spec.substring( 0, l_authStart ) + p_spec.substring( l_passEnd+1 );
        }

        }


    /**
     * Rejects a URL whose path holds a byte outside the allowed set. The path runs from the first
     * '/' after the host to the end, query included. Spaces and every byte from 128 up are
     * disallowed, so non-ASCII text must arrive percent-escaped.
     */
    private void validate( String p_urlString ) throws MalformedURLException
        {
        // Only the path part of the URL is validated; '%' escapes are allowed.
        int l_beginHostIndex = p_urlString.indexOf( "//" );
        if (l_beginHostIndex != -1) {
            l_beginHostIndex += 2;
        } else {
            l_beginHostIndex = 0;
        }
        // Searching from past "//" skips the slashes of the scheme separator.
        int l_beginPathIndex = p_urlString.indexOf( '/', l_beginHostIndex );
        String l_pathPart;
        if ( l_beginPathIndex == -1 ) {
            // if we have nothing for a path, assume the root of a folder was intended.
            l_pathPart = "/";
        } else {
            l_pathPart = p_urlString.substring(l_beginPathIndex);
        }
        byte [] l_pathBytes;
        try {
            l_pathBytes = l_pathPart.getBytes( "UTF8" );
        } catch ( UnsupportedEncodingException l_uee ) {
            throw new MalformedURLException( "unsupported path encoding" );
        }
        for ( int i=0 ; i<l_pathBytes.length ; i++ ) {
            // get a positive value for the byte
            int l_int = l_pathBytes[i];
            // Java bytes are signed. 0xC3 reads as -61 and becomes 195 here, a valid index into
            // the 256-entry table.
            if ( l_int < 0 ) {
                l_int = 256 + l_int;
            }
            // '%' is marked invalid in the table but always passes.
            if ( m_charInvalid[l_int] && l_pathBytes[i] != '%' ) {
                throw new MalformedURLException( "Unescaped character: " +  (char) l_int );
            }
        }
        }


    /**
     * Create an array with invalid characters indexed.
     *
     * @precon none
     */
    private static boolean[] invalidCharArray()
        {
        // The path is checked byte by byte (UTF-8), so only 0->255 are used for the array

        // one flag per byte value, true if the byte must be escaped
        boolean l_charInvalid[] = new boolean[256];
        for( int i=0 ; i<256 ; i++ ){ l_charInvalid[i] = true;} // init all invalid

        // numerals and some punctuation
        for ( int i=38 ; i<60 ; i++ ) {
            l_charInvalid[i] = false;
        }

        // '?', '@' and 'A' to 'Z' (63 to 90). Upper bounds are exclusive.
        for ( int i=63 ; i<91 ; i++ ) {
            l_charInvalid[i] = false;
        }

        // 'a' to 'z' (97 to 122).
        for ( int i=97 ; i<123 ; i++ ) {
            l_charInvalid[i] = false;
        }

        // these are explicitly allowed in any URL
        l_charInvalid[(int)'_'] = false;  //  95
        l_charInvalid[(int)'!'] = false;  //  33
        l_charInvalid[(int)'$'] = false;  //  36
        l_charInvalid[(int)'='] = false;  //  61
        l_charInvalid[(int)'~'] = false;  // 126


        return l_charInvalid;
        }

    /*
     * Member variables
     */

    private String m_protocol = "";
    private String m_user = null;
    private String m_pass = null;
    private java.net.URL m_url; // does not include user/pass, and protocol is http in lieu of https
    /**
     * Built once when the class loads and only read afterwards.
     */
    private static final boolean[] m_charInvalid = invalidCharArray();

    /*
     * Constants
     */

    private static final String HTTPS = "https";
    private static final String HTTP_SUBSTRING = "http";
    private static final String HTTP = "http";

    /**
     * Not read in this class. The field exists for the addClass call made when the class
     * initializes.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/URL.java,v 42.0 2003/12/05 01:58:14 jdoe Exp $");
    }
