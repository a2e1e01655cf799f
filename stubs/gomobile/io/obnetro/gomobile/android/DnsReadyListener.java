/*
 * Stand-in for the mesh VPN engine's Java API (a native Go AAR that can't be had here). Told when the engine's DNS is ready.
 */
package io.obnetro.gomobile.android;

public interface DnsReadyListener {
    void onReady();
}
