/*
 * Adapts Android's SSLSockets API to the AlpnSupport interface for negotiating the application
 * protocol (ALPN). It recognises sockets the platform can handle, writes the offered protocol
 * names into the socket's SSL parameters, and reads the negotiated protocol back afterwards.
 */
package unnamed;

import android.net.ssl.SSLSockets;
import android.os.Build;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public final class AlpnSocketAdapter implements AlpnSupport {
    @Override
    public final boolean matchesSocket(SSLSocket sslSocket) {
        return SSLSockets.isSupportedSocket(sslSocket);
    }

    @Override
    public final String getSelectedProtocol(SSLSocket sslSocket) {
        String protocol = sslSocket.getApplicationProtocol();
        // An empty string means no protocol was negotiated, so it is mapped to null; callers then
        // need to check only one "none" value.
        return (protocol == null || protocol.equals("")) ? null : protocol;
    }

    @Override
    public final void configureTlsExtensions(SSLSocket sslSocket, String hostname, List protocols) throws IOException {
        try {
            SocketUtils.configureSocket(sslSocket);
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            PlatformInit platform = PlatformInit.INSTANCE;
            // The offered names replace any application protocols already held in the parameters,
            // and only take effect once the copy is written back on the next line.
            sslParameters.setApplicationProtocols(Utilities.protocolNames(protocols).toArray(new String[0]));
            sslSocket.setSSLParameters(sslParameters);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the platform is rethrown as IOException, so callers
            // see it as an ordinary connection failure.
            throw new IOException("Android internal error", e);
        }
    }

    @Override
    public final boolean isSupported() {
        // Reading the instance makes sure the platform class is initialized.
        PlatformInit platform = PlatformInit.INSTANCE;
        // SSLSockets exists only from API level 29.
        return Utilities.isPlatformAvailable() && Build.VERSION.SDK_INT >= 29;
    }
}
