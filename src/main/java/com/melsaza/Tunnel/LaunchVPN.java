/*
 * Looks up the profile named by the UUID extra, and logs and closes when there is none. Otherwise
 * it asks VpnService.prepare whether the user must still allow the VPN: if so it shows the system
 * dialog, and if not it goes straight to onActivityResult. There, only an OK result for this
 * request starts OpenVPNService with the profile's UUID, and the activity finishes either way.
 */
package com.melsaza.Tunnel;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import opt.log.OmLogger;

/**
 * Starts the VPN for the profile whose UUID it is given, once the user has allowed the app to
 * set up a VPN.
 */
public class LaunchVPN extends Activity {

    public static final String EXTRA_KEY = "com.example.vpnapp.shortcutProfileUUID";
    private static final int START_VPN_PROFILE = 70;

    /**
     * Kept from onCreate for onActivityResult, which may run only after the system dialog closes.
     */
    private VpnProfile selectedProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedProfile = ProfileManager.get(this, getIntent().getStringExtra(EXTRA_KEY));
        if (selectedProfile == null) {
            OmLogger.logger.info("LaunchVPN", "No profile " + getIntent().getStringExtra(EXTRA_KEY));
            finish();
            return;
        }
        Intent prepare = VpnService.prepare(this);
        // prepare returns null when the VPN is already allowed; the direct call with RESULT_OK
        // then takes the same path the dialog's OK would.
        if (prepare != null)
            startActivityForResult(prepare, START_VPN_PROFILE);
        else
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE && resultCode == RESULT_OK) {
            Intent service = new Intent(this, OpenVPNService.class);
            service.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, selectedProfile.getUUID().toString());
            startService(service);
        }
        finish();
    }
}
