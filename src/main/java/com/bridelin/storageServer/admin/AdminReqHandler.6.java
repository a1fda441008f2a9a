package com.bridelin.storageServer.admin;

import com.bridelin.common.EmailUtil;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.security.api.InvalidIDException;
import com.bridelin.security.api.PasswordException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Admin handlers that read request parameters, act through the principal manager and file system,
 * and leave their outcome in m_returnStatus and m_returnMsg.
 */
public class AdminReqHandler
{

	/**
	 * This starts true and is only ever set to false in this class, so after any failure it stays
	 * false for this instance.
	 */
	private boolean m_returnStatus = true;
	private String m_returnMsg = "";

	/*
	 * Adds a new user to the system
	 */
	public void addUser(HttpServletRequest p_req, Context p_context)
		throws AdminInputException, StorageServerException, BridelinException
	{
		// Adds a user from request parameters. Name, password, user location and home directory
		// are required. The user is created and registered before the home directory is handled,
		// so home directory errors can occur after the account exists.
		if(!(PrincipalManager.isCreateEnabled()))
		{
			throw new StorageServerException("AdminReqHandler:1513 - create user not enabled by plugin Principal manager",
											 p_context);
		}

		// figure out if we are using XSS's impementations of classes that we need to know about...
		//
		boolean lUsingBridelinImpls =
			Parameters.getUserLifecycleClass().equals("com.bridelin.security.DefaultPrincipalManager");

		// parse out the request parameters and set their default values
		//
		String lNewUsername = ServletUtil.getStringParameter(p_req, "name", "");
		String lPassword = ServletUtil.getStringParameter(p_req, "password", "");
		String lPassword2 = ServletUtil.getStringParameter(p_req, "password2", "");
		// user virtual server (which is where the user exists in the user model)
		String lUserLocation = ServletUtil.getStringParameter(p_req, "userlocation", "");
		// user home virtual server (which is where the users "home" dir lives)
		String lHomeVServerName = ServletUtil.getStringParameter(p_req, "homevserver", "");
		String lHomeDirName = ServletUtil.getStringParameter(p_req, "homedir", "");

		String lFullName = ServletUtil.getStringParameter(p_req, "fullname", lNewUsername);
		String lEmail = ServletUtil.getStringParameter(p_req, "email", "");
		String lLanguage = ServletUtil.getStringParameter(p_req, "language", "en");
		String lTimezone = ServletUtil.getStringParameter(p_req, "timezone", "GMT");
		String lNewUserTemplateName = ServletUtil.getStringParameter(p_req, "newUserTemplate", "");
		int lDateFormat = ServletUtil.getIntParameter(p_req, "dateformat", 1);

		// this is just the parent directory of the directory "lHomeDirName"
		String lHomeDirParentName = null;

		// there are certain parameters that must be set
		//
		if(lNewUsername.equals("") || lPassword.equals("") || lUserLocation.equals(""))
		{
			throw new AdminInputException("AdminReqHandler:1559",
										  "USER_USERNAME_LOCATION_PASSWORD_REQUIRED",
										  p_context);
		}
		if(lHomeDirName.equals(""))
		{
			throw new AdminInputException("AdminReqHandler:1562",
										  "USER_HOME_DIRECTORY_REQUIRED",
										  p_context);
		}

		// force the new user email address to be ASCII
		//
		try
		{
			lEmail = EmailUtil.asciifyEmailAddress(lEmail);
		}
		catch(Exception l_e)
		{
			throw new AdminInputException("AdminReqHandler:1568",
										  "USER_EMAIL_ASCII_ONLY",
										  p_context);
		}

		// the user virtual server is only checked when using the Bridelin implementations
		//
		if(lUsingBridelinImpls)
		{
			// Only the user's own virtual server is validated, and only for the default principal
			// manager; otherwise the location is passed on as given.
			VirtualServer lUserVServer = VirtualServer.find(lUserLocation);
			if(lUserVServer == null)
			{
				throw new StorageServerException("AdminReqHandler:1551 - Invalid virtual server name", p_context);
			}
		}

		VirtualServer lHomeVServer = VirtualServer.find(lHomeVServerName);

		// normalize the home directory path so that it starts with "/" and does not end with "/"
		//
		if(!(lHomeDirName.startsWith("/")))
		{
			lHomeDirName = "/" + lHomeDirName;
		}
		if(lHomeDirName.endsWith("/"))
		{
			lHomeDirName = lHomeDirName.substring(0, lHomeDirName.length() - 1);
		}
		// The parent name is used only in the message for a missing parent directory.
		lHomeDirParentName = ServletUtil.getParentFullName(lHomeDirName);

		// check that the users password matches their
		// (repeated) password
		//
		if(!(lPassword.equals(lPassword2)))
		{
			throw new AdminInputException("AdminReqHandler: 1572",
										  "USER_UNMATCHED_PASSWORDS",
										  p_context);
		}


		//
		// create and register the new user with
		// the necessary attributes
		//
		byte lEncryptPassword[] = InternalUser.encryptPassword(lPassword);

		UserBase lUser = null;
		boolean lSuccess = false;
		try
		{
			lUser = PrincipalManager.createUnregisteredUser(lNewUsername,
															lUserLocation,
															lEncryptPassword,
															lFullName,
															lHomeDirName,
															lHomeVServer,
															new Integer(lDateFormat),
															lTimezone,
															lLanguage,
															lEmail,
															p_context.getContextUser().getPrincipalID());
			// lSuccess is tested only after the home directory step. A directory can therefore be
			// created, found or built from a template before a false result ends the call with an
			// exception.
			lSuccess = PrincipalManager.registerUser(lUser.getPrincipalID(), lUser.getRegisterUserToken());
		}
		catch(BridelinException l_xe)
		{
			if(l_xe instanceof DuplicatePrincipalException)
			{
				if(XSSLog.m_bInfo)
				{
					// We have to check this, since this method can be called even when not logging at the Info level
					XSSLog.log(36, "AdminReqHandler:1480",
							   "Duplicate user '" + lNewUsername + "' on location '" + lHomeVServer.getName() +
							   "' cannot be created.");
				}
				throw new AdminInputException("AdminReqHandler:1593", "ERROR_DUPLICATE_USER", p_context);
			}
			else
			{
				if(l_xe instanceof InvalidIDException)
				{
					throw new AdminInputException("AdminReqHandler:1595", "ERROR_INVALID_USERID", p_context);
				}
				else
				{
					if(l_xe instanceof PasswordException)
					{
						throw new AdminInputException("AdminReqHandler:1597", "ERROR_SHORT_PASSWORD", p_context);
					}
					else
					{
						// unknown BridelinException, convert to StorageServerException
						//
						throw new StorageServerException("AdminReqHandler:1600", p_context);
					}
				}
			}
		}

		FileSystemEntry lHomeDir = null;
		// The status starts as "does not exist" and the branches below replace it.
		// "**dontCreateHomeDir**" keeps this status when no entry is found.
		String lDirStatus = InternalAdminUtil.translateAdminString(p_req,
																   "ADMINREQHANDLER_USERADD_DIRSTATUS_NOTEXIST_FORMAT",
																   lHomeVServer.getName() + lHomeDirName);
		try
		{
			// Two sentinel names select built-in behavior: create the directory if it is absent,
			// or only look it up. Any other value is looked up as a NewUserTemplate.
			if(lNewUserTemplateName.equals("**createHomeDir**"))
			{
				lHomeDir = FileSystem.findEntry(lHomeVServer, lHomeDirName, false, p_context);
				if(lHomeDir == null)
				{
					// directory does not yet exist, it must now be created
					//
					lHomeDir = createHomeDir(lHomeDirName, lHomeVServer, lUser.getPrincipalID(), p_context);
					lDirStatus = InternalAdminUtil.translateAdminString(p_req,
																		"ADMINREQHANDLER_USERADD_DIRSTATUS_CREATED_FORMAT",
																		lHomeVServer.getName() + lHomeDirName);

				}
				else
				{
					lDirStatus = InternalAdminUtil.translateAdminString(p_req,
																		"ADMINREQHANDLER_USERADD_DIRSTATUS_EXISTS_FORMAT",
																		lHomeVServer.getName() + lHomeDirName);
					// check the read/admin permissions of the new user on the
					// existing directory with that user's own context
					//
					Context lNewUserContext = null;
					try
					{
						// The check runs under the new user's own context because the caller's
						// p_context would report the caller's access to the directory, not the new
						// user's.
						lNewUserContext = ContextFactory.create(lUser, null);
						FileSystemEntry lHomeDirWithCorrectContext =
							FileSystem.findEntry(lHomeVServer, lHomeDirName, false, lNewUserContext);

						boolean lRead = lNewUserContext.isEntryReadable(lHomeDirWithCorrectContext);
						boolean lAdmin = lNewUserContext.isEntryPermissionable(lHomeDirWithCorrectContext);
						String lExtraStatus = "";

						if(!lRead && !lAdmin)
						{
							lExtraStatus = InternalAdminUtil.translateAdminString(p_req,
																				  "ADMINREQHANDLER_USERADD_EXTRASTATUS_READORADMIN");
						}
						else
						{
							if(!lRead)
							{
								lExtraStatus = InternalAdminUtil.translateAdminString(p_req,
																					  "ADMINREQHANDLER_USERADD_EXTRASTATUS_READ");
							}
							else
							{
								if(!lAdmin)
								{
									lExtraStatus = InternalAdminUtil.translateAdminString(p_req,
																						  "ADMINREQHANDLER_USERADD_EXTRASTATUS_ADMIN");
								}
							}
						}

						if(lExtraStatus.length() > 0)
						{
							lDirStatus += lExtraStatus;
						}

						// Committing and then clearing the reference keeps the finally block from
						// rolling back. Any exception before this point leaves the context set, so
						// it is rolled back instead.
						lNewUserContext.commitContext();
						lNewUserContext = null;
					}
					finally
					{
						if(lNewUserContext != null)
						{
							lNewUserContext.rollbackContext();
						}
					}

				}
			}
			else
			{
				if(lNewUserTemplateName.equals("**dontCreateHomeDir**"))
				{
					lHomeDir = FileSystem.findEntry(lHomeVServer, lHomeDirName, false, p_context);
				}
				else
				{
					String lHomeDirBaseName;
					NewUserTemplate lNewUserTemplate = NewUserTemplate.find(lNewUserTemplateName, p_context);


					//  Create home directory
					//
					String lParentDirPath = FileSystemUtil.getParentFullName(lHomeDirName);
					// Under the root, the template receives the whole path and an empty parent.
					// Deeper paths are split, so "/users/bob" passes "bob" with parent "/users".
					if(lParentDirPath.equals("") || lParentDirPath.equals("/"))
					{
						lNewUserTemplate.getHomeDirectoryTemplate().createForNewUser(lHomeVServer, lUser, lHomeDirName,
																					 lNewUserTemplate.getTrash(), p_context,
																					 "");
					}
					else
					{
						lHomeDirBaseName = FileSystemUtil.getBaseName(lHomeDirName);
						lNewUserTemplate.getHomeDirectoryTemplate().createForNewUser(lHomeVServer, lUser,
																					 lHomeDirBaseName,
																					 lNewUserTemplate.getTrash(), p_context,
																					 lParentDirPath);
					}

					lHomeDir = lUser.getHomeDirectory(p_context);
					lDirStatus = InternalAdminUtil.translateAdminString(p_req,
																		"ADMINREQHANDLER_USERADD_TEMPLATE_USED_FORMAT",
																		new String[]
																		{lHomeVServer.getName() + lHomeDirName, lNewUserTemplateName});
				}
			}
		}
		catch(BridelinException l_xe)
		{
			// A missing parent directory does not abort the call, since the user already exists at
			// this point. The call returns normally with m_returnStatus false and a message naming
			// both the home path and its parent.
			if(l_xe instanceof NoSuchParentDirectoryException)
			{
				m_returnStatus = false;
				lDirStatus = InternalAdminUtil.translateAdminString(p_req,
																	"ADMINREQHANDLER_USERADD_NO_PARENT_DIR_FORMAT",
																	new String[]
																	{lHomeVServer.getName() + lHomeDirName,
																	lHomeVServer.getName() + lHomeDirParentName});
			}
			else
			{
				// Rethrowing here does not reach the catch below, because a catch clause never
				// handles exceptions thrown from a sibling catch; so other BridelinExceptions leave
				// this method unwrapped.
				throw l_xe;
			}
		}
		catch(Exception l_uee)
		{
			// any other failure while creating the home directory
			//
			throw new StorageServerException("AdminReqHandler:1789 - error creating user home directory", l_uee,
											 p_context);
		}

		if(lHomeDir == null)
		{
			if((lDirStatus == null) || (lDirStatus.equals("")))
			{
				lDirStatus = InternalAdminUtil.translateAdminString(p_req,
																	"ADMINREQHANDLER_USERADD_DIRSTATUS_NOTEXISTNOTCREATED_FORMAT",
																	lHomeVServer.getName() + lHomeDirName);

			}
		}
		else
		{
			if(!(lHomeDir instanceof FileSystemDirectory))
			{
				lDirStatus = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERADD_DIRSTATUS_NOTDIRECTORY");
			}
		}

		if(!(lSuccess))
		{
			throw new StorageServerException("AdminReqHandler:1681 - Could not register new user account.", p_context);
		}

		try
		{
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERADD_SUCCESS_FORMAT",
																 lUser.getDisplayName());
		}
		catch(BridelinException p_xe)
		{
			if(p_xe instanceof StorageServerException)
			{
				throw (StorageServerException)p_xe;
			}
			throw new StorageServerException("Failure to get new user's display name.", p_xe, p_context);
		}


		try
		{
			if(lHomeDir != null)
			{
				// The OWNER@PUBLIC entry on the home directory is made non-deletable. This happens
				// even when the entry found is not a directory.
				AccessControlEntry lAccessControlEntry = lHomeDir.getAccessControlEntry("OWNER@PUBLIC");
				lAccessControlEntry.setDeleteable(false);
			}
		}
		catch(BridelinException l_xe)
		{
			if(l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			else
			{
				throw new StorageServerException("Failure to set access control on new user directory", l_xe, p_context);
			}
		}


		// The final message is the success text, then two spaces, then the directory status.
		m_returnMsg = m_returnMsg + "  " + lDirStatus;

		if(XSSLog.m_bAdminTrace)
		{
			// We log to the admin log info about adding a user
			XSSLog.log(35, "AdminReqHandler:1050", m_returnMsg,
					   "By " + p_req.getRemoteAddr());
		}
	}

	/**
	 * Creates a home directory with the new-user quota, a trash folder and quota protection, owned
	 * by p_ownerPrincipalID. The path must start with "/" and have no trailing slash, as addUser
	 * produces.
	 */
	public FileSystemDirectory createHomeDir(String p_homeDirName, VirtualServer p_homeVServer, String p_ownerPrincipalID,
											 Context p_context)
		throws BridelinException
	{
		int lFinalSlashIndex = p_homeDirName.lastIndexOf("/");

		// The path always starts with "/", so index 0 means a single segment. "/bob" becomes a
		// top-level directory, while "/users/bob" is created as "bob" under "/users".
		if(lFinalSlashIndex == 0)
		{
			// this is a top level directory.
			//
			CreateTopLevelDirectoryData lCreateData = new CreateTopLevelDirectoryData(p_homeVServer, p_homeDirName,
					Parameters.getNewUserDocumentStore(), p_ownerPrincipalID);
			lCreateData.setBandwidthQuota(Parameters.getNewUserBandwidthQuotaBytes());
			// The long literals make the product 64-bit, so it cannot overflow int; for example
			// 100 MB gives 104857600 bytes.
			lCreateData.setQuota(Parameters.getNewUserDirectoryQuotaMBytes() * 1024L * 1024L);
			// The trash lives inside the home directory, for example "/bob/trash".
			lCreateData.setTrashcan(p_homeDirName + "/trash");
			lCreateData.setQuotaProtectedFlag(true);
			FileSystemTopLevelDirectory lDir = FileSystem.createTopLevelDirectory(lCreateData, p_context);
			FileSystemDirectory lDirTop = lDir.getFileSystemDirectory(true, p_context);
			BandwidthAdministrator.changeBandwidthQuotaLimit(lDirTop, Parameters.getNewUserBandwidthQuotaBytes(), p_context);
			return lDirTop;
		}
		else
		{
			// this is a simple, nonTopLevel directory.
			//
			String lParentName = p_homeDirName.substring(0, lFinalSlashIndex);
			String lDirName = p_homeDirName.substring(lFinalSlashIndex + 1);
			CreateDirectoryData lCreateDirData = new CreateDirectoryData(p_homeVServer, lParentName, lDirName,
																		p_ownerPrincipalID);
			lCreateDirData.setQuota(Parameters.getNewUserDirectoryQuotaMBytes() * 1024L * 1024L);
			lCreateDirData.setQuotaProtectedFlag(true);
			lCreateDirData.setTrashcan(p_homeDirName + "/trash");
			FileSystemDirectory lDir = FileSystem.createDirectory(lCreateDirData, p_context);

			lDir.setOwner(p_ownerPrincipalID);

			return lDir;
		}
	}

	/**
	 * modifies user password, display name, email address, language and timezone attributes. NOTE: username is NOT modified by
	 * this function. use modifyUserName() to accomplish this
	 */
	public void modifyUser(HttpServletRequest p_req, Context p_context)
		throws StorageServerException, AdminInputException
	{
		// Only non-blank values that differ from the current ones are applied, and each attribute
		// also depends on the user model allowing it. The principal ID is required.
		String lPrincipalID = ServletUtil.getStringParameter(p_req, "name", "");
		String lPassword1 = ServletUtil.getStringParameter(p_req, "password", "");
		String lPassword2 = ServletUtil.getStringParameter(p_req, "password2", "");
		String lFullName = ServletUtil.getStringParameter(p_req, "fullname", "");
		String lEmail = ServletUtil.getStringParameter(p_req, "email", "");
		String lLanguage = ServletUtil.getStringParameter(p_req, "language", "");
		String lTimezone = ServletUtil.getStringParameter(p_req, "timezone", "");
		int lDateFormat = ServletUtil.getIntParameter(p_req, "dateformat", -1);

		// checks parameters and makes sure they are filled in correctly
		//
		if(lPrincipalID.equals(""))
		{
			throw new StorageServerException("AdminReqHandler:1756 - Must have principalID parameter", p_context);
		}

		try
		{
			UserBase lUser = null;
			lUser = PrincipalManager.findUser(lPrincipalID);
			if(lUser == null)
			{
				throw new StorageServerException("AdminReqHandler:1761 - Invalid User PrincipalID: " + lPrincipalID,
												 p_context);
			}

			// We modify the password if the fields are not blank
			//
			if(!lPassword1.equals("") && !lPassword2.equals(""))
			{
				if(!(lPassword1.equals(lPassword2)))
				{
					throw new AdminInputException("AdminReqHandler:1768",
												  "USER_UNMATCHED_PASSWORDS",
												  p_context);
				}
				lUser.setAuthenticator(InternalUser.encryptPassword(lPassword1));
			}


			//  We modify the display name if our new value is set, different than our old one, and
			//  this user service supports it
			//
			if(!(lFullName.equals("")) && !(lFullName.equals(lUser.getDisplayName())) &&
			   PrincipalManager.isSetDisplayNameEnabled())
			{
				lUser.setDisplayName(lFullName);
			}


			// modifies email address if PrincipalManager supports it and the address is different
			//
			if(PrincipalManager.isSetEmailEnabled())
			{
				try
				{
					lEmail = EmailUtil.asciifyEmailAddress(lEmail);
				}
				catch(Exception l_e)
				{
					throw new AdminInputException("AdminReqHandler:1784",
												  "USER_EMAIL_ASCII_ONLY",
												  p_context);
				}
				// Unlike the other fields, a blank email is not skipped: whatever
				// asciifyEmailAddress returns is stored when it differs from the current address.
				if(!(lEmail.equals(lUser.getEmailAddress())) && PrincipalManager.isSetEmailEnabled())
				{
					lUser.setEmailAddress(lEmail);
				}
			}

			// do user admin settings for webui compatable user model
			//
			if(PrincipalManager.isWebUICompatibleUser())
			{
				if(!(lLanguage.equals("")) && !(lLanguage.equals(lUser.getLanguageCode())))
				{
					lUser.setUserLanguageCode(lLanguage, p_context);
				}
				if(!(lTimezone.equals("")) && !(lTimezone.equals(lUser.getTimezoneCode())))
				{
					lUser.setUserTimezoneCode(lTimezone, p_context);
				}
				// -1 is the value when "dateformat" is absent, and it means the format stays
				// unchanged.
				if((lDateFormat != -1) && (lDateFormat != lUser.getDateFormatCode()))
				{
					lUser.setUserDateTimeFormat(lDateFormat);
				}
			}

			// builds return information
			//
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERMODIFY_SUCCESS_FORMAT",
																 new String[]{lUser.getID(), lUser.getLocation()});
		}
		catch(NumberFormatException l_nfe)
		{
			throw new AdminInputException("AdminReqHandler:1811", "USER_MODIFY_ENTERED_CHARS_NUM_FIELD", p_context);
		}
		catch(AdminInputException l_aie)
		{
			throw l_aie;
		}
		catch(BridelinException l_xe)
		{
			if(l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			else
			{
				throw new StorageServerException("AdminReqHandler:1220", l_xe, p_context);
			}
		}

		if(XSSLog.m_bAdminTrace)
		{
			XSSLog.log(35, "AdminReqHandler:1170 modifyUser", m_returnMsg,
					   "By " + p_req.getRemoteAddr());
		}
	}

	/* changes the user name and, based on user input, the user's home directory.
	 */
	public boolean modifyUserName(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context)
		throws StorageServerException, AdminInputException
	{
		String lPrincipalID = ServletUtil.getStringParameter(p_req, "name", "");
		String lNewUserName = ServletUtil.getStringParameter(p_req, "newusername", "");
		// Only the new home directory name is decoded with httpSafe2String; the other parameters
		// are used as sent.
		String lNewHomeDirName = ServletUtil.httpSafe2String(ServletUtil.getStringParameter(p_req, "newhomedir", ""));
		String lNewHomeVServerName = ServletUtil.getStringParameter(p_req, "newhomevserver", "");
		boolean lCreateNewHome = InternalAdminUtil.getBooleanParameter(p_req, "createnewhome", Boolean.FALSE);
		boolean lMoveContent = InternalAdminUtil.getBooleanParameter(p_req, "movecontent", Boolean.FALSE);
		boolean lDeleteOldHome = InternalAdminUtil.getBooleanParameter(p_req, "deleteoldhome", Boolean.FALSE);
		boolean lForce = InternalAdminUtil.getBooleanParameter(p_req, "force", Boolean.FALSE);

		// gets user as specified from parameter
		//
		if(lPrincipalID.equals(""))
		{
			throw new StorageServerException("AdminReqHandler:1773 - Must have principalID parameter", p_context);
		}
		boolean lResult = true;

		UserBase lUser = null;
		String lUserVServerName = "";
		try
		{
			lUser = PrincipalManager.findUser(lPrincipalID);
			if(lUser == null)
			{
				throw new WFSSecurityException("AdminReqHandler:1781 - Invalid user principalID: " + lPrincipalID);
			}
			// grab the virtual server data
			//
			lUserVServerName = lUser.getLocation();
			VirtualServer lUserVServer = VirtualServer.find(lUserVServerName);
			if(lUserVServer == null)
			{
				throw new StorageServerException("AdminReqHandler:1787 - Invalid user virtual server: " + lUserVServerName,
												 p_context);
			}

			// modifies the user name if the new user name is set and differs from the current user name
			//
			if(!(lNewUserName.equals(lUser.getID())) && !lNewUserName.equals(""))
			{
				UserBase lExistingUser = PrincipalManager.findUser(lNewUserName, lUserVServerName);
				if(lExistingUser != null)
				{
					if(XSSLog.m_bInfo)
					{
						// We have to check this, since this method can be called even when not logging at
						// the Info level
						XSSLog.log(36, "AdminReqHandler:1795",
								   "Username '" + lNewUserName + "' on location '" + lUserVServerName +
								   "' already exists.");
					}
					throw new AdminInputException("AdminReqHandler:1853", "USER_NAME_ALREADY_EXISTS_FORMAT",
												  new String[]{lNewUserName}, p_context);
				}

				// If mod username not a feature supported by this user model, this operation is not
				// allowed and will throw;
				//
				if(!PrincipalManager.isSetUserIDEnabled())
				{
					throw new StorageServerException(
						"AdminReqHandler:1805 - Trying to modify username when not support by user model",
						p_context);
				}
				lUser.setID(lNewUserName);
			}

			// The home directory step runs whether or not the name changed, and its result becomes
			// the return value.
			lResult = internalModifyUserHomeDir(p_req, p_res, lNewHomeDirName, lNewHomeVServerName, lCreateNewHome,
												lMoveContent, lDeleteOldHome, lForce, lUser, p_context);
		}
		catch(AdminInputException l_aie)
		{
			// Any failure sets m_returnStatus to false before propagating.
			m_returnStatus = false;
			throw l_aie;
		}
		catch(BridelinException l_xe)
		{
			m_returnStatus = false;
			if(l_xe instanceof InvalidIDException)
			{
				throw new AdminInputException("AdminReqHandler:2081", "ERROR_INVALID_USERID", p_context);
			}

			if(l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			else
			{
				throw new StorageServerException("AdminReqHandler:1820", l_xe, p_context);
			}
		}

		if(XSSLog.m_bAdminTrace)
		{
			XSSLog.log(35, "AdminReqHandler:1825 modifyUserName", m_returnMsg,
					   "By " + p_req.getRemoteAddr());
		}
		return lResult;
	}

}
