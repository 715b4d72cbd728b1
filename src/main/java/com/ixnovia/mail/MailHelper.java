package com.ixnovia.mail;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Composes an HTML mail, with the given files attached, and sends it over SMTP.
 * <br><br>
 * The SMTP server is given by the javax.mail settings <code>mail.smtp.host</code> and
 * <code>mail.smtp.port</code> of the system properties (localhost and 25 when unset). Inside a
 * bean call the system properties are the environment given to the bean's home.
 */
public class MailHelper {

    /**
     * Sends the html text as the whole message.
     */
    public void createAndSendMail(String from, String[] to, String subject, String html)
            throws MailerException {
        createAndSendMail(from, to, subject, html, null);
    }

    /**
     * Sends the html text as the first part and each file as an attachment named after it.
     */
    public void createAndSendMail(String from, String[] to, String subject, String html, File[] attachments)
            throws MailerException {
        try {
            // Built from the system properties on every call, so a changed SMTP host or port takes
            // effect with the next mail.
            Session session = Session.getInstance(System.getProperties());
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            // A null array throws NullPointerException. An empty one leaves no recipients, which
            // Transport.send rejects.
            InternetAddress[] recipients = new InternetAddress[to.length];
            for (int i = 0; i < to.length; i++) {
                // A malformed address throws AddressException, a MessagingException, and nothing
                // is sent.
                recipients[i] = new InternetAddress(to[i]);
            }
            message.setRecipients(Message.RecipientType.TO, recipients);
            // A non-ASCII subject is MIME-encoded as UTF-8.
            message.setSubject(subject, "UTF-8");
            message.setSentDate(new Date());
            // Without attachments the HTML is the whole body and no multipart is built.
            if (attachments == null || attachments.length == 0) {
                message.setContent(html, "text/html; charset=UTF-8");
            } else {
                MimeMultipart multipart = new MimeMultipart();
                MimeBodyPart body = new MimeBodyPart();
                body.setContent(html, "text/html; charset=UTF-8");
                multipart.addBodyPart(body);
                for (int i = 0; i < attachments.length; i++) {
                    MimeBodyPart part = new MimeBodyPart();
                    // The part is named after the file. An unreadable file ends in IOException.
                    part.attachFile(attachments[i]);
                    multipart.addBodyPart(part);
                }
                message.setContent(multipart);
            }
            Transport.send(message);
        } catch (MessagingException e) {
            throw new MailerException(e);
        } catch (IOException e) {
            throw new MailerException(e);
        }
    }
}
