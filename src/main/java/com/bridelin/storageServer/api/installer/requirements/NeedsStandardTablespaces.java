package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

/**
 * Implemented by installer requirements objects that need tablespaces for tables and indexes.
 */
public interface NeedsStandardTablespaces {
	public ObservableString getTableTablespace();
	public ObservableString getIndexTablespace();
}
