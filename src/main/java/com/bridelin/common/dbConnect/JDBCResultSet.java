package com.bridelin.common.dbConnect;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/** 
 * JDBCResultSet class is the abstract class used to return queries from a database.
 * 
 * Maintains easy, native access to database field specific types(field.getString(), field.getTimeStamp(), etc). 
 * This wrapper class allows us to handle different data types from different databases. For example, when
 * a storing a blob, different databases actually store the blob differently.
 */

public abstract class JDBCResultSet
{

   /**
    * Closed together with m_rset by close(). This object owns both from construction.
    */
   protected Statement m_stmt;

   protected ResultSet m_rset;

   /**
    * Advances the pointer to the next row
    * 
    * @return A boolean which is true if another row was found. Otherwise, false is returned.
    * @exception InternalException The driver encountered a failure while processing the request.
    */
   public boolean next() throws InternalException
   {
      try
      {
         // Each accessor wraps SQLException in an InternalException with its own location code, so
         // callers handle one exception type.
         return m_rset.next();
      }
      catch (SQLException l_se)
      {
         throw new InternalException("JDBCResultSet:44", l_se);
      }
   }

   /**
    * Closes this row set and the statement that produced it.
    * 
    * @exception InternalException The driver encountered a failure while processing the request.
    */
   public void close() throws InternalException
   {
      try
      {
         // The result set is closed first; m_stmt.close() still runs if that throws. When m_stmt
         // is a JDBCPreparedStatement with caching on, its close() returns it to the connection's
         // cache instead of closing the driver statement.
         try
         {
            m_rset.close();
         }
         finally
         {
            m_stmt.close();
         }
      }
      catch (SQLException l_se)
      {
         throw new InternalException("JDBCResultSet:53", l_se);
      }
   }

   /**
    * Retrieves the value of the designated column in the current row of this row set as a <code>String</code> object in the
    * Java programming language.
    * 
    * @param columnIndex the first column in the row is 1, the second 2, and so on.
    * 
    * @return a String containing the value of the designated column
    * @exception InternalException The driver encountered a failure while processing the request.
    */
   public String getString(int columnIndex) throws InternalException
   {
      try
      {
         // Per JDBC, this returns null for SQL NULL.
         return m_rset.getString(columnIndex);
      }
      catch (SQLException l_se)
      {
         throw new InternalException("JDBCResultSet:61", l_se);
      }
   }

   /**
    * Retrieves the value of the designated column in the current row of this row set as an <code>int</code> in the Java
    * programming language.
    * 
    * @param columnIndex the first column in the row is 1, the second 2, and so on.
    * 
    * @return the column value; if the value is SQL <code>NULL</code>, the result is <code>0</code>.
    * @exception InternalException The driver encountered a failure while processing the request.
    */
   public int getInt(int columnIndex) throws InternalException
   {
      try
      {
         // 0 comes back both for a stored zero and for SQL NULL. Call wasNull() right after this
         // to tell them apart.
         return m_rset.getInt(columnIndex);
      }
      catch (SQLException l_se)
      {
         throw new InternalException("JDBCResultSet:69", l_se);
      }
   }

   /**
    * Retrieves the value of the designated column in the current row of this row set as a <code>long</code> in the Java
    * programming language.
    * 
    * @param columnIndex the first column in the row is 1, the second 2, and so on.
    * 
    * @return the column value; if the value is SQL <code>NULL</code>, the result is <code>0</code>.
    * @exception InternalException The driver encountered a failure while processing the request.
    */
   public long getLong(int columnIndex) throws InternalException
   {
      try
      {
         return m_rset.getLong(columnIndex);
      }
      catch (SQLException l_se)
      {
         throw new InternalException("JDBCResultSet:77", l_se);
      }
   }

   /**
    * Retrieves the value of the designated column in the current row of this row set as a <code>Timestamp</code> object.
    * 
    * @param columnIndex the first column in the row is 1, the second 2, and so on.
    * 
    * @return the column value; if the value is SQL <code>NULL</code>, the result is <code>null</code>.
    * @exception InternalException The driver encountered a failure while processing the request.
    */

   public Timestamp getTimestamp(int columnIndex) throws InternalException
   {
      try
      {
         return m_rset.getTimestamp(columnIndex);
      }
      catch (SQLException l_se)
      {
         throw new InternalException("JDBCResultSet:86", l_se);
      }
   }

   /**
    * Reports whether the last column read had a value of SQL <code>NULL</code>. This method should be only called after a
    * call to a <code>getXXX()</code> method.
    * 
    * @return true if the returned column was null; false otherwise.
    * @exception InternalException The driver encountered a failure while processing the request.
    */
   public boolean wasNull() throws InternalException
   {
      try
      {
         // Answers only for the most recent column read on m_rset, so it must follow that read
         // with no other getter in between.
         return m_rset.wasNull();
      }
      catch (SQLException l_se)
      {
         throw new InternalException("JDBCResultSet:94", l_se);
      }
   }

   /**
    * Retrieves the value of the designated column in the current row of this row set as a <code>byte[] </code> object in the
    * Java programming language.
    * 
    * @param columnIndex the first column in the row is 1, the second 2, and so on.
    * 
    * @exception InternalException The driver encountered a failure while processing the request.
    */
   public byte[] getBytes(int columnIndex) throws InternalException
   {
      try
      {
         // Per JDBC, this returns null for SQL NULL.
         return m_rset.getBytes(columnIndex);
      }
      catch (SQLException l_se)
      {
         throw new InternalException("JDBCResultSet:100", l_se);
      }
   }

   /**
    * The DBBinaryObjectStorage for the DB-specific field (LOB) that is stored there.
    * 
    * @param p_colIndex the first column in the row is 1, the second 2, and so on.
    * 
    * @return DBBinaryObjectStorage the binary stream reference that was stored into the table object
    * @exception InternalException The driver encountered a failure while processing the request.
    */

   public abstract DBBinaryObjectStorage getDBBinaryObjectStorage(int p_colIndex) throws InternalException;

   /**
    * Retrieves the value of the designated column in the current row of this row set as a UTF-8 <code>String</code> object
    * in the Java programming language.
    * 
    * @param columnIndex the first column in the row is 1, the second 2, and so on.
    * 
    * @return a String containing the value of the designated column
    * @exception InternalException The driver encountered a failure while processing the request.
    */

   public abstract String getUTF8String(int columnIndex) throws InternalException;

   /**
    * <p>
    * Creates a JDBCResultSet object. This method is meant to be used by the JDBCConnection, and specifically by the classes
    * derived from JDBCConnection.
    * </p>
    * <p>
    * @param p_stmt <code>Statement</code> object that originated that <code>ResultSet</code> object.
    * @param p_rset <code>ResultSet</code> object that is being encapsulated
    * </p> 
    * @see com.bridelin.common.dbConnect.JDBCConnection
    */

   protected JDBCResultSet(Statement p_stmt, ResultSet p_rset)
   {
      // Neither argument is checked. A null here surfaces as a NullPointerException on first use.
      m_stmt = p_stmt;
      m_rset = p_rset;
   }

   private static final String RCSVersion = ClassVersionCache
         .addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/JDBCResultSet.java,v 42.0 2003/12/05 01:58:15 devuser Exp $");
}
