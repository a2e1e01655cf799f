/*
 * Stand-in for the company's management server (a server that commands other machines: a plain
 * stand-in). HTTP on 127.0.0.1; its settings come from a JSON file (stubs/mgmt.json). It keeps the
 * registered devices, their access requests and the company's alerts in memory. A device is known
 * by the hex SHA-256 of its private key (header X-Device). The /admin calls play the administrator.
 * A gateway with a loopback address gets its gate (GateServer).
 * Run: mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.classpathScope=test
 *      -Dexec.mainClass=kangou.stubs.MgmtServer -Dexec.args="8080 stubs/mgmt.json"
 */
package kangou.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MgmtServer {
    private final JSONObject settings;
    private final HttpServer http;
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();   // X-Device -> {name, ip}
    private final Map<String, JSONObject> requests = new LinkedHashMap<>();  // id -> request
    private final java.util.List<org.apache.sshd.server.SshServer> gates = new java.util.ArrayList<>();
    private JSONObject lockdown, quarantine;
    /**
     * Addresses and request ids only count up while the server runs, so a device that registers
     * again gets a new address and no id is reused.
     */
    private int nextIp = 100, nextId = 1;

    public MgmtServer(int port, JSONObject settings) throws Exception {
        this.settings = settings;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        JSONArray gw = settings.optJSONArray("gateways");
        for (int i = 0; gw != null && i < gw.length(); i++) {
            String address = gw.getJSONObject(i).optString("address");
            if (!address.isEmpty() && InetAddress.getByName(address).isLoopbackAddress()) {
                try {
                    gates.add(GateServer.start(this, gw.getJSONObject(i).getString("ID"), address));
                } catch (Exception e) {
                    throw new IOException("gate " + address + ": " + e.getMessage(), e);
                }
            }
        }
    }

    public static JSONObject settings(String path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        for (org.apache.sshd.server.SshServer g : gates) try { g.stop(true); } catch (IOException ignored) {}
    }

    public static void main(String[] args) throws Exception {
        MgmtServer s = new MgmtServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                settings(args.length > 1 ? args[1] : "stubs/mgmt.json"));
        System.out.println("management server: " + s.url());
    }

    private void handle(HttpExchange x) throws IOException {
        int code = 200;
        String out;
        try {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            // Every call runs under the server's own lock, the same one grants() takes from the
            // gates' SSH threads, so the maps, counters and notices are not changed by two threads
            // at once.
            synchronized (this) {
                if (path.startsWith("/admin/")) out = admin(path.substring(7), q);
                else out = api(path, x.getRequestHeaders().getFirst("X-Device"), body.isEmpty() ? new JSONObject() : new JSONObject(body));
            }
        } catch (Refused e) {
            code = e.code;
            out = e.getMessage();
        } catch (Exception e) {
            code = 400;
            out = String.valueOf(e.getMessage());
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    private static final class Refused extends Exception {
        final int code;
        Refused(int code, String msg) { super(msg); this.code = code; }
    }

    private String api(String path, String device, JSONObject in) throws Exception {
        if (path.equals("/api/register")) {
            if (!contains(settings.getJSONArray("setup_keys"), in.optString("setup_key")))
                throw new Refused(403, "setup key not known");
            String[] net = settings.getString("mesh").split("/")[0].split("\\.");
            String ip = net[0] + "." + net[1] + ".1." + nextIp++;
            devices.put(in.getString("device"), new JSONObject().put("name", in.optString("name")).put("ip", ip));
            return new JSONObject().put("ip", ip).toString();
        }
        JSONObject dev = device == null ? null : devices.get(device);
        if (dev == null) throw new Refused(403, "device not registered");
        String prefix = settings.getString("mesh").split("/")[1];
        switch (path) {
            case "/api/sync": {
                JSONArray peers = new JSONArray();
                JSONArray list = settings.optJSONArray("peers");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject p = list.getJSONObject(i);
                    peers.put(new JSONObject().put("fqdn", p.getString("name") + "." + settings.optString("search_domain"))
                            .put("ip", p.getString("ip")).put("connected", p.optBoolean("connected")).put("relayed", p.optBoolean("relayed")));
                }
                return new JSONObject().put("address", dev.getString("ip") + "/" + prefix)
                        .put("fqdn", dev.optString("name") + "." + settings.optString("search_domain"))
                        .put("routes", settings.optJSONArray("routes")).put("dns", settings.optString("dns"))
                        .put("search_domain", settings.optString("search_domain")).put("peers", peers).toString();
            }
            case "/api/device/status": return status(dev).toString();
            case "/api/device/options":
                return new JSONObject().put("groups", settings.optJSONArray("groups")).put("gateways", settings.optJSONArray("gateways")).toString();
            case "/api/device/request": return request(device, in).toString();
            // Cancel moves a request only from pending to cancelled, and finish only from approved
            // to expired; any other status answers 409 with the current one.
            case "/api/device/cancel": return end(device, in.getString("id"), "pending", "cancelled");
            case "/api/device/finish": return end(device, in.getString("id"), "approved", "expired");
            default: throw new Refused(404, "no such call: " + path);
        }
    }

    private JSONObject status(JSONObject dev) throws Exception {
        long now = Instant.now().getEpochSecond();
        JSONArray reqs = new JSONArray();
        for (Map.Entry<String, JSONObject> e : requests.entrySet()) {
            JSONObject r = e.getValue();
            if (!r.getString("device").equals(dev.getString("ip"))) continue;
            // An approved request is written back as expired only when its device asks for status;
            // grants() compares the time itself, so a gate stops granting at expiry either way.
            if (r.getString("status").equals("approved") && r.getLong("expires") <= now) r.put("status", "expired");
            JSONObject o = new JSONObject(r.toString());
            o.remove("device");
            o.remove("expires");
            o.remove("gateway_id");
            if (r.has("expires")) o.put("expires_at", Instant.ofEpochSecond(r.getLong("expires")).toString());
            reqs.put(o);
        }
        return new JSONObject().put("tenant", settings.optString("tenant")).put("now", Instant.ofEpochSecond(now).toString())
                .put("device", new JSONObject().put("name", dev.optString("name")).put("ip", dev.getString("ip")).put("external", false))
                .put("lockdown", lockdown == null ? JSONObject.NULL : lockdown)
                .put("quarantine", quarantine == null ? JSONObject.NULL : quarantine)
                .put("requests", reqs);
    }

    private JSONObject request(String device, JSONObject in) throws Exception {
        if (quarantine != null) throw new Refused(403, "この端末は隔離されています");
        if (in.optString("reason").isBlank()) throw new Refused(400, "reason is required");
        String dest;
        if (!in.optString("gateway_id").isEmpty()) {
            if (find(settings.optJSONArray("gateways"), in.getString("gateway_id")) == null) throw new Refused(400, "no such gateway");
            dest = in.getString("dest_addr");
        } else {
            JSONObject g = find(settings.optJSONArray("groups"), in.optString("dest_group"));
            if (g == null) throw new Refused(400, "no such group");
            dest = g.getString("Name");
        }
        String id = "r" + nextId++;
        requests.put(id, new JSONObject().put("id", id).put("device", devices.get(device).getString("ip"))
                .put("status", "pending").put("dest", dest).put("mode", in.optString("mode", "direct"))
                .put("protocol", in.optString("protocol")).put("ports", in.optJSONArray("ports") == null ? new JSONArray() : in.getJSONArray("ports"))
                .put("minutes", in.optInt("minutes")).put("reason", in.optString("reason"))
                .put("gateway_id", in.optString("gateway_id")).put("created_at", Instant.now().toString()));
        return new JSONObject().put("id", id);
    }

    private String end(String device, String id, String from, String to) throws Exception {
        JSONObject r = requests.get(id);
        if (r == null || !r.getString("device").equals(devices.get(device).getString("ip"))) throw new Refused(404, "no such request");
        if (!r.getString("status").equals(from)) throw new Refused(409, "request is " + r.getString("status"));
        r.put("status", to);
        return "{}";
    }

    private String admin(String what, Map<String, String> q) throws Exception {
        JSONObject notice = new JSONObject().put("at", Instant.now().toString()).put("reason", q.getOrDefault("reason", ""));
        switch (what) {
            case "lockdown": lockdown = notice; return "{}";
            case "quarantine": quarantine = notice; return "{}";
            case "lift":
                // With what=lockdown the lockdown is cleared; any other or missing value clears
                // the quarantine instead.
                if ("lockdown".equals(q.get("what"))) lockdown = null; else quarantine = null;
                return "{}";
        }
        JSONObject r = requests.get(q.get("id"));
        if (r == null) throw new Refused(404, "no such request");
        String st = r.getString("status");
        if (what.equals("approve") && st.equals("pending")) {
            // For example, minutes 30 gives expires now plus 1800 seconds; minutes 0 gives an
            // approval that expires at once.
            r.put("status", "approved").put("expires", Instant.now().getEpochSecond() + 60L * r.getInt("minutes"));
        } else if (what.equals("deny") && st.equals("pending")) {
            r.put("status", "denied");
        } else if (what.equals("revoke") && (st.equals("approved") || st.equals("pending"))) {
            r.put("status", "revoked");
        } else {
            throw new Refused(409, "request is " + st);
        }
        return "{}";
    }

    /** The approved, unexpired ssh-mode requests routed through a gateway: {dest, ports, expires_at}. */
    public synchronized JSONArray grants(String gatewayId) throws Exception {
        long now = Instant.now().getEpochSecond();
        JSONArray a = new JSONArray();
        for (JSONObject r : requests.values()) {
            if (r.getString("status").equals("approved") && r.getLong("expires") > now && r.getString("mode").equals("ssh")
                    && r.optString("gateway_id").equals(gatewayId))
                a.put(new JSONObject().put("dest", r.getString("dest")).put("ports", r.getJSONArray("ports"))
                        .put("expires_at", Instant.ofEpochSecond(r.getLong("expires")).toString()));
        }
        return a;
    }

    private static JSONObject find(JSONArray a, String id) throws Exception {
        for (int i = 0; a != null && i < a.length(); i++) if (a.getJSONObject(i).optString("ID").equals(id)) return a.getJSONObject(i);
        return null;
    }

    private static boolean contains(JSONArray a, String s) throws Exception {
        for (int i = 0; i < a.length(); i++) if (a.getString(i).equals(s)) return true;
        return false;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
