package com.bridelin.fileSystem.virusScan;

import com.bridelin.common.api.FilterCommandLineVirusScanner;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirusScanResult;

/**
 * The virus-scan plug-in for an outside scanner command: a clear-text copy of the file is made in
 * the directory Bridelin.VirusScan.CopyingCommandLineDirectory and scanned by the command of
 * Bridelin.VirusScan.CopyingCommandLineTemplate. Exit code 0 means clean, any other an infection
 * that was not fixed.
 */
public class CopyingCommandLineVirusScanner extends FilterCommandLineVirusScanner
{
	public CopyingCommandLineVirusScanner() throws PlugInException
	{
	}

	public VirusScanResult processExitCode(int p_exitCode)
	{
		if (p_exitCode == 0)
			return VirusScanResult.fileWasClean();
		return VirusScanResult.fileWasUnfixable("Virus scan command exit code " + p_exitCode);
	}
}
