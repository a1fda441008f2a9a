/*
 * Tests that InstallerUtil's HTTP-safe encoding round-trips, how it decodes escapes, and that a
 * log file which cannot be opened does not stop println.
 */
package com.bridelin.installer.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The HTTP-safe string helpers that the servlets use.
 */
public class InstallerUtilTest
{
	@Test
	public void httpSafeStringsRoundTrip()
	{
		// Space, comma, percent, plus and two characters outside Latin-1, all of which must come
		// back unchanged.
		String l_name = "a b,c%d+\u00fc\u4e2d";
		assertEquals(l_name, InstallerUtil.httpSafe2String(InstallerUtil.string2HttpSafe(l_name)));
		// Escapes decode with lowercase hex digits, and + decodes to a space.
		assertEquals("a, b", InstallerUtil.httpSafe2String("a%2c%20b"));
		assertEquals("x y", InstallerUtil.httpSafe2String("x+y"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void badEscapeIsRefused()
	{
		InstallerUtil.httpSafe2String("a%zzb");
	}

	@Test
	public void logFileThatCannotBeOpenedIsIgnored() throws Exception
	{
		File l_dir = Files.createTempDirectory("instlog").toFile();
		// The missing folder is never created, so opening the log fails.
		InstallerUtil.setLogFile(new File(l_dir, "missing/install.log").getPath());
		try
		{
			// The test passes if println returns without throwing.
			InstallerUtil.println("INVALID_CHOICE");
		}
		finally
		{
			InstallerUtil.setLogFile(null);
			l_dir.delete();
		}
	}
}
