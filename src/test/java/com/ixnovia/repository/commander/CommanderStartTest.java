package com.ixnovia.repository.commander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CommanderLauncher started in a working directory of its own (a separate JVM, as a user
 * starts it): both panes list the working directory without commander.properties, and the
 * repository that commander.properties configures with it.
 */
public class CommanderStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsOnTheWorkingDirectoryOrTheConfiguredRepository() throws Exception {
        // no commander.properties: a local repository on the working directory
        File wd = tmp.newFolder("wd");
        Files.write(new File(wd, "here.txt").toPath(), "x".getBytes());
        List<String> panes = launch(wd);
        // The printed panes are the failure message, so a mismatch shows what the child saw.
        assertEquals(panes.toString(), 2, panes.size());
        for (String pane : panes)
            assertTrue(pane, pane.contains("LocalRepositoryHandler") && pane.contains("here.txt"));
        // The launcher writes commander.log into its working directory.
        assertTrue(new File(wd, "commander.log").exists());

        // a local repository with security on, logged in with the configured user and role
        File data = tmp.newFolder("data");
        Files.write(new File(data, "data.txt").toPath(), "x".getBytes());
        Properties local = new Properties();
        local.setProperty("com.ixnovia.repository.classname", "com.ixnovia.repository.impl.local.LocalRepositoryHandler");
        local.setProperty("com.ixnovia.repository.local.root", data.getAbsolutePath());
        local.setProperty("com.ixnovia.repository.local.force_security", "true");
        local.setProperty("com.ixnovia.repository.nick", "documents");
        local.setProperty("com.ixnovia.repository.user", "admin");
        local.setProperty("com.ixnovia.repository.password", "secret");
        local.setProperty("com.ixnovia.repository.role", "admin");
        panes = launch(configured(local));
        assertEquals(panes.toString(), 2, panes.size());
        for (String pane : panes)
            assertEquals("documents LocalRepositoryHandler admin/admin [.security, data.txt]", pane);

        // an empty memory repository, its content kept by the DefaultIOFactory listener
        Properties memory = new Properties();
        memory.setProperty("com.ixnovia.repository.classname", "com.ixnovia.repository.impl.memory.MemoryRepositoryHandler");
        memory.setProperty("com.ixnovia.repository.nick", "memory");
        memory.setProperty("com.ixnovia.repository.listeners[buffers]", "com.ixnovia.repository.impl.memory.DefaultIOFactory");
        // The listener is registered under the key buffers with index 1.
        memory.setProperty("com.ixnovia.repository.listeners[buffers].index", "1");
        panes = launch(configured(memory));
        assertEquals(panes.toString(), 2, panes.size());
        for (String pane : panes)
            assertTrue(pane, pane.startsWith("memory MemoryRepositoryHandler ") && pane.endsWith(" []"));
    }

    /** A new working directory holding props as commander.properties. */
    private File configured(Properties props) throws Exception {
        File wd = tmp.newFolder();
        try (OutputStream os = new FileOutputStream(new File(wd, "commander.properties"))) {
            props.store(os, null);
        }
        return wd;
    }

    /** Runs CommanderLauncher in wd in a new JVM; returns the panes that Probe prints. */
    private static List<String> launch(File wd) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=false"));
        // The XML parser factories set in this JVM are passed on, so the child uses the same
        // implementations.
        for (String p : new String[] {"javax.xml.parsers.SAXParserFactory", "javax.xml.parsers.DocumentBuilderFactory"})
            if (System.getProperty(p) != null)
                cmd.add("-D" + p + "=" + System.getProperty(p));
        // surefire may run the tests from a manifest-only jar: its property names the real class path
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The class path is the one this JVM runs with, so the child finds the Commander and
        // Probe.
        cmd.addAll(Arrays.asList("-cp", cp, Probe.class.getName()));
        Process p = new ProcessBuilder(cmd).directory(wd).redirectErrorStream(true).start();
        // Closing stdin means the child never waits for input.
        p.getOutputStream().close();
        // The 25 s limit exceeds Probe's 15 s frame wait. Output is read only after the child has
        // ended.
        assertTrue("the Commander did not start in time", p.waitFor(25, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        List<String> panes = new ArrayList<String>();
        for (String line : out.split("\\R"))
            if (line.startsWith("PANE "))
                panes.add(line.substring(5));
        // The exit code is checked after parsing, with the whole output as the message.
        assertEquals(out, 0, p.exitValue());
        return panes;
    }

    /**
     * Starts CommanderLauncher (of the default package) as the program does, waits for its frame,
     * prints each pane as "PANE alias handler-class user/role [names]" and ends the JVM.
     */
    public static class Probe {
        public static void main(String[] args) throws Exception {
            // CommanderLauncher is in the default package, which a named package cannot import, so
            // it is reached by reflection.
            Class.forName("CommanderLauncher").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            long end = System.currentTimeMillis() + 15000;
            Frame frame = null;
            while (frame == null && System.currentTimeMillis() < end) {
                // The last showing frame whose title matches wins.
                for (Frame f : Frame.getFrames())
                    if (f.isShowing() && f.getTitle().startsWith("Repository Commander"))
                        frame = f;
                Thread.sleep(50);
            }
            final Frame commander = frame;
            // Swing state is read on the event thread, and the printing is done before the exit
            // below.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    for (java.awt.Component c : CommanderTestSupport.components(commander, CommanderList.class)) {
                        CommanderList l = (CommanderList) c;
                        CommanderPanel panel = (CommanderPanel) SwingUtilities.getAncestorOfClass(CommanderPanel.class, l);
                        List<String> names = CommanderTestSupport.names(l);
                        java.util.Collections.sort(names);
                        System.out.println("PANE " + l.getSessionGroup().getCurrentSession().getAlias() + " "
                                + l.getSessionGroup().getCurrentSession().getClass().getSimpleName() + " "
                                + panel.userLED.getText() + "/" + panel.roleLED.getText() + " " + names);
                    }
                }
            });
            // The frame would keep the JVM running. Exit code 0 is what launch checks.
            System.exit(0);
        }
    }
}
