/*
 * Holds the servers of one provisioning answer, in the order Information adds them.
 */
package com.melsaza.Provisioning;

import java.util.ArrayList;

public class ServerConfig {
    public ArrayList<ServerDetails> servers = new ArrayList<>();
}
