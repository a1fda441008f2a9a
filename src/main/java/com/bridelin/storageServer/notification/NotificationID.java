package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;

/**
 * <p>Title: NotificationID</p>
 * <p>Description: This class is responsible for returning a new ID for the xy_notifications
 * database table.
 */
public class NotificationID {

    private int m_sequenceNumber;


    /** @Return the ID as a string. */
    public String toString() {
	// Rendered as a plain decimal integer.
	return Integer.toString(getSequenceNumber());
    }


    /**
     * Constructor- generates new id from the xy_notifications sequence
     */
    protected NotificationID() throws InternalException {
	// Each call consumes the next value of the xy_notifications sequence; a failure surfaces as
	// InternalException.
	m_sequenceNumber = SequenceGenerator.getNextval("xy_notifications");
    }


    /**
     * Constructor- creates object using ID returned from database
     * @param p_sequenceNumber The value of the database id field.
     */
    protected NotificationID(int p_sequenceNumber) {
	// No check is made here; the value is taken as read from the database.
	m_sequenceNumber = p_sequenceNumber;
    }


    /** @Return the database id. */
    protected int getSequenceNumber() {
	return m_sequenceNumber;
    }


    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/NotificationID.java,v 42.1 2004/08/12 22:29:22 devuser Exp $");

}
