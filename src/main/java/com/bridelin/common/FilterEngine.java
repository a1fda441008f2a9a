/*
 * Puts an optional StorageFilter between callers and a BinaryObjectStorage. With no filter every
 * call goes straight to the storage; otherwise writes pass through the filter's output stream over
 * a StorageOutputStream, and reads decode through the filter's input stream over a
 * StorageInputStream. Decoded bytes are served from a 32 KB window held in m_buffer, m_bufferIndex
 * and m_bufferSize, so positioned reads become forward refills, and a request before the window
 * restarts decoding from offset 0. Callers open for read or write, then get or put, then close in
 * the matching way. The static copy routine moves a blob into one or two targets, copying raw
 * storage when filters match and decoding and re-encoding otherwise.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.StorageFilter;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FilterEngine
{

	public FilterEngine(BinaryObjectStorage p_binaryObjectStorage, StorageFilter p_storageFilter)
	{
		m_binaryObjectStorage = p_binaryObjectStorage;
		m_storageFilter = p_storageFilter;
		// The filter choice is fixed here, and every public read, write, open and close branches
		// on this flag.
		m_useFilter = m_storageFilter != null;
	}

	/**
	 * Returns the number of bytes written to p_out; with a filter, p_start and p_length are
	 * offsets into the decoded data and must fit in an int.
	 */
	public long getBytes(long p_start, OutputStream p_out, long p_length) throws InternalException
	{
		if (m_useFilter)
		{
			return getFilteredBytes(p_start, p_out, p_length);
		}
		else
		{
			return m_binaryObjectStorage.getBytes(p_start, p_out, p_length);
		}
	}

	/**
	 * Copies up to p_length bytes found at p_start into p_bytes from p_arrayPosition and returns
	 * the count, where 0 means nothing is left at that offset.
	 */
	public int getBytes(long p_start, byte[] p_bytes, int p_arrayPosition, int p_length) throws InternalException
	{
		if (m_useFilter)
		{
			return getFilteredBytes(p_start, p_bytes, p_arrayPosition, p_length);
		}
		else
		{
			return m_binaryObjectStorage.getBytes(p_start, p_bytes, p_arrayPosition, p_length);
		}
	}

	/**
	 * With a filter, p_position is ignored, so calls must supply the data in order.
	 */
	public void putBytes(long p_position, byte[] p_bytes) throws InternalException
	{
		if (m_useFilter)
		{
			putFilteredBytes(p_position, p_bytes);
		}
		else
		{
			m_binaryObjectStorage.putBytes(p_position, p_bytes);
		}
	}

	public void openForRead(int p_blobID) throws InternalException
	{
		if (m_useFilter)
		{
			// The window array is allocated only on the filtered path, the only one that reads
			// through it; its index and size are zeroed by closeAfterRead, so any earlier read
			// session must be closed before this one.
			m_buffer = new byte[MAX_BUFFER_SIZE];
			try
			{
				m_filteredIn = m_storageFilter.getFilterInputStream(new StorageInputStream(m_binaryObjectStorage));
			}
			catch (PlugInException l_pie)
			{
				throw new InternalException("FilterEngine:85 - Error Getting FilteredInputStream For Read.", l_pie);
			}
		}
		// The storage is opened after the filter stream is built, so a filter failure leaves the
		// storage unopened.
		m_binaryObjectStorage.openBinaryObjectForRead(p_blobID);
	}

	public void openForWrite(int p_blobID) throws InternalException
	{
		if (m_useFilter)
		{
			try
			{
				m_filteredOut = m_storageFilter.getFilterOutputStream(new StorageOutputStream(m_binaryObjectStorage));
			}
			catch (PlugInException l_pie)
			{
				throw new InternalException("FilterEngine:95 - Error Getting FilteredOutputStream For Write.", l_pie);
			}
		}
		m_binaryObjectStorage.openBinaryObjectForWrite(p_blobID);
	}

	public void closeAfterRead() throws InternalException
	{
		try
		{
			if (m_useFilter)
			{
				// The stream may already be null, because readIntoBuffer closes and clears it at
				// end of data.
				if (m_filteredIn != null)
					m_filteredIn.close();
				m_filteredIn = null;
				m_oldBuffer = null;
				m_buffer = null;
				m_oldBufferSize = 0;
				m_bufferSize = 0;
				m_oldBufferIndex = 0;
				m_bufferIndex = 0;
			}
		}
		catch (IOException l_ioe)
		{
			throw new InternalException("FilterEngine:105-Error Closing FilterInputStream.", l_ioe);
		}
		finally
		{
			// Runs even when closing the filter stream fails, so the storage is released in every
			// case.
			m_binaryObjectStorage.closeBinaryObjectAfterRead();
		}
	}

	public void closeAfterWrite() throws InternalException
	{
		try
		{
			if (m_useFilter)
			{
				// Flushing and closing first lets the filter emit any trailing encoded bytes
				// before the storage is closed underneath it.
				m_filteredOut.flush();
				m_filteredOut.close();
				m_filteredOut = null;
			}
		}
		catch (IOException l_ioe)
		{
			throw new InternalException("FilterEngine:111-Error Closing FilterOutputStream.", l_ioe);
		}
		finally
		{
			m_binaryObjectStorage.closeBinaryObjectAfterWrite();
		}
	}

	public BinaryObjectStorage getBinaryObjectStorage()
	{
		return m_binaryObjectStorage;
	}

	public StorageFilter getStorageFilter()
	{
		return m_storageFilter;
	}

	public boolean isExternalStorage()
	{
		// True only for FileSystemBinaryObjectStorage; any other storage type counts as internal.
		return (m_binaryObjectStorage instanceof FileSystemBinaryObjectStorage);
	}

	/**
	* Gives the ability to copy a blob to two different locations at once.<br>
	* If p_new2 is null then it will be ignored.
	*/
	public static void copyContentTo2(FilterEngine 	p_new, int p_newBlobID, 
					  		FilterEngine 	p_new2, int p_new2BlobID, 
					  		FilterEngine 	p_old, int p_oldBlobID)
					  throws InternalException
	{
		StorageFilter l_new1Filter = p_new.getStorageFilter();
		StorageFilter l_new2Filter = (p_new2 == null ? null : p_new2.getStorageFilter());
		StorageFilter l_oldFilter = p_old.getStorageFilter();
		
		//No filters
		if ((l_new1Filter == null && l_new2Filter == null && l_oldFilter == null)
			||
		//All have the same filters
			(l_new1Filter != null 
			  && (p_new2 == null ? true : l_new2Filter != null) 
			  && l_oldFilter != null
			  && l_new1Filter.equals(l_oldFilter)
			  && (p_new2 == null ? true : l_new2Filter.equals(l_oldFilter)))
			)
		{
			// Reached when no engine has a filter, or when every present engine's filter equals
			// the source's, so the stored bytes are already in target form and are copied without
			// decoding; with p_new2 null only p_new and p_old are compared.
			BinaryObjectStorage.copyBinaryObjectStorage(p_new.getBinaryObjectStorage(), p_newBlobID,
		  		p_new2 == null ? null : p_new2.getBinaryObjectStorage(), p_new2BlobID,
		  		p_old.getBinaryObjectStorage(), p_oldBlobID);
		}
		else //filters are different so we're going to write it the slow way.
		{
			long l_position = 0;
			// The chunk size is the smallest preferred array size among the engines in use, so no
			// engine receives more per call than it prefers.
			int l_bufferLength = p_new.getBinaryObjectStorage().getPreferredByteArraySize();
			
			if (p_new2 != null && p_new2.getBinaryObjectStorage().getPreferredByteArraySize() < l_bufferLength)
				l_bufferLength = p_new2.getBinaryObjectStorage().getPreferredByteArraySize();
			
			if (p_old.getBinaryObjectStorage().getPreferredByteArraySize() < l_bufferLength)
				l_bufferLength = p_old.getBinaryObjectStorage().getPreferredByteArraySize();

			byte[] l_toBuf = new byte[l_bufferLength];
			int l_readSize = 1; //Give me something other than 0 to start.
			
			// p_new is opened before the try, so if this open throws nothing else is open; once
			// inside, the finally always closes it.
			p_new.openForWrite(p_newBlobID);
			boolean l_new2Opened = false;
			boolean l_oldOpened = false;
			try
			{
				if (p_new2 != null)
				{
					p_new2.openForWrite(p_new2BlobID);
					l_new2Opened = true;
				}
				p_old.openForRead(p_oldBlobID);
				l_oldOpened = true;
				// The loop stops at the first read that returns 0; for a filtered source that is
				// when read finds no bytes at the requested offset.
				while (l_readSize > 0)
				{
					l_readSize = p_old.getBytes(l_position, l_toBuf, 0, l_bufferLength);
					if (l_readSize > 0)
					{
						// putBytes writes whole arrays, so a short final chunk is copied to an
						// exact-length array; for example 100 bytes read into a 4096-byte buffer
						// are written as a 100-byte array.
						if (l_readSize < l_toBuf.length)
						{
							byte[] l_buf = new byte[l_readSize];
							System.arraycopy(l_toBuf, 0, l_buf, 0, l_readSize);
							p_new.putBytes(l_position, l_buf);
							if (p_new2 != null) p_new2.putBytes(l_position, l_buf);
						}
						else
						{
							p_new.putBytes(l_position, l_toBuf);
							if (p_new2 != null) p_new2.putBytes(l_position, l_toBuf);
						}
						// Both targets receive the same position, which only the unfiltered path
						// uses.
						l_position += l_readSize;
					}
				}
			}
			finally
			{
				// Each opened stream is closed here whether or not the copy finished.
				try
				{
					if (l_oldOpened) p_old.closeAfterRead();
				}
				finally
				{
					try
					{
						p_new.closeAfterWrite();
					}
					finally
					{
						if (l_new2Opened) p_new2.closeAfterWrite();
					}
				}
			}
		}
	}
	// PRIVATE METHODS
	// /////////////////////////////////////////////////////////

	private void putFilteredBytes(long p_position, byte[] p_bytes) throws InternalException
	{
		try
		{
			//The filtered stream is written sequentially; p_position is not used.
			m_filteredOut.write(p_bytes);
			// Flushing after each write leaves no part of the chunk held in the output stream.
			m_filteredOut.flush();
		}
		catch (IOException l_ioe)
		{
			throw new InternalException("FilterEngine-98: Error Filtering data when writing to storage.", l_ioe);
		}
	}

	private long getFilteredBytes(long p_start, OutputStream p_out, long p_length) throws InternalException
	{
		// A null from read means the offset lies past the end of the decoded data, and it is
		// reported as 0 bytes.
		byte[] l_bytes = read((int) p_start, (int) p_length);
		if (l_bytes == null || l_bytes.length == 0)
		{
			return 0;
		}
		try
		{
			p_out.write(l_bytes);
		}
		catch (IOException l_ioe)
		{
			throw new InternalException("FilterEngine.getBytes:50", l_ioe);
		}

		return l_bytes.length;
	}

	private int getFilteredBytes(long p_start, byte[] p_bytes, int p_arrayPosition, int p_length) throws InternalException
	{
		byte[] l_bytes = read((int) p_start, p_length);
		if (l_bytes == null || l_bytes.length == 0)
		{
			return 0;
		}

		// The decoded slice is at most p_length bytes, and the caller's array must have room for
		// it past p_arrayPosition or the call fails.
		if (p_bytes.length < p_arrayPosition + l_bytes.length)
		{
			throw new InternalException("FilterEngine.getBytes:55");
		}

		System.arraycopy(l_bytes, 0, p_bytes, p_arrayPosition, l_bytes.length);

		return l_bytes.length;
	}

	/**
	 * Returns up to p_length decoded bytes starting at decoded offset p_start, or null when that
	 * offset is past the end of data. Example with the 32768-byte window and 40000 decoded bytes:
	 * read(0,10000) fills [0,32768) and slices it; read(30000,10000) takes 2768 bytes from this
	 * window, then recurses at 32768 for 7232, which refills [32768,40000), reaches end of stream
	 * and returns the rest.
	 */
	private byte[] read(int p_start, int p_length) throws InternalException
	{
		boolean l_done = false;
		int l_bufferEndReletiveToFile = m_bufferIndex + m_bufferSize;
		// A refill happens only when p_start is at or past the window end, and each refill moves
		// the window forward by its current size.
		if (p_start >= l_bufferEndReletiveToFile)
		{
			try
			{
				// l_done means the stream ended during this refill, so the current window is the
				// last one.
				l_done = (readIntoBuffer() == -1);
			}
			catch (IOException l_ioe)
			{
				throw new InternalException("FilterEngine:235-Error reading into buffer.", l_ioe);
			}
		}
		l_bufferEndReletiveToFile = m_bufferIndex + m_bufferSize;

		byte[] l_return = null;

		//end reletive to file.
		int l_end = p_start + p_length;
		if (p_start >= m_bufferIndex && p_start < l_bufferEndReletiveToFile)
		{
			// The end test is strict, so a request ending exactly at the window end takes the else
			// branch and, when not done, reads ahead the next chunk for a zero-length tail.
			if (l_end < l_bufferEndReletiveToFile)
			{
				l_return = getBytesFromBuffer(m_buffer, m_bufferIndex, p_start, p_length);
			}
			else //start inside the buffer, but the end is outside
			{
				if (l_done)
				{
					int l_lengthToGet = l_bufferEndReletiveToFile - p_start;
					l_return = getBytesFromBuffer(m_buffer, m_bufferIndex, p_start, l_lengthToGet);
				}
				else
				{
					//So we know we're trying to get more then we have.
					//So lets pre-adjust for the next read.
					//We have to use two reads because we don't know how much is left in our streams.
					int l_lengthToGet = l_bufferEndReletiveToFile - p_start;
					int l_nextStart = m_bufferIndex + m_bufferSize; //thats were the next one is going to start
					int l_nextLength = p_length - l_lengthToGet;
					l_return = concatByteArrays(
						getBytesFromBuffer(m_buffer, m_bufferIndex, p_start, l_lengthToGet),
						read(l_nextStart, l_nextLength)
					);
				}
			}
		}
		else if (p_start < m_bufferIndex)
		{
			// Offsets before the window cannot be reached on a forward-only stream, so decoding
			// restarts from offset 0 and the request is retried.
			resetInput();
			l_return = read(p_start, p_length);
		}
		else
		{
			// When not done, the recursive call refills again, skipping whole windows until one
			// contains p_start; when done, null is returned.
			if (!l_done) 	//Past the current buffer; keep reading.
				l_return = read(p_start, p_length);
		}

		return l_return;
	}

	/**
	 * Fills m_buffer from the filter stream until it holds MAX_BUFFER_SIZE bytes or the stream
	 * ends. Returns -1 if the stream ended during this fill, even when some bytes arrived, and the
	 * buffer size otherwise; with no stream left the window is empty at the new index.
	 */
	private int readIntoBuffer() throws IOException
	{
		m_oldBuffer = m_buffer;
		m_oldBufferIndex = m_bufferIndex;
		m_oldBufferSize = m_bufferSize;

		// The new window starts where the previous one ended, which keeps m_bufferIndex equal to
		// the decoded offset of m_buffer[0].
		m_bufferIndex += m_bufferSize;
		int l_read = (m_filteredIn == null ? -1 : 0);
		for (m_bufferSize = 0; (m_bufferSize < MAX_BUFFER_SIZE) && l_read > -1;)
		{
			l_read = m_filteredIn.read(m_buffer, m_bufferSize, MAX_BUFFER_SIZE - m_bufferSize);
			if (l_read != -1)
			{
				m_bufferSize += l_read;
			}
			else
			{
				// The exhausted stream is closed and cleared here, so later refills return -1 at
				// once and closeAfterRead skips it.
				m_filteredIn.close();
				m_filteredIn = null;
			}
		}
		return (l_read == -1 ? -1 : m_bufferSize);
	}

	/**
	 * Converts decoded offsets to array indices; for example with the window at 32768, start 33000
	 * and length 100 copy m_buffer[232..332).
	 */
	private byte[] getBytesFromBuffer(byte[] p_buffer, int p_bufferIndex, int p_start, int p_length)
	{
		int l_bufferStart, l_bufferEnd;
		l_bufferStart = p_start - p_bufferIndex;
		l_bufferEnd = p_start + p_length - p_bufferIndex;
		return getByteArraySegment(p_buffer, l_bufferStart, l_bufferEnd);
	}

	private byte[] getByteArraySegment(byte[] p_inBytes, int p_start, int p_end)
	{
		byte[] l_outBytes = new byte[p_end - p_start];
		System.arraycopy(p_inBytes, p_start, l_outBytes, 0, l_outBytes.length);
		return l_outBytes;
	}

	private byte[] concatByteArrays(byte[] p_first, byte[] p_second)
	{
		// Null and empty arrays both count as empty, a lone non-empty side is returned as it is
		// rather than copied, and two empties give null.
		boolean l_firstEmpty = (p_first == null || p_first.length == 0);
		boolean l_secondEmpty = (p_second == null || p_second.length == 0);
		if (l_firstEmpty)
		{
			if (l_secondEmpty)
				return null;
			else
				return p_second;
		}

		if (l_secondEmpty)
		{
			return p_first;
		}

		byte[] l_combined = new byte[p_first.length + p_second.length];

		System.arraycopy(p_first, 0, l_combined, 0, p_first.length);
		System.arraycopy(p_second, 0, l_combined, p_first.length, p_second.length);

		return l_combined;
	}

	private void resetInput() throws InternalException
	{
		try
		{
			if (m_filteredIn != null)
				m_filteredIn.close();
			try
			{
				m_filteredIn = m_storageFilter.getFilterInputStream(new StorageInputStream(m_binaryObjectStorage));
			}
			catch (PlugInException l_pie)
			{
				throw new InternalException("FilterEngine:355 - Error Getting FilteredInputStream For Read.", l_pie);
			}
			// The window restarts empty at offset 0, so the next read refills from the start of
			// the decoded data.
			m_bufferIndex = 0;
			m_bufferSize = 0;
		}
		catch (IOException l_ioe)
		{
			throw new InternalException("FilterEngine:386-Error reseting InputStream.", l_ioe);
		}
	}

	/**
	 * Writes the window to standard output for diagnostics; any exception, including one from a
	 * null buffer, is swallowed.
	 */
	private void printBuffer(String p_message)
	{
		try
		{
			System.out.println("DEV - " + p_message);
			System.out.println("Size: " + m_buffer.length);
			System.out.println(StringUtil.byteArrayToString(m_buffer));
		}
		catch (Exception l_e)
		{}
	}

	// VARIABLES
	private BinaryObjectStorage m_binaryObjectStorage;
	private StorageFilter m_storageFilter;
	/**
	 * Set by openForWrite and cleared by closeAfterWrite.
	 */
	private FilterOutputStream m_filteredOut;
	/**
	 * Set by openForRead or resetInput, and cleared at end of stream or on close.
	 */
	private FilterInputStream m_filteredIn;
	private boolean m_useFilter = true;
	private byte[] m_buffer = null;
	/**
	 * Decoded offset of m_buffer[0]; the window covers [m_bufferIndex, m_bufferIndex +
	 * m_bufferSize).
	 */
	private int m_bufferIndex = 0;
	private int m_bufferSize = 0;
	private byte[] m_oldBuffer = null;
	private int m_oldBufferIndex = 0;
	private int m_oldBufferSize = 0;

	
	// CONSTANTS
	private static final int MAX_BUFFER_SIZE = 32*1024;
	/**
	 * Registers the class header string with ClassVersionCache when the class is loaded.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/FilterEngine.java,v 42.7 2004/08/25 22:40:47 devuser1 Exp $");
}
