package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.CommentEvent;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * This class listens for comment events and delivers them.
 *
 * @publish  com.bridelin.ee.internal.integration.storageserver.notification
 */
public class CommentEventListener extends ListenerBase
    {
    /**
     * Loads the class with the given name.
     * @param     p_className          The name of the class to load
     *
     * @publish  false
     */
    static Class loadClass(String p_className)
        {
        try
            {
            // ClassNotFoundException becomes NoClassDefFoundError, an Error, so constructors need
            // not declare it.
            return Class.forName(p_className);
            }
        catch (ClassNotFoundException l_e)
            {
            // Convert exception types
            throw new NoClassDefFoundError( l_e.getMessage() );
            }
        }

    public CommentEventListener()
        {
        // The event class is loaded by name on first construction and cached in the static field.
        // Later instances reuse it.
        super( (CommentEventListener.commentEventClass == null)
             ? (CommentEventListener.commentEventClass = loadClass("com.bridelin.storageServer.api.CommentEvent"))
             : (CommentEventListener.commentEventClass));
        }

    /**@publish
     * @inheritDoc
     */
    protected void configureEventDetails(Context p_context, FileSystemEvent p_event, EventDetails p_details)
        {
        CommentEvent l_event = (CommentEvent)p_event;

        p_details.setComment(getCommentText(l_event));
        // The numeric type from getEventType is stored as its database string.
        p_details.setEventType(com.bridelin.storageServer.notification.EventType.dbFromEnum(getEventType(l_event)));
        }

    /**@publish
     * @inheritDoc
     */
    protected int getEventType(FileSystemEvent p_event)
        {
        int l_eventType;

        // Only comment actions DELETED and CREATED are mapped, to COMMENTS_DELETED and COMMENTS_ADDED.
        // Any other action throws IllegalStateException, so a new action needs its own case.
        switch (((CommentEvent)p_event).getAction())
            {
            case CommentEvent.DELETED:
                {
                l_eventType = EventType.COMMENTS_DELETED;
                break;
                }
            case CommentEvent.CREATED:
                {
                l_eventType = EventType.COMMENTS_ADDED;
                break;
                }

            default:
                {
                throw new IllegalStateException("CommentEventListener:160");
                }
            }

        return l_eventType;
        }

    /**@publish
     * This method gets the comment text from the CommentEvent.
     *
     * @param                p_event             The CommentEvent.
     *
     * @return               The comment text from the CommentEvent, or an empty string if it can't be read
     */
    private String getCommentText(FileSystemEvent p_event)
        {
        // Any failure, including a missing comment, is logged and yields an empty string, so the
        // event is still delivered without text.
        String l_commentText = "";
        try
            {
            l_commentText = ((CommentEvent)p_event).getComment().getCommentText();
            }
        catch (Exception i_e)
            {
            Log.error("CommentEventListener:128", "Unable to get comment text");
            }

        return l_commentText;
        }

    static Class commentEventClass;

    /**
     * @design:meta
     * -----
     *     Build version
     *
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/CommentEventListener.java,v 42.0 2003/12/05 01:58:31 devuser Exp $");
    }
