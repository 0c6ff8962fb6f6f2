/*
 * Reports whether the active network is connected or connecting, using the ConnectivityManager of
 * the app instance. No active network gives false.
 */
package com.melsaza.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melsaza.Tunnel.InitializationClass;

public class NetworkState {

  public static boolean isOnline() {
    ConnectivityManager cm =
        (ConnectivityManager) InitializationClass.getInstance()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
      return true;
    }
    return false;
  }
}
