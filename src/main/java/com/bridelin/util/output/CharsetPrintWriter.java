/*
 * Wraps an output stream in a PrintWriter that encodes text with the configured default charset
 * through a buffered OutputStreamWriter. If that charset name is not supported, it falls back to
 * the platform default encoding. The shouldClose flag tells callers whether closing the writer is
 * appropriate.
 */
package com.bridelin.util.output;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class CharsetPrintWriter
	extends PrintWriter
{
	private boolean m_shouldClose;

	public CharsetPrintWriter(OutputStream p_out)
	{
		super(getCharsetWriter(p_out));
		// Only streams other than System.out and System.err report true, so closing this writer
		// never closes the process's console streams.
		m_shouldClose = (p_out!=System.out && p_out!=System.err);
	}

	public boolean shouldClose()
	{
		return m_shouldClose;
	}

	private static Writer getCharsetWriter(OutputStream p_out)
	{
		// The charset name is read from the parameter each time a writer is built.
		String l_encoding = ParameterMaster.DEFAULT_CHARSET.getValue();
		Writer l_out = null;
		try {
			//Chain a BufferedWriter to the OutputStreamWriter.
			l_out = new BufferedWriter(new OutputStreamWriter(p_out, l_encoding));
		} catch (UnsupportedEncodingException l_uee) {
			//We can't get a translation table created for the specified
			//encoding, so create a default OutputStreamWriter instead.
			l_out = new BufferedWriter(new OutputStreamWriter(p_out));
		}
		return l_out;
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/output/CharsetPrintWriter.java,v 42.0 2003/12/05 01:58:37 jdoe Exp $");
}
