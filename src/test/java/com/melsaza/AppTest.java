/*
 * Base for Robolectric tests of the main screen. Before each test it resets VpnStatus to not
 * connected with zero bytes, creates OpenVPNService and registers its binder, so a bind to that
 * service gets this instance. After each test it stops a running VPN through the service's
 * management and tears the activity down. Helpers store an account and its servers the way a
 * provisioning answer does, start ConnectActivity, find views and drive the main looper.
 */
package com.melsaza;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.app.quick_zone_vpn.R;
import com.melsaza.NewDashboard.ConnectActivity;
import com.melsaza.Provisioning.Information;
import com.melsaza.Provisioning.ServerDetails;
import com.melsaza.fragments.ServerListFragment;
import com.melsaza.utilities.PrefManager;
import com.melsaza.utilities.ProtectedEncryption;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import standin.ProvisioningServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the main screen as the app does; the test plays the system: it binds OpenVPNService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = ShadowResourceNames.class)
public abstract class AppTest {

    protected static final String USERNAME = "zone-user";
    protected static final String PASSWORD = "zone-pass";

    protected Application app;
    protected PrefManager prefs;
    protected OpenVPNService service;
    protected ActivityController<ConnectActivity> controller;
    protected ConnectActivity activity;
    protected ServerListFragment serverList;

    @Before
    public void bindVpnService() {
        app = RuntimeEnvironment.getApplication();
        prefs = new PrefManager(app);
        // Resetting here keeps a state or byte count from an earlier test out of the new screen.
        VpnStatus.updateStateString("NOPROCESS", "", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        VpnStatus.updateByteCount(0, 0);
        Intent bind = new Intent(app, OpenVPNService.class).setAction("de.blinkt.openvpn.START_SERVICE");
        service = Robolectric.buildService(OpenVPNService.class, bind).create().get();
        // Robolectric starts no real service on a bind; this hands the created service's binder to
        // any bind for that component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), service.onBind(bind));
    }

    @After
    public void closeMainScreen() {
        if (service.getManagement() != null)
            service.getManagement().stopVPN(false);
        // controller is null when the screen was never started, or when a test has already
        // destroyed it and cleared the field.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    protected void setAccount(String username, String password) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_vpn_username", username).putString("pref_key_password", password).commit();
    }

    /** Stores the stand-in account's servers as a provisioning answer would. */
    protected void storeServers() throws Exception {
        // The account is set first because the encryption key is built from it, and Information
        // reads with a key built the same way.
        setAccount(USERNAME, PASSWORD);
        ProtectedEncryption.saveFile(ProvisioningServer.account().getJSONArray("servers").toString(),
                Information.serverConfigFile(app), Information.serverConfigKey(app));
    }

    protected ServerDetails storedServer(int index) {
        // Reads back through Information, so this throws NullPointerException when no list was
        // stored.
        return Information.fetchServerConfig(app).servers.get(index);
    }

    protected void startMainScreen() {
        controller = Robolectric.buildActivity(ConnectActivity.class).setup();
        activity = controller.get();
        idle();
        serverList = (ServerListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.server_list_container);
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected static void idle() {
        // Runs the tasks on the paused main looper that are due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Moves the clock forward and runs the tasks that fall due, for delayed posts such as
        // timed status changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls up to 1000 times, 20 ms apart, which comes to about 20 seconds. Each poll runs the
     * main looper first, so results that background threads post to it get handled.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
