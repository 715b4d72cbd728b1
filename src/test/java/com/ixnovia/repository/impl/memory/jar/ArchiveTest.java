/*
 * Opens jar, tar and gz documents stored in a local repository as in-memory repositories and
 * checks that edits are packed back into the archive file. openArchive writes a properties link
 * document that names MemoryRepositoryHandler and a JarIOFactory listener configured with the
 * archive's path, then resolves it into a session. The local session is put in a controller
 * session group attached in attachGroup, because the link's jarLink path is looked up in the
 * controller's current session; detachGroup undoes this. Changes are written back either by
 * running the listener's RepackActivity or, with saveWhenClosed, by closing the session. The file
 * is then read directly with jar, tar or gzip streams.
 */
package com.ixnovia.repository.impl.memory.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;
import com.ice.tar.TarOutputStream;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.repository.impl.memory.MemoryRepositoryHandler;
import com.ixnovia.repository.util.RepositoryUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jar, tar and gz documents of a local repository browsed as memory repositories through a
 * JarIOFactory link document, the way the Commander opens a link, and packed back.
 */
public class ArchiveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Session on the temporary root, which holds the archives and their link documents.
     */
    private RepositoryHandler local;

    @Before
    public void attachGroup() throws Exception {
        local = LocalRepositoryHandler.newHandler(tmp.getRoot());
        // the jar path of a link resolves in the controller's current session
        RepositorySessionGroup group = RepositoryController.getInstance().createGroup(false);
        group.addSession(local, null, true);
        // Attaching makes the group, with local in it, the one the controller uses until
        // detachGroup.
        RepositoryController.attach(group);
    }

    @After
    public void detachGroup() {
        RepositoryController.detach();
    }

    @Test
    public void jarOpensAsTreeAndRepacks() throws Exception {
        // The jar has no entry for dir itself, yet the root folder below lists a folder dir built
        // from the "dir/" prefix.
        store("lib.jar", jar("dir/a.txt", "A", "b.txt", "B"));
        RepositoryHandler session = openArchive("lib.jar", false);
        assertEquals("[b.txt, dir]", names(session.getRootFolder()));
        assertEquals("A", RepositoryUtils.readString(session.getDocument("/dir/a.txt")));

        RepositoryUtils.setContent(session.getDocument("/b.txt"), "B2");
        RepositoryUtils.setContent(((RepositoryFolder) session.getDocument("/dir")).createDocument("c.txt"), "C");
        repack(session);
        // After repacking, the folder has its own "dir/" entry with empty content, and c.txt has
        // been added. The TreeMap sorts entries by name.
        assertEquals("{b.txt=B2, dir/=, dir/a.txt=A, dir/c.txt=C}", jarEntries(file("lib.jar")).toString());
        // The listener reports the archive as modified after these edits.
        assertTrue(JarIOFactory.get(session).wasModified());

        // renaming a folder leaves a sibling whose name starts with the same letters
        RepositoryUtils.setContent(session.getRootFolder().createFolder("dirt").createDocument("d.txt"), "D");
        repack(session);
        // Only entries under "dir/" move to "lib/", while "dirt/" keeps its entries, as the final
        // map shows.
        session.getDocument("/dir").setName("lib");
        repack(session);
        assertEquals("{b.txt=B2, dirt/=, dirt/d.txt=D, lib/=, lib/a.txt=A, lib/c.txt=C}", jarEntries(file("lib.jar")).toString());
    }

    @Test
    public void tarIsPackedWhenClosed() throws Exception {
        store("data.tar", tar("x.txt", "X", "sub/y.txt", "Y"));
        // saveWhenClosed true: close() packs the archive without any repack call.
        RepositoryHandler session = openArchive("data.tar", true);
        assertEquals("Y", RepositoryUtils.readString(session.getDocument("/sub/y.txt")));

        session.getDocument("/x.txt").setName("z.txt");
        RepositoryUtils.setContent(session.getDocument("/sub/y.txt"), "Y2");
        // Closing writes the rename of x.txt to z.txt and the new content of y.txt.
        session.close();
        assertEquals("{sub/=, sub/y.txt=Y2, z.txt=X}", tarEntries(file("data.tar")).toString());

        // without saving on close the archive is left as it is
        session = openArchive("data.tar", false);
        session.getRootFolder().deleteDocument(session.getDocument("/z.txt"));
        session.close();
        assertEquals("{sub/=, sub/y.txt=Y2, z.txt=X}", tarEntries(file("data.tar")).toString());
    }

    @Test
    public void gzHoldsOneDocument() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(bos);
        gz.write("text".getBytes());
        gz.close();
        // The session shows the single document under the archive name without ".gz", as
        // "/notes.txt".
        store("notes.txt.gz", bos.toByteArray());
        RepositoryHandler session = openArchive("notes.txt.gz", false);
        assertEquals("text", RepositoryUtils.readString(session.getDocument("/notes.txt")));

        RepositoryUtils.setContent(session.getDocument("/notes.txt"), "new text");
        repack(session);
        assertEquals("new text", gunzip(file("notes.txt.gz")));

        // a second document cannot be packed: the archive keeps its last content
        session.getRootFolder().createDocument("other.txt");
        repack(session);
        assertEquals("new text", gunzip(file("notes.txt.gz")));
    }

    @Test
    public void builtInJarSession() throws Exception {
        // Reads the jar straight from a stream, with no link document or local file. A null stream
        // yields a null session.
        RepositoryHandler session = RepositoryUtils.openJarSession(new ByteArrayInputStream(jar("cmd/run.rs", "R")));
        assertEquals("R", RepositoryUtils.readString(session.getDocument("/cmd/run.rs")));
        assertNull(RepositoryUtils.openJarSession(null));
    }

    /** Writes the link document the Commander resolves and opens the session it describes. */
    private RepositoryHandler openArchive(String name, boolean saveWhenClosed) throws Exception {
        String key = "com.ixnovia.repository.listeners[jar]";
        // The link declares the repository class, the listener class with index 1, the listener's
        // configuration class, the archive's absolute path in the local session, and whether to
        // save on close.
        String link = "com.ixnovia.repository.classname=" + MemoryRepositoryHandler.class.getName() + "\n"
                + key + "=" + JarIOFactory.class.getName() + "\n"
                + key + ".index=1\n"
                + key + ".config=" + JarIOFactoryConfiguration.class.getName() + "\n"
                + key + ".config.jarLink=/" + name + "\n"
                + key + ".config.saveWhenClosed=" + saveWhenClosed + "\n";
        // Stored next to the archive as name + ".link", so each archive has its own link document.
        RepositoryDocument doc = local.getRootFolder().createDocument(name + ".link", true);
        RepositoryUtils.setContent(doc, link);
        return doc.resolveAsLink().createSession(null, null);
    }

    /** Runs the listener's "Re-pack" activity, as the Commander's listener menu does. */
    private static void repack(RepositoryHandler session) throws Exception {
        // Only RepackActivity instances run, each on the root folder with no input.
        ExecutableActivity[] acts = JarIOFactory.get(session).getActivities();
        for (int i = 0; i < acts.length; i++)
            if (acts[i] instanceof RepackActivity)
                acts[i].execute(session.getRootFolder(), null);
    }

    private void store(String name, byte[] content) throws Exception {
        RepositoryUtils.setContent(local.getRootFolder().createDocument(name), content);
    }

    private File file(String name) {
        return new File(tmp.getRoot(), name);
    }

    private static String names(RepositoryFolder folder) throws Exception {
        RepositoryDocument[] docs = folder.getDocuments();
        List names = new ArrayList();
        for (int i = 0; i < docs.length; i++)
            names.add(docs[i].getName());
        // Sorted so the names compare in alphabetical order regardless of folder order.
        Collections.sort(names);
        return names.toString();
    }

    /**
     * Arguments are name/content pairs. An odd count makes entries[i + 1] go out of bounds.
     */
    private static byte[] jar(String... entries) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JarOutputStream jos = new JarOutputStream(bos);
        for (int i = 0; i < entries.length; i += 2) {
            jos.putNextEntry(new JarEntry(entries[i]));
            jos.write(entries[i + 1].getBytes());
            jos.closeEntry();
        }
        jos.close();
        return bos.toByteArray();
    }

    private static byte[] tar(String... entries) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        TarOutputStream tos = new TarOutputStream(bos);
        for (int i = 0; i < entries.length; i += 2) {
            TarEntry entry = new TarEntry(entries[i]);
            // A tar header needs its size before the data is written. The string length equals the
            // byte count only for one-byte characters, such as the ASCII used here.
            entry.setSize(entries[i + 1].length());
            tos.putNextEntry(entry);
            tos.write(entries[i + 1].getBytes());
            tos.closeEntry();
        }
        tos.close();
        return bos.toByteArray();
    }

    private static Map jarEntries(File f) throws Exception {
        Map entries = new TreeMap();
        JarInputStream jis = new JarInputStream(new FileInputStream(f));
        for (JarEntry e = jis.getNextJarEntry(); e != null; e = jis.getNextJarEntry())
            entries.put(e.getName(), new String(RepositoryUtils.readBytes(new NoClose(jis))));
        jis.close();
        return entries;
    }

    private static Map tarEntries(File f) throws Exception {
        Map entries = new TreeMap();
        TarInputStream tis = new TarInputStream(new FileInputStream(f));
        for (TarEntry e = tis.getNextEntry(); e != null; e = tis.getNextEntry()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Copies only the current entry's bytes, so the loop can move on to the next entry.
            tis.copyEntryContents(bos);
            entries.put(e.getName(), bos.toString());
        }
        tis.close();
        return entries;
    }

    private static String gunzip(File f) throws Exception {
        // Gunzips the whole file and decodes it with the default charset.
        return new String(RepositoryUtils.readBytes(new GZIPInputStream(new FileInputStream(f))));
    }

    /** Reads one archive entry without closing the archive stream. */
    private static class NoClose extends java.io.FilterInputStream {
        NoClose(InputStream in) {
            super(in);
        }

        /**
         * Does nothing on purpose. jarEntries closes jis itself after the last entry.
         */
        public void close() {
        }
    }
}
