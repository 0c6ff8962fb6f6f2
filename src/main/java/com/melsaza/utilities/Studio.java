/*
 * Logging hook whose log method accepts a tag and a message and discards both.
 */
package com.melsaza.utilities;

public class Studio {


    public static void log(String arg , String message)
    {
    }
}
