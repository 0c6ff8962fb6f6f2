/*
 * Holds one shared string constant, TYPE.
 */
package com.melsaza.utilities;

public class MessageConstatns {
    public static final String TYPE = "1";
}
