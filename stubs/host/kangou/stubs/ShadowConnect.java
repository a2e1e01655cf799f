/*
 * Stand-in for the Go connect library behind io.obnetro.gomobile.connect (a native Go AAR that
 * can't be had here): a Robolectric shadow that gives Connect's native static methods real bodies.
 * The management calls go over HTTP to <url>/api/device/<action>, the device known by its key.
 */
package kangou.stubs;

import io.obnetro.gomobile.connect.Connect;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Connect.class)
public class ShadowConnect {
    @Implementation
    protected static String deviceCall(String url, String privateKey, String action, String body) throws Exception {
        StringBuilder device = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(privateKey.getBytes(StandardCharsets.UTF_8)))
            device.append(String.format("%02x", x));
        HttpURLConnection c = (HttpURLConnection) new URL(url.replaceAll("/+$", "") + "/api/device/" + action).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        c.setDoOutput(true);
        c.setRequestProperty("X-Device", device.toString());
        try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        int code = c.getResponseCode();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        if (in != null) try (InputStream i = in) { i.transferTo(buf); }
        String text = buf.toString(StandardCharsets.UTF_8);
        if (code != 200) throw new Exception(text.isEmpty() ? "HTTP " + code : text.trim());
        return text;
    }

    @Implementation
    protected static String privateKeyFromConfig(String path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getString("PrivateKey");
    }
}
