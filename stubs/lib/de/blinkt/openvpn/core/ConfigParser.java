package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the outside OpenVPN library's config parser: reads an OpenVPN client config
 * (directives and comments; inline blocks are skipped) into a VpnProfile.
 */
public class ConfigParser {

    private final HashMap<String, List<String>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                // An inline block (such as the CA) is skipped: the engine stand-in uses none.
                String tag = line.substring(1, line.length() - 1);
                String inner;
                while (!("</" + tag + ">").equals(inner = lines.readLine())) {
                    if (inner == null)
                        throw new ConfigParseError("No closing tag found for <" + tag + ">");
                }
                continue;
            }
            // This stub splits only on whitespace and keeps only the last line of each directive.
            // The library's parser handles quoted arguments and keeps every remote line as its own
            // connection.
            List<String> args = new ArrayList<>(Arrays.asList(line.split("\\s+")));
            options.put(args.get(0), args);
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<String> remote = options.get("remote");
        if (remote == null || remote.size() < 2)
            throw new ConfigParseError("No remote found in the config");
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(1);
        profile.mServerPort = remote.size() > 2 ? remote.get(2) : "1194";
        List<String> proto = options.get("proto");
        profile.mUseUdp = proto == null || proto.get(1).startsWith("udp");
        return profile;
    }

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }
}
