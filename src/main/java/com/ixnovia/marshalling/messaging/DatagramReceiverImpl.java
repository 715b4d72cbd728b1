/*
 * Receives marshalled objects split across datagrams, reassembles them and hands each complete
 * object to a listener. start() launches a thread running run(), which polls the socket with a
 * one-second timeout until stop() sets the flag. processPacket parses each packet's 12-byte header
 * into a PacketAccumulatorEntry and files it in sessionCache under its sender address and session
 * id. Once every piece is in, it unmarshalls the concatenated payloads. A non-null reply from the
 * listener goes back to the packet's source on the same socket.
 */
package com.ixnovia.marshalling.messaging;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class DatagramReceiverImpl implements DatagramReceiver, Runnable {
    public static final int DEFAULT_PACKET_SIZE = 1024;
    public static final String DEFAULT_GROUP = "230.0.0.1";

    protected MessageListener listener;
    protected int packetSize = DEFAULT_PACKET_SIZE;
    /**
     * One packet object reused for every receive; each entry copies its bytes out before the next
     * receive overwrites them.
     */
    protected DatagramPacket rcvPacket;
    protected DatagramSocket socket;
    /**
     * Volatile so the receiver thread sees a stop() made on another thread without locking.
     */
    protected volatile boolean stopFlag;
    /**
     * True only when this object opened the socket; run() then closes it on exit, while a borrowed
     * socket, such as a sender's, stays open.
     */
    protected boolean ownsSocket;

    DatagramReceiverImpl(){
    }

    /**
     * Uses a socket opened elsewhere, which is left open when the loop ends.
     */
    public DatagramReceiverImpl(DatagramSocket socket, MessageListener listener) throws SocketException {
        this.socket = socket;
        this.listener = listener;
        this.rcvPacket = new DatagramPacket(new byte[packetSize], 0, packetSize);
    }

    /**
     * Binds a new socket to host and port and takes ownership of it.
     */
    public DatagramReceiverImpl(String host, int port, MessageListener listener) throws SocketException {
        this.socket = new DatagramSocket(new InetSocketAddress(host, port));
        this.ownsSocket = true;
        this.listener = listener;
        this.rcvPacket = new DatagramPacket(new byte[packetSize], 0, packetSize);
    }

    /**
     * Holds the new thread's monitor before starting it and waits on it, so start returns only
     * after run() has begun; run's notify can't come first because it needs the monitor that wait
     * releases.
     */
    public void start(){
        Thread t = new Thread(this);
        synchronized (t) {
            t.start();
            try {
                t.wait();
            } catch (InterruptedException e) {
                Log.err(e);
                throw new IllegalStateException(e.getMessage());
            }
        }
    }

    /**
     * Takes effect within about a second, when the pending receive times out and the loop
     * re-checks the flag.
     */
    public void stop(){
        stopFlag = true;
    }

    /**
     * Replies go to the address and port of the last received packet, sent from this receiver's
     * own socket, so they come from the port the sender talked to.
     */
    protected Sender createReplySender() throws IOException {
        return new DatagramSenderImpl(rcvPacket.getAddress().getHostName(), rcvPacket.getPort(), socket, null);
    }

    public void run() {

        synchronized (Thread.currentThread()) {
            Thread.currentThread().notify();
        }
        while (!stopFlag) {
            try {
                socket.setSoTimeout(1000);
                socket.receive(rcvPacket);
                Log.deb("datagram accepted at " +getAddress().toString()+":"+getPort());
                processPacket();
            } catch (SocketTimeoutException tex) {
                // the timeout only lets the loop re-check stopFlag
            } catch (Throwable t) {
                // Any other failure, including a malformed packet or a mismatched total, is logged
                // and the loop goes on with the next packet.
                Log.err(t);
            }
        }
        Log.deb("datagram receiver finished at "+getAddress().toString()+":"+getPort());
        if (ownsSocket) {
            socket.close();
        }
        // Wakes any threads waiting on this receiver object so they learn it has finished.
        synchronized(this) {
            notifyAll();
        }

    }

    /**
     * Partly received messages keyed by SessionId; an entry leaves only when its message
     * completes.
     */
    private Map sessionCache = new HashMap();

    private void processPacket() throws IOException, MarshallingException, MessagingException {
        // Fewer than 12 bytes can't hold the three header integers: order, total and session id.
        if (rcvPacket.getLength() < 12) {
            Log.deb("datagram without complete header dropped at " +getAddress().toString()+":"+getPort());
            return;
        }
        PacketAccumulatorEntry entry = new PacketAccumulatorEntry(rcvPacket);
        // Order must lie in 0..total-1; e.g. total 3 allows orders 0, 1 and 2, so a complete set
        // is exactly those three.
        if (entry.getTotal() <= 0 || entry.getOrder() < 0 || entry.getOrder() >= entry.getTotal()) {
            Log.deb("datagram with inconsistent header dropped at " +getAddress().toString()+":"+getPort());
            return;
        }
        PacketAccumulator accum;
        SessionId sid = new SessionId(entry);
        if (!sessionCache.containsKey(sid)) {
            accum = new PacketAccumulator();
            sessionCache.put(sid, accum);
        } else {
            accum = (PacketAccumulator)sessionCache.get(sid);
        }

        // A repeated order compares equal in the TreeSet and is not added again, so duplicate
        // packets never inflate the count.
        accum.add(entry);
        if (accum.isComplete() && listener!=null) {
            Object message = accum.buildObject();
            Object reply = listener.onMessage(this, message, rcvPacket.getSocketAddress());
            // The listener signals no reply with null or with the marshalling null object.
            if (reply!=null && !MarshallingUtils.getNullObject().equals(reply)) {
                Sender replySender = createReplySender();
                replySender.send(reply);
            }
            // drop the session
            sessionCache.remove(sid);
        }

    }

    public MessageListener getListener() {
        return listener;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /**
     * Reports the HOST_KEY address or the local host, not the socket's bound address; used here
     * only in log lines.
     */
    public InetAddress getAddress() {
        try {
            String host = System.getProperty(MessagingFactory.HOST_KEY);
            return host == null ? InetAddress.getLocalHost() : InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            Log.err(e);
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Little-endian, lowest byte first: bytes 02 01 00 00 give 2 + 1*256 = 258. This is the
     * inverse of DatagramSenderImpl.writeInteger.
     */
    static int readInteger(byte[] bytes, int offset) {
        return (bytes[offset]&0xFF)+((bytes[offset+1]&0xFF)*256)+((bytes[offset+2]&0xFF)*65536)+((bytes[offset+3]&0xFF)*65536*256);
    }

    /** Id of the datagram sender session. Since packets are not guaranteed to deliver in the same order
     *  as they sent, the order of them is messed up. Thus, in order to properly reconsruct message
     *  sender has to supply some ordering information which is used by the receiver. la TCP.
     */
    class SessionId {
        /**
         * Keyed by sender address as well as id, so two senders that pick the same id keep
         * separate accumulators.
         */
        SocketAddress address;
        int sessionId;
        public SessionId(PacketAccumulatorEntry entry) {
            address = entry.getSenderAddress();
            sessionId = entry.getSessionId();
        }
        public int hashCode() {
            return sessionId + 37*address.hashCode();
        }
        public boolean equals(Object obj) {
            assert obj instanceof SessionId;
            SessionId sid = (SessionId)obj;
            return sid.address.equals(address) && sid.sessionId == sessionId;
        }
        public boolean isExpired(){
            return false;
        }
    }

    /**
     * Collects one session's pieces in order; total stays -1 until the first piece sets it.
     */
    class PacketAccumulator{
        TreeSet set = new TreeSet();
        int total = -1;

        public void add(PacketAccumulatorEntry entry) throws SocketException {
            // Every piece of a session must carry the same total; a mismatch throws, and that
            // piece is dropped.
            if (total != -1 && total != entry.getTotal()) {
                throw new SocketException("packet total does not match its session");
            }
            total = entry.getTotal();
            set.add(entry);
        }

        public boolean isComplete(){
            // Orders are confined to 0..total-1 and kept unique, so a size equal to total means
            // every piece is present.
            return set.size() == total;
        }

        /**
         * Concatenates the payloads in ascending order and unmarshalls the result as one stream.
         */
        public Object buildObject() throws IOException, MarshallingException {
            Iterator iter = set.iterator();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while (iter.hasNext()) {
                PacketAccumulatorEntry packetAccumulatorEntry = (PacketAccumulatorEntry) iter.next();
                bos.write(packetAccumulatorEntry.getData());
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            return UnmarshallFactory.newInstance().unmarshall(bis);
        }

    }

    /**
     * One parsed datagram: its header fields plus a private copy of the payload, ordered by piece
     * number.
     */
    class PacketAccumulatorEntry implements Comparable{
        int order;
        int total;
        int sessionId;
        SocketAddress senderAddr;
        byte[] data;

        public PacketAccumulatorEntry(DatagramPacket packet) {
            // parsing to order, sessionId, total
            order = DatagramReceiverImpl.readInteger(packet.getData(),0);
            total = DatagramReceiverImpl.readInteger(packet.getData(),4);
            sessionId = DatagramReceiverImpl.readInteger(packet.getData(),8);

            data = new byte[packet.getLength()-12];
            // Copies the payload because the next receive overwrites rcvPacket's buffer.
            System.arraycopy(packet.getData(), packet.getOffset()+12, data, 0, packet.getLength()-12);
            senderAddr = packet.getSocketAddress();
        }

        public int compareTo(Object o) {
            PacketAccumulatorEntry entry = (PacketAccumulatorEntry)o;
            return order - entry.order;
        }


        public int getOrder() {
            return order;
        }

        public int getTotal() {
            return total;
        }

        public byte[] getData() {
            return data;
        }

        public int getSessionId() {
            return sessionId;
        }

        public SocketAddress getSenderAddress() {
            return senderAddr;
        }
    }
}
