package com.ixnovia.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for ldaps URLs, named to JNDI by its class name in
 * java.naming.ldap.factory.socket; JNDI obtains it through the static getDefault. The sockets are
 * the JVM's default SSL sockets, so the server certificate is checked against the trust store the
 * JVM is given (javax.net.ssl.trustStore).
 */
public class LDAPSSLSocketFactory extends SocketFactory {

    /**
     * Taken from the JVM default, whose SSL settings are read once, so javax.net.ssl.trustStore
     * must be set before the first SSL connection in the JVM.
     */
    private final SocketFactory ssl = SSLSocketFactory.getDefault();

    /**
     * Called by JNDI by reflection.
     *
     * @return a new factory
     */
    public static SocketFactory getDefault() {
        // Each call gives a new instance, but all of them wrap the same default SSL factory.
        return new LDAPSSLSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket, for callers that connect it themselves, for example with a
        // timeout.
        return ssl.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return ssl.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return ssl.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return ssl.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return ssl.createSocket(address, port, localAddress, localPort);
    }
}
