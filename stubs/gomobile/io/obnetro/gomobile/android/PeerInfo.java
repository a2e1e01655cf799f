/*
 * Stand-in for the mesh VPN engine's view of one peer (a native Go AAR that can't be had here).
 * connStatus: 0 idle, 1 connecting, 2 connected.
 */
package io.obnetro.gomobile.android;

public final class PeerInfo {
    private final String fqdn, ip;
    private final long connStatus;
    private final boolean relayed;

    PeerInfo(String fqdn, String ip, long connStatus, boolean relayed) {
        this.fqdn = fqdn;
        this.ip = ip;
        this.connStatus = connStatus;
        this.relayed = relayed;
    }

    public String getFqdn() { return fqdn; }
    public String getIp() { return ip; }
    public long getConnStatus() { return connStatus; }
    public boolean getRelayed() { return relayed; }
}
