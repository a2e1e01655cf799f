/*
 * Stand-in for the mesh VPN engine's peer list (a native Go AAR that can't be had here).
 */
package io.obnetro.gomobile.android;

import java.util.List;

public final class PeerInfoArray {
    private final List<PeerInfo> peers;

    PeerInfoArray(List<PeerInfo> peers) { this.peers = peers; }

    public long size() { return peers.size(); }
    public PeerInfo get(long i) { return peers.get((int) i); }
}
