/*
 * Read-only view of a stored ticket: its ID and owner, read and write flags, expiration and visit
 * counts, plus a delete operation.
 */
package com.bridelin.storageServer.permissions.api;

import com.bridelin.common.api.BridelinException;

import java.sql.Timestamp;

public interface Ticket
{
	/**
	 * TicketImplSql.deleteExpiredTickets removes rows by visit count only when VISITS_VALID > -1,
	 * so a ticket with this limit is removed only by expiration.
	 */
	public static final int NO_VISIT_LIMIT = -1; 

	public String getTicketID();
	public String getTicketOwnerPrincipalID();
	public void delete() throws BridelinException;

	public boolean isReadTicket();
	public boolean isWriteTicket();
	public Timestamp getExpiration();
	public int getMaxVisits();
	public int getVisits();
}
