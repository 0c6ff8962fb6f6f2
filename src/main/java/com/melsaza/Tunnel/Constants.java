/*
 * Holds one shared string constant, the VPN profile name.
 */
package com.melsaza.Tunnel;

public class Constants {
    public static final String VPN_PROFILE_NAME = "QuickZoneVPN";
}
