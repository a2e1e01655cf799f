/*
 * Part of the connect library's stand-in: gates. A gate is a gateway peer's SSH service at
 * Connect.GateSSHPort; it answers "grants" with what it lets this phone reach, and forwards a
 * connection to a granted destination (MINA SSHD local port forwarding).
 */
package kangou.stubs;

import io.obnetro.gomobile.connect.Connect;
import io.obnetro.gomobile.connect.HostKeyAsker;
import io.obnetro.gomobile.connect.KnownHosts;
import io.obnetro.gomobile.connect.Scope;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.robolectric.shadow.api.Shadow;

final class Gates {
    /**
     * Every gate session logs in with this fixed user and password; GateServer's authenticator
     * accepts any password, so neither value is checked.
     */
    static final String USER = "kangou", SECRET = "mesh-device";

    private static Ssh gate(Scope scope, KnownHosts known, String gate, HostKeyAsker asker) throws Exception {
        String ip = ((ShadowScope) Shadow.extract(scope)).resolve(gate);
        return Ssh.open(known, asker, USER, ip, (int) Connect.GateSSHPort, SECRET, "", "");
    }

    static String find(Scope scope, KnownHosts known, String peers, HostKeyAsker asker) {
        List<String> found = new ArrayList<>();
        for (String p : peers.split(",")) {
            if (p.isBlank()) continue;
            // A plain TCP connect with a one-second timeout skips peers with nothing listening on
            // the gate port before the slower SSH login is tried.
            try (java.net.Socket s = new java.net.Socket()) {
                s.connect(new java.net.InetSocketAddress(p.trim(), (int) Connect.GateSSHPort), 1000);
            } catch (Exception e) {
                continue;
            }
            try (Ssh g = gate(scope, known, p.trim(), asker)) {
                found.add(p.trim());
            } catch (Exception ignored) {
            }
        }
        return String.join(",", found);
    }

    static String grants(Scope scope, KnownHosts known, String gate, HostKeyAsker asker) throws Exception {
        try (Ssh g = gate(scope, known, gate, asker); ChannelExec ch = g.session.createExecChannel("grants")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ch.setOut(out);
            ch.open().verify(Ssh.WAIT);
            ch.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), Ssh.WAIT);
            return out.toString("UTF-8");
        }
    }

    /** A session to host:port through the gate named by the target's via. */
    static Ssh through(Scope scope, KnownHosts known, ShadowTarget t, HostKeyAsker asker, String host, int port) throws Exception {
        Ssh g = gate(scope, known, t.via, asker);
        try {
            SshdSocketAddress local = g.session.startLocalPortForwarding(new SshdSocketAddress("127.0.0.1", 0), new SshdSocketAddress(host, port));
            Ssh s = Ssh.open(known, asker, t.user, local.getHostName(), local.getPort(), t.password, t.privateKey, t.passphrase, host + ":" + port);
            s.session.addCloseFutureListener(f -> g.close());
            return s;
        } catch (Exception e) {
            g.close();
            throw e;
        }
    }
}
