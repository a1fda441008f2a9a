package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

/**
 * Implemented by installer requirements objects that need filegroups for tables and indexes.
 */
public interface NeedsStandardFilegroups {
	public ObservableString getTableFilegroup();
	public ObservableString getIndexFilegroup();
}
