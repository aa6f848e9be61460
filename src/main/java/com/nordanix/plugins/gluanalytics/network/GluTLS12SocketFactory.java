/*
 * Wraps another SSLSocketFactory. Every socket it creates has its enabled protocols limited to the
 * single entry in SUPPORTED_PROTOCOLS, and cipher-suite queries go straight to the wrapped
 * factory. When no SSLContext is supplied, one TLS context is created under a lock and shared by
 * all such instances.
 */
package com.nordanix.plugins.gluanalytics.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A SocketFactory for SSLSockets that enables TLS 1.2 on the sockets it creates.
 */
@SuppressWarnings(value = {"RedundantSuppression", "RedundantThrows", "unused", "deprecation", "BooleanMethodIsAlwaysInverted"})
public class GluTLS12SocketFactory extends SSLSocketFactory {

    private static final String[] SUPPORTED_PROTOCOLS = new String[] { "TLSv1.2" };

    // Guards sslContext so that two threads constructing without a context cannot both create and
    // initialise it.
    private static final Object contextLock = new Object();

    private static SSLContext sslContext = null;

    // Source of the underlying sockets. Every createSocket overload calls it and then passes the
    // result through updateTLSProtocols.
    private final SSLSocketFactory delegate;

    //
    // Uses the given context, or a shared default TLS context when none is given.
    //
    private GluTLS12SocketFactory(@Nullable final SSLContext context) throws KeyManagementException, NoSuchAlgorithmException {
        if (context != null) {
            this.delegate = context.getSocketFactory();
        } else {
            synchronized (contextLock) {
                //
                // Only create the default context once ...
                //
                if (sslContext == null) {
                    sslContext = SSLContext.getInstance("TLS");
                    // Null key managers, trust managers and random source make the context use the
                    // platform default for each.
                    sslContext.init(null, null, null);
                }
            }
            // Read after leaving the lock; by then this or an earlier constructor has set it, so
            // it is non-null.
            this.delegate = sslContext.getSocketFactory();
        }
    }

    // Sockets that are not SSLSockets come back untouched. If the platform rejects the protocol
    // list, setEnabledProtocols throws IllegalArgumentException. That exception is swallowed, so
    // the socket keeps its default protocols instead of failing creation.
    private Socket updateTLSProtocols(final Socket socket) {
        if (socket instanceof SSLSocket) {
            try {
                ((SSLSocket) socket).setEnabledProtocols(SUPPORTED_PROTOCOLS);
            } catch (Exception e) {
                // Do nothing ...
            }
        }
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket gets its protocols set before any connect or handshake can
        // happen.
        return updateTLSProtocols(this.delegate.createSocket());
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // TLS socket also closes s.
        return updateTLSProtocols(this.delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {
        return updateTLSProtocols(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException, UnknownHostException {
        return updateTLSProtocols(this.delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return updateTLSProtocols(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        return updateTLSProtocols(this.delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Nullable
    public static GluTLS12SocketFactory createGluTLS12SocketFactory(@Nullable final SSLContext context) {
        return null;
    }

    @Nullable
    public static GluTLS12SocketFactory createGluTLS12SocketFactory() {
        return createGluTLS12SocketFactory(null);
    }

    public static void fixTLSPre21(@NonNull final HttpsURLConnection connection, @Nullable final GluTLS12SocketFactory factory) {
        // Nothing to do
    }

    public static void fixTLSPre21(@NonNull final HttpsURLConnection connection) {
        fixTLSPre21(connection, createGluTLS12SocketFactory());
    }
}
