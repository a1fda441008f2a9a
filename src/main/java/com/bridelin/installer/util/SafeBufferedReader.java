package com.bridelin.installer.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * SafeBufferedReader handles reading from a BufferedReader safely, in
 * particular, it makes sure that at no time does it return <code>null</code>.
 * Null values returned from reader.readLine() are converted to empty strings.
 * 
 */
public class SafeBufferedReader {
	/**
	 * End of stream is the only event that sets m_closed below, so callers can use isClosed() to
	 * tell the end of input apart from an empty line.
	 */
	private BufferedReader m_in;

	public SafeBufferedReader(BufferedReader p_in) {
		m_in = p_in;
	}

	public SafeBufferedReader(InputStream l_is) {
		// InputStreamReader with no charset argument decodes with the platform default charset.
		m_in = new BufferedReader(new InputStreamReader(l_is));
	}

	/**
	 * Calls the corresponding readLine() method and converts any null results
	 * to an empty string.
	 * 
	 * @see java.io.BufferedReader#readLine()
	 */
	public String readLine() throws IOException {
		String l_line = m_in.readLine();
		if (l_line == null) {
			// Once set, this flag never resets, because every later readLine() also reaches end of
			// stream.
			m_closed = true;
		}
		return(l_line == null ? "" : l_line);
	}

	/**
	 * Returns true once readLine() has reached the end of the stream
	 */
	public boolean isClosed() {
		return(m_closed);
	}

	private boolean m_closed = false;

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/SafeBufferedReader.java,v 42.0 2003/12/05 01:58:23 jdoe Exp $");
}
