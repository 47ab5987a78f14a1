/*
 * Wraps the platform's default SSL socket factory so that each socket it hands out has SSLv3 taken
 * out of its enabled protocols, while cipher suites pass through unchanged. Every createSocket
 * overload first lets the wrapped factory make the socket and then runs it through noSSLv3. The
 * filter therefore applies however the caller opens the connection.
 */
package com.velrarel.libconnect.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Keeps SSLv3 off the connections to the service.
 */
public class NoSSLv3Compat {

    /**
     * Hands on to the default factory and takes "SSLv3" out of the enabled protocols of every
     * socket that it creates.
     */
    public static class NoSSLv3Factory extends SSLSocketFactory {
        /**
         * Read once, when the factory is constructed, so it is whatever default was installed at
         * that moment.
         */
        private final SSLSocketFactory mDelegate = HttpsURLConnection.getDefaultSSLSocketFactory();

        /**
         * Non-SSL sockets come back untouched. For SSL sockets the remaining protocols keep their
         * order, and if SSLv3 was the only one enabled, an empty list is set.
         */
        private static Socket noSSLv3(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                List<String> protocols = new ArrayList<>();
                for (String protocol : sslSocket.getEnabledProtocols()) {
                    if (!protocol.equals("SSLv3"))
                        protocols.add(protocol);
                }
                sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            }
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return mDelegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return mDelegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return noSSLv3(mDelegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return noSSLv3(mDelegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return noSSLv3(mDelegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return noSSLv3(mDelegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return noSSLv3(mDelegate.createSocket(address, port, localAddress, localPort));
        }
    }
}
