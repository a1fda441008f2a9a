package com.bridelin.util;

import com.bridelin.fileSystem.File;
import com.bridelin.storageServer.admin.ServerGroupImpl;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes a response body that is built in a buffer: chunk by chunk when chunked transfer is
 * allowed, else all at once with a Content-Length. The static part decides on chunking and gzip
 * from the request and the server group parameters (ENABLE_CHUNK_ENCODING, ENABLE_GZIP_ENCODING,
 * FILE_TYPES_WE_GZIP, MIN/MAX_SIZE_FILE_TO_GZIP, DOES_SERVER_AUTO_CHUNK), read again by reload().
 */
public class EncodingUtil
{
    private static volatile Settings s_settings = null;

    /**
     * @param p_res the response the body goes to
     * @param p_chunked whether the body may be sent in chunks (see isChunkedAllowed)
     */
    public EncodingUtil(HttpServletResponse p_res, boolean p_chunked) throws IOException
    {
        m_res = p_res;
        m_chunked = p_chunked;
        m_out = p_res.getOutputStream();
    }

    /**
     * Hands on the bytes of the buffer and empties it. Without chunking they are kept until
     * finish, which sends the whole body with its length.
     */
    public void flush(ByteArrayOutputStream p_bytes) throws IOException
    {
        if (m_chunked)
        {
            p_bytes.writeTo(m_out);
            if (!settings().m_serverAutoChunks)
            {
                // each flush goes out as a chunk of its own
                m_out.flush();
            }
        }
        else
        {
            if (m_pending == null)
                m_pending = new ByteArrayOutputStream(Math.max(p_bytes.size(), 1024));
            p_bytes.writeTo(m_pending);
        }
        p_bytes.reset();
    }

    /**
     * Sends the rest of the body and completes the response.
     */
    public void finish(ByteArrayOutputStream p_bytes) throws IOException
    {
        if (m_chunked)
        {
            flush(p_bytes);
        }
        else
        {
            int l_length = (m_pending == null ? 0 : m_pending.size()) + p_bytes.size();
            m_res.setContentLength(l_length);
            if (m_pending != null)
                m_pending.writeTo(m_out);
            p_bytes.writeTo(m_out);
            p_bytes.reset();
            m_pending = null;
        }
        m_out.flush();
    }

    /**
     * True if chunk encoding is enabled and the client speaks HTTP/1.1 or later.
     */
    public static boolean isChunkedAllowed(HttpServletRequest p_req)
    {
        String l_protocol = p_req.getProtocol();
        return settings().m_chunkEnabled && l_protocol != null && !l_protocol.equals("HTTP/1.0") && !l_protocol.equals("HTTP/0.9");
    }

    /**
     * True if gzip encoding is enabled and the client accepts gzip.
     */
    public static boolean isGzipRequested(HttpServletRequest p_req)
    {
        if (!settings().m_gzipEnabled)
            return false;
        String l_accept = p_req.getHeader("Accept-Encoding");
        if (l_accept == null)
            return false;
        String[] l_codings = l_accept.toLowerCase().split(",");
        for (int i = 0; i < l_codings.length; i++)
        {
            String l_coding = l_codings[i].trim();
            int l_semi = l_coding.indexOf(';');
            String l_name = (l_semi >= 0 ? l_coding.substring(0, l_semi) : l_coding).trim();
            if ((l_name.equals("gzip") || l_name.equals("x-gzip")) && !l_coding.replace(" ", "").endsWith("q=0"))
                return true;
        }
        return false;
    }

    /**
     * True if the file is to be sent gzipped: the client accepts gzip, the size lies within the
     * limits and the file's content type is one of FILE_TYPES_WE_GZIP.
     */
    public static boolean doWeGzipThisFile(HttpServletRequest p_req, File p_file, long p_size)
    {
        if (!isGzipRequested(p_req))
            return false;
        Settings l_settings = settings();
        if (p_size < l_settings.m_minGzipSize || p_size > l_settings.m_maxGzipSize)
            return false;
        String l_type;
        try
        {
            l_type = p_file.getFileContentType();
        }
        catch (Exception l_e)
        {
            return false;
        }
        if (l_type == null)
            return false;
        int l_semi = l_type.indexOf(';');
        l_type = (l_semi >= 0 ? l_type.substring(0, l_semi) : l_type).trim();
        for (int i = 0; i < l_settings.m_gzipTypes.length; i++)
        {
            if (l_settings.m_gzipTypes[i].trim().equalsIgnoreCase(l_type))
                return true;
        }
        return false;
    }

    /**
     * Reads the parameters again.
     */
    public static void reload()
    {
        s_settings = null;
    }

    private static Settings settings()
    {
        Settings l_settings = s_settings;
        if (l_settings == null)
        {
            l_settings = new Settings();
            try
            {
                ServerGroupImpl l_sg = (ServerGroupImpl) ServerGroup.getCurrentServerGroup();
                l_settings.m_chunkEnabled = l_sg.ENABLE_CHUNK_ENCODING.getBooleanValue();
                l_settings.m_gzipEnabled = l_sg.ENABLE_GZIP_ENCODING.getBooleanValue();
                String[] l_types = l_sg.FILE_TYPES_WE_GZIP.getArrayValue();
                l_settings.m_gzipTypes = l_types == null ? new String[0] : l_types;
                l_settings.m_maxGzipSize = l_sg.MAX_SIZE_FILE_TO_GZIP.getIntValue();
                l_settings.m_minGzipSize = l_sg.MIN_SIZE_FILE_TO_GZIP.getIntValue();
                l_settings.m_serverAutoChunks = Parameters.doesServletAutoChunk();
            }
            catch (RuntimeException l_e)
            {
                XSSLog.logException(XSSLog.ERROR, "EncodingUtil:10", "Cannot read the encoding parameters, chunking and gzip are off", l_e);
                l_settings = new Settings();
            }
            s_settings = l_settings;
        }
        return l_settings;
    }

    private static class Settings
    {
        boolean m_chunkEnabled = false;
        boolean m_gzipEnabled = false;
        String[] m_gzipTypes = new String[0];
        long m_maxGzipSize = 0;
        long m_minGzipSize = 0;
        boolean m_serverAutoChunks = true;
    }

    private final HttpServletResponse m_res;
    private final boolean m_chunked;
    private final OutputStream m_out;
    private ByteArrayOutputStream m_pending = null;
}
