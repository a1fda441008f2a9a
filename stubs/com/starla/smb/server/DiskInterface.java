/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.smb.server;

import java.io.IOException;

import com.starla.smb.info.FileInfo;

/**
 * The disk driver of a disk share. Paths are relative to the share, with \ or / separators; the
 * session gives the client, the device context the share.
 */
public interface DiskInterface
{
	NetworkFile openFile(SMBSrvSession p_sess, DeviceContext p_ctx, String p_path) throws IOException;

	NetworkFile createFile(SMBSrvSession p_sess, DeviceContext p_ctx, String p_path) throws IOException;

	int readFile(SMBSrvSession p_sess, DeviceContext p_ctx, NetworkFile p_file, byte[] p_buf, int p_bufPos, int p_len, long p_filePos) throws IOException;

	int writeFile(SMBSrvSession p_sess, DeviceContext p_ctx, NetworkFile p_file, byte[] p_buf, int p_bufPos, int p_len, long p_filePos) throws IOException;

	void closeFile(SMBSrvSession p_sess, DeviceContext p_ctx, NetworkFile p_file) throws IOException;

	SearchContext startSearch(SMBSrvSession p_sess, DeviceContext p_ctx, String p_searchPath, int p_attributes) throws IOException;

	FileInfo getFileInformation(SMBSrvSession p_sess, DeviceContext p_ctx, String p_path) throws IOException;

	void renameFile(SMBSrvSession p_sess, DeviceContext p_ctx, String p_oldPath, String p_newPath) throws IOException;

	void deleteFile(SMBSrvSession p_sess, DeviceContext p_ctx, String p_path) throws IOException;
}
