package com.bridelin.webdav.server;

import com.bridelin.storageServer.admin.servlet.RemoteAdminServlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRegistration;

/**
 * Registers RemoteAdminServlet in this webapp at the path its senders call:
 * "/" + RemoteAdminServlet.getBridelinServletName() + "/", unless the container already runs the
 * remote-admin webapp at that path (the bundled Tomcat with the installer's remote-admin step on).
 */
public class RemoteAdminRegistration implements ServletContextListener
{
	public void contextInitialized(ServletContextEvent p_event)
	{
		ServletContext l_remoteAdmin = p_event.getServletContext().getContext("/" + RemoteAdminServlet.getBridelinServletName());
		if (l_remoteAdmin != null && l_remoteAdmin != p_event.getServletContext())
			return;
		ServletRegistration.Dynamic l_reg = p_event.getServletContext().addServlet("RemoteAdminServlet", RemoteAdminServlet.class);
		l_reg.addMapping("/" + RemoteAdminServlet.getBridelinServletName() + "/*");
		l_reg.setLoadOnStartup(3);
	}

	public void contextDestroyed(ServletContextEvent p_event)
	{
	}
}
