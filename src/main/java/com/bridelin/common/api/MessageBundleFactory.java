package com.bridelin.common.api;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.AcceptLanguageHeader;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * This class is a cache of language specific MessageBundle objects.
  */
public class MessageBundleFactory{


    /**
     * Get a MessageBundle for a specific language. This will either be retrieved from the cache or
     * created (and cached) if it doesn't exist in the cache.
     *
     * @param p_bundleName the message bundle's Java resource name
     * @param p_languageCode language code, "language" or "language_country"
     * @return The appropriate message bundle
    **/
    public static MessageBundle getMessageBundle( String p_bundleName, String p_languageCode ){
	String l_languageCode;
	String l_javaLang;
	String l_javaCountry;

	// split "language_country" into java "language" and "country"
	l_languageCode = p_languageCode;
	// Splits at the first underscore, e.g. "en_us" gives language "en" and country "us". "en" gets
	// an empty country.
	int l_delimiter = l_languageCode.indexOf( "_" );
	if ( l_delimiter == -1 ) {
	    l_javaLang = l_languageCode;
	    l_javaCountry = "";
	} else {
	    l_javaLang = l_languageCode.substring( 0, l_delimiter );
	    l_javaCountry = l_languageCode.substring( l_delimiter + 1 );
	}

	// see if it's in the cache
	MessageBundle l_return = (MessageBundle)m_messageBundles.get( p_bundleName + l_languageCode );
	// The cache key is the bundle name followed directly by the code exactly as passed, so "en_US"
	// and "en_us" are cached separately.
	if ( l_return != null ) return l_return;

	// nope, have to go find it
	Locale  l_locale = new Locale( l_javaLang, l_javaCountry );
	// If getBundle finds no exact match, it may return a bundle for a more general locale.
	ResourceBundle l_prop = ResourceBundle.getBundle( p_bundleName, l_locale );
	MessageBundle l_bundle = new MessageBundleImpl( l_prop, l_locale );

	// and put it in the cache, if a resource exists for exactly this locale
	if ( l_locale.equals( l_prop.getLocale() ) )
	    m_messageBundles.put( p_bundleName + l_languageCode, l_bundle );

	// A bundle whose locale is not the requested one is returned but not cached. Each such request
	// therefore goes back to getBundle.
	return l_bundle;
    }

    /**
     * Returns the MessageBundle for the default language and country from the parameters.
     * @param p_bundleName the message bundle's Java resource name
     */
    public static MessageBundle getDefaultMessageBundle( String p_bundleName ){
	// build the "language_country" code from the java "language" and "country"
	String l_javaLang = Parameters.getDefaultLanguage();
	String l_javaCountry = Parameters.getDefaultCountry();
	String l_languageCode = l_javaLang;
	// An empty country gives just the language, e.g. "en". Otherwise it gives "en_US", which is
	// lowercased below to "en_us".
	if ( ! l_javaCountry.equals( "" ) ) l_languageCode = l_languageCode + "_" + l_javaCountry;

	return( getMessageBundle( p_bundleName, l_languageCode.toLowerCase() ) );
    }

    /**
     * Returns the number of cached message bundles.
     */
    public static int getNumberLoadedMessageBundles(){
	// Counts only exact-locale bundles, because fallback bundles are never cached.
	return m_messageBundles.size();
    }

    /**
     * getPreferredMessageBundle - return the HttpServletRequest client's preferred MessageBundle
     * using its Accept-Language header and the languages registered with the
     * WFS server
     *
     * @param p_bundleName the message bundle's Java resource name
     * @param p_req HttpServletRequest object
     */
    public static MessageBundle getPreferredMessageBundle( String p_bundleName, HttpServletRequest p_req ){
	// retrieve List of preferred locales from the UA
	String l_acceptLanguage = null;
	// A null request leaves the header null, which leads to the default bundle.
	if( p_req != null )
	    l_acceptLanguage = p_req.getHeader( ACCEPT_LANGUAGE );

	return ( getPreferredMessageBundle( p_bundleName, l_acceptLanguage ) );
    }

    /**
     * getPreferredMessageBundle - return the best-fit MessageBundle by parsing a HTTP
     * Accept-Language list
     *
     * @param p_bundleName the message bundle's Java resource name
     * @param p_acceptLanguage HTTP Accept-Language header
     */
    public static MessageBundle getPreferredMessageBundle( String p_bundleName, String p_acceptLanguage ){
	// A missing or empty header means the default bundle.
	if( p_acceptLanguage == null || p_acceptLanguage.length() <= 0 )
	    return( getDefaultMessageBundle( p_bundleName ) );

	// retrieve List of preferred locales from the UA
	Iterator l_pref = new AcceptLanguageHeader( p_acceptLanguage );

	// scan for an acceptable message bundle locale that is registered
	// in the system
	while( l_pref.hasNext() ) {
	    // normalize to lower case
	    String l_languageCode = ((String)l_pref.next()).toLowerCase();

	    MessageBundle l_bundle = getMessageBundle( p_bundleName, l_languageCode );
	    String l_bundleLocale = l_bundle.getBundleLocale().toString().toLowerCase();

	    // A bundle is accepted only if its first two letters match the requested code and the
	    // language is registered. For example, "fr_ca" served by an "fr" bundle is accepted when
	    // "fr" or "fr_ca" is registered. A base bundle with an empty locale never passes.
	    if( l_bundleLocale.length() >= 2
		&& l_languageCode.length() >= 2
		&& l_languageCode.substring( 0, 2 ).equals( l_bundleLocale.substring( 0, 2 ) )
		&& isLanguageRegistered( l_languageCode ) )
		return( l_bundle );
	}

	// fall back to the default message bundle if no preferred one matched
	return getDefaultMessageBundle( p_bundleName );
    }

    /**
     * Protected constructor, the class only has static methods.
     */
    protected MessageBundleFactory(){
        ; // nop
    }

    /**
     * Checks if a language is registered with the system.
     *
     * @return true if the specified language is registered
     */
    private static boolean isLanguageRegistered( String p_language ) {
	// trim off the country if it exists
	String l_languageOnly = p_language;
	// Codes shorter than two characters are compared whole.
	if( l_languageOnly.length() >= 2 )
	    l_languageOnly = l_languageOnly.substring( 0, 2 );

	// start with the cache
	for( int i = 0; i < m_allLanguages.length; i++ ) {
	    if( m_allLanguages[i].getName().equals( p_language ) ||
		m_allLanguages[i].getName().equals( l_languageOnly ) )
		return( true	);
	}

	// update the cache
	try{
	    // Every miss reloads the whole list from the database, so an unregistered code costs a
	    // database read on each call.
	    Context l_context = null;
	    try{
		l_context = AdminUtil.getContextForAdmin("MessageBundleFactory.getMessageBundle");
		m_allLanguages = Language.getAllLanguages(l_context);
	    }finally{
		// Only reads happen here, so the admin context is rolled back in all cases.
		if( l_context != null ) l_context.rollbackContext();
	    }
	}catch(BridelinException p_xe){
	     // On failure the old cache is kept, and the loop below checks it again.
	     XSSLog.logException(XSSLog.ERROR, "MessageBundleFactory:104", p_xe);
	}

	// check the refreshed cache
	for( int i = 0; i < m_allLanguages.length; i++ ) {
	    if( m_allLanguages[i].getName().equals( p_language ) ||
		m_allLanguages[i].getName().equals( l_languageOnly ) )
		return( true	);
	}

	return( false );
    }


    /**
     * m_messageBundles cache is made up of:
     *          <bundle name + language code, MessageBundle>
    **/
    private static Hashtable m_messageBundles = new Hashtable();

    /**
     * registered language cache
    **/
    private static Language[] m_allLanguages = new Language[0];

    /*
     * HTTP Accept-Language header
     */
    private static final String ACCEPT_LANGUAGE = "Accept-Language";

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/MessageBundleFactory.java,v 42.2 2004/07/13 22:14:54 builder4 Exp $");
}
