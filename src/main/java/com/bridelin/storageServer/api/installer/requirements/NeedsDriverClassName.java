package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

/**
 * Implemented by installer requirements objects whose JDBC driver class name is entered by the user.
 */
public interface NeedsDriverClassName {
	public ObservableString getSettableDriverClassName();
}
