package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavStatusImpl;

/**
 * The <code>Report</code> interface represents a report which can be run
 * against a given resource on the bridelin server.
 *
 */
public interface Report {
	/**
	 * Returns the name of the report.
	 * @return the name of the report
	 */
	public String getName();

	/**
	 * Executes the report and writes its response.
	 * @param p_context the current servlet context
	 * @param p_wdReq the current webdav request
	 * @param p_status the current status
	 * @param p_depthHeader the depth request header
	 * @throws BridelinException if there is any kind of problem in the report execution
	 */
	public void doReport(	BridelinServletContext p_context,
							WebdavRequestImpl p_wdReq,
							WebdavStatusImpl p_status,
							String p_depthHeader)
			throws BridelinException;
}
