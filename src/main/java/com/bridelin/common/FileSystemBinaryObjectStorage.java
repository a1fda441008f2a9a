/*
 * Stores and reads a binary object as one file under an external storage location. createFilename
 * builds a name from the GMT date and the blob ID, and makes its directory. The constructor
 * resolves that name against the location's path for the current operating system. The read and
 * write methods open a RandomAccessFile for each call, so no file handle is held between calls.
 */
package com.bridelin.common;

import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.fileSystem.ByteWritingException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Binary object kept in a file of an external storage location. The stored name is relative to
 * the location's path and begins with '/':
 * /&lt;year&gt;/&lt;year-month&gt;/&lt;year-month-day&gt;/&lt;blob ID / 1000&gt;/&lt;blob ID&gt;.&lt;pool&gt; (GMT date).
 */
public class FileSystemBinaryObjectStorage extends BinaryObjectStorage
{
    public FileSystemBinaryObjectStorage(ExternalStorageLocation p_location, String p_storageName)
    {
        // The stored name is appended to the path for this server's operating system, so the same
        // stored name serves on either kind of server.
        m_file = new File(p_location.getCurrentStorageLocation() + p_storageName);
    }

    /**
     * Makes the name of a new file for the blob, and its directory.
     */
    public static String createFilename(ExternalStorageLocationImpl p_location, int p_blobID, String p_poolID, Timestamp p_now)
        throws InternalException
    {
        // The date is taken in GMT, so servers in different time zones give the same directory for
        // the same instant.
        Calendar l_cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        l_cal.setTime(p_now);
        int l_year = l_cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so March gives 2, and 2 + 1 = 3 becomes "03".
        String l_month = l_year + "-" + twoDigits(l_cal.get(Calendar.MONTH) + 1);
        String l_day = l_month + "-" + twoDigits(l_cal.get(Calendar.DAY_OF_MONTH));
        // With blob ID 123456 the last directory is 123, so each directory holds at most 1000
        // blobs of one day.
        String l_dir = "/" + l_year + "/" + l_month + "/" + l_day + "/" + (p_blobID / 1000);
        File l_dirFile = new File(p_location.getCurrentStorageLocation() + l_dir);
        // isDirectory is checked again after mkdirs because mkdirs returns false when the
        // directory was created meanwhile by another thread or process; only a directory that is
        // still missing is an error.
        if (!l_dirFile.isDirectory() && !l_dirFile.mkdirs() && !l_dirFile.isDirectory())
        {
            throw new InternalException("FileSystemBinaryObjectStorage:10 Cannot create directory " + l_dirFile);
        }
        // Blob ID 123456 in pool p gives the file name "123456.p".
        return l_dir + "/" + p_blobID + "." + p_poolID;
    }

    public boolean exists() throws InternalException
    {
        return m_file.isFile();
    }

    public long getSize() throws InternalException
    {
        return m_file.length();
    }

    public long getBytes(long p_offset, OutputStream p_out, long p_length) throws ByteWritingException
    {
        long l_written = 0;
        try
        {
            RandomAccessFile l_raf = new RandomAccessFile(m_file, "r");
            try
            {
                l_raf.seek(p_offset);
                // Data is copied in blocks of the storage's preferred size; the cast to int is in
                // range because the length is never larger than the buffer.
                byte[] l_buf = new byte[getPreferredByteArraySize()];
                while (l_written < p_length)
                {
                    int l_read = l_raf.read(l_buf, 0, (int) Math.min(l_buf.length, p_length - l_written));
                    // The end of the file ends the copy early, so the result can be smaller than
                    // p_length.
                    if (l_read <= 0)
                        break;
                    p_out.write(l_buf, 0, l_read);
                    l_written += l_read;
                }
            }
            finally
            {
                l_raf.close();
            }
        }
        catch (IOException l_ioe)
        {
            // The exception carries the number of bytes already written to p_out.
            throw new ByteWritingException(l_written, l_ioe);
        }
        return l_written;
    }

    /**
     * Reads up to p_size bytes; returns the number read, 0 at the end of the file.
     */
    public int getBytes(long p_offset, byte[] p_bytes, int p_off, int p_size) throws InternalException
    {
        try
        {
            RandomAccessFile l_raf = new RandomAccessFile(m_file, "r");
            try
            {
                l_raf.seek(p_offset);
                int l_total = 0;
                // RandomAccessFile.read may return fewer bytes than asked for, so it is called
                // until p_size bytes are read or the file ends. An offset at or past the end gives
                // 0.
                while (l_total < p_size)
                {
                    int l_read = l_raf.read(p_bytes, p_off + l_total, p_size - l_total);
                    if (l_read <= 0)
                        break;
                    l_total += l_read;
                }
                return l_total;
            }
            finally
            {
                l_raf.close();
            }
        }
        catch (IOException l_ioe)
        {
            throw new InternalException("FileSystemBinaryObjectStorage:20 Cannot read " + m_file, l_ioe);
        }
    }

    public void putBytes(long p_offset, byte[] p_bytes) throws InternalException
    {
        try
        {
            File l_dir = m_file.getParentFile();
            if (l_dir != null && !l_dir.isDirectory())
                l_dir.mkdirs();
            RandomAccessFile l_raf = new RandomAccessFile(m_file, "rw");
            try
            {
                // Writing at offset 0 first truncates the file, so rewriting a blob from its start
                // drops any longer old content; later writes at higher offsets extend the file.
                if (p_offset == 0)
                    l_raf.setLength(0);
                l_raf.seek(p_offset);
                l_raf.write(p_bytes);
            }
            finally
            {
                l_raf.close();
            }
        }
        catch (IOException l_ioe)
        {
            throw new InternalException("FileSystemBinaryObjectStorage:30 Cannot write " + m_file, l_ioe);
        }
    }

    public String getFileForVirusScan() throws InternalException
    {
        return m_file.getAbsolutePath();
    }

    /**
     * Deletes the file.
     */
    public void delete() throws InternalException
    {
        // A file that is already gone counts as deleted; only a file that still exists after the
        // delete is an error.
        if (!m_file.delete() && m_file.exists())
        {
            throw new InternalException("FileSystemBinaryObjectStorage:40 Cannot delete " + m_file);
        }
    }

    private static String twoDigits(int p_value)
    {
        // 7 gives "07"; 12 gives "12".
        return p_value < 10 ? "0" + p_value : String.valueOf(p_value);
    }

    private final File m_file;
}
