/*
 * Scans one binary object's file on its own thread and reports the outcome to VirusScanInternal.
 * The constructor gets an admin context before the thread starts, so a context failure reaches the
 * creator as a PlugInException instead of happening inside run. run uses the VirusScan2 method
 * when the plug-in has it and counts a null result as a failure. On failure it records the scan
 * through scanFailed and commits or rolls back the context itself; on success it passes the result
 * and the context to scanCompleted.
 */
package com.bridelin.fileSystem.virusScan;

import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirusScan;
import com.bridelin.common.api.VirusScan2;
import com.bridelin.common.api.VirusScanFile;
import com.bridelin.common.api.VirusScanResult;
import com.bridelin.fileSystem.BinaryObject;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.util.XSSLog;

/**
 * Scans the file of one binary object with a virus-scan plug-in and reports the outcome to
 * VirusScanInternal: scanCompleted with the result, or scanFailed on any error.
 */
public class VirusScanThread extends Thread
{
	public VirusScanThread(VirusScan p_scanner, VirusScanFile p_file, String p_docstoreName, BinaryObject p_blob) throws PlugInException
	{
		super("VirusScanThread");
		m_scanner = p_scanner;
		m_file = p_file;
		m_docstoreName = p_docstoreName;
		m_blob = p_blob;
		try
		{
			m_context = AdminUtil.getContextForAdmin("VirusScan Thread");
		}
		catch (BridelinException l_xe)
		{
			// Callers see only PlugInException: a PlugInException passes through unchanged, and
			// any other BridelinException is wrapped in one.
			throw (l_xe instanceof PlugInException) ? (PlugInException) l_xe : new PlugInException("VirusScanThread:34", l_xe);
		}
	}

	public void run()
	{
		VirusScanResult l_result = null;
		try
		{
			// When the plug-in implements VirusScan2, its method is called with the VirusScanFile;
			// otherwise the plain VirusScan scan method is used.
			l_result = (m_scanner instanceof VirusScan2) ? ((VirusScan2) m_scanner).scan(m_file) : m_scanner.scan(m_file);
			if (l_result == null) throw new PlugInException("VirusScanThread:45 - scanner returned no result");
		}
		catch (Exception l_e)
		{
			PlugInException l_pie = (l_e instanceof PlugInException) ? (PlugInException) l_e : new PlugInException("VirusScanThread:47 - scanner failed", l_e);
			Context l_context = m_context;
			try
			{
				try
				{
					VirusScanInternal.scanFailed(m_blob, l_context, m_docstoreName, l_pie);
					l_context.commitContext();
					// Clearing the local after a successful commit lets the finally block tell
					// success from failure: only a context that is still set is rolled back.
					l_context = null;
				}
				finally
				{
					if (l_context != null) l_context.rollbackContext();
				}
			}
			catch (Exception l_e2)
			{
				// A failure while recording the failed scan is only logged, and the thread ends
				// without retrying.
				XSSLog.logException(XSSLog.VIRUSSCAN_ERROR, "VirusScanThread:61", "Unable to record failed scan of blob " + m_blob.getBlobID(), l_e2);
			}
			return;
		}
		// commits or rolls back the context itself
		VirusScanInternal.scanCompleted(l_result, m_blob, m_docstoreName, m_context);
	}

	private final VirusScan m_scanner;
	private final VirusScanFile m_file;
	private final String m_docstoreName;
	private final BinaryObject m_blob;
	private final Context m_context;
}
