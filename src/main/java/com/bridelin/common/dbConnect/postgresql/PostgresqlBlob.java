package com.bridelin.common.dbConnect.postgresql;

import com.bridelin.common.BinaryObjectStorage;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.fileSystem.ByteWritingException;
import com.bridelin.util.XSSLog;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import org.postgresql.fastpath.Fastpath;
import org.postgresql.fastpath.FastpathArg;

/**
 * A blob is stored as rows of XYF_BLOB_STORAGE that share BLOB_ID. Each row holds a DATA chunk
 * plus LAST_BYTE, the offset just past that chunk. A chunk covering offsets 100..199 has LAST_BYTE
 * 200. Writes go through the xyf_blob_write function over fastpath, and reads go through binary
 * cursors.
 */
public class PostgresqlBlob extends DBBinaryObjectStorage
{

	/*-------------------------------------------------------------------------------------*/

	private static Hashtable	m_fpFunctionOidHash		 = new Hashtable(10);
	/**
	 * These caches are keyed by pool ID. The function OID and int format are detected once per
	 * pool and reused by every later blob in that pool.
	 */
	private static Hashtable	m_formatTypeHash		 = new Hashtable(10);
	private Fastpath		m_fp;
	private Integer			m_fpFunctionOid;
	/**
	 * This is the next offset putBytes accepts. It starts at 0, so writes must begin at 0 and
	 * continue strictly in sequence.
	 */
	private	int			m_currentPosition;
	private	int			m_blobID;
	private	Integer			m_formatType;

	/**
	 * bytesToInt compares formats with ==, so m_formatType must only ever hold these exact
	 * instances.
	 */
	private static Integer		ASCII_FORMAT		 = new Integer(1);
	private static Integer		LITTLE_ENDIAN_FORMAT = new Integer(2);
	private static Integer		BIG_ENDIAN_FORMAT	 = new Integer(3);

	/*-------------------------------------------------------------------------------------*/

	public PostgresqlBlob(PostgresqlConnection p_dbcon, int p_blobID) throws InternalException
	{
		m_blobID	 = p_blobID;
		m_dbcon = p_dbcon;

		String l_poolID		 = p_dbcon.getPoolID();

		m_fpFunctionOid = (Integer)m_fpFunctionOidHash.get(l_poolID);
		m_formatType	 = (Integer)m_formatTypeHash.get(l_poolID);

		// If either cached value is missing, both are looked up again.
		if (m_fpFunctionOid == null || m_formatType == null)
		{
			ResultSet l_rset = null;
			PreparedStatement l_stmt = null;

			m_fp = p_dbcon.getFastpathAPI();

			try
			{
				try
				{
					// The OID is needed because Fastpath.addFunction registers the function by
					// OID.
					l_stmt = p_dbcon.prepareStatement("SELECT PRONAME, OID FROM PG_PROC WHERE PRONAME = 'xyf_blob_write'");
					l_rset = l_stmt.executeQuery();
		
					if (l_rset == null)
					{
							throw new InternalException("PostgresqlBlob:10 - missing function XYF_BLOB_WRITE");
					}
		
					l_rset.next();
					m_fpFunctionOid = new Integer(l_rset.getInt(2));
					l_rset.close();
					l_rset	= null;
					l_stmt.close();
					l_stmt	= null;
		
					// Determine the format of the int data in the Blob
					// ------------------------------------------------
					//
					// Detecting the format of the data in the blob is a bit of a hack, we want to know if we are reading or writing strings of
					// the form '1' or raw bytes. To decide we run "SELECT 1::INT" and look at what we get back. If we get back an ASCII '1'
					// the data is ASCII, otherwise it is raw bytes and the value tells us the byte order.

					l_stmt	= p_dbcon.prepareStatement("DECLARE XYF_ENDIAN_TEST BINARY CURSOR FOR SELECT 1::INT");
					l_stmt.execute();
					l_stmt.close();
					l_stmt	= null;

					l_stmt	= p_dbcon.prepareStatement("FETCH FROM XYF_ENDIAN_TEST");
					l_rset	= l_stmt.executeQuery();
					l_rset.next();
					byte[] l_bytes = l_rset.getBytes(1);
					l_rset.close();
					l_rset	= null;
					l_stmt.close();
					l_stmt	= null;

					l_stmt	= p_dbcon.prepareStatement("CLOSE XYF_ENDIAN_TEST");
					l_stmt.execute();
					l_stmt.close();
					l_stmt	= null;

					// The test value is 1. A single byte '1' means text format. Otherwise the
					// bytes are read as little-endian: {1,0,0,0} gives 1, so the format is
					// little-endian, while {0,0,0,1} gives 16777216, so the format is big-endian.
					if (l_bytes.length == 1 && l_bytes[0] == 49)
					{
						m_formatType = ASCII_FORMAT;
					}
					else
					{
						int l_testValue = bytesToIntLE(l_bytes);

						if (l_testValue == 1)
						{
							m_formatType = LITTLE_ENDIAN_FORMAT;
						}
						else
						{
							m_formatType = BIG_ENDIAN_FORMAT;
						}
					}

					// And save them for future connections in this pool
					//
					m_fpFunctionOidHash.put(l_poolID, m_fpFunctionOid);
					// Both values are stored only after both were detected, so later constructors
					// for this pool skip the queries entirely.
					m_formatTypeHash.put(l_poolID, m_formatType);

					if (XSSLog.m_bFileSysEntryTrace)
					{
						XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE,"PostgresqlBlob:105", "Detected database format type =" + m_formatType);
					}
				}
				finally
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
			}
			catch(SQLException l_se)
			{
				throw new InternalException("PostgresqlBlob:20", l_se);
			}
		}

		// The Fastpath object is fetched and the function registered on every construction,
		// because the cached path never enters the block above.
		m_fp = p_dbcon.getFastpathAPI();
		m_fp.addFunction("XYF_BLOB_WRITE", m_fpFunctionOid);
	}

	/*-------------------------------------------------------------------------------------*/

	public long getBytes(long p_fileStartPosition, OutputStream p_out, long p_maxLength) throws ByteWritingException
	{
		// This copies up to p_maxLength bytes, starting at p_fileStartPosition, into p_out. It
		// returns the count copied, which is fewer when the blob ends first. On failure,
		// ByteWritingException carries the count already written.
		long l_currentPosition	 = p_fileStartPosition;
		int l_return		 = 0;

		PreparedStatement l_stmtDeclare  = null;
		PreparedStatement l_stmtFetch	 = null;
		PreparedStatement l_stmtClose	 = null;
		ResultSet l_rset		 = null;
		boolean l_cursorOpen	 = false;
		int l_dstRemaining;
		int l_length;
		byte[] l_bytes;
		int l_srcPosition;

		try
		{
			try
			{
				// This is not Standard SQL92, this is just dealing with Postgresql
				
				String l_cursorSQL = "DECLARE XYF_BLOB_SELECT1 BINARY CURSOR FOR " +
							"SELECT LAST_BYTE, DATA " +
							"FROM XYF_BLOB_STORAGE " +
							"WHERE BLOB_ID = ? AND " +
							"LAST_BYTE >= ? AND " +
							"LAST_BYTE < ? " +
							"ORDER BY BLOB_ID, LAST_BYTE";

				l_stmtDeclare		 = m_dbcon.prepareStatement(l_cursorSQL);

				// Each fetch pulls 10 rows per round trip.
				String l_fetchSQL = "FETCH FORWARD 10 FROM XYF_BLOB_SELECT1";
				l_stmtFetch = m_dbcon.prepareStatement(l_fetchSQL);

				l_stmtDeclare.setInt(1, m_blobID);
				l_stmtDeclare.setInt(2, (int)p_fileStartPosition);
				// The upper bound adds BLOCK_SIZE + 100 so that the row holding the last wanted
				// byte is included, even though its LAST_BYTE lies past the requested end. Offsets
				// are bound as int, so they must stay within int range.
				l_stmtDeclare.setInt(3, (int)(p_fileStartPosition + p_maxLength + BinaryObjectStorage.BLOCK_SIZE + 100));

				l_stmtDeclare.execute();

				l_srcPosition = 0; 
				l_cursorOpen = true;
				l_dstRemaining	 = (int)p_maxLength;

				while (true)
				{
					l_rset = l_stmtFetch.executeQuery();

					// Loop around on FETCH FORWARD len
					// --------------------------------

					int l_rows = 0;
					while (l_rset.next())
					{
						// Fetch LAST_BYTE - current position

						l_rows ++;

						byte[] l_binaryLastBytePos = l_rset.getBytes(1);
						int l_lastBytePos = 0;

						// Int layout depends on the detected database format type

						l_lastBytePos = bytesToInt(l_binaryLastBytePos);

						// Get the data byte array

						l_bytes = l_rset.getBytes(2);

						// If we have found the current position, then pull out any data not already copied

						l_srcPosition = (int)l_currentPosition - (l_lastBytePos - l_bytes.length);
						// Example: a row with LAST_BYTE 200 and 100 data bytes covers offsets
						// 100..199. At position 150 this gives a source offset of 50 and up to 50
						// bytes. A row whose LAST_BYTE equals the position yields length 0 and
						// writes nothing.
						l_length	 = l_lastBytePos - (int)l_currentPosition;		// Max length available for dst
				  
						if (l_length > l_dstRemaining) l_length = l_dstRemaining;		// Copy smaller of dst or src

						p_out.write(l_bytes, l_srcPosition, l_length);

						l_currentPosition	+= l_length;
						l_dstRemaining	 -= l_length;					// Max space left in dst
						l_return	 += l_length;					// Return value for length actually copied

						if (l_dstRemaining == 0)
						{
							break;
						}
					}

					// An empty fetch means the cursor is exhausted. CLOSE releases the cursor name
					// so it can be declared again on this connection.
					if (l_dstRemaining == 0 || l_rows == 0)
					{
						// Finished

						l_stmtClose = m_dbcon.prepareStatement("CLOSE XYF_BLOB_SELECT1");
						l_stmtClose.execute();
						l_cursorOpen = false;

						break;
					}

					l_rset.close();
					l_rset = null;
				}
			}
			finally
			{
				if (l_rset != null)
				{
					l_rset.close();
				}

				if (l_stmtDeclare != null)
				{
					l_stmtDeclare.close();
				}

				if (l_stmtFetch != null)
				{
					l_stmtFetch.close();
				}

				if (l_cursorOpen)
				{
					PreparedStatement l_stmtAbort = null;
					try
					{
						l_stmtAbort = m_dbcon.prepareStatement("CLOSE XYF_BLOB_SELECT1");
						l_stmtAbort.execute();
					}
					catch (SQLException l_ce)
					{
						// The cursor is released when the transaction ends
					}
					finally
					{
						if (l_stmtAbort != null)
						{
							l_stmtAbort.close();
						}
					}
				}

				if (l_stmtClose != null)
				{
					l_stmtClose.close();
				}
			}
		}
		catch(SQLException l_se)
		{
			throw new ByteWritingException(l_return, l_se);
		}
		catch (IOException l_ie)
		{
			throw new ByteWritingException(l_return, l_ie);
		}

		return(l_return);
	}

	/*-------------------------------------------------------------------------------------*/

	public long getSize() throws InternalException
	{
		try
		{
			PreparedStatement l_stmt = null;
			ResultSet l_rset = null;

			try
			{
				// LAST_BYTE is an exclusive end, so its maximum is the blob size. With no rows,
				// MAX yields NULL, which getLong reads as 0.
				l_stmt = m_dbcon.prepareStatement("SELECT MAX(LAST_BYTE) FROM XYF_BLOB_STORAGE WHERE BLOB_ID = ?");
				l_stmt.setInt(1, m_blobID);
				l_rset = l_stmt.executeQuery();

				if (l_rset.next())
				{
					return(l_rset.getLong(1));
				}
				else
				{
					return(0L);
				}
			}
			finally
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
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("PostgresqlBlob:45", l_sqe);
		}
	}

	/*-------------------------------------------------------------------------------------*/

	public int getBytes(long p_fileStartPosition, byte[] p_bytes, int p_arrayPosition, int p_maxLength) throws InternalException
	{
		long l_currentPosition	 = p_fileStartPosition;
		int l_return		 = 0;

		PreparedStatement l_stmtDeclare  = null;
		PreparedStatement l_stmtFetch	 = null;
		PreparedStatement l_stmtClose	 = null;
		ResultSet l_rset		 = null;
		int l_dstPosition;
		int l_dstRemaining;
		int l_length;
		byte[] l_bytes;
		int l_srcPosition;

		try
		{
			try
			{
				// This is not Standard SQL92, this is just dealing with Postgresql
				
				String l_cursorSQL = "DECLARE XYF_BLOB_SELECT2 BINARY CURSOR FOR " +
							"SELECT LAST_BYTE, DATA " +
							"FROM XYF_BLOB_STORAGE " +
							"WHERE BLOB_ID = ? AND " +
							"LAST_BYTE > ? AND " +
							"LAST_BYTE < ? " +
							"ORDER BY BLOB_ID, LAST_BYTE";

				l_stmtDeclare		 = m_dbcon.prepareStatement(l_cursorSQL);

				String l_fetchSQL = "FETCH FORWARD 10 FROM XYF_BLOB_SELECT2";
				l_stmtFetch = m_dbcon.prepareStatement(l_fetchSQL);

				l_stmtDeclare.setInt(1, m_blobID);
				// note that because we are saving the bytes such that LAST_BYTE is one more than the position for the byte we are
				// actually interested in, the condition for that last byte of the blob ends up with LAST_BYTE > current_length and
				// so we do not want to fetch the first byte
				l_stmtDeclare.setInt(2, (int)p_fileStartPosition);
				// The upper bound follows the same rule as the OutputStream variant. Here the
				// lower bound is strict, so a row ending exactly at the start is skipped.
				l_stmtDeclare.setInt(3, (int)(p_fileStartPosition + p_maxLength + BinaryObjectStorage.BLOCK_SIZE + 100));

				l_stmtDeclare.execute();

				l_dstPosition	 = p_arrayPosition;
				l_dstRemaining	 = p_maxLength;

				while (true)
				{
					l_rset = l_stmtFetch.executeQuery();

					// Loop around on FETCH FORWARD len
					// --------------------------------

					int l_rows = 0;
					while (l_rset.next())
					{
						// Fetch LAST_BYTE - current position

						l_rows ++;

						byte[] l_binaryLastByte = l_rset.getBytes(1);
						int l_lastByte = 0;

						l_lastByte = bytesToInt(l_binaryLastByte);

						// Get the data byte array

						l_bytes = l_rset.getBytes(2);

						// If we have found the current position, then pull out any data not already copied

						l_srcPosition = (int)l_currentPosition - (l_lastByte - l_bytes.length);
						l_length	 = l_lastByte - (int)l_currentPosition;		// Max length available for dst
				  
						if (l_length > l_dstRemaining) l_length = l_dstRemaining;		// Copy smaller of dst or src

						// p_bytes must have room for p_maxLength bytes from p_arrayPosition.
						// Otherwise arraycopy throws.
						System.arraycopy(l_bytes, l_srcPosition, p_bytes, l_dstPosition, l_length);

						l_currentPosition	+= l_length;
						l_dstPosition	+= l_length;
						l_dstRemaining	 -= l_length;					// Max space left in dst
						l_return	 += l_length;					// Return value for length actually copied

						if (l_dstRemaining == 0)
						{
							break;
						}
					}

					if (l_dstRemaining == 0 || l_rows == 0)
					{
						// Finished

						l_stmtClose = m_dbcon.prepareStatement("CLOSE XYF_BLOB_SELECT2");
						l_stmtClose.execute();

						break;
					}

					l_rset.close();
					l_rset = null;
				}
			}
			finally
			{
				if (l_rset != null)
				{
					l_rset.close();
				}

				if (l_stmtDeclare != null)
				{
					l_stmtDeclare.close();
				}

				if (l_stmtFetch != null)
				{
					l_stmtFetch.close();
				}

				if (l_stmtClose != null)
				{
					l_stmtClose.close();
				}
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("PostgresqlBlob:30", l_se);
		}

		return(l_return);
	}

	/*-------------------------------------------------------------------------------------*/

	public void putBytes(long p_position, byte[] p_bytes) throws InternalException
	{
		// The commit flag is set before any write, so even a partly completed write leaves it set.
		m_dbcon.setNeedToCommit(true);
		Statement l_stmt = null;
		try
		{
			// This is not Standard SQL92, this is just dealing with Postgresql

			try
			{
				// If we are at the current position, then run as many fastpath commands as we need

				if (p_position == m_currentPosition)
				{
					int l_start	 = 0;
					int l_end		 = p_bytes.length;
					int l_count = 0;
					int l_length;

					// The 15 slots hold the blob id plus 7 position/data pairs, so WRITE_BLOCKS
					// must not exceed 7.
					FastpathArg[] args = new FastpathArg[15];	// blob id followed by a position/data pair per block

					args[0] = new FastpathArg(m_blobID);

					while (l_start < l_end)
					{
						l_count ++;

						// Example with BLOCK_SIZE 1000 and 2500 bytes at position 0: the pairs are
						// (1000, bytes 0-999), (2000, 1000-1999) and (2500, 2000-2499).
						if ((l_end - l_start) < BinaryObjectStorage.BLOCK_SIZE)
						{
							l_length = (l_end - l_start);
						}
						else
						{
							l_length = BinaryObjectStorage.BLOCK_SIZE;
						}

						args[(l_count * 2) - 1] = new FastpathArg(m_currentPosition + l_start + l_length);
						args[(l_count * 2)]		= new FastpathArg(p_bytes, l_start, l_length);

						// The full batch is sent. The next batch overwrites the pair slots, and
						// args[0] stays as the blob id.
						if (l_count == BinaryObjectStorage.WRITE_BLOCKS)
						{
							m_fp.fastpath("XYF_BLOB_WRITE", true, args);
							l_count = 0;
						}

						l_start += l_length;
					}

					if (l_count > 0)
					{
						// Fill unused blocks with "std" values

						for (int i = l_count + 1; i <= BinaryObjectStorage.WRITE_BLOCKS; i++)
						{
							// Unused pairs get position -1 and empty data, so the function always
							// receives a full argument list and no leftovers from an earlier batch
							// are resent.
							args[(i * 2) - 1]	 = new FastpathArg(-1);
							args[(i * 2)]	 = new FastpathArg(p_bytes, 0, 0);
						}

						m_fp.fastpath("XYF_BLOB_WRITE", true, args);
					}

					// The position advances only after every fastpath call has succeeded. A
					// failure leaves it unchanged.
					m_currentPosition = (int)(p_position + p_bytes.length);
				}
				else
				{
					// Only appending at the current position is supported

					throw new InternalException("PostgresqlBlob:50 - not yet implemented");
				}
			}
			finally
			{
				if (l_stmt != null)
				{
					l_stmt.close();
				}
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("PostgresqlBlob:60", l_se);
		}
	}

	/*-------------------------------------------------------------------------------------*/

	private int bytesToInt(byte[] p_bytes)
	{
		// Value could be an ASCII string of the form '1', check for this case

		if (m_formatType == ASCII_FORMAT)
		{
			// Integer.parseInt throws NumberFormatException if the bytes are not a decimal number.
			return(Integer.parseInt(new String(p_bytes)));
		}

		// Place byte array into a integer value

		if (m_formatType == LITTLE_ENDIAN_FORMAT)
		{
			return(bytesToIntLE(p_bytes));
		}

		return(bytesToIntBE(p_bytes));	
	}

	/*-------------------------------------------------------------------------------------*/

	private int bytesToIntLE(byte[] p_bytes)
	{
		int l_return = 0;

		// The last byte is the most significant. {0x01,0x02} gives 513, whereas bytesToIntBE gives
		// 258. With more than 4 bytes, the high bytes are shifted out.
		for (int i=p_bytes.length-1; i>=0 ;i--)
		{
			l_return = l_return << 8;
			l_return = l_return | (((int)p_bytes[i])&0xFF);
		}

		return(l_return);
	}

	/*-------------------------------------------------------------------------------------*/

	private int bytesToIntBE(byte[] p_bytes)
	{
		int l_return = 0;

		int l_length = p_bytes.length;
		for (int i=0; i<l_length ;i++)
		{
			l_return = l_return << 8;
			l_return = l_return | (((int)p_bytes[i])&0xFF);
		}

		return(l_return);
	}

	/*-------------------------------------------------------------------------------------*/

	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/postgresql/PostgresqlBlob.java,v 42.5 2004/11/17 19:49:28 pkent Exp $");
}
