/*
 * Checks that MailerEJB sends a message through GreenMail with the caller's stored address as
 * sender and the given file as an attachment. The test starts GreenMail on a dynamic port. It then
 * creates the identity "ann" in a secured local repository as admin, gives it an email property
 * and closes that session. Next it builds home objects for UserTreeEJB and MailerEJB, both running
 * as "ann", and binds them in ContextFactoryMock. A client lookup then reaches the Mailer. The
 * repository must be filled, and the bindings installed, before the lookup and the sendMail call
 * that read them.
 */
package com.ixnovia.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.security.ejb.UserTree;
import com.ixnovia.security.ejb.UserTreeEJB;
import com.ixnovia.security.ejb.UserTreeHome;
import com.ixnovia.util.ejbmocks.ContextFactoryMock;
import com.ixnovia.util.ejbmocks.StatelessSBHomeFactory;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MailerEJB sends a mail with an attachment from the caller's address, which UserTreeEJB
 * reads from the caller's properties in the server's repository, to an SMTP server on loopback.
 */
public class MailerTest {

    /**
     * Gives each test run a fresh folder, used both as the repository root and for the attachment
     * file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    /**
     * Runs after the test whether it passed or failed, so the SMTP server's socket is released.
     */
    @After
    public void stop() {
        smtp.stop();
    }

    @Test
    public void mailWithAttachmentGoesFromTheCallersAddress() throws Exception {
        smtp.start();
        File root = tmp.newFolder("server");
        Properties server = new Properties();
        // The class name selects LocalRepositoryHandler, mounted on the temp folder with forced
        // security and the admin credentials that the session below uses.
        server.setProperty("com.ixnovia.repository.classname", LocalRepositoryHandler.class.getName());
        server.setProperty(LocalRepositoryHandler.MOUNTING_POINT_KEY, root.getPath());
        server.setProperty(LocalRepositoryHandler.FORCE_SECURITY_KEY, "true");
        server.setProperty("com.ixnovia.repository.user", "admin");
        server.setProperty("com.ixnovia.repository.password", "secret");
        // Opens the admin session that creates the identity and its properties.
        RepositoryHandler admin = new PropertiesLinkHandler(server).createSession(null, null);
        // The third argument names a role for ann.
        admin.getSecurityAdministrator().createIdentity("ann", "pw", "admin");
        Properties annProps = new Properties();
        annProps.setProperty("com.ixnovia.security.identity.email", "ann@example.org");
        admin.getSecurityAdministrator().setIdentityProperties("ann", annProps);
        // Closed before the beans open their own sessions on the same root.
        admin.close();

        // the beans' environment: the server's repository for UserTreeEJB, the SMTP server for MailHelper
        Properties env = new Properties(System.getProperties());
        // The beans' own InitialContext resolves through the same mock factory as the client
        // below.
        env.setProperty("java.naming.factory.initial", ContextFactoryMock.class.getName());
        // Describes the same repository as the server properties: the same mount point, forced
        // security and admin credentials, in URL form.
        env.setProperty("com.ixnovia.repository.url", "local[mp=" + root.getPath() + "][force=true][user=admin][psw=secret]:/");
        env.setProperty("com.ixnovia.repository.user", "admin");
        env.setProperty("com.ixnovia.repository.password", "secret");
        env.setProperty("mail.smtp.host", "127.0.0.1");
        // The port is read from the running GreenMail, so it matches whatever port the dynamic
        // setup chose.
        env.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        StatelessSBHomeFactory factory = StatelessSBHomeFactory.newInstance();
        // The caller name "ann" makes the bean act for the identity created above, whose email
        // property supplies the sender.
        EJBHome userTree = factory.createHomeObject(UserTreeHome.class, UserTree.class, UserTreeEJB.class, "ann", env);
        Map bindings = new HashMap();
        // The same home is bound under the global user tree name and under MailerEJB's reference
        // name, so either lookup resolves to it.
        bindings.put(UserTree.USER_TREE_JNDI_NAME, userTree);
        bindings.put(MailerEJB.USER_TREE_REF, userTree);
        bindings.put(Mailer.MAILER_REF, factory.createHomeObject(MailerHome.class, Mailer.class, MailerEJB.class, "ann", env));
        ContextFactoryMock.setBindings(bindings);

        File report = tmp.newFile("report.txt");
        Files.write(report.toPath(), "the report".getBytes("UTF-8"));
        Hashtable clientEnv = new Hashtable();
        clientEnv.put(Context.INITIAL_CONTEXT_FACTORY, ContextFactoryMock.class.getName());
        Object ref = new InitialContext(clientEnv).lookup(Mailer.MAILER_REF);
        // Narrowing and create() follow the EJB home pattern: the looked-up home yields the Mailer
        // bean.
        Mailer mailer = ((MailerHome) PortableRemoteObject.narrow(ref, MailerHome.class)).create();
        // One recipient, a subject, a body text and a single attachment.
        mailer.sendMail(new String[] {"bob@example.org"}, "Report", "see attached", new File[] {report});

        // Waits up to 5000 ms for one message; false on timeout fails here, before the array index
        // below.
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("ann@example.org", mail.getFrom()[0].toString());
        assertEquals("bob@example.org", mail.getAllRecipients()[0].toString());
        assertEquals("Report", mail.getSubject());
        Multipart parts = (Multipart) mail.getContent();
        // Part 0 holds the body wrapped in a paragraph tag; trim drops whitespace around it.
        assertEquals("<p>see attached</p>", parts.getBodyPart(0).getContent().toString().trim());
        // Part 1 is the attachment, keeping the file's name and content.
        assertEquals("report.txt", parts.getBodyPart(1).getFileName());
        assertEquals("the report", parts.getBodyPart(1).getContent());
    }
}
