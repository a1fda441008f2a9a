package com.bridelin.webdav.xml.report;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DaslQuery;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.VersionException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.ReportNotSupportedException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.VCR;
import com.bridelin.webdav.VHR;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.WebdavResponse;
import com.bridelin.webdav.WebdavStatusImpl;
import com.bridelin.webdav.dasl.DaslResultSetImpl;
import com.bridelin.webdav.xml.PropfindResponse;
import com.bridelin.webdav.xml.ReportDocHandler;

import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/**
 * The <code>VTreeReportImpl</code> implements the DeltaV reports:
 * <ul>
 * <li>version-tree
 * </ul>
 *
 */
public class VTreeReportImpl implements Report {

	/** Current Document Handler */
	private ReportDocHandler m_docHandler;

	/** Parser being used */
	private SinglePropElementParserImpl m_parser;

	/**
	 * Constructs a <code>VTreeReportImpl</code> object
	 * @param p_docHandler the document handler being used
	 */
	public VTreeReportImpl(ReportDocHandler p_docHandler) {
		m_docHandler = p_docHandler;
		// The handler's parser must be a SinglePropElementParserImpl, or this cast throws
		// ClassCastException.
		m_parser = (SinglePropElementParserImpl)m_docHandler.getParser();
	}

	public String getName() {
		return "version-tree";
	}

	public void doReport(	BridelinServletContext p_context,
							WebdavRequestImpl p_wdReq,
							WebdavStatusImpl p_status,
							String p_depthHeader)
			throws BridelinException {

		// The parser must also be an AllpropElementParserImpl at this point, or the cast throws
		// ClassCastException.
		String l_propfindType = ((AllpropElementParserImpl)m_parser).getPropfindType();
		int l_depth;

		try {
			// A missing Depth header is treated as "0". An unparsable value becomes a
			// PlugInException.
			l_depth = WebdavUtil.getDepthCode(p_depthHeader==null ? "0" : p_depthHeader);
		}
		catch (InternalException l_ie){
			throw new PlugInException("Invalid depth header");
		}

		if (m_docHandler == null ) {
			p_status.doError(	p_context,
								HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null);
			XSSLog.log(	XSSLog.WEBDAV_ERROR, "VTreeReportImpl:99",
						"No doc handler found");
			return;
		}

		if (p_wdReq.isPrincipalRequest())
			throw new ReportNotSupportedException(p_context);

		Vector l_propList = new Vector();
		if (m_parser != null)
			l_propList = m_parser.getPropList();

		VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();

		boolean l_bExpandRevisions = false;


		/* The version-tree report can be run on any VCR or VHR */
		WebdavResource l_resource = WebdavResource.getWebdavResource(l_vServer, p_wdReq.getRequestFullPath(), false, p_context);
		
		// A resource that is not constructed is only accepted at depth 0.
		if(!l_resource.isConstructed() && l_depth != 0)
			throw new VersionException(VersionException.METHOD_NOT_SUPPORTED, p_context);

		// Only VHR and VCR resources can be reported on. Anything else raises VersionException(METHOD_NOT_SUPPORTED).
		if(! (l_resource instanceof VHR || l_resource instanceof VCR))
			throw new VersionException(VersionException.METHOD_NOT_SUPPORTED, p_context);
	

		DaslResultSetImpl l_daslRes = DaslQuery.executeQuery(	l_vServer,
																p_wdReq.getRequestFullPath(),
																l_depth, new Vector(0), (ContextImpl)p_context, true,
																-1, l_propfindType, l_propList,
																false,  l_resource);
		DirectoryEntry l_dirent;
		// An empty result can mean a missing entry or a missing read permission. These checks
		// produce 404 or a read error before the query is retried.
		if (l_daslRes.getQueryResultSize() == 0) {
			/* If we get nothing back from our query, then we now want to check the permissions on the resource to make
			 * sure the user actually doesn't have access.
			 */
			l_dirent = (DirectoryEntry)l_resource.getEntry();

			/* If there is no current entry, return a 404 */
			if(l_dirent == null){
				p_status.doError(p_context,HttpServletResponse.SC_NOT_FOUND,null);
				return;
			}
			/* If they can't read the current resource, report a read error */
			if(!p_context.isEntryReadable(l_dirent)){
				throw new EntryReadException(l_vServer, p_wdReq.getRequestFullPath(), p_context);
			}
			/* otherwise run the query again */
			l_daslRes = DaslQuery.executeQuery(	l_vServer,
												p_wdReq.getRequestFullPath(),
												l_depth, new Vector(0), p_context, true,
												-1, l_propfindType, l_propList,
												false,  l_resource);
			/* If there is still nothing, report a read error */
			if(l_daslRes.getQueryResultSize() == 0){
				throw new EntryReadException(l_vServer, p_wdReq.getRequestFullPath(), p_context);
			}

		}

		// Exactly one entry must come back. Several entries are refused the same way as a
		// non-version resource.
		if(l_daslRes.getQueryResultSize() != 1) {
			throw new VersionException(VersionException.METHOD_NOT_SUPPORTED, p_context);
		}

		l_dirent = (DirectoryEntry)l_daslRes.getFirstFileSystemEntry();

		if(l_dirent instanceof File) {
			File l_file = (File)l_dirent;

			if(l_file.isRevisionable()){
				// For revisionable files, PropfindResponse is told to expand revisions.
				l_bExpandRevisions = true;
			}

			/* If the history of a VCR that is checked out-in-place is requested, target an earlier version
			 * rather than the checked out one
			 */
			if(	l_resource instanceof VCR && l_file.isCheckedOutInPlace()) {
				/* set the target to the second version in the list */
				int rgVersions[] = null;
				rgVersions = l_file.getFileVersionIDs();

				// Index 1 is the second version ID. So a checked-out-in-place VCR is expected to
				// have at least two version IDs.
				l_file.setFileVersionTarget(rgVersions[1]);
			} 
		}
		else
			throw new VersionException(VersionException.METHOD_NOT_SUPPORTED, p_context);


		WebdavResponse l_wdRes = new WebdavResponse(p_status, p_wdReq, p_context);

		PropfindResponse.print(p_wdReq, l_wdRes, l_daslRes, l_bExpandRevisions);
	}

	/**
	 * Block use of private default constructor
	 */
	private VTreeReportImpl() {
		// off limits
	}

static private final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/report/VTreeReportImpl.java,v 42.3 2004/04/30 23:41:41 rroe Exp $");
}
