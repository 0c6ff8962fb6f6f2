/*
 * For each server listed in account.json, opens an echo service at that server's address and port:
 * protocol 5 gets UDP, 6 gets plain TCP, and any other number gets TLS. Each listener, each
 * accepted client and the UDP loop runs on its own thread. A TLS client's handshake is completed
 * first, so its SNI name can be recorded before echoing starts. close() closes every socket, and
 * the threads blocked on those sockets then end quietly, since start() swallows the exceptions.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Plain stand-in for the provider's VPN servers, which can't be had here: for each server that
 * account.json lists, an echo server on this machine at its address and port: UDP for protocol
 * 5, plain TCP for 6, and TLS (certificate vpn-server.p12) for the tunnel protocols. It keeps the
 * SNI names that TLS clients send.
 */
public class VpnServer implements Closeable {

    public final List<String> requestedServerNames = new CopyOnWriteArrayList<>();
    private final List<Closeable> sockets = new CopyOnWriteArrayList<>();

    public VpnServer() throws Exception {
        JSONArray servers = ProvisioningServer.account().getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            InetAddress address = InetAddress.getByName(server.getString("ip"));
            int port = server.getInt("port");
            switch (server.getInt("protocol")) {
                case 5:
                    DatagramSocket udp = new DatagramSocket(port, address);
                    sockets.add(udp);
                    start(() -> echo(udp));
                    break;
                case 6:
                    listen(new ServerSocket(port, 50, address));
                    break;
                default:
                    listen(tls().getServerSocketFactory().createServerSocket(port, 50, address));
            }
        }
    }

    private static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/servers/vpn-server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void listen(ServerSocket listener) {
        sockets.add(listener);
        start(() -> {
            while (true) {
                Socket client = listener.accept();
                sockets.add(client);
                start(() -> echo(client));
            }
        });
    }

    private void echo(Socket client) throws IOException, ReflectiveOperationException {
        if (client instanceof SSLSocket) {
            ((SSLSocket) client).startHandshake();
            requestedServerNames.add(requestedServerName(((SSLSocket) client).getSession()));
        }
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            out.flush();
        }
        client.close();
    }

    /**
     * The SNI name the client sent. Conscrypt, the TLS provider under Robolectric, gives it only
     * through its own session type there.
     */
    private static String requestedServerName(SSLSession session) throws ReflectiveOperationException {
        Method name = session.getClass().getMethod("getRequestedServerName");
        name.setAccessible(true);
        return (String) name.invoke(session);
    }

    private void echo(DatagramSocket udp) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        while (true) {
            udp.receive(packet);
            udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            packet.setLength(1500);
        }
    }

    private interface Work {
        void run() throws Exception;
    }

    private static void start(Work work) {
        new Thread(() -> {
            try {
                work.run();
            } catch (Exception ignored) {
                // the socket was closed
            }
        }, "VpnServer").start();
    }

    @Override
    public void close() throws IOException {
        for (Closeable socket : sockets)
            socket.close();
    }
}
