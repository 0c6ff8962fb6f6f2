package de.blinkt.openvpn.core;

/**
 * Stand-in for the outside OpenVPN library's control of a running connection.
 */
public interface OpenVPNManagement {
    boolean stopVPN(boolean replaceConnection);
}
