/*
 * Starts an embedded Jetty server on a free loopback port with RepositoryServlet mapped under
 * /data, and fetches documents over HTTP. System properties point the servlet at a local
 * repository in a temporary folder. One test writes a small file into the folder and checks the
 * served bytes and content type. The other asks for a missing name with encoded angle brackets and
 * checks that the error page shows it HTML-escaped.
 */
package com.ixnovia.repository.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnovia.repository.util.RepositoryUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RepositoryServlet in a servlet container (Jetty) on loopback serves the documents of the
 * repository that com.ixnovia.repository.url names, as its host would configure it.
 */
public class RepositoryServletTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File root;

    private static Server server;

    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        root = tmp.newFolder("repo");
        // Set before the server starts, so the value is present whenever the servlet reads it. The
        // mp option mounts the temporary folder, and the trailing path is the repository root.
        System.setProperty("com.ixnovia.repository.url", "local[mp=" + root.getPath() + "]:/");
        // Port 0 makes Jetty bind any free port; the real port is read back from the first
        // connector once the server has started.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addServlet(RepositoryServlet.class, "/data/*");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/data";
        // Set only after start, since the port in base is known only then.
        System.setProperty(RepositoryServlet.SERVLET_URL_PROPERTY, base);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Fails the test on any status other than 200, so the missing-document case also expects its
     * error page with status 200.
     */
    private static HttpURLConnection get(String path) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        assertEquals(200, con.getResponseCode());
        return con;
    }

    @Test
    public void documentIsServedWithItsContentType() throws Exception {
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0};
        new File(root, "img").mkdir();
        Files.write(new File(root, "img/dot.gif").toPath(), gif);
        HttpURLConnection con = get("/img/dot.gif");
        assertEquals("image/gif", con.getContentType());
        assertArrayEquals(gif, RepositoryUtils.readBytes(con.getInputStream()));
    }

    @Test
    public void missingDocumentGivesTheErrorPage() throws Exception {
        // %3C and %3E decode to < and >, so the requested name is /no<b>.txt; the page must show
        // it as &lt;b&gt;.
        String page = new String(RepositoryUtils.readBytes(get("/no%3Cb%3E.txt").getInputStream()), "UTF-8");
        assertTrue(page, page.contains("Cannot find document /no&lt;b&gt;.txt in the repository"));
    }
}
