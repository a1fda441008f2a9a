/*
 * Checks the parameter definitions against the database and the classes that hold them, then
 * changes parameters through run() and verifies both the in-memory values and the stored rows. The
 * first test reads every parameter name of group 'default', requires each index to map to a stored
 * name and back, and counts the server-group parameters to compare with the public ParameterImpl
 * fields of ServerGroupImpl. The others cover validation in ModifyAnyParameter, a quota stored in
 * megabytes, a server group loaded with one overridden value, and turning virus scanning on and
 * off.
 */
package com.bridelin.storageServer.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridelin.common.ParameterMaster;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.testbase.TestBase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The parameter table, parameter changes through the admin actions, virus scan settings. */
public class ParameterAdminTest extends AdminTestSupport
{
	@Test
	public void tableAgreesWithHoldersAndInstalledRows() throws Exception
	{
		Set l_names = new HashSet();
		try (Connection l_conn = TestBase.connect(TestBase.getGlobalDatabaseName()); Statement l_stmt = l_conn.createStatement();
			 ResultSet l_rs = l_stmt.executeQuery("SELECT PARAMETER_NAME FROM XY_SERVER_GROUP_PARAMETERS WHERE GROUP_NAME = 'default'")) {
			while (l_rs.next())
				l_names.add(l_rs.getString(1));
		}
		int l_groupParams = 0;
		for (int i = 0; i < Parameters.PARAMETER_LIST_SIZE; i++) {
			assertTrue(l_names.contains(ParameterData.getParameterName(i)));
			assertEquals(i, ParameterData.getParameterIndex(ParameterData.getParameterName(i)));
			// != on two booleans is exclusive or: each parameter must be exactly one of global or
			// server-group.
			assertTrue(ParameterData.isGlobalParameter(i) != ParameterData.isServerGroupParameter(i));
			if (ParameterData.isServerGroupParameter(i))
				l_groupParams++;
		}
		// every public parameter field of the holders is bound, to an instance of its own type
		for (Class l_holder : new Class[] { ParameterMaster.class, ServerGroupImpl.class }) {
			// ParameterMaster fields are read as statics with a null target; ServerGroupImpl
			// fields are read from the current server group.
			Object l_target = (l_holder == ParameterMaster.class) ? null : ServerGroupImpl.getCurrentServerGroup();
			int l_fields = 0;
			for (Field l_field : l_holder.getDeclaredFields()) {
				if (ParameterImpl.class.isAssignableFrom(l_field.getType()) && Modifier.isPublic(l_field.getModifiers())) {
					assertNotNull(l_field.getName(), l_field.get(l_target));
					l_fields++;
				}
			}
			// Only the server-group holder has a count to match, the number of server-group
			// indexes counted above.
			if (l_holder == ServerGroupImpl.class)
				assertEquals(l_groupParams, l_fields);
		}
	}

	@Test
	public void modifyAnyParameterValidatesAndStores() throws Exception
	{
		run("action", "ModifyAnyParameter", "servergroup", "default", "parametername", "Bridelin.StorageServer.MaxDaslQuerySize", "parametervalue", "500");
		assertEquals(500, ParameterMaster.MAX_DASL_QUERY_SIZE.getIntValue());
		try (Connection l_conn = TestBase.connect(TestBase.getGlobalDatabaseName()); Statement l_stmt = l_conn.createStatement();
			 ResultSet l_rs = l_stmt.executeQuery("SELECT VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = 'Bridelin.StorageServer.MaxDaslQuerySize'")) {
			assertTrue(l_rs.next());
			assertEquals("500", l_rs.getString(1));
		}
		try {
			// A non-numeric value must be rejected with the message below and leave the stored 500
			// unchanged, as the final assertion checks.
			run("action", "ModifyAnyParameter", "servergroup", "default", "parametername", "Bridelin.StorageServer.MaxDaslQuerySize", "parametervalue", "many");
			fail();
		}
		catch (AdminInputException l_aie) {
			assertEquals("The value of Bridelin.StorageServer.MaxDaslQuerySize must be a whole number.", l_aie.getMessage(request(new HashMap())));
		}
		try {
			run("action", "ModifyAnyParameter", "servergroup", "default", "parametername", "Bridelin.No.Such", "parametervalue", "1");
			fail();
		}
		catch (AdminInputException l_aie) {
			assertEquals("There is no parameter named Bridelin.No.Such.", l_aie.getMessage(request(new HashMap())));
		}
		assertEquals(500, ParameterMaster.MAX_DASL_QUERY_SIZE.getIntValue());
	}

	@Test
	public void newUserBandwidthQuotaOfSeveralGigabytes() throws Exception
	{
		// The value is in megabytes: 4096 * 1048576 = 4294967296 bytes, beyond int range, so the
		// expected value is computed in long.
		run("action", "ModifyParameters", "name", "default", "Bridelin.Security.NewUserIntervalBandwidthQuotaBytes", "4096");
		assertEquals(4096L * 1048576, Parameters.getNewUserBandwidthQuotaBytes());
	}

	@Test
	public void currentServerGroupInheritsWhereNotOverridden() throws Exception
	{
		// The static current group is saved by reflection and restored in finally, so later tests
		// see the original group.
		Field l_current = ServerGroupImpl.class.getDeclaredField("m_currentServerGroup");
		l_current.setAccessible(true);
		Object l_saved = l_current.get(null);
		try {
			// Every one of the 128 slots gets its default value and only one is flagged as
			// overridden; every other parameter must report itself inherited.
			String[] l_values = new String[128];
			Boolean[] l_overridden = new Boolean[128];
			for (int i = 0; i < 128; i++) {
				l_values[i] = ParameterData.getDefaultValue(i);
				l_overridden[i] = Boolean.valueOf(i == 117);
			}
			ServerGroupImpl.loadCurrentServerGroup("sgcurrent", l_values, l_overridden);
			ServerGroup l_sg = ServerGroupImpl.getCurrentServerGroup();
			assertFalse(l_sg.getServerGroupParameter(Parameters.SMB_DEBUG_LEVEL).isInherited());
			assertTrue(l_sg.getServerGroupParameter(Parameters.SMB_WORKGROUP).isInherited());
		}
		finally {
			l_current.set(null, l_saved);
		}
	}

	@Test
	public void virusScanSettings() throws Exception
	{
		// SG_default selects group default, so the stored group list becomes exactly {"default"}.
		run("action", "ModifyVirusScanParameters", "Bridelin.VirusScan.Enabled", "on", "SG_default", "on",
			"Bridelin.VirusScan.Class", "com.bridelin.fileSystem.virusScan.NoVirusScanner");
		assertTrue(Parameters.isVirusScanningEnabled());
		assertArrayEquals(new String[] { "default" }, ((StringArrayParameter) Parameters.getGlobalParameter(Parameters.VIRUSSCAN_SERVER_GROUPS)).getArrayValue());
		try {
			// A class that is not a virus scanner is rejected, and the configured class stays
			// unchanged.
			run("action", "ModifyVirusScanParameters", "Bridelin.VirusScan.Class", "java.lang.String");
			fail("not a virus scanner");
		}
		catch (AdminInputException l_expected) {
		}
		assertEquals("com.bridelin.fileSystem.virusScan.NoVirusScanner", Parameters.getVirusScanningClass());
		// A submit with no Enabled field and no SG_ fields disables scanning and empties the group
		// list, as an unchecked checkbox is simply absent.
		run("action", "ModifyVirusScanParameters", "Bridelin.VirusScan.Class", "com.bridelin.fileSystem.virusScan.NoVirusScanner");
		assertFalse(Parameters.isVirusScanningEnabled());
		assertEquals(0, ((StringArrayParameter) Parameters.getGlobalParameter(Parameters.VIRUSSCAN_SERVER_GROUPS)).getArrayValue().length);
		assertEquals("The virus rescan has been started.", run("action", "VirusRescan", "target", "index.html").field("msg"));
	}
}
