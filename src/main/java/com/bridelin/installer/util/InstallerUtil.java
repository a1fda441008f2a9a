package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.installer.application.InstallerException;
import com.bridelin.util.TextFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Properties;

/**
 * Title: InstallerUtil
 * <br>Description:  Collection of utility methods that are useful across all of the installer.jar <br>
 *
 */
public class InstallerUtil
  {

  /*==========================   Public Methods   ===========================*/

  /**
   * Set the log file and redirect System.out to it.  Errors creating the log file are ignored.
   * @param String p_logFile path to log file
   */
  public static void setLogFile(String p_logFile)
    {
    m_logFile = p_logFile;
    if(m_logFile != null)
      {
      try
        {
        // The console stream is saved before System.out is redirected, so print/println still
        // reach the screen while System.out writes to the log.
        m_sysOut = System.out;
        // The log is opened in append mode, so earlier installer runs are kept.
        m_logOut = new PrintStream(new FileOutputStream(m_logFile, true));
        System.setOut(m_logOut);
        }
      catch(IOException l_ioe)
        {
        m_logFile = null;
        }
      }
    }

  /**
   * Get the log file name
   */
  public static String getLogFile()
    {
    return m_logFile;
    }

  /**
   * Log p_response.  If p_secure is true, then log
   * "PASSWORD_NOT_RECORDED_IN_LOG" and not p_response.
   * @param p_response String response to log
   * @param p_secure boolean that is true if p_response should not be logged
   */
  public static void logResponse(String p_response, boolean p_secure)
    {
    if(p_secure)
      logln("PASSWORD_NOT_RECORDED_IN_LOG");
    else
      logln(p_response);
    }

/**
   * Print p_message with message replacements from p_msgArgs to log file.
   * @param p_message String with code to log
   * @param p_msgArgs Object array containing message replacements
   */
  public static void log(String p_message, Object[] p_msgArgs)
    {
    // All logging is a no-op until setLogFile has been given a non-null path.
    if(m_logFile != null)
      {
      // A timestamp is written only at the start of a line. log() leaves the line open, so a
      // following logln() continues it without a second timestamp.
      if(m_newLogLine)
        logTimestamp();
      m_logOut.print(getTranslatedString(p_message, p_msgArgs));
      m_newLogLine = false;
      }
    }

  /**
   * Log p_message with message replacements from p_msgArgs to log file.  Appends "\n".
   * @param p_message String with code to log
   * @param p_msgArgs Object array containing message replacements
   */
  public static void logln(String p_message, Object[] p_msgArgs)
    {
    if(m_logFile != null)
      {
      if(m_newLogLine)
        logTimestamp();
      m_logOut.println(getTranslatedString(p_message, p_msgArgs));
      // Only logln flushes, so partial lines written by log() may stay buffered until the next
      // logln.
      m_logOut.flush();
      m_newLogLine = true;
      }
    }

  /**
   * Print p_message to log file.
   * @param p_message message to log
   */
  public static void log(String p_message)
    {
    log(p_message, new String[0]);
    }

  /**
   * Print p_message to log file.
   * Appends "\n".
   * @param p_message message to log
   */
  public static void logln(String p_message)
    {
    logln(p_message, new String[0]);
    }

  /**
   * Log p_message with message replacement from p_msgArg.
   * @param p_message String with code to log
   * @param p_msgArg Object to replace in message
   */
  public static void log(String p_message, String p_msgArg)
    {
    log(p_message, new String[] {p_msgArg});
    }

  /**
   * Log p_message with message replacement from p_msgArg.  Appends "\n".
   * @param p_message String with code to log
   * @param p_msgArg Object to replace in message
   */
  public static void logln(String p_message, String p_msgArg)
    {
    logln(p_message, new String[] {p_msgArg});
    }

  /**
   * Set the locale specific messages to read from.
   * @param p_bundle MessageBundle object that has been configured with messages from the desired locale
   */
  public static void setMessageBundle(MessageBundle p_bundle)
    {
    m_bundle = p_bundle;
    }

  /**
   * Print a new line to System.out.
   */
  public static void println()
    {
    m_sysOut.println();
    }

  /**
   * Print p_code translated to System.out and log.  Appends "\n".
   * @param p_code message to print
   */
  public static void println(String p_code)
    {
    // The screen gets the translated text here, while logln translates p_code again for the log
    // file.
    m_sysOut.println(m_bundle.getString(p_code));
    logln(p_code);
    }

  /**
   * Print p_code translated to System.out and log.  Appends "\n".
   * @param p_code message to print
   */
  public static void println(String p_code, String p_arg)
    {
    m_sysOut.println(m_bundle.getFormattedString(p_code, p_arg));
    logln(p_code, p_arg);
    }

  /**
   * Print p_code with message replacements from p_args to System.out.  Appends "\n".
   * @param p_code String with code to print
   * @param p_args Object array containing message replacements
   */
  public static void println(String p_code, Object[] p_args)
    {
    m_sysOut.println(m_bundle.getFormattedString(p_code, p_args));
    logln(p_code, p_args);
    }

  /**
   * Print p_code translated to System.out and log.
   * @param p_code message to print
   */
  public static void print(String p_code)
    {
    m_sysOut.print(m_bundle.getString(p_code));
    log(p_code);
    }

  /**
   * Print p_code translated to System.out and log.
   * @param p_code message to print
   */
  public static void print(String p_code, String p_arg)
    {
    m_sysOut.print(m_bundle.getFormattedString(p_code, p_arg));
    log(p_code, p_arg);
    }

  /**
   * Print p_code with message replacements from p_args to System.out.
   * @param p_code String with code to print
   * @param p_args Object array containing message replacements
   */
  public static void print(String p_code, Object[] p_args)
    {
    m_sysOut.print(m_bundle.getFormattedString(p_code, p_args));
    log(p_code, p_args);
    }

  /**
   * Return p_code translated.
   * @param p_code String code
   * @return p_string string in local language
   */
  public static String getTranslatedString(String p_code)
    {
    return m_bundle.getString(p_code);
    }

  /**
   * Return p_code translated, with p_msgArg replaced in the message.
   * @param p_code String code
   * @param p_msgArg Object to replace in p_code
   * @return p_string string in local language
   */
  public static String getTranslatedString(String p_code, String p_msgArg)
    {
    return m_bundle.getFormattedString(p_code, p_msgArg);
    }

  /**
   * Return p_code translated, with p_msgArgs replaced in the message.
   * @param p_code String code
   * @param p_msgArgs Object array of elements to replace in p_code
   * @return p_string string in local language
   */
  public static String getTranslatedString(String p_code, Object[] p_msgArgs)
    {
    return m_bundle.getFormattedString(p_code, p_msgArgs);
    }

  /**
   * Get the current locale
   * @return String locale
   */
  public static String getLocale()
    {
    // The locale is always returned in lower case.
    return m_bundle.getLocale().toLowerCase();
    }

  /**
   * Does this installation require version p_v1, p_v2, p_v3?
   * @param p_v1
   * @param p_v2
   * @param p_v3
   * @param Connection p_dbcon database connection
   * @return boolean true if version matches
   * @throws InstallerException if there is an SQL error determining the version of this installation
   * (for example, no BRIDELIN_VERSION table).
   */
  public static boolean isCurrentVersion(int p_v1, int p_v2, int p_v3, Connection p_dbcon) throws InstallerException
    {
    int[] l_version = getVersion(p_dbcon);

    if(l_version[0] == p_v1 && l_version[1] == p_v2 && l_version[2] == p_v3)
      return true;

    return false;
    }

  /**
   * Is this installation version less than p_v1, p_v2, p_v3?
   * @param p_v1
   * @param p_v2
   * @param p_v3
   * @param Connection p_dbcon database connection
   * @return boolean true if current version is less than p_v1, p_v2 and p_v3
   * @throws InstallerException if there is an SQL error determining the version of this installation
   * (for example, no BRIDELIN_VERSION table).
   */
  public static boolean isCurrentVersionLessThan(int p_v1, int p_v2, int p_v3, Connection p_dbcon) throws InstallerException
    {
    int[] l_version = getVersion(p_dbcon);

    // Compares field by field in order, with the first difference deciding. For example, 3.1.0 vs
    // 3.0.9 is not less. Equal versions return false.
    if(l_version[0] < p_v1)
      return true;
    else if(l_version[0] > p_v1)
      return false;
    else if(l_version[1] < p_v2)
      return true;
    else if(l_version[1] > p_v2)
      return false;
    else if(l_version[2] < p_v3)
      return true;
    else if(l_version[2] > p_v3)
      return false;

    return false;
    }

  /**
   * Is this installation version greater than p_v1, p_v2, p_v3?
   * @param p_v1
   * @param p_v2
   * @param p_v3
   * @param Connection p_dbcon database connection
   * @return boolean true if current version is greater than p_v1, p_v2 and p_v3
   * @throws InstallerException if there is an SQL error determining the version of this installation
   * (for example, no BRIDELIN_VERSION table).
   */
  public static boolean isCurrentVersionGreaterThan(int p_v1, int p_v2, int p_v3, Connection p_dbcon) throws InstallerException
    {
    int[] l_version = getVersion(p_dbcon);

    // The same field order as isCurrentVersionLessThan. Equal versions return false here too.
    if(l_version[0] > p_v1)
      return true;
    else if(l_version[0] < p_v1)
      return false;
    else if(l_version[1] > p_v2)
      return true;
    else if(l_version[1] < p_v2)
      return false;
    else if(l_version[2] > p_v3)
      return true;
    else if(l_version[2] < p_v3)
      return false;

    return false;
    }

  /**
   * Update (or set) the version of this installation to p_v1, p_v2, p_v3.
   * Supply p_v1, p_v2 and p_v3 for unchanged values.
   * @param p_v1 new v1
   * @param p_v2 new v2
   * @param p_v3 new v3
   * @param Connection p_dbcon database connection
   * @throws InstallerException if there is an SQL error getting the current version
   * or setting the current version to the new version.
   * @throws InstallerException if this installation's version is greater than or equal to the
   * new version.
   */
  public static void setCurrentVersion(int p_v1, int p_v2, int p_v3, Connection p_dbcon) throws InstallerException
    {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    String l_sql;

    try
      {
      try
        {
        //
        //test to make sure an update will work
        l_sql = "SELECT VERSION1, VERSION2, VERSION3 FROM BRIDELIN_VERSION";
        l_stmt = p_dbcon.prepareStatement(l_sql);
        l_rset = l_stmt.executeQuery();
        if(l_rset.next())
          {
          // The new version must be strictly greater than the stored one, compared field by field.
          // An equal version is rejected with the "V3" code.
          if(l_rset.getInt(1) > p_v1)
            throw new InstallerException("InstallerUtil:11", "ERROR_SETTING_V", "V1", "");
          else if(l_rset.getInt(1) == p_v1)
            {
            if(l_rset.getInt(2) > p_v2)
              throw new InstallerException("InstallerUtil:12", "ERROR_SETTING_V", "V2", "");
            else if(l_rset.getInt(2) == p_v2 && l_rset.getInt(3) >= p_v3)
              throw new InstallerException("InstallerUtil:13", "ERROR_SETTING_V", "V3", "");
            }
          // The query statement is closed before l_stmt is reassigned, so the finally block only
          // has to close the last statement.
          l_stmt.close();

          //
          //the table exists and has data
          l_sql = "UPDATE BRIDELIN_VERSION SET VERSION1 = ?, VERSION2 = ?, VERSION3 = ?";
          l_stmt = p_dbcon.prepareStatement(l_sql);
          l_stmt.setInt(1, p_v1);
          l_stmt.setInt(2, p_v2);
          l_stmt.setInt(3, p_v3);
          l_stmt.executeUpdate();
          }
        else
          {
          l_stmt.close();

          //
          //the table doesn't have any data
          l_sql = "INSERT INTO BRIDELIN_VERSION (VERSION1, VERSION2, VERSION3) VALUES (?, ?, ?)";
          l_stmt = p_dbcon.prepareStatement(l_sql);
          l_stmt.setInt(1, p_v1);
          l_stmt.setInt(2, p_v2);
          l_stmt.setInt(3, p_v3);
          l_stmt.execute();
          }
        }
      finally
        {
        if(l_rset != null)
          l_rset.close();
        if(l_stmt != null)
          l_stmt.close();
        }
      }
    catch(SQLException l_sqe)
      {
      throw new InstallerException("InstallerUtil:20", "", l_sqe.toString());
      }
    }

  /**
   * Get the current version of this installation and return it in a printable format.
   * @param Connection p_dbcon database connection
   * @return String current version.    Ex. "3.0.0"
   * @throws InstallerException if there is an SQL error determining the version of this installation.
   */
  public static String getPrintableCurrentVersion(Connection p_dbcon) throws InstallerException
    {
    int[] l_version = getVersion(p_dbcon);
    return l_version[0] + "." + l_version[1] + "." + l_version[2];
    }

  /**
   * Determine whether this installation has already completed given step.
   * @param p_stepTable step table to look in for the step
   * @param p_step step to look up
   * @param p_dbcon connection to installation database
   * @return boolean true if installation has performed this step already, false otherwise
   * @throws SQLException if there is an SQL error looking for the step
   */
  public static boolean isStep(String p_stepTable, String p_step, Connection p_dbcon) throws SQLException
    {
    Object[] l_args = {};
    return isStep(p_stepTable, p_step, p_dbcon, l_args);
    }

  /**
   * Determine whether this installation has already completed given step.
   * @param p_stepTable step table to look in for the step
   * @param p_step step to look up
   * @param p_dbcon connection to installation database
   * @param p_msgArg add this argument to the step before getting or setting status
   * @return boolean true if installation has performed this step already, false otherwise
   * @throws SQLException if there is an SQL error looking for the step
   */
  public static boolean isStep(String p_stepTable, String p_step, Connection p_dbcon, Object p_msgArg) throws SQLException
    {
    Object[] l_args = {p_msgArg};
    return isStep(p_stepTable, p_step, p_dbcon, l_args);
    }

  /**
   * Determine whether this installation has already completed given step.
   * @param p_stepTable step table to look in for the step
   * @param p_step step to look up
   * @param p_dbcon connection to installation database
   * @param p_msgArgs add this argument to the step before getting or setting status
   * @return boolean true if installation has performed this step already, false otherwise
   * @throws SQLException if there is an SQL error looking for the step
   */
  public static boolean isStep(String p_stepTable, String p_step, Connection p_dbcon, Object[] p_msgArgs) throws SQLException
    {
    String l_stepValue = p_step;
    // The step key is the step name followed by ":" and each argument, for example "CREATE:A:B".
    // setStep builds the same key, so both must be called with the same arguments.
    for(int i = 0; i < p_msgArgs.length; i++)
      l_stepValue = l_stepValue + ":" + p_msgArgs[i];
    // The table name is concatenated into the SQL text, not bound as a parameter. Only the step
    // value is bound.
    String l_sql = "SELECT STEP FROM " + p_stepTable + " WHERE STEP = ?";
    boolean l_return;
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try
      {
      l_stmt = p_dbcon.prepareStatement(l_sql);
      l_stmt.setString(1, l_stepValue);
      l_rset = l_stmt.executeQuery();
      if(l_rset.next())
        l_return = true;
      else
        l_return = false;
      }
    finally
      {
      if(l_rset != null)
        l_rset.close();
      if(l_stmt != null)
        l_stmt.close();
      }
    return l_return;
    }

  /**
   * Mark the p_step step as complete by adding step to the p_stepTable table.
   * Prints the message returned by getTranslatedString(p_step) to System.out.
   * @param p_stepTable step table to add the step to
   * @param p_step step name
   * @param p_dbcon connection to installation database
   * @throws SQLException if there is an SQL error setting the step
   */
  public static void setStep(String p_stepTable, String p_step, Connection p_dbcon) throws SQLException
    {
    Object[] l_args = {};
    setStep(p_stepTable, p_step, p_dbcon, l_args);
    }

  /**
   * Mark the p_step step as complete by adding step to the p_stepTable table.
   * Prints the message returned by getTranslatedString(p_step) to System.out.  Prepends spaces to the output.
   * @param p_stepTable step table to add the step to
   * @param p_step step name
   * @param p_dbcon connection to installation database
   * @param p_msgArg add this argument to the step before getting or setting status
   * @throws SQLException if there is an SQL error setting the step
   */
  public static void setStep(String p_stepTable, String p_step, Connection p_dbcon, Object p_msgArg) throws SQLException
    {
    Object[] l_args = {p_msgArg};
    setStep(p_stepTable, p_step, p_dbcon, l_args);
    }

  /**
   * Mark the p_step step as complete by adding step to the p_stepTable table.
   * Prints the message returned by getTranslatedString(p_step) to System.out.  Prepends spaces to the output.
   * @param p_stepTable step table to add the step to
   * @param p_step step name
   * @param p_dbcon connection to installation database
   * @param p_msgArgs add these arguments to the step before writing to the step table
   * @throws SQLException if there is an SQL error setting the step
   */
  public static void setStep(String p_stepTable, String p_step, Connection p_dbcon, Object[] p_msgArgs) throws SQLException
    {
    //get step value
    String l_stepValue = p_step;
    for(int i = 0; i < p_msgArgs.length; i++)
      l_stepValue = l_stepValue + ":" + p_msgArgs[i];

    //prepare statement
    String l_sql = "INSERT INTO " + p_stepTable + " VALUES (?)";
    PreparedStatement l_stmt = null;

    try
      {
      l_stmt = p_dbcon.prepareStatement(l_sql);
      l_stmt.setString(1, l_stepValue);
      l_stmt.executeUpdate();
      // This commits the whole connection, including any other uncommitted work on p_dbcon.
      p_dbcon.commit();
      
      //
      //print it out
      print("    ");
      
      if(p_msgArgs == null || p_msgArgs.length <= 0) //the message has no arguments
        println(InstallerUtil.getTranslatedString(p_step));
      else
        println(InstallerUtil.getTranslatedString(p_step, p_msgArgs));
      }
    finally
      {
      if(l_stmt != null)
        l_stmt.close();
      }
    }

  /**
   * converts a string received from a browser that contains percent signs and
   * plus signs back into an unencoded string.
   *
   * percent characters indicate that the next two characters are the hex value
   * of a UTF-8 byte.  a plus sign is treated the same as a space.
   * Ex. a%2c%20b   will become    a, b
   *
   * @param p_string The string to convert from HTTP safe strings to java strings.
   * @returns Unecoded String
   * @Throws IllegalArgumentException if non-hex characters appear in the two
   * characters following a %.
   */
  public static String httpSafe2String(String p_string)
    {
    // Plus signs are replaced before any %xx decoding, so an encoded "%2b" still comes out as a
    // literal '+'.
    p_string = p_string.replace('+', ' ');
    int l_next = p_string.indexOf('%');
    if(l_next < 0)
      return p_string;
    // nothing to do
    int l_len = p_string.length();
    // Sized to the input length, which is enough because each three-character %xx sequence adds at
    // most three bytes.
    byte[] l_bytes = new byte[l_len];
    StringBuffer l_sb = new StringBuffer(l_len);
    if (l_next != 0) l_sb.append(p_string.substring(0, l_next));

    try
      {
      do
        {
        int l_bytesLen = 0;
        int l_pos; // with a min of 0
        do
          { // while we have %xx with xx being legal
          l_pos = l_next;
          l_next = p_string.indexOf('%', l_pos + 1);
          // Using the length as the "no more %" marker lets the substring and loop tests treat the
          // end of the string like one more '%'.
          if (l_next == -1) l_next = l_len;
          int l_first = toByteFromAscii(p_string.charAt(l_pos + 1));
          // throws exception
          int l_last = toByteFromAscii(p_string.charAt(l_pos + 2));
          // throws exception
          byte l_tempByte = (byte) (((l_first & 0x0F) << 4) ^ (l_last & 0x0F));
          //bytes that need no encoding are kept as the original %xx sequence
          if (m_convertChar[l_tempByte & 0xFF])
            {
            l_bytes[l_bytesLen++] = l_tempByte;
            }
          else
            {
            l_bytes[l_bytesLen++] = (byte) p_string.charAt(l_pos);
            l_bytes[l_bytesLen++] = (byte) p_string.charAt(l_pos + 1);
            l_bytes[l_bytesLen++] = (byte) p_string.charAt(l_pos + 2);
            }
          } while (l_next == l_pos + 3 && l_next != l_len);
        // stop when the next one isn't %xx or end of string
        l_sb.append(new String(l_bytes, 0, l_bytesLen, "UTF8"));
        // copy substring to next % as normal character
        l_sb.append(p_string.substring(l_pos + 3, l_next));
        // do next %xx chars
        } while (l_next != l_len);
      }
    catch (UnsupportedEncodingException l_uee)
      {
    //
    // this should not happen
    //

      throw new IllegalArgumentException("InstallerUtil:291 Illegal String (" + p_string + ") bytes (" + l_bytes + ")");
      }
    catch (IllegalArgumentException l_iea)
      {
    //
    // thrown when a %xx sequence does not contain valid hex digits
    //

      throw new IllegalArgumentException("InstallerUtil:293 Illegal Character (" + (l_iea.getMessage()) + ") in Illegal String (" + p_string + ") bytes (" + l_bytes + ")");
      }
    return l_sb.toString();
    }

  /**
   * Converts input string to UTF-8 then to http safe characters
   * @param p_string The String to convert.
   */
  public static String string2HttpSafe(String p_string)
    {
    return string2HttpSafe(p_string, "UTF8");
    }

  /**
   * Converts input string to the proper character set, then to http safe characters
   * @param p_string The String to convert.
   * @param p_charSet The character set to use for the encoding (e.g. "UTF8").
   */
  public static String string2HttpSafe(String p_string, String p_charSet)
    {
    if(p_string == null || p_string.length() == 0)
      return p_string;
    byte[] l_bytes;

    try
      {
      l_bytes = p_string.getBytes(p_charSet);
      }
    catch (UnsupportedEncodingException l_uee)
      {
      throw new IllegalArgumentException("InstallerUtil:250");
      }

    StringBuffer l_strBuf = new StringBuffer();
    for(int i = 0; i < l_bytes.length; i++)
      {
      byte l_byte = l_bytes[i];
      // Every byte of 128 or more is flagged in the table. The else branch therefore only sees
      // ASCII, and the char cast there never produces a sign-extended value.
      if(m_convertChar[l_byte & 0xFF])
        {
        l_strBuf.append('%');
        // A byte of 128 or more is negative, so the shift sign-extends it and the mask is
        // required. For example, 0xE9 (-23) >> 4 is -2, and -2 & 0x0F is 0x0E.
        l_strBuf.append(Hex.toHex((l_byte >> 4) & 0x0F));
        l_strBuf.append(Hex.toHex(l_byte & 0x0F));
        }
      else
        {
        l_strBuf.append((char) l_byte);
        }
      }

    return l_strBuf.toString();
    }
 


  /**
   * Converts ASCII characters that are not http safe to %xx form, leaving
   * non-ASCII characters unchanged.
   * @param p_string The String to convert.
   */
  public static String string2HttpSafeMicrosoftBug(String p_string)
    {
    if(p_string == null || p_string.length() == 0)
      return p_string;

    StringBuffer l_return = new StringBuffer();
    char[] l_chars = p_string.toCharArray();

    for(int i = 0; i < l_chars.length; i++)
      {
      char l_char = l_chars[i];
      // Only chars below 128 are looked up in the 256-entry table. Every other char is appended as
      // it is, without being converted to bytes.
      if(l_char < 128)
        {
        if(m_convertChar[l_char & 0xFF])
          {
          l_return.append('%');
          l_return.append(Hex.toHex((l_char >> 4) & 0x0F));
          l_return.append(Hex.toHex(l_char & 0x0F));
          }
        else
          {
          l_return.append(l_char);
          }
        }
      else
        {
        l_return.append(l_char);
        }
      }
    return l_return.toString();
    }

  /**
   * escape any '%', '_', or '\' in the string to create a String that is acceptable
   * as a pattern in a SQL statement
   * @param p_toEscape the string that contains '%', '_', '\' chars.
   */
  public static String escapeStandardLikeString(String p_toEscape)
    {
    char[] l_chars = p_toEscape.toCharArray();
    StringBuffer l_return = new StringBuffer();

    for(int i = 0; i < l_chars.length; i++)
      {
      // Each character is handled on its own, so a backslash added here is never escaped twice.
      // For example, "a_b%" becomes "a\_b\%". The pattern is usable only where backslash is the
      // LIKE escape character.
      if(l_chars[i] == '%')
        {
        l_return.append("\\%");
        }
      else if(l_chars[i] == '_')
        {
        l_return.append("\\_");
        }
      else if(l_chars[i] == '\\')
        {
        l_return.append("\\\\");
        }
      else
        {
        l_return.append(l_chars[i]);
        }
      }
    return l_return.toString();
    }

  /**
   * Retrieve the system environment variable p_var.  This method will work with
   * Unix and Windows operating systems.
   * @param p_var name of environment variable
   * @return String value of variable;  empty string if the value could not be retrieved
   */
  public static String getEnv(String p_var)
    {
    String l_val;

    //try getting from the shell using unix style env var
    if((l_val = exec(new String[] {"/bin/sh", "-c", "env | grep '^" + p_var + "='"})).length() == 0)
      {
      //that didn't work, try NT style
      if((l_val = exec(new String[] {"cmd.exe", "/c", "echo " + p_var + "=%" + p_var + "%"})).length() == 0)
        {
        //...hmmm, try windows 95/98... but ONLY if we absolutely have to!
        l_val = exec("command.com /c echo " + p_var + "=%" + p_var + "%");
        }
      }

    //
    //can't return strings with variable substitutions
    if(l_val.indexOf('%')!=-1)
      {
      return "";
      }
    //
    //now that we have the value, return it or strip the variable name from it
    if(l_val.length() > 0)
      {
      int l_index = l_val.indexOf('=');
      // Everything before the first '=' is dropped, so "NAME=a=b" yields "a=b".
      if(l_index > -1)//strip variable name
        l_val = l_val.substring(l_index + 1);
      return l_val;
      }

    return "";//no value found
    }


  /**
   * return a 32-character string representing the MD5 hashed value of the input String.  the input value is first encoded
   * using UTF-8.  Returns the input string if hashing fails.
   */
  public static String md5Digest(String p_in)
    {
    try
      {
      MessageDigest l_digest = MessageDigest.getInstance("MD5");
      l_digest.update(p_in.getBytes("UTF8"));
      byte[] l_result = l_digest.digest();
      //now output the result
      
      return Hex.bytesToHex(l_result).toLowerCase();
      }
    catch(Exception l_e)
      {
      println(l_e.getMessage());
      }
      
    // On failure the unhashed input is returned, so callers cannot tell a hash from a failure by
    // the type of the result.
    return p_in;//something went wrong, return the input string
    }

  /**
   * Config files need to have the
   * version tokens replaced with values found in p_props.
   * This method uses a TextFile instance to handle the copying and token replacement.
   */
  public static void updateConfig(TextFile p_source, File p_targetDir, Properties p_props) throws IOException
    {
    String l_fileName = p_source.getName();
    TextFile l_dest = new TextFile(p_targetDir.getAbsolutePath(), l_fileName);
    File l_destOrig = new File(l_dest.getAbsolutePath() + ".old");
    // Any previous ".old" file is deleted first so the rename can succeed. Only one backup
    // generation is kept.
    if(l_dest.exists())
      {
      //
      //back up the old file
      l_destOrig.delete();
      l_dest.renameTo(l_destOrig);
      }
    //
    //copy and replace tokens
    p_source.copyTo(l_dest);
    l_dest.replaceTokens(p_props);
    }

  /**
   * Returns the name of the current host, or "localhost" if hostname couldn't
   * be read.
   */
  public static String getHostName()
    {
    String l_host = "localhost";

    try
      {
      // The local address is resolved and then looked up by name. If the name lookup finds
      // nothing, InetAddress.getHostName returns the address text. "localhost" is returned only
      // when the local host itself cannot be resolved.
      l_host = InetAddress.getLocalHost().getHostAddress();
      InetAddress l_ina = InetAddress.getByName(l_host);
      if(l_ina != null)
        l_host = l_ina.getHostName();
      }
    catch(UnknownHostException l_uhe)
      {
      }

    return l_host;
    }


  /**
   * Check that the JRE class file version meets the minimum for its vendor,
   * unless the check is disabled by a system property.
   */
  public static boolean isJDKVersionOK()
    {
    // When the property is present at all, with any value, the check is skipped.
    if(System.getProperty("Bridelin.NoJDKVersionCheck") != null)
      return true;

    String l_currentVersion = System.getProperty("java.class.version", "44.0");
    // A vendor string that contains "IBM" gets the lower minimum.
    String l_minimumVersion = (System.getProperty("java.vendor", "").indexOf("IBM") > -1) ? "46.0" : "47.0";
    // The versions are compared as strings, character by character, not as numbers.
    return (l_currentVersion.compareTo(l_minimumVersion) >= 0);
    }


  /**
   * Get the current JRE vendor
   * @return String vendor
   */
  public static String getJREVendor()
    {
    return System.getProperty("java.vendor", "");
    }

  /**
   * Get the current JRE version
   * @return String version
   */
  public static String getJREVersion()
    {
    return System.getProperty("java.version", "");
    }

  /**
   * Get the current JRE home
   * @return String home
   */
  public static String getJREHome()
    {
    return System.getProperty("java.home", "");
    }

  /**
   * Set the output stream back to the system  out, which is used for printing messages
   * to the screen.
   */
  public static void setSystemOutBack()
    {
    if(m_sysOut != null)
      System.setOut(m_sysOut);
    }

  /**
   * Execute a system command.
   * Guarantees that a non-null string will be returned for String printing, etc.
   * @param p_cmd command to execute.  String or String[]
   * @return String the first line of the command's output.
   */
  protected static String exec(Object p_cmd)
    {
    Process p = null;
    String l_ret = "";
    try
      {
      if(p_cmd instanceof String[])
        {
        p = Runtime.getRuntime().exec((String[])p_cmd);
        }
      else
        {
        p = Runtime.getRuntime().exec((String)p_cmd);
        }

      // The process is waited on before its output is read. Interrupts and I/O errors are
      // swallowed, and a null line becomes "", so callers always get a non-null string.
      p.waitFor();
      BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
      l_ret = br.readLine();
      }
    catch(InterruptedException l_ie){}
    catch(IOException l_ioe){}
    finally
      {
      if(p!=null)
        p.destroy();
      }
    if(l_ret == null)
      l_ret = "";

    return l_ret;
    }
  
  /**
   * Trim p_string, except return "" for null
   */
  public static String trimString(String p_string)
    {
    // A null input yields "", never null.
    if(p_string == null)
      return "";
      
    return p_string.trim();
    }

  //prefix the table name, dropping leading characters of long names
  public static String truncateTableName(String p_tableName, String p_verPrefix)
    {
    // When prefix plus name is 30 characters or more, the same number of leading characters as the
    // prefix length is dropped, so the result is exactly as long as the input name. With a
    // 4-character prefix, a 28-character name gives 4 + 24 = 28 characters.
    return p_verPrefix + (p_tableName.length() < (30 - p_verPrefix.length()) ? p_tableName : p_tableName.substring(p_verPrefix.length()));
    }

  //prefix the index name, dropping leading characters of long names
  public static String truncateIndexName(String p_indexName, String p_verPrefix)
    {
    // The same rule as for tables, with a limit of 18. With prefix "AB" and a 16-character name,
    // 16 < 16 is false, so the first 2 characters are dropped and the result is 16 characters.
    return p_verPrefix + (p_indexName.length() < (18 - p_verPrefix.length()) ? p_indexName : p_indexName.substring(p_verPrefix.length()));
    }

  /*=============================   Private Methods  =============================*/

  /**
   * Converts a character of ascii to a byte corresponding to the hex value.     ie.  p_hexAscii is an ascii representation of a hex number
   * where 'a' = 10.
   *
   * @exception IllegalArgumentException if p_hexAscii is outside of 0-9 or A-F or a-f
   */
  private static byte toByteFromAscii(char p_hexAscii)
    {
    char l_return = p_hexAscii;

    // The bounds are exclusive neighbours of the ranges: '/' + 1 is '0' and ':' - 1 is '9'. 'a' -
    // 87 and 'A' - 55 both give 10.
    if(p_hexAscii > '/' && p_hexAscii < ':') //[48-57] '0' - '9'
      {
      l_return = (char) (p_hexAscii - 48);
      }
    else if(p_hexAscii > '@' && p_hexAscii < 'G') //[65-70] 'A' - 'F'
      {
      l_return = (char) (p_hexAscii - 55);
      }
    else if(p_hexAscii > '`' && p_hexAscii < 'g') //[97-102] 'a' - 'f'
      {
      l_return = (char) (p_hexAscii - 87);
      }
    else
      throw new IllegalArgumentException("InstallerUtil:130 Invalid Hex Digit " + p_hexAscii);

    return (byte) l_return;
    }

  /**
   * Retrieve the version of this installation from the database.
   * @param Connection p_dbcon database connection
   * @return int[] array with V1, V2 and V3 values, in that order
   * @throws InstallerException if there is an SQL error determining the version of this installation
   * (for example, no BRIDELIN_VERSION table).
   */
  private static int[] getVersion(Connection p_dbcon) throws InstallerException
    {
    int[] l_return = {0, 0, 0};
    String l_sql;
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try
      {
      try
        {
        l_sql = "SELECT VERSION1, VERSION2, VERSION3 FROM BRIDELIN_VERSION ";
        l_stmt = p_dbcon.prepareStatement(l_sql);
        l_rset = l_stmt.executeQuery();
        // With no row, the version stays 0.0.0. Every comparison against an empty table therefore
        // treats the installation as 0.0.0.
        if(l_rset.next())
          {
          l_return[0] = l_rset.getInt(1);
          l_return[1] = l_rset.getInt(2);
          l_return[2] = l_rset.getInt(3);
          }
        //
        //if there's no row in the table, leave the defaults 0, 0, 0
        }
      finally
        {
        if(l_rset != null)
          l_rset.close();
        if(l_stmt != null)
          l_stmt.close();
        }
      }
    catch(SQLException l_sqe)
      {
      throw new InstallerException("InstallerUtil:10", "", l_sqe.toString());
      }
    return l_return;
    }

  /**
   * Return an array of booleans that shows whether the character at that index should be converted to HTTP safe or not.
   */
  private static boolean[] convertCharArray()
    {
    boolean[] l_charConvert = new boolean[256];

    for(int i = 0; i < 256; i++)
      {
      l_charConvert[i] = true;
      }

    //legal HTTP characters
    for(int i = '-'; i < ':'; i++) //45-57 '-'  '0'-'9'
      {
      l_charConvert[i] = false;
      }

    for(int i = 'A'; i < 'Z' + 1; i++) //65-90       'A'-'Z'
      {
      l_charConvert[i] = false;
      }

    for(int i = 'a'; i < 'z' + 1; i++) //97-122     'a'-'z'
      {
      l_charConvert[i] = false;
      }

    l_charConvert['_'] = false;
    l_charConvert['~'] = false;

    return l_charConvert;
    }


  /**
   * Log a timestamp
   */
  private static void logTimestamp()
    {
    if(m_logFile != null)
      {
      Calendar l_now = Calendar.getInstance();
      DateFormat l_format = DateFormat.getDateTimeInstance();
      String l_dateTime = l_format.format(l_now.getTime());
      m_logOut.print(l_dateTime);
      m_logOut.print(" -- ");
      }
    }


  /*=============================   Data Members     =============================*/
  private static PrintStream m_sysOut = System.out;
  /**
   * Messages use this default bundle until setMessageBundle replaces it.
   */
  private static MessageBundle m_bundle = new DefaultMessageBundle();
  /**
   * An array that is a map of all 256 byte values.    True if the character should be converted to HTTP safe.   False if it
   * can be left as is.
   */
  private static final boolean[] m_convertChar = convertCharArray();

  //
  //log file stuff
  private static String m_logFile = null;
  private static PrintStream m_logOut;
  /**
   * Starts true so the very first log entry gets a timestamp.
   */
  private static boolean m_newLogLine = true;

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/InstallerUtil.java,v 42.10 2004/09/13 23:13:31 devuser Exp $");
  }
