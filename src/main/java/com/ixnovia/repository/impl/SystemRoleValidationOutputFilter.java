/*
 * Output filter for the system role document. At construction it reads the document's current
 * content as UTF-8 text and keeps it as the previous role value. doOutputFilter hands the stream
 * on to the default filter unchanged. The inner ValidationOS buffers what is written and, on
 * close, decodes it as UTF-8 and checks that a folder /.security/roles/<name> exists. If the
 * folder exists, the buffered bytes go to the delegate; if not, the saved role text is written to
 * the delegate and an IllegalStateException is thrown.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.OutputFilterChain;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.util.io.Streams;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

public class SystemRoleValidationOutputFilter extends DefaultOutputFilter {

    final String savedSystemRole;

    public SystemRoleValidationOutputFilter(OutputFilterChain chain, String alias) {
        super(chain, alias);
        try {
            // The document is read once, before any write through this filter. If it cannot be
            // read, the IOException is wrapped, so the filter cannot be constructed.
            savedSystemRole = RepositoryUtils.readString(chain.getManager().getDocument(), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public OutputStream doOutputFilter(OutputStream os)
            throws IOException, com.ixnovia.security.SecurityException {
        return super.doOutputFilter(os);
    }

    /**
     * Buffers the written role name and, on close, rejects a role that has no role folder.
     */
    class ValidationOS extends ByteArrayOutputStream {

        final OutputStream delegate;

        public ValidationOS(OutputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public void close() throws IOException {
            // Closing a ByteArrayOutputStream has no effect, so the buffer can still be read
            // below.
            super.close();
            Reader rd = new BufferedReader(
                    new InputStreamReader(
                    new ByteArrayInputStream(toByteArray()), "UTF-8"));
            StringWriter sw = new StringWriter();
            Streams.copy(rd, sw);
            // The full text is used as the role name exactly as written, so "r1\n" looks up
            // "/.security/roles/r1\n" rather than "/.security/roles/r1".
            String newSystemRole = sw.toString();
            if (getChain().getManager().getDocument().getRepositoryHandler().getDocument(
                    "/.security/roles/" + newSystemRole) == null) {
                // Return old role
                rd = new StringReader(savedSystemRole);
                Writer wr = new OutputStreamWriter(delegate, "UTF-8");
                Streams.copy(rd, wr);
                throw new IllegalStateException(
                        "Cannot set the system default role to not existing role.");
            }
            // The buffered bytes are copied raw rather than re-encoded, so the delegate receives
            // exactly what was written.
            ByteArrayInputStream bis = new ByteArrayInputStream(toByteArray());
            Streams.copy(bis, delegate);
        }
    }
}
