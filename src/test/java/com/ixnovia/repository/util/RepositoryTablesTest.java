/*
 * Runs the CreateRepositoryTables and DropRepositoryTables mains in a child JVM. The child's
 * working directory holds a manager.properties naming the test database and three table names. The
 * results are checked through JDBC metadata on the test's own connection. Leftover tables are
 * dropped first. After create, the test checks the table names, the sorted columns of two tables
 * and the initial id-counter rows. After drop, it checks that no table matching the prefix
 * remains.
 */
package com.ixnovia.repository.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The table tool's mains, started as a user starts them in a folder holding manager.properties,
 * on the PostgreSQL database of the tests.
 */
public class RepositoryTablesTest {

    /**
     * The database must be up with the repository user and password for this test to pass. The
     * same URL goes into manager.properties and into the test's connection.
     */
    private static final String URL = "jdbc:postgresql://localhost:5432/repository";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createAndDropTables() throws Exception {
        File dir = tmp.newFolder("tool");
        // Written in ISO-8859-1, the encoding Properties.load(InputStream) reads.
        Files.write(new File(dir, "manager.properties").toPath(), ("com.ixnovia.repository.driver=org.postgresql.Driver\n"
            + "com.ixnovia.repository.url=" + URL + "\n"
            + "com.ixnovia.repository.dbUser=repository\n"
            + "com.ixnovia.repository.dbPassword=repository\n"
            + "table.name=p2_repository\n"
            + "idtable.name=p2_repository_ids\n"
            + "contenttable.name=p2_repository_content\n").getBytes(StandardCharsets.ISO_8859_1));
        try (Connection c = DriverManager.getConnection(URL, "repository", "repository"); Statement st = c.createStatement()) {
            // Dropping any earlier tables first keeps the create step from meeting tables left by
            // a previous run.
            st.execute("DROP TABLE IF EXISTS p2_repository, p2_repository_ids, p2_repository_content");

            assertTrue(run(dir, CreateRepositoryTables.class, "create").contains("Repository tables has been created"));
            // tables sorts the names, so the expected string does not depend on metadata order.
            assertEquals("[p2_repository, p2_repository_content, p2_repository_ids]", tables(c));
            assertEquals("[content, id]", columns(c, "p2_repository_content"));
            assertEquals("[content_size, folder, id, modified, name, parent_id, ref_id]", columns(c, "p2_repository"));
            // the id counters of both tables the adapter draws ids for
            ResultSet rs = st.executeQuery("SELECT TABLE_NAME, last_id FROM p2_repository_ids ORDER BY 1");
            // Each counter row reads as name=last_id; both counters start at 0 right after
            // creation.
            List rows = new ArrayList();
            while (rs.next())
                rows.add(rs.getString(1) + "=" + rs.getInt(2));
            assertEquals("[p2_repository=0, p2_repository_content=0]", rows.toString());

            assertTrue(run(dir, DropRepositoryTables.class, "drop").contains("Repository tables has been droped"));
            assertEquals("[]", tables(c));
        }
    }

    /** Runs the class's main in its own JVM with dir as working directory; returns its output. */
    private static String run(File dir, Class main, String arg) throws Exception {
        // java.home and java.class.path start the same Java with the test's classpath. The child
        // runs in dir so the main finds manager.properties there, and its error output is merged
        // into the returned text.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), main.getName(), arg).directory(dir).redirectErrorStream(true).start();
        // Reads all output before waitFor, so the child never stalls on a full output pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        // A non-zero exit fails the test with the child's output as the message.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private static String tables(Connection c) throws Exception {
        List names = new ArrayList();
        // The prefix pattern matches all three tables. PostgreSQL keeps unquoted names in lower
        // case, so the pattern is lower case too.
        ResultSet rs = c.getMetaData().getTables(null, null, "p2_repository%", new String[] {"TABLE"});
        while (rs.next())
            names.add(rs.getString("TABLE_NAME"));
        Collections.sort(names);
        return names.toString();
    }

    private static String columns(Connection c, String table) throws Exception {
        List names = new ArrayList();
        // A null column pattern returns every column of the table.
        ResultSet rs = c.getMetaData().getColumns(null, null, table, null);
        while (rs.next())
            names.add(rs.getString("COLUMN_NAME"));
        Collections.sort(names);
        return names.toString();
    }
}
