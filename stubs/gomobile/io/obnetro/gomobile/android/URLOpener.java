/*
 * Stand-in for the mesh VPN engine's Java API (a native Go AAR that can't be had here). Opens an interactive (SSO) login page for the engine.
 */
package io.obnetro.gomobile.android;

public interface URLOpener {
    void open(String url, String userCode);
    void onLoginSuccess();
}
