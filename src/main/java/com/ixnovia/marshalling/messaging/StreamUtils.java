package com.ixnovia.marshalling.messaging;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.DataObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Helpers that send marshalled objects over sockets, optionally reading one reply each.
 */
public class StreamUtils {

    public static final DataObject STOP_SESSION_MSG = MarshallingUtils.newDataObject("STOP SESSION");

    /**
     * Opens a connection, sends the object followed by the stop session message and closes the connection.
     * @return the null object if {@code waitForReply} is false, the reply otherwise
     */
    public static Object marshallToSocket(Object object, String host, int port, boolean waitForReply)
            throws IOException, MarshallingException {
        // One-shot exchange: sends the object, then the stop-session message, on a connection that
        // is closed in every case.
        Socket socket = new Socket(host, port);
        try {
            Object reply = marshallToSocket(object, socket, waitForReply);
            Object stopConfirm;
            stopConfirm = marshallToSocket(STOP_SESSION_MSG, socket, waitForReply);
            // The stop confirmation is read and checked only when replies are awaited.
            if(waitForReply) {
                if(!MarshallingUtils.getTrue().equals(stopConfirm)) {
                    throw new IOException(stopConfirm.toString());
                }
            }
            return reply;
        } finally {
            socket.close();
        }
    }

    /**
     * @return the null object if {@code waitForReply} is false, the reply otherwise
     */
    public static Object marshallToSocket(Object object, Socket socket, boolean waitForReply)
            throws IOException, MarshallingException {
        // Streams are wrapped per call and left open, so the socket stays usable for later calls.
        // The flush pushes the message out of the buffer before any reply is awaited.
        OutputStream os = new BufferedOutputStream(socket.getOutputStream());
        InputStream is = new BufferedInputStream(socket.getInputStream());
        MarshallingUtils.marshallToStream(object, os, null);
        os.flush();
        if(waitForReply) {
            Object[] reply = UnmarshallFactory.newInstance().unmarshallObjects(is, 1);
            return reply[0];
        } else {
            return MarshallingUtils.getNullObject();
        }
    }

}
