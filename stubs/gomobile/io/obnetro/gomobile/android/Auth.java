/*
 * Stand-in for the mesh VPN engine's login (a native Go AAR that can't be had here): registers this
 * device with a setup key at the management server and, when the server takes it, writes the
 * engine's config file (ManagementURL and a new PrivateKey).
 */
package io.obnetro.gomobile.android;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import org.json.JSONObject;

public final class Auth {
    private final String configPath;
    private final String url;

    Auth(String configPath, String url) {
        this.configPath = configPath;
        this.url = url;
    }

    public void loginWithSetupKeyAndSaveConfig(ErrListener listener, String setupKey, String deviceName) {
        try {
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            String key = Base64.getEncoder().encodeToString(raw);
            String device = Android.deviceId(key);
            Android.post(url, "/api/register", device,
                    new JSONObject().put("setup_key", setupKey).put("name", deviceName).put("device", device));
            JSONObject cfg = new JSONObject().put("ManagementURL", url).put("PrivateKey", key);
            Files.write(Paths.get(configPath), cfg.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            listener.onError(e);
            return;
        }
        listener.onSuccess();
    }
}
