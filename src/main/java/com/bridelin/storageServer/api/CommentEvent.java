package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.FileSystemAsynchronousEntryEventImpl;

/**
* Used to signify a particular comment event.
*/
public class CommentEvent extends FileSystemAsynchronousEntryEventImpl
{
	/**
	* 	An action performed on a comment was the deleting of the comment.
	*/
	public static final int DELETED = 0;
	/**
	* 	An action performed on a comment was the creation of the comment.
	*/
	public static final int CREATED = 1;

	/**
	 * The comment that was added/removed.
	 */
	private Comment m_comment;

	/**
	 * Principal ID of whoever added or removed the comment.
	 */
	private String m_actorID;

	/**
	 * Expected to be DELETED or CREATED. The constructor does not check it, so any int is stored
	 * as given.
	 */
	private int m_action;

	/**
	 * @param p_comment The comment that was added/removed.
	 * @param p_source The entry the comment was added/removed from.
	 * @param p_actorID The principal ID of the actor responsible.
	 * @param p_action
	 *
	 * @see #DELETED
	 * @see #CREATED
	 */
	public CommentEvent(Comment p_comment, FileSystemEntry p_source, String p_actorID, int p_action)
	{
		// The entry the comment belongs to becomes the event source.
		super(p_source);
		m_comment = p_comment;
		m_actorID = p_actorID;
		m_action = p_action;
	}

	/**
	 * Gets the comment that was added/removed.
	 * @return the comment being created/deleted.
	 */
	public Comment getComment()
	{
		return m_comment;
	}

	/**
	 * get the principal of the actor responsible.
	 * @return the principal ID
	 */
	public String getActor()
	{
		return m_actorID;
	}

	/**
	 * Get the comment action.
	 *
	 * @see #DELETED
	 * @see #CREATED
	 */
	public int getAction()
	{
		return m_action;
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/CommentEvent.java,v 42.0 2003/12/05 01:58:28 jdoe Exp $");
}
