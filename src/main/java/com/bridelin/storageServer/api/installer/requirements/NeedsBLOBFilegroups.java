package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

/**
 * Implemented by installer requirements objects that need filegroups for BLOB data and its indexes.
 */
public interface NeedsBLOBFilegroups {
	public ObservableString getBLOBFilegroup();
	public ObservableString getBLOBIndexFilegroup();
}
