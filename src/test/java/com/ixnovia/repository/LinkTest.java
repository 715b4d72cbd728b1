/*
 * Checks that link documents and repository URLs open sessions on their targets. setUp makes a
 * temp root whose name contains "]", holding sub/a.txt with "hello". It opens a local handler on
 * that root and makes it the current session of RepositoryController. Tests open further sessions
 * only through open(), which records them, so tearDown can close them newest first before removing
 * and closing the main session. The tests resolve local, global and properties link documents and
 * parse configurations with UrlLinkFactory. They expect specific parser exceptions for malformed
 * text, and read and write documents through DocumentURLStreamHandler URLs.
 */
package com.ixnovia.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnovia.repository.factories.url.UrlLinkFactory;
import com.ixnovia.repository.factories.url.parser.BufferNotConsumedException;
import com.ixnovia.repository.factories.url.parser.SourceDoesNotMatchException;
import com.ixnovia.repository.impl.DocumentURLStreamHandler;
import com.ixnovia.repository.impl.delegate.DelegatingHandler;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.repository.util.RepositoryUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Link documents and repository URLs open sessions on their targets. */
public class LinkTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private RepositoryHandler session;
    /**
     * Sessions opened by open() in order; tearDown closes them from last to first.
     */
    private final List opened = new ArrayList();

    @Before
    public void setUp() throws Exception {
        // a "]" in the mount point shows the escaping of URL values
        root = tmp.newFolder("r]1");
        // The sub folder and a.txt with "hello" are the target of every link and URL below.
        new File(root, "sub").mkdir();
        Files.write(new File(root, "sub/a.txt").toPath(), "hello".getBytes("UTF-8"));
        session = LocalRepositoryHandler.newHandler(root.getPath(), "links");
        // Made current so that "repository:" URLs and document URLs without a configuration
        // resolve to this session.
        RepositoryController.addAndMakeCurrent(session);
    }

    @After
    public void tearDown() {
        // Walks the list backwards, so the most recently opened session is closed first.
        for (int i = opened.size() - 1; i >= 0; i--)
            ((RepositoryHandler) opened.get(i)).close();
        // Removed from the controller before it is closed.
        RepositoryController.remove(session);
        session.close();
    }

    private RepositoryHandler open(DocumentLink link) throws Exception {
        // Each link opens its own session, kept in opened for tearDown.
        RepositoryHandler h = link.createSession(null, null);
        opened.add(h);
        return h;
    }

    private static String current(RepositoryHandler h) throws IOException {
        // Renders a session as "path=content", e.g. "/sub/a.txt=hello", so one assertion checks
        // both where it opened and what it reads.
        return h.getCurrentDocument().getPath() + "=" + RepositoryUtils.readString(h.getCurrentDocument(), "UTF-8");
    }

    private String local(String params) {
        // Escapes every "]" in the mount point with a backslash, so ".../r]1" becomes ".../r\]1".
        // It then closes the bracket, adds params and ends with ":" for the caller's path. For
        // example, local("") + "/sub/a.txt" gives "local[mp=.../r\]1]:/sub/a.txt".
        return "local[mp=" + root.getPath().replace("]", "\\]") + "]" + params + ":";
    }

    @Test
    public void linkDocumentsOpenTheirTargets() throws Exception {
        RepositoryDocument doc = session.getDocument("/sub/a.txt");
        RepositoryDocument localLink = RepositoryUtils.copyLocalLink(doc, session.getRootFolder(), "a.link");
        RepositoryDocument globalLink = RepositoryUtils.copyGlobalLink(doc, session.getRootFolder(), "g.link");
        // Both copies write a non-empty link file into the root folder.
        assertTrue(new File(root, "a.link").length() > 0);
        assertTrue(new File(root, "g.link").length() > 0);

        // The local and the global link both resolve back to /sub/a.txt.
        assertEquals("/sub/a.txt=hello", current(open(RepositoryUtils.resolveLink(localLink))));
        assertEquals("/sub/a.txt=hello", current(open(RepositoryUtils.resolveLink(globalLink))));

        // a properties link document opens another repository at its start document
        File other = tmp.newFolder("other");
        // A second repository, different from the session's, so the properties link must open it.
        Files.write(new File(other, "b.txt").toPath(), "other repo".getBytes("UTF-8"));
        Properties props = new Properties();
        props.setProperty("com.ixnovia.repository.classname", LocalRepositoryHandler.class.getName());
        props.setProperty(LocalRepositoryHandler.MOUNTING_POINT_KEY, other.getPath());
        // The root property makes /b.txt the start document of the opened session.
        props.setProperty("com.ixnovia.repository.root", "/b.txt");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        props.store(bos, null);
        RepositoryDocument propsLink = session.getRootFolder().createDocument("p.link");
        RepositoryUtils.setContent(propsLink, bos.toByteArray());
        // Resolved on the document itself; the session opens at /b.txt of the other folder.
        assertEquals("/b.txt=other repo", current(open(propsLink.resolveAsLink())));
    }

    @Test
    public void onlyLinkDocumentsResolve() throws Exception {
        // A folder, a text file and a properties file without repository settings all resolve to
        // null.
        assertNull(RepositoryUtils.resolveLink(session.getDocument("/sub")));
        assertNull(RepositoryUtils.resolveLink(session.getDocument("/sub/a.txt")));
        RepositoryDocument props = session.getRootFolder().createDocument("plain.properties");
        RepositoryUtils.setContent(props, "some.key=value\n");
        assertNull(RepositoryUtils.resolveLink(props));
    }

    @Test
    public void urlsOpenRepositories() throws Exception {
        UrlLinkFactory urls = UrlLinkFactory.getInstance();

        // No trailing slash, so the link points at a document.
        DocumentLink docLink = urls.getLink(local("") + "/sub/a.txt");
        assertFalse(docLink.isFolderLink());
        assertEquals("/sub/a.txt=hello", current(open(docLink)));

        // The trailing slash makes a folder link; the extra force parameter still parses.
        DocumentLink folderLink = urls.getLink(local("[force=false]") + "/sub/");
        assertTrue(folderLink.isFolderLink());
        // The folder's path is reported without its trailing slash.
        assertEquals("/sub", open(folderLink).getCurrentDocument().getPath());

        // dlg mounts a folder of the repository built by the configuration to its right
        RepositoryHandler dlg = open(urls.getLink("dlg[root=/sub]:" + local("") + "/"));
        // The dlg session's root is /sub, so a.txt appears as /a.txt and the root holds exactly
        // that one document.
        assertTrue(dlg instanceof DelegatingHandler);
        RepositoryDocument[] docs = dlg.getRootFolder().getDocuments();
        assertEquals(1, docs.length);
        assertEquals("hello", RepositoryUtils.readString(dlg.getDocument("/a.txt"), "UTF-8"));

        // repository: is the current session's repository
        assertEquals("/sub/a.txt=hello", current(open(urls.getLink("repository:/sub/a.txt"))));
    }

    @Test
    public void malformedUrlsAreRefused() throws Exception {
        // An unclosed bracket, a key without a value, and text with no protocol before the path
        // are each refused with SourceDoesNotMatchException.
        String[] unparsable = {"local[mp=/x:/a", "local[mp]:/a", "/a"};
        for (int i = 0; i < unparsable.length; i++) {
            try {
                UrlLinkFactory.getInstance().getLink(unparsable[i]);
                fail(unparsable[i]);
            } catch (SourceDoesNotMatchException expected) {
            }
        }
        try {
            // The path lacks its leading slash, so text is left over after parsing and
            // BufferNotConsumedException is raised.
            UrlLinkFactory.getInstance().getLink("local:a.txt");
            fail("trailing text accepted");
        } catch (BufferNotConsumedException expected) {
        }
        try {
            // The prefix parses but names no known implementation.
            UrlLinkFactory.getInstance().getLink("nosuch:/a");
            fail("unknown implementation accepted");
        } catch (UrlLinkFactory.UnknownUrlBuilderFactoryException expected) {
        }
        try {
            // Without the colon the text does not match the document URL form.
            DocumentURLStreamHandler.createURL("repository/sub/a.txt");
            fail("malformed document URL accepted");
        } catch (SourceDoesNotMatchException expected) {
        }
    }

    @Test
    public void documentUrlsReadAndWriteDocuments() throws Exception {
        // With no configuration before the path, the URL reads from the current session.
        URL inCurrent = DocumentURLStreamHandler.createURL("repository:/sub/a.txt");
        assertEquals("hello", new String(RepositoryUtils.readBytes(inCurrent.openStream()), "UTF-8"));

        // the configurations after the protocol travel in the URL's host part
        URL elsewhere = DocumentURLStreamHandler.createURL("repository:dlg[root=/sub]:" + local("") + "/a.txt");
        // Writing through the connection's output stream goes to the delegated repository, whose
        // root is /sub.
        OutputStream os = elsewhere.openConnection().getOutputStream();
        os.write("written".getBytes("UTF-8"));
        os.close();
        // Checked after close, on the file sub/a.txt under the root, which shows the dlg mapping
        // of /a.txt.
        assertEquals("written", new String(Files.readAllBytes(new File(root, "sub/a.txt").toPath()), "UTF-8"));
        assertEquals("written", new String(RepositoryUtils.readBytes(elsewhere.openStream()), "UTF-8"));

        try {
            // A document that does not exist makes openStream throw an IOException.
            DocumentURLStreamHandler.createURL("repository:/sub/missing.txt").openStream();
            fail("missing document opened");
        } catch (IOException expected) {
        }
    }
}
