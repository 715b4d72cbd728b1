/*
 * Tests that activity classes named in .security/JavaClassActivities.xml under a temporary
 * repository root can be added to a document, run on it and found again by a later session over
 * the same root. The registry file is either written by writeRegistry before a session opens or
 * produced by running the registry activity itself. Each activity result is compared as text
 * through run, and only the classes the file lists can be resolved.
 */
package com.ixnovia.actionpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.active.Registry;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.JavaClassActivityRegistry;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HelloWorldActivity listed in /.security/JavaClassActivities.xml is resolved by the
 * JavaClassActivityRegistry, added to a document and run on it.
 */
public class HelloWorldActivityTest {

    /**
     * JUnit gives each test a fresh empty root, so registry files and documents from one test are
     * never seen by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String HELLO = HelloWorldActivity.class.getName();

    /**
     * Builds an activities list with one formal entry per class, using the class name as both id
     * and name, and stores it as UTF-8 where the sessions opened afterwards look for it.
     */
    private void writeRegistry(String... classes) throws Exception {
        StringBuilder sb = new StringBuilder("<activities>\n");
        for (int i = 0; i < classes.length; i++)
            sb.append("<formal><id>").append(classes[i]).append("</id><name>").append(classes[i])
                .append("</name><description>d</description></formal>\n");
        File sec = new File(tmp.getRoot(), ".security");
        // A fresh temporary root has no .security directory, and Files.write does not create
        // missing parent directories.
        sec.mkdirs();
        Files.write(new File(sec, "JavaClassActivities.xml").toPath(), sb.append("</activities>").toString().getBytes("UTF-8"));
    }

    /**
     * Marshals the input, executes the activity on the document and unmarshalls the result, so
     * boolean and string results are both compared through toString.
     */
    private static String run(ExecutableActivity act, RepositoryDocument doc, Object input) throws Exception {
        return UnmarshallFactory.newInstance().unmarshall(
            act.execute(doc, MarshallingUtils.createMarshallStream(input))).toString();
    }

    @Test
    public void helloWorldRunsOnDocument() throws Exception {
        writeRegistry(HELLO);
        RepositoryHandler session = LocalRepositoryHandler.newHandler(tmp.getRoot());
        RepositoryDocument doc = session.createDocument("/a.txt");
        doc.getAdministrator().addActivity(HELLO);

        ExecutableActivity act = (ExecutableActivity) doc.getActivity(HELLO);
        // the Commander runs it with the template as edited: "Nice day?" true by default
        Object template = UnmarshallFactory.newInstance().unmarshall(act.getInputTemplate(doc));
        // Running with the unedited template gives the same text as true, while false gives the
        // other greeting.
        assertEquals("What's a nice day.", run(act, doc, template));
        assertEquals("What's an ugly day.", run(act, doc, MarshallingUtils.getFalse()));
        session.close();

        // the document keeps the activity for later sessions
        RepositoryHandler other = LocalRepositoryHandler.newHandler(tmp.getRoot());
        // Here the document is fetched rather than created, so resolving HELLO proves that
        // addActivity was stored with the document.
        RepositoryDocument again = other.getDocument("/a.txt");
        assertEquals("What's a nice day.", run((ExecutableActivity) again.getActivity(HELLO), again, MarshallingUtils.getTrue()));
        other.close();
    }

    @Test
    public void registryActivityWritesTheListThatLaterSessionsRead() throws Exception {
        // No registry file is written in this test; the list must come from running the registry
        // activity.
        RepositoryHandler session = LocalRepositoryHandler.newHandler(tmp.getRoot());
        Registry[] regs = session.getSecurityAdministrator().getActivityRegistries();
        Registry reg = null;
        for (int i = 0; i < regs.length; i++)
            if (JavaClassActivityRegistry.ID.equals(regs[i].getId()))
                reg = regs[i];
        DataObject params = (DataObject) UnmarshallFactory.newInstance().unmarshall(reg.getInputTemplate(null));
        String loc = JavaClassActivityRegistry.JAVA_CLASS_PARAMETER_METADATA.getName();
        // Puts HELLO into the first parameter, carrying over the metadata of the parameter found
        // under the Java class parameter name.
        params.setObject(0, AnnotatedObjectFactory.adopt(MarshallingUtils.newStringObject(HELLO), params.findObject(loc)));
        assertEquals("true", run(reg, null, params));
        session.close();

        // Reads the file after the session is closed, to check that the listed id actually reached
        // disk.
        String xml = new String(Files.readAllBytes(new File(tmp.getRoot(), ".security/JavaClassActivities.xml").toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<id>" + HELLO + "</id>"));
        RepositoryHandler other = LocalRepositoryHandler.newHandler(tmp.getRoot());
        RepositoryDocument doc = other.createDocument("/b.txt");
        doc.getAdministrator().addActivity(HELLO);
        assertEquals("What's a nice day.", run((ExecutableActivity) doc.getActivity(HELLO), doc, MarshallingUtils.getTrue()));
        other.close();
    }

    @Test
    public void onlyListedActivityClassesWithAnActiveConstructorAreResolved() throws Exception {
        // String is no activity; ActivityImpl is one but has no (Active) constructor
        writeRegistry("java.lang.String", "com.ixnovia.active.impl.ActivityImpl");
        RepositoryHandler session = LocalRepositoryHandler.newHandler(tmp.getRoot());
        RepositoryDocument doc = session.createDocument("/a.txt");
        // HELLO is missing from this registry file, so it must not be resolved.
        try {
            doc.getAdministrator().addActivity(HELLO);
            fail("unlisted class resolved");
        } catch (NoSuchActivityException expected) {
        }
        try {
            doc.getAdministrator().addActivity("java.lang.String");
            fail("non-activity resolved");
        } catch (IllegalStateException expected) {
        }
        // A listed class that cannot be constructed must fail with NoSuchMethodException as the
        // cause.
        try {
            doc.getAdministrator().addActivity("com.ixnovia.active.impl.ActivityImpl");
            fail("class without (Active) constructor resolved");
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof NoSuchMethodException);
        }
        session.close();
    }
}
