/*
 * Runs activities whose code is read from repository documents against /docs/a.txt in a temporary
 * local repository: a script document through DynamicScriptActivity, and classes compiled at test
 * time into /classes through DynamicJavaActivity. setUp puts the session in a group attached as
 * the context group, and tearDown detaches and closes it. run marshals the arguments, executes the
 * activity on the target and unmarshals what comes back, so script failures are checked as
 * returned ThrowableObjects rather than thrown exceptions.
 */
package com.ixnovia.repository.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.ThrowableObject;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.repository.util.RepositoryUtils;

import java.io.File;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Activities whose code lives in repository documents, a script
 * (DynamicScriptActivity) or .class documents loaded through RepositoryClassLoader
 * (DynamicJavaActivity), run on a document.
 */
public class DynamicActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RepositoryHandler session;
    private RepositorySessionGroup group;
    private RepositoryDocument target;

    @Before
    public void setUp() throws Exception {
        // The handler is mounted on tmp/repo, the folder that compile writes its class files into.
        session = LocalRepositoryHandler.newHandler(tmp.newFolder("repo"));
        group = RepositoryController.getInstance().createGroup(false);
        group.addSession(session, null, true);
        // Attaching makes this group the context group, which the script test expects to be
        // current again after the script has run.
        RepositoryController.attach(group);
        target = session.createDocument("/docs/a.txt");
    }

    @After
    public void tearDown() {
        RepositoryController.detach();
        group.close();
    }

    private Object run(ExecutableActivity act, Object... args) throws Exception {
        // The arguments go in as one marshalled data object; execute returns a stream that is
        // unmarshalled back into an object.
        return UnmarshallFactory.newInstance().unmarshall(act.execute(target,
            MarshallingUtils.createMarshallStream(MarshallingUtils.newDataObject(args))));
    }

    private DynamicScriptActivity script(String text) throws Exception {
        // Asking with true returns the existing document, so a second call rewrites the same
        // /scripts/s.rs that an earlier activity already points to.
        RepositoryDocument doc = session.createDocument("/scripts/s.rs", true);
        RepositoryUtils.setContent(doc, text);
        return new DynamicScriptActivity("test.greet", "Greet", "greets", doc.createDocumentLink());
    }

    @Test
    public void scriptActivityRunsScriptDocumentOnDocument() throws Exception {
        DynamicScriptActivity act = script("String main(String who) { return who + \" on \" + cd().getPath(); }\n");
        // The script's main takes a String, and the activity reports that it needs input.
        assertTrue(act.requiresInput(target));
        assertEquals("Bob on /docs/a.txt", run(act, MarshallingUtils.newStringObject("Bob")).toString());
        // the script ran in a group of its own; the caller's group is current again
        assertSame(group, RepositoryController.getInstance().getContextGroup());

        // the script is read once; rebuild picks up a changed document
        script("String main(String who) { return \"Bye \" + who; }\n");
        // The result is unchanged even though the document now holds the Bye script.
        assertEquals("Bob on /docs/a.txt", run(act, MarshallingUtils.newStringObject("Bob")).toString());
        act.rebuild();
        assertEquals("Bye Bob", run(act, MarshallingUtils.newStringObject("Bob")).toString());
    }

    @Test
    public void scriptErrorsComeBackAsResults() throws Exception {
        // The script refers to an undefined name; the run returns a ThrowableObject whose message
        // mentions that name instead of throwing.
        Object ret = run(script("int main() {\n  return 1 + missing;\n}\n"));
        assertTrue(((ThrowableObject) ret).getMessage(), ((ThrowableObject) ret).getMessage().contains("missing"));

        DynamicScriptActivity broken = script("String main( {");
        // A script that does not parse needs no input, and its input template unmarshals to a
        // ThrowableObject.
        assertFalse(broken.requiresInput(target));
        assertTrue(UnmarshallFactory.newInstance().unmarshall(broken.getInputTemplate(target)) instanceof ThrowableObject);
    }

    /** Compiles the source into the repository folder /classes and returns that folder. */
    private RepositoryFolder compile(String cls, String source) throws Exception {
        // The source goes under its package path in a fresh temporary folder, for example
        // dyn/Greeter.java for dyn.Greeter.
        File src = new File(tmp.newFolder(), cls.replace('.', '/') + ".java");
        src.getParentFile().mkdirs();
        Files.write(src.toPath(), source.getBytes("UTF-8"));
        File out = new File(tmp.getRoot(), "repo/classes");
        // The test's own class path lets the source extend the program's classes; -d writes the
        // class files into tmp/repo/classes, which the local repository shows as /classes.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-cp", System.getProperty("java.class.path"), "-d", out.getPath(), src.getPath());
        // A non-zero code means the compilation failed.
        assertEquals(0, rc);
        return (RepositoryFolder) session.getDocument("/classes");
    }

    @Test
    public void javaActivityRunsClassFromRepositoryDocuments() throws Exception {
        RepositoryFolder base = compile("dyn.Greeter",
            "package dyn;\n"
            + "public class Greeter extends com.ixnovia.actionpool.HelloWorldActivity {\n"
            + "  public Greeter() { super(null); }\n"
            + "  public String getName() { return \"Greeter\"; }\n"
            + "  public java.io.InputStream execute(com.ixnovia.active.Active t, java.io.InputStream in)\n"
            + "      throws com.ixnovia.marshalling.MarshallingException {\n"
            + "    return com.ixnovia.marshalling.MarshallingUtils.createMarshallStream(\n"
            + "      com.ixnovia.marshalling.MarshallingUtils.newStringObject(\n"
            + "        \"greeted \" + ((com.ixnovia.repository.RepositoryDocument) t).getPath()));\n"
            + "  }\n"
            + "}\n");
        // The class must not load through the ordinary class path; otherwise a passing test would
        // not show that it came from the repository documents.
        try {
            Class.forName("dyn.Greeter");
            fail("dyn.Greeter is on the class path");
        } catch (ClassNotFoundException expected) {
        }
        DynamicJavaActivity act = new DynamicJavaActivity("dyn.Greeter", base, base.createDocumentLink());
        assertEquals("dyn.Greeter", act.getId());
        assertEquals("Greeter", act.getName());
        // The compiled execute returns "greeted" followed by the target's path.
        assertEquals("greeted /docs/a.txt", run(act).toString());
    }

    @Test
    public void javaActivityNeedsAnExecutableActivityClassInTheFolder() throws Exception {
        RepositoryFolder base = compile("dyn.Plain", "package dyn;\npublic class Plain {}\n");
        // One name has no class file, and the other names a class that is not an activity.
        String[] bad = { "dyn.Missing", "dyn.Plain" };
        for (int i = 0; i < bad.length; i++) {
            try {
                // Either the constructor or getName must throw IllegalStateException for each
                // name; reaching fail means the class was accepted.
                new DynamicJavaActivity(bad[i], base, base.createDocumentLink()).getName();
                fail(bad[i] + " loaded as an activity");
            } catch (IllegalStateException expected) {
            }
        }
    }
}
