package com.bridelin.storageServer.admin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP client of one admin message: the body written to getOutputStream() is POSTed to the
 * remote admin servlet; getInputStream() and getStatus() give its answer.
 */
public class AdminClient
{
	/** Connect and read timeout; a late answer ends in an InterruptedIOException (timeout). */
	private static final int TIMEOUT_MILLIS = 30000;

	private HttpURLConnection m_connection;

	private boolean m_responseRead;

	public AdminClient(URL p_url) throws IOException
	{
		m_connection = (HttpURLConnection) p_url.openConnection();
		m_connection.setRequestMethod("POST");
		m_connection.setDoOutput(true);
		m_connection.setUseCaches(false);
		m_connection.setConnectTimeout(TIMEOUT_MILLIS);
		m_connection.setReadTimeout(TIMEOUT_MILLIS);
		m_connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
	}

	public OutputStream getOutputStream() throws IOException
	{
		return m_connection.getOutputStream();
	}

	/**
	 * The response body (the error body for a non-2xx status).
	 */
	public InputStream getInputStream() throws IOException
	{
		if (!m_responseRead) {
			m_connection.getOutputStream().close();
		}
		if (getStatus() >= 400) {
			InputStream l_error = m_connection.getErrorStream();
			return (l_error != null) ? l_error : new java.io.ByteArrayInputStream(new byte[0]);
		}
		return m_connection.getInputStream();
	}

	public int getStatus() throws IOException
	{
		int l_status = m_connection.getResponseCode();
		m_responseRead = true;
		return l_status;
	}

	public void close() throws IOException
	{
		m_connection.disconnect();
	}
}
