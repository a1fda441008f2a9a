package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Collection;
import java.util.Vector;

/**
 * <p>Title: NotificationVector</p>
 * <p>Description: A wrapper around a Vector used internally to keep track of
 * a set of notifications.
 */
public class NotificationVector {


    /** Contructor- creates an empty vector. */
    protected NotificationVector() {
        m_vector = new Vector();
    }


    /**
     * Contructor- creates an empty vector.
     * @param p_initialSize (An optimization to specify the size of the vector).
     */
    protected NotificationVector(int p_initialSize) {
        // A negative p_initialSize makes Vector throw IllegalArgumentException.
        m_vector = new Vector(p_initialSize);
    }


    /** @See Vector.add(Object). */
    protected boolean add(Notification p_notification) {
        return m_vector.add(p_notification);
    }


    /** @See Vector.addAll(Collection). */
    protected boolean addAll(Collection p_c) {
        // Elements are not type-checked here; everything in p_c is added.
        return m_vector.addAll(p_c);
    }


    /** @See Vector.elementAt(int). */
    protected Notification elementAt(int p_index) {
        // The cast throws ClassCastException if addAll put a non-Notification into the vector.
        return (Notification) m_vector.elementAt(p_index);
    }


    /** @See Vector.get(int). */
    protected Notification get(int p_index) {
        return (Notification) m_vector.get(p_index);
    }


    /** @See Vector.isEmpty(). */
    protected boolean isEmpty() {
        return m_vector.isEmpty();
    }


    /** @See Vector.size(). */
    protected int size() {
        return m_vector.size();
    }


    /**
     * Returns an array containing all of the elements in this Vector in correct order; the
     * runtime type of the returned array is that of the specified array. If the Vector fits
     * in the specified array, it is returned therein. Otherwise, a new array is allocated
     * with the runtime type of the specified array and the size of this Vector.
     * @param p_a Notification[]
     * @return Notification[]
     */
    protected Notification[] toArray(Notification[] p_a) {
        // The cast holds because the result has p_a's runtime type. A non-Notification element
        // makes toArray throw ArrayStoreException.
        return (Notification[]) m_vector.toArray(p_a);
    }


    /**
     * The null initializer runs before either constructor body, so the vector assigned in the
     * constructor is what remains.
     */
    private Vector m_vector = null;

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/NotificationVector.java,v 42.0 2003/12/05 01:58:31 devuser Exp $");

}
