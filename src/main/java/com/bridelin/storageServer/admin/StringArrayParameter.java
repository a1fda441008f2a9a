package com.bridelin.storageServer.admin;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A parameter holding a comma separated list. Empty elements (e.g. from a trailing comma) are
 * dropped, so "A,B," gives {"A","B"} and "" gives an empty array.
 */
public class StringArrayParameter extends ParameterImpl
{
	public StringArrayParameter(int p_index, String p_name, String p_defaultValue, boolean p_isGlobal)
	{
		super(p_index, p_name, p_defaultValue, p_isGlobal);
	}

	public String[] getArrayValue()
	{
		return toArray(getValue());
	}

	protected String checkValid(String p_value)
	{
		return (p_value == null) ? "MUST_NOT_BE_EMPTY_STRING_FORMAT" : null;
	}

	static String[] toArray(String p_value)
	{
		Vector l_list = new Vector();
		StringTokenizer l_tok = new StringTokenizer(p_value == null ? "" : p_value, ",");
		while (l_tok.hasMoreTokens()) {
			String l_item = l_tok.nextToken().trim();
			if (l_item.length() > 0)
				l_list.add(l_item);
		}
		String[] l_result = new String[l_list.size()];
		l_list.copyInto(l_result);
		return l_result;
	}
}
