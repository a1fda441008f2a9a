/*
 * Builds and sends a single MIME message through javax.mail. The SMTP host, and optionally the
 * port, are read from the SMTP_SERVER parameter on every call.
 */
package com.bridelin.util;

import com.bridelin.storageServer.api.Parameters;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends mail over SMTP through the server named by the SMTP_SERVER parameter
 * ("host" or "host:port").
 */
public class EmailMessager
{
    private EmailMessager() {}

    /**
     * Sends one message with the given body, of the given content type (e.g. "text/plain;
     * charset=UTF-8"; plain text when null).
     */
    public static void sendSimpleEmail(String p_to, String p_from, String p_subject, String p_contentType, String p_body)
        throws MessagingException
    {
        String l_server = Parameters.getSmtpServer();
        if (l_server == null || l_server.trim().length() == 0)
        {
            throw new MessagingException("EmailMessager:10 no SMTP server is set");
        }
        l_server = l_server.trim();
        Properties l_props = new Properties();
        int l_colon = l_server.lastIndexOf(':');
        // The split is at the last colon, so "host:2525" gives host "host" and port "2525"; a
        // colon at index 0 is not taken as a separator.
        if (l_colon > 0)
        {
            l_props.put("mail.smtp.host", l_server.substring(0, l_colon));
            l_props.put("mail.smtp.port", l_server.substring(l_colon + 1));
        }
        else
        {
            l_props.put("mail.smtp.host", l_server);
        }
        Session l_session = Session.getInstance(l_props);
        MimeMessage l_message = new MimeMessage(l_session);
        l_message.setFrom(new InternetAddress(p_from));
        // InternetAddress.parse accepts a comma-separated list, so p_to may name several
        // recipients.
        l_message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(p_to));
        l_message.setSubject(p_subject, "UTF-8");
        l_message.setSentDate(new Date());
        if (p_contentType == null || p_contentType.length() == 0)
            l_message.setText(p_body, "UTF-8");
        else
            l_message.setContent(p_body, p_contentType.toLowerCase().indexOf("charset") >= 0 ? p_contentType : p_contentType + "; charset=UTF-8");
        // Sends through the session built above; any connection or delivery failure surfaces as
        // MessagingException.
        Transport.send(l_message);
    }
}
