package com.bridelin.fileSystem.virusScan;

import com.bridelin.common.api.VirusScan;
import com.bridelin.common.api.VirusScanResult;

import java.io.File;

/**
 * The virus-scan plug-in for "no scanning": every file is reported clean. VirusScanInternal
 * recognizes it and only moves the binary objects to their scanned state, without a scan thread.
 */
public class NoVirusScanner implements VirusScan
{
	public NoVirusScanner() { }

	public VirusScanResult scan(File p_file)
	{
		return(VirusScanResult.fileWasClean());
	}
}
