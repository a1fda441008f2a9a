/*
 * Checks SMB share connections and user logons for the SMB server. It uses one eight-byte
 * challenge key, drawn from SecureRandom when the class loads and shared by every instance.
 * authenticateUser casts the client to SMBBridelinClientInfo and picks the ANSI or Unicode
 * password, each with its own algorithm and encoding. It runs validatePassword against each user
 * variant the client info holds and records each outcome there before asking it for the overall
 * result. validatePassword either decrypts the stored authenticator and checks it locally with the
 * challenge key, or, when LDAP is on, hands the sent password to the directory service for the
 * server group's workgroup domain.
 */
package com.bridelin.storageServer.smb;

import com.starla.smb.server.Authenticator;
import com.starla.smb.server.ClientInfo;
import com.starla.smb.server.SMBSrvSession;
import com.starla.smb.server.SharedDevice;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.EncryptionRoutine;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.directoryService.Domain;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.storageServer.directoryService.DomainImpl;
import com.bridelin.util.XSSLog;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * Provides authentication for the SMB server.
 *
 * To ensure consistency with other Bridelin products
 * we authenticate based on the username passed from
 * the client.
 */
public class SMBAuthenticator extends Authenticator
{
    /**
     * Filled once in the static block below and never refilled, so every session checks hashed
     * responses against these same eight bytes.
     */
    private static byte[]  m_challengeKey = new byte[8];
    private static SecureRandom m_secureRandom = new SecureRandom();
    /**
     * Fetched once at class load and used to decrypt each user's stored authenticator when LDAP is
     * off.
     */
    private static EncryptionRoutine m_er = Parameters.getEncryptionRoutine();

    static {
        m_secureRandom.nextBytes(m_challengeKey);
    }

    public SMBAuthenticator()
    {
        super();
        setAccessMode(1);
        // Encrypted passwords required
        setEncryptedPasswords(true);
    }

    /**
     * Returns 1 whenever client info is present; with no client info the result is 1 if allowGuest
     * is set and 0 otherwise. The share and the password are not consulted.
     */
    @Override
    public int authenticateShareConnect(ClientInfo p_client, SharedDevice p_share, String p_pwd, SMBSrvSession p_sess)
    {
        if (XSSLog.m_bAdminTrace) {
            XSSLog.log(XSSLog.ADMIN_TRACE, "SMBAuthenticator:119", "authenticateShareConnect called");
        }
    
        // The cast assumes any client info is an SMBBridelinClientInfo; a null client passes
        // through the cast unchanged.
        SMBBridelinClientInfo l_clientInfo = (SMBBridelinClientInfo) p_client;

        if (XSSLog.m_bAdminTrace) {
            XSSLog.log(XSSLog.ADMIN_TRACE, "SMBAuthenticator:119", "clientinfo = "+l_clientInfo+", allowguest = "+(allowGuest() ? "true" : "false"));
        }
        if (l_clientInfo == null) {
            return allowGuest() ? 1 : 0;
        } else {
            return 1;
        }
    }

    /**
     * Returns 0 on success and -2 for a bad or absent password. For a null client or an
     * unauthenticated principal it returns 268435456 if guests are allowed and -3 otherwise. For
     * example, a named client whose Unicode password matches one user variant gets 0 and is traced
     * as authenticated.
     */
    @Override
    public int authenticateUser(ClientInfo p_client, SMBSrvSession p_sess, int p_alg)
    {
        int l_result = -1;
        SMBBridelinClientInfo l_clientInfo = (SMBBridelinClientInfo) p_client;
        UserBase[] l_users = null;
        if (XSSLog.m_bAdminTrace) {
            XSSLog.log(XSSLog.ADMIN_TRACE, "SMBAuthenticator:119", "authenticateUser called");
        }
        // Only a named principal goes through the password checks; an unauthenticated principal is
        // left to the guest decision below.
        if ( p_client != null && ! l_clientInfo.isUnauthenticatedPrincipal() ) {
            // A client with neither a Unicode nor an ANSI password fails at once with -2.
            if ( p_client.getPassword() != null || p_client.hasANSIPassword() ) {
                // The ANSI password takes precedence when present: it is checked with LANMAN and
                // US-ASCII, while a Unicode password uses the caller's algorithm and UTF-8.
                boolean l_hasUnicodePassword = ! p_client.hasANSIPassword();

                byte[] l_sentPassword;
                int l_algorithm;
                String l_encoding;
                if (l_hasUnicodePassword) {
                    l_sentPassword = p_client.getPassword();
                    l_algorithm = p_alg;
                    l_encoding = "UTF-8";
                } else {
                    l_sentPassword = p_client.getANSIPassword();
                    l_algorithm = LANMAN;
                    l_encoding = "US-ASCII";
                }

                // getUsers must not return null here; an empty array checks no user and leaves the
                // outcome to didAuthSucceed.
                l_users = l_clientInfo.getUsers();

                // Try each user variant of the client's username.
                for (int i = 0; i < l_users.length; i++) {
                    UserBase l_user = l_users[i];

                    boolean l_passwordOk = validatePassword(l_user, l_hasUnicodePassword, l_sentPassword, l_algorithm, l_encoding);
                    // Every variant is tried and reported, even after one matches, so the client
                    // info receives each outcome.
                    l_clientInfo.setAuthSuccessful(l_user, l_passwordOk);
                }
                l_result = l_clientInfo.didAuthSucceed() ? 0 : -2;
            } else {
                l_result = -2;
            }
        }

        // Sets the guest outcome for a null client or an unauthenticated principal, replacing the
        // -1 starting value.
        if (  p_client == null ||l_clientInfo.isUnauthenticatedPrincipal() )
            l_result = allowGuest() ? 268435456 : -3;
        // Without client information there is no name to log the outcome under.
        if (p_client == null)
            return l_result;

        // Logging only; the switch never changes l_result. Cases 0 and 268435456 log an admin
        // error when the principal state contradicts the result, and the other cases trace the
        // user name.
        switch ( l_result ) {
            case 0:
                if ( l_clientInfo.isUnauthenticatedPrincipal() ) {
                    XSSLog.log(XSSLog.ADMIN_ERROR, "SMBAuthenticator:140", "Expected authenticated principal");
                } else {
                    if (XSSLog.m_bAdminTrace) {
                        XSSLog.log(XSSLog.ADMIN_TRACE, "SMBAuthenticator:141", "Authenticated '"+((ClientInfo)l_clientInfo).getUserName()+"'");
                    }
                }
                break;
            case -2:
                if (XSSLog.m_bAdminTrace) {
                    XSSLog.log(XSSLog.ADMIN_TRACE, "SMBAuthenticator:186", "Authentication failure: " + " Bad Password" + " for '"+((ClientInfo)l_clientInfo).getUserName()+"'");
                }
                break;
            case -3:
                if (XSSLog.m_bAdminTrace) {
                    XSSLog.log(XSSLog.ADMIN_TRACE, "SMBAuthenticator:191", "Authentication failure: " + " Bad Username" + " for '"+((ClientInfo)l_clientInfo).getUserName()+"'");
                }
                break;
            case 268435456:
                if ( ! l_clientInfo.isUnauthenticatedPrincipal() ) {
                    XSSLog.log(XSSLog.ADMIN_ERROR, "SMBAuthenticator:143", "Expected unauthenticated principal");
                } else {
                    if (XSSLog.m_bAdminTrace) {
                        XSSLog.log(XSSLog.ADMIN_TRACE, "SMBAuthenticator:144", "Guest authentication '"+((ClientInfo)l_clientInfo).getUserName()+"'");
                    }
                }
                break;
            case -1:
                if (XSSLog.m_bAdminTrace) {
                    XSSLog.log(XSSLog.ADMIN_TRACE, "SMBAuthenticator:146", "Guest login not permitted");
                }
                break;
            default:
                if (XSSLog.m_bAdminTrace) {
                    XSSLog.log(XSSLog.ADMIN_TRACE, "SMBAuthenticator:196", "Authentication failure: " + l_result + " for '"+((ClientInfo)l_clientInfo).getUserName()+"'");
                }
        }
        return l_result;
    }

    /**
     * Returns the shared static array itself, so every instance sees the same bytes.
     */
    public byte[] getChallengeKey() {
          return m_challengeKey;
    }

    //---------------------------------------------------------
    // private methods
    //---------------------------------------------------------

    /**
     * Attempts validation of a user-supplied password.
     *
     * @param p_user - full user to check against
     * @param p_hasUnicodePassword - boolean indicating whether the string is expected to be in unicode form
     * @param p_sentPassword - byte[] the password sent on attempt to access SMB resource
     * @param p_algorithm - int the algorithm to use to check the password
     * @param p_encoding - encoding of the password passed in
     * @return boolean successful authentication
     */
    private boolean validatePassword(UserBase p_user, boolean p_hasUnicodePassword, byte[] p_sentPassword, int p_algorithm, String p_encoding)
    {
        // The display name is the identity sent to the directory service and used in the traces.
        // If it cannot be read, this variant is rejected without any password check.
        String l_username = null;
        try {
            l_username = p_user.getDisplayName();
        }
        catch ( BridelinException l_xe ) {
            XSSLog.logException(XSSLog.ADMIN_ERROR, "SMBAuthenticator:215", "Unable to get username", l_xe);
            return false;
        }

        if (XSSLog.m_bAdminTrace) {
            XSSLog.log(XSSLog.ADMIN_TRACE, "SMBAuthenticator:219", "Attempting to authenticate user '" + l_username + "' (" + p_user + ")");
        }

        boolean l_passwordOk = false; 

        try {
            // This branch chooses where the comparison happens: locally against the decrypted
            // stored password, or remotely through the directory service.
            if ( ! DirectoryServiceUtil.isLdapEnabledAndOn() ) {

                // w/o LDAP we can decrypt the password from the user

                byte[] l_truePassword = m_er.decrypt(p_user.getAuthenticator());
                try {
                    // The decrypted bytes are decoded with the same encoding as the sent password,
                    // then passed to the inherited validatePassword together with the challenge
                    // key and algorithm.
                    String l_truePasswordString = new String(l_truePassword, p_encoding);
                    l_passwordOk = validatePassword(l_truePasswordString, p_sentPassword, getChallengeKey(), p_algorithm );
                }
                catch ( UnsupportedEncodingException l_uee ) {
                    XSSLog.logException(XSSLog.ADMIN_ERROR, "SMBAuthenticator:176", "Unsupported encoding: " + p_encoding, l_uee);
                    l_passwordOk = false;
                }
            }
            else {
                // when LDAP is on we must go through it

                ServerGroup l_serverGroup = ServerGroup.getCurrentServerGroup();
                // The domain is looked up by the server group's SMB workgroup name, which
                // SMBConfiguration also sets as the domain name.
                String l_workgroup = l_serverGroup.getSMBWorkgroup();
                Domain l_domain = DomainImpl.getDomain( l_workgroup );

                try {
                    // Here the sent bytes themselves become the string handed to the directory
                    // service along with the display name.
                    String l_sentPasswordString = new String(p_sentPassword, p_encoding);
                    l_passwordOk = com.bridelin.storageServer.directoryService.DirectoryServiceUtil.authenticateUserActiveDir( l_username, l_domain, l_sentPasswordString );
                }
                catch ( UnsupportedEncodingException l_uee ) {
                    XSSLog.logException(XSSLog.ADMIN_ERROR, "SMBAuthenticator:177", "Unsupported encoding: " + p_encoding, l_uee);
                    l_passwordOk = false;
                }

                if (XSSLog.m_bAdminTrace) {
                    XSSLog.log(XSSLog.ADMIN_TRACE, "SMBAuthenticator:175", "DirectoryService authentication for " + l_domain);
                }
            }
        }
        catch ( BridelinException l_xe ) {
            // A BridelinException from decryption or from the directory lookup is logged and
            // leaves l_passwordOk false, so this variant counts as failed.
            XSSLog.logException(XSSLog.ADMIN_ERROR, "SMBAuthenticator:264", "Could not authenticate: '" + l_username + "'", l_xe );
        }

        if (XSSLog.m_bAdminTrace) {
            XSSLog.log(XSSLog.ADMIN_TRACE, "SMBAuthenticator:279", "Attempted authentication of '" + l_username + "' (" + p_user + ") " + (l_passwordOk ? "succeeded" : "failed"));
        }
        return l_passwordOk;
    }
    
    /**
     * Registers the class's revision header with ClassVersionCache when the class loads.
     */
    private static final String RCSVersion = ClassVersionCache.addClass( "$Header: /usr/cvs/wfs42/com/bridelin/storageServer/smb/SMBAuthenticator.java,v 42.0 2003/12/05 01:58:34 jsmith Exp $" );
}
