package com.melsaza.fragments;

import java.util.ArrayList;

/**
 * The server a connection is made to, as handed to the worker task.
 */
public class SelectedServer {
    String ip;
    int port;
    int protocol;
    ArrayList<String> sniList;
    String cert;

    public SelectedServer(String ip, int port, int protocol, ArrayList<String> sniList, String cert) {
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.sniList = sniList;
        this.cert = cert;
    }
}
