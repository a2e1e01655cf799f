/*
 * Stand-in for the mesh VPN engine's Java API (a native Go AAR that can't be had here). The engine asks the platform for its network interfaces.
 */
package io.obnetro.gomobile.android;

public interface IFaceDiscover {
    String iFaces();
}
