/*
 * Stand-in for a gateway's gate (a server that commands other machines: a plain stand-in), started
 * by MgmtServer for each gateway whose settings give it a loopback address. A MINA SSH server at
 * Connect.GateSSHPort: "grants" answers the approved ssh-mode requests routed through this gateway
 * (dest, ports, expires_at), and connections are forwarded only to those.
 */
package kangou.stubs;

import io.obnetro.gomobile.connect.Connect;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.json.JSONArray;
import org.json.JSONObject;

final class GateServer {
    static SshServer start(MgmtServer mgmt, String gatewayId, String address) throws Exception {
        SshServer s = SshServer.setUpDefaultServer();
        s.setHost(address);
        s.setPort((int) Connect.GateSSHPort);
        s.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // the mesh has already said who the device is: any login is taken
        s.setPasswordAuthenticator((user, password, session) -> true);
        s.setCommandFactory((channel, command) -> new AbstractCommandSupport(command, null) {
            @Override public void run() {
                try {
                    OutputStream out = getOutputStream();
                    if (command.trim().equals("grants")) out.write(mgmt.grants(gatewayId).toString().getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    onExit(command.trim().equals("grants") ? 0 : 127);
                } catch (Exception e) {
                    onExit(1, String.valueOf(e.getMessage()));
                }
            }
        });
        s.setForwardingFilter(new AcceptAllForwardingFilter() {
            @Override
            public boolean canConnect(Type type, SshdSocketAddress to, org.apache.sshd.common.session.Session session) {
                try {
                    JSONArray g = mgmt.grants(gatewayId);
                    for (int i = 0; i < g.length(); i++) {
                        JSONObject o = g.getJSONObject(i);
                        JSONArray ports = o.getJSONArray("ports");
                        boolean port = ports.length() == 0 ? to.getPort() == 22 : ports.toString().contains("\"" + to.getPort() + "\"");
                        if (o.getString("dest").equals(to.getHostName()) && port) return true;
                    }
                } catch (Exception ignored) {
                }
                return false;
            }
        });
        s.start();
        return s;
    }
}
