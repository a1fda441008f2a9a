/*
 * Records the byte counts of file system read and write events against the database of the
 * document store that owns the file's top-level directory. Only directions covered by the
 * bandwidth-limits parameter are recorded. A request event records its requested bytes; any other
 * event records actual minus requested bytes. One instance is created in a static field and handed
 * out by getInstance. Storage errors are logged and the context is rolled back; they are never
 * passed on to the caller.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.sql.BandwidthUsedListenerSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemBandwidthEvent;
import com.bridelin.storageServer.api.FileSystemBandwidthListener;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

/** Records bandwidth usage of file system reads and writes */

public class BandwidthUsedListener implements FileSystemBandwidthListener
{
	private BandwidthUsedListener()
	{
	}
	/**
	 * Throws if called during this class's static initialization before the singleton field has
	 * been assigned, such as when class loading loops back here.
	 */
	public static BandwidthUsedListener getInstance()
	{
		if ( m_singleton == null )
			throw new NullPointerException("probable circular dependency");
		return m_singleton;
	}

	public void fileSystemBandwidth(Context p_context, FileSystemBandwidthEvent p_event)
	{
		try
		{
			String l_fileFullPath = p_event.getFullPath();
			VirtualServer l_virtualServer = p_event.getVirtualServer();

			long l_amount = 0;
			if ( p_event.isRequest() )
			{
				l_amount = p_event.getRequestBytes();
			}
			else
			{
				// Records only the correction: with 1000 bytes requested and 800 actually moved,
				// -200 is recorded.
				l_amount = p_event.getActualBytes() - p_event.getRequestBytes();
			}

			// A zero amount skips the parameter check and all database work.
			if ( l_amount != 0 )
			{
				boolean l_isRead = p_event.isRead();
				int l_bandwidthEnabled = Parameters.getBandwidthLimitsEnabled();

				// 3 = track both directions, 1 = downloads only, 2 = uploads only
				if ( (l_bandwidthEnabled == 3 )
					|| ( (l_bandwidthEnabled == 1 ) && ( l_isRead ) )
					|| ( (l_bandwidthEnabled == 2 ) && ( ! l_isRead ) ) )
				{
					JDBCConnection l_dbcon = null;
					String l_rootDir = FileSystemUtil.getTopLevelDirectory( l_fileFullPath );
					// A missing top-level directory raises a StorageServerException, which the
					// outer catch logs; nothing is recorded.
					FileSystemTopLevelDirectory l_rd = TopLevelDirectory.find( l_virtualServer, l_rootDir, p_context );
					if ( l_rd == null )
					{
						throw new StorageServerException( "BandwidthUsedListener:10", p_context );
					}

					try
					{
						String l_dbName = l_rd.getDocumentStoreName();
						// Requires the context to be a ContextImpl, since the connection comes
						// from that context and the directory's document store name.
						l_dbcon = ( (ContextImpl)p_context ).getDBConnection(l_dbName);

						// The SQL helper is looked up from the connection by this class's name, so
						// it can differ per database.
						BandwidthUsedListenerSql l_buls = (BandwidthUsedListenerSql)l_dbcon.sqlClassLookup(m_className);

						// Passes the current GMT time, the quota interval in hours, the signed
						// amount, the virtual server ID, and the top-level, second-level and full
						// paths.
						l_buls.fileSystemBandwidth(	l_dbcon,
								ServletUtil.getGMT(),
								Parameters.getBandwidthQuotaIntervalHours(),
								l_amount,
								( (VirtualServerImpl) l_virtualServer ).getID(),
								l_rootDir,
								FileSystemUtil.getSecondLevelDirectory( l_fileFullPath ),
								l_fileFullPath );
					}
					catch ( InternalException l_ie )
					{
						throw new StorageServerException( "BandwidthUsedListener:20", l_ie, p_context );
					}
				}
			}
		}
		catch ( StorageServerException l_sse )
		{
			XSSLog.logException(XSSLog.ERROR,"BandwidthUsedListener:30","StorageServerException",l_sse);
			// A failed rollback is ignored so the listener never throws out to the caller.
			try
			{
				p_context.rollbackContext();
			}
			catch ( BridelinException l_xe ) {} ;
		}

	}

	private static String m_className = "com.bridelin.fileSystem.BandwidthUsedListener";
	private static BandwidthUsedListener m_singleton = new BandwidthUsedListener();

	private static final String RCSVersion =
			ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/BandwidthUsedListener.java,v 42.2 2004/07/07 22:54:11 devuser2 Exp $");
}
