package com.bridelin.storageServer.admin;

import com.bridelin.storageServer.api.Parameters;

/**
 * A parameter holding free text.
 */
public class StringParameter extends ParameterImpl
{
	public StringParameter(int p_index, String p_name, String p_defaultValue, boolean p_isGlobal)
	{
		super(p_index, p_name, p_defaultValue, p_isGlobal);
	}

	/**
	 * Form for values that are shown only through the extra security procedure (e.g. passwords).
	 */
	public StringParameter(int p_index, String p_name, String p_defaultValue, boolean p_isGlobal, boolean p_isValueHidden)
	{
		super(p_index, p_name, p_defaultValue, p_isGlobal, p_isValueHidden);
	}

	/**
	 * Any text is valid, except that the lock token (24) must not be empty.
	 */
	protected String checkValid(String p_value)
	{
		if (p_value == null)
			return "MUST_NOT_BE_EMPTY_STRING_FORMAT";
		if (getIndex() == Parameters.LOCK_TOKEN)
			return super.checkValid(p_value);
		return null;
	}
}
