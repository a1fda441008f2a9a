/*
 * Builds the administrator's statistics report as one localized text: one line each for the binary
 * object cache, the top-level directory cache and memory, then a blank line, then the parameter
 * listing, all in the requested language.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.fileSystem.BinaryObjectCache;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * The statistics report of this server, sent to the administrator on a "statistics" request:
 * the cache figures, the memory in use and the parameter listing, localized.
 */
public class Statistics
{
	/**
	 * Private, so the class is used only through its static method.
	 */
	private Statistics()
	{
	}

	public static String getStatistics(String p_languageCode) throws StorageServerException, InternalException
	{
		String l_line = System.getProperty("line.separator");
		Runtime l_runtime = Runtime.getRuntime();
		StringBuffer l_report = new StringBuffer();
		l_report.append(InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_FILE_CACHE_FORMAT", new String[] {
			Integer.toString(BinaryObjectCache.getNumCachedFiles()), Integer.toString(BinaryObjectCache.getCacheHits()),
			Integer.toString(BinaryObjectCache.getCacheMisses()) })).append(l_line);
		l_report.append(InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_TOP_LEVEL_DIRECTORY_CACHE_FORMAT", new String[] {
			Integer.toString(TopLevelDirectory.getNumberCached()), Integer.toString(TopLevelDirectory.getCacheHits()),
			Integer.toString(TopLevelDirectory.getCacheMisses()) })).append(l_line);
		// Used memory is the heap the runtime has taken minus its free part. All three figures are
		// divided by 1024 with integer truncation, so 1536000 bytes shows as 1500.
		l_report.append(InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_MEMORY_FORMAT", new String[] {
			Long.toString((l_runtime.totalMemory() - l_runtime.freeMemory()) / 1024), Long.toString(l_runtime.totalMemory() / 1024),
			Long.toString(l_runtime.maxMemory() / 1024) })).append(l_line);
		// This blank line sets the parameter listing apart from the figures.
		l_report.append(l_line);
		l_report.append(ParameterMaster.getParameterListing(p_languageCode));
		return l_report.toString();
	}
}
