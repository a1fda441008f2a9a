package com.bridelin.util.output;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.LogFileManager;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * Singleton class to handle logging through the PeriodicDaemonThread.
 * 
 */
public class XSSLogger extends PeriodicDaemonThread
{

	/* PUBLIC METHODS */

	/**
	 * Gets the instance of the singleton
	 * 
	 * @return instance of the singleton
	 */
	public static XSSLogger getInstance()
	{
		// m_singleton is set by the static initializer. A call made while that initializer is
		// still running sees null, hence the message.
		if (m_singleton == null)
			throw new NullPointerException("probable circular dependency");
		return m_singleton;
	}

	/**
	 * Queue's up a message to be written to the Log file
	 * 
	 * @param p_strType
	 *            type of message
	 * @param p_strLoc
	 *            file and line generating message
	 * @param p_mesg
	 *            message text or String array of message parts
	 */
	public void log(String p_strType, String p_strLoc, Object p_mesg)
	{
		// Only queues the entry. Nothing reaches the file until the next periodic run or an
		// explicit flush().
		addToQueue(p_strType, p_strLoc, p_mesg);
	}

	/**
	 * Method to flush the queue to disk
	 */
	public void flush()
	{
		// Runs on the caller's thread. Each batch is removed from m_queuesToProcess under the
		// lock, so a batch is written by only one caller even if the daemon runs at the same time.
		processQueue();
	}

	/* PeriodicDaemonThread method overrides */

	/**
	 * Called periodically by the daemon thread; writes out the queue
	 */
	protected void performAction()
	{
		processQueue();
	}

	/**
	 * Returns the initial periodic run interval
	 */
	protected long getInitialPeriodicRunIntervalMillis()
	{
		// Every 5 seconds.
		return 5000;
	}

	/* ERROR LOGGING METHODS */
	protected void logError(String p_strLoc, String p_strMsg)
	{
		XSSLog.log(XSSLog.ERROR, p_strLoc, p_strMsg);
	}

	protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
	{
		XSSLog.logException(XSSLog.ERROR, p_strLoc, p_strMsg, p_e);
	}

	protected void logInfo(String p_strLoc, String p_strMsg)
	{
		if (XSSLog.m_bInfo)
			XSSLog.log(XSSLog.INFO, p_strLoc, p_strMsg);
	}

	protected void logTrace(String p_strLoc, String p_strMsg)
	{
		if (XSSLog.m_bMiscTrace)
			XSSLog.log(XSSLog.MISC_TRACE, p_strLoc, p_strMsg);
	}

	/* PRIVATE METHODS */

	/**
	 * Creates the logger thread
	 */
	private XSSLogger()
	{
		super("BridelinXSSLoggerThread");
	}

	private synchronized void addToQueue(Object p_messages)
	{
		// create an individual OutputEntry Object containing single message data
		m_messageQueue[m_queuePosition] = new OutputEntry(ServletUtil.getGMT(), p_messages);
		m_queuePosition++;

		// If the small queue is filled, queue it up to be processed and
		// create a new small queue.
		if (m_queuePosition == QUEUE_SIZE)
		{
			m_queuesToProcess.addElement(m_messageQueue);
			m_messageQueue = new Object[QUEUE_SIZE];
			m_queuePosition = 0;
		}
	}

	/**
	 * Add an error entry to the buffer to be logged - thread-safe
	 * 
	 * @param p_strType
	 *            String error type
	 * @param p_strLoc
	 *            String error location
	 * @param p_mesg
	 *            Object error message (or String array of message parts)
	 */
	private synchronized void addToQueue(String p_strType, String p_strLoc, Object p_mesg)
	{
		// create an individual OutputEntry Object containing single message data
		m_messageQueue[m_queuePosition] = new OutputEntry(ServletUtil.getGMT(), p_strType, p_strLoc, p_mesg);
		m_queuePosition++;

		// If the small queue is filled, queue it up to be processed and
		// create a new small queue.
		if (m_queuePosition == QUEUE_SIZE)
		{
			// A full 100-slot array is handed off whole and replaced, never reused. That lets
			// processQueue read it outside the lock.
			m_queuesToProcess.addElement(m_messageQueue);
			m_messageQueue = new Object[QUEUE_SIZE];
			m_queuePosition = 0;
		}
	}

	/**
	 * Writes entries from the buffer to disk
	 */
	private void processQueue()
	{
		PrintWriter l_out = LogFileManager.getInstance().getPrintWriter();

		synchronized (this)
		{
			// A partly filled array is handed off too, so everything queued so far is written on
			// this pass. Its unused slots stay null.
			if (m_queuePosition != 0)
			{
				m_queuesToProcess.addElement(m_messageQueue);
				m_messageQueue = new Object[QUEUE_SIZE];
				m_queuePosition = 0;
			}
		}

		while (true)
		{
			Object[] l_queueToProcess;
			// Only taking a batch is locked. File writing happens outside the lock, so threads
			// calling log() are not held up by disk I/O.
			synchronized (this)
			{
				if (m_queuesToProcess.size() == 0)
					break;

				l_queueToProcess = (Object[]) m_queuesToProcess.elementAt(0);
				m_queuesToProcess.removeElementAt(0);
			}

			int i = 0;

			// Slots are filled from index 0 without gaps, so the first null marks the end of a
			// partial batch.
			for (i = 0; i < QUEUE_SIZE && l_queueToProcess[i] != null; i++)
			{
				OutputEntry l_oe = (OutputEntry) l_queueToProcess[i];

				// The date stamp is logged in the ISO 8601 format using
				// GMT (+00:00) as its reference.
				
				// Add date stamp
				l_out.print('[');
				l_out.print(ServletUtil.formatDateToISO8601(l_oe.m_date));
				l_out.print("] ");
				// A null type means the message-only constructor was used. In that case no type or
				// location columns are written.
				if (l_oe.m_strType == null)
				{
					// In this branch a plain String is printed without a line break; only the
					// String[] form ends the line.
					if (l_oe.m_object instanceof String)
						l_out.print((String) l_oe.m_object);
					else if (l_oe.m_object instanceof String[])
					{
						// Null parts are skipped and the rest are joined with no separator. The
						// typed branch below prefixes each part with a space instead.
						for (int j = 0; j < ((String[]) l_oe.m_object).length; j++)
						{
							String l_message = ((String[]) l_oe.m_object)[j];
							if (l_message != null)
								l_out.print(l_message);
						}
						l_out.println("");
					}
				}
				else
				{
					// write entire OutputEntry data for individual message
					l_out.print(" ");
					l_out.print(l_oe.m_strType);
					l_out.print("\t");
					l_out.print(l_oe.m_strLoc);
					l_out.print("\t");

					// A message that is neither String nor String[] is written using its
					// string form and ends the line.
					if (l_oe.m_object instanceof String)
						l_out.println((String) l_oe.m_object);
					else if (l_oe.m_object instanceof String[])
					{
						for (int j = 0; j < ((String[]) l_oe.m_object).length; j++)
						{
							String l_message = ((String[]) l_oe.m_object)[j];
							if (l_message != null)
							{
								l_out.print(" ");
								l_out.print(l_message);
							}
						}
						l_out.println("");
					}
					else
						l_out.println(String.valueOf(l_oe.m_object));
				}

			}
			l_queueToProcess = null;
		}

		// Perform a flush on the output buffer
		l_out.flush();
	}

	/* member variables */
	private Object [] m_messageQueue = new Object[QUEUE_SIZE];
	private int m_queuePosition = 0;
	private Vector m_queuesToProcess = new Vector();
	/**
	 * Batch size. Each full batch is one array passed from the logging threads to processQueue.
	 */
	private static final int QUEUE_SIZE = 100;

	/**
	 * Singleton instance
	 */
	private static XSSLogger m_singleton = new XSSLogger();

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/output/XSSLogger.java,v 42.1 2004/07/21 04:22:54 asmith Exp $");
}
