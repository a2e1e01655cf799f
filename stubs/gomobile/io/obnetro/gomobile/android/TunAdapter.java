/*
 * Stand-in for the mesh VPN engine's Java API (a native Go AAR that can't be had here). The platform's TUN: the engine asks it to bring the interface up.
 */
package io.obnetro.gomobile.android;

public interface TunAdapter {
    long configureInterface(String address, String addressV6, long mtu, String dns, String searchDomains, String routes) throws Exception;
    void updateAddr(String address) throws Exception;
    boolean protectSocket(int fd);
}
