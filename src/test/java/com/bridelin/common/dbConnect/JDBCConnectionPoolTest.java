/*
 * Exercises JDBCConnectionPool through its static borrow and return calls, on the shared base pool
 * and on temporary pools built by newPool. A temporary pool is registered through
 * ConnectionPool.createTemporary and then fetched back from the JDBCConnectionPool cache by name
 * and type. Each test that makes one removes it from the cache at its end, so no later test picks
 * it up. The last test instead stores a custom pool row through a base connection and deletes it
 * again in finally.
 */
package com.bridelin.common.dbConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bridelin.testbase.TestBase;
import com.bridelin.util.api.ConnectionPool;

import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The connection pool: reuse, the maximum, and the expiry and leak rules. */
public class JDBCConnectionPoolTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		TestBase.init();
	}

	/** A temporary pool on the test's global database, registered as ConnectionPool makes it. */
	private static JDBCConnectionPool newPool(int p_expirationMinutes, int p_max, int p_deadSeconds) throws Exception
	{
		// Only the expiry minutes, the maximum and the dead seconds vary between tests; the
		// remaining two arguments are fixed at 0 and null.
		ConnectionPool l_pool = ConnectionPool.createTemporary("postgresql", TestBase.USER, TestBase.PASSWORD,
			TestBase.jdbcURL(TestBase.getGlobalDatabaseName()), p_expirationMinutes, p_max, 0, p_deadSeconds, null);
		// The tests work on the cached pool object, keyed by the created pool's name and the
		// temporary-pool type.
		return JDBCConnectionPool.getJDBCConnectionPool(l_pool.getName(), ConnectionPool.TEMP_POOL);
	}

	@Test
	public void baseConnectionsAreReusedAndTransactional() throws Exception
	{
		JDBCConnection l_first = JDBCConnectionPool.borrowBaseConnection();
		// With auto-commit off, the temporary table below stays inside an open transaction that is
		// never committed.
		assertFalse(l_first.getAutoCommit());
		l_first.prepareStatement("CREATE TEMPORARY TABLE POOL_TEST (X INTEGER)").executeUpdate();
		JDBCConnectionPool.returnConnection(l_first);

		JDBCConnection l_again = JDBCConnectionPool.borrowBaseConnection();
		try
		{
			// With no other borrower in between, the pool hands back the same object, which is
			// what lets the next check look at the first borrower's leftovers.
			assertSame(l_first, l_again);
			// the work the first borrower left open was rolled back on return
			ResultSet l_rs = l_again.getMetaData().getTables(null, null, "pool_test", null);
			// The lookup uses lower case because PostgreSQL stores the unquoted name POOL_TEST as
			// pool_test.
			assertFalse(l_rs.next());
			l_rs.close();
		}
		finally
		{
			JDBCConnectionPool.returnConnection(l_again);
		}
	}

	@Test
	public void borrowerWaitsForTheConnectionAtTheMaximum() throws Exception
	{
		// A maximum of one connection leaves the second borrower no free slot while l_held is out.
		final JDBCConnectionPool l_pool = newPool(60, 1, 300);
		final JDBCConnection l_held = JDBCConnectionPool.borrowConnection(l_pool.getPoolID(), l_pool.getType());
		// The one-element array lets the anonymous thread pass its result back to the test thread.
		final JDBCConnection[] l_got = new JDBCConnection[1];
		Thread l_waiter = new Thread() {
			public void run()
			{
				try
				{
					l_got[0] = JDBCConnectionPool.borrowConnection(l_pool.getPoolID(), l_pool.getType());
				}
				catch (Exception l_e)
				{
					// A failed borrow leaves l_got[0] null, so the assertSame below reports it.
					l_e.printStackTrace();
				}
			}
		};
		l_waiter.start();
		// After half a second the waiter must still be alive, which shows the borrow is blocking
		// rather than failing.
		l_waiter.join(500);
		assertTrue("second borrower must wait", l_waiter.isAlive());
		JDBCConnectionPool.returnConnection(l_held);
		// Returning the only connection should wake the waiter, which then receives that same
		// object.
		l_waiter.join(5000);
		assertSame(l_held, l_got[0]);
		JDBCConnectionPool.returnConnection(l_got[0]);
		JDBCConnectionPool.removePoolFromCache(l_pool.getPoolID());
	}

	@Test
	public void connectionHeldPastDeadSecondsIsDroppedAndClosedWhenReturned() throws Exception
	{
		// Dead seconds is 1, so a connection that is borrowed and not returned counts as dead
		// after one second.
		JDBCConnectionPool l_pool = newPool(60, 1, 1);
		JDBCConnection l_leaked = JDBCConnectionPool.borrowConnection(l_pool.getPoolID(), l_pool.getType());
		// The first check runs while the connection is still young and must leave it alone; the
		// second runs after 1.1 seconds and should drop it.
		l_pool.removeOldestConnectionIfDead();
		Thread.sleep(1100);
		l_pool.removeOldestConnectionIfDead();

		// its slot is free again, for a new connection
		JDBCConnection l_next = JDBCConnectionPool.borrowConnection(l_pool.getPoolID(), l_pool.getType());
		assertNotSame(l_leaked, l_next);
		// The dropped connection is closed when it comes back instead of being pooled again, while
		// the new one returns open.
		JDBCConnectionPool.returnConnection(l_leaked);
		assertTrue(l_leaked.isClosed());
		JDBCConnectionPool.returnConnection(l_next);
		assertFalse(l_next.isClosed());
		JDBCConnectionPool.removePoolFromCache(l_pool.getPoolID());
	}

	@Test
	public void expiredConnectionIsClosedInsteadOfReused() throws Exception
	{
		// An expiry of 0 minutes makes a connection expired by the time it is returned; the 5 ms
		// sleep makes sure some time has passed.
		JDBCConnectionPool l_pool = newPool(0, 2, 300);
		JDBCConnection l_first = JDBCConnectionPool.borrowConnection(l_pool.getPoolID(), l_pool.getType());
		Thread.sleep(5);
		JDBCConnectionPool.returnConnection(l_first);
		assertTrue(l_first.isClosed());
		// The replacement is a new connection opened for the same pool ID.
		JDBCConnection l_second = JDBCConnectionPool.borrowConnection(l_pool.getPoolID(), l_pool.getType());
		assertNotSame(l_first, l_second);
		assertEquals(l_pool.getPoolID(), l_second.getPoolID());
		JDBCConnectionPool.returnConnection(l_second);
		JDBCConnectionPool.removePoolFromCache(l_pool.getPoolID());
	}

	@Test
	public void savingAPoolKeepsAStoredFilterClassThatCannotBeLoaded() throws Exception
	{
		JDBCConnection l_dbcon = JDBCConnectionPool.borrowBaseConnection();
		try
		{
			// Stores a custom pool whose filter class names a class that does not exist, so
			// storing the pool must not need to load it.
			JDBCConnectionPool.createJDBCConnectionPool(l_dbcon, "FILTER_TEST", ConnectionPool.CUSTOM_POOL, TestBase.USER, TestBase.PASSWORD,
				"postgresql", TestBase.jdbcURL(TestBase.getGlobalDatabaseName()), 60, 2, 0, 300, null, null, 0, 0, "no.such.StorageFilter");
			// Changing the maximum goes through the stored pool parameters; the query then checks
			// both the new maximum and that the filter class survived the update.
			PoolParameters.findPoolByID(l_dbcon, "FILTER_TEST", ConnectionPool.CUSTOM_POOL).setMaxConnections(l_dbcon, 3);
			ResultSet l_rs = l_dbcon.prepareStatement("SELECT FILTER_CLASS, MAX_CONNECTIONS FROM XY_FILE_SYSTEMS WHERE NAME = 'FILTER_TEST'").executeQuery();
			assertTrue(l_rs.next());
			assertEquals(3, l_rs.getInt(2));
			assertEquals("no.such.StorageFilter", l_rs.getString(1));
			l_rs.close();
		}
		finally
		{
			// Cleanup is in finally and committed, so the FILTER_TEST row is removed even when an
			// assertion fails.
			JDBCConnectionPool.deleteJDBCConnectionPool(l_dbcon, "FILTER_TEST", ConnectionPool.CUSTOM_POOL);
			l_dbcon.commit();
			JDBCConnectionPool.returnConnection(l_dbcon);
		}
	}
}
