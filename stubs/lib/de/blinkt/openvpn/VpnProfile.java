package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

/**
 * Stand-in for the outside OpenVPN library's profile: the name the app sets and what the engine
 * stand-in needs to reach the server.
 */
public class VpnProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mName;
    public String mServerName;
    public String mServerPort;
    public boolean mUseUdp;
    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }
}
