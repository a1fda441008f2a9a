/*
 * Reads and writes user accounts, group memberships, address-book contacts and principal lookups
 * through a JDBCConnection that the caller passes in. Write methods prepare one statement, bind
 * its values, execute it and commit. Some of those statements hold several SQL statements in one
 * string. A finally block then closes the statement and calls rollback, so an exception before the
 * commit leaves no partial change; registerUser is the one writer that neither commits nor rolls
 * back. Read methods hand the open statement and result set to the connection's getJDBCResultSet,
 * and most close them only when the query fails. Each SQLException is wrapped in an
 * InternalException carrying a tag string.
 */
package com.bridelin.security.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Holds no instance fields, so one instance can serve any number of connections; all state lives
 * in the connection and the database.
 */
public class UserBaseSql {

public UserBaseSql() {}

/**
 * Inserts one IDG_USERS row only when no row has the same USERNAME and USER_SERVER, and commits
 * only after checking that exactly one row went in.
 */
public void create(JDBCConnection p_dbcon, String p_principalID, String p_UID, int p_userServer, byte[] p_authenticator, String p_displayName, int p_homeDirectoryVirtualServer, String p_homeDirectory, String p_authenticationType, int p_dateTimeFormatMask, String p_timezoneCode, 
String p_languageCode, String p_emailAddress, Timestamp p_rightNow, String p_creatingUserPrincipalID, String p_token) throws DuplicatePrincipalException, InternalException
  {
	PreparedStatement l_stmt = null;
  int l_col=0;

    try {
	  try {
        // The INSERT ... SELECT from BRIDELIN_DUAL yields one row when the NOT EXISTS guard holds
        // and zero rows when it fails, so the insert and the uniqueness check run as one
        // statement.
        String l_SQL = "INSERT INTO IDG_USERS (PRINCIPAL_ID, USERNAME, USER_SERVER, USER_AUTHENTICATOR, DISPLAY_NAME, HOME_DIRECTORY, " + 
        "HOME_DIRECTORY_VIRTUAL_SERVER, USER_AUTHENTICATION_TYPE, DATE_TIME_FORMAT_MASK, TIMEZONE_ID, " + 
        "LANGUAGE_CODE, EMAIL, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, TOKEN) " + 
        "SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? FROM BRIDELIN_DUAL WHERE NOT EXISTS " + 
        "(SELECT 1 FROM IDG_USERS " + 
        "                  WHERE USERNAME = ? AND USER_SERVER = ?)";

		// Binds placeholders 1–16 in the same order as the column list, so HOME_DIRECTORY (6)
		// comes before HOME_DIRECTORY_VIRTUAL_SERVER (7) even though the parameters are declared
		// the other way round. Placeholders 17–18 feed the NOT EXISTS guard.
		l_stmt = p_dbcon.prepareStatement(l_SQL);
		((JDBCPreparedStatement)l_stmt).setUTF8String(++l_col, p_principalID);
		l_stmt.setString(++l_col, p_UID);
		l_stmt.setInt(++l_col, p_userServer);
		// The authenticator is stored as the string returned by Hex.bytesToHex, not as raw bytes.
		l_stmt.setString( ++l_col, Hex.bytesToHex(p_authenticator) );
		((JDBCPreparedStatement)l_stmt).setUTF8String(++l_col, p_displayName);
		((JDBCPreparedStatement)l_stmt).setUTF8String(++l_col, p_homeDirectory);
		l_stmt.setInt(++l_col, p_homeDirectoryVirtualServer);
		l_stmt.setString(++l_col, p_authenticationType);
		l_stmt.setInt(++l_col, p_dateTimeFormatMask);
		l_stmt.setString(++l_col, p_timezoneCode);
		l_stmt.setString(++l_col, p_languageCode);
		l_stmt.setString(++l_col, p_emailAddress);
		l_stmt.setTimestamp(++l_col, p_rightNow);
		((JDBCPreparedStatement)l_stmt).setUTF8String(++l_col, p_creatingUserPrincipalID);
		// p_rightNow is bound twice, so CREATION_DATE and LAST_UPDATE_DATE of a new row are equal.
		l_stmt.setTimestamp(++l_col, p_rightNow);
        l_stmt.setString( ++l_col, p_token );
        // Username and server are bound a second time for the guard's WHERE clause; if they
        // differed from values 2 and 3, the uniqueness check would test a different pair from the
        // one inserted.
        l_stmt.setString(++l_col, p_UID);
		l_stmt.setInt(++l_col, p_userServer);
        int l_count = l_stmt.executeUpdate();

        // A count of 0 means the guard found an existing USERNAME/USER_SERVER pair. The exception
        // is thrown before the commit, so the finally block's rollback runs with nothing to keep.
        if( 1 != l_count ) {
            throw new DuplicatePrincipalException( p_principalID, "Duplicate user cannot be created" );
        }
        p_dbcon.commit();

	  } finally {
		if (l_stmt != null) {
		  l_stmt.close();
		}
		// On the success path the commit has already happened, so this rollback has nothing
		// pending. On any exception it discards the uncommitted insert.
		p_dbcon.rollback();
	  }
    }
    catch (SQLException e) {throw new InternalException("UserBaseSql:98", e);}
  }

/**
 * Lists the groups a principal directly belongs to; each result row carries one
 * GROUP_PRINCIPAL_ID.
 */
public JDBCResultSet getGroupMembership(JDBCConnection p_dbcon, String p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try {
      String l_SQL = "SELECT GROUP_PRINCIPAL_ID FROM IDG_GROUP_MEMBERS WHERE MEMBER_PRINCIPAL_ID = ? ";
      l_stmt = p_dbcon.prepareStatement(l_SQL);
      ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
      l_rset = l_stmt.executeQuery();
      // On success neither the statement nor the result set is closed here; both are passed on
      // inside the JDBCResultSet.
      return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
    }
    catch (SQLException l_sqe) {
		try {
		  if (l_rset != null) l_rset.close();
		  if (l_stmt != null) l_stmt.close();
		} catch (SQLException l_sqe2) {}
		throw new InternalException("UserBaseSql:126", l_sqe);
    }
  }

/**
 * Returns each virtual-server NAME that has at least one user; the join plus DISTINCT means
 * servers without users never appear.
 */
public JDBCResultSet getSearchableUserLocations(JDBCConnection p_dbcon) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try {
      String l_SQL = "SELECT DISTINCT NAME FROM XY_VIRTUAL_SERVERS XVS, IDG_USERS IDG WHERE XVS.ID = IDG.USER_SERVER ";
      l_stmt = p_dbcon.prepareStatement(l_SQL);
      l_rset = l_stmt.executeQuery();
      return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
    }
    catch (SQLException l_sqe) {
		throw new InternalException("UserBaseSql:148", l_sqe);
    }
  }

/**
 * Returns a single-row COUNT of users on server p_vsID whose EMAIL equals p_email exactly; a count
 * of 0 means the address is unused there. The email is bound as given, without lowercasing.
 */
public JDBCResultSet validateEmailUnique(JDBCConnection p_dbcon, String p_email, int p_vsID) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try {
      String l_SQL = "SELECT COUNT(EMAIL) FROM IDG_USERS WHERE EMAIL = ? AND USER_SERVER = ? ";
      l_stmt = p_dbcon.prepareStatement(l_SQL);
      l_stmt.setString(1, p_email);
      l_stmt.setInt(2, p_vsID);
      l_rset = l_stmt.executeQuery();
      return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
    }
    catch (SQLException l_sqe) {
		try {
		  if (l_rset != null) l_rset.close();
		  if (l_stmt != null) l_stmt.close();
		} catch (SQLException l_sqe2) {}
		throw new InternalException("UserBaseSql:157", l_sqe);
    }
  }

/**
 * Stores a new authenticator and touches LAST_UPDATE_DATE. If no IDG_USERS row exists for the
 * principal, one is created first holding only PRINCIPAL_ID.
 */
public void setPassword(JDBCConnection p_dbcon, byte[] p_authenticator, Timestamp p_rightNow, String p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
	try {
	  try {
	    // The string carries two statements, and placeholder numbers run across both: 1–2 belong
	    // to the insert-if-missing guard, 3–5 to the UPDATE. Every set* method below uses this
	    // same layout.
	    String l_SQL = "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET USER_AUTHENTICATOR = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ";
        l_stmt = p_dbcon.prepareStatement(l_SQL);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);
        // Encoded the same way as in create, so authenticators written by either path compare
        // alike.
        l_stmt.setString(3, Hex.bytesToHex(p_authenticator));
        l_stmt.setTimestamp(4, p_rightNow);
		((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);
        l_stmt.executeUpdate();
		// The insert and the update are committed together, so a newly created skeleton row never
		// stays without the value that caused it.
		p_dbcon.commit();

	  } finally {
		if (l_stmt != null) {
		  l_stmt.close();
		}
		p_dbcon.rollback();
	  }
	}
	catch (SQLException l_se) {throw new InternalException("UserBaseSql:188", l_se);}
  }

/**
 * Sets USERNAME for a principal using the same insert-then-update pattern as setPassword. Unlike
 * create, it does not check that the name is unique on the user's server.
 */
public void setID(JDBCConnection p_dbcon, String p_id, Timestamp p_rightNow, String p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
	try {
	  try {
	    String l_SQL = "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET USERNAME = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ";
        l_stmt = p_dbcon.prepareStatement(l_SQL);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);
        l_stmt.setString(3, p_id);
        l_stmt.setTimestamp(4, p_rightNow);
		((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);
        l_stmt.executeUpdate();
        p_dbcon.commit();

	  } finally {
		if (l_stmt != null) {
		  l_stmt.close();
		}
		p_dbcon.rollback();
	  }
	}
	catch (SQLException l_se) {throw new InternalException("UserBaseSql:223", l_se);}
  }

/**
 * Sets DISPLAY_NAME. The value goes through setUTF8String like principal IDs, whereas setID binds
 * the username with plain setString.
 */
public void setDisplayName(JDBCConnection p_dbcon, String p_displayName, Timestamp p_rightNow, String p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
	try {
	  try {
	    String l_SQL = "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET DISPLAY_NAME = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ";
        l_stmt = p_dbcon.prepareStatement(l_SQL);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_displayName);
        l_stmt.setTimestamp(4, p_rightNow);
		((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);
        l_stmt.executeUpdate();
        p_dbcon.commit();

	  } finally {
		if (l_stmt != null) {
		  l_stmt.close();
		}
		p_dbcon.rollback();
	  }
	}
	catch (SQLException l_se) {throw new InternalException("UserBaseSql:219", l_se);}
  }

/**
 * Sets HOME_DIRECTORY, creating the principal's row first if needed, and stamps LAST_UPDATE_DATE
 * with p_rightNow.
 */
public void setHomeDirectory(JDBCConnection p_dbcon, String p_homeDirectory, Timestamp p_rightNow, String p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
	try {
	  try {
	    String l_SQL = "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET HOME_DIRECTORY = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ";
        l_stmt = p_dbcon.prepareStatement(l_SQL);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_homeDirectory);
        l_stmt.setTimestamp(4, p_rightNow);
		((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);
        l_stmt.executeUpdate();
        p_dbcon.commit();

	  } finally {
		if (l_stmt != null) {
		  l_stmt.close();
		}
		p_dbcon.rollback();
	  }
	}
	catch (SQLException l_se) {throw new InternalException("UserBaseSql:250", l_se);}
  }

/**
 * Sets HOME_DIRECTORY_VIRTUAL_SERVER as an int and creates a skeleton row first when the principal
 * is missing.
 */
public void setHomeDirectoryVirtualServer(JDBCConnection p_dbcon, int p_homeDirectoryVirtualServer, Timestamp p_rightNow, String p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
	try {
	  try {
		String l_SQL = "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET HOME_DIRECTORY_VIRTUAL_SERVER = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ";
		l_stmt = p_dbcon.prepareStatement(l_SQL);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);
		l_stmt.setInt(3, p_homeDirectoryVirtualServer);
		l_stmt.setTimestamp(4, p_rightNow);
		((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);
		l_stmt.executeUpdate();
		p_dbcon.commit();

	  } finally {
		if (l_stmt != null) {
		  l_stmt.close();
		}
		p_dbcon.rollback();
  	  }
	}
	catch (SQLException l_se) {throw new InternalException("UserBaseSql:283", l_se);}
  }

/**
 * Stores the date/time format mask as an int; this code does not check its range.
 */
public void setDateTimeFormatMask(JDBCConnection p_dbcon, int p_mask, Timestamp p_rightNow, String p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
	try {
	  try {
		String l_SQL = "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET DATE_TIME_FORMAT_MASK = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ";
		l_stmt = p_dbcon.prepareStatement(l_SQL);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);
		l_stmt.setInt(3, p_mask);
		l_stmt.setTimestamp(4, p_rightNow);
		((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);
		l_stmt.executeUpdate();
		p_dbcon.commit();

	  } finally {
		if (l_stmt != null) {
		  l_stmt.close();
		}
		p_dbcon.rollback();
	  }
	}
	catch (SQLException l_se) {throw new InternalException("UserBaseSql:314", l_se);}
  }

/**
 * Writes p_timezoneCode into the TIMEZONE_ID column; the parameter name and the column name
 * differ.
 */
public void setTimezoneCode(JDBCConnection p_dbcon, String p_timezoneCode, Timestamp p_rightNow, String p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
	try {
	  try {
		String l_SQL = "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET TIMEZONE_ID = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ";
		l_stmt = p_dbcon.prepareStatement(l_SQL);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);
		l_stmt.setString(3, p_timezoneCode);
		l_stmt.setTimestamp(4, p_rightNow);
		((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);
		l_stmt.executeUpdate();
		p_dbcon.commit();

	  } finally {
		if (l_stmt != null) {
		  l_stmt.close();
		}
		p_dbcon.rollback();
      }
	}
	catch (SQLException l_se) {throw new InternalException("UserBaseSql:345", l_se);}
  }

/**
 * Sets LANGUAGE_CODE with the same two-statement, five-placeholder layout.
 */
public void setLanguageCode(JDBCConnection p_dbcon, String p_languageCode, Timestamp p_rightNow, String p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
	try {
	  try {
		String l_SQL = "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET LANGUAGE_CODE = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ";
		l_stmt = p_dbcon.prepareStatement(l_SQL);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);
		l_stmt.setString(3, p_languageCode);
		l_stmt.setTimestamp(4, p_rightNow);
		((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);
		l_stmt.executeUpdate();
		p_dbcon.commit();

	  } finally {
		if (l_stmt != null) {
		  l_stmt.close();
		}
		p_dbcon.rollback();
      }
	}
	catch (SQLException l_se) {throw new InternalException("UserBaseSql:376", l_se);}
  }

/**
 * Sets EMAIL without lowercasing it and without the per-server count done by validateEmailUnique.
 */
public void setEmailAddress(JDBCConnection p_dbcon, String p_emailAddress, Timestamp p_rightNow, String p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
	try {
	  try {
		String l_SQL = "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET EMAIL = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ";
		l_stmt = p_dbcon.prepareStatement(l_SQL);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);
		l_stmt.setString(3, p_emailAddress);
		l_stmt.setTimestamp(4, p_rightNow);
		((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);
		l_stmt.executeUpdate();
		p_dbcon.commit();

	  } finally {
		if (l_stmt != null) {
		  l_stmt.close();
		}
		p_dbcon.rollback();
	  }
	}
	catch (SQLException l_se) {throw new InternalException("UserBaseSql:408", l_se);}
  }

/**
 * Loads one user's stored fields by PRINCIPAL_ID. The column order differs from find(p_dbcon,
 * p_principalID), so callers reading by position must match this SELECT.
 */
public JDBCResultSet populateFromDB(JDBCConnection p_dbcon, String p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try {
      String l_SQL = "SELECT IU.USERNAME, IU.USER_SERVER, IU.USER_AUTHENTICATOR, IU.USER_AUTHENTICATION_TYPE, IU.TOKEN, " +
      "IU.CREATION_DATE, IU.LAST_UPDATE_DATE, IU.DATE_TIME_FORMAT_MASK, IU.DISPLAY_NAME, IU.HOME_DIRECTORY, " +
      "IU.HOME_DIRECTORY_VIRTUAL_SERVER, IU.TIMEZONE_ID, IU.LANGUAGE_CODE, IU.EMAIL " +
      "FROM IDG_USERS IU WHERE IU.PRINCIPAL_ID = ? ";
      l_stmt = p_dbcon.prepareStatement(l_SQL);
      ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
      l_rset = l_stmt.executeQuery();
      return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
    }
    catch (SQLException l_sqe) { 
		try {
		  if (l_rset != null) l_rset.close();
		  if (l_stmt != null) l_stmt.close();
		} catch (SQLException l_sqe2) {}
		throw new InternalException("UserBaseSql:449", l_sqe);
	}
  }

  /**
   * Lists principals whose TOKEN is still set, meaning registerUser never cleared it, and that
   * were created more than 48 hours ago.
   */
  public JDBCResultSet findUsersToPurge(JDBCConnection p_dbcon) throws InternalException {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try {
      // Only the CREATION_DATE of users still holding a token is considered.
      String l_SQL = "SELECT PRINCIPAL_ID FROM IDG_USERS WHERE TOKEN IS NOT NULL AND CREATION_DATE < ? ";
      l_stmt = p_dbcon.prepareStatement(l_SQL);

      // The cutoff is computed from ServletUtil.getGMT, so it agrees with CREATION_DATE only if
      // rows were stamped on the same clock.
      Timestamp l_timeNow = ServletUtil.getGMT();
      // 172,800,000 ms is 48 hours. A user created 47 hours ago is left out, and one created 49
      // hours ago is returned.
      Timestamp l_erroredTime = new Timestamp(l_timeNow.getTime() - 172800000L); // 2*24*60*60*1000

      l_stmt.setTimestamp(1, l_erroredTime);

      l_rset = l_stmt.executeQuery();
      return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
    }
    catch (SQLException l_sqe) {
		try {
		  if (l_rset != null) l_rset.close();
		  if (l_stmt != null) l_stmt.close();
		} catch (SQLException l_sqe2) {}
		throw new InternalException("UserBaseSql:479", l_sqe);
	}
  }

  /**
   * Returns the principal's address-book entries, each with the entry's principal ID and type,
   * sorted by ENTRY_PRINCIPAL_ID.
   */
  public JDBCResultSet getMyUsersList(JDBCConnection p_dbcon, String p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try {
          String l_SQL;
          l_SQL = "SELECT ENTRY_PRINCIPAL_ID, ENTRY_TYPE FROM IDG_ADDRESS_BOOK_ENTRIES WHERE PRINCIPAL_ID = ? ORDER BY ENTRY_PRINCIPAL_ID ";

      l_stmt = p_dbcon.prepareStatement(l_SQL);

      ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);

      l_rset = l_stmt.executeQuery();
      return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
    }
    catch (SQLException l_sqe) {
		try {
		  if (l_rset != null) l_rset.close();
		  if (l_stmt != null) l_stmt.close();
		} catch (SQLException l_sqe2) {}
		throw new InternalException("UserBaseSql:588", l_sqe);
	}
  }

  /**
   * Adds p_principalID to p_userPrincipalID's address book and throws DuplicatePrincipalException
   * when that pair already exists.
   */
  public void addContact(JDBCConnection p_dbcon, String p_userPrincipalID, String p_principalID, String p_creatingUser, Timestamp p_rightNow) throws InternalException, DuplicatePrincipalException {
    PreparedStatement l_stmt = null;
	try {
      try {
        String l_SQL;
					// ENTRY_TYPE is always the literal 'U' here. Placeholders 5–6 repeat values
					// 1–2 so the NOT EXISTS guard checks the same pair being inserted.
					l_SQL = "INSERT INTO IDG_ADDRESS_BOOK_ENTRIES (PRINCIPAL_ID,  ENTRY_PRINCIPAL_ID, ENTRY_TYPE,  CREATED_BY, CREATION_DATE) "+
                                "SELECT ?, ?,'U',?,? "+
                                "FROM BRIDELIN_DUAL "+
                                "WHERE NOT EXISTS (SELECT 'X' FROM IDG_ADDRESS_BOOK_ENTRIES "+
                                " WHERE PRINCIPAL_ID = ? AND ENTRY_PRINCIPAL_ID = ?)";

        l_stmt = p_dbcon.prepareStatement(l_SQL);

      	((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_userPrincipalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_creatingUser);
		l_stmt.setTimestamp(4, p_rightNow);
		((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_userPrincipalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(6, p_principalID);

        // The statement is closed before the count is examined; the finally block then handles a
        // second close and the rollback.
        int l_rowCount = l_stmt.executeUpdate();
        l_stmt.close();
        // Zero rows means the guard suppressed the insert. The exception skips the commit, and the
        // tag string is passed where create passes a message.
        if(l_rowCount ==0){
			throw new DuplicatePrincipalException(p_principalID, "UserBaseSql:537");
		}else
			p_dbcon.commit();

	  } finally {
		if (l_stmt != null){
			l_stmt.close();
			l_stmt=null;
		}
		p_dbcon.rollback();
      }
	}
	catch (SQLException l_sqe) {throw new InternalException("UserBaseSql:548", l_sqe);}
  }

  /**
   * Deletes the contact entry and then any private group that p_principalID owns with that
   * contact's ID as GROUP_PRINCIPAL_ID. Both deletes are committed as one unit.
   */
  public void removeContact(JDBCConnection p_dbcon, String p_principalID, String p_contactPrincipalID) throws InternalException {
    PreparedStatement l_stmt = null;
	try {
      try {
        String l_SQL = "DELETE FROM IDG_ADDRESS_BOOK_ENTRIES WHERE PRINCIPAL_ID = ? AND ENTRY_PRINCIPAL_ID = ? ";
        l_stmt = p_dbcon.prepareStatement(l_SQL);

      	((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_contactPrincipalID);

        // Missing rows are not an error: the counts from both deletes are ignored, so removing an
        // absent contact succeeds silently.
        l_stmt.executeUpdate();
        l_stmt.close();

        // now delete their private group if we are the owner
        l_SQL = "DELETE FROM XY_PRIVATE_GROUPS WHERE OWNER_PRINCIPAL_ID = ? AND GROUP_PRINCIPAL_ID = ? ";
        // Reuses l_stmt after closing the first statement, so the finally block has only the
        // second statement left to close.
        l_stmt = p_dbcon.prepareStatement(l_SQL);
      	((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_contactPrincipalID);

        l_stmt.executeUpdate();

        // A failure in the second delete reaches the rollback before this commit, which also
        // undoes the first delete.
        p_dbcon.commit();

	  } finally {
        if (l_stmt != null){
			l_stmt.close();
			l_stmt=null;
		}
		p_dbcon.rollback();
      }
	}
	catch (SQLException l_sqe) {throw new InternalException("UserBaseSql574", l_sqe);}
  }

   /**
    * Detaches XYF_PRINCIPAL_LOOKUPS rows from a principal by renaming their PRINCIPAL_ID, so
    * lookups by the old ID no longer match but the rows remain.
    */
   public void invalidateInternalLookup(JDBCConnection p_dbcon, String p_principalID) throws InternalException {
    PreparedStatement l_stmt = null;
	try {
      try {

           // For principal "abc", if getRandom yields 42 the new ID is "_DELETED_42_abc". The
           // random part keeps repeated invalidations of the same ID apart.
           String l_newBogusPrincipalID = "_DELETED_"+ ServletUtil.getRandom() + "_" + p_principalID;
           String l_SQL = "UPDATE XYF_PRINCIPAL_LOOKUPS SET PRINCIPAL_ID = ? WHERE PRINCIPAL_ID = ? ";
           l_stmt = p_dbcon.prepareStatement(l_SQL);
           ((JDBCPreparedStatement)l_stmt).setUTF8String(1, l_newBogusPrincipalID);
           ((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);
           l_stmt.executeUpdate();
           p_dbcon.commit();
	  } finally {
		if (l_stmt != null){
          l_stmt.close();
          l_stmt=null;
        }
		p_dbcon.rollback();
      }
	}
	catch (SQLException l_sqe) {throw new InternalException("UserBaseSql:602", l_sqe);}
  }

  /**
   * Completes registration by clearing TOKEN when both the principal and the token match. It
   * returns true for exactly one updated row and false for none.
   */
  public boolean registerUser(JDBCConnection p_dbcon, String p_principalID, String p_token ) throws InternalException {
    PreparedStatement l_stmt = null;
	try {
	  try {
      // A null p_token never matches, because TOKEN = NULL is never true in SQL, so the method
      // returns false.
      String l_SQL = "UPDATE IDG_USERS SET TOKEN = NULL WHERE PRINCIPAL_ID = ? AND TOKEN = ? ";
      l_stmt = p_dbcon.prepareStatement(l_SQL);
        ((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_principalID );
        l_stmt.setString(2, p_token );
        int l_updated = l_stmt.executeUpdate();
        // More than one matching row makes it throw, so the boolean result only ever stands for
        // exactly 0 or 1 rows.
        if( l_updated > 1 ) {
            throw new InternalException( "UserBaseSql:711 Error registering user " + p_principalID + " multiple entried found." );
        }   
        return l_updated == 1;
	  } finally {
	      if (l_stmt != null){
          l_stmt.close();
          l_stmt=null;
        }	  
      }
	}
	catch (SQLException l_sqe) {throw new InternalException("UserBaseSql:624", l_sqe);}
  }

/**
 * Removes a user and what points to it: its user row, its group memberships, the members and rows
 * of private groups it owns, and address-book entries in both directions.
 */
public void delete(JDBCConnection p_dbcon, String p_principalID) throws InternalException
  {
	PreparedStatement l_stmt = null;
    try {
	  try {
		// The private-group members are deleted before XY_PRIVATE_GROUPS, because their subquery
		// reads the owner's groups from that table. Reversing the order would leave those members
		// behind.
		String l_SQL = "DELETE FROM IDG_USERS WHERE PRINCIPAL_ID = ?; DELETE FROM IDG_GROUP_MEMBERS WHERE MEMBER_PRINCIPAL_ID = ?; " +
		"DELETE FROM IDG_GROUP_MEMBERS WHERE GROUP_PRINCIPAL_ID IN (SELECT GROUP_PRINCIPAL_ID FROM " +
		"XY_PRIVATE_GROUPS  WHERE OWNER_PRINCIPAL_ID = ? ); DELETE FROM XY_PRIVATE_GROUPS " +
        "WHERE OWNER_PRINCIPAL_ID = ?; " +
        "DELETE FROM IDG_ADDRESS_BOOK_ENTRIES WHERE PRINCIPAL_ID = ?; " +
        "DELETE FROM IDG_ADDRESS_BOOK_ENTRIES WHERE ENTRY_PRINCIPAL_ID = ?; ";
		l_stmt = p_dbcon.prepareStatement(l_SQL);
		((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_principalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(4, p_principalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(6, p_principalID);
		// Runs through execute rather than executeUpdate, and no row counts are checked, so
		// deleting an unknown principal still commits.
		l_stmt.execute();
		p_dbcon.commit();

	  } finally {
		if (l_stmt != null){
		  l_stmt.close();
		}
		p_dbcon.rollback();
      }
    }
    catch (SQLException l_se) {throw new InternalException("UserBaseSql:652", l_se);}
  }

/**
 * Looks up one user by PRINCIPAL_ID; the result has no PRINCIPAL_ID column, because the caller
 * already holds it.
 */
public JDBCResultSet find(JDBCConnection p_dbcon, String p_principalID) throws InternalException
  {
	PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try {
	  String l_SQL = "SELECT USERNAME, USER_SERVER, USER_AUTHENTICATOR, DISPLAY_NAME, HOME_DIRECTORY, "+
	  "HOME_DIRECTORY_VIRTUAL_SERVER, USER_AUTHENTICATION_TYPE, DATE_TIME_FORMAT_MASK, TIMEZONE_ID, "+
	  " LANGUAGE_CODE, EMAIL, TOKEN, CREATION_DATE, LAST_UPDATE_DATE " +
	  "FROM IDG_USERS WHERE PRINCIPAL_ID = ? ";
      l_stmt = p_dbcon.prepareStatement(l_SQL);
      ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
      l_rset = l_stmt.executeQuery();
      return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
    }
    catch (SQLException l_sqe) {
		try {
		  if (l_rset != null) l_rset.close();
		  if (l_stmt != null) l_stmt.close();
		} catch (SQLException l_sqe2) {}
		throw new InternalException("UserBaseSql:690", l_sqe);
	}
  }

/**
 * Matches username and virtual-server NAME exactly and case-sensitively through a join, returning
 * the row with its PRINCIPAL_ID.
 */
public JDBCResultSet findExact(JDBCConnection p_dbcon, String p_username, String p_virtualServer) throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try {
            String l_SQL = "SELECT IU.PRINCIPAL_ID, IU.USERNAME, IU.USER_SERVER, IU.USER_AUTHENTICATOR, IU.DISPLAY_NAME, " +
                    "IU.HOME_DIRECTORY, IU.HOME_DIRECTORY_VIRTUAL_SERVER, IU.USER_AUTHENTICATION_TYPE, IU.DATE_TIME_FORMAT_MASK, " +
                    "IU.TIMEZONE_ID,  IU.LANGUAGE_CODE, IU.EMAIL, IU.TOKEN, IU.CREATION_DATE, IU.LAST_UPDATE_DATE " +
                    "FROM IDG_USERS IU, XY_VIRTUAL_SERVERS XVS " +
                    "WHERE IU.USERNAME = ? AND IU.USER_SERVER = XVS.ID AND XVS.NAME = ? ";
            l_stmt = p_dbcon.prepareStatement(l_SQL);
            l_stmt.setString(1, p_username);
            l_stmt.setString(2, p_virtualServer);
            l_rset = l_stmt.executeQuery();
            return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
        }
        catch (SQLException l_sqe) {
            try {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
            } catch (SQLException l_sqe2) {}
            throw new InternalException("UserBaseSql:816", l_sqe);
        }
    }

/**
 * Searches by LIKE patterns that the caller supplies, so wildcards such as % must already be in
 * the arguments. For example, "%" everywhere lists all users up to the limit.
 */
public JDBCResultSet find(JDBCConnection p_dbcon, String p_username, String p_virtualServer, String p_fullName, String p_email, int p_maxResults) throws InternalException
  {
	PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try {
	   // A null EMAIL is compared as ' ', so an email pattern of "%" still matches users who have
	   // no address.
	   String l_SQL = "SELECT IU.PRINCIPAL_ID, IU.USERNAME, IU.USER_SERVER, IU.USER_AUTHENTICATOR, IU.DISPLAY_NAME, IU.HOME_DIRECTORY, "+
	   "IU.HOME_DIRECTORY_VIRTUAL_SERVER, IU.USER_AUTHENTICATION_TYPE, IU.DATE_TIME_FORMAT_MASK, IU.TIMEZONE_ID, "+
	   " IU.LANGUAGE_CODE, IU.EMAIL, IU.TOKEN, IU.CREATION_DATE, IU.LAST_UPDATE_DATE " +
	   "FROM IDG_USERS IU, XY_VIRTUAL_SERVERS XVS "+
	   "WHERE LOWER(IU.USERNAME) LIKE ? AND IU.USER_SERVER = XVS.ID AND XVS.NAME LIKE ? "+
	   "AND LOWER(IU.DISPLAY_NAME) LIKE ? " +
	   "AND LOWER(CASE WHEN IU.EMAIL IS NULL THEN ' ' ELSE IU.EMAIL END) LIKE ? ";

      // -1 means no limit on the number of rows
      if (p_maxResults != -1)
		l_SQL += getMaxResultsSql(p_maxResults);
      // The LIMIT clause is appended to the text before prepareStatement, so it cannot be a bound
      // parameter.
      l_stmt = p_dbcon.prepareStatement(l_SQL);
      // Username, full name and email are lowercased to match the LOWER() calls in the SQL. The
      // virtual-server pattern is not lowercased, so it matches NAME case as stored.
      l_stmt.setString(1, p_username.toLowerCase());
      l_stmt.setString(2, p_virtualServer);
      ((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_fullName.toLowerCase());
      l_stmt.setString(4, p_email.toLowerCase());

      l_rset = l_stmt.executeQuery();
      return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
    }
    catch (SQLException l_sqe) {
		try {
		  if (l_rset != null) l_rset.close();
		  if (l_stmt != null) l_stmt.close();
		} catch (SQLException l_sqe2) {}
		throw new InternalException("UserBaseSql:727", l_sqe);
	}
  }

/**
 * Returns a single-row COUNT of every IDG_USERS row, including skeleton rows that the set* methods
 * create.
 */
public JDBCResultSet getUserCount(JDBCConnection p_dbcon) throws InternalException
  {
	PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try {
	  String l_SQL = "SELECT COUNT(*) FROM IDG_USERS ";
      l_stmt = p_dbcon.prepareStatement(l_SQL);
      l_rset = l_stmt.executeQuery();
      return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
    }
    catch (SQLException l_sqe) {
		try {
		  if (l_rset != null) l_rset.close();
		  if (l_stmt != null) l_stmt.close();
		} catch (SQLException l_sqe2) {}
		throw new InternalException("UserBaseSql:753", l_sqe);
	}
  }

  /**
   * Builds the row-limit suffix that find appends. For 50 it returns " LIMIT 50 ", with the
   * leading space joining it safely to the WHERE clause. Being protected, it can be overridden for
   * another SQL dialect.
   */
  protected String getMaxResultsSql(int p_maxResults)
  {
    String l_sql = " LIMIT ";
    l_sql += p_maxResults;
    l_sql += " ";
    return l_sql;
  }

/**
 * Evaluated once when the class is initialised, which registers this class's header string with
 * ClassVersionCache.
 */
private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/sql/UserBaseSql.java,v 42.9 2004/10/07 19:34:23 devuser Exp $");
}
