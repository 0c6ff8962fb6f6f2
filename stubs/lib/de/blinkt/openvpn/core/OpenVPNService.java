package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_CONNECTED;
import static de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
import static de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
import static de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED;

/**
 * Plain stand-in for the outside OpenVPN engine's service. There is no tun device and no OpenVPN
 * protocol here: started for a profile, it really connects to the profile's remote (tcp, or udp
 * datagrams and their answers), steps through the engine's states with one exchange each, then
 * keeps exchanging once a second, reporting states and the bytes it really sent and received
 * through VpnStatus. Stopped, or when the remote fails, it reports NOPROCESS, not connected.
 */
public class OpenVPNService extends Service {

    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";

    private static final String[] HANDSHAKE = {"WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES"};
    private static final int TIMEOUT_MS = 5000;

    private final IBinder binder = new LocalBinder();
    private volatile Connection connection;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Unlike the library's service, which extends VpnService and builds a tun interface, this one
     * only opens a plain socket to the profile's remote on its own thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (connection != null)
            connection.stopVPN(true);
        if (profile != null) {
            ProfileManager.setConnectedVpnProfile(this, profile);
            connection = new Connection(profile);
            connection.thread.start();
        }
        return START_NOT_STICKY;
    }

    /**
     * The running connection's control, or null when none runs.
     */
    public OpenVPNManagement getManagement() {
        return connection;
    }

    private class Connection implements Runnable, OpenVPNManagement {
        private final VpnProfile profile;
        private final Thread thread = new Thread(this, "OpenVPNService");
        private volatile boolean stopped;
        private volatile boolean replaced;
        private volatile Closeable socket;
        private BufferedReader reader;
        private long in;
        private long out;

        Connection(VpnProfile profile) {
            this.profile = profile;
        }

        @Override
        public void run() {
            VpnStatus.updateStateString("CONNECTING", "", LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            try {
                InetSocketAddress remote = new InetSocketAddress(profile.mServerName, Integer.parseInt(profile.mServerPort));
                if (profile.mUseUdp) {
                    DatagramSocket udp = new DatagramSocket();
                    socket = udp;
                    udp.setSoTimeout(TIMEOUT_MS);
                    udp.connect(remote);
                } else {
                    Socket tcp = new Socket();
                    socket = tcp;
                    tcp.connect(remote, TIMEOUT_MS);
                    tcp.setSoTimeout(TIMEOUT_MS);
                    reader = new BufferedReader(new InputStreamReader(tcp.getInputStream(), StandardCharsets.UTF_8));
                    VpnStatus.updateStateString("TCP_CONNECT", "", LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
                }
                // Each engine state here is a single line or datagram answered by the remote,
                // where the library runs the real OpenVPN handshake.
                for (String step : HANDSHAKE) {
                    VpnStatus.updateStateString(step, "", in == 0 ? LEVEL_CONNECTING_NO_SERVER_REPLY_YET : LEVEL_CONNECTING_SERVER_REPLIED);
                    exchange(step);
                }
                VpnStatus.updateStateString("CONNECTED", "", LEVEL_CONNECTED);
                while (!stopped) {
                    Thread.sleep(1000);
                    exchange("PING");
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                if (!stopped)
                    Log.e("OpenVPNService", "Connection to " + profile.mServerName + " failed", e);
            } finally {
                close();
                if (connection == this)
                    connection = null;
                if (!replaced)
                    VpnStatus.updateStateString("NOPROCESS", "", LEVEL_NOTCONNECTED);
            }
        }

        private void exchange(String packet) throws IOException {
            byte[] data = (packet + "\n").getBytes(StandardCharsets.UTF_8);
            int answered;
            if (socket instanceof Socket) {
                OutputStream stream = ((Socket) socket).getOutputStream();
                stream.write(data);
                stream.flush();
                String answer = reader.readLine();
                if (answer == null)
                    throw new IOException("The server closed the connection");
                answered = answer.length() + 1;
            } else {
                DatagramSocket udp = (DatagramSocket) socket;
                udp.send(new DatagramPacket(data, data.length));
                DatagramPacket answer = new DatagramPacket(new byte[1500], 1500);
                udp.receive(answer);
                answered = answer.getLength();
            }
            out += data.length;
            in += answered;
            VpnStatus.updateByteCount(in, out);
        }

        @Override
        public boolean stopVPN(boolean replaceConnection) {
            replaced = replaceConnection;
            stopped = true;
            thread.interrupt();
            close();
            return true;
        }

        private void close() {
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
