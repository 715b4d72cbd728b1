/*
 * Builds small jars in a temporary local repository and runs ClasspathAnalyzer over them with two
 * visitors. DupVis records, for each resource path, the modules that hold it, and keeps its tables
 * in files under user.dir, so a new DupVis sees them. CheckSumVis prints a "Bad CHK" line for a
 * module whose content differs from an earlier module of the same name. setUp points user.dir at a
 * temporary folder. tearDown restores user.dir and closes the repository session, which each test
 * opens only after writing its jars.
 */
package com.ixnovia.util.dupanal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.util.LocalRepositoryUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Duplicate resources and differing same-named modules, found through ClasspathAnalyzer. */
public class DupVisTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * user.dir before the test, put back in tearDown.
     */
    private String userDir;
    private File repo;
    /**
     * Set by each test; it stays null if a test fails before creating it, which tearDown checks.
     */
    private RepositoryHandler session;

    @Before
    public void setUp() throws Exception {
        userDir = System.getProperty("user.dir");
        // PTableCache keeps its tables under user.dir
        System.setProperty("user.dir", tmp.newFolder("work").getAbsolutePath());
        repo = tmp.newFolder("repo");
    }

    @After
    public void tearDown() {
        if (session != null) {
            RepositoryController.remove(session);
            session.close();
        }
        System.setProperty("user.dir", userDir);
    }

    @Test
    public void sharedResourceIsReportedWithBothModules() throws Exception {
        jar("lib/a.jar", new String[] {"com/x/Shared.properties", "com/x/A.class"});
        jar("lib/b.jar", new String[] {"com/x/Shared.properties", "com/y/B.class"});
        jar("old/a.jar", new String[] {"com/x/Shared.properties", "com/z/Old.class"});
        session = LocalRepositoryUtils.createHandler(repo);

        DupVis vis = new DupVis();
        ClasspathAnalyzer anal = new ClasspathAnalyzer();
        anal.analyzeModule("/lib/a.jar", vis);
        anal.analyzeModule("/lib/b.jar", vis);
        // a module name already analyzed is skipped under another path
        anal.analyzeModule("/old/a.jar", vis);

        // Shared.properties lies in both lib jars, listed in the order they were analyzed;
        // old/a.jar is absent because a.jar was already seen.
        assertEquals(Arrays.asList("/lib/a.jar", "/lib/b.jar"), paths(vis, "/com/x/Shared.properties"));
        assertEquals(Arrays.asList("/lib/a.jar"), paths(vis, "/com/x/A.class"));
        assertEquals(Arrays.asList("/lib/b.jar"), paths(vis, "/com/y/B.class"));
        // Old.class exists only in the skipped module, so there is no DupInfo for it.
        assertNull(paths(vis, "/com/z/Old.class"));
        // the tables are kept on disk: a new visitor in the same folder sees them
        DupVis again = new DupVis();
        assertEquals(Arrays.asList("/lib/a.jar", "/lib/b.jar"), paths(again, "/com/x/Shared.properties"));
        assertTrue(again.getJarNames().containsKey("a.jar"));
        assertTrue(new File(System.getProperty("user.dir"), "result.ptable").isFile());
    }

    @Test
    public void sameNamedModulesWithOtherContentAreReported() throws Exception {
        // one and two get identical entries, content and timestamps, so their bytes match; three
        // adds an entry, so its content differs.
        jar("one/x.jar", new String[] {"p/A.txt"});
        jar("two/x.jar", new String[] {"p/A.txt"});
        jar("three/x.jar", new String[] {"p/A.txt", "p/B.txt"});
        // A directory named x.jar becomes a fourth same-named module.
        new File(repo, "classes/x.jar").mkdirs();
        session = LocalRepositoryUtils.createHandler(repo);

        CheckSumVis vis = new CheckSumVis();
        ClasspathAnalyzer anal = new ClasspathAnalyzer();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // CheckSumVis reports to System.out, which is captured here and restored in finally even
        // if analysis throws.
        System.setOut(new PrintStream(buf, true));
        try {
            anal.analyzeModule("/one/x.jar", vis);
            anal.analyzeModule("/two/x.jar", vis);
            anal.analyzeModule("/three/x.jar", vis);
            // a folder module is not checked
            anal.analyzeModule("/classes/x.jar", vis);
        } finally {
            System.setOut(out);
        }
        String text = buf.toString();
        // Only three, the differing jar, is reported as bad, and /one/x.jar appears after a comma;
        // two matches one and is not reported.
        assertTrue(text, text.indexOf("Bad CHK:/three/x.jar=") >= 0);
        assertTrue(text, text.indexOf("Bad CHK:/two/x.jar") < 0);
        assertTrue(text, text.indexOf(",/one/x.jar=") >= 0);
        assertTrue(text, text.indexOf("/classes/x.jar") < 0);

        try {
            // A path with no file behind it raises an IOException whose message names the path.
            anal.analyzeModule("/missing.jar", vis);
            fail("a missing module was analyzed");
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().indexOf("/missing.jar") >= 0);
        }
    }

    private static Object paths(DupVis vis, String resource) {
        // Returns null when the visitor has no entry for the resource, otherwise the module paths
        // in the order DupInfo keeps them.
        DupInfo info = (DupInfo) vis.getResult().get(resource);
        return info == null ? null : info.getModulePaths();
    }

    private void jar(String path, String[] entries) throws Exception {
        File f = new File(repo, path);
        f.getParentFile().mkdirs();
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(f));
        try {
            for (int i = 0; i < entries.length; i++) {
                JarEntry e = new JarEntry(entries[i]);
                // A fixed entry time keeps jars with the same entries byte for byte alike,
                // whenever they are written.
                e.setTime(1000000000000L);
                jos.putNextEntry(e);
                // Each entry's content is made from its name, so equal names give equal content
                // across jars.
                jos.write(("content of " + entries[i]).getBytes("UTF-8"));
                jos.closeEntry();
            }
        } finally {
            jos.close();
        }
    }
}
