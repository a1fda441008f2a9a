/*
 * Wraps a UserBase to add password handling and message bundle lookup. Passwords are encrypted and
 * decrypted through the EncryptionRoutine configured in Parameters, using UTF-8 bytes in both
 * directions so the two stay symmetric.
 */
package com.bridelin.security;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.EncryptionRoutine;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.MessageBundleImpl;

import java.io.UnsupportedEncodingException;

/**
 * This class wraps UserBase instances with additional capabilities.
 */
public class InternalUser
{
	public InternalUser(UserBase p_user) throws InternalException{
		m_user = p_user;

		// A wrapper around null is rejected at once rather than failing later in a getter.
		if (m_user == null) {
			throw new InternalException("InternalUser:43 UserBase may not be null");
		}
	}

	public InternalUser(Context p_context) {
		m_user = p_context.getContextUser();
	}

	public UserBase getUserBase() { return m_user; }

	/**
	 * Encrypts the given password
	 * @param p_password 			The password in plain text
	 * @return the encrypted password
	 */
	public static byte[] encryptPassword(String p_password) {
		EncryptionRoutine l_encryptionRoutine = Parameters.getEncryptionRoutine();
		try {
			// The checked encoding exception becomes an unchecked IllegalStateException, so
			// callers need no throws clause.
			return l_encryptionRoutine.encrypt(p_password.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException l_uee) {
			throw new IllegalStateException(l_uee.toString());
		}
	}

	/** Gets the UTF8 Decrypted password for this user */
	public String getDecryptedPassword() throws BridelinException {
		EncryptionRoutine l_encryptionRoutine = Parameters.getEncryptionRoutine();
		// The stored authenticator is assumed to hold bytes produced by encryptPassword, so they
		// are decoded as UTF-8.
		byte[] l_decryptedPassword = l_encryptionRoutine.decrypt(m_user.getAuthenticator());

		try {
			return new String(l_decryptedPassword, "UTF8");
		}
		catch (Exception l_e) {
			//java should always be able to convert to UTF8
			return new String(l_decryptedPassword);
		}
	}

	public MessageBundle getServerMessageBundle() {
		try{
			// Any exception from the lookup by the user's language code falls back to the default
			// bundle, so a bundle is still returned.
			return MessageBundleImpl.getStorageServerMessageBundle(m_user.getLanguageCode());
		} catch(Exception l_e){
			return MessageBundleImpl.getDefaultStorageServerMessageBundle();
		}
	}

	private UserBase m_user;

	/** RCS Version */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/InternalUser.java,v 42.0 2003/12/05 01:58:24 devone Exp $");

}
