/*
 * Stand-in for the mesh VPN engine's Java API (a native Go AAR that can't be had here). Told when a setup-key login has ended.
 */
package io.obnetro.gomobile.android;

public interface ErrListener {
    void onSuccess();
    void onError(Exception e);
}
