package com.bridelin.storageServer.admin;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.api.Context;

/**
 * Class parameter for the user lifecycle (PrincipalManagerBase) class; upon a parameter update
 * the principal manager is re-instantiated.
 */
public class UserLifecycleClassParameter extends JavaClassParameter
{
	public UserLifecycleClassParameter(int p_index, String p_name, String p_defaultValue, boolean p_isGlobal, String p_baseClassName)
	{
		super(p_index, p_name, p_defaultValue, p_isGlobal, p_baseClassName);
	}

	public void setParameterValue(String p_value, Context p_context) throws BridelinException, NumberFormatException
	{
		super.setParameterValue(p_value, p_context);

		//force reload of the class specified
		InstanceManager.reloadPrincipalManagerBaseInstance();
	}
}
