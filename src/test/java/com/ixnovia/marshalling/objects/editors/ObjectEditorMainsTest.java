/*
 * Drives two Swing entry points from tests. generatorWritesANewObjectDocument starts this class's
 * main in a separate JVM through runJava, using a temporary directory as the working directory.
 * That main registers a scripted user with user(...) and then calls
 * MarshalledObjectGenerator.main, which writes the document that the test unmarshals afterwards.
 * The EditorDialog test collects the exceptions logged under the com.ixnovia logger to see which
 * input files the dialog rejects, and the last test counts the components of a panel. The GUI
 * helpers (user, waitDialog, click, type, runJava) come from CommanderTestSupport.
 */
package com.ixnovia.marshalling.objects.editors;

import static com.ixnovia.repository.commander.CommanderTestSupport.*;
import static org.junit.Assert.*;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.StringObject;

import java.awt.Dialog;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MarshalledObjectGenerator and EditorDialog started from their mains.
 */
public class ObjectEditorMainsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * MarshalledObjectGenerator in its own JVM, whose working directory is the current repository: the user picks the
     * string factory, instantiates an object, types its text and accepts; main writes the document.
     */
    public static void main(String[] args) throws Exception {
        // The script is handed to user before the generator's main is called, so it is in place
        // when the main opens its dialogs, and each step waits for the window it acts on.
        user(() -> {
            Dialog mog = waitDialog("MOG");
            // The factory is chosen by its binary class name, with $ before the nested Factory
            // class, and the selection runs as a step through call.
            call(() -> {
                ((JComboBox) components(mog, JComboBox.class).get(0))
                        .setSelectedItem("com.ixnovia.marshalling.objects.impl.StringObjectImpl$Factory");
                return null;
            });
            click(mog, "Instantiate");
            // The editor that Instantiate opens has an empty title, so it is found with "".
            Dialog editor = waitTitled("");
            type(editor, 0, "hello");
            click(editor, "Ok");
            // Ok is pressed only after the generator's text area shows the typed text, so it
            // accepts the edited instance and not the blank one.
            waitUntil("the instance is rendered",
                    () -> ((JTextArea) components(mog, JTextArea.class).get(0)).getText().contains("hello"));
            click(mog, "Ok");
            return null;
        });
        // args carries the target path that the test passed, "/notes/hello.xml".
        MarshalledObjectGenerator.main(args);
    }

    @Test
    public void generatorWritesANewObjectDocument() throws Exception {
        File wd = tmp.newFolder("wd");
        // The repository path "/notes/hello.xml" ends up as wd/notes/hello.xml because wd is the
        // child JVM's working directory.
        runJava(wd, ObjectEditorMainsTest.class.getName(), "/notes/hello.xml");
        try (InputStream in = new FileInputStream(new File(wd, "notes/hello.xml"))) {
            Object written = UnmarshallFactory.newInstance().unmarshall(in);
            assertTrue(String.valueOf(written), written instanceof StringObject);
            assertEquals("hello", written.toString());
        }
    }

    /**
     * Writes obj as UTF-8 XML into a new file in the temporary folder and returns that file, for
     * EditorDialog.main to open.
     */
    private File marshalled(String name, Object obj) throws Exception {
        File f = tmp.newFile(name);
        try (OutputStream os = new FileOutputStream(f)) {
            MarshallingUtils.marshallToStream(obj, os, "UTF-8");
        }
        return f;
    }

    @Test
    public void editorCheckRefusesWhatIsNotAnnotated() throws Exception {
        File annotated = marshalled("annotated.xml",
                AnnotatedObjectFactory.annotate(MarshallingUtils.newStringObject("text"), "a note"));
        File plain = marshalled("plain.xml", MarshallingUtils.newStringObject("text"));
        final List<String> errors = new ArrayList<String>();
        // Only the thrown exception of each record is kept, as text; a record with no exception
        // adds "null" and still counts toward the size.
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                errors.add(String.valueOf(r.getThrown()));
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // held here: the log manager keeps a logger only weakly, and the handler must outlive a collection
        Logger log = Logger.getLogger("com.ixnovia");
        log.addHandler(h);
        try {
            // The annotated file, given together with its charset, passes the check and logs
            // nothing; the second call leaves the charset out.
            EditorDialog.main(new String[] {annotated.getPath(), "UTF-8"});
            assertEquals("[]", errors.toString());
            EditorDialog.main(new String[] {plain.getPath()});
            // The plain string object is not annotated, so exactly one logged exception is
            // expected, and it names the Annotated type.
            assertEquals(1, errors.size());
            assertTrue(errors.get(0), errors.get(0).contains("is not an com.ixnovia.metadata.Annotated instance"));
        } finally {
            // The handler is removed in finally, so records from later tests on the same logger do
            // not reach this list.
            log.removeHandler(h);
        }
    }

    /** An annotated object that is not metadata gets its one-row table. */
    @Test
    public void annotatedPanelShowsItsTable() {
        Object annotated = AnnotatedObjectFactory.annotate(MarshallingUtils.newStringObject("text"), "a note");
        // The panel for an annotated object that is not metadata has exactly one child component.
        assertEquals(1, new AnnotatedMarshalledPanel(annotated).getComponentCount());
    }
}
