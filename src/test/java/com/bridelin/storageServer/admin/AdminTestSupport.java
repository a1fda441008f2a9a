package com.bridelin.storageServer.admin;

import com.bridelin.common.ParameterMaster;
import com.bridelin.testbase.TestBase;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

import org.junit.BeforeClass;

/**
 * Runs admin actions as the admin pages do: one AdminReqHandler per request, the page passing
 * itself. Requests and responses are small in-memory fakes.
 */
public abstract class AdminTestSupport
{
	@BeforeClass
	public static void initDatabase() throws Exception
	{
		TestBase.init();
	}

	/** The answer of one action: the page written (a form posting to the target) and the headers. */
	public static class Result
	{
		public final StringWriter body = new StringWriter();
		public final Map headers = new HashMap();
		public int status = 200;

		/** The value of the hidden field p_name of the written page, or null. */
		public String field(String p_name)
		{
			String l_page = body.toString();
			String l_key = "name=\"" + p_name + "\" value=\"";
			int i = l_page.indexOf(l_key);
			return (i < 0) ? null : l_page.substring(i + l_key.length(), l_page.indexOf('"', i + l_key.length()));
		}
	}

	/** Runs one action with the given name/value pairs. */
	public static Result run(String... p_nameValues) throws Exception
	{
		Map l_params = new HashMap();
		for (int i = 0; i < p_nameValues.length; i += 2)
			l_params.put(p_nameValues[i], p_nameValues[i + 1]);
		Result l_result = new Result();
		try {
			new AdminReqHandler().actionDispatch(request(l_params), response(l_result), page());
		}
		finally {
			reloadParametersIfNeeded();
		}
		return l_result;
	}

	/**
	 * A parameter change makes the server reload its parameters, which runs the licence check;
	 * with no licence key in tests that leaves ParameterMaster not ready: load them again past it.
	 */
	public static void reloadParametersIfNeeded() throws Exception
	{
		if (!ParameterMaster.isReady())
			TestBase.loadParametersPastLicenceCheck();
	}

	public static HttpServletRequest request(final Map p_params)
	{
		return (HttpServletRequest) Proxy.newProxyInstance(AdminTestSupport.class.getClassLoader(),
			new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
				switch (method.getName()) {
					case "getParameter": return p_params.get(args[0]);
					case "getParameterValues": return p_params.containsKey(args[0]) ? new String[] { (String) p_params.get(args[0]) } : null;
					case "getParameterNames": return Collections.enumeration(p_params.keySet());
					case "getParameterMap": return p_params;
					case "getRemoteAddr": return "127.0.0.1";
					case "getCharacterEncoding": return "UTF-8";
					case "getHeaders": return Collections.emptyEnumeration();
					default: return null;
				}
			});
	}

	public static HttpServletResponse response(final Result p_result)
	{
		final PrintWriter l_writer = new PrintWriter(p_result.body);
		return (HttpServletResponse) Proxy.newProxyInstance(AdminTestSupport.class.getClassLoader(),
			new Class[] { HttpServletResponse.class }, (proxy, method, args) -> {
				switch (method.getName()) {
					case "getWriter": return l_writer;
					case "setStatus": p_result.status = ((Integer) args[0]).intValue(); return null;
					case "addHeader": case "setHeader": p_result.headers.put(args[0], args[1]); return null;
					case "isCommitted": return Boolean.FALSE;
					default: return null;
				}
			});
	}

	/** The page: its servlet config gives a servlet context that knows no MIME types. */
	public static HttpJspPage page()
	{
		final ClassLoader l_loader = AdminTestSupport.class.getClassLoader();
		final Object l_context = Proxy.newProxyInstance(l_loader, new Class[] { ServletContext.class }, (proxy, method, args) -> null);
		final Object l_config = Proxy.newProxyInstance(l_loader, new Class[] { ServletConfig.class },
			(proxy, method, args) -> method.getName().equals("getServletContext") ? l_context : null);
		return (HttpJspPage) Proxy.newProxyInstance(l_loader, new Class[] { HttpJspPage.class },
			(proxy, method, args) -> method.getName().equals("getServletConfig") ? l_config : null);
	}
}
