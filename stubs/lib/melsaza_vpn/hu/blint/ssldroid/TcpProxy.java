package melsaza_vpn.hu.blint.ssldroid;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the outside SSL tunnel library: serve() listens on the local port (loopback) and
 * relays each local connection both ways over TLS to the remote host and port, sending the given
 * SNI. The app gives no CA for the tunnel, so the server's certificate is not checked, and with
 * an empty key file no client certificate is sent; this stand-in takes no other key file.
 */
public class TcpProxy {

    private final String tunnelName;
    private final int listenPort;
    private final String tunnelHost;
    private final int tunnelPort;
    private final String sni;
    private ServerSocket listener;
    private final List<Socket> openSockets = new CopyOnWriteArrayList<>();

    public TcpProxy(String tunnelName, int listenPort, String tunnelHost, int tunnelPort,
                    String keyFile, String keyPass, String sni, Context context) {
        this.tunnelName = tunnelName;
        this.listenPort = listenPort;
        this.tunnelHost = tunnelHost;
        this.tunnelPort = tunnelPort;
        this.sni = sni;
    }

    public void serve() throws IOException {
        listener = new ServerSocket(listenPort, 50, InetAddress.getLoopbackAddress());
        final ServerSocket accepting = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket local = accepting.accept();
                        openSockets.add(local);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                relay(local);
                            }
                        }, tunnelName + " relay").start();
                    }
                } catch (IOException e) {
                    Log.d(tunnelName, "Tunnel listener closed: " + e.getMessage());
                }
            }
        }, tunnelName + " listener").start();
    }

    private void relay(final Socket local) {
        try {
            // Layered on a plain connection, the TLS socket sends the given host name as SNI.
            final SSLSocket remote = (SSLSocket) trustingContext().getSocketFactory().createSocket(
                    new Socket(tunnelHost, tunnelPort), sni.isEmpty() ? tunnelHost : sni, tunnelPort, true);
            openSockets.add(remote);
            remote.startHandshake();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    pump(remote, local);
                }
            }, tunnelName + " downlink").start();
            pump(local, remote);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            Log.e(tunnelName, "Tunnel to " + tunnelHost + ":" + tunnelPort + " failed", e);
            close(local);
        }
    }

    /**
     * Copies from one socket to the other until either side ends, then closes both.
     */
    private void pump(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException ignored) {
        }
        close(from);
        close(to);
    }

    private static SSLContext trustingContext() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context;
    }

    private void close(Socket socket) {
        openSockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public void stop() {
        try {
            if (listener != null)
                listener.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : openSockets)
            close(socket);
    }
}
