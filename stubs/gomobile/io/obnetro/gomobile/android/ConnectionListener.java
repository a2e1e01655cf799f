/*
 * Stand-in for the mesh VPN engine's Java API (a native Go AAR that can't be had here). Told as the mesh connection changes.
 */
package io.obnetro.gomobile.android;

public interface ConnectionListener {
    void onStateChanged(long state);
    void onConnecting();
    void onConnected();
    void onDisconnecting();
    void onDisconnected();
    void onAddressChanged(String host, String addresses);
    void onPeersListChanged(long count);
}
