package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Corresponds to a single step in the upgrade
 * The context in which steps are executed is an {@link UpgradeContext}, which is constructed by an {@link Upgrade}.
 * @see Upgrade
 */
public class UpgradeStep
{
	protected int m_subVersion;
	protected String m_stepMethod;		// the method name for the step
	protected String m_stepMsg;			// what to announce while the step is being executed
	protected String[] m_stepMsgArgs;
	protected String m_stepID;				// string identifying the step, recorded in the restart table

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/engine/UpgradeStep.java,v 1.5 2004/09/15 20:35:24 rroe Exp $");		

    public UpgradeStep(int p_subVersion, String p_stepMethod, String p_stepMsg, String p_stepID)
    {
        // With no message argument, an empty array is stored rather than null.
        this(p_subVersion, p_stepMethod, p_stepMsg, new String[0], p_stepID);
    }

    public UpgradeStep(int p_subVersion, String p_stepMethod, String p_stepMsg, String p_stepMsgArg,
			String p_stepID)
    {
        this(p_subVersion, p_stepMethod, p_stepMsg, new String[]{p_stepMsgArg}, p_stepID);
    }

    public UpgradeStep(int p_subVersion, String p_stepMethod, String p_stepMsg, String[] p_stepMsgArgs,
			String p_stepID)
    {
        m_subVersion = p_subVersion;
        m_stepMethod = p_stepMethod;
        m_stepMsg = p_stepMsg;
		m_stepMsgArgs = p_stepMsgArgs;
        m_stepID = p_stepID;
    }

    /**
     * Invokes a public method named m_stepMethod, declared or inherited, on the context's Upgrade.
     * That method must take exactly one UpgradeContext parameter.
     */
    public void step(UpgradeContext p_upgradeContext) throws InstallModelException, NoValueException
    {
       Exception l_e = null;
       Upgrade l_upgrade = p_upgradeContext.getUpgrade();

        try
        {
            // find the method to run
            Method l_method = l_upgrade.getClass().getMethod(m_stepMethod, new Class[]{ upgradeContextClass == null 
					? (upgradeContextClass = classForName("com.bridelin.installer.engine.UpgradeContext")) : upgradeContextClass });
            
            // invoke the method
            l_method.invoke(l_upgrade, new UpgradeContext[] { p_upgradeContext });
        }
        catch (NoSuchMethodException l_nsme)
        {
            l_e = l_nsme;
        }
        catch (IllegalAccessException l_iae)
        {
            l_e = l_iae;
        }
        catch (InvocationTargetException l_ite)
        {
            // Exceptions thrown inside the step method are unwrapped, so the cause is the step's own
            // exception; an Error stays inside the reflection wrapper, which carries it as its cause.
            l_e = l_ite.getTargetException() instanceof Exception ? (Exception) l_ite.getTargetException() : l_ite;
        }

        if (l_e != null)
        {
            l_e.printStackTrace();
            // A missing method, an inaccessible method and a failing method are all reported as
            // "Illegal method".
            throw new InstallModelException("UPGRADE","Illegal method: '"+m_stepMethod+"'",l_e);
        }
    }

	// Lazily resolved class object for UpgradeContext
	static Class upgradeContextClass;

	/**
	 * A ClassNotFoundException becomes NoClassDefFoundError, so callers need no checked-exception
	 * handling.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException l_cnfe)
		{
			throw new NoClassDefFoundError(l_cnfe.getMessage());
		}
	}
}
