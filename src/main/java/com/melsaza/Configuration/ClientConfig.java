/*
 * Collects an OpenVPN client's settings through setters and, in createConfig, writes them out as
 * the text of a client configuration. The output holds a name comment, the tun device, the
 * protocol, the remote address and port, the cipher, compression, replay and verbosity, one route
 * past the tunnel, and the CA certificate inline. The setters only store values and check nothing,
 * while createConfig reads all fields at once, so every setter meant to count must be called
 * before it.
 */
package com.melsaza.Configuration;

import android.content.Context;

/**
 * Builds the OpenVPN client configuration for one server from the values set on it.
 */
public class ClientConfig {

    private String clientName;
    private String protocol;
    private int localPort;
    private String cipherMethod;
    private boolean compression;
    private boolean replay;
    private int verbLevel;
    private String ip;
    private String subnet;
    private String excludedRoutes;

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * The port the client connects to: the server's own, or the local tunnel's.
     */
    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setCipherMethod(String cipherMethod) {
        this.cipherMethod = cipherMethod;
    }

    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public void setReplay(boolean replay) {
        this.replay = replay;
    }

    public void setVerbLevel(int verbLevel) {
        this.verbLevel = verbLevel;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }

    public void setExcludedRoutes(String excludedRoutes) {
        this.excludedRoutes = excludedRoutes;
    }

    public StringBuilder createConfig(Context context, String certificate) {
        StringBuilder config = new StringBuilder();
        config.append("# ").append(clientName).append('\n');
        config.append("client\n");
        config.append("dev tun\n");
        config.append("proto ").append(protocol).append('\n');
        config.append("remote ").append(ip).append(' ').append(localPort).append('\n');
        config.append("cipher ").append(cipherMethod).append('\n');
        config.append("comp-lzo ").append(compression ? "yes" : "no").append('\n');
        if (!replay)
            config.append("no-replay\n");
        config.append("verb ").append(verbLevel).append('\n');
        // The server's own address stays off the tunnel, so the tunnel's traffic is not looped.
        config.append("route ").append(excludedRoutes).append(' ').append(subnet).append(" net_gateway\n");
        config.append("<ca>\n").append(certificate.trim()).append("\n</ca>\n");
        return config;
    }
}
