package com.ixnovia.util.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Base for command-line database utilities that run one SQL script: the properties come from
 * "manager.properties" in the current user dir, and perform runs the statements of
 * getSQLString(), separated by ';', on a connection.
 */
public abstract class AbstractStateLessUtility {

    private static final String DEFAULT_PROPERTIES_FILE = "manager.properties";

    /**
     * Only held for subclasses; perform runs on the connection passed to it, not on this one.
     */
    private Properties props;

    private Connection connection;

    public Properties getProps() {
        return props;
    }

    public void setProps(Properties props) {
        this.props = props;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Loads user.dir/manager.properties and passes it to setProps.
     * @throws IllegalStateException when the file cannot be read
     */
    public void loadDefaultProperties() {
        // user.dir is the directory the JVM was started in, unless it is overridden.
        File file = new File(System.getProperty("user.dir"), DEFAULT_PROPERTIES_FILE);
        Properties p = new Properties();
        try {
            InputStream is = new FileInputStream(file);
            try {
                p.load(is);
            } finally {
                // The stream is closed even when loading fails, and the failure is reported with
                // the file's path.
                is.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        setProps(p);
    }

    /**
     * The SQL script to run; statements are separated by ';'.
     */
    public abstract String getSQLString();

    /**
     * Executes each non-blank statement of getSQLString() in order; the first failing statement
     * stops the run.
     */
    public void perform(Connection con) throws SQLException {
        // Every ';' ends a statement, so a script must not contain one inside a literal. A
        // trailing ';' leaves an empty last piece, which the blank check skips.
        String[] statements = getSQLString().split(";");
        // One statement object serves the whole script and is closed in finally. Nothing here
        // commits, so the connection's auto-commit setting applies.
        Statement st = con.createStatement();
        try {
            for (int i = 0; i < statements.length; i++) {
                // The trim removes the line breaks around each statement.
                String sql = statements[i].trim();
                if (sql.length() > 0)
                    st.execute(sql);
            }
        } finally {
            st.close();
        }
    }
}
