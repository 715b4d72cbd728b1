package com.ixnovia.repository.proxy;

import static org.junit.Assert.assertArrayEquals;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.messaging.io.InputStreamStub;
import com.ixnovia.marshalling.messaging.io.OutputStreamStub;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.local.DefaultLocalRepositoryConfiguration;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.repository.util.RepositoryUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A document's streams served over mrmi on loopback: a remote input stream copies the
 * document's bytes (more than one 8 KB chunk), also after its stub was marshalled to the reading
 * side, and a remote output stream writes them into another document.
 */
public class DocumentStreamProxyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void remoteStreamsCopyADocument() throws Exception {
        RepositoryHandler session = new LocalRepositoryHandler(
                new DefaultLocalRepositoryConfiguration(false, tmp.getRoot().getPath()));
        // 20000 bytes span three 8 KB chunks: 8192 + 8192 + 3616.
        byte[] content = new byte[20000];
        // A fixed seed gives the same content on every run.
        new Random(7).nextBytes(content);
        RepositoryDocument source = session.createDocument("/source.bin");
        RepositoryUtils.setContent(source, content);
        RepositoryDocument target = session.createDocument("/target.bin");

        DocumentInputStreamProxy in = DocumentInputStreamProxy.newInstance(source.createDocumentLink(), 0, "/in");
        in.start();
        DocumentOutputStreamProxy out = DocumentOutputStreamProxy.newInstance(target.createDocumentLink(), false, 0, "/out");
        out.start();

        // the stub crosses to the reading side marshalled, as DynamicScriptActivity returns it
        InputStream remoteIn = (InputStream) UnmarshallFactory.newInstance()
                .unmarshall(MarshallingUtils.createMarshallStream(new InputStreamStub(in.getURI())));
        OutputStream remoteOut = new OutputStreamStub(out.getURI());
        // readAllBytes pulls chunks until the remote stream ends, so the whole document is read
        // before any of it is written.
        byte[] copied = remoteIn.readAllBytes();
        remoteOut.write(copied, 0, copied.length);
        remoteIn.close();
        // The target is read back only after both stubs are closed.
        remoteOut.close();

        assertArrayEquals(content, copied);
        assertArrayEquals(content, RepositoryUtils.readBytes(session.getDocument("/target.bin")));
        session.close();
    }
}
