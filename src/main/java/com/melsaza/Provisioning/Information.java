/*
 * Keeps the server list of the last provisioning answer in one encrypted file in the app's files
 * directory, and reads it back as a ServerConfig. The file and the key are exposed so that the
 * provisioning code writes with the same file and key that fetchServerConfig reads with. The key
 * is derived from the stored username and password and the package name.
 */
package com.melsaza.Provisioning;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.melsaza.utilities.ProtectedEncryption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import javax.crypto.SecretKey;

import opt.log.OmLogger;

/**
 * The server list of the last provisioning answer, kept encrypted in the app's files.
 */
public class Information {

    private static final String SERVER_CONFIG_FILE = "server_config";

    public static File serverConfigFile(Context context) {
        return new File(context.getFilesDir(), SERVER_CONFIG_FILE);
    }

    /**
     * The file's key comes from the account the settings screen stores.
     */
    public static SecretKey serverConfigKey(Context context) throws GeneralSecurityException {
        // Missing settings count as empty strings. A change of username or password gives a
        // different key than the one the file was saved with.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return ProtectedEncryption.generateKey(settings.getString("pref_key_password", ""),
                context.getPackageName(), settings.getString("pref_key_vpn_username", ""));
    }

    /**
     * Returns the stored servers, or null when there is no stored list or it can't be read.
     */
    public static ServerConfig fetchServerConfig(Context context) {
        File file = serverConfigFile(context);
        if (!file.exists())
            return null;
        // Decoding failure can come back either as null or as a GeneralSecurityException; both end
        // in null for the caller.
        try {
            String decoded = ProtectedEncryption.decodeFile(file, serverConfigKey(context));
            if (decoded == null)
                return null;
            JSONArray servers = new JSONArray(decoded);
            ServerConfig serverConfig = new ServerConfig();
            // Each entry needs name, ip, port, protocol, sniList and certificate. One missing or
            // mistyped field throws JSONException and drops the whole list, not just that entry.
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                JSONArray snis = server.getJSONArray("sniList");
                ArrayList<String> sniList = new ArrayList<>();
                for (int j = 0; j < snis.length(); j++)
                    sniList.add(snis.getString(j));
                serverConfig.servers.add(new ServerDetails(server.getString("name"), server.getString("ip"),
                        server.getInt("port"), server.getInt("protocol"), sniList, server.getString("certificate")));
            }
            return serverConfig;
        } catch (JSONException | GeneralSecurityException e) {
            OmLogger.logger.info("Information", "Stored server list can't be read: " + e);
            return null;
        }
    }
}
