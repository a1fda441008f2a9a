package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.api.Parameters;

/**
 * Class which represents Integer Parameter objects used within the system.
 * Objects instantiated from this class actually represent fields (parameters)
 * maintained within the system.
 */
public class IntegerParameter extends ParameterImpl {

	public IntegerParameter(int p_index, String p_name, int p_defaultValue,
			boolean p_isGlobal, int p_minimumValue) {
		super(p_index, p_name, Integer.toString(p_defaultValue), p_isGlobal);
		this.m_minimumValue = p_minimumValue;
	}

	public int getIntValue() {
		return Integer.parseInt(this.getValue());
	}

	public void setIntValue(int p_value, Context p_context)
			throws NumberFormatException, BridelinException {
		// This calls the base class directly, so the connection-bound checks in the override below
		// do not run for this path.
		super.setParameterValue(Integer.toString(p_value), p_context);
	}

	public void setParameterValue(String p_value, Context p_context)
			throws NumberFormatException, BridelinException {
		// A null or non-numeric value makes parseInt throw, which is turned into an
		// AdminInputException in the catch below.
		try {
			// Check for max connections that is set below base minimum
			if ((getIndex() == Parameters.BASE_MAX_CONNECTIONS && Integer
					.parseInt(p_value) < Parameters.getBaseMinConnections())
					||
					// Check for minimum connections that exceeds the maximum connections
					(getIndex() == Parameters.BASE_MIN_CONNECTIONS && Integer
							.parseInt(p_value) > Parameters.getBaseMaxConnections())) {
				throw new AdminInputException("IntegerParameter:57",
						"MAX_CONNECTIONS_MUST_EXCEED_MIN", p_context);
			}
			super.setParameterValue(p_value, p_context);
		}
		catch (NumberFormatException l_nfe) {
			throw new AdminInputException("IntegerParameter:57", "MUST_BE_VALID_INTEGER_FORMAT",
					new String[] {getName()}, p_context);
		}
	}

	/**
	 * Check if the value supplied for this parameter is of a valid value.
	 * In the case of this paramter, the value must be a number and cannot
	 * be below the minimum required value.  If invalid, then the format for
	 * the error is returned.
	 */
	protected String checkValid(String p_value) {
		try {
			int l_iValue = Integer.parseInt(p_value);

			// Next check the minimum value allowed.  If below that, then invalid data
			if (l_iValue < this.m_minimumValue) {
				return "INT_VALUE_TOO_LOW_FORMAT";
			}
			return null;
		}
		catch (NumberFormatException l_nfe) {
			return "MUST_BE_VALID_INTEGER_FORMAT";
		}
	}

	private int m_minimumValue = 0;

	private static final String RCSVersion = ClassVersionCache
			.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/IntegerParameter.java,v 42.0 2003/12/05 01:58:26 devuser Exp $");
}
