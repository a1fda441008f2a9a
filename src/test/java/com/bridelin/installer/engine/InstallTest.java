/*
 * Checks the engine's install of a global schema and one document store, which TestBase.init
 * performs. It then resets the server's parameter singleton to show that a start without a licence
 * key stops, and checks that a password change on a database info reaches its observers. The
 * parameter test loads the parameters again in finally, because other tests in the run depend on
 * them.
 */
package com.bridelin.installer.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.ParameterMaster;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.testbase.TestBase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PostgreSQL install of a global schema and a document store (done by TestBase through the
 * installer engine), and the server start's refusal without a licence key.
 */
public class InstallTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		TestBase.init();
	}

	@Test
	public void installsGlobalSchemaAndDocstore() throws Exception
	{
		try (Connection l_global = TestBase.connect(TestBase.getGlobalDatabaseName());
			 Connection l_files = TestBase.connect(TestBase.getDocstoreDatabaseName());
			 Statement l_stmt = l_global.createStatement();
			 Statement l_fstmt = l_files.createStatement())
		{
			// Both databases record version 4.2.33.
			assertTrue(InstallerUtil.isCurrentVersion(4, 2, 33, l_global));
			assertTrue(InstallerUtil.isCurrentVersion(4, 2, 33, l_files));
			// The default server group holds exactly 128 parameter rows.
			assertEquals(128, count(l_stmt, "SELECT COUNT(*) FROM XY_SERVER_GROUP_PARAMETERS WHERE GROUP_NAME = 'default'"));
			// Exactly one document store row, named 1, must point at the docstore database.
			ResultSet l_rs = l_stmt.executeQuery("SELECT NAME, DATABASE_TYPE, JDBC_CONNECTION_URL FROM XY_FILE_SYSTEMS WHERE TYPE = 'DOCUMENT_STORE'");
			assertTrue(l_rs.next());
			assertEquals("1", l_rs.getString(1));
			assertEquals("postgresql", l_rs.getString(2));
			assertEquals(TestBase.jdbcURL(TestBase.getDocstoreDatabaseName()), l_rs.getString(3));
			assertFalse(l_rs.next());
			// Both stored functions exist in the store's database; PostgreSQL keeps unquoted names
			// in lowercase.
			assertEquals(2, count(l_fstmt, "SELECT COUNT(*) FROM PG_PROC WHERE PRONAME IN ('xyf_blob_write', 'xyf_permissions')"));
		}
	}

	@Test
	public void normalStartRefusesWithoutKey() throws Exception
	{
		PrintStream l_err = System.err;
		ByteArrayOutputStream l_captured = new ByteArrayOutputStream();
		// Clearing the private singleton and init flag makes init run again from scratch.
		try
		{
			set("m_singleton", null);
			set("m_init", Boolean.FALSE);
			// The refusal is printed to System.err and captured here.
			System.setErr(new PrintStream(l_captured, true));
			ParameterMaster.init();
		}
		finally
		{
			System.setErr(l_err);
		}
		try
		{
			assertFalse(ParameterMaster.isReady());
			assertTrue(l_captured.toString(), l_captured.toString().contains("License is invalid"));
		}
		finally
		{
			// The parameters are loaded again past the licence check, so that later tests find
			// them ready.
			TestBase.loadParametersPastLicenceCheck();
		}
		assertTrue(ParameterMaster.isReady());
	}

	@Test
	public void passwordChangeReachesObservers() throws Exception
	{
		DatabaseInfoImpl l_info = (DatabaseInfoImpl) InstallModel.getCleanInstallModel().setGlobalSchemaType(DatabaseInfo.POSTGRES_TYPE);
		int[] l_calls = new int[1];
		// Counts notifications; it is an array because a lambda can change only the contents of a
		// captured variable.
		l_info.addObserver((p_obs, p_arg) -> l_calls[0]++);
		l_info.getPassword().setValue("secret");
		// One setValue gives exactly one notification.
		assertEquals(1, l_calls[0]);
	}

	private static int count(Statement p_stmt, String p_sql) throws Exception
	{
		ResultSet l_rs = p_stmt.executeQuery(p_sql);
		l_rs.next();
		return l_rs.getInt(1);
	}

	private static void set(String p_field, Object p_value) throws Exception
	{
		Field l_field = ParameterMaster.class.getDeclaredField(p_field);
		l_field.setAccessible(true);
		// Only static fields can be set here, since the target object is null.
		l_field.set(null, p_value);
	}
}
