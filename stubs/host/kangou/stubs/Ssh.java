/*
 * Part of the connect library's stand-in (ShadowConnect): one SSH connection through Apache MINA
 * SSHD, for a Target within the mesh's Scope, its host key checked against KnownHosts (an unknown
 * or changed key goes to the HostKeyAsker), logged in with the password or the private key.
 */
package kangou.stubs;

import io.obnetro.gomobile.connect.HostKeyAsker;
import io.obnetro.gomobile.connect.KnownHosts;
import io.obnetro.gomobile.connect.Scope;
import io.obnetro.gomobile.connect.Target;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.time.Duration;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.robolectric.shadow.api.Shadow;

final class Ssh implements AutoCloseable {
    static final Duration WAIT = Duration.ofSeconds(15);
    final SshClient client;
    final ClientSession session;

    private Ssh(SshClient client, ClientSession session) {
        this.client = client;
        this.session = session;
    }

    static Ssh connect(Scope scope, KnownHosts known, Target t, HostKeyAsker asker) throws Exception {
        ShadowTarget target = Shadow.extract(t);
        String host = ((ShadowScope) Shadow.extract(scope)).resolve(target.host);
        int port = target.port == 0 ? 22 : (int) target.port;
        if (!target.via.isEmpty()) return Gates.through(scope, known, target, asker, host, port);
        return open(known, asker, target.user, host, port, target.password, target.privateKey, target.passphrase, host + ":" + port);
    }

    static Ssh open(KnownHosts known, HostKeyAsker asker, String user, String host, int port,
                    String password, String privateKey, String passphrase) throws Exception {
        return open(known, asker, user, host, port, password, privateKey, passphrase, host + ":" + port);
    }

    /** name: what the host key is known by (the destination, also when reached through a gate). */
    static Ssh open(KnownHosts known, HostKeyAsker asker, String user, String host, int port,
                    String password, String privateKey, String passphrase, String name) throws Exception {
        ShadowKnownHosts kh = Shadow.extract(known);
        boolean[] refused = {false};
        SshClient client = SshClient.setUpDefaultClient();
        client.setServerKeyVerifier((s, addr, key) -> {
            boolean ok = kh.accept(name, key, asker);
            refused[0] = !ok;
            return ok;
        });
        client.start();
        try {
            ClientSession session = client.connect(user, host, port).verify(WAIT).getSession();
            if (!password.isEmpty()) session.addPasswordIdentity(password);
            if (!privateKey.isEmpty()) {
                for (KeyPair kp : SecurityUtils.loadKeyPairIdentities(session, NamedResource.ofName("private key"),
                        new ByteArrayInputStream(privateKey.getBytes(StandardCharsets.UTF_8)), FilePasswordProvider.of(passphrase)))
                    session.addPublicKeyIdentity(kp);
            }
            session.auth().verify(WAIT);
            return new Ssh(client, session);
        } catch (Exception e) {
            client.stop();
            if (refused[0]) throw ShadowConnect.ERR_CANCELLED;
            throw new Exception(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        try { session.close(true); } catch (Exception ignored) {}
        client.stop();
    }
}
