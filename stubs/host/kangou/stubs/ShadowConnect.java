/*
 * Stand-in for the Go connect library behind io.obnetro.gomobile.connect (a native Go AAR that
 * can't be had here): a Robolectric shadow that gives Connect's native static methods real bodies.
 * The management calls go over HTTP to <url>/api/device/<action>, the device known by its key;
 * SSH and SFTP go through Apache MINA SSHD (Ssh), FTP through Apache Commons Net, gates through
 * Gates; generateKey makes an OpenSSH ed25519 key.
 */
package kangou.stubs;

import io.obnetro.gomobile.connect.Connect;
import io.obnetro.gomobile.connect.FileSession;
import io.obnetro.gomobile.connect.HostKeyAsker;
import io.obnetro.gomobile.connect.KnownHosts;
import io.obnetro.gomobile.connect.Scope;
import io.obnetro.gomobile.connect.Target;
import io.obnetro.gomobile.connect.Terminal;
import io.obnetro.gomobile.connect.TerminalSink;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.MessageDigest;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.robolectric.shadow.api.Shadow;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Connect.class)
public class ShadowConnect {
    static final Exception ERR_CANCELLED = new Exception("cancelled");
    static final Exception ERR_OUT_OF_SCOPE = new Exception("address is outside the mesh");

    @Implementation
    protected static Scope newScope(String cidrs, String zone) {
        return new Scope(cidrs, zone);
    }

    @Implementation
    protected static KnownHosts newKnownHosts(String path) {
        return new KnownHosts(path);
    }

    @Implementation
    protected static Terminal openTerminal(Scope scope, KnownHosts known, Target t, HostKeyAsker asker, String term,
                                           long cols, long rows, TerminalSink sink) throws Exception {
        return ShadowTerminal.open(Ssh.connect(scope, known, t, asker), term, cols, rows, sink);
    }

    @Implementation
    protected static FileSession openSFTP(Scope scope, KnownHosts known, Target t, HostKeyAsker asker) throws Exception {
        return ShadowFileSession.sftp(Ssh.connect(scope, known, t, asker));
    }

    @Implementation
    protected static FileSession openFTP(Scope scope, String host, long port, String user, String password) throws Exception {
        return ShadowFileSession.ftp(((ShadowScope) Shadow.extract(scope)).resolve(host), port == 0 ? 21 : (int) port, user, password);
    }

    @Implementation
    protected static String findGates(Scope scope, KnownHosts known, String peers, HostKeyAsker asker) {
        return Gates.find(scope, known, peers, asker);
    }

    @Implementation
    protected static String gateGrants(Scope scope, KnownHosts known, String gate, HostKeyAsker asker) throws Exception {
        return Gates.grants(scope, known, gate, asker);
    }

    /** {"private": OpenSSH private key (encrypted with a passphrase), "public": "ssh-ed25519 … name", "fingerprint"}. */
    @Implementation
    protected static String generateKey(String name, String passphrase) throws Exception {
        KeyPair kp = SecurityUtils.getKeyPairGenerator(SecurityUtils.EDDSA).generateKeyPair();
        OpenSSHKeyEncryptionContext enc = null;
        if (!passphrase.isEmpty()) {
            enc = new OpenSSHKeyEncryptionContext();
            enc.setCipherName("AES");
            enc.setCipherMode("CTR");
            enc.setCipherType("256");
            enc.setPassword(passphrase);
        }
        ByteArrayOutputStream priv = new ByteArrayOutputStream();
        OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(kp, name, enc, priv);
        return new JSONObject().put("private", priv.toString(StandardCharsets.UTF_8))
                .put("public", PublicKeyEntry.toString(kp.getPublic()) + " " + name)
                .put("fingerprint", KeyUtils.getFingerPrint(kp.getPublic())).toString();
    }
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
