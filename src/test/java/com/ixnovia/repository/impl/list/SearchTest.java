/*
 * Builds a small folder tree in a temporary directory, mounts it as the controller's current
 * session and checks which documents a SearchDocsProviderFactory selects by name, by content and
 * through link documents. The tree includes a properties link document that points at a second
 * local repository. Each test configures a factory with search(), turns it into a linked
 * result-list session with found(), and compares the sorted original paths of the listed
 * documents. Result-list sessions are collected in opened and closed in reverse order in tearDown,
 * before the main session is removed from the controller and closed.
 */
package com.ixnovia.repository.impl.list;

import static org.junit.Assert.assertEquals;

import com.ixnovia.repository.DefaultLinkHandler;
import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.NameFilter;
import com.ixnovia.repository.impl.SimplifiedNameFilter;
import com.ixnovia.repository.impl.bridge.BridgedRepositoryConfigurationImpl;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.UserCredentials;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Commander's search lists what SearchDocsProvider finds. */
public class SearchTest {

    /**
     * Gives each test fresh root and other directories, which JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RepositoryHandler session;
    /**
     * Every result-list session that found() opens, kept so tearDown can close it even when an
     * assertion fails.
     */
    private final List opened = new ArrayList();

    @Before
    public void setUp() throws Exception {
        // The finished tree is a.txt, sub/b.txt, sub/c.xml, sub/deep/d.txt and other.link.
        File root = tmp.newFolder("root");
        new File(root, "sub/deep").mkdirs();
        write(new File(root, "a.txt"), "alpha beta", "UTF-8");
        // b.txt is written in UTF-16, so a content search for its text matches only when the
        // search encoding is also UTF-16.
        write(new File(root, "sub/b.txt"), "kůň beta", "UTF-16");
        write(new File(root, "sub/c.xml"), "beta", "UTF-8");
        // "aaab" lets a search for "aab" start a partial match at the first "a" that fails at the
        // third, while the real match starts at the second "a".
        write(new File(root, "sub/deep/d.txt"), "aaab", "UTF-8");

        // other.link is a link document to a second repository
        File other = tmp.newFolder("other");
        write(new File(other, "e.txt"), "linked beta", "UTF-8");
        Properties props = new Properties();
        // The classname key names the handler class the link opens, and the mounting point key
        // points that handler at the other folder.
        props.setProperty("com.ixnovia.repository.classname", LocalRepositoryHandler.class.getName());
        props.setProperty(LocalRepositoryHandler.MOUNTING_POINT_KEY, other.getPath());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        props.store(bos, null);
        // Properties.store writes escaped key=value lines, so the link document is an ordinary
        // properties file.
        Files.write(new File(root, "other.link").toPath(), bos.toByteArray());

        // Made current because the factory takes the current folder when it is constructed.
        session = LocalRepositoryHandler.newHandler(root.getPath(), "search");
        RepositoryController.addAndMakeCurrent(session);
    }

    @After
    public void tearDown() {
        // Closes the most recently opened result list first.
        for (int i = opened.size() - 1; i >= 0; i--)
            ((RepositoryHandler) opened.get(i)).close();
        // The session leaves the controller before it is closed, so the controller never holds a
        // closed session.
        RepositoryController.remove(session);
        session.close();
    }

    private static void write(File f, String text, String charset) throws Exception {
        // For "UTF-16", getBytes writes a byte-order mark before the text.
        Files.write(f.toPath(), text.getBytes(charset));
    }

    /**
     * Passing null for occurence, as the name-only tests do, selects documents by name alone.
     */
    private static SearchDocsProviderFactory search(DocumentFilter filter, boolean recursive, String occurence,
            String encoding) {
        // the factory starts from the current folder when it is made, as in the Commander
        SearchDocsProviderFactory f = new SearchDocsProviderFactory();
        f.setFilter(filter);
        f.setRecursive(recursive);
        f.setOccurence(occurence);
        f.setEncoding(encoding);
        return f;
    }

    /**
     * Wildcard patterns: "*t" matches the three .txt files but not c.xml or other.link.
     */
    private static DocumentFilter names(String pattern) {
        SimplifiedNameFilter f = new SimplifiedNameFilter();
        f.setPattern(pattern);
        return f;
    }

    /** Opens the result list as the Commander's search does: original path to content read through it. */
    private TreeMap found(SearchDocsProviderFactory provider) throws Exception {
        ListBridgeFactory bridges = new ListBridgeFactory();
        bridges.setProvider(provider);
        BridgedRepositoryConfigurationImpl config = new BridgedRepositoryConfigurationImpl();
        config.setCredentials(new UserCredentials(""));
        config.setBridgeFactory(bridges);
        // Added to opened at once, so it is closed even if reading the documents below throws.
        RepositoryHandler list = new DefaultLinkHandler(config).createSession(null, null);
        opened.add(list);
        // The TreeMap sorts by path, so results compare in alphabetical order whatever order the
        // provider gives them.
        TreeMap found = new TreeMap();
        RepositoryDocument[] docs = list.getRootFolder().getDocuments();
        for (int i = 0; i < docs.length; i++)
            found.put(docs[i].getAnnotation("originalPath"),
                    docs[i] instanceof RepositoryFolder ? null : RepositoryUtils.readString(docs[i], "UTF-8"));
        return found;
    }

    private String list(SearchDocsProviderFactory provider) throws Exception {
        return found(provider).keySet().toString();
    }

    @Test
    public void findsDocumentsByName() throws Exception {
        // e.txt is missing because no link filter is set, so other.link is not entered.
        assertEquals("[/a.txt, /sub/b.txt, /sub/deep/d.txt]", list(search(names("*.txt"), true, null, null)));
        assertEquals("[/a.txt, /sub/b.txt, /sub/deep/d.txt]", list(search(names("*t"), true, null, null)));
        NameFilter regex = new NameFilter();
        regex.setPositive("[a-c]\\..*");
        // NameFilter takes a regular expression. "[a-c]\\..*" accepts a.txt, b.txt and c.xml,
        // while d.txt and other.link fail on the first character.
        assertEquals("[/a.txt, /sub/b.txt, /sub/c.xml]", list(search(regex, true, null, null)));

        // without recursion only the current folder's children are listed
        session.setCurrentFolder("/sub");
        // Without recursion, /sub yields b.txt, c.xml and the folder deep, but not deep/d.txt.
        assertEquals("[/sub/b.txt, /sub/c.xml, /sub/deep]", list(search(names("*"), false, null, null)));
    }

    @Test
    public void findsDocumentsByContent() throws Exception {
        // Searched as UTF-8, "beta" matches a.txt and c.xml. b.txt also contains "beta", but its
        // UTF-16 bytes differ, so it is not found.
        TreeMap found = found(search(names("*"), true, "beta", "UTF-8"));
        assertEquals("[/a.txt, /sub/c.xml]", found.keySet().toString());
        assertEquals("alpha beta", found.get("/a.txt"));

        // The same UTF-16 text matches b.txt only when searched in UTF-16. Encoded as UTF-8, it
        // finds nothing.
        assertEquals("[/sub/b.txt]", list(search(names("*"), true, "kůň", "UTF-16")));
        assertEquals("[]", list(search(names("*"), true, "kůň", "UTF-8")));
        // a partial match does not hide the match that starts inside it
        assertEquals("[/sub/deep/d.txt]", list(search(names("*.txt"), true, "aab", null)));
    }

    @Test
    public void findsDocumentsThroughLinks() throws Exception {
        SearchDocsProviderFactory provider = search(names("*.txt"), true, "beta", "UTF-8");
        // Documents this filter accepts are opened as links and searched inside.
        provider.setLinkFilter(names("*.link"));
        // One level lets the search enter other.link and find e.txt under the path
        // "/other.link!/e.txt". The value is given as a string here and as an int below.
        provider.setDiveInLevels("1");
        assertEquals("[/a.txt, /other.link!/e.txt]", list(provider));

        // With zero levels, links are not followed and only a.txt remains.
        provider.setDiveInLevels(0);
        assertEquals("[/a.txt]", list(provider));
    }
}
