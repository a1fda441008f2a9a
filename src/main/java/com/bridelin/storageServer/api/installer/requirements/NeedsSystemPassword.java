package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

/**
 * Implemented by installer requirements objects that need the database SYSTEM user's password.
 */
public interface NeedsSystemPassword {
	public ObservableString getSystemPassword();
}
