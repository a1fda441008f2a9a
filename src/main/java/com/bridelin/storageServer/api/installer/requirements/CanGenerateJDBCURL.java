package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;

/**
 * Interface implemented by installer requirements objects that need structured information
 * from which to build JDBC URLs, such as the server host, port and database name.
 *
 */
public interface CanGenerateJDBCURL {
	/**
	 * Get input the user provided for the server hostname (or IP address).  For example,
	 * the user can enter <code>databasehost.example</code>, which (if provided)
	 * will be used in the JBDC URL.
	 */
	public ObservableString getServerName();

	/**
	 * Get input the user provided for the name of the database (instance name).
	 */
	public ObservableString getDatabaseName();

	/**
	 * Get the port integer the user provided for the server.
	 */
	public ObservableInteger getServerPort();

	/**
	 * Construct a JDBC URL based on requirement-defined settings.
	 */
	public String generateJDBCURL() throws BridelinException;

	/**
	 * Parse a saved JDBC URL and update the (observable) settings that generate that URL.
	 */
	public void parseSavedJDBCURL(String p_savedJDBCURL) throws BridelinException;
}
