/*
 * Checks the content encryption filter of a local repository, which is configured by running its
 * configuration activity with a marshalled data object. setUp writes one plain text document, and
 * each test encrypts or reconfigures it. The tests then read the document through new sessions
 * that hold no password. Such a read fails with an EncryptionException whose token accepts one
 * password attempt. Every session opened is recorded and closed after the test.
 */
package com.ixnovia.repository.impl.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.repository.util.RepositoryUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The encryption filter, configured through its activity as the Commander's Filters menu runs it. */
public class EncryptionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    /**
     * The document under test is s.txt in the root folder, created with plain content by the first
     * session before each test.
     */
    private RepositoryDocument doc;
    /**
     * Every handler opened in a test, kept so that tearDown can close them all.
     */
    private final List sessions = new ArrayList();

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("root");
        // Any later session reaches this document by its path /s.txt.
        doc = open().getRootFolder().createDocument("s.txt");
        RepositoryUtils.setContent(doc, "secret text", "UTF-8");
    }

    @After
    public void tearDown() {
        for (int i = 0; i < sessions.size(); i++)
            ((RepositoryHandler) sessions.get(i)).close();
    }

    /** A new session holds no password. */
    private RepositoryHandler open() {
        // Each call creates a separate handler over the same root, so the password entered in one
        // session is not seen by another.
        RepositoryHandler h = LocalRepositoryHandler.newHandler(root.getPath());
        sessions.add(h);
        return h;
    }

    /** Runs the filter's configuration activity with the values its input template asks for. */
    private static void configure(RepositoryDocument doc, boolean encrypt, String password, boolean useHash)
            throws Exception {
        // The first activity of the encryption filter factory is taken as its configuration
        // activity, and the next line asserts its id.
        ExecutableActivity act = doc.getFilterManager().getFactory(EncryptionFilterFactory.ALIAS).getActivities()[0];
        assertEquals("com.ixnovia.repository.content_filters.encryption.config", act.getId());
        // The three values are annotated with the field names Encrypt, Password and Use hash,
        // matching the inputs that the activity reads.
        Object input = MarshallingUtils.newDataObject(new Object[] {
                AnnotatedObjectFactory.annotate(MarshallingUtils.getBooleanObject(encrypt), "Encrypt"),
                AnnotatedObjectFactory.annotate(MarshallingUtils.newStringObject(password), "Password"),
                AnnotatedObjectFactory.annotate(MarshallingUtils.getBooleanObject(useHash), "Use hash")});
        Object out = UnmarshallFactory.newInstance().unmarshall(
                act.execute(doc, MarshallingUtils.createMarshallStream(input)));
        // The activity reports success as a BooleanObject holding true. Anything else, such as an
        // error object, fails with that object in the message.
        assertTrue("activity failed: " + out, out instanceof BooleanObject && ((BooleanObject) out).getBoolean());
    }

    private String onDisk() throws Exception {
        // Reads the raw file bytes as ISO-8859-1, so encrypted bytes still decode and the tests
        // can check whether the plain text is visible.
        return new String(Files.readAllBytes(new File(root, "s.txt").toPath()), "ISO-8859-1");
    }

    private static EncryptionException readFails(RepositoryDocument doc) throws Exception {
        try {
            // readString runs before fail is called, so an EncryptionException from the read is
            // caught and returned. A read that succeeds reaches fail instead, and its
            // AssertionError escapes the catch.
            fail("read without the right password: " + RepositoryUtils.readString(doc, "UTF-8"));
            return null;
        } catch (EncryptionException expected) {
            return expected;
        }
    }

    @Test
    public void encryptedDocumentReadsBackOnlyWithPassword() throws Exception {
        // After encryption the stored bytes no longer contain the plain text, yet the configuring
        // session reads it back because it holds the password.
        configure(doc, true, "pw", true);
        assertFalse(onDisk().contains("secret"));
        assertEquals("secret text", RepositoryUtils.readString(doc, "UTF-8"));

        // A new session holds no password, so its first read fails.
        RepositoryDocument elsewhere = open().getDocument("/s.txt");
        // A wrong password entered through the token still leaves the next read failing.
        readFails(elsewhere).getToken().enter("wrong");
        EncryptionException e = readFails(elsewhere);
        e.getToken().enter("pw");
        assertEquals("secret text", RepositoryUtils.readString(elsewhere, "UTF-8"));
        // The token of a failed read can only be used once; a second entry throws
        // IllegalStateException.
        try {
            e.getToken().enter("pw");
            fail("token used twice");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void changedHashIsCaught() throws Exception {
        configure(doc, true, "pw", true);
        // The stored hash annotation is replaced with a different 16-byte value, so it no longer
        // matches the decrypted content.
        doc.setAnnotation(Status.HASH_NS, MarshallingUtils.newByteArrayObject(new byte[16]));
        RepositoryDocument elsewhere = open().getDocument("/s.txt");
        readFails(elsewhere).getToken().enter("pw");
        // Even after the right password is entered, the read fails again because the hash check
        // fails.
        readFails(elsewhere);
    }

    @Test
    public void reconfiguringRewritesTheContent() throws Exception {
        // Encrypting again with a new password re-encrypts the content, so a new session must
        // enter the new password.
        configure(doc, true, "pw", false);
        configure(doc, true, "new", false);
        RepositoryDocument elsewhere = open().getDocument("/s.txt");
        readFails(elsewhere).getToken().enter("new");
        assertEquals("secret text", RepositoryUtils.readString(elsewhere, "UTF-8"));

        // Turning encryption off writes the plain content back to disk, so a new session reads it
        // without entering a password.
        configure(doc, false, "", false);
        assertEquals("secret text", onDisk());
        assertEquals("secret text", RepositoryUtils.readString(open().getDocument("/s.txt"), "UTF-8"));
    }
}
