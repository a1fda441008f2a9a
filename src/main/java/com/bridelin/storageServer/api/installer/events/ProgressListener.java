package com.bridelin.storageServer.api.installer.events;

/**
 * Receives the progress events of an install model.
 */
public interface ProgressListener {
	public void progress(ProgressEvent p_event);
}
