/*
 * Checks helpers used across the app under Robolectric's runner. It covers ProtectedEncryption's
 * key derivation and encrypted file round trip, the connection state PrefManager stores,
 * BitmapGenerator's text rendering, the country-code map, and NetworkState's online check. Each
 * test works from the test application's context.
 */
package com.melsaza.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;

import com.melsaza.NewDashboard.ConnectActivity;
import com.melsaza.util.BitmapGenerator;
import com.melsaza.util.CountriesNames;
import com.melsaza.util.NetworkState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.SecretKey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void protectedEncryptionReadsBackOnlyWithItsKey() throws Exception {
        SecretKey key = ProtectedEncryption.generateKey("secret", "device", "0501234567");
        // no single unsalted hash of the account, device and password
        assertFalse(Arrays.equals(Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest("0501234567devicesecret".getBytes()), 16), key.getEncoded()));
        File file = new File(context.getFilesDir(), "servers");
        // saveFile both writes the file and returns the bytes. readFile must give the same array,
        // and decodeFile works from either the file or those bytes.
        byte[] saved = ProtectedEncryption.saveFile("server list", file, key);
        assertArrayEquals(saved, ProtectedEncryption.readFile(file));
        assertEquals("server list", ProtectedEncryption.decodeFile(file, key));
        assertEquals("server list", ProtectedEncryption.decodeFile(saved, key));
        // A key derived from a different first argument cannot decode the file, and decodeFile
        // answers null rather than throwing.
        assertNull(ProtectedEncryption.decodeFile(file, ProtectedEncryption.generateKey("other", "device", "0501234567")));
        // a new IV each time: the same list never saves to the same bytes
        assertFalse(Arrays.equals(saved, ProtectedEncryption.saveFile("server list", file, key)));
    }

    @Test
    public void connectionStateReadsBackAsStoredAndNothingStoredIsNotConnected() {
        // Before anything is stored, the state reads NOT_CONNECTED. Each state is then read
        // through a new PrefManager, so the value comes from storage, not from the writing object.
        PrefManager prefs = new PrefManager(context);
        assertEquals(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED, prefs.getConnectionState());
        for (ConnectActivity.VPN_CONNECTION_STATE state : ConnectActivity.VPN_CONNECTION_STATE.values()) {
            prefs.setConnectionState(state);
            assertEquals(state, new PrefManager(context).getConnectionState());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textBitmapIsUpperCaseAndSizedByTextAndTextSize() {
        Bitmap lower = BitmapGenerator.getTextAsBitmap("zone", 20, Color.BLACK);
        // Lowercase and uppercase input render the same pixels, while a change of colour alters
        // them.
        assertTrue(lower.sameAs(BitmapGenerator.getTextAsBitmap("ZONE", 20, Color.BLACK)));
        assertFalse(lower.sameAs(BitmapGenerator.getTextAsBitmap("Zone", 20, Color.RED)));
        // Width grows with text length, and both width and height grow with text size.
        assertTrue(BitmapGenerator.getTextAsBitmap("zone vpn", 20, Color.BLACK).getWidth() > lower.getWidth());
        Bitmap larger = BitmapGenerator.getTextAsBitmap("zone", 40, Color.BLACK);
        assertTrue(larger.getWidth() > lower.getWidth());
        assertTrue(larger.getHeight() > lower.getHeight());
    }

    @Test
    public void countriesMapTwoLetterCodesToNames() {
        Map<String, String> countries = CountriesNames.getCountries();
        assertEquals("Germany", countries.get("DE"));
        for (Map.Entry<String, String> country : countries.entrySet()) {
            // Every key must be exactly two letters and every name non-empty, not just the sampled
            // DE.
            assertEquals(2, country.getKey().length());
            assertFalse(country.getValue().isEmpty());
        }
    }

    @Test
    public void networkStateFollowsTheActiveNetwork() {
        // Robolectric starts with a connected active network. Setting the active NetworkInfo to
        // null makes isOnline false.
        assertTrue(NetworkState.isOnline());
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetworkState.isOnline());
    }
}
