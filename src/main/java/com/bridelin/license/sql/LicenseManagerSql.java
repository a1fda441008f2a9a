package com.bridelin.license.sql;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/*
* LicenseManagerSql
* Sql Class for LicenseManager
*/
public class LicenseManagerSql {

	/**
	* Stores the given digested license key
	*/
	public void setKey(Connection p_dbcon, String p_dbKey) throws SQLException {
		PreparedStatement l_stmt = null;

		try {
			l_stmt = p_dbcon.prepareStatement(
				"INSERT INTO XY_MANAGER (LICENSE_KEY) VALUES (?) ");

			// set keys for the paramaters
			l_stmt.setString(1, p_dbKey);

			// execute update
			l_stmt.executeUpdate();
		} finally {
			// clean up
			if (l_stmt != null)
				l_stmt.close();
		}
	}

	/**
	* Returns all stored license keys
	*/
	public String[] getKey(Connection p_dbcon) throws SQLException {
		String l_key = null;
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		Vector l_keys = new Vector(1);

		try {
			// prepare statement
			l_stmt = p_dbcon.prepareStatement(
				"SELECT LICENSE_KEY FROM XY_MANAGER ");

			// execute query
			l_rset = l_stmt.executeQuery();

			// iterate through results
			while (l_rset.next()) {
				l_key = l_rset.getString(1);
				l_keys.add(l_key);
			}
		}
		finally {
			if (l_rset != null)
				l_rset.close();
			if (l_stmt != null)
				l_stmt.close();
		}
		String[] l_return = new String[l_keys.size()];
		l_return = (String[])l_keys.toArray(l_return);
		return l_return;
	}

	// ************************** C L A S S   V A R I A B L E S ****************************

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/license/sql/LicenseManagerSql.java,v 42.0 2003/12/05 01:58:24 devone Exp $");


}
