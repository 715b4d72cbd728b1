/*
 * Session bean that sends mail as the calling user. Each sendMail variant wraps the body in a
 * paragraph with createMessage and looks up the caller's address through the UserTree bean. It
 * then passes sender, recipients, subject and body, plus any attachments, to a new MailHelper. The
 * two variants without a recipient list send the message to the caller's own address. The session
 * context stored by setSessionContext supplies the caller principal, so the container must set it
 * before any sendMail call.
 */
package com.ixnovia.mail;

import com.ixnovia.security.ejb.UserTree;
import com.ixnovia.security.ejb.UserTreeHome;

import java.io.File;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class MailerEJB implements SessionBean {

    public static final String USER_TREE_REF = "java:comp/env/ejb/UserTree";

    private SessionContext ctx;
    /**
     * Fallback sender used when the user tree holds no address, or an empty one, for the caller.
     */
    private static final String DEFAULT_RECIPIENT = "admin@company.example";

    private MailHelper mailHelper;

    public void ejbCreate() {
    }

    public void setSessionContext(SessionContext sc) {
        this.ctx = sc;
    }

    public void ejbRemove() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    public void sendMail(String subject, String msg)
            throws MailerException {

        String htmlContents = createMessage(msg);

        String emailFrom = null;
        try {
            emailFrom = getEmailForCurrentUser();
        } catch (Throwable th) {
            throw new MailerException(th);
        }
        if (emailFrom == null) {
            throw new MailerException("Email not found for current user in users.xml");
        } 
        // Sender and sole recipient are the same address here.
        String[] emailTo = new String[]{emailFrom};
        getMailHelper().createAndSendMail(emailFrom, emailTo, subject, htmlContents);
    }

    public void sendMail(String subject, String msg, File[] attachments)
            throws MailerException {

        String htmlContents = createMessage(msg);

        String emailFrom = null;
        try {
            emailFrom = getEmailForCurrentUser();
        } catch (Throwable th) {
            throw new MailerException(th);
        }
        if (emailFrom == null) {
            throw new MailerException("Email not found for current user in users.xml");
        }
        String[] emailTo = new String[]{emailFrom};
        getMailHelper().createAndSendMail(emailFrom, emailTo, subject, htmlContents, attachments);
    }


    public void sendMail(String[] recipients, String subject, String msg, File[] attachments)
            throws MailerException {

        String emailFrom = null;
        try {
            emailFrom = getEmailForCurrentUser();
        } catch (Throwable th) {
            throw new MailerException(th);
        }
        if (emailFrom == null) {
            throw new MailerException("Email not found for current user in users.xml");
        }

        String htmlContents = createMessage(msg);
        getMailHelper().createAndSendMail(emailFrom, recipients, subject, htmlContents, attachments);
    }

    public void sendMail(String[] recipients, String subject, String msg)
            throws MailerException {

        String htmlContents = createMessage(msg);

        String emailFrom = null;
        try {
            emailFrom = getEmailForCurrentUser();
        } catch (Throwable th) {
            throw new MailerException(th);
        }
        if (emailFrom == null) {
            throw new MailerException("Email not found for current user in users.xml");
        }
        getMailHelper().createAndSendMail(emailFrom, recipients, subject, htmlContents);
    }



    private String getEmailForCurrentUser() throws Exception {
        // The principal's name is the key passed to getPrincipalsEmail; a new UserTree bean is
        // created through its home on every call.
        String userId = ctx.getCallerPrincipal().getName();
        InitialContext initial = new InitialContext();
        Object objref = initial.lookup(USER_TREE_REF);
        // narrow is required to cast a remote home reference obtained from JNDI.
        UserTreeHome home = (UserTreeHome) PortableRemoteObject.narrow(objref, UserTreeHome.class);
        UserTree ut = home.create();
        String email = ut.getPrincipalsEmail(userId);
        if (email == null || "".equals(email)) {
            return DEFAULT_RECIPIENT;
        }
        else {
            return email;
        }
    }

    /**
     * Create xhtml message
     */
    private String createMessage(String msgs) {
        // Example: msgs "Build done" gives <p>Build done</p> followed by a newline; the text is
        // inserted unchanged.
        StringBuffer msg = new StringBuffer();
        msg.append("<p>" + msgs + "</p>\n");
        return msg.toString();
    }

    private MailHelper getMailHelper() {
        // Builds a fresh MailHelper on each call; the field only keeps the most recent one.
        mailHelper = new MailHelper();
        return mailHelper;
    }
}
