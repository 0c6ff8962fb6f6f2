/*
 * Drives connections from the server list to the OpenVPN engine. Each test stores servers, opens
 * the main screen and calls startConnection directly. launchedProfile then catches the LaunchVPN
 * intent, grants the VPN permission and returns the profile. startEngine hands the resulting
 * service intent to the service by hand. The tests check the profile's remote, the connected
 * layout, traffic counts, disconnecting, and an unreachable server.
 */
package com.melsaza.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.app.quick_zone_vpn.R;
import com.melsaza.AppTest;
import com.melsaza.NewDashboard.ConnectActivity;
import com.melsaza.Tunnel.LaunchVPN;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ConnectException;
import java.net.Socket;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import standin.VpnServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connections begin behind the expiry check, at ServerListFragment.startConnection, since the
 * stand-in account has expired.
 */
public class VpnConnectionTest extends AppTest {

    /** Waits for the worker to launch LaunchVPN, runs it and returns the profile it was given. */
    private VpnProfile launchedProfile() throws InterruptedException {
        // peek leaves the intent queued, so polling for it does not consume the one taken on the
        // next line.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        // The extra is the key under which ProfileManager holds the profile to connect.
        VpnProfile profile = ProfileManager.get(app, launch.getStringExtra(LaunchVPN.EXTRA_KEY));
        // Started services are cleared so that the next one startEngine takes is the one LaunchVPN
        // starts after the permission result.
        shadowOf(app).clearStartedServices();
        LaunchVPN launchVpn = Robolectric.buildActivity(LaunchVPN.class, launch).create().get();
        // the user allows the VPN
        shadowOf(launchVpn).receiveResult(shadowOf(launchVpn).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(launchVpn.isFinishing());
        return profile;
    }

    /** Plays the system: starts OpenVPNService as LaunchVPN asked. */
    private void startEngine(VpnProfile profile) {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(profile.getUUID().toString(), start.getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID));
        // Robolectric records startService without running the service, so onStartCommand is
        // called here by hand.
        service.onStartCommand(start, 0, 1);
    }

    @Test
    public void tunnelServerConnectsThroughLocalTlsTunnelAndDisconnects() throws Exception {
        try (VpnServer vpnServer = new VpnServer()) {
            storeServers();
            startMainScreen();
            serverList.startConnection(storedServer(0), true);
            VpnProfile profile = launchedProfile();
            assertEquals("127.0.0.1", profile.mServerName);
            assertFalse(profile.mUseUdp);
            int tunnelPort = Integer.parseInt(profile.mServerPort);
            assertTrue(tunnelPort >= 1196 && tunnelPort <= 1214);

            startEngine(profile);
            waitFor(() -> prefs.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTED);
            // The list holds exactly one server name, the one the tunnel presented to VpnServer.
            assertEquals("[vpn.quickzone.test]", vpnServer.requestedServerNames.toString());
            assertEquals(View.VISIBLE, view(R.id.connected_layout).getVisibility());
            // The download volume ends in " B" once byte counts from the engine's exchanges reach
            // the screen.
            waitFor(() -> text(R.id.download_volume_text).endsWith(" B"));

            view(R.id.disconnect_connection).performClick();
            // After disconnecting, the engine drops its management and the tunnel port must refuse
            // connections. Reaching fail means the listener survived.
            waitFor(() -> service.getManagement() == null);
            try (Socket tunnel = new Socket("127.0.0.1", tunnelPort)) {
                fail("the tunnel still listens");
            } catch (ConnectException expected) {
            }
        }
    }

    @Test
    public void tcpAndUdpServersConnectDirectly() throws Exception {
        try (VpnServer vpnServer = new VpnServer()) {
            storeServers();
            startMainScreen();
            serverList.startConnection(storedServer(1), true);
            VpnProfile tcp = launchedProfile();
            assertEquals("127.0.0.1 47432 udp=false", tcp.mServerName + " " + tcp.mServerPort + " udp=" + tcp.mUseUdp);

            // A second startConnection follows without disconnecting the first. Only the UDP
            // profile is handed to the engine.
            serverList.startConnection(storedServer(2), true);
            VpnProfile udp = launchedProfile();
            assertEquals("127.0.0.1 47433 udp=true", udp.mServerName + " " + udp.mServerPort + " udp=" + udp.mUseUdp);
            startEngine(udp);
            waitFor(() -> prefs.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTED);
            assertEquals(View.VISIBLE, view(R.id.connected_layout).getVisibility());
        }
    }

    @Test
    public void unreachableServerEndsNotConnected() throws Exception {
        // No VpnServer runs here, so the engine's connect to the TCP server fails.
        storeServers();
        startMainScreen();
        serverList.startConnection(storedServer(1), true);
        startEngine(launchedProfile());
        waitFor(() -> service.getManagement() == null);
        idle();
        // The engine's NOPROCESS appears in the connecting text after the server name, while the
        // stored state stays CONNECTING.
        assertEquals("NOPROCESS", VpnStatus.currentState);
        assertEquals("Acme Link NOPROCESS...", text(R.id.connecting_text));
        assertEquals(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING, prefs.getConnectionState());
    }
}
