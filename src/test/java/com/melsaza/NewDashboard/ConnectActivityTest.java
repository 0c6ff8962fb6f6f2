/*
 * Drives ConnectActivity through its server list, connection view and settings, checking what the
 * user would see. Each test stores servers or an account, starts the screen, then clicks views or
 * feeds VpnStatus states and byte counts. It then checks views, toasts and the stored connection
 * state. The expected names, counts and texts follow from the servers of the stored account.
 */
package com.melsaza.NewDashboard;

import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.quick_zone_vpn.R;
import com.github.lzyzsd.circleprogress.CircleProgress;
import com.melsaza.AppTest;
import com.melsaza.fragments.SettingsFragmentTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import de.blinkt.openvpn.core.VpnStatus;

import static de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_CONNECTED;
import static de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConnectActivityTest extends AppTest {

    private RecyclerView rows() {
        return view(R.id.list_view_server_list);
    }

    /**
     * The spinner holds one more item than there are servers, the Select Server placeholder at
     * index 0. So three stored servers give four items, and server 1 sits at spinner index 2,
     * while the rows list the servers without a placeholder.
     */
    @Test
    public void showsStoredServersInSpinnerAndRows() throws Exception {
        storeServers();
        startMainScreen();
        Spinner spinner = view(R.id.spinner);
        assertEquals(4, spinner.getAdapter().getCount());
        assertEquals("Select Server", spinner.getAdapter().getItem(0));
        assertEquals("Du TCP", spinner.getAdapter().getItem(2));
        assertEquals(3, rows().getAdapter().getItemCount());
        assertEquals("Etisalat Wifi Tunnel", ((TextView) rows().getChildAt(0).findViewById(R.id.tv_server_name)).getText());
        assertEquals(View.GONE, view(R.id.no_server_text).getVisibility());
    }

    @Test
    public void withoutServersShowsNoServerTextAndQuickConnectFindsNone() {
        // a server chosen from an earlier list that can no longer be read
        prefs.setServerValue(2);
        // With no readable file, the spinner holds only the placeholder.
        startMainScreen();
        assertEquals(View.VISIBLE, view(R.id.no_server_text).getVisibility());
        assertEquals(1, ((Spinner) view(R.id.spinner)).getAdapter().getCount());
        view(R.id.quick_connect).performClick();
        assertEquals("Server list is empty", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The placeholder is selected at first, so the spinner's connect button does nothing: no toast
     * and no state change.
     */
    @Test
    public void connectDoesNothingOnPlaceholderAndIsRefusedWhenExpired() throws Exception {
        storeServers();
        startMainScreen();
        view(R.id.connect_button_server_spinner).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED, prefs.getConnectionState());

        // With validity expired, each of the three connect paths, the spinner button, a row and
        // quick connect, must refuse with the same message. Index 1 is the first real server.
        prefs.setIsValidityExpired(true);
        ((Spinner) view(R.id.spinner)).setSelection(1);
        idle();
        View[] connects = {view(R.id.connect_button_server_spinner),
                rows().getChildAt(1).findViewById(R.id.connect_layout), view(R.id.quick_connect)};
        for (View connect : connects) {
            // Reset before each click, so the toast read is the one that click made.
            ShadowToast.reset();
            connect.performClick();
            idleFor(500);
            assertEquals("Your validity expired", ShadowToast.getTextOfLatestToast());
        }
        // No refusal may leave a connection behind or show the connection view.
        assertEquals(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED, prefs.getConnectionState());
        assertEquals(View.GONE, view(R.id.data_layout).getVisibility());
    }

    @Test
    public void vpnStatesAndTrafficReachTheConnectionScreen() throws Exception {
        storeServers();
        startMainScreen();
        serverList.startConnection(storedServer(1), true);
        idle();
        // The visible container and the 0.4 alpha are what connecting sets.
        assertEquals(View.VISIBLE, view(R.id.data_layout).getVisibility());
        assertEquals(0.4f, view(R.id.action_refresh).getAlpha(), 0.01f);

        VpnStatus.updateStateString("AUTH", "", LEVEL_CONNECTING_SERVER_REPLIED);
        // idleFor lets the connection view's delayed updates run before the progress and the text
        // are read.
        idleFor(1000);
        assertEquals(45, ((CircleProgress) view(R.id.connection_progress)).getProgress());
        assertEquals("Acme Link AUTH...", text(R.id.connecting_text));

        TextView rowName = rows().getChildAt(0).findViewById(R.id.tv_server_name);
        // The row name is overwritten so that the last check shows the connected state redraws the
        // rows.
        rowName.setText("stale");
        long connectedAt = SystemClock.elapsedRealtime();
        VpnStatus.updateStateString("CONNECTED", "", LEVEL_CONNECTED);
        idle();
        assertEquals(View.VISIBLE, view(R.id.connected_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.connecting_layout).getVisibility());
        // the session time starts at CONNECTED, not when the connecting view was made
        assertTrue(((Chronometer) view(R.id.session_time_text)).getBase() >= connectedAt);
        assertEquals(ConnectActivity.VPN_CONNECTION_STATE.CONNECTED, prefs.getConnectionState());
        assertEquals("Connected to Du TCP", text(R.id.status_text));
        assertEquals("Etisalat Wifi Tunnel", rowName.getText().toString());

        // From zero counts, the first update's differences equal its totals, so 3072 in gives 3.0
        // KB/s and 3.0 KB, and 1024 out gives 1.0 KB/s and 1.0 KB.
        VpnStatus.updateByteCount(3072, 1024);
        idle();
        assertEquals("3.0 KB/s", text(R.id.download_speed_text));
        assertEquals("1.0 KB/s", text(R.id.upload_speed_text));
        assertEquals("3.0 KB", text(R.id.download_volume_text));
        assertEquals("1.0 KB", text(R.id.upload_volume_text));
    }

    /**
     * Each of the three controls must end a connected session the same way. Disconnecting...
     * appears at once and refresh returns to full alpha. After two seconds the idle status,
     * NOT_CONNECTED and a hidden connection view follow. On a connected server, the spinner's
     * connect button acts as a disconnect.
     */
    @Test
    public void cancelDisconnectAndSpinnerButtonEachDisconnect() throws Exception {
        storeServers();
        startMainScreen();
        int[] disconnects = {R.id.cancel_connection, R.id.disconnect_connection, R.id.connect_button_server_spinner};
        for (int disconnect : disconnects) {
            serverList.startConnection(storedServer(1), true);
            VpnStatus.updateStateString("CONNECTED", "", LEVEL_CONNECTED);
            idle();
            view(disconnect).performClick();
            assertEquals("Disconnecting...", text(R.id.status_text));
            assertEquals(1f, view(R.id.action_refresh).getAlpha(), 0.01f);
            // Two seconds of clock let the delayed end of the disconnect run.
            idleFor(2000);
            assertEquals("You are not connected to any server", text(R.id.status_text));
            assertEquals(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED, prefs.getConnectionState());
            assertEquals(View.GONE, view(R.id.data_layout).getVisibility());
        }
        // the user leaves at once after disconnecting
        serverList.startConnection(storedServer(1), true);
        view(R.id.disconnect_connection).performClick();
        // Destroying the screen before the delayed disconnect work runs must not throw once the
        // clock moves on. controller is cleared so that closeMainScreen does not destroy the
        // screen a second time.
        controller.pause().stop().destroy();
        controller = null;
        idleFor(2000);
    }

    /**
     * The username preference's summary shows the stored value, and follows a later change made
     * straight to the preferences without reopening the screen.
     */
    @Test
    public void settingsControlOpensSettingsWhoseSummaryFollowsTheUsername() {
        setAccount("first-user", "secret");
        startMainScreen();
        view(R.id.action_settings).performClick();
        idle();
        SettingsFragmentTest settings = (SettingsFragmentTest) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("first-user", settings.findPreference("pref_key_vpn_username").getSummary());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_vpn_username", "second-user").commit();
        assertEquals("second-user", settings.findPreference("pref_key_vpn_username").getSummary());
    }
}
