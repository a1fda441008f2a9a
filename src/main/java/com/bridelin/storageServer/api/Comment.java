package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;

import java.sql.Timestamp;

/**
 * Represents a comment on an object such as a file or directory.
 */
public interface Comment
{

	//max allowed length for the comment text
	int MAX_LENGTH = 2000;
	
	/** Return's this object's unique ID. */
	public String getID();

	/** Return's this object's author's PrincipalID. */
	public String getAuthorPrincipalID();

	/**
	 * Delete's this comment.
	 */
	public void delete() throws BridelinException;

	/**
	 * Return's this entry's creation Date.
	 */
	public Timestamp getCreationDate() throws BridelinException;

	/**
	 * Return's the comment text content.
	 */
	public String getCommentText() throws BridelinException;

}
