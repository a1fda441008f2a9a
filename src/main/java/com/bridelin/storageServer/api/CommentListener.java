package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 *
 *	An interface for listening to FileSystemEntry comment events.
 *
 */
public interface CommentListener extends EventListener
{
	/**
	 * Any Exception may be thrown, so every caller has to handle checked exceptions generally.
	 */
	void commentsChanged(Context p_ctx, CommentEvent p_evt) throws Exception, VetoEventException;
}
