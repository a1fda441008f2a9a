/*
 * Wraps a driver PreparedStatement so that the JDBCConnection that created it can trace its SQL,
 * track whether work needs committing, and reuse it. Each execute method logs the current SQL when
 * request tracing is on, and every one except the two executeQuery methods calls
 * setNeedToCommit(true) on the connection. The execute(String) methods change the traced text and
 * re-register the wrapper in the connection's unnamed-statement cache under the SQL it was
 * prepared with. close() either returns the wrapper to that cache or closes the driver statement.
 * A static table shared by all instances records open statements for the connection-pool trace.
 */
package com.bridelin.common.dbConnect;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

/** 
* JDBCPreparedStatement is a wrapper class to the java.sql.PreparedStatement object.
* This class acts as an intermediary object in between the <code>JDBCConnection</code>
* (which is a wrapper class for the <code>java.sql.Connection</code> object) class and
* the <code>java.sql.PreparedStatement</code> object.
*<br><br>
* When the connection's statement cache is enabled, closing an unnamed statement does not
* close the underlying driver statement; it is put back into the connection's cache of
* unnamed prepared statements, keyed by its SQL, so it can be reused.
*/

public class JDBCPreparedStatement implements PreparedStatement {
    
    public String m_sXSSLog = null;

    /**
    * Data field is the <code>java.sql.PreparedStatement</code> object itself.
    */

    protected PreparedStatement m_stmt;
    /**
    * Data field is the <code>JDBCConnection</code> object that created this
    * <code>java.sql.PreparedStatement</code> object.
    */
    protected JDBCConnection m_dbcon;

	/**
	 * SQL text that trace lines and the open-cursor table show.
	 * The execute(String) variants replace it.
	 */
	private String m_sql;
	/**
	 * SQL the driver statement was prepared with; the statement is cached under this text.
	 */
	private String m_preparedSql;
	/**
	 * When true, close() never puts this wrapper into the unnamed-statement cache, and with
	 * caching on it leaves the driver statement open.
	 */
	private boolean m_namedStatement;
	
	/**
     * The key associated with this statement while it is open.
     */	
	private Integer m_openCursorKey;	

    /**
     * m_sql and m_preparedSql start out equal; only the execute(String) methods make them differ,
     * and only m_sql changes afterwards.
     */
    public JDBCPreparedStatement(PreparedStatement p_stmt, String p_sql, JDBCConnection p_dbcon, boolean p_namedStatement) {
    
        m_stmt = p_stmt;
        m_sql = p_sql;
        m_preparedSql = p_sql;
        m_dbcon = p_dbcon;
        m_namedStatement = p_namedStatement;
        
       	// This key stays fixed for the wrapper's lifetime, so a wrapper reused from the cache
       	// keeps its single entry in m_openCursors instead of adding a new one.
       	m_openCursorKey = new Integer(ServletUtil.getRandom());         
    }
    
    /**
     * Gives direct access to the driver statement; JDBCPreparedStatementCache uses it to close
     * that statement without going through this wrapper's close(), which with caching on would
     * only re-cache it.
     */
    public PreparedStatement getPreparedStatement() {
        return m_stmt;
    }
    
    /**
    * Runs a different SQL statement on this object; the statement is re-registered
    * in the connection's cache under the SQL it was prepared with.
    */      

	public ResultSet executeQuery(String sql) throws SQLException {
		
	   	try 
		{
			// The prepared-SQL entry is dropped before it is added again, so the cache does not keep
			// this wrapper twice. InternalException is rethrown as SQLException
			// because the interface allows only that.
			m_dbcon.m_unnamedPreparedStatements.remove(m_preparedSql);
			m_dbcon.m_unnamedPreparedStatements.add(m_preparedSql, this);        	
		}
		catch (InternalException l_sse) 
		{
	    	throw new SQLException(l_sse.toString());        	
		}
		
		// Set only after the cache update succeeds; if that throws, m_sql keeps the old text. A
		// later close() re-adds the wrapper under its prepared SQL, not this text.
		m_sql = sql;
		
        // The trace now shows the text passed to this call, because m_sql was replaced just above.
        if (XSSLog.m_bSqlReqTrace) {
            XSSLog.log(XSSLog.SQL_REQ_TRACE, "JDBCPreparedStatement:10", m_dbcon.toString() + " " + Thread.currentThread().toString() + " - " + m_sql);
        }
		
		// The driver runs the argument text, not m_preparedSql, so any parameters bound for the
		// prepared SQL are not used by this call.
		return m_stmt.executeQuery(sql);
	}

	/**
	 * Does the same steps as executeQuery(String), and also marks the connection as needing a
	 * commit inside the same try block. The flag is set before the driver runs, so it stays set
	 * even if the update then throws.
	 */
	public int executeUpdate(String sql) throws SQLException {
	
	   	try 
		{
        	m_dbcon.m_unnamedPreparedStatements.remove(m_preparedSql);
        	m_dbcon.m_unnamedPreparedStatements.add(m_preparedSql, this);
		    m_dbcon.setNeedToCommit(true);        	
		}
		catch (InternalException l_sse) 
		{
	    	throw new SQLException(l_sse.toString());        	
		}
		
		m_sql = sql;

        if (XSSLog.m_bSqlReqTrace) {
            XSSLog.log(XSSLog.SQL_REQ_TRACE, "JDBCPreparedStatement:20", m_dbcon.toString() + " " + Thread.currentThread().toString() + " - " + m_sql);
        }
		
		return m_stmt.executeUpdate(sql);
	}

	/**
	 * With the statement cache on, an unnamed statement goes back into the cache under m_preparedSql and
	 * its driver statement stays open. A named one is neither cached nor closed here. With the
	 * cache off, the driver statement is closed, named or not.
	 */
	public void close() throws SQLException{
		// The connection's cache setting, not whether this statement is named, decides whether the
		// driver statement is closed here.
		if (m_dbcon.isStatementCacheEnabled()) {	
			if(!m_namedStatement){
				try{
		        	// Unlike the execute(String) methods, there is no remove before this add. What
		        	// happens when the key is already present is decided by
		        	// JDBCPreparedStatementCache.add.
		        	m_dbcon.m_unnamedPreparedStatements.add(m_preparedSql, this);
				}catch(InternalException l_sse){
		    		throw new SQLException(l_sse.toString());
				}
			}
		}else{
			// With caching off, the driver statement is closed for named and unnamed statements
			// alike.
			m_stmt.close();
		}
		
		// Runs on both paths, but it is skipped if the cache add above throws, so the open-cursor
		// entry then stays.
		removeFromOpenCursors();
		
	}
	
	public int getMaxFieldSize() throws SQLException {
		return m_stmt.getMaxFieldSize();
	}
	
	public void setMaxFieldSize(int max) throws SQLException {
		m_stmt.setMaxFieldSize(max);			
	}
	
	public int getMaxRows()	throws SQLException {
		return m_stmt.getMaxRows();
	}
	
	public void setMaxRows(int max)	throws SQLException {
		m_stmt.setMaxRows(max);	
	}
	
	public void setEscapeProcessing(boolean enable)	throws SQLException {
		m_stmt.setEscapeProcessing(enable);				
	}
		
	public int getQueryTimeout() throws SQLException {
		return m_stmt.getQueryTimeout();
	}
	
	public void setQueryTimeout(int seconds) throws SQLException {
		m_stmt.setQueryTimeout(seconds);		
	}
	
	public void cancel() throws SQLException {
		m_stmt.cancel();		
	}
	
	public SQLWarning getWarnings()	throws SQLException {
		return m_stmt.getWarnings();
	}
	
	public void clearWarnings() throws SQLException {
		m_stmt.clearWarnings();		
	}
	
	public void setCursorName(String name) throws SQLException {
		m_stmt.setCursorName(name);		
	}
	
	/**
	 * Follows the same order as executeUpdate(String): cache re-registration and the commit flag
	 * first, then the new trace text, then the driver call with the argument text.
	 */
	public boolean execute(String sql) throws SQLException {
	
	   	try 
		{
	    	m_dbcon.m_unnamedPreparedStatements.remove(m_preparedSql);
	    	m_dbcon.m_unnamedPreparedStatements.add(m_preparedSql, this);
			m_dbcon.setNeedToCommit(true);        	
		}
		catch (InternalException l_sse) 
		{
	    	throw new SQLException(l_sse.toString());        	
		}

		m_sql = sql;

        if (XSSLog.m_bSqlReqTrace) {
            XSSLog.log(XSSLog.SQL_REQ_TRACE, "JDBCPreparedStatement:30", m_dbcon.toString() + " " + Thread.currentThread().toString() + " - " + m_sql);
        }
		
		return m_stmt.execute(sql);
	}
	
	public ResultSet getResultSet() throws SQLException {
		return m_stmt.getResultSet();
	}
	public int getUpdateCount() throws SQLException {
		return m_stmt.getUpdateCount();
	}
	
	public boolean getMoreResults()	throws SQLException {
	
		return m_stmt.getMoreResults();
	}
	
	public void setFetchDirection(int direction) throws SQLException {
		m_stmt.setFetchDirection(direction);
	}
	
	public int getFetchDirection()	throws SQLException {
		return m_stmt.getFetchDirection();
	}
	
	public void setFetchSize(int rows) throws SQLException {
		m_stmt.setFetchSize(rows);		
	}
	
	public int getFetchSize() throws SQLException {
		return m_stmt.getFetchSize();
	}
	
	public int getResultSetConcurrency() throws SQLException {
		return m_stmt.getResultSetConcurrency();
	}
	
	public int getResultSetType() throws SQLException {
		return m_stmt.getResultSetType();
	}

	public void addBatch(String sql) throws SQLException {
		m_stmt.addBatch(sql);
	}
    
    public void clearBatch() throws SQLException {
    	m_stmt.clearBatch();
    }
    
	/**
	 * Traces m_sql, not the individual texts added through addBatch(String). The commit flag is
	 * set before the batch runs.
	 */
	public int[] executeBatch()	throws SQLException {

        if (XSSLog.m_bSqlReqTrace) {
            XSSLog.log(XSSLog.SQL_REQ_TRACE, "JDBCPreparedStatement:40", m_dbcon.toString() + " " + Thread.currentThread().toString() + " - " + m_sql);
        }

        m_dbcon.setNeedToCommit(true);
		return m_stmt.executeBatch();
	
	}
	
	public Connection getConnection() throws SQLException {
	
	    return m_stmt.getConnection();
	}
	
	/**
	 * Runs the SQL the statement was prepared with, but the trace shows m_sql, which differs if an
	 * execute(String) method ran earlier. Being a query, it leaves the commit flag alone.
	 */
	public ResultSet executeQuery() throws SQLException {
	
        if (XSSLog.m_bSqlReqTrace) {
            XSSLog.log(XSSLog.SQL_REQ_TRACE, "JDBCPreparedStatement:50", m_dbcon.toString() + " " + Thread.currentThread().toString() + " - " + m_sql);
        }

		return m_stmt.executeQuery();
	}
	
	/**
	 * The commit flag is set before the driver call, so it stays set when the update fails.
	 */
	public int executeUpdate() throws SQLException {

        if (XSSLog.m_bSqlReqTrace) {
            XSSLog.log(XSSLog.SQL_REQ_TRACE, "JDBCPreparedStatement:60", m_dbcon.toString() + " " + Thread.currentThread().toString() + " - " + m_sql);
        }

        m_dbcon.setNeedToCommit(true);
		return m_stmt.executeUpdate();

	}
	
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		m_stmt.setNull(parameterIndex, sqlType);
	}
	
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		m_stmt.setBoolean(parameterIndex, x);
	}
	
	public void setByte(int parameterIndex, byte x)	throws SQLException {
		m_stmt.setByte(parameterIndex, x);
	}
	
	public void setShort(int parameterIndex, short x) throws SQLException {
		m_stmt.setShort(parameterIndex, x);
	}
	
	public void setInt(int parameterIndex, int x) throws SQLException {
		m_stmt.setInt(parameterIndex, x);
	}
	
	public void setLong(int parameterIndex, long x) throws SQLException {
		m_stmt.setLong(parameterIndex, x);
	}
	
	public void setFloat(int parameterIndex, float x) throws SQLException {
		m_stmt.setFloat(parameterIndex, x);
	}
	
	public void setDouble(int parameterIndex, double x) throws SQLException {
		m_stmt.setDouble(parameterIndex, x);
	}
	
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		m_stmt.setBigDecimal(parameterIndex, x);
	}
	
	public void setString(int parameterIndex, String x)	throws SQLException {
		m_stmt.setString(parameterIndex, x);
	}
	
	/**
	 * Does no conversion of its own: the string goes to the driver's setString exactly as a call
	 * to setString would send it.
	 */
	public void setUTF8String(int parameterIndex, String x) throws SQLException {
		m_stmt.setString(parameterIndex, x);
	}
	
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		m_stmt.setBytes(parameterIndex, x);
	}
	
	public void setDate(int parameterIndex, Date x) throws SQLException {
		m_stmt.setDate(parameterIndex, x);
	}
	
	public void setTime(int parameterIndex, Time x)	throws SQLException {
		m_stmt.setTime(parameterIndex, x);
	}
	
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		m_stmt.setTimestamp(parameterIndex, x);
	}
	
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		m_stmt.setAsciiStream(parameterIndex, x, length);
	}
	
	/**
	 * Always throws SQLException instead of forwarding to the driver.
	 */
	public void setUnicodeStream(int parameterIndex, InputStream x,	int length) throws SQLException {
	    throw new SQLException("Method Not Implemented");
	}
	
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		m_stmt.setBinaryStream(parameterIndex, x, length);
	}
	
	public void clearParameters() throws SQLException {
		m_stmt.clearParameters();
	}
	
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
		m_stmt.setObject(parameterIndex, x, targetSqlType, scale);
	}
	
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		m_stmt.setObject(parameterIndex, x, targetSqlType);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		m_stmt.setObject(parameterIndex, x);
	}
	
	/**
	 * Sets the commit flag even when the prepared SQL turns out to be a query, because execute()
	 * cannot tell which kind it is before running it.
	 */
	public boolean execute() throws SQLException {

        if (XSSLog.m_bSqlReqTrace) {
            XSSLog.log(XSSLog.SQL_REQ_TRACE, "JDBCPreparedStatement:70", m_dbcon.toString() + " " + Thread.currentThread().toString() + " - " + m_sql);
        }

        m_dbcon.setNeedToCommit(true);
		return m_stmt.execute();
	}

	public void addBatch() throws SQLException {
		m_stmt.addBatch();	
	}
	
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		m_stmt.setCharacterStream(parameterIndex, reader, length);
	}
	
	public void setRef(int i, Ref x) throws SQLException {
		m_stmt.setRef(i, x);
	}
	
	public void setBlob(int i, Blob x) throws SQLException {
		m_stmt.setBlob(i, x);
	}
	
	public void setClob(int i, Clob x) throws SQLException {
		m_stmt.setClob(i, x);
	}
	
	public void setArray(int i, Array x) throws SQLException {
		m_stmt.setArray(i, x);
	}
	
	public ResultSetMetaData getMetaData() throws SQLException {
	
		return m_stmt.getMetaData();
	
	}
	
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		m_stmt.setDate(parameterIndex, x, cal);
	}
	
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		m_stmt.setTime(parameterIndex, x, cal);
	}
	
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		m_stmt.setTimestamp(parameterIndex, x, cal);
	}
	
	public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
		m_stmt.setNull(paramIndex, sqlType, typeName);
	}

	/**
	 * This method and every method below it, down to getMoreResults(int), throw SQLException
	 * instead of forwarding to the driver.
	 */
	public void setURL(int parameterIndex, URL x) throws SQLException {
	    throw new SQLException("Not Implimented");
	}
	public int getResultSetHoldability() throws SQLException {
	    throw new SQLException("Not Implimented");
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException {
	    throw new SQLException("Not Implimented");
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
	    throw new SQLException("Not Implimented");
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
	    throw new SQLException("Not Implimented");
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
	    throw new SQLException("Not Implimented");
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
	    throw new SQLException("Not Implimented");
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
	    throw new SQLException("Not Implimented");
	}
	
	public ResultSet getGeneratedKeys() throws SQLException {
	    throw new SQLException("Not Implimented");
	}
	
	public boolean getMoreResults(int current) throws SQLException {
	    throw new SQLException("Not Implimented");
	}
	
	/** SQL of the PreparedStatements recorded as open (with the time they were recorded),
     * keyed by their open cursor key. Only maintained while connection pool tracing is on.
     */
    private static Hashtable m_openCursors = new Hashtable();
    
    /** Last time the trace was run. */
    private static long m_lastPrinted = System.currentTimeMillis();
    
    /** Printing in milliseconds */
    private static final long TRACE_PRINT_INTERVAL = 30 * 60 * 1000; 	// 30 Minutes
    
	 /**
     * Trace Tool. Records this statement as open and, at most once per print interval,
     * logs the SQL of all statements recorded as open. Active only while connection
     * pool tracing is on.
     */
	public void doOpenCursorsTrace() {
		// With pool tracing off, nothing is recorded and nothing is printed, so m_openCursors only
		// grows while the flag is on.
		if (XSSLog.m_bJdbcConnPoolTrace) {
		
            Timestamp l_now = ServletUtil.getGMT();
            // A new formatter is created on each call and never shared, because SimpleDateFormat
            // is not thread-safe.
            SimpleDateFormat l_format = new SimpleDateFormat("yyyy MM dd HH:mm:ss z");
			// put replaces any earlier entry under the same key, so a statement traced again keeps
			// one entry holding its latest SQL and time.
			m_openCursors.put(m_openCursorKey, m_sql + " (" + l_format.format(l_now) + ")");
							
     	    // Example: with m_lastPrinted at 0 and l_time at 1,800,001 ms, the difference exceeds
     	    // 1,800,000 ms (30 minutes), so the table is dumped; at exactly 1,800,000 it is not.
     	    long l_time = l_now.getTime();			  						
            
      	      if (l_time - m_lastPrinted > TRACE_PRINT_INTERVAL) {     	
      		    // The timer is reset before the dump is built, so the next dump waits a full
      		    // interval from now.
      		    m_lastPrinted = l_time;
                    
                StringBuffer l_sqlBuf = new StringBuffer("Displaying open cursor hashtable contents...");     
    		    // The entry put above is already included, so the dump lists this statement too.
    		    String[] l_sqls = getAllOpenCursorsSql();
    
    	        // j is simply i + 1, so the lines are numbered from 1.
    	        int j = 1;
    		    for (int i = 0; i < l_sqls.length; i++) {
    		      	l_sqlBuf.append("\n     " + j + " " + l_sqls[i]);                    
    			    j++;
    		    }
    
                XSSLog.log(XSSLog.JDBC_CONN_POOL_TRACE, "JDBCPreparedStatement:488", l_sqlBuf.toString());
      	      }
		}
	}
	
	/** Removes this statement from the list of open cursors after it's been closed */
	public void removeFromOpenCursors() {
		// Does nothing while pool tracing is off, so an entry recorded while tracing was on stays
		// in the table if tracing is turned off before the statement closes.
		if (XSSLog.m_bJdbcConnPoolTrace) {
			m_openCursors.remove(m_openCursorKey);
		}
	}
	
	/**
     * Trace Tool. Sorted SQL of all the statements recorded as open.
     */ 
	public String[] getAllOpenCursorsSql() {
	    // Hashtable.clone takes a shallow copy under the table's lock. Working on the copy keeps
	    // the array size and the elements enumerated in step, even if other threads put or remove
	    // entries during the loop.
	    Hashtable l_hashClone = (Hashtable)m_openCursors.clone();
	    String[] l_sqlStr = new String[l_hashClone.size()];
	    Enumeration l_elements = l_hashClone.elements();
	    
	    int i=0;	
	    while(l_elements.hasMoreElements()) {
	        l_sqlStr[i] = (String)l_elements.nextElement();
	        i++;
	    }

        // Entries are ordered by plain string comparison. Because each entry is the SQL text
        // followed by its time in parentheses, statements with the same SQL end up next to each
        // other. An empty table gives an empty array.
        Arrays.sort(l_sqlStr);
	    return l_sqlStr;
	}
		
    // JDBC 3.0 - 4.3 methods, forwarded to the wrapped statement

    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException { return m_stmt.getParameterMetaData(); }
    public void setRowId(int p_i, java.sql.RowId p_x) throws SQLException { m_stmt.setRowId(p_i, p_x); }
    public void setNString(int p_i, String p_x) throws SQLException { m_stmt.setNString(p_i, p_x); }
    public void setNCharacterStream(int p_i, java.io.Reader p_x, long p_len) throws SQLException { m_stmt.setNCharacterStream(p_i, p_x, p_len); }
    public void setNCharacterStream(int p_i, java.io.Reader p_x) throws SQLException { m_stmt.setNCharacterStream(p_i, p_x); }
    public void setNClob(int p_i, java.sql.NClob p_x) throws SQLException { m_stmt.setNClob(p_i, p_x); }
    public void setNClob(int p_i, java.io.Reader p_x, long p_len) throws SQLException { m_stmt.setNClob(p_i, p_x, p_len); }
    public void setNClob(int p_i, java.io.Reader p_x) throws SQLException { m_stmt.setNClob(p_i, p_x); }
    public void setClob(int p_i, java.io.Reader p_x, long p_len) throws SQLException { m_stmt.setClob(p_i, p_x, p_len); }
    public void setClob(int p_i, java.io.Reader p_x) throws SQLException { m_stmt.setClob(p_i, p_x); }
    public void setBlob(int p_i, java.io.InputStream p_x, long p_len) throws SQLException { m_stmt.setBlob(p_i, p_x, p_len); }
    public void setBlob(int p_i, java.io.InputStream p_x) throws SQLException { m_stmt.setBlob(p_i, p_x); }
    public void setSQLXML(int p_i, java.sql.SQLXML p_x) throws SQLException { m_stmt.setSQLXML(p_i, p_x); }
    public void setAsciiStream(int p_i, java.io.InputStream p_x, long p_len) throws SQLException { m_stmt.setAsciiStream(p_i, p_x, p_len); }
    public void setAsciiStream(int p_i, java.io.InputStream p_x) throws SQLException { m_stmt.setAsciiStream(p_i, p_x); }
    public void setBinaryStream(int p_i, java.io.InputStream p_x, long p_len) throws SQLException { m_stmt.setBinaryStream(p_i, p_x, p_len); }
    public void setBinaryStream(int p_i, java.io.InputStream p_x) throws SQLException { m_stmt.setBinaryStream(p_i, p_x); }
    public void setCharacterStream(int p_i, java.io.Reader p_x, long p_len) throws SQLException { m_stmt.setCharacterStream(p_i, p_x, p_len); }
    public void setCharacterStream(int p_i, java.io.Reader p_x) throws SQLException { m_stmt.setCharacterStream(p_i, p_x); }
    /**
     * With caching on, close() leaves the driver statement open, so this still returns false after
     * close() on this wrapper.
     */
    public boolean isClosed() throws SQLException { return m_stmt.isClosed(); }
    public void setPoolable(boolean p_poolable) throws SQLException { m_stmt.setPoolable(p_poolable); }
    public boolean isPoolable() throws SQLException { return m_stmt.isPoolable(); }
    public void closeOnCompletion() throws SQLException { m_stmt.closeOnCompletion(); }
    public boolean isCloseOnCompletion() throws SQLException { return m_stmt.isCloseOnCompletion(); }
    /**
     * Returns this wrapper whenever it implements the requested interface, so
     * unwrap(PreparedStatement.class) gives the wrapper, not the driver statement; use
     * getPreparedStatement() to reach the driver statement.
     */
    public <T> T unwrap(Class<T> p_iface) throws SQLException { return p_iface.isInstance(this) ? p_iface.cast(this) : m_stmt.unwrap(p_iface); }
    public boolean isWrapperFor(Class<?> p_iface) throws SQLException { return p_iface.isInstance(this) || m_stmt.isWrapperFor(p_iface); }

    /**
     * Registers this class's header string with ClassVersionCache when the class is initialized.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/JDBCPreparedStatement.java,v 42.0 2003/12/05 01:58:15 devuser Exp $");
	
}
