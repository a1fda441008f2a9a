/*
 * Builds and sends one plain-text email from a queue of push notifications for a single
 * subscriber. Notifications are queued with add or addAll, and performDelivery then walks the
 * queue once. The first entry sets the recipient, subject, message bundle, time zone and
 * unsubscribe link. Each entry not yet delivered or acknowledged adds a resource heading, an event
 * line and an optional detail line through the append helpers. The nested info class recognizes
 * mailto: URLs, builds them from a user's email address and creates new instances, and
 * getDeliveryMethodInfo shares a single instance of it.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.FormatString;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.EmailMessager;
import com.bridelin.util.java.TimeZoneFinder;
import com.bridelin.webui.WUISubscriptions;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class ViaEmailDelivery extends DeliveryMethod
{
	// These are constructed by the DeliveryMethodInfo below
	protected ViaEmailDelivery()
	{
	}

	protected void add( Notification p_notification ) // add to the END of the queue
	{
		m_notifications.add( p_notification );
	}

	protected void addAll( Notification[] p_notification )
	{
		// Arrays.asList wraps the array so its elements are appended in array order.
		m_notifications.addAll( Arrays.asList(p_notification) );
	}

	protected void addAll( NotificationVector p_notifications )
	{
		// Converts the vector to an array and reuses the array overload, so both overloads append
		// in the same order.
		addAll(p_notifications.toArray(new Notification[0]));
	}

	protected void performDelivery() throws Exception
	{
		// Nothing to do?
		if (m_notifications.size() <= 0) { return; }

		// Make the email message

		String l_toEmail = null;
		// The sender address comes from the server parameters, not from any notification.
		String l_fromEmail = Parameters.getNotificationSenderEmail();
		String l_subject = null;
		StringBuffer l_body = new StringBuffer();
		UserBase l_subscriber = null;
		MessageBundle l_msgBun = null;
		String l_dbEventString = null;
		boolean notAllSubscriptionDeleted=false;
		String l_unsubscribeURL=null;
		SimpleDateFormat l_dateFormat = null;
		
		// Starts empty so the first processed notification prints its resource heading whenever
		// its path is non-empty.
		String l_previousResource = "";
		// The loop holds the queue's monitor for the whole pass, so other code that synchronizes
		// on the queue cannot change it between the size check and each get.
		synchronized( m_notifications ) // thread rule
		{
			for ( int i = 0; i < m_notifications.size(); i++ )
			{
				// Every queued entry must be a PushNotification, or this cast throws and no email
				// is sent.
				PushNotification l_notification = (PushNotification) m_notifications.get( i );
    
				// are we getting only SubscriptionDeleted type of Notifications?
				if (l_notification.m_eventType != 10 ) {
					// Set once any entry's event type is not 10; it then stays true and later
					// decides whether the unsubscribe text is added.
					notAllSubscriptionDeleted=true;
				}

				String l_resourceFullName = l_notification.m_resourceFullPath;

				// Header data is taken from the first entry before the state check below, so it
				// comes from that entry even if that entry is skipped as delivered or
				// acknowledged.
				if ( i == 0 )
				{
					String l_principalID = l_notification.m_subscriberPrincipalID;
					l_subscriber = PrincipalManager.findUser( l_principalID );
					// Each delivery uses its own formatter, so this time zone applies only to
					// this email.
					l_dateFormat = new SimpleDateFormat( m_dateFormatAsString );
					// Event dates in the body are shown in the subscriber's own time zone.
					l_dateFormat.setTimeZone(
								TimeZoneFinder.getTimeZone( l_subscriber ) );

					l_msgBun = MessageBundleFactory.getMessageBundle(
								"com.bridelin.storageServer.messages.Common", l_notification.m_subscriberLanguage );

					l_toEmail = emailAddress( l_notification.m_deliveryURL );

					// An aggregation type not listed here leaves the subject null.
					switch ( l_notification.m_aggregationType )
					{
					case AggregationType.NO_AGGREGATION:
						l_subject = l_msgBun.getFormattedString( "NTFY_EMAIL_SUBJECT_NONE", l_resourceFullName );
						break;
					case AggregationType.PER_RESOURCE_AGGREGATION:
						l_subject = l_msgBun.getFormattedString( "NTFY_EMAIL_SUBJECT_PER", l_resourceFullName );
						break;
					case AggregationType.MULTI_RESOURCE_AGGREGATION:
						l_subject = l_msgBun.getString( "NTFY_EMAIL_SUBJECT_MULT" );
						break;
					}

					appendSalutation( l_body, l_msgBun, l_notification.m_subscriberDisplayName );

					Log.trace( "ViaEmailDelivery:72 ", "Delivering to '" + l_toEmail + "'" );

					//this will set message for unsubscribe
					try {
							 // A BridelinException from the user or context lookup is caught here;
							 // other failures are caught inside getPrintSubscriptionsURL, which
							 // then returns null. Either way the unsubscribe paragraph is left
							 // out.
							 l_unsubscribeURL = getPrintSubscriptionsURL(l_notification.m_subscriberPrincipalID);   
					 } catch (BridelinException  l_xe) {
							//ignore the errors and just issue a log message
							Log.error( "ViaEmailDelivery:145", "Exception getting print subscriptions URL from WebUI",l_xe); 
							l_unsubscribeURL=null;
					 }
				
				};

				// Skip notifications in states 2 and 3
				if ( l_notification.m_state == NotificationState.DELIVERED ||
					 l_notification.m_state == NotificationState.ACKNOWLEDGED )
				{
					continue;
				}
				
    
				
				Log.trace( "ViaEmailDelivery:80", "    Adding notification " + l_notification.toString() );
				
				// Print out each resource only once on the email
				if(!l_previousResource.equals(l_notification.m_resourceFullPath)) {
					// The heading is printed only when the path differs from the previous entry's
					// path, so a path that appears again after another path gets a second heading.
					appendResource( l_body, l_msgBun, l_resourceFullName );
					l_previousResource = l_notification.m_resourceFullPath;
				}

				
				// The same database string serves as the short description and as the suffix of
				// both the event message key and the detail message key.
				l_dbEventString = EventType.dbFromEnum( l_notification.m_eventType );

				appendEvent( l_body,
							 l_dateFormat.format( l_notification.m_eventDate ),
							 l_notification.m_userDisplayName,
							 l_dbEventString,
							 l_msgBun,
							 "NTFY_EMAIL_EVENT_" + l_dbEventString );

				// Share more info about this particular event
				String l_messageName = "NTFY_EMAIL_EVENT_INFO_" + l_dbEventString;
				// These stay null for the plain entry events, which have no detail arguments.
				String[] l_messageArguments = null;
				boolean[] l_canTruncateArgument = null;
				String l_arg0;

				switch ( l_notification.m_eventType )
				{
				case EventType.COMMENTS_ADDED:
				case EventType.COMMENTS_CHANGED:
				case EventType.COMMENTS_DELETED:
					l_arg0 = l_notification.m_details.getComment();

					// Line breaks become spaces so a multi-line comment fits on the single
					// indented detail line; it is marked truncatable because comments can be long.
					l_arg0 = l_arg0.replace( '\n', ' ' );
					l_arg0 = l_arg0.replace( '\r', ' ' );
                    l_arg0 = l_arg0.trim();

					l_messageArguments = new String[] { l_arg0 };
					l_canTruncateArgument = new boolean[] { true };

					break;
				case EventType.ENTRY_COPIED:
					l_arg0 = l_notification.m_details.getDestination();
					l_messageArguments = new String[] { l_arg0 };
					l_canTruncateArgument = new boolean[] { false };
					break;
				case EventType.ENTRY_MOVED:
					l_arg0 = l_notification.m_details.getDestination();
					l_messageArguments = new String[] { l_arg0 };
					l_canTruncateArgument = new boolean[] { false };
					break;
				case EventType.ENTRY_ACCESSED:
				case EventType.ENTRY_ADDED:
				case EventType.ENTRY_CHANGED:
				case EventType.ENTRY_DELETED:
					break; // none required
				case EventType.SUBSCRIPTION_ADDED: // subscription created
				case EventType.SUBSCRIPTION_DELETED: // subscription deleted
					// The subscription kind from the details selects a translated label under the
					// NTFY_EMAIL_SUB_ prefix.
					String l_subscriptionType = l_notification.m_details.getEventType();
					l_arg0 = l_msgBun.getString("NTFY_EMAIL_SUB_" + l_subscriptionType);

					l_messageArguments = new String[] { l_arg0 };
					l_canTruncateArgument = new boolean[] { false };
					break;
				    
				default:
					Log.error( "ViaEmailDelivery:188", "Unknown event type" );
				}
    
				// Called for every processed entry, including those with null arguments; an empty
				// result prints nothing.
				appendEventInfo( l_body, l_msgBun, l_messageName, l_messageArguments, l_canTruncateArgument );

			}
		}

		//if all events are not Unsubscribe then print message
		if (notAllSubscriptionDeleted && l_unsubscribeURL != null && l_unsubscribeURL.length()>0) {
				 
			 // Added only when at least one entry is not type 10 and a non-empty URL was obtained.
			 appendUnsubscribe (l_body, l_msgBun,l_unsubscribeURL);
		 }

		appendFinalMessage( l_body, l_msgBun );

		// Send the mail
		Log.trace( "ViaEmailDelivery:242", "    Sending ..." );
		// The mail is still sent when every entry was skipped, and then holds only the salutation
		// and the closing text.
		EmailMessager.sendSimpleEmail( l_toEmail, l_fromEmail, l_subject, "text/plain", l_body.toString() );
		Log.trace( "ViaEmailDelivery:242", "    ... Sent" );

	} // performDelivery

	protected static DeliveryMethodInfo getDeliveryMethodInfo()
	{
		return m_deliveryMethodInfo;
	}

	// Formatting

	protected void appendSalutation(
			StringBuffer p_sb,
			MessageBundle p_msgBun,
			String p_displayName )
	{
		p_sb.append( p_msgBun.getFormattedString( "NTFY_EMAIL_SALUTATION", p_displayName ) );
		p_sb.append( "\n" );
	}

	protected void appendResource(
			StringBuffer p_sb,
			MessageBundle p_msgBun,
			String p_resourceFullName )
	{
		// The blank line before each heading separates one resource's events from the previous
		// group.
		p_sb.append( "\n" );
		p_sb.append( p_msgBun.getFormattedString( "NTFY_EMAIL_RESOURCE", p_resourceFullName ) );
		p_sb.append( "\n" );
	}

	protected void appendEvent(
			StringBuffer p_sb,
			String p_eventDate,
			String p_userDisplayName,
			String p_shortDescription,
			MessageBundle p_msgBun,
			String p_longDescriptionMessageName )
	{
		p_sb.length();

		String l_longDescription = p_msgBun.getString( p_longDescriptionMessageName );

		p_sb.append( "   " );
		// Pads or cuts the date to exactly 23 characters. That is the length of the date pattern's
		// 19 fixed characters plus a space and a three-letter zone, so the descriptions line up in
		// a column.
		p_sb.append( FormatString.format( "%-23.23s", p_eventDate ) );
		p_sb.append( "   " );
		p_sb.append( FormatString.format( "%.20s", l_longDescription ) );
		p_sb.append( "\n      " );
		String l_byLine = p_msgBun.getFormattedString( "NTFY_BY", p_userDisplayName );
		// An over-long by-line is only logged; it is still appended in full.
		if ( l_byLine.length() > MAXIMUM_LINE_LENGTH )
		{
			Log.error( "ViaEmailDelivery:325", "Line too long: " + l_byLine.length() );
		}
		p_sb.append( l_byLine );
		p_sb.append( "\n" );
	}

	// If the formatted line is longer than the maximum allowed, the
	// truncatable arguments are shortened in place (the given array
	// is modified) and the message is formatted again.

	protected void appendEventInfo(
			StringBuffer p_sb,
			MessageBundle p_msgBun,
			String p_messageName,
			String[] p_messageArguments,
			boolean[] p_canTruncateArgument )
	{
		String l_indent = "        ";
		String l_dots = "...";
		int l_minArgLength = l_dots.length() + 6;

		// Worked example: an 82-character message gives 8 + 82 = 90 > 76, so 14 must go. With one
		// truncatable argument, the shrink is ceil(14) + 3 = 17. A 40-character comment becomes 23
		// characters plus "...", and the line drops to 76.
		String l_message = p_msgBun.getFormattedString( p_messageName, p_messageArguments );

		int l_lineLength = l_indent.length() + l_message.length();

		if ( l_lineLength > MAXIMUM_LINE_LENGTH )
		{
			// Count the arguments available for shrinking
			int l_canTruncateCount = 0;
			for ( int i = 0; i < p_messageArguments.length; i++ )
			{
				if ( p_canTruncateArgument[i] ) { ++l_canTruncateCount; }
			}

			if ( l_canTruncateCount > 0 )
			{
				double l_totalToShrink = l_lineLength - MAXIMUM_LINE_LENGTH;

				// The added dots are paid for up front, three per truncatable argument. With two
				// arguments and 14 to remove, each argument shrinks by 7 + 6 = 13.
				double l_shrinkEachBy = l_totalToShrink / l_canTruncateCount;
				l_shrinkEachBy = Math.ceil( l_shrinkEachBy );
				l_shrinkEachBy += l_dots.length() * l_canTruncateCount;

				for ( int i = 0; i < p_messageArguments.length; i++ )
				{
					if ( p_canTruncateArgument[i] )
					{
						int l_newLength = p_messageArguments[i].length() - (int) l_shrinkEachBy;
						// An argument shorter than the shrink is cut to nothing and becomes just
						// the dots.
						if ( l_newLength < 0 ) { l_newLength = 0; }
						// This writes into the caller's array, so the caller's arguments are
						// changed.
						p_messageArguments[i] = p_messageArguments[i].substring( 0, l_newLength ) + l_dots;
					}
				}

				// The message is formatted only once more, so the result can still be longer than
				// the limit.
				l_message = p_msgBun.getFormattedString( p_messageName, p_messageArguments );
			}
		}

		// check if message is null, if not print message, else don't print message
		if ((l_message !=null ) && l_message.length()>0 ) 
		{	
			p_sb.append( l_indent );
			p_sb.append( l_message );
			p_sb.append( "\n" );
		}
	}

	protected void appendUnsubscribe( StringBuffer p_sb, MessageBundle p_msgBun,String p_unsubscribeURL)
	{
		p_sb.append( "\n" );
		p_sb.append( p_msgBun.getFormattedString( "NTFY_EMAIL_UNSUBSCRIBE", p_unsubscribeURL ) );
		p_sb.append( "\n" );
	}
		
	void appendFinalMessage( StringBuffer p_sb, MessageBundle p_msgBun )
	{
		p_sb.append( "\n" );
		p_sb.append( p_msgBun.getString( "NTFY_EMAIL_FINAL_MESSAGE" ) );
		p_sb.append( "\n" );
	}

	// Low level support

	private String emailAddress( URL p_deliveryURL )
	{
		// For a mailto: URL the path part is the bare email address.
		return p_deliveryURL.getPath();
	}

	private NotificationVector m_notifications = new NotificationVector();

	/**
	 * The limit is shared by appendEvent, which only logs an over-long line, and appendEventInfo,
	 * which shortens its arguments.
	 */
	private static int MAXIMUM_LINE_LENGTH = 76;
	private static String m_dateFormatAsString = "yyyy-MM-dd HH:mm:ss zzz";

	////
	//// DeliveryMethodInfo
	////

	private static class ViaEmailDeliveryMethodInfo implements DeliveryMethodInfo
	{
		public int deliveryType()
		{
			return 0;
		}

		public String getDBDeliveryType()
		{
			return "MAIL";
		}

		public boolean isMethodFor( URL p_deliveryURL )
		{
			// The prefix match ignores case, so MAILTO: URLs also select this method.
			if ( p_deliveryURL.toString().toLowerCase().startsWith( "mailto:" ) )
			{
				return true;
			}
			return false;
		}

		public boolean isPushDeliveryMethod()
		{
			return true;
		}

		public DeliveryMethod newDeliveryMethod()
		{
			return new ViaEmailDelivery();
		}

		public URL newDeliveryURL( Principal p_subscriber )
					throws MalformedURLException,
						   BridelinException
		{
			UserBase l_user;
			try
			{
				// A principal that is not a UserBase fails the cast and is reported as an
				// IllegalArgumentException.
				l_user = (UserBase) p_subscriber;
			}
			catch( Exception l_e )
			{
				throw new IllegalArgumentException( "ViaEmailDelivery:151" );
			}

			String l_emailAddress = l_user.getEmailAddress();

			// A null or empty address is logged with the user's display name in the user's
			// language and rejected with MalformedURLException, so no mailto URL is made.
			if ( (l_emailAddress == null) || (l_emailAddress.equals("")) )
			{
				String l_language = ( p_subscriber instanceof UserBase ) ?
						((UserBase)p_subscriber).getLanguageCode() :
						Parameters.getDefaultLanguage();

				String l_name = p_subscriber.getTranslatedDisplayName(l_language);
				Log.info( "ViaEmailDelivery:299", "Email address unavailable for '" + l_name + "'" );
				throw new MalformedURLException( "ViaEmailDelivery:299");
			}
			else
			{
				return new URL( "mailto:" + l_user.getEmailAddress() );
			}
		}
	} // ViaEmailDelivery.ViaEmailDeliveryMethodInfo

	/**
	 * One shared info object is created when the class loads and is returned by
	 * getDeliveryMethodInfo.
	 */
	private static final DeliveryMethodInfo m_deliveryMethodInfo = new ViaEmailDeliveryMethodInfo();
	
	// include a link for printable subscriptions letter
	private static String getPrintSubscriptionsURL(String p_principalID) throws BridelinException {
		
		UserBase l_principal = PrincipalManager.findUser(p_principalID);
		VirtualServer l_virtualServer = l_principal.getHomeDirectoryVirtualServer();

		// The context is committed on success and set to null, so the finally block rolls it back
		// only when an exception stops the steps before that point.
		Context l_context = ContextFactory.create( l_principal, null  );
		String l_url = "";
		try 
		{
			try 
			{
				l_url = ((VirtualServerImpl)l_virtualServer).getPrimaryURL( l_context );
			
				// If the server has no primary URL, null is returned after the commit.
				if (l_url != null) 
				{
					l_url = l_url + WUISubscriptions.getPrintSubscriptionsPath( p_principalID );
				}
				l_context.commitContext();
  			  	l_context = null;
			} 
			finally
			{
				if	(l_context != null)
				{
					l_context.rollbackContext();
				}
			}
		}
		catch (Exception l_e )
		{
			// Any failure is logged only. The method then returns null, and the caller omits
			// the unsubscribe text.
			Log.error( "ViaEmailDelivery:482", "Failed to commit",  l_e );
			l_url = null;
		}
	
		return l_url;
	}   
	
	private static final String RCSVersion = ClassVersionCache.addClass( "$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/ViaEmailDelivery.java,v 42.3 2004/10/29 23:58:39 jdoe Exp $" );

} // class ViaEmailDelivery
