/*
 * Part of the connect library's stand-in: a file of accepted host keys, one "host:port type
 * fingerprint" a line. An unknown or changed key is put to the HostKeyAsker; a yes is written down.
 */
package kangou.stubs;

import io.obnetro.gomobile.connect.HostKeyAsker;
import io.obnetro.gomobile.connect.KnownHosts;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KnownHosts.class)
public class ShadowKnownHosts {
    private File file;

    @Implementation
    protected void __constructor__(String path) {
        file = new File(path);
    }

    synchronized boolean accept(String hostPort, PublicKey key, HostKeyAsker asker) {
        String type = KeyUtils.getKeyType(key), fp = KeyUtils.getFingerPrint(key);
        List<String> lines = new ArrayList<>();
        try {
            if (file.exists()) lines.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
        if (lines.contains(hostPort + " " + type + " " + fp)) return true;
        if (!asker.ask(hostPort, type, fp)) return false;
        lines.removeIf(l -> l.startsWith(hostPort + " "));
        lines.add(hostPort + " " + type + " " + fp);
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        return true;
    }
}
