/*
 * Starts a GreenMail SMTP server on a free loopback port, points the notification settings at it
 * with a zero delay, and starts the notification engine. The test creates a registered user, a
 * directory tree and a file, subscribes the user to changes of that file, and then overwrites the
 * file in a new context. It then polls: each round waits and asks the deliverer to send what is
 * due, until two messages have arrived or about 30 seconds have passed. Both mails must go from
 * the configured sender to the user and name the file's path. Together their bodies must report
 * both the subscription and the change.
 */
package com.bridelin.storageServer.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.testbase.TestBase;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** A subscribed file changes; the notice reaches the subscriber's inbox on a loopback SMTP server. */
public class NotificationDeliveryTest
{
    private static GreenMail s_smtp;

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestBase.init();
        int l_port;
        // The probe socket is closed before GreenMail binds, so this only picks a port that was
        // free a moment earlier.
        try (ServerSocket l_probe = new ServerSocket(0)) { l_port = l_probe.getLocalPort(); }
        s_smtp = new GreenMail(new ServerSetup(l_port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        s_smtp.start();
        // These values are set before startRunning, so the engine starts with them already in
        // place.
        ParameterMaster.SMTP_SERVER.startupSetValue("127.0.0.1:" + l_port);
        ParameterMaster.NOTIFICATION_SENDER_EMAIL.startupSetValue("store@localhost");
        // A zero minimum delay makes notices due at once, which lets the polling loop finish
        // early.
        ParameterMaster.NOTIFICATION_MINIMUM_DELAY_SECONDS.startupSetValue("0");
        ParameterMaster.SUBSCRIPTIONS_ENABLED.startupSetValue("true");
        NotificationEngine.startRunning();
    }

    @AfterClass
    public static void tearDown()
    {
        // The engine is stopped before the SMTP server, so no delivery runs against a server that
        // has already stopped.
        NotificationEngine.stopRunning();
        s_smtp.stop();
    }

    @Test
    public void changedFileNotifiesSubscriberByEmail() throws Exception
    {
        VirtualServer l_vs = VirtualServer.getDefaultVirtualServer();
        Context l_ctx = AdminUtil.getContextForAdmin("test");
        String l_admin = l_ctx.getContextUser().getPrincipalID();
        UserBase l_user = PrincipalManager.createUnregisteredUser("reader", l_vs.getName(), InternalUser.encryptPassword("pw"),
            "Reader", null, l_vs, null, null, null, "reader@localhost", l_admin);
        // The user is registered with its own token, since createUnregisteredUser leaves it
        // unregistered.
        PrincipalManager.registerUser(l_user.getPrincipalID(), l_user.getRegisterUserToken());
        FileSystem.createTopLevelDirectory(new CreateTopLevelDirectoryData(l_vs, "/ntfy", "1", l_user.getPrincipalID()), l_ctx);
        FileSystem.createDirectory(new CreateDirectoryData(l_vs, "/ntfy", "d", l_user.getPrincipalID()), l_ctx);
        FileSystemFile l_file = write(l_vs, "first", l_admin, l_ctx);
        // The file is committed before a subscription is placed on it.
        l_ctx.commitContext();
        l_file.createSubscription(l_user.getPrincipalID(), Subscription.RESOURCE_CHANGED_SUBSCRIPTION_TYPE,
            Subscription.RESOURCE_NOTIFICATION_TYPE, null);
        l_ctx.commitContext();

        Context l_change = AdminUtil.getContextForAdmin("test");
        // Writing the same path again in a fresh context is the change the subscription watches;
        // the helper sets the overwrite flag so the existing file is replaced.
        write(l_vs, "second", l_admin, l_change);
        l_change.commitContext();

        // the listeners queue the notices asynchronously (subscription added, file changed); the
        // deliverer sends what is due
        for (int i = 0; i < 60 && s_smtp.getReceivedMessages().length < 2; i++) {
            Thread.sleep(500);
            Deliverer.getInstance().performAction();
        }
        MimeMessage[] l_mail = s_smtp.getReceivedMessages();
        assertEquals(2, l_mail.length);
        String l_bodies = "";
        for (int i = 0; i < l_mail.length; i++) {
            // Only the first recipient of each mail is checked.
            assertEquals("reader@localhost", l_mail[i].getAllRecipients()[0].toString());
            assertEquals("store@localhost", l_mail[i].getFrom()[0].toString());
            assertTrue(l_mail[i].getSubject(), l_mail[i].getSubject().contains("/ntfy/d/a.txt"));
            // String concatenation turns each content object into text so that both bodies can be
            // searched at once.
            l_bodies += l_mail[i].getContent();
        }
        assertTrue(l_bodies, l_bodies.contains("Subscription added") && l_bodies.contains("Changed"));
    }

    private static FileSystemFile write(VirtualServer p_vs, String p_content, String p_owner, Context p_ctx) throws Exception
    {
        // The content is ASCII bytes, and the file's owner is the admin, not the subscriber.
        CreateFileData l_data = new CreateFileData(p_vs, "/ntfy/d", "a.txt", "text/plain", p_owner,
            new ByteArrayInputStream(p_content.getBytes("US-ASCII")));
        l_data.setOverwriteFlag(true);
        return FileSystem.createFile(l_data, p_ctx);
    }
}
