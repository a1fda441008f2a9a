/*
 * Repairs SQL Server document stores by dropping and recreating every index the table definitions
 * mark as clustered. Each store takes its table list from its DocstoreInstaller and its DDL from
 * its own TableHandler, so a rebuilt index matches the one a fresh install creates. Each index is
 * committed on its own, so a failure partway through keeps the indexes already rebuilt.
 */
package com.bridelin.installer.databases.mssql;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.MSSQLDocstoreInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * SQL Server repair jobs on document stores.
 */
public class MssqlCleanup
{
	/**
	 * Rebuilds the clustered indexes of every installed SQL Server document store: each index the
	 * table definitions mark as clustered is dropped and created again as a clustered index.
	 */
	public static void clusteredIndexCleanup(InstallModel p_model) throws BridelinException
	{
		DocstoreInfo[] l_docstores = p_model.getDocumentStores();
		for (int i = 0; i < l_docstores.length; i++)
		{
			// Stores of other vendors and stores not yet installed are skipped, so a mixed
			// installation changes only its installed SQL Server stores.
			if (!(l_docstores[i] instanceof MSSQLDocstoreInfo) || !l_docstores[i].isInstalled())
				continue;
			DatabaseInfoImpl l_info = (DatabaseInfoImpl) l_docstores[i];
			TableHandler l_handler = l_info.getTableHandler();
			SqlTable[] l_tables = ((DocstoreInstaller) l_info.getInstaller()).getFilesTables();
			Connection l_conn = l_info.getConnection();
			try
			{
				Statement l_stmt = l_conn.createStatement();
				try
				{
					for (int t = 0; t < l_tables.length; t++)
					{
						Index[] l_indexes = l_tables[t].getIndexes();
						for (int j = 0; j < l_indexes.length; j++)
						{
							if (!l_indexes[j].isClustered())
								continue;
							InstallerUtil.println("CREATE_INDEX", new String[] { l_tables[t].getName(), l_indexes[j].getName() });
							try
							{
								// This uses SQL Server's table.index form of DROP INDEX.
								l_stmt.execute("DROP INDEX " + l_tables[t].getName() + "." + l_indexes[j].getName());
							}
							catch (SQLException l_sqe)
							{
								// not there yet: it is created below
							}
							// A failure here ends the whole method as InstallModelException, and
							// docstores later in the list are not processed.
							l_stmt.execute(l_handler.getCreateIndexStatement(l_indexes[j], l_tables[t]));
							// The per-index commit keeps each rebuilt index; the rollback in the
							// finally block then discards only the step that was not committed.
							l_conn.commit();
						}
					}
				}
				finally
				{
					l_stmt.close();
				}
			}
			catch (SQLException l_sqe)
			{
				throw new InstallModelException("MssqlCleanup:clusteredIndexCleanup", l_sqe);
			}
			finally
			{
				try
				{
					try
					{
						// The nested finally makes close run even when rollback throws, and both
						// errors are ignored.
						l_conn.rollback();
					}
					finally
					{
						l_conn.close();
					}
				}
				catch (SQLException l_sqe) {}
			}
		}
	}
}
