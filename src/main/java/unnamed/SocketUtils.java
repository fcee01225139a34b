/*
 * Turns on TLS session tickets for a socket through the platform's SSLSockets helper, which needs
 * API 29.
 */
package unnamed;

import android.net.ssl.SSLSockets;

import javax.net.ssl.SSLSocket;

public final class SocketUtils {
    private SocketUtils() {
    }

    /** Enables TLS session tickets on the socket. */
    public static void configureSocket(SSLSocket sslSocket) {
        SSLSockets.setUseSessionTickets(sslSocket, true);
    }
}
