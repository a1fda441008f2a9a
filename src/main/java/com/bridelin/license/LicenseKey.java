package com.bridelin.license;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.TimeZone;

/**
* LicenseKey class
*
* Key layout: TYPE[-OEMID]-DIGEST-USERS-DATE, where the date is yyyy/mm/dd.
*/
public class LicenseKey {


	//flags for the different type of license keys
	public static final int EVAL = 0;
	public static final int PRODUCT = 1;
	public static final int OEM = 2;

	//String flags for the different type of license keys
	public static final String EVALSTRING = "EVAL";
	public static final String PRODUCTSTRING = "PRODUCTION";
	public static final String OEMSTRING = "OEM";

	//days added to the current date when checking the license date
	private static final int OFFSET_DAYS = 62;

	//salt appended to the key data before digesting
	private static final String m_random = "LICENSE_SALT_PLACEHOLDER";

	private String m_key;
	private int m_type;
	private int m_users;
	private String m_date;



	/**
	 * Constructs a LicenseKey object and parses the <i>p_keyText</i> parameter.
	 * The isDigestValid() should be called to make sure the key is valid.
	 *
	 * @see #isDigestValid
	 * @param p_keyText
	 */
	public LicenseKey(String p_keyText) {
		int l_index1 = 0, l_index2 = 0;

		m_valid = true;

		// determine license type
		String l_type = "";
		if (p_keyText.startsWith(PRODUCTSTRING)) {
			m_type = PRODUCT;
			l_type = PRODUCTSTRING;
			l_index1 = PRODUCTSTRING.length();
		} else if (p_keyText.startsWith(EVALSTRING)) {
			m_type = EVAL;
			l_type = EVALSTRING;
			l_index1 = EVALSTRING.length();
		} else if (p_keyText.startsWith(OEMSTRING)) {
			m_type = OEM;
			l_type = OEMSTRING;
			l_index1 = OEMSTRING.length();

			// pick out OEM id
			l_index2 = p_keyText.indexOf("-", l_index1+1);
			m_oem = p_keyText.substring(l_index1+1, l_index2);
			l_index1 = l_index2;
			l_index2 = 0;
		} else {
			m_valid = false;
		}


		if (m_valid) {
			String l_digest = "";
			String l_toEncrypt = "";

			try {
				// pick out digest
				l_index2 = p_keyText.indexOf("-", l_index1+1);
				l_digest = p_keyText.substring(l_index1+1, l_index2);

				// pick out users
				l_index1 = p_keyText.indexOf("-", l_index2+1);
				m_users = Integer.parseInt(p_keyText.substring(l_index2+1, l_index1));

				// pick out date
				m_date = p_keyText.substring(l_index1+1);

				// build the data to digest
				l_toEncrypt = l_type + m_oem + m_date + m_users + m_random;

				} catch (StringIndexOutOfBoundsException l_se) {
					m_valid = false;
				}

			try {
				// compare with digest for validity
				if (m_valid) {
					m_valid = l_digest.equals(digestString(l_toEncrypt));
					if (m_valid)
						m_key = p_keyText;
				}
			} catch (Exception l_e) {
				m_valid = false;
			}
		}
	}

	public int getLicenseType() {
		return m_type;
	}

	/**
	 * Determines if the key is valid to run in server. It will check the date for expired keys.
	 */
	public boolean isValidToRun() {
		if (m_type == PRODUCT) {
			return isDigestValid() && isValidDate();
		} else if (m_type == EVAL) {
			return isDigestValid() && isValidDate() && isBeforeDate();
		} else if (m_type == OEM) {
			return isDigestValid();
		} else {
			return false;
		}
	}

	/**
	 * Determines if the key is valid to install/upgrade. OEM keys must not be past
	 * their date; all other keys must also pass the license date check.
	 */
	public boolean isValidToInstall() {
		if (m_type == OEM) {
			return isDigestValid() && isBeforeDate();
		} else {
			return isDigestValid() && isValidDate() && isBeforeDate();
		}
	}

	/**
	 * Returns true if the digest passed in the key is correct
	 */
	public boolean isDigestValid() {
		return m_valid;
	}

	/**
	 * Static method to digest the given string
	 * @param p_toDigest String to digest
	 * @exception Exception a digest exception if one happens
	 * @return A String containing the digested information
	 */
	public static String digestString(String p_toDigest) throws Exception {
		// digest it
		MessageDigest l_digest = MessageDigest.getInstance("MD5");
		l_digest.update(p_toDigest.getBytes("UTF8"));
		byte[] l_result = l_digest.digest();
		return new String(Hex.bytesToHex(l_result));
	}

	/**
	* Creates a date string for (x) days in the future
	*/
	public static String createDateString(int p_daysFromNow) {
		TimeZone l_timezone = getUserTimeZone();
		Calendar l_now = Calendar.getInstance(l_timezone);

		if (p_daysFromNow != 0)
			l_now.add(Calendar.DAY_OF_MONTH, p_daysFromNow);

		String l_month = Integer.toString(l_now.get(Calendar.MONTH) + 1);
		String l_day = Integer.toString(l_now.get(Calendar.DAY_OF_MONTH));
		String l_year = Integer.toString(l_now.get(Calendar.YEAR));
		if (l_month.length() < 2)
			l_month = "0" + l_month;
		if (l_day.length() < 2)
			l_day = "0" + l_day;
		return l_year + "/" + l_month + "/" + l_day;
	}

	private boolean isValidDate() {
		TimeZone l_timezone = getUserTimeZone();
		Calendar l_licenseDate = getLicenseDate(l_timezone);
		if (l_licenseDate == null) {
			return false; // for safety....
		}
		Calendar l_now = Calendar.getInstance(l_timezone);
		l_now.add(Calendar.DAY_OF_MONTH, OFFSET_DAYS);
		return !l_now.before(l_licenseDate);
	}

	/**
	 * Gets a Calendar representing the date of the install or expiration,
	 * depending on the type of key
	 *
	 * @param p_timezone
	 */
	private Calendar getLicenseDate(TimeZone p_timezone) {
		if (m_date == null) return null;

		int l_year = Integer.parseInt(m_date.substring(0,4));
		int l_month = (Integer.parseInt(m_date.substring(5,7))-1);
		int l_day = Integer.parseInt(m_date.substring(8,10));

		Calendar l_dateCalendar = Calendar.getInstance(p_timezone);
		l_dateCalendar.set(l_year, l_month, l_day);
		return l_dateCalendar;
	}


	private boolean isBeforeDate() {
		TimeZone l_timezone = getUserTimeZone();
		Calendar l_licenceDate = getLicenseDate(l_timezone);
		if (l_licenceDate == null) {
			return false;
		}

		l_licenceDate.add(Calendar.DAY_OF_MONTH,1);
		Calendar l_now = Calendar.getInstance(l_timezone);

		return l_now.before(l_licenceDate);
	}

	private static TimeZone getUserTimeZone() {
		TimeZone l_tz = null;
		String l_tzString = System.getProperty("user.timezone");
		if (l_tzString == null || ((l_tz = TimeZone.getTimeZone(l_tzString)) == null)) {
			l_tz = TimeZone.getDefault();
		}
		return l_tz;
	}

	//initial value
	private String m_oem = "";
	private boolean m_valid;

	//rcs
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/license/LicenseKey.java,v 42.6 2004/05/13 17:49:35 devtwo Exp $");
 }
