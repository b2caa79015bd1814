/*
 * Wraps another SSL socket factory so that every socket made by any of its five createSocket
 * overloads gets TLSv1.2 as its only enabled protocol. Cipher suite queries pass straight through
 * to the wrapped factory unchanged.
 */
package com.an1.unpackdata;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the given factory and turns TLSv1.2 on for every socket it makes
 * (old Android versions support it but leave it off).
 */
final class Tls12SocketFactory extends SSLSocketFactory {
    /**
     * Does the real socket creation; every call on this factory is forwarded to it.
     */
    private final SSLSocketFactory delegate;

    Tls12SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Replaces the enabled protocol list with TLSv1.2 alone; a socket that is not an SSLSocket is
     * returned unchanged.
     */
    private static Socket tls12(Socket s) {
        if (s instanceof SSLSocket) ((SSLSocket) s).setEnabledProtocols(new String[]{"TLSv1.2"});
        return s;
    }

    @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }

    @Override public Socket createSocket() throws IOException {
        return tls12(delegate.createSocket());
    }
    /**
     * Layers TLS over the already connected socket s; autoClose decides whether closing the TLS
     * socket also closes s.
     */
    @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return tls12(delegate.createSocket(s, host, port, autoClose));
    }
    @Override public Socket createSocket(String host, int port) throws IOException {
        return tls12(delegate.createSocket(host, port));
    }
    @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
        return tls12(delegate.createSocket(host, port, local, localPort));
    }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException {
        return tls12(delegate.createSocket(host, port));
    }
    @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
        return tls12(delegate.createSocket(host, port, local, localPort));
    }
}
