/*
 * Stores a tree of documents and folders, and their binary contents, in database tables reached
 * through one pooled JDBC connection. The FAT table holds one row per node with id, parent id,
 * name, folder flag, content reference, size and modified time; a content table holds the bytes;
 * an id table holds one counter per table name. Most SQL comes from FreeMarker templates compiled
 * once in the static block and filled with configured names, while child lookups and inserts use
 * prepared statements. Auto-commit is off, so the write steps commit as they go and roll back on
 * SQLException. A document's content row is created lazily on its first write.
 */
package com.ixnovia.repository.impl.db.adapters;

import com.ixnovia.util.Log;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

/**
 * Repository adapter storing the document tree (FAT) and the document
 * contents in SQL92 database tables.
 */
public final class Sql92Adapter extends DbAdapter {
    /**
     * Each SQL string below is compiled into the Template field that follows it by the static
     * block at the end of the class. getSQLString fills the ${...} placeholders from a map, so
     * table and column names come from the configuration and values are inserted as text between
     * single quotes.
     */
    public static final String SELECT = "SELECT * FROM ${table}";

    /**
     * Set in the static block; stays null if compiling throws an IOException, which the static
     * block only logs.
     */
    public static Template SELECT_TEMPLATE = null;

    public static final String SIMPLE_SELECT = "SELECT * FROM ${table} WHERE ${column}='${value}'";

    public static Template SIMPLE_SELECT_TEMPLATE = null;

    /**
     * Used with a columns entry listing the id column first, so the value to change is always
     * column 2; writeBufferInternal relies on that to read the content column's type. FOR UPDATE
     * locks the selected row until the next commit or rollback on this connection.
     */
    public static final String SIMPLE_SELECT_FOR_UPDATE = "SELECT ${columns} FROM ${table} WHERE ${column}='${value}' FOR UPDATE";

    public static Template SIMPLE_SELECT_FOR_UPDATE_TEMPLATE = null;

    public static final String DOUBLE_SELECT_FOR_UPDATE = "SELECT ${columns} FROM ${table} WHERE ${column1}='${value1}' AND ${column2}='${value2}' FOR UPDATE";

    public static Template DOUBLE_SELECT_FOR_UPDATE_TEMPLATE = null;

    public static final String TRIPLE_SELECT_FOR_UPDATE = "SELECT ${columns} FROM ${table} WHERE ${column1}='${value1}' AND ${column2}='${value2}' AND ${column3}='${value3}' FOR UPDATE";

    public static Template TRIPLE_SELECT_FOR_UPDATE_TEMPLATE = null;

    public static final String DOUBLE_SELECT = "SELECT * FROM ${table} WHERE ${column1}='${value1}' AND ${column2}='${value2}'";

    public static Template DOUBLE_SELECT_TEMPLATE = null;

    public static final String TRIPLE_SELECT = "SELECT * FROM ${table} WHERE ${column1}='${value1}' AND ${column2}='${value2}' AND ${column3}='${value3}'";

    public static Template TRIPLE_SELECT_TEMPLATE = null;

    public static final String QUADRUPLE_SELECT = "SELECT * FROM ${table} WHERE ${column1}='${value1}' AND ${column2}='${value2}' AND ${column3}='${value3}' AND ${column4}='${value4}'";

    public static Template QUADRUPLE_SELECT_TEMPLATE = null;

    /**
     * Rendered only by createRoot; ordinary documents and folders are inserted through
     * prepareInsertDocument with bind parameters instead.
     */
    public static final String INSERT_DOCUMENT = "INSERT INTO ${table} (${idcol},${parentidcol},${namecol},${docrefcol},${dircol}) VALUES ('${id}','${parentid}', '${name}', '${docref}','${dir}')";

    public static Template INSERT_DOCUMENT_TEMPLATE = null;

    public static final String INSERT_CONTENT = "INSERT INTO ${table} (${idcol}) VALUES ('${id}')";

    public static Template INSERT_CONTENT_TEMPLATE = null;

    public static final String DELETE_ROW = "DELETE FROM ${table} WHERE ${column}='${value}'";

    public static Template DELETE_ROW_TEMPLATE = null;

    public static final String DELETE_ROW2 = "DELETE FROM ${table} WHERE ${column1}='${value1}' AND ${column2}='${value2}'";

    public static Template DELETE_ROW2_TEMPLATE = null;

    public static final String DELETE_ALL = "DELETE FROM ${table}";

    public static Template DELETE_ALL_TEMPLATE = null;

    /**
     * The column types are themselves placeholders, filled from the model at render time like the
     * table name.
     */
    public static final String CREATE_ID_TABLE = "CREATE TABLE ${table} (id integer NOT NULL PRIMARY KEY, table_name ${string_type})";

    public static Template CREATE_ID_TABLE_TEMPLATE = null;

    public static final String CREATE_CONTENT_TABLE = "CREATE TABLE ${table} (id integer NOT NULL PRIMARY KEY, content ${binary_type} NULL)";

    public static Template CREATE_CONTENT_TABLE_TEMPLATE = null;

    public static final String CREATE_FAT_TABLE = "CREATE TABLE ${table} (id integer NOT NULL PRIMARY KEY, parent_id integer, ref_id integer, name ${string_type}, folder integer, modified TIMESTAMP, owner_role integer)";

    public static Template CREATE_FAT_TABLE_TEMPLATE = null;

    public static final String DROP_TABLE = "DROP TABLE ${table}";

    public static Template DROP_TABLE_TEMPLATE = null;

    /**
     * Marks both the parent id of the root row and the reference of a document that has no content
     * row yet; writeBuffer, readBuffer and getInputStream treat any negative reference as no
     * content.
     */
    public static final int NO_PARENT_ID = -1;

    /**
     * The single connection every method works on; initConnection turns auto-commit off, so
     * changes stay pending until a method calls commit or rollback.
     */
    private Connection conn = null;

    /**
     * Passed with CONCUR_UPDATABLE wherever a row is edited through its own result set:
     * updateReference, updateModifiedTimestamp, setName and writeBufferInternal.
     */
    private int resultSetType = ResultSet.TYPE_FORWARD_ONLY;

    static int counter;

    public Sql92Adapter(final DbAdapterConfiguration ac) throws SQLException {
        super(ac);
        // The connection is opened at construction, so a failing pool surfaces as an SQLException
        // from the constructor.
        initConnection();
    }

    private void initConnection() throws SQLException {
        // Takes a fresh connection from the pool; checkConnection also calls this when the
        // previous connection was closed, and conn is replaced.
        conn = ac.getConnectionPool().getConnection();
        conn.setAutoCommit(false);
        // For one specific product name the session's text size limit is raised to 2000000000
        // bytes and committed before any content is read; other databases get no set-up statement.
        if (conn.getMetaData().getDatabaseProductName().equalsIgnoreCase("Adaptive Server Anywhere")) {
            String sql = "set textsize 2000000000";
            Statement stm = null;
            try {
                stm = createStatement();
                stm.executeUpdate(sql);
                conn.commit();
            } finally {
                if (stm != null) {
                    closeStatement(stm);
                }
            }
        }
    }

    /**
     * Every statement factory below calls this first, so a connection closed between calls is
     * replaced before the next statement is created.
     */
    private void checkConnection() throws SQLException {
        if (conn.isClosed()) {
            initConnection();
        }
    }

    private PreparedStatement prepareStatement(final String sql) throws SQLException {
        checkConnection();
        return conn.prepareStatement(sql);
    }

    private Statement createStatement() throws SQLException {
        checkConnection();
        return conn.createStatement();
    }

    private Statement createStatement(final int resultSetType, final int resultSetConcurrency) throws SQLException {
        checkConnection();
        return conn.createStatement(resultSetType, resultSetConcurrency);
    }

    private void closeStatement(final Statement stm) throws SQLException {
        stm.close();
    }

    /**
     * Looks a child up by parent id and exact name with bind parameters, so the name is not pasted
     * into the SQL; the caller must close the returned statement.
     */
    private PreparedStatement prepareChildSelect(final int parentId, final String childName) throws SQLException {
        String sql = "SELECT * FROM " + ac.getFatTableConfiguration().getTableName() + " WHERE "
                + ac.getFatTableConfiguration().getParentIdColumn() + "=? AND " + ac.getFatTableConfiguration().getNameColumn() + "=?";
        PreparedStatement stm = prepareStatement(sql);
        stm.setInt(1, parentId);
        stm.setString(2, childName);
        return stm;
    }

    /**
     * The reference is set to NO_PARENT_ID, so a new document has no content row until writeBuffer
     * first stores bytes; dir is 0 for documents and 1 for folders.
     */
    private PreparedStatement prepareInsertDocument(final int id, final int parentId, final String name, final int dir) throws SQLException {
        String sql = "INSERT INTO " + ac.getFatTableConfiguration().getTableName() + " (" + ac.getFatTableConfiguration().getIdColumn() + ","
                + ac.getFatTableConfiguration().getParentIdColumn() + "," + ac.getFatTableConfiguration().getNameColumn() + ","
                + ac.getFatTableConfiguration().getRefColumn() + "," + ac.getFatTableConfiguration().getDirColumn() + ") VALUES (?,?,?,?,?)";
        PreparedStatement stm = prepareStatement(sql);
        stm.setInt(1, id);
        stm.setInt(2, parentId);
        stm.setString(3, name);
        stm.setInt(4, NO_PARENT_ID);
        stm.setInt(5, dir);
        return stm;
    }

    /**
     * Hands out the next number from the id table row for tableName: it increments the stored
     * value, reads it back with a FOR UPDATE select and commits. A stored 41 becomes 42 and 42 is
     * returned. Synchronizing on conn keeps two threads of this adapter from interleaving the
     * update and the read. The row for tableName is expected to exist already.
     */
    public int generateId(final String tableName) throws SQLException, IOException {
        synchronized (conn) {
            PreparedStatement stm = null;
            Map model = new HashMap();
            model.put("table", ac.getIdTableConfiguration().getTableName());
            model.put("column", ac.getIdTableConfiguration().getTableNameColumn());
            model.put("value", tableName);
            model.put("columns", ac.getIdTableConfiguration().getIdColumn() + ',' + ac.getIdTableConfiguration().getTableNameColumn());
            String sql = getSQLString(SIMPLE_SELECT_FOR_UPDATE_TEMPLATE, model);
            String idcol = ac.getIdTableConfiguration().getIdColumn();
            try {
                String updateSql = "update " + ac.getIdTableConfiguration().getTableName() + " set "
                        + ac.getIdTableConfiguration().getIdColumn() + "=" + ac.getIdTableConfiguration().getIdColumn() + "+1 " + " where "
                        + ac.getIdTableConfiguration().getTableNameColumn() + "='" + tableName + "'";
                // The increment runs before the select, so the value read back is the new one.
                stm = prepareStatement(updateSql);
                stm.executeUpdate();
                closeStatement(stm);
                stm = prepareStatement(sql);
                ResultSet rs = stm.executeQuery();
                int id = 0;
                rs.next();
                id = rs.getInt(idcol);
                // Committing makes the new counter value permanent and ends the row lock, so other
                // connections can draw ids again.
                conn.commit();
                return id;
            } catch (SQLException e) {
                // On failure the increment is rolled back, so no number is consumed.
                conn.rollback();
                throw e;
            } finally {
                if (stm != null) {
                    closeStatement(stm);
                }
            }
        }
    }

    /**
     * Renders a template against a model map into a SQL string. A FreeMarker TemplateException,
     * for example one raised by a placeholder the model lacks, is printed and rethrown as
     * IOException, so callers only deal with I/O and SQL errors.
     */
    public static String getSQLString(final Template templ, final Object model) throws IOException {
        try {
            Writer sqlw = new StringWriter();
            templ.process(model, sqlw);
            sqlw.flush();
            return sqlw.toString();
        } catch (TemplateException e) {
            e.printStackTrace();
            throw new IOException("Problems with fml template");
        }
    }

    /**
     * Does nothing; the public FAT methods call it first.
     */
    void checkInit() {
        return;
    }

    /**
     * Drops the named table without committing.
     */
    void dropTable(final String tableName) throws IOException, SQLException {
        Map model = new HashMap();
        model.put("table", tableName);
        String sql = getSQLString(DROP_TABLE_TEMPLATE, model);
        Statement stm = createStatement();
        try {
            stm.executeUpdate(sql);
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    /**
     * Empties the whole content table without committing; format commits this together with
     * deleteFAT.
     */
    void deleteAllContent() throws IOException, SQLException {
        Map model = new HashMap();
        model.put("table", ac.getContentTableConfiguration().getTableName());
        String sql = getSQLString(DELETE_ALL_TEMPLATE, model);
        Statement stm = createStatement();
        try {
            stm.executeUpdate(sql);
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    /**
     * Deletes one content row by id and commits; an id that matches no row deletes nothing.
     * Non-SQL failures are rolled back and rethrown as IOException.
     */
    void deleteContent(final int contentId) throws IOException, SQLException {
        Map model = new HashMap();
        model.put("table", ac.getContentTableConfiguration().getTableName());
        model.put("column", ac.getContentTableConfiguration().getIdColumn());
        model.put("value", new Integer(contentId).toString());
        String sql = getSQLString(DELETE_ROW_TEMPLATE, model);
        Statement stm = null;
        try {
            stm = createStatement();
            stm.executeUpdate(sql);
            conn.commit();
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } catch (Throwable t) {
            conn.rollback();
            throw new IOException(t.getMessage());
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    /**
     * Empties the whole FAT table without committing; see format.
     */
    void deleteFAT() throws IOException, SQLException {
        Map model = new HashMap();
        model.put("table", ac.getFatTableConfiguration().getTableName());
        String sql = getSQLString(DELETE_ALL_TEMPLATE, model);
        Statement stm = createStatement();
        try {
            stm.executeUpdate(sql);
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    // Misc helpers

    boolean tableExist(final String tableName) throws IOException, SQLException {
        // Walks every table in the connection's catalog and compares column 3 of the metadata
        // rows, the table name, by exact case-sensitive match; a database that stores names in
        // upper case reports false for a lower-case argument.
        checkConnection();
        ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), null, null, null);
        while (rs.next()) {
            String name = rs.getString(3);
            if (tableName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void format(int admin_role) throws SQLException, IOException {
        // Wipes the content table first and then the FAT, commits both deletes at once, then
        // inserts a fresh root row and commits again.
        checkInit();
        try {
            deleteAllContent();
            deleteFAT();
            conn.commit();
            createRoot(admin_role);
            conn.commit();
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } catch (Throwable t) {
            conn.rollback();
            throw new IOException(t.getMessage());
        }
    }

    /**
     * Draws an id from the counter kept for the content table's name, inserts a row that sets only
     * that id and commits; writeBuffer then links the FAT row to the returned id. Non-SQL failures
     * surface as IllegalStateException rather than IOException.
     */
    int createContentRecord() throws IOException, SQLException {
        HashMap model = new HashMap();
        model.put("table", ac.getContentTableConfiguration().getTableName());
        model.put("idcol", ac.getContentTableConfiguration().getIdColumn());
        Integer id = new Integer(generateId(ac.getContentTableConfiguration().getTableName()));
        model.put("id", id.toString());
        Statement stm = null;
        try {
            String sql = getSQLString(INSERT_CONTENT_TEMPLATE, model);
            stm = createStatement();
            stm.executeUpdate(sql);
            conn.commit();
            return id.intValue();
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } catch (Throwable t) {
            conn.rollback();
            throw new IllegalStateException(t.getMessage());
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    /**
     * Returns the ref column of the FAT row for id: a content row id, or a negative value
     * (NO_PARENT_ID from prepareInsertDocument) when nothing has been written yet. A folder raises
     * IllegalArgumentException and a missing row IllegalStateException, so a value is only ever
     * returned for an existing document.
     */
    int getReferenceId(final int id) throws SQLException, IOException {
        Map model = new HashMap();
        model.put("table", ac.getFatTableConfiguration().getTableName());
        model.put("column", ac.getFatTableConfiguration().getIdColumn());
        model.put("value", new Integer(id).toString());
        String sql = getSQLString(SIMPLE_SELECT_TEMPLATE, model);
        String dircol = ac.getFatTableConfiguration().getDirColumn();
        String refcol = ac.getFatTableConfiguration().getRefColumn();
        Statement stm = null;
        try {
            stm = createStatement();
            ResultSet rs = stm.executeQuery(sql);
            if (rs.next()) {
                boolean dir = rs.getBoolean(dircol);
                if (dir) {
                    throw new IllegalArgumentException("given id is folder");
                }
                return rs.getInt(refcol);
            }
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
        throw new IllegalStateException("no row for document id=" + id + " found in DB FAT");
    }

    /**
     * Changes the ref column through an updatable result set over a FOR UPDATE select of only the
     * id and ref columns, then commits; a missing FAT row raises IllegalStateException instead.
     */
    void updateReference(final int id, final int refid) throws IOException, SQLException {
        Map model = new HashMap();
        model.put("table", ac.getFatTableConfiguration().getTableName());
        model.put("column", ac.getFatTableConfiguration().getIdColumn());
        model.put("value", new Integer(id).toString());
        model.put("columns", ac.getFatTableConfiguration().getIdColumn() + ',' + ac.getFatTableConfiguration().getRefColumn());
        String sql = getSQLString(SIMPLE_SELECT_FOR_UPDATE_TEMPLATE, model);
        String refcol = ac.getFatTableConfiguration().getRefColumn();
        Statement stm = null;
        try {
            stm = createStatement(resultSetType, ResultSet.CONCUR_UPDATABLE);
            // The fetch-direction call is only a hint; a driver that rejects it with
            // UnsupportedOperationException is ignored and the query still runs.
            try {
                stm.setFetchDirection(ResultSet.FETCH_FORWARD);
            } catch (UnsupportedOperationException e) {
            }
            ResultSet rs = stm.executeQuery(sql);
            if (rs.next()) {
                rs.updateInt(refcol, refid);
                rs.updateRow();
            } else {
                throw new IllegalStateException("content record doesn't exist");
            }
            conn.commit();
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    /**
     * Stores timestamp, milliseconds since the epoch as from System.currentTimeMillis, in the FAT
     * row's modified column, using the same lock, update and commit sequence as updateReference.
     */
    @Override
    public void updateModifiedTimestamp(final int id, final long timestamp) throws IOException, SQLException {
        Map model = new HashMap();
        model.put("table", ac.getFatTableConfiguration().getTableName());
        model.put("column", ac.getFatTableConfiguration().getIdColumn());
        model.put("value", new Integer(id).toString());
        model.put("columns", ac.getFatTableConfiguration().getIdColumn() + ',' + ac.getFatTableConfiguration().getModifiedColumn());
        String sql = getSQLString(SIMPLE_SELECT_FOR_UPDATE_TEMPLATE, model);
        Statement stm = null;
        try {
            stm = createStatement(resultSetType, ResultSet.CONCUR_UPDATABLE);
            try {
                stm.setFetchDirection(ResultSet.FETCH_FORWARD);
            } catch (UnsupportedOperationException e) {
            }
            ResultSet rs = stm.executeQuery(sql);
            if (rs.next()) {
                rs.updateTimestamp(ac.getFatTableConfiguration().getModifiedColumn(), new Timestamp(timestamp));
                rs.updateRow();
            } else {
                throw new IllegalStateException("content record doesn't exist");
            }
            conn.commit();
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    /**
     * Writing an empty buffer first creates and links a content row for a document that had none
     * and empties existing content, so the returned stream always has a row to land in. The bytes
     * themselves reach the database only when the stream is closed.
     */
    @Override
    public OutputStream getOutputStream(final int docId) throws IOException, SQLException {
        int refid = getReferenceId(docId);
        writeBuffer(docId, new byte[0]);
        refid = getReferenceId(docId);
        return new DbBufferedOutputStream(docId);
    }

    /**
     * Collects everything written in memory and stores it with a single writeBuffer call on close,
     * so the whole document sits on the heap until then and nothing is saved if close is never
     * called.
     */
    class DbBufferedOutputStream extends BufferedOutputStream {
        private final int docid;

        public DbBufferedOutputStream(final int docid) {
            super(new ByteArrayOutputStream());
            this.docid = docid;
        }

        @Override
        public void close() throws IOException {
            // super.close flushes the buffered tail into the ByteArrayOutputStream; calling
            // toByteArray before it could miss up to one buffer's worth of bytes.
            super.close();
            byte[] bytes = ((ByteArrayOutputStream)out).toByteArray();
            try {
                writeBuffer(this.docid, bytes);
            } catch (SQLException e) {
                // close may only throw IOException, so database errors are wrapped in an unchecked
                // exception.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Locks row refid of tableName with a FOR UPDATE select of idColumn and contentColumn, then
     * stores bytes through the Oracle BLOB locator or an ordinary binary update, chosen by column
     * 2's type name. With updateFat, the size column of every FAT row whose reference equals refid
     * is set to bytes.length, for example 1024 after a 1024-byte write. A missing row raises
     * IllegalStateException.
     */
    void writeBufferInternal(final int refid, final byte[] bytes, final String tableName, final String idColumn, final String contentColumn,
            final boolean updateFat) throws IOException, SQLException {
        Map model = new HashMap();
        model.put("table", tableName);
        model.put("column", idColumn);
        model.put("value", new Integer(refid).toString());
        model.put("columns", idColumn + ',' + contentColumn);
        String sql = getSQLString(SIMPLE_SELECT_FOR_UPDATE_TEMPLATE, model);
        Statement stm = null;
        try {
            stm = createStatement(resultSetType, ResultSet.CONCUR_UPDATABLE);
            try {
                stm.setFetchDirection(ResultSet.FETCH_FORWARD);
            } catch (UnsupportedOperationException e) {
            }
            ResultSet rs = stm.executeQuery(sql);
            if (rs.next()) {
                // Column 2 is contentColumn because the rendered select lists idColumn first.
                if (rs.getMetaData().getColumnTypeName(2).equalsIgnoreCase("BLOB")) {
                    writeBlob(rs, tableName, contentColumn, idColumn, stm, sql, bytes);
                } else {
                    writeNonBlob(bytes, tableName, contentColumn, idColumn, rs);
                }
                if (updateFat) {
                    PreparedStatement UPDATE = null;
                    try {
                        UPDATE = prepareStatement("UPDATE " + ac.getFatTableConfiguration().getTableName() + " set "
                                + ac.getFatTableConfiguration().getSizeColumn() + " = ? where " + ac.getFatTableConfiguration().getRefColumn()
                                + " = ?");
                        UPDATE.setInt(1, bytes.length);
                        UPDATE.setInt(2, refid);
                        UPDATE.executeUpdate();
                        conn.commit();
                    } finally {
                        if (UPDATE != null) {
                            closeStatement(UPDATE);
                        }
                    }
                }
            } else {
                throw new IllegalStateException("record [" + refid + "] doesn't exist in table [" + tableName + "]");
            }
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    /**
     * Replaces the whole content value with a stream of exactly bytes.length bytes, addressing the
     * row by the id read from the locked result set, then commits.
     */
    private void writeNonBlob(final byte[] bytes, final String tableName, final String contentColumn, final String idColumn, final ResultSet rs)
            throws SQLException {
        PreparedStatement UPDATE = null;
        try {
            InputStream in = new ByteArrayInputStream(bytes);
            UPDATE = prepareStatement("UPDATE " + tableName + " set " + contentColumn + " = ? where " + idColumn + " = ?");
            UPDATE.setBinaryStream(1, in, bytes.length);
            UPDATE.setInt(2, rs.getInt(idColumn));
            UPDATE.executeUpdate();
            conn.commit();
        } finally {
            if (UPDATE != null) {
                closeStatement(UPDATE);
            }
        }
    }

    /**
     * Writes through the Oracle BLOB locator in column 2. NULL content has no locator, so it is
     * first set to EMPTY_BLOB(), committed, and the select rerun to obtain one. The BLOB is
     * trimmed to length 0 before writing, so shorter content leaves no tail: writing 4 bytes over
     * 10 would otherwise keep the last 6 old bytes.
     */
    private void writeBlob(ResultSet rs, final String tableName, final String contentColumn, final String idColumn, final Statement stm,
            final String sql, final byte[] bytes) throws SQLException {
        Object oldVal = rs.getObject(2);
        if (oldVal == null) {
            PreparedStatement UPDATE = null;
            try {
                UPDATE = prepareStatement("UPDATE " + tableName + " set " + contentColumn + " = EMPTY_BLOB() where " + idColumn + " = ?");
                UPDATE.setInt(1, rs.getInt(idColumn));
                UPDATE.executeUpdate();
                conn.commit();
                rs = stm.executeQuery(sql);
                rs.next();
                oldVal = rs.getObject(2);
            } finally {
                if (UPDATE != null) {
                    closeStatement(UPDATE);
                }
            }
        }
        ((BLOB)oldVal).trim(0);
        BufferedOutputStream blobOut = new BufferedOutputStream(((BLOB)oldVal).getBinaryOutputStream());
        try {
            blobOut.write(bytes);
            blobOut.flush();
            // Closing the stream pushes the remaining bytes to the locator before the commit makes
            // them permanent.
            blobOut.close();
            conn.commit();
        } catch (IOException e) {
            // An IOException from the BLOB stream is rethrown as SQLException, with the original
            // as cause, to fit the method's signature.
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * Reads a binary column as a byte array. When the database product name is Oracle, the column
     * is read as a BLOB in a loop, since one read call may return fewer bytes than asked, and a
     * NULL BLOB yields null; other databases use getBytes, where NULL becomes an empty array. The
     * int cast limits a BLOB to Integer.MAX_VALUE bytes.
     */
    byte[] readBytesColumn(final ResultSet rs, final String columnName) throws SQLException, IOException {
        final byte[] bytes;
        String product = conn.getMetaData().getDatabaseProductName();
        if (!"Oracle".equalsIgnoreCase(product)) {
            bytes = rs.getBytes(columnName);
        } else {
            Blob blob = rs.getBlob(columnName);
            if (null == blob) {
                return null;
            }
            int blob_length = (int)blob.length();
            bytes = new byte[blob_length];
            InputStream in = blob.getBinaryStream();
            try {
                int off = 0;
                while (off < blob_length) {
                    int n = in.read(bytes, off, blob_length - off);
                    // An early end of stream stops the loop; the unread tail of the array stays
                    // zero-filled.
                    if (n < 0) {
                        break;
                    }
                    off += n;
                }
            } finally {
                in.close();
            }
        }
        return bytes == null ? new byte[0] : bytes;
    }

    /**
     * Reads the content row refid by its configured id column and returns its bytes, with NULL
     * content returned as an empty array; a missing row raises IllegalStateException.
     * SQLExceptions are printed before being rethrown.
     */
    byte[] readBufferInternal(final int refid) throws IOException, SQLException {
        Map model = new HashMap();
        model.put("table", ac.getContentTableConfiguration().getTableName());
        model.put("column", ac.getContentTableConfiguration().getIdColumn());
        model.put("value", new Integer(refid).toString());
        String sql = getSQLString(SIMPLE_SELECT_TEMPLATE, model);
        Statement stm = null;
        try {
            stm = createStatement();
            ResultSet rs = stm.executeQuery(sql);
            if (rs.next()) {
                byte[] bytes = readBytesColumn(rs, ac.getContentTableConfiguration().getContentColumn());
                return bytes == null ? new byte[0] : bytes;
            } else {
                throw new IllegalStateException("record [" + refid + "] doesn't exist in table [" + ac.getContentTableConfiguration().getTableName()
                        + "]");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    /**
     * Only the document and its direct parent are stamped, each with its own currentTimeMillis
     * call; higher ancestors keep their times, and the root's parent is skipped.
     */
    void updateBranchTimestamp(final int docId) throws SQLException, IOException {
        if (docId < 0) { // no such record, e.g. the parent of the root
            return;
        }
        updateModifiedTimestamp(docId, System.currentTimeMillis());
        int parentId = getParent(docId);
        if (parentId >= 0) { // the root has no parent record to update
            updateModifiedTimestamp(parentId, System.currentTimeMillis());
        }
    }

    /**
     * A non-negative reference means the content row exists and is overwritten. A negative one,
     * for a new document, first gets a row from createContentRecord, linked through
     * updateReference. The modified time is set at the end either way, and writeBufferInternal
     * also updates the size column. Each step commits on its own, so a failure after
     * createContentRecord can leave a linked but empty content row.
     */
    @Override
    public void writeBuffer(final int docId, final byte[] bytes) throws SQLException, IOException {
        int refid = getReferenceId(docId);
        if (refid >= 0) {
            writeBufferInternal(refid, bytes, ac.getContentTableConfiguration().getTableName(), ac.getFatTableConfiguration().getIdColumn(),
                    ac.getContentTableConfiguration().getContentColumn(), true);
        } else {
            refid = createContentRecord();
            updateReference(docId, refid);
            updateModifiedTimestamp(docId, System.currentTimeMillis());
            writeBufferInternal(refid, bytes, ac.getContentTableConfiguration().getTableName(), ac.getFatTableConfiguration().getIdColumn(),
                    ac.getContentTableConfiguration().getContentColumn(), true);
        }
        updateModifiedTimestamp(docId, System.currentTimeMillis());
    }

    /**
     * A document never written (negative reference) reads as an empty array without touching the
     * content table; folders and unknown ids fail inside getReferenceId.
     */
    @Override
    public byte[] readBuffer(final int docId) throws SQLException, IOException {
        int refid = getReferenceId(docId);
        if (refid >= 0) {
            return readBufferInternal(refid);
        }
        return new byte[0];
    }

    /**
     * Follows the same rules as readBuffer, but hands back a stream.
     */
    @Override
    public InputStream getInputStream(final int docId) throws SQLException, IOException {
        int refid = getReferenceId(docId);
        if (refid >= 0) {
            return getInputStreamInternal(refid);
        } else {
            return new ByteArrayInputStream(new byte[0]);
        }
    }

    /**
     * With the Oracle driver the stream comes straight from the BLOB locator and reads the content
     * as it is consumed; with other drivers readBufferInternal runs a second query that loads the
     * whole content, which is then wrapped in memory. A missing row or a NULL BLOB gives an empty
     * stream rather than an exception.
     */
    public InputStream getInputStreamInternal(final int refId) throws SQLException, IOException {
        Map model = new HashMap();
        model.put("table", ac.getContentTableConfiguration().getTableName());
        model.put("column", ac.getFatTableConfiguration().getIdColumn());
        model.put("value", new Integer(refId).toString());
        String sql = getSQLString(SIMPLE_SELECT_TEMPLATE, model);
        Statement stm = null;
        try {
            stm = createStatement();
            ResultSet rs = stm.executeQuery(sql);
            if (rs.next()) {
                InputStream stream;
                if (rs instanceof OracleResultSet) {
                    BLOB blob = ((OracleResultSet)rs).getBLOB(ac.getContentTableConfiguration().getContentColumn());
                    if (blob == null) {
                        stream = new ByteArrayInputStream(new byte[0]);
                    } else {
                        stream = blob.getBinaryStream();
                    }
                } else {
                    stream = new ByteArrayInputStream(readBufferInternal(refId));
                }
                return stream;
            } else {
                return new ByteArrayInputStream(new byte[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }

    }

    // FAT operations.

    @Override
    public int getDocument(final int id) throws SQLException, IOException {
        // Only confirms that the FAT row exists and returns the same id; an unknown id raises
        // IllegalStateException.
        checkInit();
        Map model = new HashMap();
        model.put("table", ac.getFatTableConfiguration().getTableName());
        model.put("column", ac.getFatTableConfiguration().getIdColumn());
        model.put("value", new Integer(id).toString());
        String sql = getSQLString(SIMPLE_SELECT_TEMPLATE, model);
        Statement stm = null;
        try {
            stm = createStatement();
            ResultSet rs = stm.executeQuery(sql);
            if (rs.next()) {
                return id;
            }
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
        throw new IllegalStateException("The document for id=" + id + " not found.");
    }

    @Override
    public int getRoot() throws SQLException, IOException {
        // The root is the row whose parent id is NO_PARENT_ID; if several rows match, the first
        // one the database returns is used.
        checkInit();
        Map model = new HashMap();
        model.put("table", ac.getFatTableConfiguration().getTableName());
        model.put("column", ac.getFatTableConfiguration().getParentIdColumn());
        model.put("value", new Integer(NO_PARENT_ID).toString());
        String sql = getSQLString(SIMPLE_SELECT_TEMPLATE, model);
        String idcol = ac.getFatTableConfiguration().getIdColumn();
        Statement stm = null;
        try {
            stm = createStatement();
            ResultSet rs = stm.executeQuery(sql);
            if (rs.next()) {
                return rs.getInt(idcol);
            }
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
        throw new IllegalStateException("The document root not found.");
    }

    @Override
    public int getDocument(final int parentId, final String childName) throws SQLException, IOException {
        // Resolves a child by exact name under parentId; the first match wins if a name repeats,
        // and no match raises IllegalStateException.
        checkInit();
        String idcol = ac.getFatTableConfiguration().getIdColumn();
        PreparedStatement stm = prepareChildSelect(parentId, childName);
        ResultSet rs = null;
        try {
            rs = stm.executeQuery();
            if (rs.next()) {
                return rs.getInt(idcol);
            }
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
        throw new IllegalStateException("The document with parentId=" + parentId + " and '" + childName + "' name not found.");
    }

    @Override
    public int[] getChildrenIds(final int parentId) throws SQLException, IOException {
        // Returns the ids of direct children only, in the order the database returns them; a
        // folder without children, or an unknown parentId, gives an empty array.
        checkInit();
        Map model = new HashMap();
        model.put("table", ac.getFatTableConfiguration().getTableName());
        model.put("column", ac.getFatTableConfiguration().getParentIdColumn());
        model.put("value", new Integer(parentId).toString());
        String sql = getSQLString(SIMPLE_SELECT_TEMPLATE, model);
        ArrayList list = new ArrayList();
        String idcol = ac.getFatTableConfiguration().getIdColumn();
        ResultSet rs = null;
        Statement stm = null;
        try {
            stm = createStatement();
            rs = stm.executeQuery(sql);
            while (rs.next()) {
                int id = rs.getInt(idcol);
                list.add(new Integer(id));
            }
            int[] ids = new int[list.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = ((Integer)list.get(i)).intValue();
            }
            return ids;
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    @Override
    public int getParent(final int docId) throws SQLException, IOException {
        // Returns the stored parent id, NO_PARENT_ID for the root; an unknown docId raises
        // IllegalStateException.
        checkInit();
        Map model = new HashMap();
        model.put("table", ac.getFatTableConfiguration().getTableName());
        model.put("column", ac.getFatTableConfiguration().getIdColumn());
        model.put("value", new Integer(docId).toString());
        String sql = getSQLString(SIMPLE_SELECT_TEMPLATE, model);
        String parentcol = ac.getFatTableConfiguration().getParentIdColumn();
        ResultSet rs = null;
        Statement stm = null;
        try {
            stm = createStatement();
            rs = stm.executeQuery(sql);
            if (rs.next()) {
                return rs.getInt(parentcol);
            }
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
        throw new IllegalStateException("A parent for document with docId=" + docId + " not found.");
    }

    @Override
    public String getName(final int docId) throws SQLException, IOException {
        // Returns null for an unknown docId and trims surrounding spaces otherwise, so the root,
        // stored by createRoot with the name " ", reads back as an empty string.
        checkInit();
        Map model = new HashMap();
        model.put("table", ac.getFatTableConfiguration().getTableName());
        model.put("column", ac.getFatTableConfiguration().getIdColumn());
        model.put("value", new Integer(docId).toString());
        String sql = getSQLString(SIMPLE_SELECT_TEMPLATE, model);
        String namecol = ac.getFatTableConfiguration().getNameColumn();
        ResultSet rs = null;
        Statement stm = null;
        try {
            stm = createStatement();
            rs = stm.executeQuery(sql);
            if (rs.next()) {
                String value = rs.getString(namecol);
                if (value != null) {
                    value = value.trim();
                }
                return value;
            } else {
                return null;
            }
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    @Override
    public void setName(final int docId, final String name) throws SQLException, IOException {
        // Renames through an updatable FOR UPDATE result set and commits. The name is stored as
        // given, without the trimming getName applies, and an unknown docId raises IOException.
        checkInit();
        Map model = new HashMap();
        model.put("table", ac.getFatTableConfiguration().getTableName());
        model.put("column", ac.getFatTableConfiguration().getIdColumn());
        model.put("value", new Integer(docId).toString());
        model.put("columns", ac.getFatTableConfiguration().getIdColumn() + ',' + ac.getFatTableConfiguration().getNameColumn());
        String sql = getSQLString(SIMPLE_SELECT_FOR_UPDATE_TEMPLATE, model);
        String namecol = ac.getFatTableConfiguration().getNameColumn();
        ResultSet rs = null;
        Statement stm = null;
        try {
            stm = createStatement(resultSetType, ResultSet.CONCUR_UPDATABLE);
            try {
                stm.setFetchDirection(ResultSet.FETCH_FORWARD);
            } catch (UnsupportedOperationException e) {
            }
            rs = stm.executeQuery(sql);
            if (rs.next()) {
                rs.updateString(namecol, name);
                rs.updateRow();
            } else {
                throw new IOException("Invalid document (" + docId + ")");
            }
            conn.commit();
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    @Override
    public long getSize(final int doc) throws SQLException, IOException {
        // Reads the size column that writeBufferInternal keeps up to date; an unknown id reports
        // -1.
        checkInit();
        Map model = new HashMap();
        model.put("table", ac.getFatTableConfiguration().getTableName());
        model.put("column", ac.getFatTableConfiguration().getIdColumn());
        model.put("value", new Integer(doc).toString());
        String sql = getSQLString(SIMPLE_SELECT_TEMPLATE, model);
        String sizecol = ac.getFatTableConfiguration().getSizeColumn();
        ResultSet rs = null;
        Statement stm = null;
        try {
            stm = createStatement();
            rs = stm.executeQuery(sql);
            if (rs.next()) {
                return rs.getLong(sizecol);
            }
            return -1;
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    @Override
    public int createDocument(final int parentId, final String name) throws SQLException, IOException {
        // Draws a new FAT id, inserts a document row with dir 0 and no content, and commits. The
        // finally block stamps parentId and its own parent with the current time even when the
        // insert failed.
        checkInit();
        Integer id = new Integer(generateId(ac.getFatTableConfiguration().getTableName()));
        PreparedStatement stm = null;
        try {
            stm = prepareInsertDocument(id.intValue(), parentId, name, 0);
            stm.executeUpdate();
            conn.commit();
            return id.intValue();
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } catch (Throwable t) {
            conn.rollback();
            throw new IOException(t.getMessage());
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
            updateBranchTimestamp(parentId);
        }
    }

    @Override
    public int createRoot(int admin_role) throws SQLException, IOException {
        // Inserts the root folder row with parent and reference NO_PARENT_ID, name " " and dir 1,
        // rendered through INSERT_DOCUMENT_TEMPLATE, and commits.
        checkInit();
        Map model = new HashMap();
        model.put("table", ac.getFatTableConfiguration().getTableName());
        model.put("idcol", ac.getFatTableConfiguration().getIdColumn());
        model.put("parentidcol", ac.getFatTableConfiguration().getParentIdColumn());
        model.put("namecol", ac.getFatTableConfiguration().getNameColumn());
        model.put("docrefcol", ac.getFatTableConfiguration().getRefColumn());
        model.put("dircol", ac.getFatTableConfiguration().getDirColumn());
        Integer id = new Integer(generateId(ac.getFatTableConfiguration().getTableName()));
        model.put("id", id.toString());
        model.put("parentid", new Integer(NO_PARENT_ID).toString());
        model.put("name", " ");
        model.put("docref", new Integer(NO_PARENT_ID).toString());
        model.put("dir", new Integer(1).toString());
        Statement stm = null;
        try {
            String sql = getSQLString(INSERT_DOCUMENT_TEMPLATE, model);
            stm = createStatement();
            stm.executeUpdate(sql);
            conn.commit();
            return id.intValue();
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } catch (Throwable t) {
            conn.rollback();
            throw new IOException(t.getMessage());
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    @Override
    public int createFolder(final int parentId, final String name) throws SQLException, IOException {
        // Works like createDocument but with dir 1, so getReferenceId refuses the row and it never
        // receives content.
        checkInit();
        Integer id = new Integer(generateId(ac.getFatTableConfiguration().getTableName()));
        PreparedStatement stm = null;
        try {
            stm = prepareInsertDocument(id.intValue(), parentId, name, 1);
            stm.executeUpdate();
            conn.commit();
            return id.intValue();
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } catch (Throwable t) {
            conn.rollback();
            throw new IOException(t.getMessage());
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
            updateBranchTimestamp(parentId);
        }
    }

    @Override
    public void deleteDocument(final int docId) throws SQLException, IOException {
        // The parent is read before deleting, since the row is gone afterwards. For a document the
        // content row named by its reference is deleted and committed first, then the FAT row. A
        // document never written has a negative reference, which matches no content row. A
        // folder's children are not removed here; deleteTree removes subtrees.
        checkInit();
        Map model = new HashMap();
        final int parentId = getParent(docId);
        model.put("table", ac.getFatTableConfiguration().getTableName());
        model.put("column", ac.getFatTableConfiguration().getIdColumn());
        model.put("value", new Integer(docId).toString());
        String sql = getSQLString(DELETE_ROW_TEMPLATE, model);
        Statement stm = null;
        try {
            if (!isDirectory(docId)) {
                deleteContent(getReferenceId(docId));
            }
            stm = createStatement();
            stm.executeUpdate(sql);
            conn.commit();
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } catch (Throwable t) {
            conn.rollback();
            throw new IOException(t.getMessage());
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
            updateBranchTimestamp(parentId);
        }
    }

    @Override
    public void deleteDocuments(final int parentId) throws SQLException, IOException {
        throw new UnsupportedOperationException("Batch deletion is not supported yet.");
    }

    @Override
    public boolean isDirectory(final int docId) throws SQLException, IOException {
        // Any non-zero dir value counts as a folder; an unknown docId reports false rather than
        // failing.
        checkInit();
        Map model = new HashMap();
        model.put("table", ac.getFatTableConfiguration().getTableName());
        model.put("column", ac.getFatTableConfiguration().getIdColumn());
        model.put("value", new Integer(docId).toString());
        String sql = getSQLString(SIMPLE_SELECT_TEMPLATE, model);
        String dircol = ac.getFatTableConfiguration().getDirColumn();
        Statement stm = createStatement();
        stm.executeQuery(sql);
        try {
            ResultSet rs = stm.executeQuery(sql);
            if (rs.next()) {
                int dir = rs.getInt(dircol);
                return dir == 0 ? false : true;
            }
            return false;
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    @Override
    public boolean isDirectory(final int parentId, final String childName) throws SQLException, IOException {
        // Applies the same rule to a child looked up by name; a missing child reports false.
        checkInit();
        String dircol = ac.getFatTableConfiguration().getDirColumn();
        PreparedStatement stm = null;
        try {
            stm = prepareChildSelect(parentId, childName);
            ResultSet rs = stm.executeQuery();
            if (rs.next()) {
                int dir = rs.getInt(dircol);
                return dir == 0 ? false : true;
            }
            return false;
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    @Override
    public boolean exists(final int parentId, final String childName) throws SQLException, IOException {
        // True when at least one child of parentId has exactly childName.
        checkInit();
        PreparedStatement stm = null;
        try {
            stm = prepareChildSelect(parentId, childName);
            ResultSet rs = stm.executeQuery();
            if (rs.next()) {
                return true;
            }
            return false;
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    @Override
    public Date getDate(final int docId) throws SQLException, IOException {
        // Returns the modified column as a java.sql.Timestamp, which is a Date, or null for an
        // unknown docId.
        checkInit();
        Map model = new HashMap();
        model.put("table", ac.getFatTableConfiguration().getTableName());
        model.put("column", ac.getFatTableConfiguration().getIdColumn());
        model.put("value", new Integer(docId).toString());
        String sql = getSQLString(SIMPLE_SELECT_TEMPLATE, model);
        ResultSet rs = null;
        Statement stm = null;
        try {
            stm = createStatement();
            rs = stm.executeQuery(sql);
            if (rs.next()) {
                return rs.getTimestamp(ac.getFatTableConfiguration().getModifiedColumn());
            } else {
                return null;
            }
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    /**
     * Builds a query counting the rows reachable from the folder over a
     * chain of exactly the given depth.
     */
    static String prepareTreeSelect(final int folderId, final int depth) {
        // Chains depth+1 aliases of the fixed table repository, each the parent of the next. For
        // folderId 7 and depth 2: select count(*) from repository r0,repository r1,repository r2
        // where r0.id=7 and r0.id=r1.parent_id and r1.id=r2.parent_id, which counts grandchildren.
        // Depth 0 gives 1 if the folder exists and 0 otherwise.
        StringBuffer sb = new StringBuffer("select count(*) from ");
        sb.append("repository r0");
        for (int i = 1; i <= depth; i++) {
            sb.append(',');
            sb.append("repository r");
            sb.append(i);
        }
        sb.append(" where r0.id=");
        sb.append(folderId);
        for (int i = 0; i <= depth - 1; i++) {
            sb.append(" and ");
            sb.append("r");
            sb.append(i);
            sb.append(".id=r");
            sb.append(i + 1);
            sb.append(".parent_id");
        }
        return sb.toString();
    }

    /**
     * Builds a statement deleting the FAT rows lying at the given depth below
     * the folder.
     */
    static String prepareDeleteFromFAT(final int folderId, final int depth) {
        // For folderId 7 and depth 2 this yields delete from repository where id in (select r2.id
        // from repository r2,repository r1,repository r0 where r2.parent_id=r1.id and
        // r1.parent_id=r0.id and r0.id=7), removing grandchildren only. Like the other tree
        // builders it uses the fixed names repository, repository_content, id, parent_id and
        // ref_id rather than the configured ones.
        StringBuffer sb = new StringBuffer("delete from repository where id in (select r");
        sb.append(depth);
        sb.append(".id from ");
        for (int i = depth; i >= 0; i--) {
            sb.append("repository r");
            sb.append(i);
            if (i > 0) {
                sb.append(',');
            }
        }
        sb.append(" where ");
        for (int i = depth; i > 0; i--) {
            sb.append("r");
            sb.append(i);
            sb.append(".parent_id=r");
            sb.append(i - 1);
            sb.append(".id");
            sb.append(" and ");
        }
        sb.append("r0.id=");
        sb.append(folderId);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Builds a statement deleting the content rows referenced by the FAT rows
     * lying at the given depth below the folder.
     */
    static String prepareDeleteFromContent(final int folderId, final int depth) {
        // For folderId 7 and depth 1: delete from repository_content where id in (select rc.id
        // from repository_content rc,repository r1,repository r0 where rc.id=r1.ref_id and
        // r1.parent_id=r0.id and r0.id=7). It must run before the FAT delete for the same depth,
        // because the join reaches content ids only through FAT rows still present.
        StringBuffer sb = new StringBuffer(
                "delete from repository_content where id in (select rc.id from repository_content rc,");
        for (int i = depth; i >= 0; i--) {
            sb.append("repository r");
            sb.append(i);
            if (i > 0) {
                sb.append(',');
            }
        }
        sb.append(" where rc.id=r");
        sb.append(depth);
        sb.append(".ref_id and ");
        for (int i = depth; i > 0; i--) {
            sb.append("r");
            sb.append(i);
            sb.append(".parent_id=r");
            sb.append(i - 1);
            sb.append(".id");
            sb.append(" and ");
        }
        sb.append("r0.id=");
        sb.append(folderId);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Returns the number of FAT rows exactly depth levels below folderId; a count(*) query without
     * grouping returns one row, so the else branch is not reached in practice.
     */
    public long getTreeSize(final int folderId, final int depth) throws SQLException {
        String q = prepareTreeSelect(folderId, depth);
        Statement stm = createStatement();
        try {
            ResultSet rs = stm.executeQuery(q);
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                throw new IllegalStateException("Shouldn't be here");
            }
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
        }
    }

    /**
     * First depth probed when searching for an upper bound on the tree height.
     */
    private final int START_TRESHOLD = 10;

    private int findMaxTreeHeight(final int folderId) throws SQLException {
        return findMaxTreeHeightRecur(folderId, START_TRESHOLD);
    }

    /**
     * Doubles the probe depth until a level holds no rows: for a tree whose deepest rows are 13
     * levels down it probes 10, finds rows, probes 20, finds none and returns 20. Each probe joins
     * one more table per level, so deep trees produce large queries.
     */
    private int findMaxTreeHeightRecur(final int folderId, final int treshold) throws SQLException {
        long sz = getTreeSize(folderId, treshold);
        if (sz != 0) {
            return findMaxTreeHeightRecur(folderId, 2 * treshold);
        } else {
            return treshold;
        }
    }

    /**
     * Returns the depth of the deepest rows under folderId, 0 when it has no children or does not
     * exist. Because every level down to the deepest is non-empty in a parent-linked tree, the
     * count is non-zero exactly up to the height, which makes the bisection below valid.
     */
    public int findTreeHeight(final int folderId) throws SQLException {
        // first, find upper bound to run step by step from
        int max = findMaxTreeHeight(folderId);
        Log.prn("Depth estimation=" + max);
        return findTreeHeightRecur(folderId, 0, max / 2, max);
    }

    /**
     * Bisects between low, a depth known to hold rows (or 0), and high, known to be empty. With
     * max 20 and height 13: pivot 10 has rows (low 10, pivot 15); 15 is empty (high 15, pivot 12);
     * 12 has rows (low 12, pivot 14); 14 is empty (high 14, pivot 13); 13 has rows, the next pivot
     * equals high 14, so 13 is returned.
     */
    private int findTreeHeightRecur(final int folderId, final int low, final int pivot, final int high) throws SQLException {
        long sz = getTreeSize(folderId, pivot);
        int newHigh, newPivot, newLow;
        if (sz == 0) { // nothing there, shift left
            newHigh = pivot;
            // Halving toward low; when the pivot meets low, the depth just above it was empty, so
            // low is the height. A folder without children arrives here with low 0 and returns 0.
            newPivot = low + (pivot - low) / 2;
            newLow = low;
            if (newLow == newPivot) { // stop searching
                return newLow;
            }
        } else { // shift right
            newHigh = high;
            // Halving toward high with the pivot rounded up; when it meets high, the probed depth
            // had rows and the next is empty, so that depth, now newLow, is the height.
            newPivot = high - (high - pivot) / 2;
            newLow = pivot;
            if (newHigh == newPivot) { // stop searching
                return newLow;
            }
        }
        return findTreeHeightRecur(folderId, newLow, newPivot, newHigh);
    }

    /**
     * Removes everything below folderId but keeps the folder's own row. Levels go deepest first,
     * because deleting a level's FAT rows cuts the parent chain that deeper queries join through.
     * All levels share one transaction committed once at the end; an SQLException rolls all of
     * them back and is rethrown unchecked.
     */
    @Override
    public void deleteTree(final int folderId) throws SQLException {
        // deleting level by level, from the deepest one up to the folder's children
        Log.prn("Deleting folder tree...");
        final int depth = findTreeHeight(folderId);
        Log.prn("tree depth=" + depth);
        if (depth == 0) { // no subdirs
            return;
        }
        Statement stm = createStatement();
        try {
            for (int d = depth; d > 0; d--) {
                // first delete the content of the rows at this depth
                String q = prepareDeleteFromContent(folderId, d);
                stm.executeUpdate(q);
                // then delete the FAT rows for the same depth level
                q = prepareDeleteFromFAT(folderId, d);
                stm.executeUpdate(q);
            }
            conn.commit();
        } catch (SQLException e) {
            conn.rollback();
            throw new RuntimeException(e);
        } finally {
            if (stm != null) {
                closeStatement(stm);
            }
            Log.prn("finished");
        }
    }

    static {
        // Compiles every SQL string once when the class loads. An IOException is only logged,
        // leaving the templates not yet assigned null, so a later getSQLString call with one of
        // them fails with a NullPointerException.
        try {
            SELECT_TEMPLATE = new Template("select", new StringReader(SELECT));
            SIMPLE_SELECT_TEMPLATE = new Template("simple", new StringReader(SIMPLE_SELECT));
            SIMPLE_SELECT_FOR_UPDATE_TEMPLATE = new Template("simple", new StringReader(SIMPLE_SELECT_FOR_UPDATE));
            DOUBLE_SELECT_FOR_UPDATE_TEMPLATE = new Template("double", new StringReader(DOUBLE_SELECT_FOR_UPDATE));
            TRIPLE_SELECT_FOR_UPDATE_TEMPLATE = new Template("triple", new StringReader(TRIPLE_SELECT_FOR_UPDATE));
            DOUBLE_SELECT_TEMPLATE = new Template("double", new StringReader(DOUBLE_SELECT));
            TRIPLE_SELECT_TEMPLATE = new Template("triple", new StringReader(TRIPLE_SELECT));
            QUADRUPLE_SELECT_TEMPLATE = new Template("quadruple", new StringReader(QUADRUPLE_SELECT));
            INSERT_DOCUMENT_TEMPLATE = new Template("insert", new StringReader(INSERT_DOCUMENT));
            DELETE_ROW_TEMPLATE = new Template("delete", new StringReader(DELETE_ROW));
            DELETE_ROW2_TEMPLATE = new Template("delete2", new StringReader(DELETE_ROW2));
            INSERT_CONTENT_TEMPLATE = new Template("insert", new StringReader(INSERT_CONTENT));
            DELETE_ALL_TEMPLATE = new Template("deleteall", new StringReader(DELETE_ALL));
            CREATE_CONTENT_TABLE_TEMPLATE = new Template("create_content", new StringReader(CREATE_CONTENT_TABLE));
            CREATE_FAT_TABLE_TEMPLATE = new Template("create fat", new StringReader(CREATE_FAT_TABLE));
            CREATE_ID_TABLE_TEMPLATE = new Template("create id", new StringReader(CREATE_ID_TABLE));
            DROP_TABLE_TEMPLATE = new Template("drop table", new StringReader(DROP_TABLE));
        } catch (IOException e) {
            Log.err(e);
        }
    }
}
