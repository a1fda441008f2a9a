package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A global Sax Parser Factory. Centeralized Sax Parser factory ensures that the same parser is used
 * throughout the application.
 *
 * <p>Use XmlParserFactory and it's features by importing this class
 * <pre><code>
 *	 import com.bridelin.util.XmlParserFactory;
 * </code></pre>
 * and then using one of the available methods:
 * <pre><code>
 *	// to verify the correct version of XML/Xerces is present
 *	XmlParserFactory.init();
 *  // checking validity of an XML name
 *  XmlParserFactory.isValidName(name);
 *  // parse an XML configuration file with Xerces
 *	XmlParserFactory.getSAXParser();
 * </code></pre>
 */
public class XmlParserFactory {
	/**
	 * Constants for each type of parser wfs can understand
	 */
	private static final int UNKNOWN = 0;
	/**
	 * These values, starting with UNKNOWN at 0, are also indexes into PARSER_TYPE, so the
	 * numbering and that array's order must change together.
	 */
	private static final int NON_XERCES = 1;
	private static final int UNSUPPORTED_XERCES = 2;
	private static final int XERCES1 = 3;
	private static final int XERCES2 = 4;
	private static final int XERCES_FUTURE = 5;

	/**
	 * Descriptive parser type string that matches the integer value (above) by array index
	 */
	private static final String [] PARSER_TYPE = {"unknown", "non-Xerces", "unsupported version of Xerces", "Xerces1", "Xerces2", "Xerces > 2" };
	/**
	 * The selected Parser
	 */
	private static final int m_type;

	/**
	 * A string explaining the need for the selected parser
	 * Presently only an explanation of why XERCES is unsupported is generated.
	 */
	private static String m_error;

	/**
	 * Set only by internalInit when a supported Xerces provides its name check; otherwise it stays
	 * null and isValidName answers false.
	 */
	private static Method m_chrValidationMethod;

	private static final String XERCES_SAX_PARSER = "org.apache.xerces.parsers.SAXParser";  // fully qualified name of the class giving SAX ability to Xerces
	private static final String XERCES1_VERSION_CLASS = "org.apache.xerces.framework.Version";
	private static final String XERCES2_VERSION_CLASS = "org.apache.xerces.impl.Version";
	private static final String XERCES1_CHR_VALIDATION_CLASS = "org.apache.xerces.utils.XMLCharacterProperties";
	private static final String XERCES1_CHR_VALIDATION_METHOD = "validName";
	private static final String XERCES2_CHR_VALIDATION_CLASS = "org.apache.xerces.util.XMLChar";
	private static final String XERCES2_CHR_VALIDATION_METHOD = "isValidName";
	private static final String SAX_NAMESPACE = "http://xml.org/sax/features/namespaces";

	/**
	 * Caches the String class for the reflective lookup in internalInit; it is filled on first
	 * use.
	 */
	static Class stringClass;

	static {
		// internalInit assigns m_error, m_chrValidationMethod and stringClass while this block
		// runs. Those fields are declared above it without initializers; an initializer declared
		// after this block would run later and overwrite what was set.
		m_type = internalInit(); // determine if Xerces is present
	}

	/**
	 * Method to be called.  This method should be called by WFS core so that first call
	 * XmlParserFactory will properly and efficiently determine if "compatible XML processing
	 * code" is present.  A RuntimeException will be thrown by this method if no supported
	 * version of Xerces is present.
	 *
	 * This method will also log a message to the admin trace file indicating that the correct
	 * version of Xerces has been found.
	 *
	 * @throws RuntimeException
	 * @prettyprint-ignore
	 */

	public static void init() throws RuntimeException {
		if (m_type == XERCES1 || m_type == XERCES2 || m_type == XERCES_FUTURE) {
			// Present and you are good to go!
			if ( XSSLog.m_bAdminTrace )
			{
				//OK we're good
				XSSLog.log(XSSLog.ADMIN_TRACE, "XmlParserFactory:64",
						"Valid version of Xerces has been detected");
			}

		} else {
			// m_error is null when Xerces itself was not found, so only the parser name is
			// reported.
			throw new RuntimeException("Xerces >= 1 is required but cannot be found.  (Parser: "+PARSER_TYPE[m_type]+")" +
				(m_error==null?"":":  "+m_error));
		}
	}

	/**
	 * Factory Function returns a SAX parser
	 *
	 * @return The SAX XMLReader lets the application client parse a sax file
	 * @throws SAXException
	 * @prettyprint-ignore
	 */

	public static XMLReader getSAXParser() throws SAXException {

		// Each call creates a new reader of this fixed class rather than the platform default; a
		// SAXException comes back if that class cannot be loaded.
		XMLReader l_reader = XMLReaderFactory.createXMLReader(XERCES_SAX_PARSER); // loads the XERCES_SAX_PARSER using a Reflective Loader
		// This is set outside the try, so a parser that rejects namespaces fails the call instead
		// of being returned.
		l_reader.setFeature(SAX_NAMESPACE, true);
		// All three features share one try: if one is rejected, the ones after it are skipped and
		// the reader is returned as configured so far.
		try {
			// do not resolve external entities or load external DTDs
			l_reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			l_reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			l_reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException l_e) {
			// the parser does not allow these features to be turned off
		}
		return l_reader;

	}

	/**
	 * Factory Function returns a DOM parser
	 *
	 * @return DocumentBuilder interface (DOM Interface) simply "the instance of the DOM parser"
	 * @throws ParserConfigurationException if the parser cannot be created
	 * @prettyprint-ignore
	 */
	public static DocumentBuilder getDOMParser() throws ParserConfigurationException {
		/**
		 * Class DocumentBuilderFactory is the Interface implemented for writing compatible-independent Java code.
		 * See: {@link javax.xml.parsers.DocumentBuilderFactory}
		 */
		DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
		l_dbf.setNamespaceAware(true);
		// Same rule as the SAX reader: a rejected feature skips the ones after it.
		try {
			// do not resolve external entities or load external DTDs
			l_dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			l_dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			l_dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException l_e) {
			// the parser does not allow these features to be turned off
		}

		return l_dbf.newDocumentBuilder();
	}

	/**
	 * This method checks whether the passed String is a valid XML name
	 *
	 * @param p_name String passed in to find out if it is valid or not
	 * @return true if the name is valid, otherwise false
	 * @prettyprint-ignore
	 */
	public static boolean isValidName(String p_name) {
		// Null when no supported Xerces was found or its check method could not be located; every
		// name is then reported invalid.
		if (m_chrValidationMethod == null) {
			XSSLog.log(XSSLog.ERROR, "XmlParserFactory:126",
				"Unable to determine the character validity of '"+p_name+"', because the Xerces " +
				"class cannot be found.");
			return false;
		}

		// Stays FALSE if the reflective call fails, so errors read as an invalid name.
		Boolean l_isValid = Boolean.FALSE;

		try {
			l_isValid = (Boolean)m_chrValidationMethod.invoke(null, new Object[] {p_name});
		} catch(Exception l_e) {
			XSSLog.log(XSSLog.ERROR, "XmlParserFactory:97",
				"Error calling Xerces character validation class (Parser is "+PARSER_TYPE[m_type]+")"+
				l_e.getMessage());
		}

		return l_isValid.booleanValue();
	}



	/**
	 * The selection algorithm, note that the algorithm is broken into stages.  The numbered comments show where new stages begin
	 *
	 * @return the correct parser type is type integer
	 * @prettyprint-ignore
	 */
	private static int internalInit() {
		// 1
		// start with the assumption that the parser is not Xerces
		int l_type = NON_XERCES;

		// 2
		// see if Xerces is present, if not return NON_XERCES
		try {
			Class.forName(XERCES_SAX_PARSER);
			l_type = UNSUPPORTED_XERCES;
		} catch (Exception e) {
			return l_type;
		}

		// 3
		// Xerces is present, determine if it meets the minimum requirements.

		// check version for Xerces 2
		try {
			Class c = Class.forName(XERCES2_VERSION_CLASS);
			// A null parameter list selects the no-argument getVersion. It is invoked on a new
			// instance, which needs an accessible no-argument constructor.
			Method m = c.getMethod("getVersion", null);
			Object o = m.invoke(c.newInstance(), null);
			String l_version = (String) o;
			// Any version text that loads but lacks " 2." is taken as newer than 2, not older.
			if (l_version.indexOf(" 2.") > -1) {
				l_type = XERCES2;
			} else {
				l_type = XERCES_FUTURE;
			}
		} catch (ClassNotFoundException cnfe) {
			// Each failure leaves the type at UNSUPPORTED_XERCES and records why, for init() to
			// report.
			m_error = "Cannot find Xerces version class "+cnfe.getMessage();
		} catch (NoSuchMethodException nsme) {
			m_error = "Cannot locate getVersion method "+nsme.getMessage();
		} catch (IllegalAccessException iae) {
			m_error = "Cannot invoke getVersion method "+iae.getMessage();
		} catch (IllegalArgumentException iare) {
			m_error = "Cannot invoke getVersion method "+iare.getMessage();
		} catch (InvocationTargetException ite) {
			m_error = "Cannot invoke getVersion method "+ite.getMessage();
		} catch (InstantiationException ine) {
			m_error = "Cannot instantiate class"+ine.getMessage();
		}

		// 4
		// Xerces 2 was not detected; check for Xerces 1
		if (l_type==UNSUPPORTED_XERCES) {
			// Keeps the Xerces 2 failure text so both reasons appear, joined by "; ".
			String l_lastError = m_error==null?"":(m_error+"; ");
			try {
				Class c = Class.forName(XERCES1_VERSION_CLASS);
				Field f = c.getField("fVersion");
				String l_version = (String) f.get(c.newInstance());

				// A version field without " 1." leaves UNSUPPORTED_XERCES and adds no message.
				if (l_version.indexOf(" 1.") > -1) {
					l_type = XERCES1;
				}
			} catch (ClassNotFoundException cnfe) {
				m_error = l_lastError+"Cannot find Xerces version class "+cnfe.getMessage();
			} catch (NoSuchFieldException nsfe) {
				m_error = l_lastError+"Cannot find Xerces version field "+nsfe.getMessage();
			} catch (IllegalAccessException iae) {
				m_error = l_lastError+"Cannot retrieve Xerces version field "+iae.getMessage();
			} catch (InstantiationException ie) {
				m_error = l_lastError+"Cannot instantiate Xerces version class "+ie.getMessage();
			}
		}

		// 5
		if (l_type==XERCES1 || l_type==XERCES2 || l_type==XERCES_FUTURE) {
			// Find the character validation class and method

			try {
				// XERCES2 and XERCES_FUTURE both use the Xerces 2 class and method names.
				Class c = Class.forName(l_type==XERCES1?XERCES1_CHR_VALIDATION_CLASS:XERCES2_CHR_VALIDATION_CLASS);
				m_chrValidationMethod = c.getMethod(l_type==XERCES1?XERCES1_CHR_VALIDATION_METHOD:XERCES2_CHR_VALIDATION_METHOD,
					new Class[] { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});

				// The XML1 Name validation function is broken. Output a warning.
				if (l_type == XERCES1) {
					XSSLog.log(XSSLog.INFO, "XmlParserFactory:163",
						"Warning, the XML character validation function of Xerces 1 is known to be broken.");
				}
			} catch(Exception l_e) {
				// The type is kept on failure, so init() still passes while isValidName answers
				// false.
				XSSLog.log(XSSLog.ERROR, "XmlParserFactory:159",
					"Error finiding Xerces character validation class (Parser is "+PARSER_TYPE[l_type]+") "+l_e.getMessage());
			}
		}


		return l_type; // return the type of the parser that was found
	}

	/**
	 * This method pulls out a class of the className passed in to it,
	 * rethrowing a missing class as NoClassDefFoundError
	 *
	 * @return Returns the found class of className
	 * @prettyprint-ignore
	 */
    static Class classForName(String className) {
        try {
			// Rethrown as an Error, which internalInit's catch of Exception does not intercept.
			return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

	/**
	 * @prettyprint-ignore
	 */
	static final private String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/XmlParserFactory.java,v 42.0 2003/12/05 01:58:36 devuser Exp $");
}
