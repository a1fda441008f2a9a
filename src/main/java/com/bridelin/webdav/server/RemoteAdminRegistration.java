package com.bridelin.webdav.server;

import com.bridelin.storageServer.admin.servlet.RemoteAdminServlet;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRegistration;

/**
 * Registers RemoteAdminServlet in this webapp at the path its senders call:
 * "/" + RemoteAdminServlet.getBridelinServletName() + "/".
 */
public class RemoteAdminRegistration implements ServletContextListener
{
	public void contextInitialized(ServletContextEvent p_event)
	{
		ServletRegistration.Dynamic l_reg = p_event.getServletContext().addServlet("RemoteAdminServlet", RemoteAdminServlet.class);
		l_reg.addMapping("/" + RemoteAdminServlet.getBridelinServletName() + "/*");
		l_reg.setLoadOnStartup(3);
	}

	public void contextDestroyed(ServletContextEvent p_event)
	{
	}
}
