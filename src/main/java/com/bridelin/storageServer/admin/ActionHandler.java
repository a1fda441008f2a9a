package com.bridelin.storageServer.admin;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * Base of the bulk load record handlers: one instance holds one record and performs its action.
 * Action codes: 1 add, 2 modify, 3 delete, 4 addmember, 5 removemember, 6 move.
 */
public abstract class ActionHandler
{
	private static final String[] ACTION_NAMES = { "add", "modify", "delete", "addmember", "removemember", "move" };
	private static final String[] DATA_TYPES = { "users", "groups", "dirs", "perms" };

	/** The action code of this record. */
	protected int m_action;

	protected ActionHandler()
	{
	}

	public String getActionName()
	{
		return getActionName(m_action);
	}

	/**
	 * The name of an action code; the code itself as text if unknown.
	 */
	public static String getActionName(int p_action)
	{
		if (p_action >= 1 && p_action <= ACTION_NAMES.length)
			return ACTION_NAMES[p_action - 1];
		return Integer.toString(p_action);
	}

	/**
	 * The code of an action name (any case), or -1.
	 */
	public static int getActionCode(String p_name)
	{
		for (int i = 0; i < ACTION_NAMES.length; i++) {
			if (ACTION_NAMES[i].equalsIgnoreCase(p_name))
				return i + 1;
		}
		return -1;
	}

	/**
	 * True for users, groups, dirs and perms (any case).
	 */
	public static boolean isValidDataType(String p_dataType)
	{
		for (int i = 0; i < DATA_TYPES.length; i++) {
			if (DATA_TYPES[i].equalsIgnoreCase(p_dataType))
				return true;
		}
		return false;
	}

	/**
	 * Performs the action of this record.
	 */
	public abstract void process(Context p_context) throws BridelinException;
}
