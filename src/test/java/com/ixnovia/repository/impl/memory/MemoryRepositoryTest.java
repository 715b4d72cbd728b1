/*
 * Tests a memory repository opened from link properties, with DefaultIOFactory registered as a
 * listener, which per the class comment keeps document content. The two open methods build the
 * properties and create a session named "mem", with a filter class added only when one is given.
 * The tests use the inherited session field and write helper. The first test follows content
 * through creating, renaming and deleting. The second opens its own filtered handler.
 */
package com.ixnovia.repository.impl.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixnovia.repository.InvalidDocumentNameException;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.DenyFilter;
import com.ixnovia.repository.impl.LazyConfiguration;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.impl.RepositoryOperationsTestBase;
import com.ixnovia.repository.util.RepositoryUtils;

import java.util.Properties;

import org.junit.Test;

/**
 * Memory repositories opened from link properties, their content kept by the DefaultIOFactory
 * listener.
 */
public class MemoryRepositoryTest extends RepositoryOperationsTestBase {

    /**
     * Passes null, so the returned handler has no filter property at all.
     */
    protected RepositoryHandler open() throws Exception {
        return open(null);
    }

    private static RepositoryHandler open(Class filter) throws Exception {
        Properties props = new Properties();
        // With a null class the filter key is left out of the properties rather than set to an
        // empty value.
        if (filter != null)
            props.setProperty("com.ixnovia.repository.filter", filter.getName());
        props.setProperty("com.ixnovia.repository.classname", MemoryRepositoryHandler.class.getName());
        // The listener is registered under the key "buffers" with its index property set to "1".
        props.setProperty("com.ixnovia.repository.listeners[buffers]", DefaultIOFactory.class.getName());
        props.setProperty("com.ixnovia.repository.listeners[buffers].index", "1");
        return new PropertiesLinkHandler(props).createSession("mem", null);
    }

    @Test
    public void contentFollowsDocumentsNotPaths() throws Exception {
        RepositoryFolder dir = session.getRootFolder().createFolder("dir");
        write(dir, "a.txt", "12345");
        // A document created without writing reports size -1 yet reads as an empty string; after
        // three characters are set it reports 3.
        RepositoryDocument empty = dir.createDocument("empty.txt");
        assertEquals(5, session.getDocument("/dir/a.txt").getSize());
        assertEquals(-1, session.getDocument("/dir/empty.txt").getSize());
        assertEquals("", RepositoryUtils.readString(empty));
        RepositoryUtils.setContent(empty, "abc");
        assertEquals(3, empty.getSize());

        // a renamed folder keeps its documents' content; a new document on the old path starts empty
        dir.setName("moved");
        assertEquals("12345", RepositoryUtils.readString(session.getDocument("/moved/a.txt")));
        assertEquals("/moved/a.txt", session.getDocument("/moved/a.txt").getPath());
        // A new folder takes the old "dir" path, and a.txt inside it reads as empty, so the
        // "12345" stayed with the moved document and not with its former path.
        RepositoryDocument again = session.getRootFolder().createFolder("dir").createDocument("a.txt");
        assertEquals("", RepositoryUtils.readString(again));

        // a deleted document's content is gone with it
        RepositoryFolder moved = (RepositoryFolder) session.getDocument("/moved");
        moved.deleteDocument(session.getDocument("/moved/a.txt"));
        // A document recreated under the same name in /moved reads empty, so nothing of the
        // deleted document's content is left to pick up.
        assertEquals("", RepositoryUtils.readString(moved.createDocument("a.txt")));
    }

    /** The session's filter judges a new name whichever way the document is created. */
    @Test
    public void filterRefusesNewNamesAlsoFromAConfiguration() throws Exception {
        RepositoryHandler denied = open(DenyFilter.class);
        try {
            denied.getRootFolder().createDocument("a.txt");
            fail("created a name the filter refuses");
        } catch (InvalidDocumentNameException expected) {
        }
        try {
            // Creating from a LazyConfiguration for "/a.txt" must hit the same DenyFilter check as
            // createDocument above.
            denied.create(new LazyConfiguration(null, "/a.txt", false));
            fail("created a name the filter refuses from a configuration");
        } catch (InvalidDocumentNameException expected) {
        }
    }
}
