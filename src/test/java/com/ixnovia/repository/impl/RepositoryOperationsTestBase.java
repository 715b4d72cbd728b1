/*
 * Runs the Commander's document operations against whichever repository kind a subclass opens in
 * open(). Each test gets a fresh session inside its own session group, as a Commander panel has,
 * and the group's current selection is what the copy, move and delete of several documents act on.
 * Content goes in through write and annotate and is read back through the session by path, so each
 * check sees what the repository stored rather than the objects used to write it.
 */
package com.ixnovia.repository.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnovia.repository.DocumentAlreadyExistsException;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.Selection;
import com.ixnovia.repository.util.RepositoryUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The document operations the Commander runs (create, write, append, annotate, rename, delete,
 * copy, move, delete a selection), run on the repository kind whose session the subclass opens.
 */
public abstract class RepositoryOperationsTestBase {

    /**
     * Set anew before each test from open(), and usable by subclasses.
     */
    protected RepositoryHandler session;

    protected RepositorySessionGroup group;

    /** Opens a fresh, empty session of the kind under test, the way the program opens it. */
    protected abstract RepositoryHandler open() throws Exception;

    @Before
    public void openSession() throws Exception {
        // open must return an empty session, since the tests assert exact folder listings such as
        // an empty root.
        session = open();
        // a Commander panel: its own group holding the session, with the group's selection
        group = RepositoryController.getInstance().createGroup(false);
        group.addSession(session, null, true);
    }

    @After
    public void closeSession() {
        // Closing the group ends the session opened for this test.
        group.close();
    }

    @Test
    public void documentsAndFolders() throws Exception {
        // One call creates both a and the nested b.
        RepositoryFolder dir = session.getRootFolder().createFolder("a/b");
        RepositoryDocument doc = write(dir, "x.txt", "hello");
        // Opening the output stream with true appends, so the content becomes "hello world".
        OutputStream os = doc.getOutputStream(true);
        os.write(" world".getBytes());
        os.close();
        annotate(doc, "ns", "note");
        // Renaming changes the path, and the annotation follows the document, as the read from
        // y.txt shows.
        doc.setName("y.txt");
        assertEquals("/a/b/y.txt", doc.getPath());

        RepositoryDocument y = session.getDocument("/a/b/y.txt");
        assertEquals("hello world", RepositoryUtils.readString(y));
        assertEquals("note", RepositoryUtils.readString(y.getAnnotationDocument("ns", false)));
        // The old name no longer resolves after the rename.
        assertNull(session.getDocument("/a/b/x.txt"));
        assertEquals("[y.txt]", names(session.getDocument("/a/b")));

        dir.deleteDocument(y);
        assertNull(session.getDocument("/a/b/y.txt"));
        // The annotation lived at .annotations/ns/y.txt beside the document and is deleted with
        // it.
        assertNull(session.getDocument("/a/b/.annotations/ns/y.txt"));
        // Deleting /a removes the whole tree, leaving the root with no visible children.
        session.getRootFolder().deleteDocument(session.getDocument("/a"));
        assertEquals("[]", names(session.getRootFolder()));
    }

    @Test
    public void copyWithAndWithoutAnnotations() throws Exception {
        RepositoryFolder root = session.getRootFolder();
        RepositoryFolder src = root.createFolder("src");
        RepositoryFolder dst = root.createFolder("dst");
        RepositoryDocument a = annotate(write(src, "a.txt", "A"), "ns", "noteA");
        annotate(write(src.createFolder("sub"), "b.txt", "B"), "ns", "noteB");
        annotate(src, "ns", "noteSrc");

        // AllFilter copies the annotations with the content and NoneFilter only the content, so
        // none.txt ends up with no namespaces.
        RepositoryUtils.copyDocument(a, dst, "all.txt", new RepositoryUtils.AllFilter());
        RepositoryUtils.copyDocument(a, dst, "none.txt", new RepositoryUtils.NoneFilter());
        assertEquals("A", RepositoryUtils.readString(session.getDocument("/dst/all.txt")));
        assertEquals("noteA", note(session.getDocument("/dst/all.txt")));
        assertEquals("A", RepositoryUtils.readString(session.getDocument("/dst/none.txt")));
        assertArrayEquals(new String[0], session.getDocument("/dst/none.txt").getNamespaces());

        // the folder's own annotations follow the first filter, everything below the second
        RepositoryUtils.copyFolder(src, dst, "copy", new RepositoryUtils.NoneFilter(), new RepositoryUtils.AllFilter());
        assertEquals("[a.txt, sub]", names(session.getDocument("/dst/copy")));
        assertEquals("B", RepositoryUtils.readString(session.getDocument("/dst/copy/sub/b.txt")));
        assertEquals("noteB", note(session.getDocument("/dst/copy/sub/b.txt")));
        assertArrayEquals(new String[0], session.getDocument("/dst/copy").getNamespaces());

        // a selection is copied whole, each under its own name
        RepositoryFolder dst2 = root.createFolder("dst2");
        // The selection holds a.txt and the sub folder; both land under their own names, and sub
        // keeps b.txt's annotation.
        RepositoryUtils.copy(select(a, session.getDocument("/src/sub")), dst2, new RepositoryUtils.AllFilter());
        assertEquals("[a.txt, sub]", names(dst2));
        assertEquals("noteB", note(session.getDocument("/dst2/sub/b.txt")));
    }

    @Test
    public void moveAndDelete() throws Exception {
        RepositoryFolder root = session.getRootFolder();
        RepositoryFolder src = root.createFolder("src");
        RepositoryFolder dst = root.createFolder("dst");
        annotate(write(src, "a.txt", "A"), "ns", "noteA");
        write(src, "b.txt", "B");
        write(src.createFolder("sub"), "c.txt", "C");
        write(src, "d.txt", "D");

        // A move carries the annotation along and removes both the source and its annotation
        // document.
        RepositoryUtils.move(session.getDocument("/src/a.txt"), dst);
        assertEquals("A", RepositoryUtils.readString(session.getDocument("/dst/a.txt")));
        assertEquals("noteA", note(session.getDocument("/dst/a.txt")));
        assertNull(session.getDocument("/src/a.txt"));
        assertNull(session.getDocument("/src/.annotations/ns/a.txt"));

        // Moving a selection moves b.txt and the whole sub folder, leaving only d.txt in src.
        RepositoryUtils.move(select(session.getDocument("/src/b.txt"), session.getDocument("/src/sub")), dst);
        assertEquals("[a.txt, b.txt, sub]", names(dst));
        assertEquals("C", RepositoryUtils.readString(session.getDocument("/dst/sub/c.txt")));
        assertEquals("[d.txt]", names(src));

        src.deleteDocument(session.getDocument("/src/d.txt"));
        assertEquals("[]", names(src));
        // Deleting the selection removes a.txt and sub together, so b.txt alone remains.
        RepositoryUtils.deleteDocuments(select(session.getDocument("/dst/a.txt"), session.getDocument("/dst/sub")));
        assertEquals("[b.txt]", names(dst));
    }

    @Test
    public void existingNamesAndDocumentsInPaths() throws Exception {
        RepositoryFolder root = session.getRootFolder();
        write(root, "a.txt", "A");
        try {
            root.createDocument("a.txt");
            fail("a second document of the same name");
        } catch (DocumentAlreadyExistsException e) {
            // expected
        }
        // asking first returns the existing document untouched
        assertEquals("A", RepositoryUtils.readString(root.createDocument("a.txt", true)));
        // a move copies before it deletes, so a move onto an existing name loses nothing
        try {
            RepositoryUtils.move(session.getDocument("/a.txt"), root);
            fail("a move onto an existing name");
        } catch (DocumentAlreadyExistsException e) {
            assertEquals("A", RepositoryUtils.readString(session.getDocument("/a.txt")));
        }
        try {
            // A path that passes through a document as if it were a folder is refused with
            // IllegalStateException rather than answered with null.
            session.getDocument("/a.txt/b");
            fail("a document used as a folder");
        } catch (IllegalStateException e) {
            // expected
        }
    }

    protected static RepositoryDocument write(RepositoryFolder folder, String name, String content) throws Exception {
        // createDocument without the flag throws DocumentAlreadyExistsException when the name is
        // taken.
        RepositoryDocument doc = folder.createDocument(name);
        RepositoryUtils.setContent(doc, content);
        return doc;
    }

    protected static RepositoryDocument annotate(RepositoryDocument doc, String ns, String content) throws Exception {
        // The annotation document is created on demand, and the annotated document is returned so
        // that calls can nest, as in annotate(write(...)).
        RepositoryUtils.setContent(doc.getAnnotationDocument(ns, true), content);
        return doc;
    }

    private static String note(RepositoryDocument doc) throws Exception {
        // The ns annotation must exist, since readString is handed whatever getAnnotationDocument
        // returns.
        return RepositoryUtils.readString(doc.getAnnotationDocument("ns", false));
    }

    /** The folder's children apart from the program's own (annotations, .security), sorted. */
    protected static String names(RepositoryDocument folder) throws Exception {
        // The argument must be a folder, or the cast fails.
        RepositoryDocument[] docs = ((RepositoryFolder) folder).getDocuments();
        List names = new ArrayList();
        for (int i = 0; i < docs.length; i++)
            if (!docs[i].getName().startsWith("."))
                names.add(docs[i].getName());
        // Sorting makes the listing independent of the order the repository returns, giving for
        // example [a.txt, b.txt, sub].
        Collections.sort(names);
        return names.toString();
    }

    /** The group's current selection holding the documents, as the Commander's select action builds it. */
    protected Selection select(RepositoryDocument d1, RepositoryDocument d2) throws Exception {
        Selection sel = group.getCurrentSelection();
        // The group's selection is shared, so clearing it first drops the documents from earlier
        // calls.
        sel.clear();
        sel.addRule(new SingleDocumentRule(d1));
        sel.addRule(new SingleDocumentRule(d2));
        // The check confirms that the rules match both documents before the selection is used.
        assertTrue(sel.contains(d1) && sel.contains(d2));
        return sel;
    }
}
