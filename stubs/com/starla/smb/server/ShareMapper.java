/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.smb.server;

import com.starla.util.NameValueList;

public interface ShareMapper
{
	void initializeMapper(ServerConfiguration p_config, NameValueList p_params) throws InvalidConfigurationException;

	SharedDeviceList getShareList(String p_host, SMBSrvSession p_sess);

	SharedDevice findShare(String p_host, String p_name, int p_type, SMBSrvSession p_sess, boolean p_create) throws Exception;

	void deleteShares(SMBSrvSession p_sess);

	void closeMapper();

	boolean hasDebug();
}
