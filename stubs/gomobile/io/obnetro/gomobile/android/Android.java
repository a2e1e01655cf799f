/*
 * Stand-in for the mesh VPN engine's Java API (a native Go AAR that can't be had here): its
 * factories, and the one HTTP call the engine makes to the management server (NOTES §3).
 */
package io.obnetro.gomobile.android;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import org.json.JSONObject;

public abstract class Android {
    private Android() {}

    public static Auth newAuth(String configPath, String managementUrl, String ssoSession) {
        return new Auth(configPath, managementUrl);
    }

    public static Client newClient(long sdk, String deviceName, String userAgent, TunAdapter tun,
                                   IFaceDiscover ifaces, NetworkChangeListener network) {
        return new Client(deviceName, tun, network);
    }

    public static EnvList newEnvList() {
        return new EnvList();
    }

    /** The device's name at the server: the hex SHA-256 of its private key. */
    static String deviceId(String privateKey) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(privateKey.getBytes(StandardCharsets.UTF_8)))
            b.append(String.format("%02x", x));
        return b.toString();
    }

    static JSONObject readConfig(String path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** POSTs JSON to the management server; a status other than 200 throws with the server's text. */
    static JSONObject post(String base, String path, String device, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + path).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (device != null) c.setRequestProperty("X-Device", device);
        try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) try (InputStream i = in) { i.transferTo(buf); }
        String text = buf.toString(StandardCharsets.UTF_8);
        if (code != 200) throw new Exception(text.isEmpty() ? "HTTP " + code : text.trim());
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }
}
