package com.bridelin.common.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Data access for virtual servers and their network address aliases.
 */
public class VirtualServerImplSql {

  private static final String RCSVersion = ClassVersionCache.addClass(
      "$Header: /usr/cvs/wfs42/com/bridelin/common/sql/VirtualServerImplSql.java,v 42.0 2003/12/05 01:58:17 devuser Exp $");

  /**
   * loads the list of virtual servers on this server
   */
  public JDBCResultSet initA(JDBCConnection p_dbcon) throws
      InternalException {

    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try {

      l_stmt = p_dbcon.prepareStatement(
          "SELECT NAME, ID FROM XY_VIRTUAL_SERVERS ORDER BY ID ");
      l_rset = l_stmt.executeQuery();
      return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
    } catch (SQLException l_sqe) {
      try {
        if (l_rset != null) {
          l_rset.close();
        }
        if (l_stmt != null) {
          l_stmt.close();
        }
      } catch (SQLException l_sqe2) {
        // does nothing
      }
      throw new InternalException("VirtualServerImplSql:10", l_sqe);
    }

  } //loads the list of virtual servers on this server

  /**
   * loads the list of network addresses associated with all virtual servers
   */
  public JDBCResultSet initB(JDBCConnection p_dbcon) throws
      InternalException {

    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try {

      l_stmt = p_dbcon.prepareStatement(
          "SELECT PROTOCOL, HOST, PORT, VIRTUAL_SERVER_ID, PRIMARY_FLAG FROM XY_NETWORK_ADDRESS_ALIASES ");
      l_rset = l_stmt.executeQuery();
      return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
    } catch (SQLException l_sqe) {
      try {
        if (l_rset != null) {
          l_rset.close();
        }
        if (l_stmt != null) {
          l_stmt.close();
        }
      } catch (SQLException l_sqe2) {
        // does nothing
      }
      throw new InternalException("VirtualServerImplSql:20", l_sqe);
    }

  } //loads the list of network addresses associated with all virtual servers

  /**
   * adds a virtual server with the specified name and id unless the name already exists
   */
  public void addVirtualServer(JDBCConnection p_dbcon, String p_vsName,
                               int p_vsID) throws InternalException {

    PreparedStatement l_stmt = null;

    try {
      try {

        l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_VIRTUAL_SERVERS (NAME, ID) " +
                                          "SELECT ?, ? FROM BRIDELIN_DUAL " +
                                          "WHERE NOT EXISTS (" +
                                          "SELECT NAME " +
                                          "                  FROM XY_VIRTUAL_SERVERS " +
                                          "                  WHERE NAME = ?) ");
        l_stmt.setString(1, p_vsName);
        l_stmt.setInt(2, p_vsID);
        // The name is bound twice: once for the inserted row and once for the NOT EXISTS subquery.
        l_stmt.setString(3, p_vsName);

        l_stmt.executeUpdate();
      } finally {
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    } catch (SQLException l_se) {
      throw new InternalException("VirtualServerImplSql:30", l_se);
    }
  } //adds a virtual server with the specified name and id

  /**
   * changes the name of the virtual server with the specified id
   */
  public void changeName(JDBCConnection p_dbcon, String p_newName, int p_vsID) throws InternalException {
    PreparedStatement l_stmt = null;
    try {
      try {
        l_stmt = p_dbcon.prepareStatement("UPDATE XY_VIRTUAL_SERVERS SET NAME = ? WHERE ID = ?");

        l_stmt.setString(1, p_newName);
        l_stmt.setInt(2, p_vsID);

        l_stmt.executeUpdate();
      } finally {
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    }
    catch (SQLException l_se) {
      throw new InternalException("VirtualServerImplSql:40", l_se);
    }
  } //changes the name of the virtual server with the specified id

  /**
   * creates a new network address alias with the specified parameters in the database
   */
  public void addNetworkAddress(JDBCConnection p_dbcon, int p_protocol,
                                String p_host, int p_port, int p_vsID) throws
      InternalException {

    PreparedStatement l_stmt = null;

    try {
      try {

        // Aliases are unique by host, protocol and port across all virtual servers. A triple
        // already held by another server causes no insert and no error.
        l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_NETWORK_ADDRESS_ALIASES " +
                                          "(PROTOCOL, HOST, PORT, VIRTUAL_SERVER_ID, PRIMARY_FLAG) " +
                                          "SELECT ?, ?, ?, ?, ? FROM BRIDELIN_DUAL " +
                                          "WHERE NOT EXISTS (" +
                                          "SELECT HOST " +
                                          "                  FROM XY_NETWORK_ADDRESS_ALIASES " +
                                          "                  WHERE HOST = ? " +
                                          "                  AND PROTOCOL = ? " +
                                          "                  AND PORT = ?) ");

        l_stmt.setInt(1, p_protocol);
        l_stmt.setString(2, p_host);
        l_stmt.setInt(3, p_port);
        l_stmt.setInt(4, p_vsID);
        // New aliases always start as non-primary. setPrimaryNetworkAddress is what sets the 'Y'
        // flag.
        l_stmt.setString(5, "N");
        // Placeholders 6 to 8 follow the subquery's order (host, protocol, port), not the insert's
        // order (protocol, host, port).
        l_stmt.setString(6, p_host);
        l_stmt.setInt(7, p_protocol);
        l_stmt.setInt(8, p_port);

        l_stmt.executeUpdate();

      } finally {
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    } catch (SQLException l_se) {
      throw new InternalException("VirtualServerImplSql:171", l_se);
    }
  } //creates a new network address alias with the specified parameters in the database

  /**
   * remove the network address alias with the specified parameters in the database
   */
  public void removeNetworkAddress(JDBCConnection p_dbcon, int p_protocol,
                                   String p_host, int p_port, int p_vsID) throws
      InternalException {

    PreparedStatement l_stmt = null;

    try {
      try {

        // VIRTUAL_SERVER_ID must match too, so the same triple owned by another server is left in
        // place.
        l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_NETWORK_ADDRESS_ALIASES " +
                                          "WHERE PROTOCOL = ? AND HOST = ? AND PORT = ? AND VIRTUAL_SERVER_ID = ?");

        l_stmt.setInt(1, p_protocol);
        l_stmt.setString(2, p_host);
        l_stmt.setInt(3, p_port);
        l_stmt.setInt(4, p_vsID);

        l_stmt.executeUpdate();
      } finally {
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    } catch (SQLException l_se) {
      throw new InternalException("VirtualServerImplSql:60", l_se);
    }
  } //remove the network address alias with the specified parameters in the database

  /**
   * update the network address alias records with the specified parameters in the database
   */
  public void setPrimaryNetworkAddress(JDBCConnection p_dbcon, int p_protocol,
                                       String p_host, int p_port, int p_vsID)
      throws InternalException {

    PreparedStatement l_stmt = null;

    try {
      try {

        // A single statement sets 'Y' on the matching alias and 'N' on every other alias of that
        // server, so each server has at most one primary. If nothing matches, all its aliases
        // become 'N'. For example, with three aliases and one match, the result is one 'Y' and two
        // 'N'.
        l_stmt = p_dbcon.prepareStatement("UPDATE XY_NETWORK_ADDRESS_ALIASES " +
                                          "  SET PRIMARY_FLAG = CASE " +
                                          "                     WHEN HOST = ? " +
                                          "                      AND PROTOCOL = ? " +
                                          "                      AND PORT = ? " +
                                          "                      THEN 'Y' ELSE 'N' END " +
                                          "WHERE VIRTUAL_SERVER_ID = ? ");

        // Placeholders 1 to 3 belong to the CASE expression. The server id is placeholder 4 in the
        // WHERE clause.
        l_stmt.setString(1, p_host);
        l_stmt.setInt(2, p_protocol);
        l_stmt.setInt(3, p_port);
        l_stmt.setInt(4, p_vsID);

        l_stmt.executeUpdate();
      } finally {
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    } catch (SQLException l_se) {
      throw new InternalException("VirtualServerImplSql:228", l_se);
    }
  } //update the network address alias records with the specified parameters in the database

}
