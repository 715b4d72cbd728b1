/*
 * Sends an object as a series of datagrams, pausing between pieces. Each datagram carries a
 * 12-byte little-endian header of piece number, piece count and session id, followed by up to 1012
 * payload bytes. When a ReplyListener is set, send first starts a DatagramReceiverImpl on the same
 * socket, so a reply sent back to this socket's port reaches the listener. That receiver then
 * stops and wakes threads waiting on this sender.
 */
package com.ixnovia.marshalling.messaging;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Random;

/**
 * Sends marshalled object with simple UDP transport.
 */
public class DatagramSenderImpl implements DatagramSender {

    protected final int port;
    protected final String host;
    protected final DatagramSocket socket;
    protected ReplyListener listener;
    /**
     * Milliseconds slept after each piece, the last one included; default 300.
     */
    protected long delayBetweenChunkSent = 300;

    public DatagramSenderImpl(String host, int port, ReplyListener listener) throws SocketException{
        this.port = port;
        this.host = host;
        // A new socket on a port the system picks; replies come back to that port.
        this.socket = new DatagramSocket();
        this.listener = listener;
    }

    public DatagramSenderImpl(String host, int port, DatagramSocket socket, ReplyListener listener) throws SocketException{
        this.port = port;
        this.host = host;
        this.socket = socket;
        this.listener = listener;
    }

    public void setChunkDelay(long delay){
        delayBetweenChunkSent = delay;
    }

    public long getChunkDelay(){
        return delayBetweenChunkSent;
    }

    public void send(Object message) throws MessagingException, MarshallingException {
        try {
            if (listener!=null) {
                Receiver replyReceiver = createReplyReceiver(socket);
                replyReceiver.start();
            }
            send(socket, message);
        } catch (Exception e) {
            // Every failure, from marshalling or from the socket, surfaces as a MessagingException
            // that keeps only the message.
            throw new MessagingException(e.getMessage());
        }
    }

    protected Receiver createReplyReceiver(DatagramSocket socket) throws SocketException {
        // NOTE: this anonymous class is defined to stop the receiver when reply is received.
        return new DatagramReceiverImpl(socket, new MessageListener(){
            public Object onMessage(Receiver receiver, Object message, SocketAddress senderAddress) {
                try {
                    listener.onReply(DatagramSenderImpl.this, message, senderAddress);
                    receiver.stop();
                    return null;
                } finally {
                    // Placed in finally so threads waiting on this sender wake even if onReply
                    // throws.
                    synchronized(DatagramSenderImpl.this) {DatagramSenderImpl.this.notifyAll();}
                }
            }
        });
    }

    private void send(DatagramSocket socket, Object message) throws MarshallingException, IOException {

        InputStream is = MarshallingUtils.createMarshallStream(message);

        // A random id in 0..65535 keeps this message's pieces apart from other messages sent from
        // the same address.
        int sessionId = new Random().nextInt()&0xFFFF;

        SocketAddress addr = new InetSocketAddress(host, port);

        int read = 0;
        byte[] buf = new byte[1024];
        int counter = 0;
        // Pieces needed for the available bytes, rounded up: 2500 bytes give (2500+1011)/1012 = 3
        // pieces, carrying 1012, 1012 and 476 bytes.
        int total = (is.available()+1011)/1012;
        // Payload is read in after the 12-byte header slot; the loop ends when read returns 0 or
        // -1.
        while((read = is.read(buf, 12, 1012))>0){
            writeInteger(buf, 0, counter++);
            writeInteger(buf, 4, total);
            writeInteger(buf, 8, sessionId);
            DatagramPacket packet = new DatagramPacket(buf, 0, read+12, addr);
            socket.send(packet);
            Thread.yield();
            try {
                Thread.sleep(delayBetweenChunkSent);
            } catch (InterruptedException e) {
                Log.err(e);
                throw new IllegalStateException(e.getMessage());
            }
        }
    }

    /**
     * Little-endian, lowest byte first: 258 becomes 02 01 00 00, which
     * DatagramReceiverImpl.readInteger reads back.
     */
    static void writeInteger(byte[] buf, int offs, int value) {
        buf[offs] = (byte)(value&0xFF);
        buf[offs+1] = (byte)((value&0xFF00)>>8);
        buf[offs+2] = (byte)((value&0xFF0000)>>16);
        buf[offs+3] = (byte)((value&0xFF000000)>>24);
    }

    public void setListener(ReplyListener listener) {
        this.listener = listener;
    }

    public ReplyListener getListener() {
        return listener;
    }
}
