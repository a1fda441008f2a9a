/*
 * Builds a small directory tree under /bw, gives /bw and /bw/a/b bandwidth quotas, and writes
 * usage figures straight into the store's usage table. It then enables bandwidth limits and reads
 * the figures through a new context, so that each assert shows which record governs a path. The
 * finally block rolls back the reading context and turns the limits off again, because the shared
 * database serves other tests.
 */
package com.bridelin.security;

import static org.junit.Assert.assertEquals;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.testbase.TestBase;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;

/**
 * A context's bandwidth figures for a directory come from the most specific bandwidth record:
 * the directory's own, else the nearest folder above it that has one, else the root's.
 */
public class ContextBandwidthTest
{
	@Test
	public void governingBandwidthRecord() throws Exception
	{
		TestBase.init();
		VirtualServer l_vs = VirtualServer.getDefaultVirtualServer();
		String l_owner = PrincipalManager.getUnauthenticatedPrincipal().getPrincipalID();
		Context l_ctx = AdminUtil.getContextForAdmin("ContextBandwidthTest");
		FileSystem.createTopLevelDirectory(new CreateTopLevelDirectoryData(l_vs, "/bw", "1", l_owner), l_ctx);
		l_ctx.commitContext();
		FileSystemDirectory l_top = (FileSystemDirectory) FileSystem.findEntry(l_vs, "/bw", false, l_ctx);
		FileSystem.createDirectory(new CreateDirectoryData(l_vs, "/bw", "a", l_owner), l_ctx);
		FileSystemDirectory l_b = FileSystem.createDirectory(new CreateDirectoryData(l_vs, "/bw/a", "b", l_owner), l_ctx);
		FileSystem.createDirectory(new CreateDirectoryData(l_vs, "/bw/a/b", "c", l_owner), l_ctx);
		FileSystem.createDirectory(new CreateDirectoryData(l_vs, "/bw", "z", l_owner), l_ctx);
		// Only /bw and /bw/a/b are given a quota; /bw/a, /bw/a/b/c and /bw/z get none here.
		BandwidthAdministrator.changeBandwidthQuotaLimit(l_top, 1000000, l_ctx);
		BandwidthAdministrator.changeBandwidthQuotaLimit(l_b, 1000000, l_ctx);
		l_ctx.commitContext();

		try (Connection l_con = TestBase.connect(TestBase.getDocstoreDatabaseName());
			 PreparedStatement l_stmt = l_con.prepareStatement("UPDATE XYF_BANDWIDTH_USAGE SET BYTES_THIS_PERIOD = ?, BYTES_TOTAL = ? WHERE DIRECTORY = ?"))
		{
			// Usage per directory: / 1, /bw 10, /bw/a/b 30. The total is written as twice the
			// period figure, so /bw/a/b gets 60.
			for (Object[] l_row : new Object[][] { { 1, "/" }, { 10, "/bw" }, { 30, "/bw/a/b" } })
			{
				l_stmt.setLong(1, ((Integer) l_row[0]).longValue());
				l_stmt.setLong(2, ((Integer) l_row[0]).longValue() * 2);
				l_stmt.setString(3, (String) l_row[1]);
				l_stmt.executeUpdate();
			}
		}

		// The limits are enabled and committed before a fresh context reads the figures.
		ParameterMaster.BANDWIDTH_LIMITS_ENABLED.setParameterValue("read/write", l_ctx);
		l_ctx.commitContext();
		// A new context, so it sees the committed usage rows and the parameter.
		ContextImpl l_read = (ContextImpl) AdminUtil.getContextForAdmin("ContextBandwidthTest");
		try
		{
			// c has no record of its own, so b's 30 and 60 apply.
			assertEquals(30, l_read.getBandwidthUsedThisPeriod(l_vs, "/bw/a/b/c"));
			assertEquals(60, l_read.getBandwidthUsedTotal(l_vs, "/bw/a/b/c"));
			assertEquals(30, l_read.getBandwidthUsedThisPeriod(l_vs, "/bw/a/b"));
			// /bw/a has no record, and the nearest folder above with one is /bw, with 10.
			assertEquals(10, l_read.getBandwidthUsedThisPeriod(l_vs, "/bw/a"));
			// /bw/z likewise falls back to /bw.
			assertEquals(10, l_read.getBandwidthUsedThisPeriod(l_vs, "/bw/z"));
		}
		finally
		{
			// The reading context changed nothing, so it is only rolled back.
			l_read.rollbackContext();
			ParameterMaster.BANDWIDTH_LIMITS_ENABLED.setParameterValue("off", l_ctx);
			l_ctx.commitContext();
		}
	}
}
