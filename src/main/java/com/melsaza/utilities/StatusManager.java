/*
 * Callback for receiving a status string each time it changes.
 */
package com.melsaza.utilities;

public interface StatusManager {
    void onStatusChanged(String vpnStatus);
}
