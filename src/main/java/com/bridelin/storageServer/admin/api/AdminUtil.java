package com.bridelin.storageServer.admin.api;

import com.bridelin.common.CacheMaster;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.virusScan.VirusRescanThread;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.util.XSSLog;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class AdminUtil
{
	/*
	 * Reloads all parameters on all servers
	 */
	public static void reloadParameters()
	{
		// Any BridelinException, including a failed commit, is logged and turned into an unchecked
		// RuntimeException that carries no cause.
		try
		{
			Context context = null;
			try
			{
				// The action name goes into the context's logger IP address property.
				context = getContextForAdmin("ReloadParameters");

				CacheMaster.setReloadParams(context);
				InternalAdminUtil.reloadAllServers(context,CacheMaster.getReloadProperties(context));
				context.commitContext();
				// Clearing the reference makes the finally block roll back only when a step before
				// this one failed.
				context=null;
			}
			finally
			{
				if(context!=null) context.rollbackContext();
			}
		}
		catch(BridelinException e)
		{
			XSSLog.logException(XSSLog.ADMIN_ERROR,"AdminUtil:80", e);
			throw new RuntimeException();
		}

	}

	/*
	 * Counts the initializations so that shutdownServer only stops the threads on the last call.
	 */
	public static synchronized void loadParameters()
	{
		// Every call that returns must be matched by one shutdownServer call, because the threads stop only
		// when the count returns to zero.
		ParameterMaster.init();
		// The servlets' start: without parameters loaded past the licence check they do not go
		// into service (no destroy call follows), and the container answers their requests with
		// an error status.
		if (!ParameterMaster.isReady())
			throw new IllegalStateException("AdminUtil:70 - the server does not start: ParameterMaster did not load (see its start messages: licence check)");
		m_initCount++;
	}

	public static synchronized void shutdownServer()
	{
		if ( XSSLog.m_bAdminTrace ) XSSLog.log(XSSLog.ADMIN_TRACE,"AdminUtil:95","shutdownServer called");

		//stop all the threads that have to do with parameters
		if ( --m_initCount == 0 )
		{
			ParameterMaster.stopAllThreads();
		}
	}


	public static String getDisplayFromPrincipalID(String principalID, MessageBundle msgBun)
	{
		String display=null;
		//look up the principal ID
		//
		try
		{
			Principal principal = PrincipalManager.findPrincipal(principalID);
			// Order matters: a real principal's display name wins, the three public pseudo-IDs map
			// to bundle labels, and anything else shows the raw ID.
			if(principal!=null)
				display = principal.getDisplayName();
			else if(principalID.equals("ALL_PRINCIPALS@PUBLIC"))
				display = msgBun.getString("PUBLIC");
			else if(principalID.equals("AUTHENTICATED@PUBLIC"))
				display = msgBun.getString("AUTHENTICATED");
			else if(principalID.equals("OWNER@PUBLIC"))
			{
				display = msgBun.getString("LABEL_OWNER");
			}
			else
				display = principalID;

		}
		catch(com.bridelin.common.api.BridelinException e)
		{
			XSSLog.log(XSSLog.ADMIN_ERROR,"AdminUtil:91",
						"Error getting the display name for "+principalID);
			// A failed lookup falls back to the raw ID instead of propagating.
			display = principalID;
		}

		return display;
	}



	public static Context getContextForAdmin(String p_logIPAddress)
	throws BridelinException
	{
		if(p_logIPAddress == null || p_logIPAddress == ""){
			throw new PlugInException("AdminUtil:140 p_logIPAddress cannot be null or empty");
		}

		Properties prop = new Properties();
		if (p_logIPAddress != null)
		{
			// The value is recorded as the logger IP address of the new context.
			prop.put("Bridelin.Logger.IPAddress", p_logIPAddress);
		}

		UserBase user = null;
		Context context = null;
		try
		{
			user = PrincipalManager.getUnauthenticatedPrincipal();
			context = ContextFactory.create(user, prop);
		}
		catch(BridelinException xe)
		{
			XSSLog.logException(XSSLog.ADMIN_ERROR,"AdminUtil:103", "Could not get user or context", xe);
			// Callers only ever see PlugInException: one is rethrown as is, and any other
			// BridelinException is wrapped.
			if(xe instanceof PlugInException)
				throw (PlugInException)xe;
			else
				throw new PlugInException("AdminUtil: 116", xe);
		}

		// The context belongs to the unauthenticated principal but is given the admin file-system
		// security manager.
		context.setFileSystemSecurityManager(FileSystemAdminSecurityManager.getInstance());
		return context;
	}

	public static String virusRescan(HttpServletRequest req){
		VirusRescanThread rescan = new VirusRescanThread();
		// Returns at once with the started message and does not wait for the rescan to finish.
		rescan.start();
		return InternalAdminUtil.translateAdminString(req, "RESCAN_STARTED");
	}

    private static int m_initCount = 0;
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/api/AdminUtil.java,v 42.3 2004/07/02 00:27:16 devuser Exp $");


	private AdminUtil(){}
}
