package com.bridelin.common;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridelin.testbase.TestBase;

import org.junit.Test;

/** The server start refuses to run without a valid licence. */
public class LicenceCheckTest
{
	@Test
	public void startWithoutLicenceIsRefused() throws Exception
	{
		TestBase.init();
		try
		{
			ParameterMaster.reload();
			fail("the start must not pass the licence check");
		}
		catch (RuntimeException l_re)
		{
			assertTrue(l_re.getMessage(), l_re.getMessage().contains("License is invalid"));
		}
		finally
		{
			TestBase.loadParametersPastLicenceCheck();
		}
	}
}
