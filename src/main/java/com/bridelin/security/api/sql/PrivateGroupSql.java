package com.bridelin.security.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.security.api.WFSSecurityException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * This class is the Data Object (DO) for the XY_PRIVATE_GROUPS table
 * 
 */
public class PrivateGroupSql 
{
  /**
   * Adds a member to a group
   * 
   * @param p_dbcon database connection to use
   * @param p_groupPrincipalID group to add member to
   * @param p_memberPrincipalID principal ID to add as a member of group
   * @param p_rightNow current time
   * @param p_createdBy who is adding the member
   */
   public void addMember(JDBCConnection p_dbcon, String p_groupPrincipalID, String p_memberPrincipalID, Timestamp p_rightNow, 
                        String p_createdBy) 
   throws InternalException
   {
    PreparedStatement l_stmt = null;
    try
    {
      try
      {
        // The insert only runs when this group and member pair is not already stored, so adding an
        // existing member inserts no row and raises no error. Parameters 5 and 6 repeat 1 and 2
        // for that check.
        String l_sql = "INSERT INTO IDG_GROUP_MEMBERS (GROUP_PRINCIPAL_ID, MEMBER_PRINCIPAL_ID, CREATION_DATE, CREATED_BY) SELECT ?,?,?,? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT 'X' FROM IDG_GROUP_MEMBERS " +
        " WHERE GROUP_PRINCIPAL_ID = ? " +
        " AND MEMBER_PRINCIPAL_ID = ?)";
        l_stmt = p_dbcon.prepareStatement(l_sql);
        ((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_groupPrincipalID);
        ((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_memberPrincipalID);
        l_stmt.setTimestamp(3, p_rightNow);
        ((JDBCPreparedStatement) l_stmt).setUTF8String(4, p_createdBy);
        ((JDBCPreparedStatement) l_stmt).setUTF8String(5, p_groupPrincipalID);
        ((JDBCPreparedStatement) l_stmt).setUTF8String(6, p_memberPrincipalID);

        l_stmt.execute();
        // The commit comes before the rollback in the finally block. On success the rollback has
        // nothing left to undo; on failure it discards the uncommitted insert.
        p_dbcon.commit();
      }
      finally
      {
        if (l_stmt != null)
        {
          l_stmt.close();
          l_stmt = null;
        }
        // This runs on every path, so on failure it also discards any earlier uncommitted work on
        // the same connection.
        p_dbcon.rollback();
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("PrivateGroupSql:70", l_sqe);
    }
  }

  /**
   * Removes a member from a group
   * 
   * @param p_dbcon database connection to use
   * @param p_principalID group to remove member from
   * @param p_memberPrincipalID principal ID of the member to remove from the group
   */
  public void removeMember(JDBCConnection p_dbcon, String p_principalID, String p_memberPrincipalID)
  throws InternalException
  {
    PreparedStatement l_stmt = null;
    try
    {
      try
      {
        // Removing a principal that is not a member deletes no row and is not reported to the
        // caller.
        String l_sql = "DELETE FROM IDG_GROUP_MEMBERS WHERE GROUP_PRINCIPAL_ID = ? AND MEMBER_PRINCIPAL_ID = ?";
        l_stmt = p_dbcon.prepareStatement(l_sql);
        ((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_principalID);
        ((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_memberPrincipalID);

        l_stmt.executeUpdate();
        // This uses the same commit-then-rollback order as addMember.
        p_dbcon.commit();
      }
      finally
      {
        if (l_stmt != null)
        {
          l_stmt.close();
          l_stmt = null;
        }
        p_dbcon.rollback();
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("PrivateGroupSql:94", l_sqe);
    }
  }

  /**
   * Gets the members of the group
   * 
   * @param p_dbcon database connection to use
   * @param p_principalID of group to find members for
   * @return JDBCResultSet of members
   */
  public JDBCResultSet getMembers(JDBCConnection p_dbcon, String p_principalID)
  throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try
    {
      String l_sql = "SELECT MEMBER_PRINCIPAL_ID FROM IDG_GROUP_MEMBERS WHERE GROUP_PRINCIPAL_ID = ? ";
      // On success the statement and result set are handed to the returned JDBCResultSet and stay
      // open, so the caller must close it.
      l_stmt = p_dbcon.prepareStatement(l_sql);
      ((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_principalID);

      l_rset = l_stmt.executeQuery();
      return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
    }
    catch (SQLException l_sqe)
    {
      // Errors while closing are ignored so that the original SQLException is the one thrown.
      try
      {
        if (l_rset != null)
        {
          l_rset.close();
        }
        if (l_stmt != null)
        {
          l_stmt.close();
        }
      }
      catch (SQLException l_sqe2)
      {
      }
      throw new InternalException("PrivateGroupSql:122", l_sqe);
    }
  }

  /**
   * Finds a group in the group table.
   * 
   * @param p_dbcon database connection to use
   * @param p_searchColumn column to search on (e.g. GROUP_PRINCIPAL_ID GROUP_NAME, GROUP_KEY)
   * @param p_searchValue value to search for
   * @param p_isUTF8Required true if the input should be UTF8
   * @exception WFSSecurityException thrown if there is an SQLException
   */
  public JDBCResultSet findGroup(JDBCConnection p_dbcon, String p_searchColumn, String p_searchValue, boolean p_isUTF8Required)
  throws WFSSecurityException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try
    {
      StringBuffer l_buff = new StringBuffer();
      l_buff.append("SELECT SHORT_ID, GROUP_PRINCIPAL_ID, DISPLAY_NAME, OWNER_PRINCIPAL_ID, CREATION_DATE, PASSWORD, GROUP_KEY, EXPIRATION_DATE ");
      // Only the search value is bound. The column name goes into the SQL text as given, so it
      // must be a column of XY_PRIVATE_GROUPS.
      l_buff.append("FROM XY_PRIVATE_GROUPS WHERE ").append(p_searchColumn).append(" = ? ");

      l_stmt = p_dbcon.prepareStatement(l_buff.toString());
      // The bind method must match how the column was written. create stores SHORT_ID and
      // GROUP_KEY with setString and the other text columns with setUTF8String.
      if(p_isUTF8Required)
      {
        ((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_searchValue);
      }
      else
      {
        l_stmt.setString(1, p_searchValue);
      }

      l_rset = l_stmt.executeQuery();
      // As in getMembers, the returned result set keeps the statement open until the caller closes
      // it.
      return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
    }
    catch (SQLException l_sqe)
    {
      try
      {
        if (l_rset != null)
        {
          l_rset.close();
        }
        if (l_stmt != null)
        {
          l_stmt.close();
        }
      }
      catch (SQLException l_sqe2)
      {
      }
      throw new WFSSecurityException("PrivateGroupSql:202", l_sqe);
    }
  }

  /**
   * Sets the secret group key.  The key must be unique in the XY_PRIVATE_GROUPS table, otherwise it fails to update any rows.
   * 
   * @param p_dbcon database connection to use
   * @param p_groupPrincipalID principal ID for group to set secret group key for
   * @param p_groupKey secret group key to set on group
   * @return number of rows updated (0 - not updated due to dup key, 1 - updated the row)
   */
  public int setGroupKey(JDBCConnection p_dbcon, String p_groupPrincipalID, String p_groupKey)
  throws InternalException
  {
    PreparedStatement l_stmt = null;

    try
    {
      try
      {
        // The subquery checks every row, including this group's own row, so setting a group's
        // current key again returns 0. A null key never equals anything in SQL, so the check never
        // blocks it. Nothing is committed here; the caller's transaction decides.
        String l_sql =
            "UPDATE XY_PRIVATE_GROUPS " +
            " SET GROUP_KEY = ? WHERE GROUP_PRINCIPAL_ID = ? " +
            " AND NOT EXISTS " +
            " ( SELECT GROUP_KEY FROM XY_PRIVATE_GROUPS WHERE  GROUP_KEY = ? ) "
            ;

        l_stmt = p_dbcon.prepareStatement(l_sql);
        ((JDBCPreparedStatement) l_stmt).setString(1, p_groupKey);
        ((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_groupPrincipalID);
        ((JDBCPreparedStatement) l_stmt).setString(3, p_groupKey);

        return l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt != null)
        {
          l_stmt.close();
          l_stmt = null;
        }
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("PrivateGroupSql:207", l_sqe);
    }
  }

  /**
   * Sets the password for a private group
   * 
   * @param p_dbcon database connection to use
   * @param p_groupPrincipalID principal ID for group to set password for
   * @param p_password password to set on the group
   */
  public void setPassword(JDBCConnection p_dbcon, String p_groupPrincipalID, String p_password)
  throws InternalException
  {
    PreparedStatement l_stmt = null;

    try
    {
      try
      {
        String l_sql = "UPDATE XY_PRIVATE_GROUPS  SET PASSWORD = ? WHERE GROUP_PRINCIPAL_ID = ?";
        l_stmt = p_dbcon.prepareStatement(l_sql);
        ((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_password);
        ((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_groupPrincipalID);

        // Zero rows means no group has this principal ID. This InternalException is not a
        // SQLException, so it passes the catch unchanged, and the finally block still closes the
        // statement.
        int l_rowCount = l_stmt.executeUpdate();
        if (l_rowCount == 0)
        {
          throw new InternalException("PrivateGroupSql:200");
        }
      }
      finally
      {
        if (l_stmt != null)
        {
          l_stmt.close();
          l_stmt = null;
        }
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("PrivateGroupSql:207", l_sqe);
    }
  }

  /**
   * Sets the expiration date for a private group
   * 
   * @param p_dbcon database connection to use
   * @param p_groupPrincipalID principal ID for group to set expiration date for
   * @param p_expirationDate new expiration date for private group
   */
  public void setExpiration(JDBCConnection p_dbcon, String p_groupPrincipalID, Timestamp p_expirationDate)
  throws InternalException
  {
    PreparedStatement l_stmt = null;

    try
    {
      try
      {
        String l_sql = "UPDATE XY_PRIVATE_GROUPS  SET EXPIRATION_DATE = ? WHERE GROUP_PRINCIPAL_ID = ?";

        l_stmt = p_dbcon.prepareStatement(l_sql);
        ((JDBCPreparedStatement) l_stmt).setTimestamp(1, p_expirationDate);
        ((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_groupPrincipalID);

        // Zero rows means no such group. As in setPassword, the exception is thrown as is, and
        // nothing is committed here.
        int l_rowCount = l_stmt.executeUpdate();
        if (l_rowCount == 0)
        {
          throw new InternalException("PrivateGroupSql:270");
        }
      }
      finally
      {
        if (l_stmt != null)
        {
          l_stmt.close();
          l_stmt = null;
        }
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("PrivateGroupSql:279", l_sqe);
    }
  }

  /**
   * Creates a new private group (inserts a new row in the XY_PRIVATE_GROUPS table)
   * 
   * @param p_shortID of group (8 digit unique key)
   * @param p_dbcon database connection to use
   * @param p_groupPrincipalID principal ID for group
   * @param p_displayName of group
   * @param p_ownerPrincipalID of the group
   * @param p_creationDate timestamp of when the group was created
   * @param p_password to access the group
   * @param p_groupKey secret group key
   * @param p_expirationDate expiration date for group
   * @return number of rows inserted (0 if the principal ID, short ID or group key already exists)
   */
  public int create(JDBCConnection p_dbcon, String p_shortID, String p_groupPrincipalID, String p_displayName, String p_ownerPrincipalID,
                    Timestamp p_creationDate, String p_password,
                    String p_groupKey, Timestamp p_expirationDate)
        throws DuplicatePrincipalException, WFSSecurityException
  {
    PreparedStatement l_stmt = null;

    try
    {
      try
      {
        // The row is inserted only if no existing row shares the principal ID, the short ID or the
        // group key. Otherwise 0 is returned and no exception is thrown. A null group key never
        // matches in SQL, so it does not block the insert.
        String l_sql = "INSERT INTO XY_PRIVATE_GROUPS (SHORT_ID, GROUP_PRINCIPAL_ID, " +
            " DISPLAY_NAME, OWNER_PRINCIPAL_ID, " +
            " CREATION_DATE, PASSWORD, " +
            " GROUP_KEY, EXPIRATION_DATE) " +
            " SELECT ?,?,?, " +
            " ?,?, " +
            " ?,?,? FROM BRIDELIN_DUAL " +
            " WHERE NOT EXISTS (SELECT 'X' FROM XY_PRIVATE_GROUPS " +
            " WHERE GROUP_PRINCIPAL_ID = ? " +
            " OR SHORT_ID = ? OR GROUP_KEY = ? ) ";

        l_stmt = p_dbcon.prepareStatement(l_sql);
        ((JDBCPreparedStatement) l_stmt).setString(1, p_shortID);
        ((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_groupPrincipalID);
        ((JDBCPreparedStatement) l_stmt).setUTF8String(3, p_displayName);
        ((JDBCPreparedStatement) l_stmt).setUTF8String(4, p_ownerPrincipalID);
        ((JDBCPreparedStatement) l_stmt).setTimestamp(5, p_creationDate);
        ((JDBCPreparedStatement) l_stmt).setUTF8String(6, p_password);
        ((JDBCPreparedStatement) l_stmt).setString(7, p_groupKey);
        ((JDBCPreparedStatement) l_stmt).setTimestamp(8, p_expirationDate);
        ((JDBCPreparedStatement) l_stmt).setUTF8String(9, p_groupPrincipalID);
        ((JDBCPreparedStatement) l_stmt).setString(10, p_shortID);
        ((JDBCPreparedStatement) l_stmt).setString(11, p_groupKey);

        // Nothing is committed here; the caller commits or rolls back.
        return l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt != null)
        {
          l_stmt.close();
          l_stmt = null;
        }
      }
    }
    catch (SQLException l_sqe)
    {
      throw new WFSSecurityException("PrivateGroupSql:189", l_sqe);
    }
  }

  /**
   * Deletes expired private groups (just deletes the rows from the database table).
   * 
   * @param p_dbcon database connection to use
   */
  public void deleteExpiredPrivateGroups(JDBCConnection p_dbcon)
  throws InternalException
  {

    // The cutoff comes from this JVM's clock, not the database's. The comparison is strict, so a
    // group expiring exactly at this instant is kept. Rows with a null EXPIRATION_DATE never
    // satisfy the comparison and are never deleted.
    Timestamp l_now = new Timestamp(System.currentTimeMillis());

    PreparedStatement l_stmt = null;
    try
    {
      try
      {
        String l_sql = "DELETE FROM XY_PRIVATE_GROUPS WHERE (EXPIRATION_DATE < ?)";
        l_stmt = p_dbcon.prepareStatement(l_sql);
        l_stmt.setTimestamp(1, l_now);
        // Nothing is committed here; the deletes belong to the caller's transaction.
        l_stmt.execute();
      }
      finally
      {
        if (l_stmt != null)
        {
          l_stmt.close();
          l_stmt = null;
        }
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("PrivateGroupSql:333", l_sqe);
    }

  }

  /** Registers the RCS Id string of this class with the class version cache.
  */
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/sql/PrivateGroupSql.java,v 42.8 2004/07/21 23:10:35 devuser Exp $");
}
