/*
 * Runs the shared repository operations of RepositoryOperationsTestBase, together with db-only
 * checks, against a PostgreSQL database reached over JDBC. open drops the three repository tables
 * and opens a session with the reset key, so the handler creates them again. reopen loads
 * COMMANDER_PROPERTIES, lays the changes over them and opens a session named "db" through
 * PropertiesLinkHandler. The tests work on the inherited session using helpers such as write,
 * annotate and names, and they check stored rows directly over a separate plain connection from
 * connect. A database server with the URL, user and password given here must be running.
 */
package com.ixnovia.repository.impl.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.ByteArrayObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.impl.RepositoryOperationsTestBase;
import com.ixnovia.repository.impl.encrypt.EncryptionException;
import com.ixnovia.repository.impl.encrypt.EncryptionFilterFactory;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.SecurityUtils;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

/**
 * A repository in PostgreSQL opened from the commander.properties keys of a db repository,
 * whose reset key made its tables.
 */
public class DbRepositoryTest extends RepositoryOperationsTestBase {

    /** The test database; its commits do not wait for the disk (the code commits every step). */
    static final String URL = "jdbc:postgresql://localhost:5432/repository?options=-c%20synchronous_commit=off";

    /** The README's commander.properties of a db repository (with the test's URL). */
    static final String COMMANDER_PROPERTIES =
        "com.ixnovia.repository.classname=com.ixnovia.repository.impl.db.DbRepositoryHandler\n"
        + "com.ixnovia.repository.db.driver=org.postgresql.Driver\n"
        + "com.ixnovia.repository.db.url=" + URL + "\n"
        + "com.ixnovia.repository.db.user=repository\n"
        + "com.ixnovia.repository.db.password=repository\n"
        + "com.ixnovia.repository.db.adapter=com.ixnovia.repository.impl.db.adapters.Sql92Adapter\n"
        + "com.ixnovia.repository.user=admin\n"
        + "com.ixnovia.repository.password=secret\n";

    /** A database without the tables, opened with the reset key; the tests reopen it without. */
    protected RepositoryHandler open() throws Exception {
        // Dropping all three tables lets each test start from an empty repository whatever the
        // last run left behind, and IF EXISTS keeps a first run on an empty database from failing.
        try (Connection c = connect(); Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS repository, repository_ids, repository_content");
        }
        Properties reset = new Properties();
        // The key is taken from the factory's constant, so its name is the one the handler reads.
        reset.setProperty(DbRepositoryHandlerPropertiesFactory.RESET_DB, "true");
        return reopen(reset);
    }

    /** A new session on the same tables; changes override the README's keys. */
    private static RepositoryHandler reopen(Properties changes) throws Exception {
        Properties props = new Properties();
        props.load(new StringReader(COMMANDER_PROPERTIES));
        // putAll runs after load, so a change replaces a loaded key; for example, a "wrong" JDBC
        // password replaces the db.password line.
        props.putAll(changes);
        return new PropertiesLinkHandler(props).createSession("db", null);
    }

    private static Connection connect() throws Exception {
        // Uses the same URL and credentials as the properties, so the checks see the handler's own
        // tables.
        return DriverManager.getConnection(URL, "repository", "repository");
    }

    /** The base's round trip without appending (the db back-end refuses append), read back by a new session. */
    @Test
    public void documentsAndFolders() throws Exception {
        RepositoryFolder dir = session.getRootFolder().createFolder("a/b");
        // write returns the new document, and annotate attaches a note to it under namespace "ns".
        annotate(write(dir, "x.txt", "hello"), "ns", "note");
        RepositoryDocument x = session.getDocument("/a/b/x.txt");
        // The rename updates the same object in place, which then reports the new path.
        x.setName("y.txt");
        assertEquals("/a/b/y.txt", x.getPath());
        // a sibling's name is refused and the document keeps its own
        RepositoryDocument z = write(dir, "z.txt", "z");
        try {
            // A name already held by a sibling in the same folder raises IOException, and the
            // document keeps its old name.
            z.setName("y.txt");
            fail("took a sibling's name");
        } catch (java.io.IOException expected) {
        }
        assertEquals("z.txt", z.getName());
        RepositoryDocument secret = write(dir, "s.txt", "secret text");
        // In the session that set the password, the plain text still reads back.
        encrypt(secret, "pw");
        assertEquals("secret text", RepositoryUtils.readString(secret));
        // The session is closed first, so the checks below run in a fresh session and see only
        // what was stored.
        session.close();

        RepositoryHandler again = reopen(new Properties());
        try {
            assertEquals("admin", again.getIdentity().getName());
            RepositoryDocument y = again.getDocument("/a/b/y.txt");
            assertEquals("hello", RepositoryUtils.readString(y));
            // The size is counted in bytes: "hello" gives 5.
            assertEquals(5, y.getSize());
            assertEquals("note", RepositoryUtils.readString(y.getAnnotationDocument("ns", false)));
            // The old path no longer resolves and returns null.
            assertNull(again.getDocument("/a/b/x.txt"));
            assertEquals("[a]", names(again.getRootFolder()));

            // the encrypted content is stored as cipher text and reads back with its password only
            try (Connection c = connect(); Statement st = c.createStatement()) {
                // Every content row is read as ISO-8859-1, one char per byte, so the plain word
                // would show up if it had been stored in clear.
                ResultSet rs = st.executeQuery("SELECT content FROM repository_content");
                while (rs.next())
                    assertFalse(new String(rs.getBytes(1), "ISO-8859-1").contains("secret"));
            }
            RepositoryDocument s = again.getDocument("/a/b/s.txt");
            try {
                // readString must throw EncryptionException before fail runs; entering the
                // password on the exception's token lets the next read succeed.
                fail("read without the password: " + RepositoryUtils.readString(s));
            } catch (EncryptionException e) {
                e.getToken().enter("pw");
            }
            assertEquals("secret text", RepositoryUtils.readString(s));
        } finally {
            again.close();
        }
    }

    @Test
    public void wrongDatabasePasswordIsReported() throws Exception {
        Properties wrong = new Properties();
        // Only the JDBC password changes; the repository user and password stay as loaded.
        wrong.setProperty(DbRepositoryHandlerPropertiesFactory.JDBC_PASSWORD_KEY, "wrong");
        try {
            reopen(wrong).close();
            fail("opened with a wrong database password");
        } catch (RuntimeException e) {
            Throwable c = e;
            // Walks the cause chain down to the first SQLException, or to the innermost cause if
            // there is none, and checks its message for the server's password error.
            while (c.getCause() != null && !(c instanceof java.sql.SQLException))
                c = c.getCause();
            assertTrue(c.toString(), c.getMessage().contains("password authentication failed"));
        }
    }

    /** The Delete Tree activity every db folder offers, as the Commander's Activities menu runs it. */
    @Test
    public void deleteTreeActivity() throws Exception {
        RepositoryFolder t = session.getRootFolder().createFolder("t");
        write(t.createFolder("u/v"), "deep.txt", "D");
        annotate(write(t, "top.txt", "T"), "ns", "note");
        write(session.getRootFolder(), "keep.txt", "K");
        // The activity is found by its id, the DeleteTreeActivity class name, among the activities
        // folder t offers.
        ExecutableActivity act = (ExecutableActivity) RepositoryUtils.getDocumentActivityById(t, DeleteTreeActivity.class.getName());

        // With false as input the tree stays, as the read of deep.txt shows, and the row count
        // taken after it serves as the baseline.
        act.execute(t, MarshallingUtils.createMarshallStream(MarshallingUtils.getFalse()));
        assertEquals("D", RepositoryUtils.readString(session.getDocument("/t/u/v/deep.txt")));
        int contents = contentRows();
        // With true as input, t and everything below it are removed.
        act.execute(t, MarshallingUtils.createMarshallStream(MarshallingUtils.getTrue()));
        assertNull(session.getDocument("/t"));
        // the two documents and the annotation below t leave no content behind
        assertEquals(contents - 3, contentRows());
        // Only the document outside t is left at the root.
        assertEquals("[keep.txt]", names(session.getRootFolder()));
        assertEquals("K", RepositoryUtils.readString(session.getDocument("/keep.txt")));
    }

    /** Users and roles of the old SECURITY_* tables, imported by the activity of the /.security folder. */
    @Test
    public void importOldSecurity() throws Exception {
        // Builds the old tables by hand: roles carry an ADMIN flag, and users keep their password
        // and properties as PostgreSQL large objects created with lo_from_bytea.
        try (Connection c = connect(); Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS SECURITY_USERS");
            st.execute("DROP TABLE IF EXISTS SECURITY_ROLES");
            st.execute("CREATE TABLE SECURITY_ROLES (ID integer PRIMARY KEY, ROLE_NAME varchar(64), ADMIN integer)");
            st.execute("CREATE TABLE SECURITY_USERS (ID integer PRIMARY KEY, USER_NAME varchar(64), PASSWORD oid,"
                + " DEFAULT_ROLE integer, USER_PROPERTIES oid)");
            PreparedStatement roles = c.prepareStatement("INSERT INTO SECURITY_ROLES VALUES (?, ?, ?)");
            // ADMIN 0 and 1 become isAdministrator false and true, as checked below.
            addRow(roles, 1, "editor", 0);
            addRow(roles, 2, "chief", 1);
            PreparedStatement users = c.prepareStatement(
                "INSERT INTO SECURITY_USERS VALUES (?, ?, lo_from_bytea(0, ?), ?, lo_from_bytea(0, ?))");
            // The user's DEFAULT_ROLE 1 points at the role row with ID 1, so the import should
            // give "editor" as the default role, and the password is stored as the hash bytes.
            addRow(users, 1, "ann", SecurityUtils.hash("pw"), 1, "mail=ann@example.org".getBytes("ISO-8859-1"));
        }
        RepositoryDocument sec = session.getDocument("/.security");
        ExecutableActivity act = (ExecutableActivity) RepositoryUtils.getDocumentActivityById(sec, "com.ixnovia.security.ImportOldSecurity");
        // The activity takes null as input and answers with the bytes of "OK".
        assertEquals("OK", new String(RepositoryUtils.readBytes(act.execute(sec, null))));

        assertTrue(session.getSecurityAdministrator().getAllRoles().containsAll(java.util.Arrays.asList("editor", "chief")));
        assertTrue(session.getRoleFactory().getRole("chief").isAdministrator());
        assertFalse(session.getRoleFactory().getRole("editor").isAdministrator());
        RepositoryDocument ann = session.getDocument("/.security/users/ann");
        // Each imported user becomes a document under /.security/users, with annotations for
        // default role, password hash and properties.
        assertEquals("editor", ((StringObject) ann.getAnnotation("com.ixnovia.security.DefaultRole")).getString());
        assertArrayEquals(SecurityUtils.hash("pw"), ((ByteArrayObject) ann.getAnnotation("com.ixnovia.security.Password")).getBytes());
        assertEquals("ann@example.org",
            MarshallingUtils.transformToProperties((DataObject) ann.getAnnotation("com.ixnovia.security.Properties")).getProperty("mail"));
        // A link named after the default role is created under the user's document.
        assertTrue(session.getDocument("/.security/users/ann/editor.link") != null);

        try (Connection c = connect(); Statement st = c.createStatement()) {
            // lo_unlink frees the large objects, which dropping the table does not do, so it must
            // run while the oid columns still exist.
            st.executeQuery("SELECT lo_unlink(PASSWORD), lo_unlink(USER_PROPERTIES) FROM SECURITY_USERS").close();
            st.execute("DROP TABLE SECURITY_USERS");
            st.execute("DROP TABLE SECURITY_ROLES");
        }
    }

    /**
     * Counts the rows of repository_content over a connection of its own.
     */
    private static int contentRows() throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT count(*) FROM repository_content");
            rs.next();
            return rs.getInt(1);
        }
    }

    private static void addRow(PreparedStatement ps, Object... values) throws Exception {
        // JDBC parameters start at 1, hence i + 1, and setObject lets the driver choose the SQL
        // type from each value.
        for (int i = 0; i < values.length; i++)
            ps.setObject(i + 1, values[i]);
        ps.executeUpdate();
    }

    /** Runs the encryption filter's configuration activity, as the Commander's Filters menu does. */
    private static void encrypt(RepositoryDocument doc, String password) throws Exception {
        // The first activity of the encryption filter factory configures the filter, and the data
        // object's fields are named by their annotations: Encrypt, Password and Use hash.
        ExecutableActivity act = doc.getFilterManager().getFactory(EncryptionFilterFactory.ALIAS).getActivities()[0];
        act.execute(doc, MarshallingUtils.createMarshallStream(MarshallingUtils.newDataObject(new Object[] {
            AnnotatedObjectFactory.annotate(MarshallingUtils.getBooleanObject(true), "Encrypt"),
            AnnotatedObjectFactory.annotate(MarshallingUtils.newStringObject(password), "Password"),
            AnnotatedObjectFactory.annotate(MarshallingUtils.getBooleanObject(true), "Use hash")})));
    }
}
