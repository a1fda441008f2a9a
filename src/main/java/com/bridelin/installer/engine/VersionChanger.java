/*
 * Reads and writes the database's three-part version (major, minor, sub) for schema-changing
 * subclasses. setCurrentVersion keeps a single version row in BRIDELIN_VERSION moving strictly
 * upward. The comparison methods read the installed version through DatabaseInfoImpl and compare
 * it part by part. Upgrade uses isCurrentVersionLessThan to find the first step still to run, and
 * setCurrentVersion to record each finished subversion.
 */
package com.bridelin.installer.engine;

import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**************************************************************************
 *
 * PURPOSE: A base class for classes that change versions/schema 
 *           
 **************************************************************************/
public abstract class VersionChanger
{
	/**
	 * Shared with subclasses; Upgrade.setStep announces each completed step through it.
	 */
	protected ProgressAnnouncer m_announcer;
	
	public VersionChanger(ProgressAnnouncer p_announcer)
	{
		m_announcer = p_announcer;	

	}
			
	/**
	* Changes the database's version number to the version number specified.
	*/
	public static void setCurrentVersion(int  p_v1, int p_v2, int p_v3, Connection p_dbcon) throws InstallModelException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
                    
		try
		{
			try
			{
				// Only the first row is checked, and the UPDATE below has no WHERE clause, so it
				// rewrites every row in the table.
				l_stmt = p_dbcon.prepareStatement("SELECT VERSION1, VERSION2, VERSION3 FROM BRIDELIN_VERSION");
				l_rset = l_stmt.executeQuery();
				// The version is checked part by part, like a dictionary order. With 4.3.2 stored,
				// a request for 4.3.3 passes, 4.3.2 fails at the sub check and 4.2.9 fails at the
				// minor check.
				if (l_rset.next())
				{
				    // If current version is already set to a higher version then throw exception
                    if(l_rset.getInt(1) > p_v1)
                        throw new InstallModelException("SchemaManipulator:68", "Error setting new Version - can not set a lower version than the current one.");
                    else if(l_rset.getInt(1) == p_v1)
                    {
                        if(l_rset.getInt(2) > p_v2)
                            throw new InstallModelException("SchemaManipulator:73", "Error setting new Version - can not set a lower version than the current one.");
                        else if(l_rset.getInt(2) == p_v2)
                        {
                            if(l_rset.getInt(3) >= p_v3)
                            	throw new InstallModelException("SchemaManipulator:78", "Error setting new Version - a new version must be higher than the current one.");
                        }
                    }

					// The query statement is closed before the variable is reused, so the finally
					// block only needs to close the second statement.
					l_stmt.close();
					l_stmt = p_dbcon.prepareStatement("UPDATE BRIDELIN_VERSION SET VERSION1 = ?, VERSION2 = ?, VERSION3 = ?");
					l_stmt.setInt(1,p_v1);
					l_stmt.setInt(2,p_v2);
					l_stmt.setInt(3,p_v3);
					l_stmt.executeUpdate();
				}
				else
				{
					// No row yet, so the version is inserted without any comparison.
					l_stmt.close();
					l_stmt = p_dbcon.prepareStatement("INSERT INTO BRIDELIN_VERSION (VERSION1, VERSION2, VERSION3) VALUES (?, ?, ?)");
					l_stmt.setInt(1,p_v1);
					l_stmt.setInt(2,p_v2);
					l_stmt.setInt(3,p_v3);
					l_stmt.execute();
				}
			}
			finally
			{
				// Nothing here commits; Upgrade commits right after calling this, at each recovery
				// point.
				if (l_rset != null)
					l_rset.close();
				if (l_stmt != null)
					l_stmt.close();
			}		
		}
		catch (SQLException l_sqe)
		{
			throw new InstallModelException("VersionChanger:108",l_sqe);
		}
	}

 	protected boolean isCurrentVersion(int p_v1, int p_v2, int p_v3, Connection p_dbcon, DatabaseInfo p_dbInfo)
 	throws InstallModelException
 	{
  		// Assumes the returned array holds at least three entries: major, minor and sub.
  		int [] l_installedVersion = ((DatabaseInfoImpl)p_dbInfo).getInstalledVersion(p_dbcon);
  		return (p_v1 == l_installedVersion[0] && p_v2 == l_installedVersion[1] && p_v3 == l_installedVersion[2]);
 }
 
 	/**
 	 * Strictly less, part by part. With 4.3.1 installed, a check against 4.3.2 is true; with 4.4.0
 	 * installed, a check against 4.3.9 is false.
 	 */
 	protected boolean isCurrentVersionLessThan(int p_v1, int p_v2, int p_v3, Connection p_dbcon, DatabaseInfo p_dbInfo)
 	throws InstallModelException
 	{
  		int [] l_installedVersion = ((DatabaseInfoImpl)p_dbInfo).getInstalledVersion(p_dbcon);
    if(l_installedVersion[0] < p_v1)
   		return true;
    else if(l_installedVersion[0] == p_v1)
    {
   		if(l_installedVersion[1] < p_v2)
      			return true;
 		else if(l_installedVersion[1] == p_v2)
    {
				if(l_installedVersion[2] < p_v3)
    			return true;
    }
 	}
 	return false;
}
 	
/**
 * The mirror of isCurrentVersionLessThan. An equal version makes both checks false.
 */
protected boolean isCurrentVersionGreaterThan(int p_v1, int p_v2, int p_v3, Connection p_dbcon, DatabaseInfo p_dbInfo)
 	throws InstallModelException
 	{
  		int [] l_installedVersion = ((DatabaseInfoImpl)p_dbInfo).getInstalledVersion(p_dbcon);
    if(l_installedVersion[0] > p_v1)
   		return true;
    else if(l_installedVersion[0] == p_v1)
    {
   		if(l_installedVersion[1] > p_v2)
      			return true;
 		else if(l_installedVersion[1] == p_v2)
    {
				if(l_installedVersion[2] > p_v3)
    			return true;
    }
 	}
 	return false;
}
 	
 	
}
