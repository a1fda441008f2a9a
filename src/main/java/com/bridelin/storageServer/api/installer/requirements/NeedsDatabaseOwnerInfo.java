package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

/**
 * Implemented by installer requirements objects that need the database owner's username and password.
 */
public interface NeedsDatabaseOwnerInfo {
	public ObservableString getDatabaseOwnerUsername();
	public ObservableString getDatabaseOwnerPassword();
}
