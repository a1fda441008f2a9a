package com.bridelin.fileSystem.virusScan;

import com.bridelin.util.XSSLog;

/**
 * Runs VirusScanInternal.rescanAll() in its own thread, as the admin "VirusRescan" request
 * starts it.
 */
public class VirusRescanThread extends Thread
{
	public VirusRescanThread()
	{
		super("VirusRescanThread");
	}

	public void run()
	{
		try
		{
			if (!VirusScanInternal.rescanAll())
			{
				XSSLog.log(XSSLog.VIRUSSCAN_ERROR, "VirusRescanThread:27", "Virus rescan could not start.");
			}
		}
		catch (Exception l_e)
		{
			XSSLog.logException(XSSLog.VIRUSSCAN_ERROR, "VirusRescanThread:32", "Virus rescan failed.", l_e);
		}
	}
}
