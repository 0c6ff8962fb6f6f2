/*
 * Holds one server's name, address, port, protocol number, SNI list and certificate, all fixed at
 * construction, plus a selection flag that can change later.
 */
package com.melsaza.Provisioning;

import java.util.ArrayList;

/**
 * One VPN server of the provisioning answer, as listed in the spinner and the rows.
 */
public class ServerDetails {

    private String name;
    private String ip;
    private int port;
    private int protocol;
    private ArrayList<String> sniList;
    private String certificate;
    /**
     * Public, so it can be read and set directly as well as through setSelected.
     */
    public boolean isSelected = false;

    public ServerDetails(String name, String ip, int port, int protocol, ArrayList<String> sniList, String certificate) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        // The caller's list is kept, not copied, so later changes to it show here.
        this.sniList = sniList;
        this.certificate = certificate;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getProtocol() {
        return protocol;
    }

    public ArrayList<String> getSniList() {
        return sniList;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
