/*
 * Creates a registered user, a directory /smbdocs with a sub directory, and an SMB share named
 * docs on it, then builds one SMB configuration that every test uses. Each test logs in through
 * login, finds the share by name and drives its disk interface as the SMB server would. Through it
 * the tests create, write, read, search, rename and delete files by backslash paths. The tests
 * show share names, paths and search patterns matched without regard to case. loginRefusals shows
 * that a failed login gets no share and how a missing client is answered with and without guests.
 */
package com.bridelin.storageServer.smb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.SMBShare;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.testbase.TestBase;
import com.starla.smb.server.Authenticator;
import com.starla.smb.server.ClientInfo;
import com.starla.smb.server.DeviceContext;
import com.starla.smb.server.DiskInterface;
import com.starla.smb.server.DiskSharedDevice;
import com.starla.smb.server.NetworkFile;
import com.starla.smb.server.SMBSrvFileInfo;
import com.starla.smb.server.SMBSrvSession;
import com.starla.smb.server.SearchContext;

/** Shares, login and file access as the SMB server drives them, through the stand-in's interfaces. */
public class SMBDiskDriverTest
{
    private static VirtualServer s_vs;
    private static SMBConfiguration s_config;

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestBase.init();
        s_vs = VirtualServer.getDefaultVirtualServer();
        Context l_ctx = AdminUtil.getContextForAdmin("test");
        String l_admin = l_ctx.getContextUser().getPrincipalID();
        UserBase l_user = PrincipalManager.createUnregisteredUser("smbuser", s_vs.getName(), InternalUser.encryptPassword("Secret1"),
            "SMB User", null, s_vs, null, null, null, "smbuser@localhost", l_admin);
        PrincipalManager.registerUser(l_user.getPrincipalID(), l_user.getRegisterUserToken());
        // The user is committed before the directories and share that name it as owner are
        // created.
        l_ctx.commitContext();
        FileSystem.createTopLevelDirectory(new CreateTopLevelDirectoryData(s_vs, "/smbdocs", "1", l_user.getPrincipalID()), l_ctx);
        FileSystem.createDirectory(new CreateDirectoryData(s_vs, "/smbdocs", "sub", l_user.getPrincipalID()), l_ctx);
        SMBShare.addShare(l_ctx, "docs", s_vs, "/smbdocs", "test share");
        l_ctx.commitContext();
        // The configuration is built after the share is committed, so its share mapper can find
        // the share.
        s_config = new SMBConfiguration();
    }

    /**
     * Builds an NTLM response: MD4 of the UTF-16LE password is the NT hash, and challengeResponse
     * combines it with the authenticator's current challenge. A distinct session ID keeps the
     * tests' sessions apart. The session is returned even when the login is refused, so a refused
     * session can be tested.
     */
    private static SMBSrvSession login(int p_id, String p_password) throws Exception
    {
        Authenticator l_auth = s_config.getAuthenticator();
        byte[] l_response = Authenticator.challengeResponse(
            Authenticator.md4(p_password.getBytes(StandardCharsets.UTF_16LE)), l_auth.getChallengeKey());
        ClientInfo l_client = SMBBridelinClientInfoFactory.getInstance().createInfo("smbuser", l_response);
        SMBSrvSession l_sess = new SMBSrvSession(p_id, l_client, s_vs.getNetBIOSName());
        // The expected return is 0 for the right password and -2 for any other.
        assertEquals(p_password.equals("Secret1") ? 0 : -2, l_auth.authenticateUser(l_client, l_sess, Authenticator.NTLM1));
        return l_sess;
    }

    @Test
    public void fileWrittenAndReadBackThroughTheShare() throws Exception
    {
        SMBSrvSession l_sess = login(1, "Secret1");
        // The share was added as "docs" but is found as "DOCS".
        DiskSharedDevice l_share = (DiskSharedDevice) s_config.getShareMapper().findShare(null, "DOCS", 0, l_sess, false);
        DiskInterface l_disk = l_share.getDiskInterface();
        DeviceContext l_dc = l_share.getContext();
        byte[] l_data = "hello over SMB".getBytes(StandardCharsets.US_ASCII);

        NetworkFile l_out = l_disk.createFile(l_sess, l_dc, "\\sub\\hello.txt");
        // The two writes come from the same buffer: 6 bytes at file offset 0, then the remaining 8
        // at offset 6, so the file holds all 14 bytes of the text.
        l_disk.writeFile(l_sess, l_dc, l_out, l_data, 0, 6, 0);
        l_disk.writeFile(l_sess, l_dc, l_out, l_data, 6, l_data.length - 6, 6);
        l_disk.closeFile(l_sess, l_dc, l_out);

        // The file is opened with a different case in both the directory and the file name than it
        // was written with.
        NetworkFile l_in = l_disk.openFile(l_sess, l_dc, "\\Sub\\HELLO.TXT");
        byte[] l_buf = new byte[64];
        // A 64-byte read at offset 0 returns only the 14 bytes that exist.
        assertEquals(l_data.length, l_disk.readFile(l_sess, l_dc, l_in, l_buf, 0, l_buf.length, 0));
        assertArrayEquals(l_data, Arrays.copyOf(l_buf, l_data.length));
        // past the end of the file: nothing read
        assertEquals(0, l_disk.readFile(l_sess, l_dc, l_in, l_buf, 0, 10, l_data.length + 5));
        l_disk.closeFile(l_sess, l_dc, l_in);
        // The size is read after both handles are closed and must equal the 14 bytes written.
        assertEquals(l_data.length, l_disk.getFileInformation(l_sess, l_dc, "\\sub\\hello.txt").getSize());

        SearchContext l_list = l_disk.startSearch(l_sess, l_dc, "\\sub\\*", 0x10);
        SMBSrvFileInfo l_info = new SMBSrvFileInfo();
        // nextFileInfo fills the passed object and returns false once no entry is left, so sub
        // must hold exactly one file.
        assertTrue(l_list.nextFileInfo(l_info));
        assertEquals("hello.txt", l_info.getFileName());
        assertFalse(l_list.nextFileInfo(l_info));
    }

    @Test
    public void renameAndDelete() throws Exception
    {
        SMBSrvSession l_sess = login(3, "Secret1");
        DiskSharedDevice l_share = (DiskSharedDevice) s_config.getShareMapper().findShare(null, "DOCS", 0, l_sess, false);
        DiskInterface l_disk = l_share.getDiskInterface();
        DeviceContext l_dc = l_share.getContext();
        // The file is created and closed at once, giving an empty file to rename.
        l_disk.closeFile(l_sess, l_dc, l_disk.createFile(l_sess, l_dc, "\\old.txt"));
        // The rename also moves the file from the share root into sub.
        l_disk.renameFile(l_sess, l_dc, "\\old.txt", "\\sub\\new.txt");
        assertEquals("new.txt", l_disk.getFileInformation(l_sess, l_dc, "\\sub\\new.txt").getFileName());
        l_disk.deleteFile(l_sess, l_dc, "\\sub\\new.txt");
        // Both the old name and the deleted new name must raise FileNotFoundException; any other
        // outcome fails with that path as the message.
        for (String l_gone : new String[] { "\\old.txt", "\\sub\\new.txt" }) {
            try {
                l_disk.getFileInformation(l_sess, l_dc, l_gone);
                fail(l_gone);
            } catch (FileNotFoundException l_expected) {}
        }
    }

    @Test
    public void wildcardSearchListsOnlyMatchingNames() throws Exception
    {
        SMBSrvSession l_sess = login(4, "Secret1");
        DiskSharedDevice l_share = (DiskSharedDevice) s_config.getShareMapper().findShare(null, "DOCS", 0, l_sess, false);
        DiskInterface l_disk = l_share.getDiskInterface();
        DeviceContext l_dc = l_share.getContext();
        l_disk.closeFile(l_sess, l_dc, l_disk.createFile(l_sess, l_dc, "\\list.csv"));
        l_disk.closeFile(l_sess, l_dc, l_disk.createFile(l_sess, l_dc, "\\list.txt"));
        // The upper-case extension pattern still matches the lower-case list.csv, and list.txt is
        // left out.
        SearchContext l_list = l_disk.startSearch(l_sess, l_dc, "\\*.CSV", 0x10);
        SMBSrvFileInfo l_info = new SMBSrvFileInfo();
        assertTrue(l_list.nextFileInfo(l_info));
        assertEquals("list.csv", l_info.getFileName());
        assertFalse(l_list.nextFileInfo(l_info));
        // The ? matches a single character; nextFileName returns names only and gives null at the
        // end of the list.
        l_list = l_disk.startSearch(l_sess, l_dc, "\\list.?sv", 0x10);
        assertEquals("list.csv", l_list.nextFileName());
        assertEquals(null, l_list.nextFileName());
    }

    @Test
    public void loginRefusals() throws Exception
    {
        SMBSrvSession l_bad = login(2, "wrong");
        // A refused session gets no share back.
        assertEquals(null, s_config.getShareMapper().findShare(null, "DOCS", 0, l_bad, false));
        // no client information: an unknown user, let in as guest only where guests are allowed
        Authenticator l_auth = s_config.getAuthenticator();
        assertEquals(-3, l_auth.authenticateUser(null, l_bad, Authenticator.NTLM1));
        l_auth.setAllowGuest(true);
        try {
            // The finally block turns guests off again, so the shared authenticator stays as the
            // other tests expect it.
            assertEquals(0x10000000, l_auth.authenticateUser(null, l_bad, Authenticator.NTLM1));
        } finally {
            l_auth.setAllowGuest(false);
        }
    }
}
