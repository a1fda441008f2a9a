package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

/**
 * Implemented by installer requirements objects that need a tablespace for BLOB data.
 */
public interface NeedsBLOBTablespace {
	public ObservableString getBLOBTablespace();
}
