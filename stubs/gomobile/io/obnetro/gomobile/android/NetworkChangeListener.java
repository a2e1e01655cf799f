/*
 * Stand-in for the mesh VPN engine's Java API (a native Go AAR that can't be had here). Told of the tunnel's address and network changes.
 */
package io.obnetro.gomobile.android;

public interface NetworkChangeListener {
    void onNetworkChanged(String list);
    void setInterfaceIP(String address);
    void setInterfaceIPv6(String address);
}
