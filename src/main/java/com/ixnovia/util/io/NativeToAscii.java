package com.ixnovia.util.io;

import com.ixnovia.util.Native2Ascii;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Stream form of the JDK native2ascii tool, over Native2Ascii. The whole input is read as text
 * in the given encoding (null: the platform default), converted, and written in that encoding.
 * Neither stream is closed.
 */
public class NativeToAscii {

    private NativeToAscii() {
    }

    /**
     * @param reverse false converts characters to escapes, true converts escapes to characters
     */
    public static void convert(InputStream is, OutputStream os, String enc, boolean reverse)
            throws IOException {
        // The whole input is held in memory, since the conversion works on one string.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // openCopy leaves is open, as this class promises, and reads until its end.
        Streams.openCopy(is, bos);
        // The same encoding, or the platform default when enc is null, decodes here and encodes
        // below, so output and input agree.
        String text = enc == null ? bos.toString() : bos.toString(enc);
        text = reverse ? Native2Ascii.ascii2native(text) : Native2Ascii.native2ascii(text);
        os.write(enc == null ? text.getBytes() : text.getBytes(enc));
        // Flushed so the bytes reach the target. The caller closes os.
        os.flush();
    }

    /**
     * Same in the platform default encoding; a read or write failure is thrown as
     * UncheckedIOException.
     */
    public static void convert(InputStream is, OutputStream os, boolean reverse) {
        try {
            convert(is, os, null, reverse);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
