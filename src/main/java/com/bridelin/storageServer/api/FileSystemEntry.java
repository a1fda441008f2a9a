/*
 * Contract for a single file or directory entry, as returned by FileSystem's lookups. It groups
 * identity and timestamps, permission flags, locking, delete, copy and move, access control
 * entries, tickets, comments, typed properties and subscriptions. Each entry exposes the
 * VirtualServer and Context it carries. FileSystem.emptyTrashcan reuses both of them for a
 * follow-up lookup, and FileSystem.getEntry pairs getVirtualServer with getName to build its read
 * and condition exceptions.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.Ticket;
import com.bridelin.storageServer.properties.api.BooleanArrayProperty;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.ShortStringProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;

import java.sql.Timestamp;

public interface FileSystemEntry 
{
        public String getName();

        public String getEntryOwnerPrincipalID() throws BridelinException;

        public VirtualServer getVirtualServer();

        /**
         * emptyTrashcan hands the directory's context to findEntry, so the trashcan lookup runs
         * with the same context as the directory.
         */
        public Context getContext();

        public boolean isUserReadable();

        public boolean isUserWriteable();

        public boolean isUserDeleteable();

        public boolean isUserPermissionable();

        public boolean isOwnerWriteable();

        public boolean isOwnerDeleteable();

        public long getEntrySize();

        /**
         * Unlike getEntrySize, this size query can throw BridelinException.
         */
        public long getTotalSize() throws BridelinException;

        public boolean hasExistingLocks() throws BridelinException;

        public int getTypeOfLock() throws BridelinException;

        public String getNameID();

        /**
         * Finds one lock by its token string; getLocks returns all of them as an array.
         */
        public LockEntry getLock(String lockToken) throws BridelinException;

        public LockEntry[] getLocks() throws BridelinException;

        /**
         * There are two lock overloads: this one takes scope and duration, and the next one adds
         * an int lock type and an owner string. Both return the created LockEntry, which is the
         * value deleteLock and renewLock take back.
         */
        public LockEntry lock(int scope, int duration) throws BridelinException;

        public LockEntry lock(int lockType, int lockScope, int duration, String owner) throws BridelinException;

        public void deleteLock(LockEntry lock) throws BridelinException;

        public void renewLock(LockEntry lock, int timeout) throws BridelinException;

        public String getCreatedByPrincipalID() throws BridelinException;

        public Timestamp getCreationTimestamp();

        public Timestamp getLastUpdateTimestamp();

        public String getLastUpdatedByPrincipalID() throws BridelinException;

        /**
         * emptyTrashcan calls this form on each trashcan child and ignores any BridelinException it
         * throws.
         */
        public void delete() throws BridelinException;

        /**
         * Overload with an explicit bypass flag; deleteProperty offers the same pair of forms.
         */
        public void delete(boolean p_bypassTrashcan) throws BridelinException;

        /**
         * copyToRemote returns nothing and takes its overwrite and logging options as ints, while
         * copyToLocal returns the new entry and takes a boolean audit-log flag.
         */
        public void copyToRemote(int overwriteFlag, URL targetURL, String targetParentName, boolean makeVersion, int loggingFlag) throws BridelinException;

        public FileSystemEntry copyToLocal(int overwriteOption, VirtualServer targetVirtualServer, String targetParentName, String targetName, String ownerPrincipalID, boolean logToAuditLog) throws BridelinException;

        /**
         * Takes the new parent and name as strings and has no virtual server argument, unlike
         * copyToLocal.
         */
        public void move(String newParentName, String newName, boolean logToAuditLog) throws BridelinException;

        /**
         * Access control entries are keyed by principal ID; FileSystemDirectory adds a recursive
         * form of deleteAccessControlEntry.
         */
        public AccessControlEntry getAccessControlEntry(String principalID) throws BridelinException;

        public void deleteAccessControlEntry(String principalID) throws BridelinException;

        public AccessControlEntry[] getPrincipalAccessControlEntries() throws BridelinException;

        /**
         * Ticket limits are ints: a maximum use count and an expiry in days.
         */
        public Ticket createTicket(boolean p_allowAccess, boolean p_allowWrite, int maxUses, int expirationDays) throws BridelinException;

        public Ticket[] getTickets() throws BridelinException;

        public Comment createComment(String subject, String bodyText) throws BridelinException;

        public Comment[] getComments() throws BridelinException;

        public void deleteAllComments() throws BridelinException;

        public Property[] getProperties() throws BridelinException;

        /**
         * The flag chooses whether property values are loaded along with the properties.
         */
        public Property[] getProperties(boolean loadValues) throws BridelinException;

        public Property findExistingProperty(String namespace, String name) throws BridelinException;

        public Property getProperty(PropertyDefinition propDef, boolean immediateLoad) throws BridelinException;

        /**
         * Untyped add, keyed by namespace and name strings, with a String value, no overwrite flag
         * and no return value; the typed adders below take a PropertyDefinition instead.
         */
        public void addNewProperty(String namespace, String name, String value) throws BridelinException;

        /**
         * The typed adders share one pattern: a PropertyDefinition, a value of the matching Java
         * type (wrapper objects such as Long and Boolean, or arrays of them for the Array forms)
         * and an overwrite flag. Each returns the matching Property subtype.
         */
        public Property addProperty(PropertyDefinition propDef, String value, boolean overwrite) throws BridelinException;

        public StringProperty addStringProperty(PropertyDefinition propDef, String value, boolean overwrite) throws BridelinException;

        public StringArrayProperty addStringArrayProperty(PropertyDefinition propDef, String[] value, boolean overwrite) throws BridelinException;

        public ShortStringProperty addShortStringProperty(PropertyDefinition propDef, String value, boolean overwrite) throws BridelinException;

        public ShortStringArrayProperty addShortStringArrayProperty(PropertyDefinition propDef, String[] value, boolean overwrite) throws BridelinException;

        public LongProperty addLongProperty(PropertyDefinition propDef, Long value, boolean overwrite) throws BridelinException;

        public LongArrayProperty addLongArrayProperty(PropertyDefinition propDef, Long[] value, boolean overwrite) throws BridelinException;

        public BooleanProperty addBooleanProperty(PropertyDefinition propDef, Boolean value, boolean overwrite) throws BridelinException;

        public BooleanArrayProperty addBooleanArrayProperty(PropertyDefinition propDef, Boolean[] value, boolean overwrite) throws BridelinException;

        /**
         * Timestamp values here and in the change methods below are java.sql.Timestamp.
         */
        public TimestampProperty addTimestampProperty(PropertyDefinition propDef, Timestamp value, boolean overwrite) throws BridelinException;

        public TimestampArrayProperty addTimestampArrayProperty(PropertyDefinition propDef, Timestamp[] value, boolean overwrite) throws BridelinException;

        public void deleteProperty(Property p) throws BridelinException;

        public void deleteProperty(Property p, boolean bypassTrashcan) throws BridelinException;

        public void setOwner(String ownerPrincipalID) throws BridelinException;

        public void changeCreationTimestamp(Timestamp newCreationTimestamp) throws BridelinException;

        public void changeLastUpdateTimestamp(Timestamp newLastUpdateTimestamp) throws BridelinException;

        public void changeEntryLastUpdatedBy(String newLastUpdateByPrincipal) throws BridelinException;

        public void changeEntryCreatedBy(String newCreateByPrincipal) throws BridelinException;

        /**
         * A subscription is defined by a predicate string, an int event type, an int depth and an
         * expiry Timestamp; getSubscriptions also has a form that takes a predicate string.
         */
        public Subscription createSubscription(String predicate, int eventType, int depth, Timestamp expireTimestamp) throws BridelinException;

        public Subscription[] getSubscriptions() throws BridelinException;

        public Subscription[] getSubscriptions(String predicate) throws BridelinException;
}
