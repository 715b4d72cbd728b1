package com.ixnovia.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Stream copying. copy closes both ends when done; openCopy leaves them open so the caller
 * can go on writing.
 */
public class Streams {

    private static final int BUFFER_SIZE = 8192;

    private Streams() {
    }

    public static void copy(InputStream is, OutputStream os) throws IOException {
        try {
            openCopy(is, os);
        } finally {
            try {
                is.close();
            } finally {
                os.close();
            }
        }
    }

    public static void copy(Reader rd, Writer wr) throws IOException {
        try {
            openCopy(rd, wr);
        } finally {
            try {
                rd.close();
            } finally {
                wr.close();
            }
        }
    }

    /**
     * Copies until the end of is, then flushes os.
     */
    public static void openCopy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        // read returns -1 only at the end. A read of 0 bytes just loops again.
        while ((n = is.read(buffer)) >= 0)
            os.write(buffer, 0, n);
        // Flushed so buffered output reaches the target while os stays open.
        os.flush();
    }

    /**
     * Copies until the end of rd, then flushes wr.
     */
    public static void openCopy(Reader rd, Writer wr) throws IOException {
        char[] buffer = new char[BUFFER_SIZE];
        int n;
        while ((n = rd.read(buffer)) >= 0)
            wr.write(buffer, 0, n);
        wr.flush();
    }

    /**
     * Prints depth frames of the current thread's stack, after skipping skip frames counted
     * from the top of Thread.getStackTrace: 0 is getStackTrace, 1 this method, 2 its caller.
     */
    public static void printStack(int skip, int depth, PrintStream out) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // skip=2, depth=3 prints frames 2 to 4: the caller and the next two frames out from it.
        // The loop stops early at the end of the stack.
        for (int i = skip; i < skip + depth && i < stack.length; i++)
            out.println("\tat " + stack[i]);
    }
}
