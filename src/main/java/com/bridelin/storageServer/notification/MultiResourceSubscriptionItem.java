package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.TimezoneImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * <p>Title: MultiResourceSubscriptionItem</p>
 * <p>Description: This is the base class used by Subscription items for which multiple
 * resources might be aggregated into a single notification for the given subscriber.
 */
public class MultiResourceSubscriptionItem extends SubscriptionItem {

    /**
     * Holds HOURLY, DAILY or WEEKLY once construction succeeds. offsetIsOk rejects any other
     * value, and both switches in getNotificationDate are written for these three.
     */
    public int m_reportFrequency;
    static public final int HOURLY         = 0;
    static public final int DAILY          = 1;
    static public final int WEEKLY         = 2;

    /**
     * Offset from the start of each period, in milliseconds. Construction only accepts values
     * strictly between minus one period and one period.
     */
    private int m_reportTimeOffsetMillis;
    /**
     * Period lengths in milliseconds, used as exclusive bounds for the offset. SEVEN_DAYS is
     * 604,800,000, which still fits in an int (max 2,147,483,647).
     */
    private static final int SIXTY_MINUTES   = 60*60*1000;
    private static final int TWENTYFOUR_HOURS= 24*SIXTY_MINUTES;
    private static final int SEVEN_DAYS      = 7*TWENTYFOUR_HOURS;


    /** @Return the aggregation type (per resource vs per folder etc.). */
    public int getAggregationType() {
        // This class always reports aggregation type 2. NonAggregatedSubscriptionItem reports 0.
        return 2;
    }


    /** @Return the string representation of this object. */
    public String toString() {
        String l_reportFrequency = reportFrequencyToString(m_reportFrequency);
        return super.toString() + "; "
	    + "reportFrequency = "    + l_reportFrequency + "; "
	    + "reportTimeOffsetMillis = "      + m_reportTimeOffsetMillis;
    }


   /**
    * @return The array of valid reportFrequency values.
    * The return array should not be modified by the caller.
    */
   public static int[] getReportFrequencies() {
       // The shared static array itself is returned, so any change a caller makes is seen by every
       // later caller.
       return m_reportFrequencies;
   }


    /**
     * Converts the enum reportFrequency to a printable string.
     * @param p_reportFrequency  The enum value to be converted.
     * @return A printable string.
     */
    public static String reportFrequencyToString(int p_reportFrequency) {
        // Any value other than the three constants gives this placeholder instead of an exception,
        // so toString still works on an unexpected frequency.
        String l_reportFrequency = "UNKNOWN-REPORT-FREQUENCY";
        switch (p_reportFrequency) {
            case HOURLY          : l_reportFrequency = "HOURLY"; break;
            case DAILY           : l_reportFrequency = "DAILY"; break;
            case WEEKLY          : l_reportFrequency = "WEEKLY"; break;
        }
        return l_reportFrequency;
    }


    /**
     * Constructor
     * @param p_subscriptionID     The subscriptionID for this resource.
     * @param p_subscriptionGroup     The subscriptionGroup for this resource.
     * @param p_subscriberPrincipalID The userID of the subscriber to be notified by this subscription.
     * @param p_resource              The resource to which this subscription applies. If the resource is a folder,
     *                                then all descendants to which the subscriber has read access will be included
     *                                in the aggregated notification. In addition, if the resource is a folder, then
     *                                the direct child resource to which a given NotificationEvent applies is also
     *                                listed.
     * @param p_eventType             The type of event for which the user has subscribed (FileSystemEntry Added,
     *                                Updated, Deleted, Accessed).
     * @param p_deliveryType          How to deliver the notification to the subscriber.
     * @param p_expirationDate        After this date, the subscription expires.
     * @param p_reportFrequency       Reports are sent hourly, daily or weekly.
     * @param p_reportTimeOffsetMillis  How long after the time period expires should the report be sent?
     *                                If the offset is positive, this is the number of milliseconds following
     *                                the hour/day/week that the report should be sent. For example, if the report
     *                                is supposed to be sent at the end of every day, then an offset of 60000 will
     *                                cause the report to be sent one minute after the start of every day. If the
     *                                offset is negative, this is the number of milliseconds before the end of the
     *                                hour/day/week that the report should be sent. For example, if the report is to
     *                                be sent every hour, then an offset of -120000 will cause the report to be sent
     *                                2 minutes before the end of every hour. This offset must be larger than minus
     *                                one period (hour/day/week) and less than one period.
     */
    protected MultiResourceSubscriptionItem(SubscriptionID p_subscriptionID, int p_subscriptionGroup, String p_subscriberPrincipalID,
                                            FileSystemEntry p_resource, int p_eventType, int p_deliveryType,
                                            Timestamp p_expirationDate, int p_reportFrequency,
                                            int p_reportTimeOffsetMillis) {
        // All validation and field setup live in initMultiResourceSubscriptionItem, so both
        // constructors apply the same offset check.
        initMultiResourceSubscriptionItem(p_subscriptionID, p_subscriptionGroup, p_subscriberPrincipalID, p_resource,
                p_eventType, p_deliveryType, p_expirationDate, p_reportFrequency, p_reportTimeOffsetMillis);
    }


    /**
     * Constructor
     * @param p_subscriberPrincipalID The userID of the subscriber to be notified by this subscription.
     * @param p_resource              The resource to which this subscription applies. If the resource is a folder,
     *                                then all descendants to which the subscriber has read access will be included
     *                                in the aggregated notification. In addition, if the resource is a folder, then
     *                                the direct child resource to which a given NotificationEvent applies is also
     *                                listed.
     * @param p_eventType             The type of event for which the user has subscribed (FileSystemEntry Added,
     *                                Updated, Deleted, Accessed).
     * @param p_deliveryType          How to deliver the notification to the subscriber.
     * @param p_expirationDate        After this date, the subscription expires.
     * @param p_reportFrequency       Reports are sent hourly, daily or weekly.
     * @param p_reportTimeOffsetMillis  How long after the time period expires should the report be sent?
     *                                If the offset is positive, this is the number of milliseconds following
     *                                the hour/day/week that the report should be sent. For example, if the report
     *                                is supposed to be sent at the end of every day, then an offset of 60000 will
     *                                cause the report to be sent one minute after the start of every day. If the
     *                                offset is negative, this is the number of milliseconds before the end of the
     *                                hour/day/week that the report should be sent. For example, if the report is to
     *                                be sent every hour, then an offset of -120000 will cause the report to be sent
     *                                2 minutes before the end of every hour. This offset must be larger than minus
     *                                one period (hour/day/week) and less than one period.
     * @throws InternalException
     */
    protected MultiResourceSubscriptionItem(int p_subscriptionGroup, String p_subscriberPrincipalID,
                                            FileSystemEntry p_resource, int p_eventType, int p_deliveryType,
                                            Timestamp p_expirationDate, int p_reportFrequency,
                                            int p_reportTimeOffsetMillis) throws InternalException {
        // Allocates a fresh SubscriptionID; this can throw the declared InternalException before
        // any field is set.
        initMultiResourceSubscriptionItem(new SubscriptionID(), p_subscriptionGroup, p_subscriberPrincipalID, p_resource,
                p_eventType, p_deliveryType, p_expirationDate, p_reportFrequency, p_reportTimeOffsetMillis);
    }


    /**
     * Given the time at which the triggering event took place, when should the notification be delivered?
     * We need to look at the notifyFrequency, and the notifyTimeOffset to determine if the notification
     * will need to be sent out in the future. The calculated time is moved forward one period at a time
     * until it is no longer before "now".
     *
     * @param p_eventTime The time at which the event (that triggered this possible notification) occurred.
     * @return The date at which the notification should be sent. For an unknown report frequency,
     *         p_eventTime is returned.
     */
    protected Timestamp getNotificationDate(UserBase p_subscriber, Timestamp p_eventTime) {
        // Create a Calendar and set it to the eventTime
        TimeZone l_timezone = null;
        try {
            // The schedule is computed in the server's default timezone; p_subscriber is not
            // consulted here.
            l_timezone = TimezoneImpl.findTimezoneImpl(Parameters.getDefaultTimezone()).getJavaTimeZone();
        }
        catch (InternalException l_ie) {
            // Report error
            Log.error("MultiResourceSubscriptionItem:155", "Unable to find Timezone "
                    + Parameters.getDefaultTimezone());
            // If the configured default timezone cannot be found, the error is logged and GMT is
            // used, so a date can still be computed.
            l_timezone = TimeZone.getTimeZone("GMT");
        }
        Calendar l_notificationTimeCalendar = Calendar.getInstance(l_timezone);
        l_notificationTimeCalendar.setTime(p_eventTime);

        // Set the calendar to correspond to the beginning of the appropriate range.
        // This is so that adding the "offset" ends up putting us in the right range.
        switch (m_reportFrequency) {
            // WEEKLY falls through into DAILY, which falls into HOURLY. Each coarser period
            // therefore also clears the finer fields before minutes, seconds and milliseconds are
            // zeroed below.
            case WEEKLY: l_notificationTimeCalendar.set(Calendar.DAY_OF_WEEK, l_notificationTimeCalendar.getFirstDayOfWeek());
            case DAILY:  l_notificationTimeCalendar.set(Calendar.HOUR_OF_DAY, 0);
            case HOURLY:
                break;
            // An unknown frequency skips all scheduling, and the event time is returned unchanged.
            default: Log.error("MultiResourceSubscriptionItem:150", "Unknown frequency");
                     return p_eventTime;
        }
        l_notificationTimeCalendar.set(Calendar.MINUTE, 0);
        l_notificationTimeCalendar.set(Calendar.SECOND, 0);
        l_notificationTimeCalendar.set(Calendar.MILLISECOND, 0);

        // add the offset
        int l_reportTimeOffsetSeconds = m_reportTimeOffsetMillis/1000;
        // Example for HOURLY with an event at 10:37:15 and offset -120000: the calendar reads
        // 10:00:00 after truncation and 09:58:00 after this add. The loop below then adds whole
        // hours until the time is no longer before now.
        l_notificationTimeCalendar.add(Calendar.SECOND, l_reportTimeOffsetSeconds);

        // determine what to increment when necessary
        int l_fieldToIncrement = Calendar.SECOND;  // setting to SECOND makes it clear we have a bug if it is
                                                   // used uninitialized
        switch (m_reportFrequency) {
            case HOURLY : l_fieldToIncrement = Calendar.HOUR;       break;
            case DAILY  : l_fieldToIncrement = Calendar.DAY_OF_WEEK; break;
            case WEEKLY : l_fieldToIncrement = Calendar.WEEK_OF_YEAR; break;
        }

        // If the calculated notification time is before "now", keep incrementing it until it
        // is in the future
        Timestamp l_now = ServletUtil.getGMT();
        // Advancing one whole period at a time keeps the same offset within each period. before()
        // is strict, so a time equal to now ends the loop.
        while (l_notificationTimeCalendar.getTime().before(l_now)) {
            l_notificationTimeCalendar.add(l_fieldToIncrement, 1);
        }

        // Convert the calculated value to a Timestamp and return it.
        long l_notificationTime = l_notificationTimeCalendar.getTime().getTime();
        return new Timestamp(l_notificationTime);
    }


    /**
     * Initializes a new MultiResourceSubscriptionItem. This method should only be called by class constructors.
     * @param p_subscriptionID        The subscriptionID for this object.
     * @param p_subscriptionGroup     The subscriptionGroup for this object.
     * @param p_subscriberPrincipalID The userID of the subscriber to be notified by this subscription.
     * @param p_resource              The resource to which this subscription applies. If the resource is a folder,
     *                                then all descendants to which the subscriber has read access will be included
     *                                in the aggregated notification. In addition, if the resource is a folder, then
     *                                the direct child resource to which a given NotificationEvent applies is also
     *                                listed.
     * @param p_eventType             The type of event for which the user has subscribed (FileSystemEntry Added,
     *                                Updated, Deleted, Accessed).
     * @param p_deliveryType          How to deliver the notification to the subscriber.
     * @param p_expirationDate        After this date, the subscription expires.
     * @param p_reportFrequency       Reports are sent hourly, daily or weekly.
     * @param p_reportTimeOffsetMillis  How long after the time period expires should the report be sent?
     *                                If the offset is positive, this is the number of milliseconds following
     *                                the hour/day/week that the report should be sent. For example, if the report
     *                                is supposed to be sent at the end of every day, then an offset of 60000 will
     *                                cause the report to be sent one minute after the start of every day. If the
     *                                offset is negative, this is the number of milliseconds before the end of the
     *                                hour/day/week that the report should be sent. For example, if the report is to
     *                                be sent every hour, then an offset of -120000 will cause the report to be sent
     *                                2 minutes before the end of every hour. This offset must be larger than minus
     *                                one period (hour/day/week) and less than one period.
     */
    private void initMultiResourceSubscriptionItem(SubscriptionID p_subscriptionID, int p_subscriptionGroup, String p_subscriberPrincipalID,
                                                    FileSystemEntry p_resource, int p_eventType, int p_deliveryType,
                                                    Timestamp p_expirationDate, int p_reportFrequency,
                                                    int p_reportTimeOffsetMillis) {
        // The check runs before initSubscription, so an invalid frequency or offset throws
        // IllegalArgumentException and no state is set at all.
        if (!offsetIsOk(p_reportFrequency, p_reportTimeOffsetMillis)) {
            throw new IllegalArgumentException("MultiResourceSubscriptionItem:101");
        }
        initSubscription(p_subscriptionID, p_subscriptionGroup, p_subscriberPrincipalID, p_resource, p_eventType,
                p_deliveryType, p_expirationDate);
        m_reportFrequency = p_reportFrequency;
        m_reportTimeOffsetMillis = p_reportTimeOffsetMillis;
    }


    /**
     * True only for a known frequency with an offset strictly inside (-period, period); for HOURLY
     * that is -3,599,999 to 3,599,999 ms. An unknown frequency gives false.
     */
    private boolean offsetIsOk(int p_reportFrequency, int p_reportTimeOffsetMillis) {
        boolean l_offsetIsOk = false;
        switch (p_reportFrequency) {
            case HOURLY: l_offsetIsOk = (p_reportTimeOffsetMillis > -SIXTY_MINUTES) && (p_reportTimeOffsetMillis < SIXTY_MINUTES);  break;
            case DAILY:  l_offsetIsOk = (p_reportTimeOffsetMillis > -TWENTYFOUR_HOURS) && (p_reportTimeOffsetMillis < TWENTYFOUR_HOURS); break;
            case WEEKLY: l_offsetIsOk = (p_reportTimeOffsetMillis > -SEVEN_DAYS) && (p_reportTimeOffsetMillis < SEVEN_DAYS); break;
        }
        return l_offsetIsOk;
    }


    /**
     * Lists the frequencies in constant order. Although it is declared after the methods, it is
     * static and is built when the class loads.
     */
    final private static int[] m_reportFrequencies =
            new int[] { HOURLY, DAILY, WEEKLY };

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/MultiResourceSubscriptionItem.java,v 42.1 2004/08/12 22:29:22 devuser Exp $");

}
