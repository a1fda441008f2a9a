package com.bridelin.util;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.admin.ParameterChangeWatcher;
import com.bridelin.storageServer.admin.ParameterImpl;
import com.bridelin.storageServer.admin.ServerGroupImpl;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.util.output.CharsetPrintWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
	This class keeps the XSSLog's log file and PrintWriter up to
	date, responding to changes in the log filename parameter.  It
	implements the ParameterChangeWatcher interface.  This object will
	return the default PrintWriter if there is a problem getting a
	new log file.
*/
public class LogFileManager implements ParameterChangeWatcher
	{
	public static LogFileManager getInstance ()
		{
		// The singleton is still null if this is reached while the class
		// itself is being initialized.
		if (m_singleton == null)
			throw new NullPointerException ("probable circular dependency");
		return m_singleton;
		}


	/**
		Get a Print Writer, to which you can write the log.  This method
		will assure, at the least, that you get a valid writer to System.out,
		and will do its best to get you one to the log file, if so configured.
	*/
	public synchronized PrintWriter getPrintWriter ()
		{
		// Keep using the current writer until the ParameterMaster is ready.
		if (m_waitingForPM)
			{
			// Until the ParameterMaster is ready, the current writer is returned, starting with
			// the shared System.out default. Once it is ready, a reopen is forced so the file
			// settings take effect.
			if (!ParameterMaster.isReady())
				return m_out;
			else
				{
				m_waitingForPM = false;
				m_reset = true;
				}
			}

		//Don't need to do this for every log, but often enough to normalize
		//the length of the file, without burdening the system too much
		if (m_writeToFile)
			doIntermittentSizeCheck();

		// The size check above can set m_reset, so rotation happens within this same call.
		if (m_reset)
			{
			openWriter();
			m_reset = false;
			}

		return m_out;
		}


	/**
		Called when a watched parameter changes.
	*/
	public synchronized void parameterHasChanged(ParameterImpl p_parm, String p_formerValue)
		{
		// A charset change only needs a new writer; the log limits are not re-read in that case.
		if (p_parm == ParameterMaster.DEFAULT_CHARSET)
			m_reset = true;
		else {
		ServerGroupImpl l_sg = (ServerGroupImpl)ServerGroup.getCurrentServerGroup();

		// The size and version limits are refreshed on every other watched change, whichever
		// parameter it was.
		m_maxLogSize = l_sg.LOG_MAX_SIZE.getIntValue();
		m_logVersions = l_sg.LOG_FILE_VERSIONS.getIntValue();

		if (p_parm == l_sg.LOG_FILE_NAME)
			{
			String l_name = p_parm.getValue();
			m_file = ((l_name!=null) && (l_name.length()>0)) ? new File(l_name) : null;
			m_reset = true;
			}
		else if (p_parm == l_sg.LOG_WRITE_TO_FILE)
			{
			// File logging stays off unless this is a server instance, whatever the parameter
			// says.
			m_writeToFile = ((p_parm.getValue().equalsIgnoreCase(TRUE)) && ParameterMaster.SERVER_INSTANCE);
			m_reset = true;
			}
		}

		}

	// Open a new print writer for the log, possibly starting a new log file
	private void openWriter()
		{
		// If you can't do anything else, at least write to system out
		OutputStream l_outStream = null;

		try {
			if (m_out != null)
				{
				// The shared default, and writers that report they should not be closed, are only
				// dropped, never closed.
				if ((m_out == m_default) || (m_out instanceof CharsetPrintWriter && !((CharsetPrintWriter)m_out).shouldClose()) )
					{
					//Don't close default writer
					}
				else
					{
					m_out.close();
					}
				m_out = null;
				}

			try
				{
				if (m_writeToFile && m_file != null)
					{
					if (isLogTooBig())
						renameFiles();

					// Append to the log file
					l_outStream = new FileOutputStream(m_file.getAbsolutePath(), true);
					}

				} catch (IOException l_ioe) {
					String l_filename = (m_file==null) ? "" : "(" + m_file.getAbsolutePath() + ")";
					System.err.println("XSSLog Error: Can't open Bridelin log file " + l_filename);
					}

			// Whoops. It didn't work. Just use System.out.
			if (l_outStream == null)
				l_outStream=System.out;

			m_out = new CharsetPrintWriter(l_outStream);

		} catch (Exception l_e) {
			// Any failure here, including one while closing the old writer, falls back to the
			// shared default.
			m_out = m_default;

			if(l_e instanceof BridelinException)
				System.err.println("XSSLog Error: Can't access system configuration information");
			else
				{
				System.err.println("XSSLog Error: unknown error initializing log file");
				l_e.printStackTrace (System.err);
				}
			}
		}

	/**
		renameFiles checks the value of logVersions and renames the older
		log files accordingly.  With logVersions of 0 the numbered files are
		never deleted; otherwise the oldest version is dropped.
	*/
	private void renameFiles()
	{
		// Example with 3 versions: log.3 is deleted, log.2 becomes log.3, log.1 becomes log.2, and
		// the current file becomes log.1.
		int numLogs = m_logVersions;
		String l_logStem = "";
		if (m_file == null)
			return;
		l_logStem = m_file.getAbsolutePath();
		// With 0 versions, numbering starts above the highest suffix found. With log.1 and log.4
		// present it starts at 5. Suffixes that do not parse are ignored.
		if (m_logVersions == 0)
		{
			LogFilenameFilter l_filter = new LogFilenameFilter(m_file.getName());
			File l_logDir = m_file.getAbsoluteFile().getParentFile();
			String[] l_logs = l_logDir.list( l_filter );
			int l_highestIndex = 0;
			for (int i = 0; i<l_logs.length; i++)
			{
				int l_dot = l_logs[i].indexOf('.');
				if (l_dot > -1)
				{
					try
					{
					int l_fileIndex = Integer.parseInt(l_logs[i].substring(l_dot+1));
					if (l_fileIndex > l_highestIndex)
						l_highestIndex = l_fileIndex;
					} catch (NumberFormatException l_nfe)
					{
					} //don't care if not parseable!
				}
			}
			numLogs = l_highestIndex + 1;

		}

		File l_NewFile1;
		if (m_logVersions == 0)
		{
			// find the first unused numeric suffix
			do
			  {
				l_NewFile1 = new File(l_logStem + "." + (numLogs));
				if (l_NewFile1.exists())
					numLogs++;
			  }
			while (l_NewFile1.exists());
		} else
		{
			l_NewFile1 = new File(l_logStem + "." + (numLogs));
			// renameTo may overwrite or fail if the target exists
			if (l_NewFile1.exists())
				l_NewFile1.delete();
		}

		// Each existing file moves into the slot above it. A missing version leaves its slot as
		// the target for the next lower file.
		for (int ii = numLogs - 1; ii >= 0; ii--)
		{
			File l_NewFile2 = (ii == 0) ? m_file : new File(l_logStem + "." + ii);
			if (l_NewFile2.exists())
			{
				boolean l_bb = l_NewFile2.renameTo(l_NewFile1);
				if (!l_bb)
				{
					XSSLog.log(XSSLog.INFO,"LogFileManager:212","Unable to to rename " + l_NewFile2.getName() + " to " + l_NewFile1.getName());
				}
			}
			l_NewFile1 = l_NewFile2;
		}

	}

	/**
		This code permits the logging protocol to assure that logfiles do not
		grow above a certain size, very approximately.
	*/
	private void doIntermittentSizeCheck()
		{
		m_entriesBetweenSizeCheck++;

		//Only check the filesize of the log every CHECK_LOG_SIZE times a
		//log is done
		if (m_entriesBetweenSizeCheck < CHECK_LOG_SIZE)
			{
			//don't do anything
			return;
			}

		//we've done CHECK_LOG_SIZE logs since the last check: check now
		m_entriesBetweenSizeCheck = 0L;
		if (isLogTooBig())
			m_reset = true;
		}

	private boolean isLogTooBig()
		{
		// A limit of 0 or less turns the size check off. Example: 10 MB is 10 * 1048576 = 10485760
		// bytes, computed as a long.
		if (m_file != null && m_file.exists() && (m_maxLogSize > 0) && (m_file.length() > (m_maxLogSize * MEGABYTE)))
			{
			return true;
			}

		return false;
		}

	private LogFileManager()
		{
		m_reset = false;
		m_entriesBetweenSizeCheck = 0;
		m_waitingForPM = true;
		// Reset the writer when the default charset changes
		ParameterMaster.DEFAULT_CHARSET.registerParameterChangeWatcher(this);
		}

	private static final PrintWriter m_default = new PrintWriter(System.out);	// the default PrintWriter
	private PrintWriter m_out = m_default;										// the PrintWriter currently being used
	private boolean m_writeToFile = false;										// true if log is also written to a file
	private File	m_file;														// File object for log file
	private long	m_maxLogSize;												// max size for a log file, in MB
	private int		m_logVersions;												// the number of log file versions to keep

	private long	m_entriesBetweenSizeCheck;									// the number of entries since we last checked the size of the log

	private boolean m_reset;													// reset the PrintWriter next time it's needed

	private static final int CHECK_LOG_SIZE = 20;								// number of times getPrintWriter() called before checking size of log file
	private static final int MEGABYTE = 1048576;								// 2 ^ 20

	private boolean		m_waitingForPM;											// true until the ParameterMaster is ready
	private static final String TRUE  = "true";
	private static final String  RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/LogFileManager.java,v 42.2 2004/07/21 04:22:54 builder Exp $");
	/**
	 * Must stay after m_default: statics initialize in order, and the constructor's field
	 * initializer reads m_default.
	 */
	private static LogFileManager m_singleton = new LogFileManager();
	}
