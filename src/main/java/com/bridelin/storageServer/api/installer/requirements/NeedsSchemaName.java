/*
 * Implemented by installer requirements that supply an observable schema name.
 */
package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

public interface NeedsSchemaName {
	public ObservableString getSchemaName();
}
