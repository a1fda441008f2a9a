package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.api.Context;

/**
* Class Parameter for a Class that implements
* com.bridelin.security.api.SessionLifecycle, and upon a parameter update
* re-instantiates the SessionLifecycle.
*/
public class SessionLifecycleClassParameter extends JavaClassParameter
{

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/SessionLifecycleClassParameter.java,v 42.0 2003/12/05 01:58:26 jdoe Exp $");

	public SessionLifecycleClassParameter(int p_index, String p_name, String p_defaultValue, boolean p_isGlobal, String p_baseClassName) {
		super(p_index, p_name, p_defaultValue, p_isGlobal, p_baseClassName);
	}

	public void setParameterValue(String p_value, Context p_context) throws BridelinException, NumberFormatException
	{
		// The superclass stores the value first. If it throws, the session manager instance is not
		// reloaded, so the old SessionLifecycle stays in use.
		super.setParameterValue(p_value, p_context);
		
		//force reload of the class specified
		InstanceManager.reloadSessionManagerBaseInstance();
	}

	
}
