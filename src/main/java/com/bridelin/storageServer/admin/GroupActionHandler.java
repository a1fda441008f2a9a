package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.GlobalGroup;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;

/**
 * Implementation class for the functions used to create and maintain Groups.
 */
public class GroupActionHandler extends ActionHandler {

	public GroupActionHandler() {
	}

	public GroupActionHandler(int p_action, String p_groupName, String p_groupLocation,
			String p_description, String p_userName, String p_userLocation) {
		this.m_action = p_action;
		this.m_groupName = p_groupName;
		this.m_groupLocation = p_groupLocation;
		this.m_description = p_description;
		this.m_userName = p_userName;
		this.m_userLocation = p_userLocation;
	}

	/**
	 * The default and required method implementation from the ActionHandler base class.
	 */
	public void process(Context p_context) throws BridelinException {
		// Action codes map 1 add, 2 modify, 3 delete, 4 add member, 5 remove member; any other
		// value is rejected.
		switch (this.m_action) {
			case 1 :
				AddGroup(p_context);
				break;
			case 2 :
				ModifyGroup(p_context);
				break;
			case 3 :
				DeleteGroup(p_context);
				break;
			case 4 :
				AddMemberToGroup(p_context);
				break;
			case 5 :
				RemoveMemberFromGroup(p_context);
				break;
			default : {
				throw new PlugInException(m_className + ":43  Invalid action specified - "
						+ getActionName() + ".");
			}
		}
	}

	/** Validates the current state of the ActionHandler information. */
	private void validate() throws BridelinException {
		// Only the group fields are required here; the user fields are not checked, so a missing
		// user surfaces later as an invalid-user error from the member actions.
		if (this.m_groupName == null || this.m_groupLocation == null) {
			throw new PlugInException(m_className + ":48  Group name and location " +
					"must be specified.");
		}
	}

	/*
	 * The following implementation methods represent the various operations which
	 * occur when the action is specified.
	 */
	private void AddGroup(Context p_context) throws BridelinException {
		validate();
		// The global-group check comes after validate, so a missing name or location is reported
		// first.
		if (!PrincipalManager.isGlobalGroupEnabled()) {
			throw new PlugInException(m_className + ":103  The PrincipalManagerBase " +
					"implementation has disabled Global Groups.  " +
					"This must be enabled before working with GlobalGroups.");
		}

		// If a user was specified, reject the request...else add the Group
		if (this.m_userName == null && this.m_userLocation == null) {
			// A group is created with no members; the context user's principal ID is passed along
			// with it, and members are added afterwards with the add-member action.
			PrincipalManager.createGlobalGroup(this.m_groupName, this.m_groupLocation,
					this.m_description, p_context.getContextUser().getPrincipalID());
		}
		else {
			throw new PlugInException(m_className + ":109  Global Group must " +
					"be first be created prior to specifying user's to be added to " +
					"the Group.");
		}
	}

	private void AddMemberToGroup(Context p_context) throws BridelinException {
		validate();
		// The user is resolved before the group, so an unknown user is reported even when the
		// group is also missing.
		UserBase l_user = PrincipalManager.findUser(this.m_userName, this.m_userLocation);
		if (l_user != null) {
			GlobalGroup l_group = getThisGlobalGroup();
			if (l_group != null) {
				l_group.addMember(l_user);
			}
			else {
				throw new PlugInException(m_className + ":139  The Global Group " +
						"specified could not be found.");
			}
		}
		else {
			throw new PlugInException(m_className + ":143  Invalid user specified to " +
					"add to Group.");
		}
	}

	private void RemoveMemberFromGroup(Context p_context) throws BridelinException {
		validate();
		UserBase l_user = PrincipalManager.findUser(this.m_userName, this.m_userLocation);
		if (l_user != null) {
			GlobalGroup l_group = getThisGlobalGroup();
			if (l_group != null) {
				// Removal passes the principal ID, whereas adding passes the user object itself.
				l_group.removeMember(l_user.getPrincipalID());
			}
			else {
				throw new PlugInException(m_className + ":162  The Global Group " +
						"specified could not be found.");
			}
		}
		else {
			throw new PlugInException(m_className + ":166  Invalid user specified to " +
					"remove from Group.");
		}
	}

	private void DeleteGroup(Context p_context) throws BridelinException {
		validate();
		GlobalGroup l_group = getThisGlobalGroup();
		if (l_group != null) {
			PrincipalManager.deleteGlobalGroup(l_group);
		}
		else {
			throw new PlugInException(m_className + ":159  The Global Group specified " +
					"could not be found.");
		}
	}

	private void ModifyGroup(Context p_context) throws BridelinException {
		validate();
		GlobalGroup l_group = getThisGlobalGroup();
		if (l_group != null) {
			// Only the description changes; a null description is passed through unchanged.
			l_group.setDescription(this.m_description);
		}
		else {
			throw new PlugInException(m_className + ":213  The Global Group specified " +
					"could not be found.");
		}
	}

	/** Obtains a Java object representation of the specified Global Group. */
	private GlobalGroup getThisGlobalGroup() throws BridelinException {
		// An initial check is required to determine if the Principal Manager
		// allows searching for Groups.
		if (!PrincipalManager.isSearchForGroupsEnabled()) {
			// Checked before the location, so this error takes precedence over an invalid
			// location.
			throw new PlugInException(m_className + ":228  The PrincipalManagerBase " +
					"implementation has disabled the finding Global Groups.  " +
					"This must be enabled before working with GlobalGroups.");
		}

		// Ensure that the location for the group is valid
		if (VirtualServer.find(m_groupLocation) == null) {
			throw new PlugInException(m_className + ":235  Invalid location \"" +
					this.m_groupLocation + "\" specified for the Group.");
		}

		// Find the Group by conducting a Global Group search
		Group[] l_ggroup = PrincipalManager.searchForGroups(this.m_groupName, null,
				this.m_groupLocation, 1).getGroups();
		GlobalGroup l_group;
		// Exactly one match that is a GlobalGroup is accepted; a null result, no match, several
		// matches or a non-global group all throw, so callers never receive null.
		if (l_ggroup != null && l_ggroup.length == 1 &&
				l_ggroup[0] instanceof GlobalGroup) {
			l_group = (GlobalGroup)l_ggroup[0];
		}
		else {
			throw new PlugInException(m_className + ":246  Global Group search " +
					"found none or more than one group matching the criteria: " +
					this.m_groupName + " and " + this.m_groupLocation + ".");
		}
		return l_group;
	}

	/*
	 * The following attributes represent state information pertinent
	 * to the ActionHandler object.
	 */
	private String m_groupName = null;

	private String m_groupLocation = null;

	private String m_description = null;

	private String m_userName = null;

	private String m_userLocation = null;

	private static String m_className = "com.bridelin.storageServer.admin.GroupActionHandler";

	/**
	 * A string used in conjunction with ClassVerionCache to mange and maintain the revision
	 * identifiers for the various revisions of this file.
	 */
	private static final String RCSVersion = ClassVersionCache
			.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/GroupActionHandler.java,v 42.0 2003/12/05 01:58:26 devuser Exp $");

}
