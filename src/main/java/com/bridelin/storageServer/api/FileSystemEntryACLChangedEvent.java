/*
 * Asynchronous entry event for an access control change on one principal, given by
 * getACLPrincipalID, which is the only method that can throw. It carries old and new values of
 * four flags (readable, writeable, deleteable and permissionable), both for the entry itself and
 * for child inheritance, in sixteen boolean getters.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;

public interface FileSystemEntryACLChangedEvent extends FileSystemAsynchronousEntryEvent
{
        public String getACLPrincipalID() throws BridelinException;

        public boolean getOldReadable();

        public boolean getOldWriteable();

        public boolean getOldDeleteable();

        public boolean getOldPermissionable();

        public boolean getNewReadable();

        public boolean getNewWriteable();

        public boolean getNewDeleteable();

        public boolean getNewPermissionable();

        public boolean getOldChildInheritReadable();

        public boolean getOldChildInheritWriteable();

        public boolean getOldChildInheritDeleteable();

        public boolean getOldChildInheritPermissionable();

        public boolean getNewChildInheritReadable();

        public boolean getNewChildInheritWriteable();

        public boolean getNewChildInheritDeleteable();

        public boolean getNewChildInheritPermissionable();
}
