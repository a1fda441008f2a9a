/*
 * Tests the sequence generator against the database that TestBase.init prepares once: single
 * values and ranges that follow each other, values that outlast a caller's rollback, and failure
 * on an unknown name. Each test reads a value first and checks later values against it, so no test
 * depends on where the sequence currently stands.
 */
package com.bridelin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.testbase.TestBase;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sequences of XY_SEQUENCES, drawn on their own connection. */
public class SequenceGeneratorTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		TestBase.init();
	}

	@Test
	public void valuesAndRangesFollowEachOther() throws Exception
	{
		int l_first = SequenceGenerator.getNextval("xy_storage_locations");
		// If getNextval returned 40, a range of 5 must begin at 41 and use 41 to 45, so the next
		// single value is 46, which is l_first + 6.
		assertEquals(l_first + 1, SequenceGenerator.getRangeBegin("xy_storage_locations", 5));
		assertEquals(l_first + 6, SequenceGenerator.getNextval("xy_storage_locations"));
	}

	@Test
	public void valueOutlivesTheCallersRollback() throws Exception
	{
		JDBCConnection l_caller = JDBCConnectionPool.borrowBaseConnection();
		try
		{
			int l_value = SequenceGenerator.getNextval("xy_storage_locations");
			// The rollback is on a separately borrowed base connection, so the drawn value stays
			// used and the next value follows it by one.
			l_caller.rollback();
			assertEquals(l_value + 1, SequenceGenerator.getNextval("xy_storage_locations"));
		}
		finally
		{
			JDBCConnectionPool.returnConnection(l_caller);
		}
	}

	@Test
	public void unknownSequenceFailsAndKeepsNoConnection() throws Exception
	{
		try
		{
			SequenceGenerator.getNextval("no_such_sequence");
			fail();
		}
		catch (InternalException l_ie)
		{
			// expected
		}
		// A fresh borrow after the failure checks that the pool still hands out an open
		// connection.
		JDBCConnection l_conn = JDBCConnectionPool.borrowBaseConnection();
		assertFalse(l_conn.isClosed());
		JDBCConnectionPool.returnConnection(l_conn);
	}
}
