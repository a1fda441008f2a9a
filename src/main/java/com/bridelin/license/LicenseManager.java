package com.bridelin.license;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.license.sql.LicenseManagerSql;

import java.sql.Connection;

/**
* Takes care of verifying and storing license keys
* for a specific instance of the initial server
*
***/
public class LicenseManager {

	public LicenseManager(Connection p_conn) {
		m_conn = p_conn;
	}

	public boolean checkLicense(String p_license) throws Exception {
		LicenseKey l_key = new LicenseKey(p_license);

		// check EVAL keys
		// They don't get stored in the db
		if (l_key.getLicenseType() == LicenseKey.EVAL) {
			return l_key.isValidToRun();

		// check everything else
		} else {

			if (!isLicenseInDB()) {
				return false;
			}

			// look for it in DB keys
			int l_index = 0;
			String l_generatedKey = generateDBKey(p_license);
			while (l_index < m_dbKeys.length && !l_generatedKey.equals(m_dbKeys[l_index])) {
				l_index++;
			}

			// if we found it, then we're good
			if (l_index < m_dbKeys.length) {
				return l_key.isValidToRun();
			}
		}
		// we must not have found the key
		return false;
	}


	public void writeLicenceToDB(String p_license) throws Exception {
		LicenseManagerSql l_lms = getLMSql();
		l_lms.setKey(m_conn, generateDBKey(p_license));
	}


	private String[] getKeyFromDB() throws Exception {
		if (m_dbKeys != null) {
			return m_dbKeys;
		} else {
			if (m_lookedInDB) {
				return null;
			}
		}

		LicenseManagerSql l_lms = getLMSql();
		m_dbKeys = l_lms.getKey(m_conn);
		m_lookedInDB = true;
		return m_dbKeys;
	}

	private boolean isLicenseInDB() throws Exception {
		return getKeyFromDB() != null;
	}


	private String generateDBKey(String p_rawKey) throws Exception {
		// add garbage
		String l_toEncrypt = p_rawKey + m_className;
		// digest license
		String l_return = LicenseKey.digestString(l_toEncrypt);

		return l_return;
	}

	// Helper function to load the license manager sql driver
	private LicenseManagerSql getLMSql() throws Exception {
		return (LicenseManagerSql)Class.forName("com.bridelin.license.sql.LicenseManagerSql").newInstance();
	}



	private static String[] m_dbKeys = null;
	private static boolean m_lookedInDB = false;
	private Connection m_conn;

	//appended to license keys before they are digested for the DB
	private static final String m_className = "com.bridelin.license.LicenseManager";

	//rcs
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/license/LicenseManager.java,v 42.0 2003/12/05 01:58:23 devone Exp $");
}
