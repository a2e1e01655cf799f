/*
 * Stand-in for the mesh VPN engine's client (a native Go AAR that can't be had here). run and
 * runWithoutLogin read the config that Auth wrote, sync with the management server, have the
 * platform's TunAdapter bring the interface up, report state, address and peers through the
 * listeners, re-sync every few seconds, and return once stop() is called.
 */
package io.obnetro.gomobile.android;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Client {
    static final long RESYNC_MS = 3_000;

    private final String deviceName;
    private final TunAdapter tun;
    private final NetworkChangeListener network;
    private volatile ConnectionListener listener;
    private volatile List<PeerInfo> peers = new ArrayList<>();
    private final Object lock = new Object();
    private boolean stopped;

    Client(String deviceName, TunAdapter tun, NetworkChangeListener network) {
        this.deviceName = deviceName;
        this.tun = tun;
        this.network = network;
    }

    public void setConnectionListener(ConnectionListener l) { listener = l; }

    public PeerInfoArray peersList() { return new PeerInfoArray(peers); }

    public void run(PlatformFiles files, URLOpener opener, boolean isAndroidTV, DNSList dns,
                    DnsReadyListener ready, EnvList env) throws Exception {
        runWithoutLogin(files, dns, ready, env);
    }

    public void runWithoutLogin(PlatformFiles files, DNSList dns, DnsReadyListener ready, EnvList env) throws Exception {
        ConnectionListener l = listener;
        if (l != null) l.onConnecting();
        JSONObject cfg = Android.readConfig(files.configurationFilePath());
        String url = cfg.getString("ManagementURL");
        String device = Android.deviceId(cfg.getString("PrivateKey"));
        JSONObject s = Android.post(url, "/api/sync", device, new JSONObject().put("name", deviceName));
        String address = s.getString("address");
        List<String> routes = new ArrayList<>();
        JSONArray r = s.optJSONArray("routes");
        for (int i = 0; r != null && i < r.length(); i++) routes.add(r.getString(i));
        // The MTU is fixed at 1280 and the IPv6 address is always empty in this stub, whatever the
        // server's sync answer holds.
        tun.configureInterface(address, "", 1280, s.optString("dns"), s.optString("search_domain"), String.join(",", routes));
        network.setInterfaceIP(address);
        if (ready != null) ready.onReady();
        l = listener;
        if (l != null) {
            l.onConnected();
            l.onAddressChanged(s.optString("fqdn"), address);
        }
        try {
            while (true) {
                setPeers(s.optJSONArray("peers"));
                synchronized (lock) {
                    if (!stopped) lock.wait(RESYNC_MS);
                    if (stopped) break;
                }
                try {
                    s = Android.post(url, "/api/sync", device, new JSONObject().put("name", deviceName));
                } catch (Exception e) {
                    // A missed sync keeps the last peers; the next one tries again.
                }
            }
        } finally {
            l = listener;
            if (l != null) { l.onDisconnecting(); l.onDisconnected(); }
            synchronized (lock) { stopped = false; }
        }
    }

    private void setPeers(JSONArray a) {
        List<PeerInfo> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject p = a.optJSONObject(i);
            list.add(new PeerInfo(p.optString("fqdn"), p.optString("ip"), p.optBoolean("connected") ? 2 : 0, p.optBoolean("relayed")));
        }
        boolean changed = !describe(list).equals(describe(peers));
        peers = list;
        ConnectionListener l = listener;
        if (changed && l != null) l.onPeersListChanged(list.size());
    }

    private static String describe(List<PeerInfo> l) {
        StringBuilder b = new StringBuilder();
        for (PeerInfo p : l) b.append(p.getFqdn()).append(p.getIp()).append(p.getConnStatus()).append(p.getRelayed()).append(';');
        return b.toString();
    }

    public void stop() {
        synchronized (lock) { stopped = true; lock.notifyAll(); }
    }

    /**
     * These three calls have empty bodies in this stub, so network availability, network changes
     * and new host DNS servers change nothing in a running client; only stop() ends run.
     */
    public void setNetworkAvailable(boolean available) {}

    public void notifyNetworkChange() {}

    public void onUpdatedHostDNS(DNSList dns) {}
}
