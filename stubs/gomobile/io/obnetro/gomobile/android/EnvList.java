/*
 * Stand-in for the mesh VPN engine's list of environment overrides (a native Go AAR that can't be
 * had here); the app hands it on empty.
 */
package io.obnetro.gomobile.android;

public final class EnvList {
}
