/*
 * Wraps an SSLSocketFactory so that every socket it creates sends one fixed host name as its TLS
 * server name indication, whatever host the caller targets. Each createSocket overload lets the
 * delegate create the socket, then applySni rewrites the socket's SSL parameters. Cipher suite
 * queries pass straight through to the delegate.
 */
package ru.valtanor.crm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class SniSocketFactory extends SSLSocketFactory {
    public final SSLSocketFactory delegate;
    public final String host;

    public SniSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
        this.host = "portal.example";
    }

    /**
     * Non-SSL sockets are returned untouched. For SSL sockets the parameters are read, given a
     * single server name, and written back, because getSSLParameters returns a copy that takes
     * effect only through setSSLParameters.
     */
    public void applySni(Socket socket) {
        if (socket instanceof SSLSocket) {
            try {
                SSLSocket sslSocket = (SSLSocket) socket;
                SSLParameters params = sslSocket.getSSLParameters();
                // ensureAvailable runs inside the try, so if it or hostName throws, the failure is
                // swallowed along with the rest.
                NotificationChannels.SniHelper.ensureAvailable();
                params.setServerNames(Collections.singletonList(
                        NotificationChannels.SniHelper.hostName(host)));
                sslSocket.setSSLParameters(params);
            } catch (Throwable ignored) {
                // SNI не удалось задать — сокет остаётся как создан.
            }
        }
    }

    @Override public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override public Socket createSocket(Socket s, String requestedHost, int port, boolean autoClose) throws IOException {
        // Вместо переданного хоста используется закреплённый host.
        Socket socket = delegate.createSocket(s, host, port, autoClose);
        applySni(socket);
        return socket;
    }

    @Override public Socket createSocket(String requestedHost, int port) throws IOException {
        Socket socket = delegate.createSocket(requestedHost, port);
        applySni(socket);
        return socket;
    }

    @Override public Socket createSocket(String requestedHost, int port, InetAddress localHost, int localPort) throws IOException {
        Socket socket = delegate.createSocket(requestedHost, port, localHost, localPort);
        applySni(socket);
        return socket;
    }

    @Override public Socket createSocket(InetAddress address, int port) throws IOException {
        Socket socket = delegate.createSocket(address, port);
        applySni(socket);
        return socket;
    }

    @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        applySni(socket);
        return socket;
    }
}
