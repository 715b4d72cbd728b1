package com.ixnovia.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to each of the given streams in turn (a tee); flush and close reach all
 * of them.
 */
public class MultiplexOutputStream extends OutputStream {

    /**
     * Not copied. Every write reaches the streams in array order.
     */
    private final OutputStream[] streams;

    public MultiplexOutputStream(OutputStream[] streams) {
        this.streams = streams;
    }

    public void write(int b) throws IOException {
        // If one stream throws, the streams after it do not get this write.
        for (int i = 0; i < streams.length; i++)
            streams[i].write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < streams.length; i++)
            streams[i].write(b, off, len);
    }

    public void flush() throws IOException {
        for (int i = 0; i < streams.length; i++)
            streams[i].flush();
    }

    public void close() throws IOException {
        // Closing stops at the first stream that throws, and the later ones stay open.
        for (int i = 0; i < streams.length; i++)
            streams[i].close();
    }
}
