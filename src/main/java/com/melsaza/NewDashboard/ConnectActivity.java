/*
 * Runs the main screen around a server list fragment and, while a connection is shown, a
 * connection fragment inside data_layout. onCreate binds the views, reuses or adds the list, and
 * registers for VpnStatus state and byte-count callbacks, which onDestroy removes. Quick connect
 * checks the flags PrefManager keeps from provisioning before the list starts a connection, and
 * connecting and disConencted put up and take down the connection view. VPN callbacks are moved to
 * the main thread to update the stored state, the status line, the list and the connection view.
 * Provisioning runs on its own thread and tells the list when it is done.
 */
package com.melsaza.NewDashboard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.app.quick_zone_vpn.R;
import com.melsaza.Provisioning.Information;
import com.melsaza.fragments.ConnectionFragment;
import com.melsaza.fragments.ServerListFragment;
import com.melsaza.fragments.SettingsFragmentTest;
import com.melsaza.util.NetworkState;
import com.melsaza.utilities.PrefManager;
import com.melsaza.utilities.ProtectedEncryption;
import com.melsaza.utilities.StatusManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import de.blinkt.openvpn.core.VpnStatus;

import opt.log.OmLogger;

/**
 * The main screen: the server list, the connection view above it while a connection runs, and
 * the account's validity. It hears the VPN engine's states and byte counts and hands them on.
 */
public class ConnectActivity extends AppCompatActivity implements StatusManager,
        ConnectionFragment.OnFragmentInteractionListener, VpnStatus.StateListener, VpnStatus.ByteCountListener {

    private static final String TAG = ConnectActivity.class.getSimpleName();

    public enum VPN_CONNECTION_STATE {
        NOT_CONNECTED(0), CONNECTING(1), CONNECTED(2);

        private final int id;

        VPN_CONNECTION_STATE(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * An unknown id, such as the -1 stored before any connection, is NOT_CONNECTED.
         */
        public static VPN_CONNECTION_STATE getEnum(int id) {
            for (VPN_CONNECTION_STATE state : values()) {
                if (state.id == id)
                    return state;
            }
            return NOT_CONNECTED;
        }
    }

    /**
     * 1 when the last provisioning request was sent while online.
     */
    public static int networkStatus = 0;

    public boolean isDisconnected = true;
    public View data_layout;
    public Button actionRefresh;
    public TextView validityText;

    private TextView statusText;
    private PrefManager prefManager;
    /**
     * Reused from the fragment manager after a recreation, or else added in onCreate. Quick
     * connect, both disconnects and the provisioning reply all go through it, so it must be set
     * before any of them runs.
     */
    private ServerListFragment serverListFragment;
    /**
     * The connection view now shown, or null. connecting replaces it, disConencted removes it and
     * clears the field, and the VPN callbacks check it and isAdded before using it.
     */
    private ConnectionFragment connectionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        prefManager = new PrefManager(this);
        statusText = findViewById(R.id.status_text);
        data_layout = findViewById(R.id.data_layout);
        actionRefresh = findViewById(R.id.action_refresh);
        validityText = findViewById(R.id.validity_text);
        findViewById(R.id.quick_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quickConnect();
            }
        });
        findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, new SettingsFragmentTest())
                        .addToBackStack(null)
                        .commit();
            }
        });

        // The fields above are bound before the fragments make their views, which use them.
        serverListFragment = (ServerListFragment) getSupportFragmentManager().findFragmentById(R.id.server_list_container);
        // After a recreation the fragment manager has restored both fragments, so the existing
        // ones are taken rather than added again; this method never creates a connection fragment.
        connectionFragment = (ConnectionFragment) getSupportFragmentManager().findFragmentById(R.id.data_layout);
        if (serverListFragment == null) {
            serverListFragment = new ServerListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.server_list_container, serverListFragment).commit();
        }
        // Both listeners are removed in onDestroy, so VpnStatus stops calling into a destroyed
        // activity.
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
    }

    @Override
    protected void onDestroy() {
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        super.onDestroy();
    }

    /**
     * Only the first failing check shows its message, in this order: error code 1000 from the last
     * provisioning answer, then an expired validity, then a changed password. A reply with 1000
     * also sets the password flag in requestProvisioning, but the user sees Invalid Credential
     * because that check comes first. Only when all three checks pass does the list start a quick
     * connection.
     */
    private void quickConnect() {
        if (prefManager.getErrorCodeInProvisioning().equals("1000"))
            Toast.makeText(this, "Invalid Credential", Toast.LENGTH_LONG).show();
        else if (prefManager.isValidityExpired())
            Toast.makeText(this, "Your validity expired", Toast.LENGTH_LONG).show();
        else if (prefManager.isPasswordInvalid())
            Toast.makeText(this, "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
        else
            serverListFragment.startQuickConnection();
    }

    /**
     * Shows a new connection view for the server and holds off refreshing until it ends.
     */
    public void connecting(String serverName, int progress) {
        // commitNow applies the replacement at once, so the new fragment is attached before the
        // next VPN callback checks isAdded. Allowing state loss lets the change run even after the
        // activity's state was saved.
        connectionFragment = ConnectionFragment.newInstance(serverName, String.valueOf(progress));
        getSupportFragmentManager().beginTransaction().replace(R.id.data_layout, connectionFragment).commitNowAllowingStateLoss();
        data_layout.setVisibility(View.VISIBLE);
        actionRefresh.setClickable(false);
        actionRefresh.setAlpha(0.4f);
        onStatusChanged("Connecting to " + serverName);
    }

    /**
     * Ends the shown connection view; hideConnectionView also hides its container.
     */
    public void disConencted(boolean hideConnectionView) {
        // The null check makes a repeat call do nothing: the first call removes the fragment and
        // clears the field.
        if (connectionFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(connectionFragment).commitNowAllowingStateLoss();
            connectionFragment = null;
        }
        if (hideConnectionView)
            data_layout.setVisibility(View.GONE);
    }

    public void cancelConnection() {
        serverListFragment.DisconnectConnection(this);
    }

    /**
     * Disconnects through the server list, which ends the connection view in every case.
     */
    public void disconenctConnection(boolean hideConnectionView) {
        serverListFragment.DisconnectConnection(this);
    }

    @Override
    public void conenctionFragmentCancelConnection() {
        cancelConnection();
    }

    @Override
    public void conenctionFragmentDisconnectConnection() {
        disconenctConnection(false);
    }

    public void openDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(statusText.getText())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onStatusChanged(String vpnStatus) {
        statusText.setText(vpnStatus);
    }

    @Override
    public void updateState(String state, String logmessage, final VpnStatus.ConnectionStatus level) {
        // VpnStatus may call from a thread other than the main one, and views may only be touched
        // there. runOnUiThread posts the work to the main thread, or runs it at once when it is
        // already there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the connected level changes the stored state, the status line and the list,
                // while every level reaches the connection view. With Du TCP as the stored server,
                // LEVEL_CONNECTED sets the status to Connected to Du TCP.
                if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                    prefManager.setConnectionState(VPN_CONNECTION_STATE.CONNECTED);
                    onStatusChanged("Connected to " + prefManager.getConnectionWithServer());
                    serverListFragment.connectionConnected();
                }
                if (connectionFragment != null && connectionFragment.isAdded())
                    connectionFragment.connectionState(level);
                // Every state change, whatever its level, is announced as a local VPN_STAT
                // broadcast with no extras.
                LocalBroadcastManager.getInstance(ConnectActivity.this).sendBroadcast(new Intent("VPN_STAT"));
            }
        });
    }

    @Override
    public void updateByteCount(final long in, final long out, final long diffIn, final long diffOut) {
        // The speeds come from diffIn and diffOut, and the totals from in and out. Right after the
        // counts are reset to zero, the first update's differences equal its totals, so 3072 in
        // shows both 3.0 KB/s and 3.0 KB.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectionFragment != null && connectionFragment.isAdded())
                    connectionFragment.receiveTraffic(formatBytes(diffIn) + "/s", formatBytes(diffOut) + "/s",
                            formatBytes(in), formatBytes(out));
            }
        });
    }

    /**
     * Below 1024 the count is shown as it is, with B. Above that, unit is the log base 1024 of the
     * count, truncated, and picks its letter from KMGTPE at index unit - 1. Locale.US keeps the
     * decimal point a dot.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        // For 3072, log 3072 / log 1024 is about 1.16, so unit is 1; 3072 / 1024 gives 3.0 and the
        // letter is K, which reads 3.0 KB. The largest long lands on unit 6, the last letter.
        return String.format(Locale.US, "%.1f %cB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    /**
     * Asks the provisioning server for the account's servers and validity, off the main thread,
     * with the username and password of the settings screen.
     */
    public void sendProvisiningRequest() {
        // The network call can't run on the main thread, so it runs on a thread named
        // Provisioning. Afterwards the list is told on the main thread whether or not the request
        // worked, since failures are only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                networkStatus = NetworkState.isOnline() ? 1 : 0;
                try {
                    requestProvisioning();
                } catch (IOException | JSONException | GeneralSecurityException e) {
                    // A failure is only logged. Values stored by steps that finished before it
                    // stay as they are, and the list is still told below.
                    OmLogger.logger.info(TAG, "Provisioning failed: " + e);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // the answer may come after this screen has closed
                        if (serverListFragment.isAdded())
                            serverListFragment.gotProvisiongResponse();
                    }
                });
            }
        }, "Provisioning").start();
    }

    /**
     * Posts the URL-encoded username and password as a form to /provisioning on the domain kept by
     * PrefManager, and reads the whole reply as one JSON object. With error code 1000 it stores
     * the code, marks the password invalid and sets the deactivation date to ---. With any other
     * code it also saves the servers encrypted, then stores the deactivation date and whether it
     * has passed. A missing field throws JSONException and stops the storing at that point.
     */
    private void requestProvisioning() throws IOException, JSONException, GeneralSecurityException {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing settings are sent as empty values. Encoding escapes characters such as & and =,
        // so a password a&b is sent as a%26b and can't split the form.
        String body = "username=" + URLEncoder.encode(settings.getString("pref_key_vpn_username", ""), "UTF-8")
                + "&password=" + URLEncoder.encode(settings.getString("pref_key_password", ""), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + prefManager.getDomainNames() + "/provisioning").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is written and its stream closed before getInputStream completes the request. A
        // reply with an HTTP error status makes getInputStream throw an IOException.
        try (OutputStream request = connection.getOutputStream()) {
            request.write(body.getBytes(StandardCharsets.UTF_8));
        }
        JSONObject answer;
        // The \\A delimiter makes next return the whole stream as one token.
        try (Scanner response = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            answer = new JSONObject(response.next());
        }
        String errorCode = answer.getString("errorCode");
        prefManager.setErrorCodeInProvisioning(errorCode);
        // The flag is set on every reply, so a later reply without 1000 clears it again.
        prefManager.setPasswordInvalid(errorCode.equals("1000"));
        if (errorCode.equals("1000")) {
            prefManager.setDeactivationDate("---");
            return;
        }
        ProtectedEncryption.saveFile(answer.getJSONArray("servers").toString(),
                Information.serverConfigFile(this), Information.serverConfigKey(this));
        String deactivationDate = answer.getString("deactivationDate");
        prefManager.setDeactivationDate(deactivationDate);
        prefManager.setIsValidityExpired(isExpired(deactivationDate));
    }

    /**
     * The account has expired when its deactivation date is before now; a date that can't be
     * read counts as expired.
     */
    private static boolean isExpired(String deactivationDate) {
        try {
            // parse reads the date as midnight at its start in the default time zone, so a
            // deactivation date of today is already before now and counts as expired. Parsing is
            // lenient and stops after the pattern, so any text after the date is ignored.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(deactivationDate).before(new Date());
        } catch (ParseException e) {
            return true;
        }
    }
}
