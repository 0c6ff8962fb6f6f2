/*
 * Exercises the refresh path against a local provisioning server. Each test points the domain-name
 * preference at the server, presses refresh, and waits for the spinner, server list and validity
 * text to fill. It then checks that connecting is refused with a toast, both when the validity has
 * expired and when the password was rejected. It also checks that an answer arriving after the
 * main screen closed raises no uncaught exception. A last test checks that the stored server list
 * is not plain text and reads back as null once overwritten or deleted.
 */
package com.melsaza.Provisioning;

import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.app.quick_zone_vpn.R;
import com.melsaza.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import standin.ProvisioningServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProvisioningTest extends AppTest {

    private Spinner spinner() {
        return view(R.id.spinner);
    }

    /**
     * Index 1 is the first real server, since index 0 holds the "Select Server" placeholder.
     * idle() sits between selecting and tapping.
     */
    private void tapConnectOnFirstServer() {
        spinner().setSelection(1);
        idle();
        view(R.id.connect_button_server_spinner).performClick();
    }

    @Test
    public void refreshFillsServersFromProvisioningServerAndConnectIsRefusedAsExpired() throws Exception {
        try (ProvisioningServer provisioning = new ProvisioningServer()) {
            prefs.setDomainNames(provisioning.address());
            setAccount(USERNAME, PASSWORD);
            startMainScreen();
            view(R.id.action_refresh).performClick();
            // Four spinner entries are the placeholder plus three servers, matching the three rows
            // the list view shows below.
            waitFor(() -> spinner().getAdapter().getCount() == 4);
            assertEquals("Etisalat Wifi Tunnel", spinner().getAdapter().getItem(1));
            assertEquals(3, ((RecyclerView) view(R.id.list_view_server_list)).getAdapter().getItemCount());
            assertEquals("2024-06-30", text(R.id.validity_text));
            // The validity date shown is past, so the preferences mark it expired and the connect
            // tap ends in the expiry toast.
            assertTrue(prefs.isValidityExpired());
            tapConnectOnFirstServer();
            assertEquals("Your validity expired", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void wrongPasswordGivesErrorCodeAndInvalidCredential() throws Exception {
        storeServers();
        try (ProvisioningServer provisioning = new ProvisioningServer()) {
            prefs.setDomainNames(provisioning.address());
            startMainScreen();
            // The wrong password is set after the screen opened, so only the refresh uses it.
            // storeServers above still gives the spinner a server to tap, although the refresh
            // fails.
            setAccount(USERNAME, "wrong");
            view(R.id.action_refresh).performClick();
            // The error code and the "---" validity text are awaited separately, as they may
            // arrive at different times.
            waitFor(() -> prefs.getErrorCodeInProvisioning().equals("1000"));
            waitFor(() -> text(R.id.validity_text).equals("---"));
            assertTrue(prefs.isPasswordInvalid());
            tapConnectOnFirstServer();
            assertEquals("Invalid Credential", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void answerAfterTheScreenClosedIsDropped() throws Exception {
        // Any uncaught exception on any thread is captured here rather than ending the run. The
        // previous handler is restored in the finally block.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        // A bare socket with a backlog of 1 lets the test hold the request open. It accepts it,
        // closes the screen, and only then answers with a 503.
        try (ServerSocket provisioning = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            prefs.setDomainNames("127.0.0.1:" + provisioning.getLocalPort());
            startMainScreen();
            view(R.id.action_refresh).performClick();
            try (Socket request = provisioning.accept()) {
                closeMainScreen();
                controller = null;
                request.getOutputStream().write("HTTP/1.0 503 Unavailable\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // Joining every thread named "Provisioning" waits until the late answer has been
            // handled, before the looper runs and the captured exception is checked.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getName().equals("Provisioning"))
                    thread.join();
            idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash.get());
    }

    @Test
    public void storedServerListIsEncryptedAndReadsBackUnlessMissingOrUnreadable() throws Exception {
        storeServers();
        byte[] stored = Files.readAllBytes(Information.serverConfigFile(app).toPath());
        // ISO-8859-1 maps each byte to one char, so a server name stored as plain text would
        // appear as this substring.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("Du TCP"));
        startMainScreen();
        assertEquals(4, spinner().getAdapter().getCount());

        // Text that does not decrypt gives null, just as a deleted file does. After reopening, the
        // main screen shows its no-server text.
        Files.write(Information.serverConfigFile(app).toPath(), "not a server list".getBytes(StandardCharsets.UTF_8));
        assertNull(Information.fetchServerConfig(app));
        assertTrue(Information.serverConfigFile(app).delete());
        assertNull(Information.fetchServerConfig(app));
        closeMainScreen();
        startMainScreen();
        assertEquals(View.VISIBLE, view(R.id.no_server_text).getVisibility());
    }
}
