package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

/**
 * Implemented by installer requirements objects whose JDBC URL is entered by the user as a whole.
 */
public interface NeedsJDBCURL {
	public ObservableString getEnteredJDBCURL();
}
