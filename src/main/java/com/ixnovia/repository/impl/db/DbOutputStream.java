/*
 * Collects written bytes in memory and hands them to the database adapter for one document only
 * when the stream is closed.
 */
package com.ixnovia.repository.impl.db;

import com.ixnovia.repository.impl.db.adapters.DbAdapter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;

public class DbOutputStream extends BufferedOutputStream {

    private DbRepositoryDocument document = null;
    private ByteArrayOutputStream bos = null;

    public DbOutputStream(ByteArrayOutputStream bos, DbRepositoryDocument doc) {
        super(bos);
        document = doc;
        this.bos = bos;
    }

    /**
     * super.close flushes the buffered bytes into bos first, so toByteArray sees everything
     * written. The whole content then goes to writeBuffer with the document's Integer id, and an
     * SQLException is rethrown as RuntimeException.
     */
    public void close() throws IOException {
        super.close();
        DbAdapter adapter = ((DbRepositoryHandler)document.getRepositoryHandler()).getAdapter();
        byte[] bytes = bos.toByteArray();
        try {
            adapter.writeBuffer(((Integer) document.getId()).intValue(),bytes);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
