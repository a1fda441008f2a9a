package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

/**
 * Interface implemented by installer requirements objects that need table owner
 * information (owner username and password).
 *
 */
public interface NeedsOwnerInfo {
	/**
	 * Implementors give the owner's username and password as two separate observable strings.
	 */
	public ObservableString getOwnerUsername();
	public ObservableString getOwnerPassword();
}
