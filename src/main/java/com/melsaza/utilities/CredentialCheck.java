/*
 * Holds one enum with a single request type, SELECTED_SERVER.
 */
package com.melsaza.utilities;

public class CredentialCheck {
    public enum RequestType {
        SELECTED_SERVER
    }
}
