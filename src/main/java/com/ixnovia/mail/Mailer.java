package com.ixnovia.mail;

import java.io.File;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Send email
 * <br><br>
 * Email for sender is taken from users parameters.
 * If it's not found, a default address is used<br> <br>
 */
public interface Mailer extends EJBObject {
    /**
     * JNDI name under which clients look up the mailer. In MailerEJB the sender is always the
     * caller's own email, or the default address when none is stored. The overloads without
     * recipients send the mail back to that same address.
     */
    public static final String MAILER_REF = "java:comp/env/ejb/Mailer";

    /**
     *
     * @param subject subject of message
     * @param msg body of message
     * @exception RemoteException container exception
     * @exception MailerException mailer internal exception
     */
    public void sendMail(String subject, String msg)
            throws MailerException, RemoteException;


    /**
     *
     * @param subject subject of message
     * @param msg body of message
     * @param attachments array of files which will be pack in message
     * @exception RemoteException container exception
     * @exception MailerException mailer internal exception
     */
    public void sendMail(String subject, String msg, File[] attachments)
            throws MailerException, RemoteException;


    /**
     *
     * @param recipients receipents
     * @param subject subject of message
     * @param msg body of message
     * @exception RemoteException container exception
     * @exception MailerException mailer internal exception
     */
    public void sendMail(String[] recipients, String subject, String msg)
            throws MailerException, RemoteException;

    /**
     *
     * @param recipients receipents
     * @param subject subject of message
     * @param msg body of message
     * @param attachments array of files which will be pack in message
     * @exception RemoteException container exception
     * @exception MailerException mailer internal exception
     */
    public void sendMail(String[] recipients, String subject, String msg, File[] attachments)
            throws MailerException, RemoteException;

}
