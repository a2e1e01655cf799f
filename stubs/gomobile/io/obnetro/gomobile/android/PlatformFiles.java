/*
 * Stand-in for the mesh VPN engine's Java API (a native Go AAR that can't be had here). Where the engine keeps its config, state and cache.
 */
package io.obnetro.gomobile.android;

public interface PlatformFiles {
    String configurationFilePath();
    String stateFilePath();
    String cacheDir();
}
